/*
 * Robolectric tests of the list screens. Each test seeds the database or logs in against the test
 * API, opens a screen directly or through a drawer entry, and reads rows as joined TextView texts.
 * drawer starts the test API and enables attendance before building the home screen, so the
 * attendance entries exist in the menu. row binds positions by hand through the adapter instead of
 * reading rows laid out on screen.
 */
package com.telnerix.ess.zongtrack;

import static com.telnerix.ess.zongtrack.AppTestSupport.app;
import static com.telnerix.ess.zongtrack.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.telnerix.ess.zongtrack.k.LogSync;
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    @Test
    public void uploadedLocationsAreListedRounded() throws Exception {
        AppTestSupport.logIn("omar", "omar123");
        Location fix = new Location("network");
        fix.setLatitude(33.123456789);
        fix.setLongitude(73.987654321);
        fix.setAccuracy(7.25678f);
        // Stores the fix for upload; the wait below ends once the location table holds exactly one
        // row.
        LogSync.saveLocation(app(), fix);
        DatabaseHelper db = new DatabaseHelper(app());
        waitFor(() -> db.getLocationCursor().getCount() == 1);
        Activity home = drawer(R.id.nav_my_locations);
        waitFor(() -> list(home, R.id.view_location_history_recycler_view).getAdapter() != null);
        // The server's list may hold other rows, so the row is found by its coordinates. If none
        // matches, mine stays null and text throws, which fails the test.
        View mine = null;
        for (int i = 0; i < list(home, R.id.view_location_history_recycler_view).getAdapter().getItemCount(); i++) {
            View r = row(home, R.id.view_location_history_recycler_view, i);
            // Coordinates are shown to four decimals: 33.123456789 becomes 33.1235 and
            // 73.987654321 becomes 73.9877.
            if (text(r, R.id.location_coordinates_text_view).equals("33.1235, 73.9877"))
                mine = r;
        }
        // Accuracy is rounded the same way: 7.25678 becomes 7.2568.
        assertEquals("Accuracy : 7.2568 m", text(mine, R.id.location_accuracy));
    }

    @Test
    public void noUploadedLocationsListNothing() throws Exception {
        AppTestSupport.logIn("lina", "lina123");
        Activity home = drawer(R.id.nav_my_locations);
        waitFor(() -> list(home, R.id.view_location_history_recycler_view).getAdapter() != null);
        // lina has no uploaded locations, so the adapter is set but empty.
        assertEquals(0, list(home, R.id.view_location_history_recycler_view).getAdapter().getItemCount());
        // The latest dialog must not be left showing after the empty result.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void activityLogsListedWithUploadState() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app());
        // The last argument is the upload state, where 1 shows "Uploaded" and 0 shows "Not
        // Uploaded".
        db.insertLog("Started", "start", "2020-02-07 15:05:09", "101", "sara", "Sara Ahmed", 1);
        db.insertLog("Stopped", "stop", "2020-02-07 16:00:00", "101", "sara", "Sara Ahmed", 0);
        // The drawer fragment and the standalone activity must render the same rows.
        for (Activity a : new Activity[] {drawer(R.id.nav_activity_log), Robolectric.buildActivity(ActivityLog.class).setup().get()}) {
            // Newest first: the row inserted second, at 16:00, sits at position 0.
            View newest = row(a, R.id.recycler_view_activity_log, 0);
            // The timestamp "2020-02-07 16:00:00" is shown as "07 Feb 2020, 04:00 PM".
            assertEquals("Stopped stop 07 Feb 2020, 04:00 PM Sara Ahmed Not Uploaded", texts(newest, R.id.textView_log_statement,
                    R.id.textView_log_type, R.id.textView_log_datetime, R.id.textView_log_username, R.id.textView_upload_status));
            assertEquals("Started Uploaded", texts(row(a, R.id.recycler_view_activity_log, 1), R.id.textView_log_statement, R.id.textView_upload_status));
        }
    }

    @Test
    public void locationLogsListedWithUploadState() throws Exception {
        DatabaseHelper db = new DatabaseHelper(app());
        // Coordinates are shown as the stored doubles without padding, so 33.738 stays 33.738.
        db.insertLocation(33.7077, 73.0498, 5f, "2020-02-07 15:05:09", "101", "sara", "Sara Ahmed", "network", 1);
        db.insertLocation(33.738, 73.0844, 5f, "2020-02-07 16:00:00", "101", "sara", "Sara Ahmed", "gps", 0);
        for (Activity a : new Activity[] {drawer(R.id.nav_location_log), Robolectric.buildActivity(ActivityLocationLog.class).setup().get()}) {
            View newest = row(a, R.id.recycler_view_location_log, 0);
            assertEquals("33.738, 73.0844 07 Feb 2020, 04:00 PM Sara Ahmed Not Uploaded", texts(newest, R.id.textView_lat_lng,
                    R.id.textView_datetime, R.id.textView_username, R.id.textView_upload_status));
            assertEquals("33.7077, 73.0498 Uploaded", texts(row(a, R.id.recycler_view_location_log, 1), R.id.textView_lat_lng, R.id.textView_upload_status));
        }
    }

    @Test
    public void emptyDatabaseListsShowTheirToasts() throws Exception {
        // Every screen shows its own toast when the database is empty; attendance history is
        // checked only through the drawer.
        Robolectric.buildActivity(ActivityLog.class).setup();
        assertEquals("there is no activity log saved", ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(ActivityLocationLog.class).setup();
        assertEquals("there are no locations saved", ShadowToast.getTextOfLatestToast());
        drawer(R.id.nav_activity_log);
        assertEquals("there is no activity log saved", ShadowToast.getTextOfLatestToast());
        drawer(R.id.nav_location_log);
        assertEquals("there are no locations saved", ShadowToast.getTextOfLatestToast());
        drawer(R.id.nav_history_attendance);
        assertEquals("there is no attendance saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void geofencesListedFromServer() throws Exception {
        AppTestSupport.logIn("sara", "sara123");
        Activity home = drawer(R.id.nav_geofences);
        waitFor(() -> list(home, R.id.view_geofences_recycler_view).getAdapter() != null);
        // sara has three geofences on the test server; row 0 is Head Office with a 150 m radius.
        assertEquals(3, list(home, R.id.view_geofences_recycler_view).getAdapter().getItemCount());
        assertEquals("Head Office 33.7077, 73.0498 Radius : 150 m", texts(row(home, R.id.view_geofences_recycler_view, 0),
                R.id.geofence_title_text_view, R.id.geofence_centre_text_view, R.id.geofence_radius_text_view));
    }

    @Test
    public void geofencesRefusedShowToast() throws Exception {
        // No login happened, so the server refuses; the toast arrives asynchronously and is
        // polled.
        drawer(R.id.nav_geofences);
        waitFor(() -> "You have no geofences".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void attendanceHistoryListsStoredCheckIns() throws Exception {
        // Stores a check-in only, so the row hides its check-out field.
        new DatabaseHelper(app()).insertAttendance(1, 101, "sara", 33.7077, 73.0498, "5.0", "network", 12.5, 150.0, 11,
                "Head Office", "2020-02-07 09:05:00");
        View r = row(drawer(R.id.nav_history_attendance), R.id.recycler_view_attendance_history, 0);
        assertEquals("Check-in : 07 Feb 2020, 09:05 AM Head Office 33.7077, 73.0498", texts(r, R.id.textView_checkin_datetime,
                R.id.textView_geofence_title, R.id.textView_checkin_lat_lng));
        assertEquals(View.GONE, r.findViewById(R.id.textView_checkout_datetime).getVisibility());
    }

    @Test
    public void myOrdersListedFromServer() throws Exception {
        AppTestSupport.logIn("sara", "sara123");
        Activity orders = Robolectric.buildActivity(ActivityMyOrders.class).setup().get();
        waitFor(() -> list(orders, R.id.recycler_view_my_orders).getAdapter() != null);
        assertEquals(2, list(orders, R.id.recycler_view_my_orders).getAdapter().getItemCount());
        // The description keeps its newline.
        assertEquals("Desk Phone Delivered 12 Green Valley Traders Wall-mount kit included\nDelivered to the front desk",
                texts(row(orders, R.id.recycler_view_my_orders, 0), R.id.textView_product_name, R.id.textView_product_status,
                        R.id.textView_product_quantity, R.id.textView_client_name, R.id.textView_product_description));
    }

    /** The drawer home with the given entry chosen (attendance entries shown). */
    private static Activity drawer(int entry) throws Exception {
        AppTestSupport.startApi();
        // Attendance must be enabled for the attendance-history entry to be usable.
        AppConfig.setAttendanceEnabled(true);
        ActivityHomeStart home = Robolectric.buildActivity(ActivityHomeStart.class).setup().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
        // Runs the work posted by the menu action, such as the fragment change, before the screen
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private static RecyclerView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The list's row at a position, as its adapter binds it. */
    private static View row(Activity a, int id, int position) {
        // The ViewHolder is made with view type 0 and bound to the position, so this works even if
        // nothing has been laid out.
        RecyclerView.Adapter adapter = list(a, id).getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(a, id), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String texts(View row, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids)
            out.append(out.length() > 0 ? " " : "").append(text(row, id));
        return out.toString();
    }
}
