/*
 * Reacts to location provider changes by reading whether the GPS provider is enabled. It logs a
 * GPS on or off event with the time, alerts the user when GPS is off, and starts the GPS service
 * if it is not running. It acts only on KitKat and later, for a logged-in user, on the
 * providers-changed action, with tracking enabled.
 */
package com.telnerix.ess.zongtrack.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.k.LogSync;

public class LocationProviderReceiver extends BroadcastReceiver {
    /**
     * Both the on and off cases write a log entry, and both start the GPS service when it is not
     * running, so a GPS-off event can also start the service.
     */
    private void handleGpsStateChange(Context context, boolean isGpsEnabled) {

        String formattedMessage;
        String eventName;
        if (isGpsEnabled) {
            formattedMessage = "GPS is " + "ON";
            eventName = EventNames.gpsOnEvent();
        } else {
            formattedMessage = "GPS is " + "OFF";
            eventName = EventNames.gpsOffEvent();
            TrackerUtils.showNotification(context, EventNames.alertTitle(), "Please turn on your GPS", AppConfig.gpsNotificationId());
        }
        LogSync.pushActivityLog(context, formattedMessage + " at " + AppConfig.getCurrentDateTime(), eventName);
        if (TrackerUtils.isTrackingEnabled()) {
            if (!AppConfig.isGpsServiceRunning()) {
                ServiceLauncher.startGpsService(context);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (AppConfig.isLoggedIn()) {
                if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                    if (TrackerUtils.isTrackingEnabled()) {
                        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        handleGpsStateChange(context, isGpsEnabled);
                    }
                }
            }
        }
    }
}
