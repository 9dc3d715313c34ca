/*
 * Tests the home screens under Robolectric after a login done before each test. openHome() builds
 * the drawer home without intent extras and keeps it in home. select() triggers a drawer item and
 * returns the fragment that ends up in the content wrapper, and text() reads a TextView's text.
 * The tests cover the mapping of drawer and bottom-navigation entries to fragments and titles, the
 * attendance group's visibility flag, the logout confirmation, denied location permission, profile
 * fields, the web pages and ZongButton's colours.
 */
package com.telnerix.ess.zongtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.telnerix.ess.zongtrack.UI.Views.ZongButton;
import com.telnerix.ess.zongtrack.fragments.*;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    private ActivityHomeStart home;

    /**
     * Each test starts logged in as the same user against the local API server.
     */
    @Before
    public void logIn() throws Exception {
        AppTestSupport.logIn("sara", "sara123");
    }

    /**
     * Built without the login's intent, unlike the attendance tests, and kept in home for select()
     * and text().
     */
    private ActivityHomeStart openHome() {
        return home = Robolectric.buildActivity(ActivityHomeStart.class).setup().get();
    }

    private Fragment select(int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Runs the looper so the fragment transaction commits before the wrapper is read.
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.activity_start_home_fragment_wrapper);
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerHome() throws Exception {
        openHome();
        // The three arrays are matched by index: entry i must show fragment i under title i.
        int[] ids = {R.id.nav_my_locations, R.id.nav_activity_log, R.id.nav_location_log, R.id.nav_geofences,
                R.id.nav_mark_attendance, R.id.nav_history_attendance, R.id.nav_settings, R.id.nav_troubleshoot,
                R.id.nav_terms_and_conditions, R.id.nav_home};
        String[] titles = {"Uploaded Locations", "Activity Log", "Location Log", "My Geofences", "Mark Attendance",
                "Attendance History", "Settings", "Troubleshoot", "Terms & Conditions", "Home"};
        Class<?>[] fragments = {LocationHistoryFragment.class, ActivityLogFragment.class, LocationLogFragment.class,
                GeofencesFragment.class, MarkAttendanceFragment.class, AttendanceHistoryFragment.class,
                SettingsFragment.class, TroubleshootFragment.class, TermsConditionsFragment.class, HomeFragment.class};
        // The list ends on Home, so the screen is back on HomeFragment when the loop ends.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(fragments[i], select(ids[i]).getClass());
            assertEquals(titles[i], home.getSupportActionBar().getTitle());
        }
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Sara Ahmed", ((TextView) header.findViewById(R.id.drawer_employee_name)).getText().toString());
        assertEquals("EMP-0101", ((TextView) header.findViewById(R.id.drawer_employee_number)).getText().toString());

        // Leaves opens no screen: the fragment stays HomeFragment and only a snackbar appears.
        assertEquals(HomeFragment.class, select(R.id.nav_leaves).getClass());
        assertEquals("Leaves will be available soon.", text(com.google.android.material.R.id.snackbar_text));
        select(R.id.nav_settings);
        // The floating button from Settings returns to Home and shows a greeting built from the
        // name.
        home.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeFragment.class, home.getSupportFragmentManager().findFragmentById(R.id.activity_start_home_fragment_wrapper).getClass());
        assertEquals("Home", home.getSupportActionBar().getTitle());
        assertEquals("Hi Sara Ahmed", text(com.google.android.material.R.id.snackbar_text));
    }

    @Test
    public void attendanceEntriesFollowTheFlag() {
        // The flag is read when the screen is built, so a new screen is opened after it changes.
        assertTrue(((NavigationView) openHome().findViewById(R.id.nav_view)).getMenu().findItem(R.id.drawer_attendance_group).isVisible());
        AppConfig.setAttendanceEnabled(false);
        assertFalse(((NavigationView) openHome().findViewById(R.id.nav_view)).getMenu().findItem(R.id.drawer_attendance_group).isVisible());
    }

    @Test
    public void logoutAsksThenLogsOutOnTheServer() throws Exception {
        openHome();
        select(R.id.nav_logout);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must leave the user logged in.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConfig.isLoggedIn());
        select(R.id.nav_logout);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to logout?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(home::isFinishing);
        assertFalse(AppConfig.isLoggedIn());
        Intent next;
        // Walks through started activities until the login screen appears; if none matches, next
        // becomes null and the test fails with a NullPointerException.
        do {
            next = shadowOf(home).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(ActivityLogin.class.getName()));
    }

    @Test
    public void bottomNavTabsShowTheirFragments() {
        // The employee home runs without the login's intent.
        ActivityHomeEmployee employee = Robolectric.buildActivity(ActivityHomeEmployee.class).setup().get();
        BottomNavigationView navigation = employee.findViewById(R.id.navigation);
        // Ends on Home, as the drawer test does.
        int[] ids = {R.id.navigation_dashboard, R.id.navigation_settings, R.id.navigation_troubleshoot, R.id.navigation_home};
        Class<?>[] fragments = {LocationHistoryFragment.class, SettingsFragment.class, TroubleshootFragment.class, HomeFragment.class};
        for (int i = 0; i < ids.length; i++) {
            navigation.setSelectedItemId(ids[i]);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(fragments[i], employee.getSupportFragmentManager().findFragmentById(R.id.contentLayout).getClass());
        }
        // Selecting the home menu item returns false; this screen does not handle it.
        assertFalse(shadowOf(employee).clickMenuItem(android.R.id.home));
    }

    @Test
    public void locationDeniedForGoodIsNotAskedAgain() throws Exception {
        // Each screen is opened as in a new process and must not ask again after the permission is
        // denied for good.
        assertFalse(AppTestSupport.asksAgainAfterDenialForGood(this::openHome));
        assertFalse(AppTestSupport.asksAgainAfterDenialForGood(() -> Robolectric.buildActivity(ActivityHomeEmployee.class).setup().get()));
    }

    @Test
    public void homeFragmentShowsProfileAndTrackingWindow() {
        // Start 9:05 and stop 18:00 show zero-padded as 09:05 - 18:00.
        ScheduleHelper.updateTrackingTime(AppTestSupport.app(), 9, 5, 18, 0, false);
        openHome();
        assertEquals("Sara Ahmed", text(R.id.text_view_name));
        assertEquals("sara@example.com", text(R.id.text_view_email));
        assertEquals("sara", text(R.id.text_view_username));
        assertEquals("EMP-0101", text(R.id.text_view_notification_number));
        // The first-login time comes from the server's data for this user.
        assertEquals("07 Jan 2026, 08:55 AM", text(R.id.text_view_first_login));
        assertEquals("09:05 - 18:00", text(R.id.text_view_tracking_time));
    }

    @Test
    public void termsAndTroubleshootLoadTheirPages() {
        openHome();
        select(R.id.nav_troubleshoot);
        assertEquals("https://track.telecom.example/index.php/TroubleshootAndroidApplication",
                shadowOf((WebView) home.findViewById(R.id.webView_troubleshoot)).getLastLoadedUrl());
        select(R.id.nav_terms_and_conditions);
        WebView page = home.findViewById(R.id.webViewFragmentTermsConditions);
        assertEquals("https://track.telecom.example/index.php/TermsConditions", shadowOf(page).getLastLoadedUrl());
        // The loading dialog stays open until the page reports it has finished.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Robolectric loads no page, so the finish is reported by hand.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertFalse(loading.isShowing());
    }

    @Test
    public void zongButtonColoursFromAttributes() {
        // Both colours are given as attributes on the button.
        ZongButton button = new ZongButton(openHome(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.buttonColor, "#FF3366CC").addAttribute(R.attr.buttonColorDisabled, "#FF0000FF").build());
        RippleDrawable background = (RippleDrawable) button.getBackground();
        assertEquals(0xFF3366CC, ((ColorDrawable) background.getDrawable(0).getCurrent()).getColor());
        button.setPressed(true);
        // While pressed, each channel of 0xFF3366CC times 0.8, rounded down, gives this value:
        // 0x33 is 51 and becomes 40 (0x28), 0x66 is 102 and becomes 81 (0x51), 0xCC is 204 and
        // becomes 163 (0xA3).
        assertEquals(0xFF2851A3, ((ColorDrawable) background.getDrawable(0).getCurrent()).getColor());
        button.setEnabled(false);
        // A disabled button uses the colour from the disabled attribute.
        assertEquals(0xFF0000FF, ((ColorDrawable) background.getDrawable(0).getCurrent()).getColor());
        // With no attributes set, the disabled colour comes from colorDarkGrey.
        ZongButton plain = new ZongButton(home, Robolectric.buildAttributeSet().build());
        plain.setEnabled(false);
        assertEquals(home.getColor(R.color.colorDarkGrey), ((ColorDrawable) ((RippleDrawable) plain.getBackground()).getDrawable(0).getCurrent()).getColor());
    }
}
