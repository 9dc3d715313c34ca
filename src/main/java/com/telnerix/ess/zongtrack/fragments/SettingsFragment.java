/*
 * Shows the tracking setup: upload interval, tracking start and end time, location permission and
 * GPS status icons, and location mode. It links to the matching system settings screens, starts
 * the GPS service on demand and pulls updated tracking times from the server. The start and end
 * time views can also change while the screen is visible: timeReceiver is registered in onResume,
 * unregistered in onPause, and rewrites them when a scheduler broadcast of the settings type
 * arrives. The AlertDialog built in onCreate is reused as the wait dialog for every update
 * request.
 */
package com.telnerix.ess.zongtrack.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.PrefKeys;
import com.telnerix.ess.zongtrack.R;
import com.telnerix.ess.zongtrack.RetrofitApp;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

import java.util.Objects;

public class SettingsFragment extends Fragment {

    /**
     * Created once in onCreate, which runs before onViewCreated, so the update button's listener
     * finds it set.
     */
    AlertDialog dialog;
    /**
     * Only read in onResume, which closes it when it is non-null and still showing.
     */
    ProgressDialog progressDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onPause() {

        super.onPause();

        // java.util.Objects exists only from API 19, so older versions call unregisterReceiver
        // without the null check; both branches unregister the same receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Must pair with the registration in onResume, because Android throws
            // IllegalArgumentException when unregistering a receiver that is not registered; the
            // lifecycle runs onResume before each onPause.
            Objects.requireNonNull(getContext()).unregisterReceiver(timeReceiver);
        }
        else {

            getContext().unregisterReceiver(timeReceiver);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (progressDialog != null){

            if (progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }

        // Registered only while resumed, so broadcasts sent while the screen is paused never reach
        // the views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Objects.requireNonNull(getContext()).registerReceiver(timeReceiver,
                    new IntentFilter(PrefKeys.schedulerBroadcastAction()));

        }
        else {
            getContext().registerReceiver(timeReceiver,
                    new IntentFilter(PrefKeys.schedulerBroadcastAction()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * The field initialiser builds one receiver per fragment instance, so the same object is
     * registered and unregistered on each resume and pause.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            ScheduleHelper.dumpIntent(intent);

            try {
                // getStringExtra returns null for a missing extra, and getView() returns null once
                // the view is gone; either case then throws a NullPointerException, which the
                // catch below prints instead of crashing.
                String type = intent.getStringExtra(PrefKeys.typeKey());

                // Compared without regard to case, so any casing of the settings value is
                // accepted.
                if (type.equalsIgnoreCase(PrefKeys.settingsExtraKey())){

                    String startHour = intent.getStringExtra(PrefKeys.startHourKey());
                    String startMinute = intent.getStringExtra(PrefKeys.startMinuteKey());

                    String endHour = intent.getStringExtra(PrefKeys.endHourKey());
                    String endMinute = intent.getStringExtra(PrefKeys.endMinuteKey());

                    // No padding is applied, so extras "9" and "5" show as "9 : 5".
                    String startTiming = startHour + " : " + startMinute;
                    String endTiming = endHour + " : " + endMinute;

                    TextView originalStartTime = getView().findViewById(R.id.input_app_start_time);
                    originalStartTime.setText(startTiming);

                    TextView originalEndTime = getView().findViewById(R.id.input_app_end_time);
                    originalEndTime.setText(endTiming);
                }
            }
            catch (NullPointerException npe){
                npe.printStackTrace();
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // For example, an interval of 15 gives "15 minutes".
        String locationInterval = String.valueOf(AppConfig.getTrackingIntervalMinutes()).concat(" minutes");

        int permissionImageRes;
        int lightImageRes;

        if (TrackerUtils.checkLocationPermission(getContext())){

            // Location permission granted
            permissionImageRes = R.drawable.ic_check_circle_green;
        }
        else{

            // Location permission not granted
            permissionImageRes = R.drawable.ic_cancel_pink;
        }

        // Below API 19 the GPS-off icon is used without checking, since the check sits behind
        // Objects.requireNonNull.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            if (TrackerUtils.checkGpsEnabled(Objects.requireNonNull(getContext()))){

                lightImageRes = R.drawable.ic_gps_on_green;
            }
            else{
                lightImageRes = R.drawable.ic_gps_off_grey;
            }
        }
        else{
            lightImageRes = R.drawable.ic_gps_off_grey;
        }

        // Unpadded: hour 9 and minute 0 read "9 : 0".
        String startTime = AppConfig.getStartHour() + " : " + AppConfig.getStartMinute();
        String endTime = AppConfig.getStopHour() + " : " + AppConfig.getStopMinute();

        TextView locationUploadInterval = view.findViewById(R.id.input_location_upload_interval);
        locationUploadInterval.setText(locationInterval);

        AppCompatImageView locationPermissionStatus = view.findViewById(R.id.image_location_permission_status);
        locationPermissionStatus.setImageResource(permissionImageRes);

        AppCompatImageView currentLocationLightStatus = view.findViewById(R.id.image_mobile_gps);
        currentLocationLightStatus.setImageResource(lightImageRes);

        TextView originalStartTime = view.findViewById(R.id.input_app_start_time);
        originalStartTime.setText(startTime);

        TextView originalEndTime = view.findViewById(R.id.input_app_end_time);
        originalEndTime.setText(endTime);

        // Below API 19 the location mode view keeps whatever text the layout gives it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            TextView currentLocationMode = view.findViewById(R.id.input_current_location_mode);
            currentLocationMode.setText(AppConfig.getLocationMode(Objects.requireNonNull(getContext())));

        }

        TextView textView = view.findViewById(R.id.gps_setting_note);
        // Html.fromHtml turns the font tags into colour spans, and the SPANNABLE buffer type keeps
        // the text as a Spannable.
        textView.setText(Html.fromHtml("Note: Please make sure <font color='#FF0099'>GPS Location Method</font> is set to <font color='#FF0099'>High Accuracy</font>."), TextView.BufferType.SPANNABLE);

        TextView runningTextView = view.findViewById(R.id.running_gps_service_note);
        runningTextView.setText(Html.fromHtml("Note: Please make sure <font color='#FF0099'>Location Permissions</font> are <font color='#FF0099'>Granted</font>."), TextView.BufferType.SPANNABLE);

        Button permissionButton = view.findViewById(R.id.btn_application_permission);
        Button gpsSettingsButton = view.findViewById(R.id.btn_gps_settings);
        Button autoStartButton = view.findViewById(R.id.btn_auto_start);
        Button startGpsServiceButton = view.findViewById(R.id.btn_start_gps_service);
        Button updateSettingsButton = view.findViewById(R.id.btn_updateSettings);

        permissionButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Linking to app permission page

                Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse( "package:com.telnerix.ess.zongtrack" ) );
                startActivity(intent);
            }
        });

        gpsSettingsButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Linking to GPS settings page

                AppConfig.openGpsSettings(getContext());
            }
        });

        autoStartButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Linking to auto-start settings page

                AppConfig.openAutoStartSettings(getContext());
            }
        });

        startGpsServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The attendance window is checked first, so outside office hours the user sees
                // the time message even when permission is also missing.
                if (TrackerUtils.isWithinAttendanceWindow()){

                    if (TrackerUtils.checkLocationPermission(getContext())){

                        ServiceLauncher.startGpsService(getContext());
                    }
                    else{

                        Toast.makeText(getContext(), "Cannot start GPS Location Service. Location Permissions are denied", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                else{

                    Toast.makeText(getContext(), "Cannot start GPS Location Service, as its not office time", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        updateSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The single dialog from onCreate is reused; its message is reset on each click
                // before it is shown.
                dialog.setMessage("Please wait....");
                dialog.show();

                RetrofitApp.getApiClient().fetchUpdatedSettings("fetch_updated_settings",
                        AppConfig.getEmployeeId(),
                        AppConfig.getSessionToken(),
                        AppConfig.getDeviceId(),
                        new ResultHandler(){
                            @Override
                            public void onPostSuccess(ApiResponse data) {
                                super.onPostSuccess(data);

                                // Any status other than an exact "success" skips the update.
                                if (data.response.status.equals("success")){

                                    JsonObject settingsObj = data.response.data.getAsJsonObject();

                                    // An empty data object skips the update entirely.
                                    if (settingsObj.size() > 0){

                                        for (int i = 0; i < settingsObj.size(); i++) {

                                            try {
                                                // A missing key or a non-numeric value throws inside
                                                // the try; the exception is printed and
                                                // updateTrackingTime is not called for that pass.
                                                int startHour = settingsObj.get("start_hour").getAsInt();
                                                int startMinute = settingsObj.get("start_minute").getAsInt();

                                                int stopHour = settingsObj.get("stop_hour").getAsInt();
                                                int stopMinute = settingsObj.get("stop_minute").getAsInt();

                                                ScheduleHelper.updateTrackingTime(getContext(),
                                                        startHour,
                                                        startMinute,
                                                        stopHour,
                                                        stopMinute,
                                                        false);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onPostComplete() {
                                // Dismissing here rather than in onPostSuccess means closing the
                                // wait dialog does not depend on the status test above.
                                super.onPostComplete();

                                if (dialog.isShowing()){

                                    dialog.dismiss();
                                }
                            }

                        });
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getContext() is available here because onCreate runs after the fragment is attached.
        dialog = new AlertDialog.Builder(getContext()).create();
    }

}
