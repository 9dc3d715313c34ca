/*
 * When the alarm fires for a logged-in user with tracking enabled, writes a marker log line. It
 * then starts the GPS service first and the background service second, both with the application
 * context.
 */
package com.telnerix.ess.zongtrack.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

public class AlarmReceiverOnTime extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(AppConfig.isLoggedIn() && TrackerUtils.isTrackingEnabled()) {
            ScheduleHelper.logMessage("------------- Office Time AlamrReceiverOnTime.java------------");
            ServiceLauncher.startGpsService(context.getApplicationContext());
            ServiceLauncher.startAppBackgroundService(context.getApplicationContext());
        }
    }
}
