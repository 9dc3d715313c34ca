/*
 * When the alarm fires for a logged-in user, stops the background service and the GPS service.
 * Unlike the start alarm, it does not check whether tracking is enabled.
 */
package com.telnerix.ess.zongtrack.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;

public class AlarmReceiverOffTime  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(AppConfig.isLoggedIn()) {
            ServiceLauncher.stopAppBackgroundService(context);
            ServiceLauncher.stopGpsService(context);
        }
    }
}
