/*
 * Fixed strings for preference keys, two stored shift values, an intent extra key and a broadcast
 * action. Each method returns the same literal on every call. Renaming one changes where data is
 * written and read, and values saved under the old text stay behind unread.
 */
package com.telnerix.ess.zongtrack;

   public class PrefKeys {

   public static String endHourKey() {
       return "end_hour";
   }

   public static String endMinuteKey() {
       return "end_minute";
   }

   public static String startHourKey() {
       return "start_hour";
   }

   public static String startMinuteKey() {
       return "start_minute";
   }

   public static String attendanceStatusKey() {
       return "attendance_status";
   }

   public static String locationAccuracyKey() {
       return "location_accuracy";
   }

   public static String locationForInOrOutKey() {
       return "location_for_in_or_out";
   }

   public static String locationLatitudeKey() {
       return "location_latitude";
   }

   public static String locationLongitudeKey() {
       return "location_longitude";
   }

   public static String locationProviderKey() {
       return "location_provider";
   }

   public static String locationRequestForAttendanceKey() {
       return "location_request_for_attendance";
   }

   /**
    * Returned by TrackerUtils.getShiftType, together with nightValue, to name the shift from the
    * start and stop times.
    */
   public static String eveningValue() {
       return "evening";
   }

   public static String nightValue() {
       return "night";
   }

   public static String schedulerBroadcastAction() {
       return "SCHEDULER_BROADCAST";
   }

   public static String settingsExtraKey() {
       return "settings";
   }

   public static String typeKey() {
       return "type";
   }
}
