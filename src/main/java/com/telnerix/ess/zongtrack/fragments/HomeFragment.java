/*
 * Shows the signed-in employee's profile and daily tracking window, read from AppConfig, and
 * prompts about device settings that tracking relies on. onCreate offers to open the first
 * matching auto-start settings screen, once per fragment creation while the auto-start flag is
 * off. onViewCreated fills the profile text views. onResume re-checks GPS each time the screen
 * comes back and closes any loading dialog still open.
 */
package com.telnerix.ess.zongtrack.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.R;
import com.telnerix.ess.zongtrack.TrackerUtils;

import java.util.Locale;

public class HomeFragment extends Fragment {

    /**
     * Only read in onResume, which closes it when it is non-null and still showing.
     */
    ProgressDialog loadingDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Checked on every resume, so the GPS dialog appears again each time the user returns with
        // location still off.
        boolean locationEnabled = TrackerUtils.checkGpsEnabled(getContext());

        if (!locationEnabled){
            AppConfig.showGpsDisabledDialog(getContext());
        }

        if (loadingDialog != null){
            if (loadingDialog.isShowing()){
                loadingDialog.dismiss();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        TextView name = view.findViewById(R.id.text_view_name);
        name.setText(AppConfig.getEmployeeName());

        TextView email = view.findViewById(R.id.text_view_email);
        email.setText(AppConfig.getEmail());

        TextView username = view.findViewById(R.id.text_view_username);
        username.setText(AppConfig.getUsername());

        TextView notificationNumber = view.findViewById(R.id.text_view_notification_number);
        notificationNumber.setText(AppConfig.getEmployeeNumber());

        TextView firstLogin = view.findViewById(R.id.text_view_first_login);
        firstLogin.setText(AppConfig.formatDateTime(AppConfig.getFirstLogin()));

        TextView imei = view.findViewById(R.id.text_view_imei);
        imei.setText(AppConfig.getImei());

        TextView device = view.findViewById(R.id.text_view_device);
        device.setText(AppConfig.getDevice());

        // %02d pads to two digits, so hour 9 and minute 5 become "09" and "05"; with a stop time
        // of 18:00 the label reads "09:05 - 18:00".
        String startHour = String.format(Locale.getDefault(),"%02d", AppConfig.getStartHour());
        String startMinute = String.format(Locale.getDefault(),"%02d", AppConfig.getStartMinute());

        String stopHour = String.format(Locale.getDefault(),"%02d", AppConfig.getStopHour());
        String stopMinute = String.format(Locale.getDefault(),"%02d", AppConfig.getStopMinute());

        TextView timings = view.findViewById(R.id.text_view_tracking_time);
        timings.setText(String.format(Locale.getDefault(), "%s:%s - %s:%s",
                startHour, startMinute, stopHour, stopMinute));

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Runs in onCreate rather than onViewCreated, so the prompt comes with each new fragment
        // instance, not with each new view.
        boolean autoStart = AppConfig.isAutoStartEnabled();

        if (!autoStart){
            // setCancelable(false) means back or an outside tap cannot close it; only OK or No
            // does.
            new AlertDialog.Builder(getContext())
                    .setMessage("Please enable the Auto-Start feature of this application and add it to un-monitored apps.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // open the first auto-start settings screen available on this device
                            for (Intent intent : AppConfig.getAutoStartIntents()) {

                                // resolveActivity returns null when no activity on the device
                                // handles the intent, so screens this device lacks are skipped;
                                // break stops after the first one that opens.
                                if (getActivity().getPackageManager().resolveActivity(intent,
                                        PackageManager.MATCH_DEFAULT_ONLY) != null) {

                                    startActivity(intent);
                                    break;
                                }
                            }

                            // Set to true whether or not any intent resolved, so the flag is
                            // recorded even when no settings screen was opened.
                            AppConfig.setAutoStartEnabled(true);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        // Leaves the auto-start flag untouched, unlike OK.
                        public void onClick(DialogInterface dialog, int id) {
                            // dismiss dialog
                        }
                    })
                    .show();

        }
    }
}
