/*
 * Logs and notifies an airplane-mode change when this receiver fires for a logged-in user with
 * tracking enabled. It reads the current system setting rather than any broadcast extra.
 */
package com.telnerix.ess.zongtrack.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.k.LogSync;

public class AirplaneModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConfig.isLoggedIn() && TrackerUtils.isTrackingEnabled()) {

            // A missing setting reads as 0 and counts as off; any non-zero value counts as on.
            boolean isEnabled = Settings.System.getInt(context.getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;
            String status;
            String formattedMessage;
            String eventName;
            if (isEnabled) {
                status = "switched on";
                formattedMessage = "Airplane mode is switched on at " + AppConfig.getCurrentDateTime();
                eventName = EventNames.airplaneModeOnEvent();
            } else {
                status = "switched off";
                formattedMessage = "Airplane mode is switched off at " + AppConfig.getCurrentDateTime();
                eventName = EventNames.airplaneModeOffEvent();
            }
            // The activity log gets the timestamped message, while the alert shows only the status
            // under the airplane notification id, so a newer change replaces the earlier alert.
            LogSync.pushActivityLog(context, formattedMessage, eventName);
            TrackerUtils.showNotification(context, EventNames.alertTitle(), "Airplane mode is " + status, AppConfig.getAirplaneNotificationId());
        }
    }
}
