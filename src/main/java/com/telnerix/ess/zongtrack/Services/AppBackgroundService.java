/*
 * Runs as a foreground service that holds a partial wake lock and drives tracking from a time tick
 * that arrives once a minute. On creation it posts the ongoing notification, takes the wake lock
 * and registers the shared connectivity receiver. It also registers one TIME_TICK receiver that
 * starts or stops the GPS service around the attendance window and pushes pending logs and
 * locations when a sync is due. The scheduler receiver is stored in TrackerUtils, so a re-created
 * service reuses it instead of registering another. AppConfig's background-running flag is set on
 * create and cleared on destroy.
 */
package com.telnerix.ess.zongtrack.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.telnerix.ess.zongtrack.ActivityHomeStart;
import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.R;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.k.LogSync;

import java.util.Calendar;

public class AppBackgroundService extends Service {
    /**
     * The lock is taken in onCreate with no timeout and released in onDestroy, so the CPU stays
     * awake for the whole life of the service.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Creates the notification channel on Android O and later, where a notification needs one. It
     * then posts the ongoing notification and moves the service to the foreground under the same
     * id. Because both onCreate and onStartCommand call it, reusing the id updates one
     * notification instead of adding more.
     */
    private void showForegroundNotification() {
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    AppConfig.getChannelId(),
                    AppConfig.getChannelName(),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            mChannel.setDescription(AppConfig.getChannelDescription());
            mNotificationManager.createNotificationChannel(mChannel);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, ActivityHomeStart.class),
                1
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, AppConfig.getChannelId());
        builder.setSmallIcon(R.mipmap.application_image_round);
        builder.setContentTitle(AppConfig.getAppTitle());
        builder.setContentText("Zong Track offline push service");
        builder.setColor(0);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText("Zong Track offline push service");
        builder.setStyle(bigTextStyle);

        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(contentIntent);

        mNotificationManager.notify(AppConfig.getForegroundNotificationId(), builder.build());
        startForeground(AppConfig.getForegroundNotificationId(), builder.build());
    }

    /**
     * Starts the GPS service only inside the attendance window; outside it, clears the running
     * flag without stopping anything.
     */
    private void startTrackingIfEnabled() {
        if(TrackerUtils.isWithinAttendanceWindow()) {
            ServiceLauncher.startGpsService(getApplicationContext());
        } else {
            AppConfig.setGpsServiceRunning(false);
        }
    }

    private void stopTracking() {
        ServiceLauncher.stopGpsService(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only by start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, EventNames.wakeLockTag());
        wakeLock.acquire();
        // From Android N on, CONNECTIVITY_CHANGE is not delivered to manifest receivers, so it is
        // registered at runtime, once, until logout unregisters it.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M && !AppConfig.isReceiverRegistered()) {
            getApplicationContext().registerReceiver(TrackerUtils.getInternetReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            AppConfig.setReceiverRegistered(true);
        }
        // This check keeps a single TIME_TICK receiver across service restarts: a later instance
        // finds the stored receiver and skips registration.
        if (TrackerUtils.getSchedulerReceiver() == null) {
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The stored hour and the window check are refreshed on every tick, which is
                    // once a minute.
                    AppConfig.setCurrentHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                    if(TrackerUtils.isWithinAttendanceWindow()) {
                        if (!AppConfig.isGpsServiceRunning()) {
                            startTrackingIfEnabled();
                        }
                        // A pending day start becomes started on the first tick inside the window,
                        // and only once, because the pending flag is cleared.
                        if (AppConfig.isDayStartPending()) {
                            AppConfig.setDayStartPending(false);
                            AppConfig.setDayStarted(true);
                        }
                    } else {
                        if (AppConfig.isGpsServiceRunning()) {
                            stopTracking();
                        }
                    }
                    // The sync decision is made on every tick whatever the window, so pending logs
                    // and locations can be pushed outside tracking hours too.
                    if(TrackerUtils.shouldSyncLogs(getApplicationContext())) {
                        LogSync.pushPendingLogs(getApplicationContext());
                        LogSync.pushPendingLocations(getApplicationContext());
                    }
                }
            };

            // When logged out, nothing is registered or stored, so a later onCreate tries again.
            // The running flag below is set either way.
            if (AppConfig.isLoggedIn()) {
                // TIME_TICK reaches only receivers registered at runtime, so it is registered on
                // the application context, which outlives the service.
                getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_TIME_TICK));
                TrackerUtils.setSchedulerReceiver(receiver);
            }
        }
        AppConfig.setBackgroundServiceRunning(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the lock taken in onCreate; the receivers registered on the application context
        // are not unregistered here.
        wakeLock.release();
        AppConfig.setBackgroundServiceRunning(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command posts the foreground notification again, and the base class result
        // asks the system to re-create the service if it is killed.
        showForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }
}
