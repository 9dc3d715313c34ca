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

import b.j.a.n;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.telnerix.ess.zongtrack.Services.GPS_Service;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.fragments.HomeFragment;
import com.telnerix.ess.zongtrack.fragments.LocationHistoryFragment;
import com.telnerix.ess.zongtrack.fragments.SettingsFragment;
import com.telnerix.ess.zongtrack.fragments.TroubleshootFragment;
import com.telnerix.ess.zongtrack.k.LogSync;

/**
 * Employee home screen. Bottom navigation switches between the four fragment fields below.
 */
public class ActivityHomeEmployee extends BaseActivity {

    ActionBarDrawerToggle drawerToggle;

    /**
     * These fragments are created once per activity instance and reused on every tab switch, so
     * each tab keeps the same fragment object.
     */
    final HomeFragment homeFragment = new HomeFragment();
    final LocationHistoryFragment dashboardFragment = new LocationHistoryFragment();
    final SettingsFragment settingsFragment = new SettingsFragment();
    final TroubleshootFragment troubleshootFragment = new TroubleshootFragment();

    /**
     * Each denial is logged and the request is made again, so the prompt repeats until the
     * permission is granted.
     */
    private void requestLocationPermission() {
        Dexter.b(this).a(Manifest.permission.ACCESS_FINE_LOCATION).a(new com.karumi.dexter.p.h.a_2() {
            @Override
            public void a(com.karumi.dexter.p.c_2 response) {

                LogSync.pushActivityLog(getApplicationContext(), "Location permission denied at " + AppConfig.getCurrentTime(), EventNames.locationPermissionDeniedEvent());
                requestLocationPermission();
            }

            @Override
            public void a(com.karumi.dexter.p.d_2 response) {
                LogSync.pushActivityLog(getApplicationContext(), "Location permission granted at " + AppConfig.getCurrentTime(), EventNames.locationPermissionGrantedEvent());

                // The GPS service starts only inside the attendance window. A grant outside it
                // starts nothing here.
                if(TrackerUtils.isWithinAttendanceWindow()) {
                    startService(new Intent(getActivity(), GPS_Service.class));
                }
            }

            @Override
            public void a(com.karumi.dexter.p.e_2 permission, PermissionToken token) {
                // The toast is shown only after the superclass handler has run.
                super.a(permission, token);
                showToast("YOU MUST GIVE LOCATION PERMISSION");
            }
        }).a();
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

            // 0x10: show the custom view
            actionBar.b(actionBar.g() | 0x10);
            // The logo sits at the end of the bar. The 40 margin is in pixels, not dp.
            ImageView imageView = new ImageView(actionBar.getThemedContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.mipmap.application_image_with_text_round);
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
        if (!AppConfig.isPermissionRequested()) {
            requestLocationPermission();
        }

        //start the background service
        ServiceLauncher.startAppBackgroundService(this);

        //handle mock location for the very first time
        TrackerUtils.handleMockLocation(this);

        n transaction = e().a();
        transaction.a(R.id.contentLayout, homeFragment, homeFragment.z());
        transaction.a();

        //Navigation Listener
        BottomNavigationView navigation = findViewById(R.id.navigation);

        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Returning true shows the tapped item as selected. Unknown ids return false, so
                // the selection does not change.
                switch (item.getItemId()) {
                    case R.id.navigation_home: {
                        n transaction = e().a();
                        transaction.a(R.id.contentLayout, homeFragment, homeFragment.z());
                        transaction.a();

                        // The network warning repeats on every tab switch and never blocks the
                        // switch.
                        if (!TrackerUtils.isNetworkConnected(ActivityHomeEmployee.this)) {
                            showToast("Please check your internet connection.");
                        }
                        return true;
                    }
                    case R.id.navigation_dashboard: {
                        n transaction = e().a();
                        transaction.a(R.id.contentLayout, dashboardFragment, dashboardFragment.z());
                        transaction.a();

                        if (!TrackerUtils.isNetworkConnected(ActivityHomeEmployee.this)) {
                            showToast("Please check your internet connection.");
                        }
                        return true;
                    }
                    case R.id.navigation_settings: {
                        n transaction = e().a();
                        // Unlike the other tabs, this one passes no z() value.
                        transaction.a(R.id.contentLayout, settingsFragment);
                        transaction.a();

                        if (!TrackerUtils.isNetworkConnected(ActivityHomeEmployee.this)) {
                            showToast("Please check your internet connection.");
                        }
                        return true;
                    }
                    case R.id.navigation_troubleshoot: {
                        n transaction = e().a();
                        transaction.a(R.id.contentLayout, troubleshootFragment, troubleshootFragment.z());
                        transaction.a();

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

        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Every resume repeats the home-fragment step from onCreate, whichever tab was chosen
        // last.
        n transaction = e().a();
        transaction.a(R.id.contentLayout, homeFragment, homeFragment.z());
        transaction.a();

        //handle Mock location - if user turns it on or off while not in the application itself.
        TrackerUtils.handleMockLocation(this);

    }
}
