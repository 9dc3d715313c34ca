/*
 * Drives attendance check-in and check-out from one toggle button. A click starts the GPS service
 * through ServiceLauncher, tagged with the check-in or check-out label. The location comes back as
 * an ACTION_MAIN broadcast to checkInReceiver, which reads the extras and calls the matching API.
 * Result handlers write shared AppConfig state: the checked-in flag, attendance and geofence ids,
 * and the check-in datetime. They then switch the screen between showCheckInState and
 * showCheckOutState. Some failed check-outs fall back to a time picker that sends a
 * check-out-with-approval request. A time-tick receiver refreshes the elapsed minutes every minute
 * while the button reads CHECK-OUT.
 */
package com.telnerix.ess.zongtrack.fragments;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

import java.util.Calendar;
import java.util.Objects;

public class MarkAttendanceFragment extends Fragment {
    /**
     * Created only inside the check-in success handler, right before the first local attendance
     * insert.
     */
    private DatabaseHelper db;

    /**
     * Shows the account username; userNameText below shows the employee's display name.
     */
    private TextView usernameText;
    private TextView userNameText;
    private TextView totalMinutesText;
    private TextView checkinTimeText;
    private TextView totalMinutesTitle;

    private TextView checkinTimeTitle;
    private Button checkInOutButton;
    private ImageView personImage;
    private BroadcastReceiver checkInReceiver;

    private BroadcastReceiver timeTickReceiver;
    private LinearLayout progressWrapper;
    /**
     * Local copy of AppConfig's checked-in flag, reloaded on every resume. Handlers set this field
     * and then copy it into AppConfig.
     */
    private boolean checkedIn;

    /**
     * Receives the original location broadcast so the approval request reuses its latitude,
     * longitude, accuracy and provider extras. The picker opens at the current time in 24-hour
     * mode.
     */
    private void showTimePickerForCheckout(Intent i) {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                        // on evening shift, reject a check-out time outside the range allowed by the check-in datetime
                        if (TrackerUtils.getShiftType().equals(PrefKeys.eveningValue())){
                            // When the check-in was today, any picked time later than now is
                            // rejected. For example, at 18:30 a pick of 18:45 fails: the hour is
                            // the same and 45 > 30. Only the evening shift runs either check;
                            // other shifts send whatever time is picked.
                            if (AppConfig.extractDate(AppConfig.getCheckInDatetime()).equals(AppConfig.getCurrentDate())){
                                if (hourOfDay > Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                                        || (hourOfDay == Calendar.getInstance().get(Calendar.HOUR_OF_DAY) && minute > Calendar.getInstance().get(Calendar.MINUTE))){
                                    if (getView()!=null)
                                        ScheduleHelper.showSnackbar(getView(), "Selected time cannot be greater check-in datetime");
                                    return;
                                }
                            }else {
                                // When the check-in was on an earlier date, a time before the
                                // check-in's hour and minute is rejected. For example, with a
                                // check-in at 21:15, a pick of 21:10 returns early and 21:20 goes
                                // on to the request.
                                if (hourOfDay < AppConfig.getCheckInHour(AppConfig.getCheckInDatetime())
                                        || (hourOfDay == AppConfig.getCheckInHour(AppConfig.getCheckInDatetime())
                                        && minute < AppConfig.getCheckInMinute(AppConfig.getCheckInDatetime()))){
                                    if (getView() != null){
                                        ScheduleHelper.showSnackbar(getView(), "Selected time cannot be greater than check-in datetime");
                                    }
                                    return;
                                }
                            }
                        }

                        // Latitude and longitude extras travel as raw long bit patterns and are
                        // turned back into doubles with longBitsToDouble. Accuracy and provider go
                        // through String.valueOf, so a missing extra is sent as the text "null".
                        RetrofitApp.getApiClient().checkOutWithApproval("attendance_check_out_request_with_approval",
                                AppConfig.getEmployeeId(),
                                String.valueOf(AppConfig.getAttendanceId()),
                                String.valueOf(AppConfig.getGeofenceId()),
                                AppConfig.getGeofenceTitle(),
                                AppConfig.getSessionToken(),
                                AppConfig.getDeviceId(),
                                AppConfig.getAppVersion(),
                                String.valueOf(Double.longBitsToDouble((Long) ScheduleHelper.getExtra(i, PrefKeys.locationLatitudeKey()))),
                                String.valueOf(Double.longBitsToDouble((Long) ScheduleHelper.getExtra(i, PrefKeys.locationLongitudeKey()))),
                                String.valueOf(ScheduleHelper.getExtra(i, PrefKeys.locationAccuracyKey())),
                                String.valueOf(ScheduleHelper.getExtra(i, PrefKeys.locationProviderKey())),
                                String.valueOf(AppConfig.getStartHour()),
                                String.valueOf(AppConfig.getStartMinute()),
                                String.valueOf(AppConfig.getStopHour()),
                                String.valueOf(AppConfig.getStopMinute()),
                                String.valueOf(hourOfDay),
                                String.valueOf(minute),
                                AppConfig.getCheckInDatetime(),
                                new ResultHandler() {
                                    @Override
                                    public void onPostComplete() {
                                        super.onPostComplete();
                                        // Reads the flag from AppConfig, not the field.
                                        // onPostSuccess clears it when the status is "success".
                                        if (!AppConfig.isCheckedIn()){
                                            showCheckInState();
                                        }else
                                            ScheduleHelper.showSnackbar(getView(), "Unable to check-out");
                                        // The spinner is hidden whether or not the check-out went
                                        // through.
                                        progressWrapper.setVisibility(View.INVISIBLE);
                                    }

                                    @Override
                                    public void onPostSuccess(ApiResponse response){
                                        super.onPostSuccess(response);
                                        // A "success" status in the answer clears
                                        // the attendance and geofence data and marks the user
                                        // checked out, both locally and in AppConfig.
                                        if (response.response.status.equals("success")){
                                            AppConfig.setAttendanceId(0);
                                            AppConfig.setGeofenceId(0);
                                            AppConfig.setGeofenceTitle(null);
                                            checkedIn = false;
                                            AppConfig.setCheckedIn(checkedIn);
                                            AppConfig.setAttendanceDatetime(null);
                                        }
                                    }
                                });

                    }
                }, currentHour, currentMinute, true);

        timePickerDialog.show();
    }

    /**
     * Switches to the "check in" look and hides both the check-in time and the running-minutes
     * rows. It dereferences getView(), so it must only run while the view exists.
     */
    private void showCheckInState(){
        checkInOutButton.setText(R.string.check_in);
        checkInOutButton.setBackgroundResource(R.drawable.button_states_primary);
        userNameText.setTextColor(getView().getResources().getColor(R.color.colorPrimary));
        personImage.setImageDrawable(getView().getResources().getDrawable(R.drawable.person_icon_primary));
        totalMinutesTitle.setVisibility(View.INVISIBLE);
        totalMinutesText.setVisibility(View.INVISIBLE);
        checkinTimeTitle.setVisibility(View.INVISIBLE);
        checkinTimeText.setVisibility(View.INVISIBLE);
    }

    /**
     * Reached from onViewCreated, from check-in completion and from every time tick while checked
     * in. Each call recomputes the elapsed minutes from the current datetime.
     */
    private void showCheckOutState(){
        checkInOutButton.setText(R.string.check_out);
        checkInOutButton.setBackgroundResource(R.drawable.button_states_secondary);
        userNameText.setTextColor(getView().getResources().getColor(R.color.colorSecondaryZong));
        personImage.setImageDrawable(getView().getResources().getDrawable(R.drawable.person_icon_secondary));
        totalMinutesText.setVisibility(View.VISIBLE);
        // Without a stored check-in datetime, both texts keep their previous content but are still
        // made visible below.
        if (AppConfig.getCheckInDatetime() != null){
            checkinTimeText.setText(AppConfig.formatDateTime(AppConfig.getCheckInDatetime()));
            // The result of minutesBetween(current, check-in) comes first, followed by " minutes
            // and counting..".
            totalMinutesText.setText(AppConfig.minutesBetween(AppConfig.getCurrentDateTime(), AppConfig.getCheckInDatetime()) + " minutes and counting..");
        }
        totalMinutesTitle.setVisibility(View.VISIBLE);
        totalMinutesText.setVisibility(View.VISIBLE);
        checkinTimeTitle.setVisibility(View.VISIBLE);
        checkinTimeText.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes both registrations made in onResume, so each resume/pause pair registers and
     * unregisters each receiver exactly once.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Both branches make the same calls. The first wraps getActivity() in requireNonNull, so a
        // detached fragment fails right at this point with NullPointerException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            Objects.requireNonNull(getActivity()).unregisterReceiver(checkInReceiver);
            Objects.requireNonNull(getActivity()).unregisterReceiver(timeTickReceiver);
        }else{
            getActivity().unregisterReceiver(checkInReceiver);
            getActivity().unregisterReceiver(timeTickReceiver);
        }

    }

    /**
     * Clears the in-progress flag so a request cut off by a pause cannot block later check-ins,
     * and reloads checkedIn from AppConfig. A new checkInReceiver is built each time because
     * onPause unregistered the previous one.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppConfig.setRequestInProgress(false);
        checkedIn = AppConfig.isCheckedIn();
        
        checkInReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ScheduleHelper.logMessage("received");

                ScheduleHelper.dumpIntent(intent);

                // This extra carries the check-in or check-out label the button passed to the GPS
                // service, so it is compared against the same string resources.
                String inOrOut = (String) ScheduleHelper.getExtra(intent, PrefKeys.locationForInOrOutKey());

                ScheduleHelper.logMessage(inOrOut);

                if (inOrOut.equals(getResources().getString(R.string.check_in))){

                    // Repeated location broadcasts are dropped while a check-in request is running
                    // or once the user is already checked in.
                    if (AppConfig.isRequestInProgress() ||AppConfig.isCheckedIn())
                        return;

                    // Cleared again in onPostComplete or on the next resume.
                    AppConfig.setRequestInProgress(true);

                    // The location arrives as long bit patterns and is decoded back into doubles.
                    // The decoded values are reused both for the request and for the local
                    // attendance row.
                    Double checkInLatitude = Double.longBitsToDouble((Long) ScheduleHelper.getExtra(intent, PrefKeys.locationLatitudeKey()));   // double
                    Double checkInLongitude = Double.longBitsToDouble((Long) ScheduleHelper.getExtra(intent, PrefKeys.locationLongitudeKey())); // double
                    String accuracy = String.valueOf(ScheduleHelper.getExtra(intent, PrefKeys.locationAccuracyKey()));     // string
                    String provider = (String) ScheduleHelper.getExtra(intent, PrefKeys.locationProviderKey());    // string

                    ScheduleHelper.logMessage("sending check-in request");

                    // Sends the decoded location together with the configured start and stop hours
                    // and minutes, all as strings.
                    RetrofitApp.getApiClient().checkIn("attendance_check_in_request",
                            AppConfig.getEmployeeId(),
                            AppConfig.getSessionToken(),
                            AppConfig.getDeviceId(),
                            AppConfig.getAppVersion(),
                            String.valueOf(checkInLatitude),
                            String.valueOf(checkInLongitude),
                            accuracy,
                            String.valueOf(provider),
                            String.valueOf(AppConfig.getStartHour()),
                            String.valueOf(AppConfig.getStartMinute()),
                            String.valueOf(AppConfig.getStopHour()),
                            String.valueOf(AppConfig.getStopMinute()),
                            new ResultHandler(){
                                @Override
                                public void onPostComplete(){
                                    super.onPostComplete();
                                    AppConfig.setRequestInProgress(false);
                                    // The branch depends on onPostSuccess having already stored
                                    // the checked-in flag in AppConfig.
                                    if (AppConfig.isCheckedIn()){
                                        ScheduleHelper.logMessage("in checkin success state");
                                        showCheckOutState();
                                    }else
                                        ScheduleHelper.showSnackbar(getView(), "Unable to check-in");
                                    progressWrapper.setVisibility(View.INVISIBLE);
                                    // Removes the touch block set by the button click, so the
                                    // screen responds again whatever the outcome.
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }

                                @Override
                                public void onPostSuccess(ApiResponse response){
                                    super.onPostSuccess(response);
                                    // A delivered answer can still carry a "failed" status, so
                                    // the handler checks it. The server ids
                                    // are stored in AppConfig before the local row is written.
                                    if (response.response.status.equals("success")){
                                        JsonObject responseObj = response.response.data.getAsJsonObject();
                                        ScheduleHelper.logMessage(responseObj.toString());
                                        AppConfig.setAttendanceId(responseObj.get("attendance_id").getAsInt());
                                        AppConfig.setGeofenceId(responseObj.get("geofence_id").getAsInt());
                                        AppConfig.setGeofenceTitle(responseObj.get("geofence_title").getAsString());
                                        AppConfig.setAttendanceDatetime(responseObj.get("attendance_datetime").getAsString());

                                        checkedIn = true;
                                        AppConfig.setCheckedIn(checkedIn);

                                        // save attendance locally
                                        if (db == null)
                                            db = new DatabaseHelper(getContext());
                                        // The local row combines the server's attendance id,
                                        // distance, sum_of_radius and datetime with the location
                                        // read from the broadcast. The employee id is parsed as an
                                        // int, so a non-numeric id throws NumberFormatException
                                        // here.
                                        db.insertAttendance(responseObj.get("attendance_id").getAsInt(),
                                                Integer.parseInt(AppConfig.getEmployeeId()),
                                                AppConfig.getUsername(),
                                                checkInLatitude,
                                                checkInLongitude,
                                                accuracy,
                                                provider,
                                                responseObj.get("distance").getAsDouble(),
                                                responseObj.get("sum_of_radius").getAsDouble(),
                                                AppConfig.getGeofenceId(),
                                                AppConfig.getGeofenceTitle(),
                                                responseObj.get("attendance_datetime").getAsString());

                                        // clear previously uploaded records
                                        db.clearUploadedRecords();
                                    }

                                }
                            });

                }else if (inOrOut.equals(getResources().getString(R.string.check_out))){

                    // Unlike check-in, this branch neither checks nor sets the in-progress flag,
                    // so every check-out broadcast sends a request.
                    Double checkOutLatitude = Double.longBitsToDouble((Long) ScheduleHelper.getExtra(intent, PrefKeys.locationLatitudeKey()));
                    Double checkOutLongitude = Double.longBitsToDouble((Long) ScheduleHelper.getExtra(intent, PrefKeys.locationLongitudeKey()));

                    RetrofitApp.getApiClient().checkOut("attendance_check_out_request",
                            AppConfig.getEmployeeId(),
                            String.valueOf(AppConfig.getAttendanceId()),
                            String.valueOf(AppConfig.getGeofenceId()),
                            AppConfig.getGeofenceTitle(),
                            AppConfig.getSessionToken(),
                            AppConfig.getDeviceId(),
                            AppConfig.getAppVersion(),
                            String.valueOf(checkOutLatitude),
                            String.valueOf(checkOutLongitude),
                            String.valueOf(ScheduleHelper.getExtra(intent, PrefKeys.locationAccuracyKey())),
                            String.valueOf(ScheduleHelper.getExtra(intent, PrefKeys.locationProviderKey())),
                            String.valueOf(AppConfig.getStartHour()),
                            String.valueOf(AppConfig.getStartMinute()),
                            String.valueOf(AppConfig.getStopHour()),
                            String.valueOf(AppConfig.getStopMinute()),
                            AppConfig.getCheckInDatetime(),
                            new ResultHandler(){
                                @Override
                                public void onPostComplete() {
                                    super.onPostComplete();
                                    // The user stays on the check-out look when still checked in.
                                    // No snackbar is shown, since a failure may already have
                                    // opened the time picker.
                                    if (!AppConfig.isCheckedIn()){
                                        showCheckInState();
                                    }

                                    progressWrapper.setVisibility(View.INVISIBLE);
                                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                }

                                @Override
                                public void onPostSuccess(ApiResponse response){
                                    super.onPostSuccess(response);

                                    if (response.response.status.equals("success")){

                                        JsonObject object = response.response.data.getAsJsonObject();
                                        // In a successful check-out, attendance_id sits at the top
                                        // level of the data, while geofence_id and geofence_title
                                        // sit inside the nested object under key "0".
                                        JsonObject geofenceObj = object.get("0").getAsJsonObject();
                                        AppConfig.setAttendanceId(object.get("attendance_id").getAsInt());
                                        AppConfig.setGeofenceId(geofenceObj.get("geofence_id").getAsInt());
                                        AppConfig.setGeofenceTitle(geofenceObj.get("geofence_title").getAsString());

                                        // clear attendance flags
                                        checkedIn = false;
                                        // Only the local field changes here; AppConfig's flag is
                                        // written after the branches.
                                        AppConfig.setAttendanceDatetime(null);
                                    }

                                    else if (response.response.status.equals("failed")){

                                        JsonObject object = response.response.data.getAsJsonObject();
                                        // Both "out_of_geofence_checkout" and
                                        // "checkout_with_approval" open the same time picker with
                                        // the original broadcast. Any other failed type does
                                        // nothing further.
                                        if (object.get("type").getAsString().equals("out_of_geofence_checkout")){
                                            // show time picker dialog
                                            showTimePickerForCheckout(intent);
                                        }
                                        else if (object.get("type").getAsString().equals("checkout_with_approval")) {
                                            showTimePickerForCheckout(intent);
                                        }
                                    }

                                    else {
                                        // Any status other than "success" or "failed" leaves
                                        // AppConfig's checked-in flag untouched.
                                        return;
                                    }
                                    // After a "failed" answer, checkedIn still holds its earlier
                                    // value, so this writes back the same flag.
                                    AppConfig.setCheckedIn(checkedIn);

                                }
                            });

                }

            }
        };

        // Built once per fragment instance and reused across resumes; only its registration is
        // repeated in each onResume.
        if (timeTickReceiver == null){
            timeTickReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    ScheduleHelper.logMessage("time tick received");
                    // Refreshes only while the button's displayed text is exactly "CHECK-OUT", so
                    // the literal must match what the check_out label renders as.
                    if (checkInOutButton.getText().toString().equals("CHECK-OUT"))
                        showCheckOutState();
                }
            };
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // checkInReceiver is registered as not exported, so ACTION_MAIN broadcasts from other
            // apps cannot reach it. The time-tick receiver listens for the system's once-a-minute
            // ACTION_TIME_TICK.
            ContextCompat.registerReceiver(Objects.requireNonNull(getActivity()), checkInReceiver, new IntentFilter(Intent.ACTION_MAIN), ContextCompat.RECEIVER_NOT_EXPORTED);
            Objects.requireNonNull(getActivity()).registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }else{
            ContextCompat.registerReceiver(getActivity(), checkInReceiver, new IntentFilter(Intent.ACTION_MAIN), ContextCompat.RECEIVER_NOT_EXPORTED);
            getActivity().registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Also cleared when the view is created, not only on resume.
        AppConfig.setRequestInProgress(false);
        return inflater.inflate(R.layout.fragment_mark_attendance, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        personImage = view.findViewById(R.id.person_image);
        userNameText = view.findViewById(R.id.attendanceTitle_user_name);
        userNameText.setText(AppConfig.getEmployeeName());
        
        usernameText = view.findViewById(R.id.attendanceTitle_user_username);
        usernameText.setText(AppConfig.getUsername());
        checkInOutButton = view.findViewById(R.id.buttonCheckInOut);

        progressWrapper = view.findViewById(R.id.progressBarAttendanceWrapper);
        checkinTimeText = view.findViewById(R.id.attendance_checkin_time);
        checkinTimeTitle = view.findViewById(R.id.attendance_title_checkin_time);
        totalMinutesText = view.findViewById(R.id.attendance_total_minutes);
        totalMinutesTitle = view.findViewById(R.id.attendance_title_total_minutes);

        // The first look is chosen from the stored flag, so returning to the screen while checked
        // in shows the check-out state right away.
        if (!AppConfig.isCheckedIn()){
            showCheckInState();
        }else{
            showCheckOutState();
        }

        checkInOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no connection the click ends at the snackbar. No touch block or progress
                // indicator is set, and no location is requested.
                if (!TrackerUtils.checkInternetWithMessage(getContext(), v)){
                    ScheduleHelper.showSnackbar(getView(), "Please check internet connection");
                    return;
                }


                // Chooses the action by the button's displayed text. Both paths block touches and
                // show progress until a result handler's onPostComplete clears them. The label
                // passed to the GPS service comes back in the broadcast's in-or-out extra.
                if (checkInOutButton.getText().toString().equals("CHECK-IN")){
                    // block touches and show the progress indicator while the request runs
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    progressWrapper.setVisibility(View.VISIBLE);
                    ServiceLauncher.startGpsServiceWithType(getContext(), PrefKeys.locationRequestForAttendanceKey(), getResources().getString(R.string.check_in));
                }else{
                    // check out
                    progressWrapper.setVisibility(View.VISIBLE);
                    getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    ServiceLauncher.startGpsServiceWithType(getContext(), PrefKeys.locationRequestForAttendanceKey(), getResources().getString(R.string.check_out));
                }
            }
        });

    }
}
