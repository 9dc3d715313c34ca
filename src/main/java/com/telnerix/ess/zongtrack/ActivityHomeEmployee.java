/*
 * Employee home screen with bottom navigation that swaps one of four fragment instances into
 * contentLayout. onCreate shows a logo on the action bar, warns when offline, and asks for fine
 * location unless AppConfig already records it as granted. It then starts the background service,
 * checks mock location and shows the home fragment. onResume puts the home fragment back and
 * repeats the mock-location check, so a change made outside the app is picked up. Granting
 * permission starts the GPS service only inside the attendance window. Every tab switch reuses the
 * same fragment objects created with the activity.
 */
package com.telnerix.ess.zongtrack;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.telnerix.ess.zongtrack.Services.GPS_Service;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.fragments.HomeFragment;
import com.telnerix.ess.zongtrack.fragments.LocationHistoryFragment;
import com.telnerix.ess.zongtrack.fragments.SettingsFragment;
import com.telnerix.ess.zongtrack.fragments.TroubleshootFragment;
import com.telnerix.ess.zongtrack.k.LogSync;

public class ActivityHomeEmployee extends BaseActivity {

    /**
     * onOptionsItemSelected consults this toggle only when it is non-null; otherwise menu handling
     * goes straight to the superclass.
     */
    ActionBarDrawerToggle drawerToggle;

    /**
     * Each fragment is built once with the activity and reused by every replace, so returning to a
     * tab shows the same instance rather than a fresh one.
     */
    final HomeFragment homeFragment = new HomeFragment();
    final LocationHistoryFragment dashboardFragment = new LocationHistoryFragment();
    final SettingsFragment settingsFragment = new SettingsFragment();
    final TroubleshootFragment troubleshootFragment = new TroubleshootFragment();

    /**
     * Each denial is logged and, unless it is permanent, the request is made again, so the prompt
     * repeats until the permission is granted or denied for good.
     */
    private void requestLocationPermission() {
        // Dexter reports the result through this listener. A grant logs the event and starts
        // GPS_Service directly with startService. A rationale request shows a toast after the base
        // listener's own handling.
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
                LogSync.pushActivityLog(getApplicationContext(), "Location permission granted at " + AppConfig.getCurrentDateTime(), EventNames.locationPermissionGrantedEvent());

                // Outside the attendance window a grant is only logged, and the GPS service is not
                // started here.
                if(TrackerUtils.isWithinAttendanceWindow()) {
                    startService(new Intent(getActivity(), GPS_Service.class));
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_employee);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            // OR-ing in DISPLAY_SHOW_CUSTOM keeps the existing display options while enabling the
            // custom view. Without this flag the image set below would not be shown.
            actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
            ImageView imageView = new ImageView(actionBar.getThemedContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.mipmap.application_image_with_text_round);
            // The logo sits at the end of the bar, centred vertically, with a right margin of 40
            // pixels.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL);
            layoutParams.rightMargin = 40;
            imageView.setLayoutParams(layoutParams);
            actionBar.setCustomView(imageView);
        }


        //call to validate internet connection
        if(!TrackerUtils.isNetworkConnected(this)){
            showToast("Please check your internet connection.");
        }

        /** check location permission*/
        if (!AppConfig.isLocationPermissionGranted()) {
            // Skipped when AppConfig reports the permission as granted, so no prompt appears on
            // later launches once it is recorded.
            requestLocationPermission();
        }

        //start the background service
        ServiceLauncher.startAppBackgroundService(this);

        //handle mock location for the very first time
        TrackerUtils.handleMockLocation(this);

        // Initial content. getTag() returns null for a fragment that has not yet been added, so on
        // this first commit the fragment is added without a tag.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentLayout, homeFragment, homeFragment.getTag());
        transaction.commit();

        //Navigation Listener
        BottomNavigationView navigation = findViewById(R.id.navigation);

        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Each known tab replaces the content, warns if offline and returns true so the
                // item is shown as selected. An unknown id returns false and leaves the selection
                // unchanged.
                switch (item.getItemId()) {
                    case R.id.navigation_home: {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.contentLayout, homeFragment, homeFragment.getTag());
                        transaction.commit();

                        if (!TrackerUtils.isNetworkConnected(ActivityHomeEmployee.this)) {
                            showToast("Please check your internet connection.");
                        }
                        return true;
                    }
                    case R.id.navigation_dashboard: {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.contentLayout, dashboardFragment, dashboardFragment.getTag());
                        transaction.commit();

                        if (!TrackerUtils.isNetworkConnected(ActivityHomeEmployee.this)) {
                            showToast("Please check your internet connection.");
                        }
                        return true;
                    }
                    case R.id.navigation_settings: {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        // Unlike the other tabs, this one passes no getTag() value.
                        transaction.replace(R.id.contentLayout, settingsFragment);
                        transaction.commit();

                        if (!TrackerUtils.isNetworkConnected(ActivityHomeEmployee.this)) {
                            showToast("Please check your internet connection.");
                        }
                        return true;
                    }
                    case R.id.navigation_troubleshoot: {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.contentLayout, troubleshootFragment, troubleshootFragment.getTag());
                        transaction.commit();

                        if (!TrackerUtils.isNetworkConnected(ActivityHomeEmployee.this)) {
                            showToast("Please check your internet connection.");
                        }
                        return true;
                    }
                }
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle gets the first chance at the item; when it consumes it, the superclass is not
        // called.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume, including the one right after onCreate, so the home fragment
        // replaces whichever tab was showing. The bottom navigation's checked item is not changed
        // here.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.contentLayout, homeFragment, homeFragment.getTag());
        transaction.commit();

        //handle Mock location - if user turns it on or off while not in the application itself.
        TrackerUtils.handleMockLocation(this);

    }
}
