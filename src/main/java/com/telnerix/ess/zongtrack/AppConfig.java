/*
 * Static store for the app's settings and state, read and written through one SharedPreferences
 * file once init has set it; init must run first, because every accessor goes through the prefs or
 * appContext field it fills. String getters return "" for a missing key, while int and boolean
 * getters fall back to 0 or false, so callers test for emptiness rather than null except where a
 * getter passes null as its default. The class also holds date helpers for the "yyyy-MM-dd
 * HH:mm:ss" text kept in the stored values, fixed notification channel names and ids, and helpers
 * that open system settings screens.
 */
package com.telnerix.ess.zongtrack;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.telnerix.ess.zongtrack.j.LocationPoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Settings and session, kept in one SharedPreferences file of the application so they outlive the
 * process. Keys starting with SESSION hold the login and the employee's profile, which clearSession
 * removes; the open attendance (ATTENDANCE keys) stays until a check-out closes it. Whether a
 * service or request is running is kept in memory only, since that ends with the process.
 */
public class AppConfig {

    /**
     * Prefix of every key that clearSession removes; a key without it survives a logout.
     */
    private static final String SESSION = "session.";
    /**
     * The open attendance's keys do not start with SESSION, so clearSession leaves them in place.
     */
    private static final String ATTENDANCE = "attendance.";
    /**
     * Pattern of stored datetimes; parse always reads it with Locale.US, so digits and separators
     * read the same whatever the device language.
     */
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /**
     * Application context from init, used for the permission check and the colour lookup, neither
     * of which needs an activity.
     */
    private static Context appContext;
    private static SharedPreferences prefs;

    /**
     * These flags live in memory, so every process start begins with them false whatever ran
     * before.
     */
    private static boolean gpsServiceRunning;
    private static boolean backgroundServiceRunning;
    private static boolean receiverRegistered;
    private static boolean requestInProgress;
    /**
     * Held in memory only: null after a restart until something sets them again.
     */
    private static LocationPoint lastLocationPoint;
    private static LocationPoint pendingLocationPoint;

    public static void init(Context application) {
        appContext = application;
        prefs = application.getSharedPreferences("app_config", Context.MODE_PRIVATE);
    }

    private static String get(String key) {
        // A missing key reads as "", so string getters built on this never return null.
        return prefs.getString(key, "");
    }

    /**
     * A null value removes the key.
     */
    private static void put(String key, Object value) {
        // Picks the typed putter by runtime class: only Integer, Boolean, String or null may be
        // passed, since any other type fails the String cast in the last branch.
        SharedPreferences.Editor editor = prefs.edit();
        if (value instanceof Integer)
            editor.putInt(key, (Integer) value);
        else if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else
            editor.putString(key, (String) value);
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after sees the new value.
        editor.apply();
    }

    // Session

    /**
     * "" before a login and after clearSession. A login stores the key it sent as token_id, and
     * later requests send it again.
     */
    public static String getSessionToken() { return get(SESSION + "token"); }
    /**
     * Logging in stores the device key as the token, so the token equals getDeviceKey until
     * clearSession; logging out stores "", which isLoggedIn reads as logged out.
     */
    public static void setLoggedIn(boolean loggedIn) { put(SESSION + "token", loggedIn ? getDeviceKey() : ""); }
    /**
     * Any non-empty token counts as logged in.
     */
    public static boolean isLoggedIn() { return !getSessionToken().isEmpty(); }
    /**
     * Same test as isLoggedIn.
     */
    public static boolean isTrackingEnabled() { return isLoggedIn(); }

    /**
     * Ends the session and removes the profile, on disk when it returns (callers may exit next). The
     * open attendance, the terms, the saved username and password, the device details and the
     * schedule stay.
     */
    public static void clearSession() {
        // One editor gathers every removal so they are written together.
        SharedPreferences.Editor editor = prefs.edit();
        // Removals go through the editor and take effect only at commit, so the loop walks an
        // unchanged key set.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(SESSION))
                editor.remove(key);
        }
        // commit writes synchronously on the calling thread, unlike the apply used by put.
        editor.commit();
    }

    /**
     * The key has no SESSION prefix, so the same key is reused after a logout and a later login.
     */
    public static void saveToken(String token) { put("push_token", token); }

    /**
     * The push token, sent as token_id at login. Until one arrives (it needs Google Play services)
     * a random id is saved in its place, so each install logs in under its own key.
     */
    public static String getDeviceKey() {
        // The first call with no token stores a random UUID; later calls return that same id until
        // saveToken stores another.
        if (get("push_token").isEmpty())
            saveToken(UUID.randomUUID().toString());
        // Read back from prefs; apply has already updated memory, so this returns the id just
        // saved.
        return get("push_token");
    }

    public static void setUsername(String username) { put("username", username); }
    public static String getSavedUsername() { return get("username"); }
    public static void setPassword(String password) { put("password", password); }
    public static String getSavedPassword() { return get("password"); }

    public static void setTermsAccepted(boolean accepted) { put("terms_accepted", accepted); }
    /**
     * false until setTermsAccepted(true) has been stored.
     */
    public static boolean isTermsAccepted() { return prefs.getBoolean("terms_accepted", false); }
    public static void setTermsAcceptedDate(String datetime) { put("terms_accepted_date", datetime); }
    public static String getTermsAcceptedDate() { return get("terms_accepted_date"); }
    public static void setTermsMessage(String message) { put("terms_message", message); }
    public static String getTermsMessage() { return get("terms_message"); }

    // Employee profile, from the login answer

    public static void setEmployeeId(String id) { put(SESSION + "employee_id", id); }
    /**
     * Profile getters return "" before the login answer is stored and again after clearSession.
     */
    public static String getEmployeeId() { return get(SESSION + "employee_id"); }
    public static void setEmployeeName(String name) { put(SESSION + "employee_name", name); }
    public static String getEmployeeName() { return get(SESSION + "employee_name"); }
    /**
     * Writes SESSION + "username", a different key from setUsername: this profile copy is cleared
     * at logout, while the saved username stays.
     */
    public static void setEmployeeUsername(String username) { put(SESSION + "username", username); }
    public static String getUsername() { return get(SESSION + "username"); }
    public static void setEmail(String email) { put(SESSION + "email", email); }
    public static String getEmail() { return get(SESSION + "email"); }
    public static void setDepartmentId(String id) { put(SESSION + "department_id", id); }
    public static String getDepartmentId() { return get(SESSION + "department_id"); }
    public static void setEmployeeNumber(String number) { put(SESSION + "employee_number", number); }
    public static String getEmployeeNumber() { return get(SESSION + "employee_number"); }
    public static void setEmployeeFirstLogin(String datetime) { put(SESSION + "first_login", datetime); }
    public static String getFirstLogin() { return get(SESSION + "first_login"); }
    public static void setAttendanceEnabled(boolean enabled) { put(SESSION + "attendance_enabled", enabled); }
    /**
     * false both before login and after clearSession, because the key carries the SESSION prefix.
     */
    public static boolean isAttendanceEnabled() { return prefs.getBoolean(SESSION + "attendance_enabled", false); }

    // Device

    public static void setDeviceId(String id) { put("android_id", id); }
    public static String getDeviceId() { return get("android_id"); }
    public static void setImei(String imei) { put("imei", imei); }
    public static String getImei() { return get("imei"); }
    public static void setDeviceModel(String model) { put("device_model", model); }
    public static String getDeviceModel() { return get("device_model"); }
    public static void setDeviceManufacturer(String manufacturer) { put("device_manufacturer", manufacturer); }
    /**
     * Joins manufacturer and model with a space, so with neither stored the result is a single
     * space.
     */
    public static String getDevice() { return get("device_manufacturer") + " " + getDeviceModel(); }
    public static String getAppVersion() { return EventNames.versionName(); }

    // Tracking schedule: start and stop time of the working day

    public static void setStartHour(int hour) { put(PrefKeys.startHourKey(), hour); }
    public static void setStartMinute(int minute) { put(PrefKeys.startMinuteKey(), minute); }
    public static void setEndHour(int hour) { put(PrefKeys.endHourKey(), hour); }
    public static void setEndMinute(int minute) { put(PrefKeys.endMinuteKey(), minute); }
    /**
     * Passing null removes the key, so the matching getter falls back to 0.
     */
    public static void clearStartHour() { put(PrefKeys.startHourKey(), null); }
    public static void clearStartMinute() { put(PrefKeys.startMinuteKey(), null); }
    public static void clearEndHour() { put(PrefKeys.endHourKey(), null); }
    public static void clearEndMinute() { put(PrefKeys.endMinuteKey(), null); }
    /**
     * An unset schedule reads as 0, so getTrackingTime shows "00:00 - 00:00".
     */
    public static int getStartHour() { return prefs.getInt(PrefKeys.startHourKey(), 0); }
    public static int getStartMinute() { return prefs.getInt(PrefKeys.startMinuteKey(), 0); }
    public static int getStopHour() { return prefs.getInt(PrefKeys.endHourKey(), 0); }
    public static int getStopMinute() { return prefs.getInt(PrefKeys.endMinuteKey(), 0); }
    /**
     * Today's date at the stored start time; with nothing stored this is today's midnight.
     */
    public static Date attendanceStartTime() { return todayAt(getStartHour(), getStartMinute()); }
    public static Date attendanceEndTime() { return todayAt(getStopHour(), getStopMinute()); }

    /**
     * For example "09:00 - 17:30".
     */
    public static String getTrackingTime() {
        // %02d pads single digits, so hour 9 and minute 0 print as "09:00"; Locale.US keeps the
        // digits ASCII.
        return String.format(Locale.US, "%02d:%02d - %02d:%02d", getStartHour(), getStartMinute(), getStopHour(), getStopMinute());
    }

    /**
     * The setters store in the background; this waits until the stored values are on disk.
     */
    public static void saveSchedule(Context context) {
        // The edit holds no changes of its own; only the wait made by its commit matters.
        prefs.edit().commit();
    }

    /**
     * Fixed at ten minutes; no stored value changes it.
     */
    public static int getTrackingIntervalMinutes() { return 10; }
    /** The hour of the latest minute tick. Kept apart from the start hour. */
    public static void setCurrentHour(int hour) { put("tick_hour", hour); }

    // Attendance

    public static void setCheckedIn(boolean checkedIn) { put(ATTENDANCE + "checked_in", checkedIn); }
    /**
     * false when no attendance is open, including on a first run.
     */
    public static boolean isCheckedIn() { return prefs.getBoolean(ATTENDANCE + "checked_in", false); }
    public static void setAttendanceId(int id) { put(ATTENDANCE + "attendance_id", id); }
    /**
     * 0 means no attendance id has been stored.
     */
    public static int getAttendanceId() { return prefs.getInt(ATTENDANCE + "attendance_id", 0); }
    public static void setGeofenceId(int id) { put(ATTENDANCE + "geofence_id", id); }
    public static int getGeofenceId() { return prefs.getInt(ATTENDANCE + "geofence_id", 0); }
    public static void setGeofenceTitle(String title) { put(ATTENDANCE + "geofence_title", title); }
    public static String getGeofenceTitle() { return get(ATTENDANCE + "geofence_title"); }
    public static void setAttendanceDatetime(String datetime) { put(ATTENDANCE + "attendance_datetime", datetime); }
    /** null while checked out. */
    public static String getCheckInDatetime() { return prefs.getString(ATTENDANCE + "attendance_datetime", null); }
    /**
     * The text must be in the DATE_TIME pattern, because calendarOf passes the parsed Date
     * straight to Calendar.setTime; "2020-02-07 15:05:09" gives 15 in the device's time zone.
     */
    public static int getCheckInHour(String datetime) { return calendarOf(datetime).get(Calendar.HOUR_OF_DAY); }
    /**
     * Same rule as getCheckInHour: "2020-02-07 15:05:09" gives 5.
     */
    public static int getCheckInMinute(String datetime) { return calendarOf(datetime).get(Calendar.MINUTE); }
    /**
     * Kept in memory, so a request marked in progress is forgotten if the process ends.
     */
    public static void setRequestInProgress(boolean inProgress) { requestInProgress = inProgress; }
    public static boolean isRequestInProgress() { return requestInProgress; }

    /**
     * "evening" becomes "Evening", "check_out" becomes "Check out".
     */
    public static String toDisplayLabel(String type) {
        // Only the first letter is upper-cased, and every underscore becomes a space; an empty
        // type is returned unchanged because substring(0, 1) would throw on it.
        return type.isEmpty() ? type : type.substring(0, 1).toUpperCase(Locale.US) + type.substring(1).replace('_', ' ');
    }

    // Services and flags

    public static void setGpsServiceRunning(boolean active) { gpsServiceRunning = active; }
    public static boolean isGpsServiceRunning() { return gpsServiceRunning; }
    public static void setBackgroundServiceRunning(boolean running) { backgroundServiceRunning = running; }
    /**
     * Reports the in-memory flag set by setBackgroundServiceRunning, not a stored preference.
     */
    public static boolean isAppBackgroundServiceEnabled() { return backgroundServiceRunning; }
    public static void setReceiverRegistered(boolean registered) { receiverRegistered = registered; }
    public static boolean isReceiverRegistered() { return receiverRegistered; }
    public static void setLocationEnabled(boolean enabled) { put("location_enabled", enabled); }
    /**
     * Stored on disk, so unlike the service flags it outlives the process.
     */
    public static void setDayStartPending(boolean pending) { put("day_start_pending", pending); }
    public static boolean isDayStartPending() { return prefs.getBoolean("day_start_pending", false); }
    public static void setDayStarted(boolean started) { put("day_started", started); }
    public static void setAutoStartEnabled(boolean enabled) { put("auto_start_enabled", enabled); }
    public static boolean isAutoStartEnabled() { return prefs.getBoolean("auto_start_enabled", false); }

    /**
     * True once the location permission the home screens ask for is granted.
     */
    public static boolean isLocationPermissionGranted() {
        // Checks fine location only, so a device that granted only coarse location gets false.
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // Last location fix

    public static void recordLocation(Location location) {
        // SharedPreferences has no double type, so the coordinates are stored as their raw long
        // bits, which turn back into the exact same double; a float would lose precision.
        prefs.edit()
                .putLong("latitude", Double.doubleToRawLongBits(location.getLatitude()))
                .putLong("longitude", Double.doubleToRawLongBits(location.getLongitude()))
                .putFloat("accuracy", location.getAccuracy())
                .putString("provider", location.getProvider())
                .apply();
    }

    /** Raw bits of the latitude, for Double.longBitsToDouble. */
    public static long getLatitudeBits() { return prefs.getLong("latitude", 0); }
    /**
     * 0 bits decode to 0.0, so before any fix both coordinates read as 0.0.
     */
    public static long getLongitudeBits() { return prefs.getLong("longitude", 0); }
    /**
     * Accuracy keeps the float precision that Location returns.
     */
    public static float getAccuracy() { return prefs.getFloat("accuracy", 0); }
    /**
     * The provider name as Location reported it, or "" before a fix.
     */
    public static String getProvider() { return get("provider"); }
    /**
     * The pending and last points are memory-only, unlike the stored coordinates above.
     */
    public static void setPendingLocationPoint(LocationPoint point) { pendingLocationPoint = point; }
    public static LocationPoint getPendingLocationPoint() { return pendingLocationPoint; }
    public static void setLastLocationPoint(LocationPoint point) { lastLocationPoint = point; }
    public static LocationPoint getLastLocationPoint() { return lastLocationPoint; }
    /** Date.toString() text, read back with parseDate; null before the first fix. */
    public static void setLastFixTimestamp(String timestamp) { put("last_fix_time", timestamp); }
    /**
     * Default null, unlike get, so a caller can tell that no fix has been taken.
     */
    public static String getLastFixTimestamp() { return prefs.getString("last_fix_time", null); }
    public static void setInaccurateFixCount(int count) { put("inaccurate_fix_count", count); }
    /**
     * 0 until a count has been stored.
     */
    public static int getInaccurateFixCount() { return prefs.getInt("inaccurate_fix_count", 0); }

    /**
     * Four decimal places, about 11 m of latitude: 31.520369 shows as 31.5204.
     */
    public static double round(double value) {
        // Math.round takes the nearest long: 74.358746 becomes 743587.46, rounds to 743587, and
        // comes back as 74.3587.
        return Math.round(value * 10000.0) / 10000.0;
    }

    // Date and time, as "yyyy-MM-dd HH:mm:ss" unless said otherwise

    public static String getCurrentDateTime() { return TrackerUtils.getCurrentTimestamp(); }
    /**
     * Cuts the current timestamp down to its date through extractDate, which reads only DATE_TIME
     * text.
     */
    public static String getCurrentDate() { return extractDate(getCurrentDateTime()); }

    /**
     * "2020-02-07 15:05:09" gives "2020-02-07".
     */
    public static String extractDate(String datetime) {
        // The text must match DATE_TIME: it is parsed with the full pattern, then only the date
        // fields are formatted.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parse(DATE_TIME, datetime));
    }

    /**
     * "2020-02-07 15:05:09" shows as "07 Feb 2020, 03:05 PM". Text in another form is returned as
     * it is.
     */
    public static String formatDateTime(String datetime) {
        Date date = parse(DATE_TIME, datetime);
        // The output uses the device locale for month names and AM/PM, while parsing stays in
        // Locale.US.
        return date == null ? datetime : new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(date);
    }

    /**
     * Reads Date.toString() text, such as "Fri Feb 07 15:05:09 GMT 2020"; null if it is not in
     * that form.
     */
    public static Date parseDate(String text) {
        // Read in Locale.US, so English day and month names parse whatever the device language.
        return parse("EEE MMM dd HH:mm:ss zzz yyyy", text);
    }

    public static double getMinutesBetween(Date from, Date to) {
        // Signed: the result is negative when to is before from, and a 90-second gap gives 1.5.
        return (to.getTime() - from.getTime()) / 60000.0;
    }

    /**
     * Whole minutes from earlier to later.
     */
    public static long minutesBetween(String later, String earlier) {
        // Later comes first in the arguments; the cast truncates toward zero, so 5 min 59 s gives
        // 5 and -90 s gives -1.
        return (long) getMinutesBetween(parse(DATE_TIME, earlier), parse(DATE_TIME, later));
    }

    /**
     * null when the text is null or not in the pattern.
     */
    private static Date parse(String pattern, String text) {
        // Each call builds its own SimpleDateFormat, because an instance is not safe to share
        // between threads.
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (Exception e) {
            // Catching Exception covers both ParseException and the NullPointerException raised
            // for null text.
            return null;
        }
    }

    private static Calendar calendarOf(String datetime) {
        // getInstance starts at the current time in the default zone; setTime then replaces that
        // instant.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parse(DATE_TIME, datetime));
        return calendar;
    }

    /**
     * Keeps today's date and the default time zone and replaces only the time fields, so 9 and 30
     * give today at 09:30:00.000.
     */
    private static Date todayAt(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient by default, so an hour of 24 rolls over to tomorrow's midnight
        // instead of failing.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    // Notifications

    public static String getAppTitle() { return "Field Tracker"; }
    public static String notificationTitle() { return getAppTitle(); }
    public static String notificationChannelId() { return "alerts"; }
    public static String notificationChannelName() { return "Alerts"; }
    public static String notificationChannelDescription() { return "Device events, schedule and attendance notices"; }
    public static String attendanceChannelId() { return "attendance"; }
    /**
     * Each channel id names a separate channel, so the user can silence one kind of notification
     * without the others.
     */
    public static String getNotificationChannelId() { return "gps_service"; }
    public static String getNotificationChannelName() { return "Location service"; }
    public static String getNotificationChannelDescription() { return "Shown while the location service runs"; }
    public static String getChannelId() { return "background_service"; }
    public static String getChannelName() { return "Background service"; }
    public static String getChannelDescription() { return "Shown while the background service runs"; }
    /**
     * Reads through appContext, so init must have run.
     */
    public static int getNotificationColor() { return ContextCompat.getColor(appContext, R.color.colorPrimary); }
    /**
     * Ids 1 to 7 are all distinct, so posting or cancelling one kind of notification never
     * replaces another.
     */
    public static int getNotificationId() { return 1; }
    public static int getForegroundNotificationId() { return 2; }
    public static int gpsNotificationId() { return 3; }
    public static int getAirplaneNotificationId() { return 4; }
    public static int getBootNotificationId() { return 5; }
    public static int getPushNotificationId() { return 6; }
    public static int mockLocationNotificationId() { return 7; }
    public static int alarmRequestCode() { return 100; }
    /** The extra that opens the login screen with the mock location dialog. */
    public static String loginExtraKey() { return "mock_location"; }

    // System settings screens

    public static void openGpsSettings(Context context) {
        // Started without FLAG_ACTIVITY_NEW_TASK, so context should be an Activity.
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Opens the first auto-start screen this device has, else the app's details screen.
     */
    public static void openAutoStartSettings(Context context) {
        // Walks the list in order and stops at the first screen that resolves, so at most one
        // screen opens.
        for (Intent intent : getAutoStartIntents()) {
            // resolveActivity returns null when no installed app has that component, so
            // startActivity is only called for one that exists.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                context.startActivity(intent);
                return;
            }
        }
        // Fallback when none of the listed screens exists: the app's own details page, named by a
        // package: URI.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName())));
    }

    /**
     * Vendors' auto-start and battery screens, tried in this order.
     */
    public static Intent[] getAutoStartIntents() {
        // One package appears twice with two different activity classes, and the earlier entry
        // wins when both resolve.
        return new Intent[]{
                componentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
                componentIntent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
                componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
                componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
                componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
                componentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
                componentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
                componentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
                componentIntent("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
                componentIntent("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity")
        };
    }

    private static Intent componentIntent(String packageName, String className) {
        // An explicit component with no action, so it resolves only where that exact activity
        // class is installed.
        return new Intent().setComponent(new ComponentName(packageName, className));
    }

    /**
     * context must be an Activity to show a dialog; it is final so the anonymous listener can
     * capture it.
     */
    public static void showGpsDisabledDialog(final Context context) {
        // The dialog has only a positive button; back or a tap outside still closes it and leaves
        // GPS as it was.
        new AlertDialog.Builder(context)
                .setTitle("GPS is off")
                .setMessage("Please turn on GPS so that your location can be tracked.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openGpsSettings(context);
                    }
                })
                .show();
    }

    /**
     * The device's location mode, read from Settings.Secure.LOCATION_MODE (0 to 3).
     */
    public static String getLocationMode(Context context) {
        // LOCATION_MODE_OFF (0) is the default when the setting is missing; the value indexes the
        // array below, so 3 gives "High accuracy".
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        return new String[]{"Off", "Device only", "Battery saving", "High accuracy"}[mode];
    }
}
