/*
 * Login screen that gathers device details, guards against mock location, shows whether the terms
 * have been accepted and verifies credentials with the server. onCreate stores model, manufacturer
 * and the secure device id in AppConfig, schedules attendance alarms and asks for the phone-state
 * permission so the IMEI can be stored. It then either jumps straight to ActivityHomeStart when a
 * session token is stored or wires the login button. The button validates input, checks the
 * network and terms acceptance, and sends a login request whose ResultHandler copies employee
 * fields into AppConfig, pushes two activity-log entries and opens the home screen.
 */
package com.telnerix.ess.zongtrack;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.BasePermissionListener;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;
import com.telnerix.ess.zongtrack.k.LogSync;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

@SuppressLint("SetTextI18n")
public class ActivityLogin extends BaseActivity {

    /**
     * Bound inside updateTermsView, so onCreate must call that method before attaching a click
     * listener to it.
     */
    TextView termsLink;
    String termsText;

    /**
     * Shown while the login request runs and dismissed in onPostComplete.
     */
    ProgressDialog progressDialog;

    /**
     * Must be bound before updateTermsView first runs, because that method sets the button's
     * label.
     */
    AppCompatButton loginButton;


    /**
     * Builds the terms line as HTML with a coloured link phrase, adding the acceptance date once
     * terms are accepted. It labels the button CONTINUE until then and SIGN IN afterwards. It runs
     * on create and again on restart, so the text follows AppConfig whenever the activity returns
     * to the foreground.
     */
    private void updateTermsView() {
        if (AppConfig.isTermsAccepted())
            termsText = "<font color='#FF0099'>Terms and Conditions</font> accepted on ".concat(AppConfig.getTermsAcceptedDate());
        else
            termsText = "By using this app you must agree to <font color='#FF0099'>Terms and Conditions</font>.";
        termsLink = findViewById(R.id.link_terms_and_conidtions);
        // The SPANNABLE buffer type keeps the colour spans that Html.fromHtml produces from the
        // font tag.
        termsLink.setText(Html.fromHtml(termsText), TextView.BufferType.SPANNABLE);
        if (!AppConfig.isTermsAccepted())
            loginButton.setText("CONTINUE");
        else
            loginButton.setText("SIGN IN");
    }

    /**
     * Asks for READ_PHONE_STATE through Dexter and, once it is granted, stores the device IMEI in
     * AppConfig for the login request. A denial that is not permanent calls this method again, so
     * the user is asked until they grant the permission or deny it permanently.
     */
    private void requestPhoneStatePermission() {
        Dexter.withActivity(this)
                .withPermission("android.permission.READ_PHONE_STATE")
                .withListener(new BasePermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                "android.permission.READ_PHONE_STATE") !=
                                PackageManager.PERMISSION_GRANTED
                                ) {
                            ActivityCompat
                                    .requestPermissions(getActivity(),
                                            new String[]{"android.permission.READ_PHONE_STATE"},
                                            0);
                        }
                        TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                        // The permission is checked again right before the TelephonyManager call;
                        // if it is still missing, no IMEI is stored in this pass.
                        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                                "android.permission.READ_PHONE_STATE") !=
                                PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        // getDeviceId serves the older releases below that level.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // if API >=26
                            AppConfig.setImei(mTelephonyManager.getImei());
                        else
                            AppConfig.setImei(mTelephonyManager.getDeviceId());

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        super.onPermissionRationaleShouldBeShown(permission, token);
                        // After the base handling, the only feedback is a toast saying the
                        // permission is required.
                        showToast("You must grant Phone State Read permission");
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        super.onPermissionDenied(response);
                        // A permanent denial ends the repeat requests, and no IMEI is set from
                        // here.
                        if (!response.isPermanentlyDenied()) {
                            requestPhoneStatePermission();
                        }
                    }
                })
                .check();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Refreshes the terms text and button label, since acceptance may have changed while this
        // activity was stopped.
        updateTermsView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        loginButton = findViewById(R.id.btn_login);
        final EditText usernameInput = findViewById(R.id.input_username);
        final EditText passwordInput = findViewById(R.id.input_password);

        // Device model and manufacturer are stored first, so the login request and the login log
        // entry can read them back from AppConfig.
        AppConfig.setDeviceModel(android.os.Build.MODEL);

        AppConfig.setDeviceManufacturer(android.os.Build.MANUFACTURER);

        // ANDROID_ID is read here but only written to AppConfig after the action bar setup; the
        // login request later reads it through AppConfig.getDeviceId.
        @SuppressLint("HardwareIds") final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // When mock location is on, a notification and a non-cancelable dialog are shown. The
        // dialog's only button opens system Settings and then ends the activity and the process,
        // so the form stays covered until the user leaves.
        if (TrackerUtils.isMockLocationEnabled(this)){
            TrackerUtils.showNotification(
                    this,
                    AppConfig.notificationTitle(),
                    "Please turn Mock Location off",
                    AppConfig.mockLocationNotificationId()
            );
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Settings")
                    .setMessage("Please Turn your Mock Location off from settings")
                    .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                            finish();
                            // System.exit(0) ends the whole process after Settings is launched, so
                            // reopening the app starts it from scratch.
                            System.exit(0);
                        }
                    })
                    .setCancelable(false);
            final AlertDialog dialog = alertDialog.create();
            dialog.show();
        }

        updateTermsView();

        // Tapping the terms text opens ActivityTermsConditions and finishes this activity; that
        // screen starts a new ActivityLogin when the terms are accepted or when back is pressed.
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityLogin.this, ActivityTermsConditions.class);
                startActivity(intent);
                finish();
            }
        });

        // configure actionbar
        final ActionBar actionBar = this.getSupportActionBar();
        // ORs in DISPLAY_SHOW_CUSTOM so the custom logo view is drawn while the existing display
        // options are kept.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        // add custom view
        final ImageView imageView = new ImageView(actionBar.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(R.mipmap.application_image_with_text_round);
        // Places the logo at the right edge, vertically centred, 40 pixels in from the right.
        final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layoutParams.rightMargin = 40;
        imageView.setLayoutParams(layoutParams);
        actionBar.setCustomView(imageView);

        AppConfig.setDeviceId(deviceId);

        // Alarms are scheduled on every creation of this screen, whether or not a session already
        // exists.
        TrackerUtils.scheduleAttendanceAlarms(this);

        // A second mock-location check comes from the launching intent. A true boolean under
        // AppConfig.loginExtraKey() shows the same blocking Settings dialog, whatever the local
        // check above found.
        if (getIntent().getExtras() != null) {
            boolean mock_location_on = getIntent().getExtras().getBoolean(AppConfig.loginExtraKey());
            if (mock_location_on) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Settings")
                        .setMessage("Please Turn your Mock Location off from settings")
                        .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                                startActivity(intent);
                                finish();
                                System.exit(0);
                            }
                        })
                        .setCancelable(false);
                final AlertDialog dialog = alertDialog.create();
                dialog.show();
            }
        }
        // Requested before the session check, so the IMEI is sought even when a stored session
        // sends the user straight to the home screen.
        this.requestPhoneStatePermission();

        // A non-empty stored session token skips the form entirely; this activity finishes without
        // ever getting a login click listener.
        if (!AppConfig.getSessionToken().equals("")) {
            Intent homeActivityIntent = new Intent(this, ActivityHomeStart.class);
            startActivity(homeActivityIntent);
            finish();
        }
        else {
            // Prefills both fields with the credentials saved in AppConfig.
            usernameInput.setText(AppConfig.getSavedUsername());
            passwordInput.setText(AppConfig.getSavedPassword());
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Empty or whitespace-only input stops here, with focus moved to that field.
                    // The username is checked first, so when both fields are empty only the
                    // username message shows.
                    if (usernameInput.getText().toString().trim().equals("")) {
                        usernameInput.requestFocus();
                        Toast.makeText(ActivityLogin.this, "Please enter a valid username", Toast.LENGTH_SHORT).show();
                    } else if (passwordInput.getText().toString().trim().equals("")) {
                        passwordInput.requestFocus();
                        Toast.makeText(ActivityLogin.this, "Please enter a valid password", Toast.LENGTH_SHORT).show();
                    } else {
                        // The trimmed values are saved to AppConfig before the network and terms
                        // checks, so they are kept even when login does not go ahead.
                        AppConfig.setUsername(usernameInput.getText().toString().trim());
                        AppConfig.setPassword(passwordInput.getText().toString().trim());
                        boolean canProceed = true;
                        if (!TrackerUtils.isNetworkConnected(getApplicationContext())) {
                            showToast("Please check your internet connection.");
                            canProceed = false;
                        } else if (!AppConfig.isTermsAccepted()) {
                            Intent intent = new Intent(ActivityLogin.this, ActivityTermsConditions.class);
                            startActivity(intent);
                            finish();
                            canProceed = false;
                        }

                        if (canProceed) {

                            // The user can cancel the spinner; onPostComplete only dismisses it if
                            // it is still showing.
                            progressDialog = ProgressDialog.show(ActivityLogin.this, "Please wait", "Verifying user credentials");
                            progressDialog.setCancelable(true);
                            // Sends the trimmed credentials along with device key, device id, app
                            // type, version code and name, model and IMEI. The IMEI is whatever
                            // AppConfig holds when the button is tapped, because the permission
                            // flow that sets it runs on its own.
                            RetrofitApp.getApiClient().login("login_credential_verification_android" ,
                                    usernameInput.getText().toString().trim() ,
                                    passwordInput.getText().toString().trim() ,
                                    AppConfig.getDeviceKey() ,
                                    AppConfig.getDeviceId() ,
                                    EventNames.appType(),
                                    String.valueOf(EventNames.versionCode()) ,
                                    EventNames.versionName() ,
                                    AppConfig.getDeviceModel() ,
                                    AppConfig.getImei(),
                                    new ResultHandler() {
                                        @Override
                                        public void onPostComplete() {
                                            // Runs whatever the outcome, so the spinner is cleared
                                            // after both success and failure.
                                            super.onPostComplete();
                                            if (progressDialog.isShowing()){
                                                progressDialog.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onBackgroundSuccess(ApiResponse response) {
                                            super.onBackgroundSuccess(response);
                                        }

                                        @Override
                                        public void onPostSuccess(ApiResponse response) {
                                            super.onPostSuccess(response);
                                            // Only a status of exactly "success" counts as a
                                            // login; any other status shows the wrong username /
                                            // password toast.
                                            if (response.response.status.equals("success")) {
                                                AppConfig.setLoggedIn(true);
                                                String employee_id = "";
                                                String employee_name = "";
                                                String employee_email = "";
                                                String employee_department_id = "";
                                                String employee_username = "";
                                                String employee_number = "";
                                                String employee_first_login = "";
                                                boolean is_attendance_enabled = false;
                                                // The data payload is read as an array. With an
                                                // empty array nothing below runs, so the user stays
                                                // on this screen.
                                                JsonArray resultArray = response.response.data.getAsJsonArray();
                                                if (resultArray.size() > 0) {
                                                    for (int i = 0; i < resultArray.size(); i++) {
                                                        try {
                                                            if (resultArray.get(i).isJsonPrimitive())
                                                                resultArray.get(i).getAsJsonPrimitive();
                                                            else if (resultArray.get(i).isJsonObject()) {
                                                                // Each object element overwrites the employee
                                                                // fields, so with several objects the last one wins.
                                                                // A missing key throws inside the try, and the
                                                                // values already read from that element stay set.
                                                                JsonObject object = resultArray.get(i).getAsJsonObject();
                                                                employee_id = object.get("employee_id").getAsString();
                                                                employee_name = object.get("employee_name").getAsString();
                                                                employee_number = object.get("employee_number").getAsString();
                                                                employee_email = object.get("employee_email").getAsString();
                                                                employee_username = object.get("employee_username").getAsString();
                                                                employee_first_login = object.get("employee_first_login").getAsString();
                                                                employee_department_id = object.get("department_id").getAsString();
                                                                is_attendance_enabled = object.get("is_attendance_enabled").getAsBoolean();
                                                                // Updated settings are fetched once for each object
                                                                // element, right after its fields are read.
                                                                ScheduleHelper.fetchUpdatedSettings(getApplicationContext());
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    Toast.makeText(ActivityLogin.this, "verification successful", Toast.LENGTH_SHORT).show();
                                                    // The collected values are copied to AppConfig after
                                                    // the loop, so they come from the last element that
                                                    // was read, including any partly read one.
                                                    AppConfig.setEmployeeId(employee_id);
                                                    AppConfig.setEmployeeName(employee_name);
                                                    AppConfig.setEmail(employee_email);
                                                    AppConfig.setDepartmentId(employee_department_id);
                                                    AppConfig.setEmployeeUsername(employee_username);
                                                    AppConfig.setEmployeeNumber(employee_number);
                                                    AppConfig.setEmployeeFirstLogin(employee_first_login);
                                                    AppConfig.setAttendanceEnabled(is_attendance_enabled);
                                                    // The terms message is rebuilt with the employee
                                                    // name now that it is known, using the acceptance
                                                    // date saved by the terms screen.
                                                    AppConfig.setTermsMessage("You (".concat(AppConfig.getEmployeeName() + ") already accepted these terms and conditions on ".concat(AppConfig.getTermsAcceptedDate())));
                                                    // Two activity-log entries are pushed: first the
                                                    // terms acceptance, then the login itself with
                                                    // model, IMEI and current time. Both are pushed on
                                                    // every successful login.
                                                    LogSync.pushActivityLog(
                                                            getApplicationContext(),
                                                            "Accepted Terms & Conditions at " + AppConfig.getTermsAcceptedDate(),
                                                            EventNames.termsAcceptedEvent()
                                                    );
                                                    LogSync.pushActivityLog(
                                                            getApplicationContext(),
                                                            "Successfully logged in from Android device " + AppConfig.getDeviceModel()
                                                                    + " with IMEI ("
                                                                    + AppConfig.getImei() + ")"
                                                                    + " at "
                                                                    + AppConfig.getCurrentDateTime(),
                                                            EventNames.mobileLoginEvent()
                                                    );
                                                    // The home screen is opened and this activity
                                                    // finished, so pressing back does not return to the
                                                    // login form.
                                                    Intent homeIntent = new Intent(ActivityLogin.this, ActivityHomeStart.class);
                                                    startActivity(homeIntent);
                                                    finish();
                                                }
                                            } else {
                                                Toast.makeText(ActivityLogin.this, "wrong username / password", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                        }
                    }
                }
            });
        }
    }
}
