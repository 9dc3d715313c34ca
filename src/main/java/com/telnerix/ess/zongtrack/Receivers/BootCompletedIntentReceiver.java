/*
 * When boot completes for a logged-in user with tracking enabled, shows a boot notification and
 * reschedules the attendance alarms. It then starts the GPS and background services and records a
 * phone-switched-on event with the battery level directly in the local database.
 */
package com.telnerix.ess.zongtrack.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppConfig.isLoggedIn() && TrackerUtils.isTrackingEnabled()) {
            // The action string is compared, so any other broadcast sent to this receiver does
            // nothing.
            if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                String message = "Phone switched on at " + AppConfig.getCurrentDateTime();
                TrackerUtils.showNotification(context, AppConfig.getAppTitle(), message, AppConfig.getBootNotificationId());
                TrackerUtils.scheduleAttendanceAlarms(context);
                ServiceLauncher.startGpsService(context);
                ServiceLauncher.startAppBackgroundService(context);

                // The row goes straight into DatabaseHelper instead of through LogSync, and the
                // helper is closed right after the single insert.
                DatabaseHelper dh = new DatabaseHelper(context);
                dh.insertLog("Phone switched on at " + AppConfig.getCurrentDateTime() + ", battery " + TrackerUtils.getBatteryLevel(context) + "%",
                        EventNames.phoneSwitchedOnEvent(),
                        TrackerUtils.getCurrentTimestamp(),
                        "" + AppConfig.getEmployeeId(),
                        AppConfig.getUsername(),
                        AppConfig.getEmployeeName(),
                        0);
                dh.close();
            }
        }
    }
}
