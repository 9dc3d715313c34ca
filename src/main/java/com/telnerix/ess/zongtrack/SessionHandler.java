/*
 * Logs the user out when a server reply reports an expired session and ignores any other status
 * pair. It unregisters the shared internet receiver if needed, pushes an auto-logout log, clears
 * the session, stops the GPS and background services and opens login. After 1.5 seconds it repeats
 * those steps and ends the process.
 */
package com.telnerix.ess.zongtrack;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.k.LogSync;

public class SessionHandler {

    public static void handleSessionExpired(String status, String statusMsg, final Context context) {

        // Both texts are compared ignoring case, so "FAILED" matches. statusMsg must be non-null,
        // since equalsIgnoreCase is called on it first.
        if (statusMsg.equalsIgnoreCase("User session expired") && status.equalsIgnoreCase("failed")) {

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {

                if (AppConfig.isReceiverRegistered()) {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, so a stale flag only prints a stack trace and the flag stays
                    // true.
                    try {
                        context.getApplicationContext().unregisterReceiver(TrackerUtils.getInternetReceiver());
                        AppConfig.setReceiverRegistered(false);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }

            LogSync.pushActivityLog(context, "Automatically logged out of Android device with IMEI (" + AppConfig.getImei() + ") for unauthorized access", EventNames.autoLogoutEvent());

            AppConfig.clearSession();
            ServiceLauncher.stopGpsService(context);
            ServiceLauncher.stopAppBackgroundService(context);

            context.startActivity(new Intent(context, ActivityLogin.class));

            LogSync.open(context);

            final Runnable r = new Runnable() {
                public void run() {

                    AppConfig.clearSession();
                    ServiceLauncher.stopAppBackgroundService(context);
                    ServiceLauncher.stopGpsService(context);
                    context.startActivity(new Intent(context, ActivityLogin.class));
                    System.exit(0);
                }
            };

            Handler h = new Handler(Looper.getMainLooper());
            // The runnable is posted on the main looper whatever thread calls this method. 1500 ms
            // later, System.exit(0) ends the whole process, including any services still running
            // in it.
            h.postDelayed(r, 1500);
        }
    }
}
