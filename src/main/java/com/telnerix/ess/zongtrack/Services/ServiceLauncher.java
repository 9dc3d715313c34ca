/*
 * Static helpers that start and stop GPS_Service and AppBackgroundService, using
 * startForegroundService on Android O and later and startService before. Starting with a type and
 * key passes the extras that GPS_Service.onStartCommand reads to make a one-off attendance
 * request. Stopping is gated by AppConfig flags, so no stop is sent while the matching flag is
 * false.
 */
package com.telnerix.ess.zongtrack.Services;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.PrefKeys;

import java.util.Objects;

public class ServiceLauncher {

    public ServiceLauncher() {
    }

    /**
     * Start failures, such as the IllegalStateException thrown when a background app may not start
     * a service, are printed and swallowed.
     */
    static public void startGpsService(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, GPS_Service.class));
            } else {
                context.startService(new Intent(context, GPS_Service.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the GPS starters there is no try block, so a refused start reaches the caller.
     */
    static public void startAppBackgroundService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, AppBackgroundService.class));
        } else {
            context.startService(new Intent(context, AppBackgroundService.class));
        }
    }

    static public void startGpsServiceWithType(Context context, String type, String key) {
        try {
            Intent i = new Intent(context, GPS_Service.class);
            // The "type" key must match the literal GPS_Service.onStartCommand reads.
            i.putExtra("type", type);
            i.putExtra(PrefKeys.locationForInOrOutKey(), key);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void stopGpsService(Context context) {
        // The flag is set only by GPS_Service.onStartCommand and cleared in its onDestroy.
        if (AppConfig.isGpsServiceRunning()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // requireNonNull throws at once on a null context, while the older branch catches
                // the same exception and prints it.
                Objects.requireNonNull(context).stopService(new Intent(context, GPS_Service.class));
            } else {
                try {
                    context.stopService (new Intent( context, GPS_Service.class ) );
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static public void stopAppBackgroundService(Context context) {
        // Gated by the enabled setting rather than a running flag.
        if (AppConfig.isAppBackgroundServiceEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Objects.requireNonNull(context).stopService(new Intent(context, AppBackgroundService.class));
            } else {
                try {
                    context.stopService (new Intent( context, AppBackgroundService.class ) );
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
