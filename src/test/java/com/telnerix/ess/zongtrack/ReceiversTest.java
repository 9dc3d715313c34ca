/*
 * Robolectric tests of the app's broadcast receivers. Each test sends broadcasts through the
 * application, or fires shadowed alarms, and runs the main looper so the receivers act. Effects
 * are checked as log rows, notifications by id, the started and stopped service queues, and
 * scheduled alarms. The first two tests log in through ServicesTest; the last shows that a
 * logged-out app ignores every broadcast sent.
 */
package com.telnerix.ess.zongtrack;

import static com.telnerix.ess.zongtrack.AppTestSupport.app;
import static com.telnerix.ess.zongtrack.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import com.telnerix.ess.zongtrack.Receivers.AlarmReceiverOffTime;
import com.telnerix.ess.zongtrack.Receivers.AlarmReceiverOnTime;
import com.telnerix.ess.zongtrack.Services.AppBackgroundService;
import com.telnerix.ess.zongtrack.Services.GPS_Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    static void send(String action) {
        app().sendBroadcast(new Intent(action));
        // Runs the receivers before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shadow sends PROVIDERS_CHANGED as the system does. */
    static void gps(boolean on) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        // Runs the receiver for the providers-changed broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void logged(String type) throws Exception {
        // Waits until exactly one log row of that type exists.
        AppTestSupport.waitFor(() -> rows("SELECT * FROM log WHERE log_type = ?", type) == 1);
    }

    static String notice(int id) {
        Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        // Throws if nothing was posted under that id.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    static void fire(ShadowAlarmManager alarms, Class<?> receiver) {
        // Fires only the alarms whose PendingIntent targets the given receiver class.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName()))
                alarms.fireAlarm(a);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String started() {
        // Takes the next started service from the queue; an empty queue throws here.
        return shadowOf((Application) app()).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void deviceEventsAreLoggedAndNotified() throws Exception {
        ServicesTest.logIn();
        // a device reads this System key from Global; Robolectric keeps them apart
        Settings.System.putInt(app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        send(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        logged("AIRPLANE MODE ON");
        assertEquals("Airplane mode is switched on", notice(AppConfig.getAirplaneNotificationId()));
        Settings.System.putInt(app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        send(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        logged("AIRPLANE MODE OFF");
        assertEquals("Airplane mode is switched off", notice(AppConfig.getAirplaneNotificationId()));
        send(Intent.ACTION_DATE_CHANGED);
        logged("DATE CHANGED");
        // Still online at this point, so this logs INTERNET ON.
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        logged("INTERNET ON");
        ServicesTest.online(false);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        logged("INTERNET OFF");
        // a device without a mobile radio, Wi-Fi off
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        send(ConnectivityManager.CONNECTIVITY_ACTION);
        // With no mobile network info either, a second INTERNET OFF row is written.
        AppTestSupport.waitFor(() -> rows("SELECT * FROM log WHERE log_type = ?", "INTERNET OFF") == 2);

        // Turning GPS off logs, notifies, and starts GPS_Service.
        gps(false);
        logged("GPS OFF");
        assertEquals("Please turn on your GPS", notice(AppConfig.gpsNotificationId()));
        assertEquals(GPS_Service.class.getName(), started());
        // Marked as running, so turning GPS on starts no service.
        AppConfig.setGpsServiceRunning(true);
        gps(true);
        logged("GPS ON");
        assertNull(shadowOf((Application) app()).getNextStartedService());
    }

    @Test
    public void bootRearmsAlarmsThatStartAndStopTheServices() throws Exception {
        ServicesTest.logIn();
        send(Intent.ACTION_BOOT_COMPLETED);
        logged("PHONE SWITCHED ON");
        assertTrue(notice(AppConfig.getBootNotificationId()).startsWith("Phone switched on at "));
        // Boot starts GPS_Service and then AppBackgroundService, in that order.
        assertEquals(GPS_Service.class.getName(), started());
        assertEquals(AppBackgroundService.class.getName(), started());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        // Boot arms exactly two alarms: one for on-time and one for off-time.
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The on-time alarm starts the same two services in the same order.
        fire(alarms, AlarmReceiverOnTime.class);
        assertEquals(GPS_Service.class.getName(), started());
        assertEquals(AppBackgroundService.class.getName(), started());
        // Both are marked running, so the off-time alarm stops them, AppBackgroundService first.
        AppConfig.setGpsServiceRunning(true);
        AppConfig.setBackgroundServiceRunning(true);
        fire(alarms, AlarmReceiverOffTime.class);
        assertEquals(AppBackgroundService.class.getName(), shadowOf((Application) app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(GPS_Service.class.getName(), shadowOf((Application) app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void loggedOutAppIgnoresTheBroadcasts() throws Exception {
        AppTestSupport.startApi();
        ServicesTest.online(false);
        AppConfig.setGpsServiceRunning(true);
        AppConfig.setBackgroundServiceRunning(true);
        // Logged out with both services marked running: none of these broadcasts, the GPS change
        // or the two alarm receivers leaves a log row, notification, alarm, or service start or
        // stop.
        for (String action : new String[]{Intent.ACTION_AIRPLANE_MODE_CHANGED, Intent.ACTION_DATE_CHANGED, ConnectivityManager.CONNECTIVITY_ACTION, Intent.ACTION_BOOT_COMPLETED})
            send(action);
        gps(false);
        app().sendBroadcast(new Intent(app(), AlarmReceiverOnTime.class));
        app().sendBroadcast(new Intent(app(), AlarmReceiverOffTime.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows("SELECT * FROM log"));
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(0, shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertNull(shadowOf((Application) app()).getNextStartedService());
        assertNull(shadowOf((Application) app()).getNextStoppedService());
    }
}
