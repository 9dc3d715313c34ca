/*
 * Exercises the background service's minute-tick handling and the LogSync upload paths, with
 * Robolectric shadows for connectivity, started and stopped services, and wake locks. The helpers
 * set login state directly in AppConfig, switch the mobile network on or off, write a schedule
 * relative to the current clock and deliver a time-tick broadcast. The tick test depends on its
 * step order: each tick's effect is read from the shadow application's service queues before the
 * next state change.
 */
package com.telnerix.ess.zongtrack;

import static com.telnerix.ess.zongtrack.AppTestSupport.app;
import static com.telnerix.ess.zongtrack.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.telnerix.ess.zongtrack.Services.AppBackgroundService;
import com.telnerix.ess.zongtrack.Services.GPS_Service;
import com.telnerix.ess.zongtrack.k.LogSync;
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /** What a login stores (its own async log pushes would race the test's). */
    static void logIn() throws Exception {
        AppTestSupport.startApi();
        AppConfig.setLoggedIn(true);
        AppConfig.setEmployeeId("101");
        AppConfig.setEmployeeUsername("sara");
        AppConfig.setEmployeeName("Sara Ahmed");
        AppConfig.setStartHour(9);
        AppConfig.setEndHour(17);
    }

    /**
     * Registers a mobile NetworkInfo whose detailed state and connected flag both follow on, so
     * the app's connectivity checks see it as online or offline.
     */
    static void online(boolean on) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, on));
    }

    /** A tracking schedule of today, around now or an hour away from it; it never wraps past midnight. */
    static void schedule(boolean aroundNow) throws InterruptedException {
        Calendar now = Calendar.getInstance();
        int m = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // in the day's last minute no window of today holds the seconds after 23:59:00
        if (aroundNow && m == 1439) {
            // Sleeps to 100 ms past midnight; then m = 0 gives the window 00:00 to 01:00.
            Thread.sleep(60000 - now.get(Calendar.SECOND) * 1000 - now.get(Calendar.MILLISECOND) + 100);
            m = 0;
        }
        // Example at 10:30 (m = 630): aroundNow gives 09:30 to 11:30; otherwise, as 630 < 720, it
        // gives 11:30 to 12:30. At 20:00 (m = 1200) the away window is 18:00 to 19:00, so the
        // afternoon case looks back instead of forward and never passes 23:59.
        int s = aroundNow ? Math.max(m - 60, 0) : m < 720 ? m + 60 : m - 120;
        int e = aroundNow ? Math.min(m + 60, 1439) : s + 60;
        AppConfig.setStartHour(s / 60);
        AppConfig.setStartMinute(s % 60);
        AppConfig.setEndHour(e / 60);
        AppConfig.setEndMinute(e % 60);
    }

    static void tick() {
        // ACTION_TIME_TICK is the broadcast the system sends each minute. Idling the main looper
        // delivers it before the test reads any results.
        app().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void minuteTickStartsGpsInHoursStopsItOutsideAndSyncs() throws Exception {
        logIn();
        Application app = (Application) app();
        // create() runs only onCreate; the controller is kept so the service can be destroyed at
        // the end.
        ServiceController<AppBackgroundService> service = Robolectric.buildService(AppBackgroundService.class).create();
        new DatabaseHelper(app).insertLog("tick test", "TEST", TrackerUtils.getCurrentTimestamp(), "101", "sara", "Sara", 0);
        schedule(true);
        AppConfig.setDayStartPending(true);
        tick();
        assertEquals(GPS_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(AppConfig.isDayStartPending());
        // waitFor polls the table until the one TEST row inserted above is marked uploaded.
        AppTestSupport.waitFor(() -> rows("SELECT * FROM log WHERE log_type = 'TEST' AND is_uploaded = 1") == 1);

        // With the running flag set, a tick inside the window must start nothing, so the
        // started-service queue stays empty.
        AppConfig.setGpsServiceRunning(true);
        tick();
        assertNull(shadowOf(app).getNextStartedService());
        // Moving the window an hour away from now makes the next tick stop GPS_Service.
        schedule(false);
        tick();
        assertEquals(GPS_Service.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // After destroy, the latest wake lock the shadow power manager recorded must no longer be
        // held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void pendingLogsAndLocationsArePushedAndMarkedUploaded() throws Exception {
        logIn();
        // While offline, each pushActivityLog leaves its row in the local log table with
        // is_uploaded = 0.
        online(false);
        for (int i = 0; i < 12; i++)
            LogSync.pushActivityLog(app(), "offline event " + i, "TEST");
        Location fix = new Location("network");
        fix.setLatitude(33.7);
        fix.setLongitude(73.05);
        LogSync.saveLocation(app(), fix);
        assertEquals(12, rows("SELECT * FROM log WHERE log_type = 'TEST' AND is_uploaded = 0"));

        online(true);
        LogSync.pushPendingLogs(app());
        LogSync.pushPendingLocations(app());
        // Of the 12 pending logs, 10 end up uploaded and 2 remain, so one pushPendingLogs call
        // sends at most ten here. The single saved location is uploaded as well.
        AppTestSupport.waitFor(() -> rows("SELECT * FROM location_history WHERE is_uploaded = 1") == 1
                && rows("SELECT * FROM log WHERE log_type = 'TEST' AND is_uploaded = 1") == 10);
        assertEquals(2, rows("SELECT * FROM log WHERE log_type = 'TEST' AND is_uploaded = 0"));
    }
}
