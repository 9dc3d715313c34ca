package com.telnerix.ess.zongtrack;

/**
 * Labels passed as the event name when activity logs are pushed, for example on mock location or a
 * denied permission. The text is passed as given, so editing one changes the name recorded for new
 * entries. The few that are not events say so in their names: the version, the app type and name,
 * a notice title and the wake lock tag.
 */
public class EventNames {

    public static String airplaneModeOffEvent() {
        return "AIRPLANE MODE OFF";
    }

    public static String airplaneModeOnEvent() {
        return "AIRPLANE MODE ON";
    }

    static String autoLogoutEvent() {
        return "AUTO LOGOUT";
    }

    public static String appName() {
        return "FIELD APP";
    }

    public static String alertTitle() {
        return "ALERT";
    }

    static String appType() {
        return "PUBLIC";
    }

    static String termsAcceptedEvent() {
        return "TERMS & CONDITIONS ACCEPTED";
    }

    /**
     * Begins with the same number that versionCode returns. Keep the two in step when bumping the
     * version.
     */
    static String versionName() {
        return "9_2020.02.07";
    }

    static int versionCode() { return 9; }

    public static String attendanceEvent() {
        return "ATTENDANCE";
    }

    public static String dateChangedEvent() {
        return "DATE CHANGED";
    }

    public static String gpsOffEvent() {
        return "GPS OFF";
    }

    public static String gpsOnEvent() {
        return "GPS ON";
    }

    public static String internetOffEvent() {
        return "INTERNET OFF";
    }

    public static String internetOnEvent() {
        return "INTERNET ON";
    }

    public static String locationNotAccurateEvent() {
        return "LOCATION NOT ACCURATE";
    }

    static String locationPermissionDeniedEvent() {
        return "LOCATION PERMISSION DENIED";
    }

    static String locationPermissionGrantedEvent() {
        return "LOCATION PERMISSION GRANTED";
    }

    static String mobileLoginEvent() {
        return "MOBILE LOGIN";
    }

    public static String mobileLogoutEvent() {
        return "MOBILE LOGOUT";
    }

    public static String attemptingLogoutEvent() {
        return "ATTEMPTING LOGOUT";
    }

    public static String mockLocationDetectedEvent() {
        return "MOCK LOCATION DETECTED";
    }

    public static String phoneSwitchedOnEvent() {
        return "PHONE SWITCHED ON";
    }

    public static String scheduleUpdateEvent() {
        return "SCHEDULE UPDATE";
    }

    public static String killingGpsServiceEvent() {
        return "KILLING GPS SERVICE";
    }

    public static String wakeLockTag() {
        return "WAKE LOCK";
    }
}
