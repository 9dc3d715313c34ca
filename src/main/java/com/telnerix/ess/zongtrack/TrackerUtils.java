/*
 * Static helpers for tracking: a timestamp string, network, GPS, battery and permission checks,
 * two kinds of notification, mock location handling, shift type and the two daily attendance
 * alarms. Several checks act beyond their result: a failed permission check pushes an activity
 * log, a disabled GPS posts a notification, and detected mock location ends the session. Two
 * static fields hold shared state: a scheduler receiver set by callers and one InternetReceiver
 * for the whole process. Most settings come from AppConfig.
 */
package com.telnerix.ess.zongtrack;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.telnerix.ess.zongtrack.Receivers.AlarmReceiverOffTime;
import com.telnerix.ess.zongtrack.Receivers.AlarmReceiverOnTime;
import com.telnerix.ess.zongtrack.Receivers.InternetReceiver;
import com.telnerix.ess.zongtrack.Services.ServiceLauncher;
import com.telnerix.ess.zongtrack.k.LogSync;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TrackerUtils {

    /**
     * Null until setSchedulerReceiver is called; getSchedulerReceiver hands back whatever was last
     * set, and nothing here registers it.
     */
    private static BroadcastReceiver schedulerReceiver;
    /**
     * Created once with the class, so the receiver registered elsewhere and the one SessionHandler
     * unregisters are the same object, which unregisterReceiver requires.
     */
    private static final InternetReceiver internetReceiver = new InternetReceiver();

    public static String getCurrentTimestamp() {
        Calendar calendar = Calendar.getInstance();
        // Uses the default locale and time zone with 24-hour, zero-padded fields, so 9:05:03 in
        // the evening appears as 21:05:03 after the date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(calendar.getTime());
    }

    public static void setSchedulerReceiver(BroadcastReceiver schedulerReceiver) {
        TrackerUtils.schedulerReceiver = schedulerReceiver;
    }

    /**
     * Tapping opens the login screen. id is both the pending intent request code and the
     * notification id, so a later call with the same id replaces the earlier notification and its
     * tap action.
     */
    public static void showNotification(Context context, String title, String msg, int id) {
        Intent intent = new Intent(context, ActivityLogin.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once. CLEAR_TOP closes activities
        // above an existing login screen in the task.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
                intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

// Notification Channels are required for Android notifications with Android API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                    AppConfig.notificationChannelId(),
                    AppConfig.notificationChannelName(),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(AppConfig.notificationChannelDescription());
            // Creating a channel whose id already exists keeps its settings, such as importance,
            // and only updates the name and description. Repeating this for each notification
            // therefore does not reset user changes.
            mNotifyMgr.createNotificationChannel(channel);
        }

        // Auto-cancel removes the notification when it is tapped, and the big-text style lets a
        // message longer than one line be expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConfig.notificationChannelId())
                .setSmallIcon(R.mipmap.application_image_round)
                .setContentTitle(AppConfig.notificationTitle())
                .setContentText(msg)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        mNotifyMgr.notify(id, builder.build());
    }

    /**
     * Returns true only when both location permissions are held and tracking is enabled. The
     * location-enabled flag is set true in that case and false when a permission is missing. With
     * permission granted but tracking off, the flag is left as it was. A missing permission also
     * pushes a denial log through checkLocationPermission.
     */
    public static boolean checkLocationAndTracking(Context context) {

        if (checkLocationPermission(context)) {
            if (AppConfig.isTrackingEnabled()) {
                AppConfig.setLocationEnabled(true);
                return true;
            }
            return false;
        } else {
            AppConfig.setLocationEnabled(false);
            return false;
        }
    }

    public static boolean isTrackingEnabled() {
        return AppConfig.isTrackingEnabled();
    }

    /**
     * Pending logs and locations are due whenever the device is online. Each push then sends up
     * to ten rows not yet uploaded.
     */
    public static boolean shouldSyncLogs(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * Battery charge in percent, as BatteryManager reports it.
     */
    public static int getBatteryLevel(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Shows a snackbar on the view only when offline; the result always matches
     * isNetworkConnected.
     */
    public static boolean checkInternetWithMessage(Context context, View view) {

        if (isNetworkConnected(context) == false) {
            ScheduleHelper.showSnackbar(view, "Please check your internet connection");
            return false;
        } else {
            return true;
        }
    }

    public static InternetReceiver getInternetReceiver() {
        return internetReceiver;
    }

    public static void showAttendanceNotification(Context context, String title, String msg, int id) {

        ScheduleHelper.logMessage("Building Notification");

        Intent notificationIntent = new Intent(context, ActivityHomeStart.class);
        // Tapping opens the home start screen; every call uses request code 0 and so shares the
        // same pending intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification Channels are required for Android notifications with Android API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Uses the attendance channel id, separate from showNotification's channel but with
            // the same name and description.
            NotificationChannel channel = new NotificationChannel(
                    AppConfig.attendanceChannelId(),
                    AppConfig.notificationChannelName(),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(AppConfig.notificationChannelDescription());
            mNotifyMgr.createNotificationChannel(channel);
        }

        // Unlike showNotification, the given title is used and auto-cancel is off, so tapping
        // leaves the notification in place.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, AppConfig.attendanceChannelId())
                .setSmallIcon(R.mipmap.application_image_round)
                .setContentTitle(title)
                .setContentText(msg)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setAutoCancel(false)
                .setContentIntent(pendingIntent);

        mNotifyMgr.notify(id, builder.build());
    }

    public static boolean isNetworkConnected(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only Wi-Fi and mobile data count, so a device connected solely through another
        // transport, such as Ethernet, is reported offline.
        final NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // A device may lack a Wi-Fi or mobile interface, in which case its info is null
        return (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected());
    }

    public static BroadcastReceiver getSchedulerReceiver() {
        return schedulerReceiver;
    }

    public static boolean checkLocationPermission(Context context) {

        // Both fine and coarse location must be granted; holding just one counts as denied.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            // Pushed on every failing call, so repeated checks while permission is missing each
            // add a log entry.
            LogSync.pushActivityLog(context, "Location permission denied at " + AppConfig.getCurrentDateTime(), EventNames.locationPermissionDeniedEvent());
            return false;
        }
    }

    /**
     * Does nothing unless mock location is on. Then it notifies, logs, clears the session, stops
     * only the GPS service and opens login with the login extra set to true.
     */
    static void handleMockLocation(final Context context) {

        if (TrackerUtils.isMockLocationEnabled(context)) {

            showNotification(context, EventNames.appName(), "Turn Mock Location off from your settings", AppConfig.mockLocationNotificationId());
            LogSync.pushActivityLog(context, "Mock location detected at " + AppConfig.getCurrentDateTime(), EventNames.mockLocationDetectedEvent());
            AppConfig.clearSession();
            ServiceLauncher.stopGpsService(context);
            Intent intent = new Intent(context.getApplicationContext(), ActivityLogin.class);
            intent.putExtra(AppConfig.loginExtraKey(), true);
            context.startActivity(intent);
        }
    }

    public static boolean isWithinAttendanceWindow() {
        // Both ends are inclusive, and the current time is read separately for each comparison.
        return Calendar.getInstance().getTime().compareTo(AppConfig.attendanceStartTime()) >= 0
                && Calendar.getInstance().getTime().compareTo(AppConfig.attendanceEndTime()) <= 0;
    }

    /**
     * Compares the start time with the stop time. With a stop time of 18:30, a start of 17:50 or
     * 18:10 gives evening, 18:45 or 19:05 gives night, and exactly 18:30 returns null.
     */
    public static String getShiftType() {

        // Equal hours are decided by minutes; otherwise hours alone decide. So a start of 17:59
        // against a stop of 18:00 is evening, while 19:00 against 18:59 is night.
        if (AppConfig.getStartHour() == AppConfig.getStopHour() && AppConfig.getStartMinute() < AppConfig.getStopMinute()) {
            return PrefKeys.eveningValue();
        } else if (AppConfig.getStartHour() == AppConfig.getStopHour() && AppConfig.getStartMinute() > AppConfig.getStopMinute()) {
            return PrefKeys.nightValue();
        } else if (AppConfig.getStartHour() < AppConfig.getStopHour()) {
            // evening
            return PrefKeys.eveningValue();
        } else if (AppConfig.getStartHour() > AppConfig.getStopHour()) {
            // night
            return PrefKeys.nightValue();
        } else {
            return null;
        }
    }

    public static boolean checkGpsEnabled(Context context) {

        LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The notification uses a fixed id, so each failing call replaces the earlier GPS notice
        // rather than adding another.
        boolean isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!isGPSEnabled) {
            TrackerUtils.showNotification(context, AppConfig.notificationTitle(), "Please turn on your mobile GPS", AppConfig.gpsNotificationId());
        }

        return isGPSEnabled;
    }

    public static boolean isMockLocationEnabled(Context context) {
        // Any stored value other than "0" counts as mock location enabled; an unset one does not.
        String mockLocation = Settings.Secure.getString(context.getContentResolver(), "mock_location");
        return mockLocation != null && !mockLocation.equals("0");
    }

    /**
     * Sets two daily alarms on today's date: on-time at the start time and off-time at the stop
     * time. Seconds and milliseconds are kept from now. If that moment has
     * already passed today, the alarm fires right away and then repeats.
     */
    public static void scheduleAttendanceAlarms(Context context) {

        // Logs the configured start and stop times unpadded, so nine o'clock shows as 9 : 0.
        ScheduleHelper.logMessage(AppConfig.getStartHour() + " : " + AppConfig.getStartMinute());
        ScheduleHelper.logMessage(AppConfig.getStopHour() + " : " + AppConfig.getStopMinute());

        Intent onTimeIntent = new Intent(context, AlarmReceiverOnTime.class);

        // Both alarms use the same request code, but their intents name different receivers, so
        // they are separate pending intents. Calling this again replaces each alarm instead of
        // adding a second one.
        PendingIntent onTimePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                AppConfig.alarmRequestCode(),
                onTimeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar onTimeCalender = Calendar.getInstance();

        onTimeCalender.setTimeInMillis(System.currentTimeMillis());

        onTimeCalender.set(Calendar.HOUR_OF_DAY, AppConfig.getStartHour());
        onTimeCalender.set(Calendar.MINUTE, AppConfig.getStartMinute());


        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The interval is 86,400,000 ms, one day. Since API 19, repeating alarms are inexact, so
        // delivery can drift from the set minute.
        manager.setRepeating(AlarmManager.RTC_WAKEUP, onTimeCalender.getTimeInMillis(), 24 * 60 * 60 * 1000, onTimePendingIntent);


        Intent offTimeIntent = new Intent(context, AlarmReceiverOffTime.class);

        PendingIntent offTimePendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(),
                AppConfig.alarmRequestCode(),
                offTimeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar offTimeCalender = Calendar.getInstance();

        offTimeCalender.setTimeInMillis(System.currentTimeMillis());

        offTimeCalender.set(Calendar.HOUR_OF_DAY, AppConfig.getStopHour());
        offTimeCalender.set(Calendar.MINUTE, AppConfig.getStopMinute());


        AlarmManager offTimeManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Same daily interval and inexact timing as the on-time alarm, here firing
        // AlarmReceiverOffTime at the stop time.
        offTimeManager.setRepeating(AlarmManager.RTC_WAKEUP, offTimeCalender.getTimeInMillis(), 24 * 60 * 60 * 1000, offTimePendingIntent);
    }
}
