package com.telnerix.ess.zongtrack.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.k.LogSync;

public class InternetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored. The comparison ignores case.
        if (action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
            if (AppConfig.isLoggedIn() && TrackerUtils.isTrackingEnabled()) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                NetworkInfo mDataNc = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                String formattedMessage;
                String eventName;
                // Internet counts as unavailable only when neither Wi-Fi nor mobile is connected.
                // Any other transport is not checked, so it counts as unavailable. A device without
                // one of the two radios gets null for it.
                if ((mWifi == null || !mWifi.isConnected()) && (mDataNc == null || !mDataNc.isConnected())) {
                    // internet is not working
                    formattedMessage = "Internet is not available at " + AppConfig.getCurrentDateTime();
                    eventName = EventNames.internetOffEvent();
                } else {
                    formattedMessage = "Internet is available at " + AppConfig.getCurrentDateTime();
                    eventName = EventNames.internetOnEvent();
                }
                // Each connectivity broadcast produces one entry, even if the state is unchanged.
                LogSync.pushActivityLog(context, formattedMessage, eventName);
            }
        }
    }
}
