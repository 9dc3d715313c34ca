/*
 * Runs a foreground location-tracking service that keeps an ongoing notification up, holds a
 * partial wake lock and listens for network and GPS fixes. onCreate registers for network updates
 * and starts a repeating CountDownTimer. Its first tick switches to GPS, later ticks re-request
 * network fixes when the last fix is too old, and each finish re-requests GPS and restarts the
 * timer. Every fix goes through onLocationChanged, which counts inaccurate fixes per provider, and
 * then handleLocation, which drops mock fixes and shifts the shared last and pending points held
 * in AppConfig. onStartCommand can also request a one-off fix and broadcast the stored coordinates
 * five seconds later for attendance.
 */
package com.telnerix.ess.zongtrack.Services;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.telnerix.ess.zongtrack.ActivityHomeStart;
import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.PrefKeys;
import com.telnerix.ess.zongtrack.R;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;
import com.telnerix.ess.zongtrack.j.LocationPoint;
import com.telnerix.ess.zongtrack.k.LogSync;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class GPS_Service extends Service implements LocationListener {

    private LocationManager locationManager;
    /**
     * Set in onCreate and cleared on the first timer tick, so the initial GPS request in onTick
     * runs once per service creation.
     */
    private boolean initialFixPending;
    /**
     * Holds the "type" extra of the latest start intent; only the attendance value triggers a
     * one-off broadcast.
     */
    private String serviceType = null;
    /**
     * Fraction of the tracking interval added before a fix counts as stale: with a 10 minute
     * interval the threshold is 10 + 0.30 × 10 = 13 minutes.
     */
    private double toleranceRatio = 0.30;
    private PowerManager.WakeLock wakeLock;
    private CountDownTimer countDownTimer;


    /**
     * On Android O and later a notification is only shown on an existing channel, so the channel
     * is created first; creating an existing channel again changes nothing. Called from both
     * onCreate and onStartCommand, and because the same id is reused the notification is replaced,
     * not duplicated.
     */
    private void showForegroundNotification() {

        Intent nIntent = new Intent(this, ActivityHomeStart.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, nIntent, 0);


        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(AppConfig.getNotificationChannelId(),
                    AppConfig.getNotificationChannelName(),
                    NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription(AppConfig.getNotificationChannelDescription());
            mNotificationManager.createNotificationChannel(chan);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, AppConfig.getNotificationChannelId());


        notificationBuilder.setSmallIcon(R.mipmap.application_image_round);
        notificationBuilder.setColor(AppConfig.getNotificationColor());
        notificationBuilder.setContentText("Field Tracker is running in background");
        notificationBuilder.setColor(0);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText("Field Tracker is running in background");
        notificationBuilder.setStyle(bigTextStyle);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(pendingIntent);

        mNotificationManager.notify(AppConfig.getNotificationId(), notificationBuilder.build());
        // A service started through startForegroundService, as ServiceLauncher does on O and
        // later, must call startForeground shortly after starting.
        startForeground(AppConfig.getNotificationId(), notificationBuilder.build());

    }

    @SuppressLint("MissingPermission")
    private void requestLocationAndBroadcast(final Intent intent, LocationManager mlocManager) {
        ScheduleHelper.logMessage("Sending Location Broadcast");
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000L, 1.0F, this);
        ScheduleHelper.logMessage("sending new attendnace request");


        // The Handler binds to the calling thread's looper, so the runnable runs on the service's
        // main thread.
        Handler myHandler = new Handler();
        myHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ScheduleHelper.logMessage("running the handler to send broadcase" );
                    String key = (String) ScheduleHelper.getExtra(intent, PrefKeys.locationForInOrOutKey());
                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.putExtra(PrefKeys.locationForInOrOutKey(), key);
                    i.putExtra(PrefKeys.locationLatitudeKey(), AppConfig.getLatitudeBits());
                    i.putExtra(PrefKeys.locationLongitudeKey(), AppConfig.getLongitudeBits());
                    i.putExtra(PrefKeys.locationAccuracyKey(), AppConfig.getAccuracy());
                    i.putExtra(PrefKeys.locationProviderKey(), AppConfig.getProvider());
                    GPS_Service.this.getApplicationContext().sendBroadcast(i);
                    ScheduleHelper.logMessage("broadcast sent" );
            }
        }, 5000); //delay in milliseconds


    }

    /**
     * Mock fixes are logged and dropped before any state changes. For a real fix, the first one
     * fills both last and pending points; after that the old pending point becomes the last point
     * and the new fix becomes pending, so AppConfig holds the two most recent accepted fixes.
     */
    public void handleLocation(Location location) {

        // isFromMockProvider exists only from API 18, so older devices accept every fix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (location.isFromMockProvider()) {
                LogSync.pushActivityLog(GPS_Service.this, "Mock location detected at " + AppConfig.getCurrentDateTime(), EventNames.mockLocationDetectedEvent());
                return;
            }
        }

        LocationPoint locationPoint = new LocationPoint(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider());

        if (AppConfig.getLastLocationPoint() == null) {
            AppConfig.setLastLocationPoint(locationPoint);
        } else {
            AppConfig.setLastLocationPoint(AppConfig.getPendingLocationPoint());
        }


        AppConfig.setPendingLocationPoint(locationPoint);

        LogSync.saveLocation(GPS_Service.this, location);

        // Stored in Date.toString form; onTick parses it and compares it with the current time
        // written the same way to decide staleness.
        AppConfig.setLastFixTimestamp(Calendar.getInstance().getTime().toString());
    }


    /**
     * removeUpdates drops every request this listener holds, so this replaces any network request
     * with GPS updates at most every 30 s and 1 m; a null manager is ignored.
     */
    @SuppressLint("MissingPermission")
    public void requestGpsUpdates(LocationManager locationManager) {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    30000L,
                    1.0F, this);
        }
    }


    /**
     * Same as requestGpsUpdates but for the network provider, so whichever of the two runs last
     * decides the active provider.
     */
    @SuppressLint("MissingPermission")
    public void requestNetworkUpdates(LocationManager locationManager) {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    30000L,
                    1.0F, this);
        }
    }



    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Without location permission and tracking the method returns before the notification, the listener and
     * the timer are set up.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        TrackerUtils.checkGpsEnabled(this.getApplicationContext());
        if (!TrackerUtils.checkLocationAndTracking(this.getApplicationContext()))
            return;

        showForegroundNotification();
        initialFixPending = true;
        locationManager = (LocationManager) GPS_Service.this.getSystemService(LOCATION_SERVICE);

        // Without permission no updates are registered, yet the wake lock and timer are still set
        // up.
        if (TrackerUtils.checkLocationPermission(this.getApplicationContext()))
            requestNetworkUpdates(locationManager);

        PowerManager powerManager;
        powerManager = (PowerManager) GPS_Service.this.getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeLock:GPS Service Wake Lock");
        wakeLock.acquire(); // keep the CPU running so location updates continue


        // The second argument is the tick period: 180000 ms, or 3 minutes. onFinish restarts the
        // timer, so ticks keep coming until onDestroy cancels it.
        countDownTimer = new CountDownTimer(AppConfig.getTrackingIntervalMinutes() * 60000L, 180000) {
            @Override
            public void onTick(final long millisUntilFinished) {

                // request a fresh network fix once the last fix is older than the interval plus its tolerance
                if (TrackerUtils.checkLocationAndTracking(getApplicationContext()) && AppConfig.getLastFixTimestamp() != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Date nowTime;
                        Date lastTime;
                        // requireNonNull makes an unparseable timestamp throw a
                        // NullPointerException inside the tick instead of being compared.
                        lastTime = Objects.requireNonNull(AppConfig.parseDate(AppConfig.getLastFixTimestamp()));
                        nowTime = Objects.requireNonNull(AppConfig.parseDate(Calendar.getInstance().getTime().toString()));
                        double diffTime = AppConfig.getMinutesBetween(lastTime, nowTime);
                        if (diffTime >= AppConfig.getTrackingIntervalMinutes() + (toleranceRatio * AppConfig.getTrackingIntervalMinutes())) {
                            requestNetworkUpdates(locationManager);
                        }
                    }
                    // java.util.Objects arrived in API 19, so older devices take this branch,
                    // which does the same comparison without the null checks.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        double diffTime = AppConfig.getMinutesBetween(AppConfig.parseDate(AppConfig.getLastFixTimestamp()), AppConfig.parseDate(Calendar.getInstance().getTime().toString()));
                        if (diffTime >= AppConfig.getTrackingIntervalMinutes() + (toleranceRatio * AppConfig.getTrackingIntervalMinutes())) {
                            requestNetworkUpdates(locationManager);
                        }
                    }
                }

                // On the first tick GPS replaces the network request; when no fix has been
                // recorded yet, the following network request in turn replaces GPS, since each
                // request method removes earlier updates first.
                if (initialFixPending) {
                    initialFixPending = false;
                    if (!TrackerUtils.checkLocationAndTracking(getApplicationContext()))
                        return;

                    requestGpsUpdates(locationManager);

                    if (AppConfig.getLastFixTimestamp() == null) {
                        requestNetworkUpdates(locationManager); // no earlier fix, so ask the network provider as well
                    }

                }


            }

            @Override
            public void onFinish() {

                if (TrackerUtils.checkLocationAndTracking(getApplicationContext())) {
                    TrackerUtils.isMockLocationEnabled(getApplicationContext());
                    requestGpsUpdates(locationManager);
                }
                start();
            }

        };
        countDownTimer.start();

    }

    @Override
    public void onDestroy() {
        // Each field is null-checked because onCreate can return before creating the timer, wake
        // lock or location manager.
        super.onDestroy();
        if (countDownTimer != null)
            countDownTimer.cancel();
        if (wakeLock != null)
            wakeLock.release();
        if (locationManager != null)
            locationManager.removeUpdates(this);
        // Clears the flag that ServiceLauncher.stopGpsService checks before stopping this service.
        AppConfig.setGpsServiceRunning(false);
        LogSync.pushActivityLog(this.getApplicationContext(), "Stopping GPS Location service at " + AppConfig.getCurrentDateTime(), EventNames.killingGpsServiceEvent());
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onLocationChanged(Location location) {

        // GPS fixes above 500 m and network fixes above 2000 m add one to the inaccurate count,
        // and an accurate fix resets it to 0, so it counts consecutive inaccurate fixes: a 2500 m
        // network fix gives 1, a 40 m GPS fix after it gives 0. Only network fixes reach
        // recordLocation, and every fix, accurate or not, reaches handleLocation.
        switch (location.getProvider()) {
            case LocationManager.GPS_PROVIDER:
                if (location.getAccuracy() > 500.0F) {
                    AppConfig.setInaccurateFixCount(AppConfig.getInaccurateFixCount() + 1);
                    LogSync.pushActivityLog(getApplicationContext(), "Location acquired with accuracy " + location.getAccuracy() + " meters from " + location.getProvider(), EventNames.locationNotAccurateEvent());
                } else {
                    AppConfig.setInaccurateFixCount(0);
                }
                break;
            case LocationManager.NETWORK_PROVIDER:
                AppConfig.recordLocation(location);
                if (location.getAccuracy() > 2000.0F) {
                    AppConfig.setInaccurateFixCount(AppConfig.getInaccurateFixCount() + 1);
                    LogSync.pushActivityLog(getApplicationContext(), "Location acquired with accuracy " + location.getAccuracy() + " meters from " + location.getProvider(), EventNames.locationNotAccurateEvent());
                } else {
                    AppConfig.setInaccurateFixCount(0);
                }
                break;

        }


        handleLocation(location);

    }

    /**
     * Provider status changes are ignored; staleness is handled by the timer instead.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification();
        if (intent != null) {
            // locationManager may still be null here when onCreate returned early, hence the
            // lookup below.
            serviceType = (String) ScheduleHelper.getExtra(intent, "type");

            if (serviceType != null && serviceType.equals(PrefKeys.locationRequestForAttendanceKey())) {
                if (locationManager == null)
                    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                requestLocationAndBroadcast(intent, locationManager);
                AppConfig.setGpsServiceRunning(true);
            }

        }

        // The running flag is also set inside the attendance window even without a typed request.
        if (TrackerUtils.isWithinAttendanceWindow()) {
            AppConfig.setGpsServiceRunning(true);
        }

        // The default result is START_STICKY on current targets, so the system may recreate the
        // service with a null intent, which the null check above handles.
        return super.onStartCommand(intent, flags, startId);

    }
}
