/*
 * Drives the Settings fragment opened from the home drawer. It covers the shown schedule and
 * permission status, the start-GPS button's refusals and its success, the refresh button's server
 * fetch, and the schedule broadcast. Each test first calls open, which logs in through
 * AppTestSupport and overwrites the schedule in AppConfig. open also keeps the fragment's root
 * view in settings, which text and the clicks use.
 */
package com.telnerix.ess.zongtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.telnerix.ess.zongtrack.Services.GPS_Service;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Root view of the Settings fragment, set by open; it is null until open runs.
     */
    private View settings;

    /** Logs in, stores the given schedule and opens Settings from the drawer. */
    private void open(int startHour, int startMinute, int stopHour, int stopMinute) throws Exception {
        AppTestSupport.logIn("sara", "sara123");
        AppConfig.setStartHour(startHour);
        AppConfig.setStartMinute(startMinute);
        AppConfig.setEndHour(stopHour);
        AppConfig.setEndMinute(stopMinute);
        ActivityHomeStart home = Robolectric.buildActivity(ActivityHomeStart.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the fragment transaction from the menu action commit, so the wrapper
        // holds the Settings fragment here.
        settings = home.getSupportFragmentManager().findFragmentById(R.id.activity_start_home_fragment_wrapper).getView();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void showsStatusAndTimesAndRefusesGpsOutsideTheWindow() throws Exception {
        open(23, 59, 0, 0);
        assertEquals("23 : 59", text(R.id.input_app_start_time));
        assertEquals("0 : 0", text(R.id.input_app_end_time));
        assertEquals("10 minutes", text(R.id.input_location_upload_interval));
        // The permission image is checked by the drawable resource it was created from; no
        // location permission has been granted at this point.
        assertEquals(R.drawable.ic_cancel_pink, shadowOf(((ImageView) settings.findViewById(R.id.image_location_permission_status)).getDrawable()).getCreatedFromResId());
        settings.findViewById(R.id.btn_start_gps_service).performClick();
        assertEquals("Cannot start GPS Location Service, as its not office time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startGpsInsideTheWindowNeedsThePermission() throws Exception {
        // 00:00 to 24:00 covers the whole day, so only the missing permission can refuse the first
        // click.
        open(0, 0, 24, 0);
        settings.findViewById(R.id.btn_start_gps_service).performClick();
        assertEquals("Cannot start GPS Location Service. Location Permissions are denied", ShadowToast.getTextOfLatestToast());
        Application app = (Application) AppTestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        while (shadowOf(app).getNextStartedService() != null) ;
        settings.findViewById(R.id.btn_start_gps_service).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GPS_Service.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void refreshStoresTheServerScheduleOnlyOnSuccess() throws Exception {
        open(8, 0, 16, 0);
        String token = AppConfig.getSessionToken();
        // With a token the API does not know, the refresh must fail and leave the 08:00 to 16:00
        // schedule stored by open untouched.
        AppConfig.saveToken("unknown");
        AppConfig.setLoggedIn(true);
        settings.findViewById(R.id.btn_updateSettings).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // The wait dialog stays up while the request runs, so its closing marks the end of the
        // request.
        AppTestSupport.waitFor(() -> !wait.isShowing());
        assertEquals("08:00 - 16:00", AppConfig.getTrackingTime());
        AppConfig.saveToken(token);
        AppConfig.setLoggedIn(true);
        settings.findViewById(R.id.btn_updateSettings).performClick();
        // After the real token is restored, the server's schedule is stored. Waiting on stop hour
        // 17 as well as the dialog keeps the assertion from reading before the save.
        AppTestSupport.waitFor(() -> AppConfig.getStopHour() == 17 && !wait.isShowing());
        assertEquals("09:00 - 17:30", AppConfig.getTrackingTime());
    }

    @Test
    public void scheduleBroadcastUpdatesTheShownTimes() throws Exception {
        open(8, 0, 16, 0);
        // A broadcast typed "attendance" must leave the shown start time at 8 : 0; only the
        // updateTrackingTime call below changes the fields.
        Intent other = new Intent(PrefKeys.schedulerBroadcastAction()).putExtra(PrefKeys.typeKey(), "attendance");
        AppTestSupport.app().sendBroadcast(other.putExtra(PrefKeys.startHourKey(), "1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("8 : 0", text(R.id.input_app_start_time));
        ScheduleHelper.updateTrackingTime(AppTestSupport.app(), 7, 15, 15, 45, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("7 : 15", text(R.id.input_app_start_time));
        assertEquals("15 : 45", text(R.id.input_app_end_time));
    }
}
