/*
 * Main screen with a navigation drawer, where each drawer entry sets the action-bar title and
 * swaps a fragment into activity_start_home_fragment_wrapper. onCreate adds the logo and installs
 * the toolbar as the action bar. It also wires the drawer toggle, hides the attendance group when
 * AppConfig says attendance is disabled, and shows home. It then sets up the floating button,
 * warns when offline, starts the background service and checks mock location. onPostCreate fills
 * the drawer header with the employee's name and number and asks for location permission. Logout
 * goes through a confirmation dialog, then an API call whose success path unregisters the network
 * receiver, clears the session, stops both services and opens login.
 */
package com.telnerix.ess.zongtrack;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.fragments.ActivityLogFragment;
import com.telnerix.ess.zongtrack.fragments.AttendanceHistoryFragment;
import com.telnerix.ess.zongtrack.fragments.GeofencesFragment;
import com.telnerix.ess.zongtrack.fragments.HomeFragment;
import com.telnerix.ess.zongtrack.fragments.LocationHistoryFragment;
import com.telnerix.ess.zongtrack.fragments.LocationLogFragment;
import com.telnerix.ess.zongtrack.fragments.MarkAttendanceFragment;
import com.telnerix.ess.zongtrack.fragments.SettingsFragment;
import com.telnerix.ess.zongtrack.fragments.TermsConditionsFragment;
import com.telnerix.ess.zongtrack.fragments.TroubleshootFragment;
import com.telnerix.ess.zongtrack.utils.AlertHelper;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;
import com.telnerix.ess.zongtrack.k.LogSync;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;

import java.util.Locale;

public class ActivityHomeStart extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Fragments are created once per activity and reused, so switching between drawer entries
     * keeps one instance of each.
     */
    final HomeFragment homeFragment = new HomeFragment();
    final LocationHistoryFragment myLocationsFragment = new LocationHistoryFragment();
    final SettingsFragment settingsFragment = new SettingsFragment();
    final TroubleshootFragment troubleshootFragment = new TroubleshootFragment();
    final TermsConditionsFragment termsFragment = new TermsConditionsFragment();
    final LocationLogFragment locationLogFragment = new LocationLogFragment();
    final ActivityLogFragment activityLogFragment = new ActivityLogFragment();

    final MarkAttendanceFragment markAttendanceFragment = new MarkAttendanceFragment();
    final AttendanceHistoryFragment attendanceHistoryFragment = new AttendanceHistoryFragment();
    final GeofencesFragment geofencesFragment = new GeofencesFragment();

    /**
     * Returning true makes the inflated menu visible in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_home_start, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings action is consumed here with no further effect, so the superclass never
            // sees it.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // getSupportActionBar() can be null, so every branch guards its setTitle call. The
        // fragment swap runs either way.
        final ActionBar actionBar = getSupportActionBar();

        // Each content branch sets a title and replaces the wrapper, then falls through to the
        // shared drawer close and return true at the end.
        if (id == R.id.nav_home) {

            if (actionBar != null) {
                actionBar.setTitle("Home");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, homeFragment, homeFragment.getTag());
            transaction.commit();


        } else if (id == R.id.nav_my_locations) {

            if (actionBar != null) {
                actionBar.setTitle("Uploaded Locations");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, myLocationsFragment, myLocationsFragment.getTag());
            transaction.commit();

        } else if (id == R.id.nav_activity_log) {

            if (actionBar != null) {
                actionBar.setTitle("Activity Log");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, activityLogFragment, activityLogFragment.getTag());
            transaction.commit();

        } else if (id == R.id.nav_location_log) {

            if (actionBar != null) {
                actionBar.setTitle("Location Log");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, locationLogFragment, locationLogFragment.getTag());
            transaction.commit();

        }else if (id == R.id.nav_geofences) {
            if (actionBar != null) {
                actionBar.setTitle("My Geofences");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, geofencesFragment, geofencesFragment.getTag());
            transaction.commit();

        }else if (id == R.id.nav_mark_attendance) {
            if (actionBar != null) {
                actionBar.setTitle("Mark Attendance");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, markAttendanceFragment, markAttendanceFragment.getTag());
            transaction.commit();

        }else if (id == R.id.nav_history_attendance) {
            if (actionBar != null) {
                actionBar.setTitle("Attendance History");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, attendanceHistoryFragment, attendanceHistoryFragment.getTag());
            transaction.commit();

        } else if (id == R.id.nav_settings) {

            if (actionBar != null) {
                actionBar.setTitle("Settings");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, settingsFragment, settingsFragment.getTag());
            transaction.commit();
        } else if (id == R.id.nav_leaves) {
            // Leaves has no screen yet. It shows a snackbar on the root view, closes the drawer
            // and returns early, leaving both the title and the content as they were.
            ScheduleHelper.showSnackbar(getWindow().getDecorView().getRootView(), "Leaves will be available soon.");
            DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
            drawerLayout.closeDrawer(GravityCompat.START);

            return true;

        } else if (id == R.id.nav_troubleshoot) {

            if (actionBar != null) {
                actionBar.setTitle("Troubleshoot");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, troubleshootFragment, troubleshootFragment.getTag());
            transaction.commit();
        }  else if (id == R.id.nav_logout) {

            // The logout branch changes no content. The positive button calls logout(), and the
            // negative button just dismisses the dialog.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            logout();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            // The dialog is built on this activity, not on the application context, because a
            // dialog needs a window to attach to.
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHomeStart.this);
            builder.setMessage("Are you sure you want to logout?");
            builder.setPositiveButton("Logout", dialogClickListener);
            builder.setNegativeButton("Cancel", dialogClickListener);
            builder.show();
        }

        else if(id == R.id.nav_terms_and_conditions){

            if (actionBar != null) {
                actionBar.setTitle("Terms & Conditions");
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.activity_start_home_fragment_wrapper, termsFragment, termsFragment.getTag());
            transaction.commit();

        }

        // Reached by every branch except leaves, including ids that match nothing. Returning true
        // shows the clicked item as selected.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Back is taken by the drawer step while isDrawerOpen(START) holds. The default back runs only otherwise.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_start);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
            ImageView imageView = new ImageView(actionBar.getThemedContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.mipmap.application_image_with_text_round);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
            layoutParams.rightMargin = 40;
            imageView.setLayoutParams(layoutParams);
            actionBar.setCustomView(imageView);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // The toggle links the toolbar's navigation icon to the drawer. The two string resources
        // are the accessibility descriptions for the open and closed states.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // The toggle must be registered with the drawer before syncState() is called on it.
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        // Drawer item clicks come back to onNavigationItemSelected in this activity.
        navigationView.setNavigationItemSelectedListener(this);

        /** ATTENDANCE MOBILE*/
        Menu navMenu = navigationView.getMenu();
        boolean isAttendanceEnabled = AppConfig.isAttendanceEnabled();
        // The attendance entries are reached as one menu item by id. Its visibility simply follows
        // the AppConfig flag: true shows the group, false hides it.
        MenuItem attendanceDrawerElements = navMenu.findItem(R.id.drawer_attendance_group);
        if(isAttendanceEnabled){
            attendanceDrawerElements.setVisible(true);
        }
        else{
            attendanceDrawerElements.setVisible(false);
        }


        // After setSupportActionBar, this returns the toolbar-backed bar, so the title appears on
        // the toolbar installed above.
        getSupportActionBar().setTitle("Home");
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_start_home_fragment_wrapper, homeFragment, homeFragment.getTag());
        transaction.commit();
        // The menu entry at index 0 is checked to match the home fragment just shown. The pairing
        // holds only while the first menu item is the home entry.
        navigationView.getMenu().getItem(0).setChecked(true);


        FloatingActionButton fab = findViewById(R.id.fab);
        // The button returns to home even when home is already showing, then greets the user by
        // name, formatted in the device's default locale.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When there is no action bar, the switch to home is skipped but the greeting
                // snackbar is still shown.
                if (getSupportActionBar() != null) {
                    navigationView.getMenu().getItem(0).setChecked(true);
                    getSupportActionBar().setTitle("Home");
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.activity_start_home_fragment_wrapper, homeFragment, homeFragment.getTag());
                    transaction.commit();
                }

                Snackbar.make(view, String.format(Locale.getDefault(), "Hi %s", AppConfig.getEmployeeName()), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });

        //call to validate internet connection
        if(!TrackerUtils.isNetworkConnected(this)){
            showToast("Please check your internet connection.");
        }

        //start the background service
        ServiceLauncher.startAppBackgroundService(this);

        //handle mock location for the very first time
        TrackerUtils.handleMockLocation(this);

    }

    /**
     * Sends the logout request. All handling is in the onBackgroundSuccess override, where the
     * status field decides the outcome.
     */
    private void logout() {

        // Sends the literal action "logout_android" with the username, session token and device id
        // from AppConfig. The reply arrives in the ResultHandler below.
        RetrofitApp.getApiClient().logout("logout_android", AppConfig.getUsername(), AppConfig.getSessionToken(), AppConfig.getDeviceId(), new ResultHandler() {
            @Override
            public void onBackgroundSuccess(ApiResponse apiResponse) {

                super.onBackgroundSuccess(apiResponse);
                // Only an exact "success" status logs out locally. Any other status shows an
                // alert, logs the attempt and toasts the server's message, leaving the session in
                // place.
                if (apiResponse.response.status.equals("success")) {

                    // The receiver is unregistered only on API levels above M (24 and up) and only
                    // when the flag says it is registered. The flag is then cleared so a later
                    // logout does not try to unregister again.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && AppConfig.isReceiverRegistered()) {
                        getApplicationContext().unregisterReceiver(TrackerUtils.getInternetReceiver());
                        AppConfig.setReceiverRegistered(false);
                    }

                    // The session is cleared and both services are stopped before the logout log
                    // is pushed and the login screen is opened.
                    AppConfig.clearSession();
                    ServiceLauncher.stopGpsService(getApplicationContext());
                    ServiceLauncher.stopAppBackgroundService(getApplicationContext());
                    LogSync.pushActivityLog(getApplicationContext(), "Logged out of application at " + AppConfig.getCurrentDateTime(), EventNames.mobileLogoutEvent());
                    startActivity(new Intent(getApplicationContext(), ActivityLogin.class));

                    getActivity().finish();
                } else {
                    AlertHelper.showAlert(getApplicationContext(), "Logout");
                    LogSync.pushActivityLog(getApplicationContext(), "Trying to Log out of application at " + AppConfig.getCurrentDateTime(), EventNames.attemptingLogoutEvent());
                    Toast.makeText(getApplicationContext(), apiResponse.response.message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * A denial is logged and, unless it is permanent, asked again, repeating until granted. A grant
     * starts GPS only inside the attendance window and logs nothing, unlike the employee screen.
     */
    private void requestLocationPermission() {
        Dexter.withActivity(this).withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new BasePermissionListener() {
            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {

                LogSync.pushActivityLog(getApplicationContext(), "Location permission denied at " + AppConfig.getCurrentDateTime(), EventNames.locationPermissionDeniedEvent());
                if (!response.isPermanentlyDenied()) {
                    requestLocationPermission();
                }
            }

            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {

                // Unlike the employee screen, GPS starts through ServiceLauncher with the
                // application context.
                if(TrackerUtils.isWithinAttendanceWindow()) {
                    ServiceLauncher.startGpsService(getApplicationContext());
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                super.onPermissionRationaleShouldBeShown(permission, token);
                showToast("YOU MUST GIVE LOCATION PERMISSION");
            }
        }).check();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Header 0 of the drawer holds the name and number views. They are filled here, after
        // onCreate has set the layout, from the values AppConfig currently holds.
        View header = ((NavigationView) findViewById(R.id.nav_view)).getHeaderView(0);
        ((TextView) header.findViewById(R.id.drawer_employee_name)).setText(AppConfig.getEmployeeName());
        ((TextView) header.findViewById(R.id.drawer_employee_number)).setText(AppConfig.getEmployeeNumber());
        // Asked on every creation, with no AppConfig.isLocationPermissionGranted() check.
        requestLocationPermission();
    }

}
