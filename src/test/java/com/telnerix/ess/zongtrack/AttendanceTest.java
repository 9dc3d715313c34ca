/*
 * Drives check-in and check-out on the Mark Attendance screen under Robolectric, against the local
 * API server started by AppTestSupport. open() logs in, builds the drawer home from the intent the
 * login screen started, grants location permission and selects the attendance entry. press()
 * clicks the button, runs GPS_Service with the intent that click started and feeds the service a
 * network location. The server's answer then changes the button text between CHECK-IN and
 * CHECK-OUT, which the tests wait for. The fields carry the screen, the service and a simulated
 * clock from one press to the next within a test.
 */
package com.telnerix.ess.zongtrack;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.telnerix.ess.zongtrack.Services.GPS_Service;
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AttendanceTest {

    /**
     * Kept so a test can pause, stop and destroy the home screen before opening a fresh one after
     * logout.
     */
    private ActivityController<ActivityHomeStart> controller;
    private ActivityHomeStart home;
    private Button button;
    /**
     * Null until the first press; later presses reuse the same service instance with a new intent,
     * unless a test destroys it and resets this to null.
     */
    private ServiceController<GPS_Service> gps;
    /**
     * Simulated elapsed-realtime clock in nanoseconds for the locations. It starts at 0 for each
     * test, and each press moves it 60 s forward, so every location is newer than the one before.
     */
    private long time;

    @Test
    public void checkInThroughGpsServiceThenCheckOutInsideGeofence() throws Exception {
        open();
        DatabaseHelper db = new DatabaseHelper(home);
        // The row with upload flag 0 stands for a log still waiting to upload.
        db.insertLog("waiting", "TEST", TrackerUtils.getCurrentTimestamp(), "101", "sara", "Sara", 0);
        // The row with flag 1 stands for a log already uploaded; after the check-in, only this
        // kind should be gone.
        db.insertLog("sent", "TEST", TrackerUtils.getCurrentTimestamp(), "101", "sara", "Sara", 1);
        // A point the server accepts for check-in; the assertion below expects it to match
        // geofence 11.
        press(33.7078, 73.0497);
        AppTestSupport.waitFor(() -> button.getText().toString().equals("CHECK-OUT"));
        // a check-in clears the uploaded rows and keeps those still to upload
        assertEquals(1, AppTestSupport.rows("SELECT * FROM log WHERE log_type = 'TEST' AND is_uploaded = 0"));
        assertEquals(0, AppTestSupport.rows("SELECT * FROM log WHERE log_type = 'TEST' AND is_uploaded = 1"));
        assertEquals(11, AppConfig.getGeofenceId());
        // The locally stored attendance row must carry the id held in AppConfig and the exact
        // check-in latitude (delta 0).
        Cursor row = new DatabaseHelper(home).getAttendanceCursor();
        assertTrue(row.moveToFirst());
        assertEquals(AppConfig.getAttendanceId(), row.getInt(row.getColumnIndex("attendance_id")));
        assertEquals(33.7078, row.getDouble(row.getColumnIndex("checkin_latitude")), 0);

        // A point about 0.0002° away, still accepted, so the check-out completes directly with no
        // approval step.
        press(33.7076, 73.0499);
        AppTestSupport.waitFor(() -> button.getText().toString().equals("CHECK-IN"));
        assertFalse(AppConfig.isCheckedIn());
    }

    @Test
    public void openAttendanceOutlivesLogoutAndIsCheckedOutAfterNextLogin() throws Exception {
        open();
        press(33.7078, 73.0497);
        AppTestSupport.waitFor(() -> button.getText().toString().equals("CHECK-OUT"));
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Runs the looper so the logout confirmation dialog exists before its button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes once the logout completes, so waiting for that also waits for the
        // server's answer.
        AppTestSupport.waitFor(home::isFinishing);
        assertFalse(AppConfig.isLoggedIn());
        // Tears down the first screen and service so the second login starts them fresh.
        controller.pause().stop().destroy();
        gps.destroy();
        // Cleared so the next press builds a new service rather than sending an intent to the
        // destroyed one.
        gps = null;

        open();
        // Read before any press, so the open attendance must come back from the login or from
        // storage and not from a new request.
        assertEquals("CHECK-OUT", button.getText().toString());
        press(33.7076, 73.0499);
        AppTestSupport.waitFor(() -> button.getText().toString().equals("CHECK-IN"));
        assertFalse(AppConfig.isCheckedIn());
    }

    @Test
    public void outsideGeofenceCheckInRefusedAndCheckOutGoesToApproval() throws Exception {
        open();
        // A point far from the accepted area, so the check-in is refused.
        press(33.80, 73.20);
        View progress = home.findViewById(R.id.progressBarAttendanceWrapper);
        // On a refusal the button text stays the same, so the test waits for the progress view to
        // hide instead.
        AppTestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
        assertTrue(shows("Unable to check-in"));
        assertFalse(AppConfig.isCheckedIn());

        press(33.7077, 73.0498);
        AppTestSupport.waitFor(() -> button.getText().toString().equals("CHECK-OUT"));
        // Checking out from outside does not complete directly; it opens a time picker for an
        // approval request.
        press(33.80, 73.20);
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> button.getText().toString().equals("CHECK-IN"));
        assertEquals(0, AppConfig.getAttendanceId());
        assertFalse(AppConfig.isCheckedIn());
    }

    @Test
    public void checkOutTimePickerSendsApprovalRequestAndShowsAnswer() throws Exception {
        // Builds the home screen from the login's started intent, so it receives the same extras
        // as in the app.
        home = Robolectric.buildActivity(ActivityHomeStart.class,
                AppTestSupport.nextStarted(AppTestSupport.logIn("sara", "sara123"))).setup().get();
        // Opens the check-out picker directly, without GPS or a button press.
        AttendanceTimePicker.showCheckOutTimePicker(home.findViewById(R.id.fab), 7, "check_out");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shows("Select check-out time for Check out"));
        // Minutes are zero-padded in the answer: 18 and 5 appear as 18:05.
        picker.updateTime(18, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> shows("Approval request for check-out at 18:05 recorded"));
    }

    private void open() throws Exception {
        // Logs in first; the activity is built from the intent the login started.
        controller = Robolectric.buildActivity(ActivityHomeStart.class,
                AppTestSupport.nextStarted(AppTestSupport.logIn("sara", "sara123"))).setup();
        home = controller.get();
        // Granted on the application, before the attendance entry is selected, so the screen's
        // permission checks pass.
        shadowOf((Application) AppTestSupport.app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_mark_attendance, 0);
        // Lets the fragment transaction for the attendance screen commit before its button is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        button = home.findViewById(R.id.buttonCheckInOut);
    }

    /** Clicks the button, lets the GPS service take a network fix at the place and broadcast it. */
    private void press(double latitude, double longitude) {
        // Cleared so the next line returns the service this click started and not one started
        // earlier.
        shadowOf((Application) AppTestSupport.app()).clearStartedServices();
        button.performClick();
        Intent start = shadowOf((Application) AppTestSupport.app()).getNextStartedService();
        // The first press creates the service; later ones deliver the new intent to the same
        // instance. startCommand is given flags 0 and start id 0.
        gps = (gps == null ? Robolectric.buildService(GPS_Service.class, start).create() : gps.withIntent(start)).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        // Moves the clock forward 60 s before stamping the location.
        fix.setElapsedRealtimeNanos(time += 60_000_000_000L);
        shadowOf((LocationManager) gps.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Gives the service five simulated seconds for its posted work and broadcast, so the
        // screen can send its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** Whether a view on screen (a snackbar) shows the text; lets its animations run. */
    private boolean shows(String text) {
        // Runs 300 ms of the main looper so a snackbar's appear animation can finish before the
        // search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ArrayList<View> found = new ArrayList<>();
        // Any view whose text contains the string counts, so a longer message still matches.
        home.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
