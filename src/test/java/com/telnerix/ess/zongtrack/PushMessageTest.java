/*
 * Tests push-message handling by building RemoteMessage bundles and passing each one straight to a
 * freshly created MyFirebaseMessagingService. The checks cover stored config, scheduled alarms,
 * the shown notification, log rows, and the open settings screen.
 */
package com.telnerix.ess.zongtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.telnerix.ess.zongtrack.Firebase.MyFirebaseMessagingService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /** Delivers a message as Firebase builds it; a null body means no notification part. */
    private static void push(String body, String... data) {
        Bundle bundle = new Bundle();
        // Only with a body are the notification keys added, so RemoteMessage carries a
        // notification with this title and body; with null the message is data only.
        if (body != null) {
            bundle.putString("gcm.notification.e", "1");
            bundle.putString("gcm.notification.title", "Notice");
            bundle.putString("gcm.notification.body", body);
        }
        // The data items are name/value pairs.
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        // A new service instance handles each message, with no Firebase connection involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private static String notified() {
        List<Notification> all = shadowOf((NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Reads only the first posted notification's text, or null when there is none.
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static boolean logged(String statement) {
        return AppTestSupport.rows("SELECT * FROM log WHERE log_statement = ?", statement) > 0;
    }

    @Test
    public void scheduleMessageStoresArmsLogsNotifiesAndUpdatesSettings() throws Exception {
        AppTestSupport.startApi();
        ActivityHomeStart home = Robolectric.buildActivity(ActivityHomeStart.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        TextView start = home.findViewById(R.id.input_app_start_time);
        TextView end = home.findViewById(R.id.input_app_end_time);

        push("New schedule", "type", "schedule", "start_hour", "8", "start_minute", "15", "end_hour", "16", "end_minute", "45");
        assertEquals("08:15 - 16:45", AppConfig.getTrackingTime());
        Set<String> alarms = new HashSet<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) AppTestSupport.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            alarms.add(String.format("%tR", alarm.getTriggerAtMs()));
        assertEquals(Set.of("08:15", "16:45"), alarms);
        assertEquals("New schedule", notified());
        // The settings fields update through work posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Hours and minutes appear unpadded, as "8 : 15".
        assertEquals("8 : 15", start.getText().toString());
        assertEquals("16 : 45", end.getText().toString());
        AppTestSupport.waitFor(() -> logged("Tracking schedule has been updated. New tracking time is 08:15 - 16:45"));
    }

    @Test
    public void attendanceDefaultAndSilentMessages() throws Exception {
        AppTestSupport.startApi();
        push("Attendance on", "type", "attendance", "attendance_status", "1");
        assertTrue(AppConfig.isAttendanceEnabled());
        assertEquals("Attendance on", notified());
        AppTestSupport.waitFor(() -> logged("Attendance feature has been enabled."));
        push("Attendance off", "type", "attendance", "attendance_status", "0");
        assertFalse(AppConfig.isAttendanceEnabled());

        // A default-type message is only shown; its attendance_status is not applied.
        push("Hello", "type", "default", "attendance_status", "1");
        assertEquals("Hello", notified());
        assertFalse(AppConfig.isAttendanceEnabled());

        // With no notification part, the attendance change is not applied and the earlier
        // notification text stays "Hello".
        push(null, "type", "attendance", "attendance_status", "1");
        assertFalse(AppConfig.isAttendanceEnabled());
        assertEquals("Hello", notified());
    }
}
