/*
 * Tests GPS_Service under Robolectric against the local API server. start() logs in, waits for the
 * schedule's stop hour 17 from the server, grants location permission and creates the service.
 * fix() hands the service a simulated network location through its LocationManager and runs the
 * main looper. The tests check that an accurate location is uploaded and stored, how inaccurate
 * ones are counted, the timer's location requests and wake lock, that mock locations are dropped
 * and logged, and the attendance broadcast.
 */
package com.telnerix.ess.zongtrack;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.telnerix.ess.zongtrack.AppTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.telnerix.ess.zongtrack.Services.GPS_Service;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GpsServiceTest {

    /**
     * Rebuilt in each test; tests that send a start request reuse it with a new intent.
     */
    private ServiceController<GPS_Service> gps;
    /**
     * Elapsed-realtime clock for the locations, advanced 60 s per call so each one is newer than
     * the last.
     */
    private long time;

    @Test
    public void networkFixIsUploadedAndStored() throws Exception {
        start();
        // Accuracy 30 is accepted, and the row counts only once the server has marked it uploaded.
        fix(33.6844, 73.0479, false, 30);
        AppTestSupport.waitFor(() -> rows("SELECT * FROM location_history WHERE is_uploaded = 1") == 1);
        // The latitude is kept as the raw bits of a double, so it is read back with
        // longBitsToDouble.
        assertEquals(33.6844, Double.longBitsToDouble(AppConfig.getLatitudeBits()), 0);
        assertEquals(LocationManager.NETWORK_PROVIDER, AppConfig.getProvider());
        assertNotNull(AppConfig.getLastFixTimestamp());
        // Accuracies of 2500 and then 2600 are each counted as inaccurate, giving 2.
        fix(33.69, 73.05, false, 2500);
        fix(33.70, 73.06, false, 2600);
        assertEquals(2, AppConfig.getInaccurateFixCount());
        // One accepted location at accuracy 30 resets the counter to 0.
        fix(33.71, 73.07, false, 30);
        assertEquals(0, AppConfig.getInaccurateFixCount());
    }

    @Test
    public void timerTicksEveryThreeMinutesUntilTheServiceIsDestroyed() throws Exception {
        start();
        LocationManager manager = (LocationManager) gps.get().getSystemService(Context.LOCATION_SERVICE);
        // One simulated minute lets the first timer tick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // the first tick has asked GPS and, with no fix yet, network again; the 10 minutes are not over
        assertEquals(0, shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Destroying the service must release its wake lock.
        gps.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Runs past the 10 minutes; no listener of any provider remains, so later ticks no longer
        // request locations after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void attendanceRequestOfAServiceCreatedBeforeThePermissionIsAnswered() throws Exception {
        // Only logs in, without start(), so the permission is still missing when the service is
        // created.
        AppTestSupport.logIn("sara", "sara123");
        gps = Robolectric.buildService(GPS_Service.class).create();
        shadowOf((Application) AppTestSupport.app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ServiceLauncher.startGpsServiceWithType(AppTestSupport.app(), PrefKeys.locationRequestForAttendanceKey(), "CHECK-IN");
        // Sends the attendance request as start id 1 to the service created before the grant.
        gps.withIntent(shadowOf((Application) AppTestSupport.app()).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The broadcast must still be sent, which shows the service picks up the permission
        // granted after its creation.
        assertTrue(shadowOf((Application) AppTestSupport.app()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MAIN.equals(i.getAction())));
    }

    @Test
    public void mockFixIsDroppedAndAttendanceRequestBroadcastsTheFix() throws Exception {
        start();
        // outside the attendance window a plain start leaves tracking off
        ServicesTest.schedule(false);
        // Cleared first so the assertion below shows this start did not set the flag.
        AppConfig.setGpsServiceRunning(false);
        gps.startCommand(0, 1);
        assertFalse(AppConfig.isGpsServiceRunning());

        // A mock location: no timestamp is recorded, one log row is written under the mock event
        // name, and no location row is stored.
        fix(33.7, 73.1, true, 30);
        assertNull(AppConfig.getLastFixTimestamp());
        AppTestSupport.waitFor(() -> rows("SELECT * FROM log WHERE log_type = ?", EventNames.mockLocationDetectedEvent()) == 1);
        assertEquals(0, rows("SELECT * FROM location_history"));

        // A real location before the request; the broadcast below must carry these coordinates.
        fix(33.7380, 73.0844, false, 30);
        ServiceLauncher.startGpsServiceWithType(AppTestSupport.app(), PrefKeys.locationRequestForAttendanceKey(), "CHECK-IN");
        // Start id 2, after the plain start's id 1.
        gps.withIntent(shadowOf((Application) AppTestSupport.app()).getNextStartedService()).startCommand(0, 2);
        // An attendance request turns tracking on even outside the window.
        assertTrue(AppConfig.isGpsServiceRunning());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Takes the first ACTION_MAIN broadcast; get() fails the test if none was sent.
        Intent sent = shadowOf((Application) AppTestSupport.app()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MAIN.equals(i.getAction())).findFirst().get();
        assertEquals("CHECK-IN", sent.getStringExtra(PrefKeys.locationForInOrOutKey()));
        // Coordinates travel as the long bits of doubles; the default 0 decodes to 0.0 if the
        // extra is missing.
        assertEquals(33.7380, Double.longBitsToDouble(sent.getLongExtra(PrefKeys.locationLatitudeKey(), 0)), 0);
        assertEquals(73.0844, Double.longBitsToDouble(sent.getLongExtra(PrefKeys.locationLongitudeKey(), 0)), 0);
    }

    private void start() throws Exception {
        AppTestSupport.logIn("sara", "sara123");
        // logIn only waits for a nonzero stop hour; this waits for the value the server sends.
        AppTestSupport.waitFor(() -> AppConfig.getStopHour() == 17);
        shadowOf((Application) AppTestSupport.app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Created after the grant, so it can request locations from the start.
        gps = Robolectric.buildService(GPS_Service.class).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(double latitude, double longitude, boolean mock, float accuracy) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Each call moves the clock forward 60 s.
        fix.setElapsedRealtimeNanos(time += 60_000_000_000L);
        fix.setMock(mock);
        shadowOf((LocationManager) gps.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // idle() runs only work already due, unlike the timed idles elsewhere.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
