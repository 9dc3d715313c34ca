/*
 * Handles Firebase push messages by switching on the data field "type". A schedule message parses
 * four time fields, stores them in AppConfig, logs the change, reschedules attendance alarms and
 * saves the schedule; it then shows the notification and broadcasts the new values. An attendance
 * message turns the attendance feature on or off. A message whose type is "default" only shows the
 * notification, and other types do nothing. A NullPointerException anywhere in the handler, such
 * as a message with no notification payload or no type, is caught and printed, so that message is
 * dropped.
 */
package com.telnerix.ess.zongtrack.Firebase;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.PrefKeys;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.k.LogSync;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        try {
            // getNotification returns null for data-only messages, so such a message throws here
            // and ends in the catch below.
            final String title = remoteMessage.getNotification().getTitle();
            final String message = remoteMessage.getNotification().getBody();
            final String type = remoteMessage.getData().get("type");
            String datetime = remoteMessage.getData().get("datetime");
            // A null type throws NullPointerException when the switch evaluates it, which the
            // catch also absorbs.
            switch (type) {
                case "schedule":
                    final String startHourText = remoteMessage.getData().get(PrefKeys.startHourKey());
                    final String startMinuteText = remoteMessage.getData().get(PrefKeys.startMinuteKey());
                    final String endHourText = remoteMessage.getData().get(PrefKeys.endHourKey());
                    final String endMinuteText = remoteMessage.getData().get(PrefKeys.endMinuteKey());
                    // The four values are parsed before the range check, and these parsed values
                    // go into the broadcast below whether or not the check passes.
                    int startHour = Integer.parseInt(startHourText);
                    int startMinute = Integer.parseInt(startMinuteText);
                    int endHour = Integer.parseInt(endHourText);
                    int endMinute = Integer.parseInt(endMinuteText);
                    // Only the lower bound of the start hour and the upper bound of the end hour
                    // are checked, and minutes are not checked at all. For example, start 9 and
                    // end 18 pass, while a start of -1 or an end of 24 skips the update.
                    if (startHour >= 0 && endHour < 24) {
                        AppConfig.setStartHour(startHour);
                        AppConfig.setStartMinute(startMinute);
                        AppConfig.setEndHour(endHour);
                        AppConfig.setEndMinute(endMinute);
                        String formattedText = "Tracking schedule has been updated. New tracking time is %s";
                        formattedText = String.format(formattedText, AppConfig.getTrackingTime());
                        LogSync.pushActivityLog(getApplicationContext(), formattedText, EventNames.scheduleUpdateEvent());
                        // Alarms are rescheduled from the values just set in AppConfig, and then
                        // the schedule is saved.
                        TrackerUtils.scheduleAttendanceAlarms(getApplicationContext());
                        AppConfig.saveSchedule(getApplicationContext());
                    }
                    // The notification and the refresh broadcast below also run when the range
                    // check rejected the values, carrying the parsed numbers as strings.
                    TrackerUtils.showNotification(getApplicationContext(), title, message, AppConfig.getPushNotificationId());
                    Intent refreshSchedule = new Intent(PrefKeys.schedulerBroadcastAction());
                    refreshSchedule.putExtra(PrefKeys.typeKey(), PrefKeys.settingsExtraKey());
                    refreshSchedule.putExtra(PrefKeys.startHourKey(), String.valueOf(startHour));
                    refreshSchedule.putExtra(PrefKeys.startMinuteKey(), String.valueOf(startMinute));
                    refreshSchedule.putExtra(PrefKeys.endHourKey(), String.valueOf(endHour));
                    refreshSchedule.putExtra(PrefKeys.endMinuteKey(), String.valueOf(endMinute));
                    getApplicationContext().sendBroadcast(refreshSchedule);
                    break;
                case "attendance":
                    final String attendance = remoteMessage.getData().get(PrefKeys.attendanceStatusKey());
                    // Only the value 1 turns the feature on and writes an activity log entry; any
                    // other integer, such as 0, turns it off with no log entry.
                    int attendanceInt = Integer.parseInt(attendance);
                    ScheduleHelper.logInt(attendanceInt);
                    if (attendanceInt == 1) {
                        String formattedText = "Attendance feature has been enabled.";
                        LogSync.pushActivityLog(getApplicationContext(), formattedText, EventNames.attendanceEvent());
                        AppConfig.setAttendanceEnabled(true);
                    } else {
                        AppConfig.setAttendanceEnabled(false);
                    }
                    TrackerUtils.showNotification(getApplicationContext(), title, message, AppConfig.getPushNotificationId());
                    break;
                case "web":
                    final String url = remoteMessage.getData().get("");
                    break;
                // The literal type "default" differs from the default label below: this case shows
                // the notification, while unknown types do nothing.
                case "default":
                    TrackerUtils.showNotification(getApplicationContext(), title, message, AppConfig.getPushNotificationId());
                    break;
                default:
                    break;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
