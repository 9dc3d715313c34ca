/*
 * Robolectric tests for four flows: launch intents sent to the home activity, the login form's
 * checks, terms acceptance, and a session ended on the server. Results are read from AppConfig,
 * from toasts and from the queue of started activities. launch builds an ActivityHome intent from
 * a flat argument list, and lastStarted drains the started-activity queue to return its newest
 * entry. stoppingExit runs an action while a SecurityManager turns System.exit into an exception,
 * so a logout that exits the process can still be checked afterwards. Tests that expect a new
 * activity call lastStarted once beforehand, so earlier starts are not counted.
 */
package com.telnerix.ess.zongtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;

import java.security.Permission;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchLoginTest {

    /**
     * Written by checkExit on whichever thread calls System.exit and read by the polling lambda in
     * stoppingExit; volatile makes that write visible to the reader.
     */
    private static volatile boolean exited;
    /**
     * Number of auto-logout log rows at the moment of the first exit call, so a test can check
     * what had been written by the time the app tried to exit.
     */
    private static int autoLogoutLogsAtExit;

    /** The class of the activity started last; empties the started list. */
    private static String lastStarted() {
        // The loop runs until getNextStartedActivity returns null, so the queue is empty
        // afterwards. With no starts it returns null; if Terms and then Login were started, it
        // returns Login's class name.
        String last = null;
        for (Intent i; (i = shadowOf((Application) AppTestSupport.app()).getNextStartedActivity()) != null; )
            last = i.getComponent().getClassName();
        return last;
    }

    /** Runs the action with System.exit stopped (the host's part) and waits for the exit call. */
    private static void stoppingExit(Runnable action) throws Exception {
        exited = false;
        // Every other permission is allowed, so only exit is blocked; that includes the reset to
        // null in the finally block.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {}

            @Override
            public void checkExit(int status) {
                // Only the first exit call takes the snapshot, and later calls keep it.
                if (!exited)
                    autoLogoutLogsAtExit = AppTestSupport.rows("SELECT * FROM log WHERE log_type = ?", EventNames.autoLogoutEvent());
                exited = true;
                // Throwing stops the JVM from exiting and unwinds the caller. If that happens on
                // this thread, it lands in the catch below.
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            // If the exit comes later, for example from a task posted to the main looper, the
            // looper is advanced in 20 ms steps until the flag is set.
            AppTestSupport.waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                return exited;
            });
        } catch (RuntimeException e) {
            // A RuntimeException is accepted only once the exit hook has fired; any other failure
            // fails this assertion.
            assertTrue(exited);
        } finally {
            // Removes the hook so later tests and the runner can exit normally.
            System.setSecurityManager(null);
        }
    }

    /**
     * extras[0] becomes the "type" extra and the remaining items are name/value pairs. For
     * example, ("attendance", "attendance_status", "1") gives type=attendance and
     * attendance_status=1. An even count after the first item would read past the end. The
     * controller is returned unstarted, so the caller picks setup() or a partial lifecycle.
     */
    private static ActivityController<ActivityHome> launch(String... extras) {
        Intent intent = new Intent(AppTestSupport.app(), ActivityHome.class).putExtra("type", extras[0]);
        for (int i = 1; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(ActivityHome.class, intent);
    }

    @Test
    public void launchIntentsSetScheduleAttendanceAndLogOut() throws Exception {
        AppTestSupport.startApi();
        AppTestSupport.startFirebase();
        launch("schedule", "start_hour", "8", "start_minute", "15", "end_hour", "16", "end_minute", "45").setup();
        assertEquals("08:15 - 16:45", AppConfig.getTrackingTime());
        // Start and end are both 07:00 here, and the earlier "08:15 - 16:45" stays in place.
        launch("schedule", "start_hour", "7", "start_minute", "0", "end_hour", "7", "end_minute", "0").setup();
        assertEquals("08:15 - 16:45", AppConfig.getTrackingTime());
        launch("attendance", "attendance_status", "1").setup();
        assertTrue(AppConfig.isAttendanceEnabled());
        launch("attendance", "attendance_status", "0").setup();
        assertFalse(AppConfig.isAttendanceEnabled());

        AppConfig.setLoggedIn(true);
        // Only create and start run here, so that resume, where the exit is expected, can run
        // under stoppingExit.
        ActivityController<ActivityHome> home = launch("logout").create().start();
        // Drains any starts made during create and start.
        lastStarted();
        stoppingExit(home::resume);
        assertEquals("", AppConfig.getSessionToken());
        assertEquals(ActivityLogin.class.getName(), lastStarted());
    }

    @Test
    public void loginChecksFieldsTermsAndPasswordThenKeepsTheSession() throws Exception {
        AppTestSupport.startApi();
        // A new login screen shows three checks in turn: an empty username, then an empty
        // password, and with both filled in and terms not accepted, a jump to the terms screen.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Button button = login.findViewById(R.id.btn_login);
        assertEquals("CONTINUE", button.getText().toString());
        button.performClick();
        assertEquals("Please enter a valid username", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.input_username)).setText("sara");
        button.performClick();
        assertEquals("Please enter a valid password", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.input_password)).setText("wrong");
        lastStarted();
        button.performClick();
        assertEquals(ActivityTermsConditions.class.getName(), lastStarted());

        // With terms accepted, the click reaches the test API. The reply arrives asynchronously,
        // so the toast is polled rather than asserted at once, and a rejection leaves the token
        // empty.
        AppConfig.setTermsAccepted(true);
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        AppTestSupport.waitFor(() -> "wrong username / password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", AppConfig.getSessionToken());

        AppTestSupport.logIn("sara", "sara123");
        assertEquals(ActivityHomeStart.class.getName(), lastStarted());
        String token = AppConfig.getSessionToken();
        assertFalse(token.isEmpty());
        // Re-reading the config shows that the token and employee data were persisted, not only
        // held in memory.
        AppConfig.init(AppTestSupport.app());
        assertEquals(token, AppConfig.getSessionToken());
        assertEquals("101", AppConfig.getEmployeeId());
        assertEquals("Sara Ahmed", AppConfig.getEmployeeName());
        assertTrue(AppConfig.isTermsAccepted());
        assertTrue(AppConfig.isAttendanceEnabled());
        // The tracking time arrives after login finishes, so it is polled.
        AppTestSupport.waitFor(() -> AppConfig.getTrackingTime().equals("09:00 - 17:30"));

        // A login screen opened while a session exists forwards to ActivityHomeStart and finishes
        // itself.
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals(ActivityHomeStart.class.getName(), lastStarted());
        assertTrue(login.isFinishing());
    }

    @Test
    public void termsAcceptedOnlyWithTheBoxTicked() throws Exception {
        ActivityTermsConditions terms = Robolectric.buildActivity(ActivityTermsConditions.class).setup().get();
        WebView page = terms.findViewById(R.id.webViewTermsConditions);
        // The test calls the client's onPageFinished itself with the last loaded URL, so the
        // page-finished handling has run before the button is checked.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        Button accept = terms.findViewById(R.id.btn_accept_term_conditions);
        assertEquals(View.VISIBLE, accept.getVisibility());
        accept.performClick();
        assertEquals("Please accept the Terms & Conditions to continue", ShadowToast.getTextOfLatestToast());
        assertFalse(AppConfig.isTermsAccepted());

        // Ticks the box; the next accept click then stores acceptance and returns to login.
        terms.findViewById(R.id.checkBox_terms_conditions).performClick();
        lastStarted();
        accept.performClick();
        assertTrue(AppConfig.isTermsAccepted());
        // The acceptance date is stored in the form yyyy-MM-dd HH:mm:ss.
        assertTrue(AppConfig.getTermsAcceptedDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(ActivityLogin.class.getName(), lastStarted());
    }

    @Test
    public void expiredSessionLogsOutOtherAnswersKeepIt() throws Exception {
        AppTestSupport.logIn("lina", "lina123");
        // A stop hour of 18 shows that the post-login settings fetch has finished.
        AppTestSupport.waitFor(() -> AppConfig.getStopHour() == 18);
        String token = AppConfig.getSessionToken();
        ActivityHomeStart home = Robolectric.buildActivity(ActivityHomeStart.class).setup().get();
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_my_locations, 0);
        AppTestSupport.waitFor(() -> home.findViewById(R.id.view_location_history_recycler_view) != null
                && ((RecyclerView) home.findViewById(R.id.view_location_history_recycler_view)).getAdapter() != null);
        // Loading My locations with a live session leaves the token as it was.
        assertEquals(token, AppConfig.getSessionToken());

        // The server ends the session (a logout elsewhere); the app still holds the token.
        boolean[] ended = {false};
        // Uses the app's own API client with the same token; the callback only flags completion.
        RetrofitApp.getApiClient().logout("logout_android", "", token, "", new ResultHandler() {
            @Override
            public void onPostSuccess(ApiResponse response) {
                ended[0] = true;
            }
        });
        AppTestSupport.waitFor(() -> ended[0]);
        // Moves away first, so My locations is chosen afresh below.
        drawer.performIdentifierAction(R.id.nav_home, 0);
        lastStarted();
        // The server now rejects the token. The app clears the session, opens login and calls
        // exit, and one auto-logout log row already exists at that moment.
        stoppingExit(() -> drawer.performIdentifierAction(R.id.nav_my_locations, 0));
        assertEquals("", AppConfig.getSessionToken());
        assertEquals(ActivityLogin.class.getName(), lastStarted());
        assertEquals(1, autoLogoutLogsAtExit);
    }

    @Test
    public void loginOpensWithMockSettingUnsetAndTakesPhoneStateDeniedForGood() throws Exception {
        AppTestSupport.startApi();
        // With mock_location removed, the login screen must still open, and the helper must report
        // false for it.
        Settings.Secure.putString(AppTestSupport.app().getContentResolver(), "mock_location", null);
        assertFalse(AppTestSupport.asksAgainAfterDenialForGood(() -> Robolectric.buildActivity(ActivityLogin.class).setup().get()));
    }
}
