/*
 * Writes a timestamped date-change activity log entry when this receiver fires for a logged-in
 * user with tracking enabled. It shows no notification and changes no tracking state.
 */
package com.telnerix.ess.zongtrack.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.k.LogSync;

public class DateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppConfig.isLoggedIn() && TrackerUtils.isTrackingEnabled()) {
            String formattedMessage = "A date change has been detected at " + AppConfig.getCurrentDateTime();
            LogSync.pushActivityLog(context, formattedMessage, EventNames.dateChangedEvent());
        }
    }
}
