/*
 * Applies tracking-schedule changes that arrive from a server request or from a broadcast intent,
 * and adds small helpers for intent extras, debug logging, snackbars and the attendance flag.
 * fetchUpdatedSettings and handleSchedulingIntent both end in updateTrackingTime. That method
 * checks the times, stores them in AppConfig, reschedules the attendance alarms, saves the
 * schedule and writes an activity log entry through LogSync. Only the intent path passes
 * sendBroadcast as true, so only that path broadcasts the new times again, as strings under the
 * same PrefKeys keys it reads.
 */
package com.telnerix.ess.zongtrack.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.gson.JsonObject;

import com.google.android.material.snackbar.Snackbar;
import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.EventNames;
import com.telnerix.ess.zongtrack.PrefKeys;
import com.telnerix.ess.zongtrack.RetrofitApp;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.k.LogSync;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;

import java.util.Iterator;
import java.util.Set;

public class ScheduleHelper {
    /**
     * Returns the value stored under key, or null when the intent is null, has no extras or lacks
     * the key. key must not be null when extras exist.
     */
    public static Object getExtra(Intent intent, String key) {
        if(intent == null) return null;
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            for (String compareKey: bundle.keySet()) {
                if(key.equals(compareKey)) {
                    return bundle.get(key);
                }
            }
        }
        return null;
    }

    public static void logInt(int i){
        // Writes to the "console" debug tag with a trailing marker, as logMessage does.
        Log.d("console", i + " --");
    }

    /**
     * Requests the tracking schedule using the stored employee id, token and device id. The result
     * is applied in onPostSuccess, and only when the response status equals "success".
     */
    public static void fetchUpdatedSettings(Context context){
        ScheduleHelper.logMessage("getting updated tracking time from server on login");
        RetrofitApp.getApiClient().fetchUpdatedSettings("fetch_updated_settings", AppConfig.getEmployeeId(), AppConfig.getSessionToken(),
                AppConfig.getDeviceId(), new ResultHandler(){
                    @Override
                    public void onPostComplete() {
                        super.onPostComplete();
                    }

                    @Override
                    public void onPostSuccess(ApiResponse apiResponse) {
                        super.onPostSuccess(apiResponse);
                        // Any status other than "success" leaves the stored schedule as it is.
                        if(apiResponse.response.status.equals("success")){
                            JsonObject settings = apiResponse.response.data.getAsJsonObject();
                            int size = settings.size();
                            if(size > 0) {
                                int startHour, endHour, startMinute, endMinute;
                                // The stored times are cleared only when the settings are not empty,
                                // so empty settings keep the current schedule. If reading them throws
                                // or updateTrackingTime rejects them, the times stay cleared.
                                AppConfig.clearStartHour();
                                AppConfig.clearStartMinute();
                                AppConfig.clearEndHour();
                                AppConfig.clearEndMinute();

                                for(int i=0; i<size; i++){
                                    try {
                                        // A missing key makes get return null, so getAsInt throws;
                                        // a non-integer value also throws. In both cases the catch
                                        // only prints the stack trace.
                                        startHour = settings.get("start_hour").getAsInt();
                                        startMinute = settings.get("start_minute").getAsInt();
                                        endHour = settings.get("stop_hour").getAsInt();
                                        endMinute = settings.get("stop_minute").getAsInt();
                                        // false means a server update is not broadcast again.
                                        ScheduleHelper.updateTrackingTime(context, startHour, startMinute, endHour, endMinute, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                });

    }

    public static void dumpIntent(Intent i){
        // Does nothing when the intent has no extras; i itself must not be null.
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();
            // The start marker goes to the error level under the same tag, while the key=value
            // pairs and the end marker go to debug through logMessage.
            Log.e("console", "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                logMessage("["+key + "=" + bundle.get(key)+"]");
            }
            logMessage("Dumping Intent end");
        }
    }

    public static void handleAttendanceIntent(Intent intent, Context context) {
        ScheduleHelper.logMessage("in handling attendance intent");
        String attendanceStatus = null;
        int currentAttendanceStatus;
        try {
            attendanceStatus = intent.getStringExtra(PrefKeys.attendanceStatusKey());
            // A missing extra makes parseInt throw NumberFormatException, which is caught below,
            // so the stored flag stays unchanged. A value of 0 disables attendance, and any other
            // integer, for example "2", enables it.
            currentAttendanceStatus = Integer.parseInt(attendanceStatus);
            if(currentAttendanceStatus == 0){
                AppConfig.setAttendanceEnabled(false);
            } else {
                AppConfig.setAttendanceEnabled(true);
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }  catch (NumberFormatException e){
            e.printStackTrace();
        }
    }

    public static void showSnackbar(View view, String message){
        Snackbar snackbar = Snackbar
                .make(view, message, Snackbar.LENGTH_LONG);
        // A null listener gives the action no behavior.
        snackbar.setAction("Action", null);
        snackbar.show();
    }

    public static void logMessage(String message){
        Log.d("console", message + " --");
    }

    public static boolean updateTrackingTime(Context context, int startHour, int startMinute, int endHour, int endMinute, boolean sendBroadcast){
        ScheduleHelper.logMessage("in update tracking time");
        ScheduleHelper.logMessage(startHour + "");
        ScheduleHelper.logMessage(startMinute + "");
        ScheduleHelper.logMessage(endHour + "");
        ScheduleHelper.logMessage(endMinute + "");

        // Equal start and end times, such as 9:00 to 9:00, are rejected and logged before any
        // value is stored.
        if(startHour == endHour && startMinute == endMinute){
            ScheduleHelper.logMessage("Tracking schedule cannot be updated, because start and end time are same");
            LogSync.pushActivityLog(context, "Tracking schedule cannot be updated, because start and end time are same", EventNames.scheduleUpdateEvent());
            return false;
        }

        // This check covers only the lower bound of startHour and the upper bound of endHour. For
        // example, 9:00 to 17:30 passes, while an endHour of 24 returns false with nothing stored
        // or logged.
        if(startHour >= 0 && endHour < 24) {
            AppConfig.setStartHour(startHour);
            AppConfig.setStartMinute(startMinute);
            AppConfig.setEndHour(endHour);
            AppConfig.setEndMinute(endMinute);
            // Alarms are rescheduled after the setters, so they read the new times; saveSchedule
            // then persists those times.
            TrackerUtils.scheduleAttendanceAlarms(context);
            AppConfig.saveSchedule(context);
            // getTrackingTime is read after the setters, so the message shows the new times.
            LogSync.pushActivityLog(context, String.format("Tracking schedule has been updated. New tracking time is %s", AppConfig.getTrackingTime()), EventNames.scheduleUpdateEvent());
            if(sendBroadcast) {
                Intent result = new Intent(PrefKeys.schedulerBroadcastAction());
                result.putExtra(PrefKeys.typeKey(), PrefKeys.settingsExtraKey());
                // Values are sent as strings because handleSchedulingIntent reads them with
                // getStringExtra and parses them.
                result.putExtra(PrefKeys.startHourKey(), String.valueOf(startHour));
                result.putExtra(PrefKeys.startMinuteKey(), String.valueOf(startMinute));
                result.putExtra(PrefKeys.endHourKey(), String.valueOf(endHour));
                result.putExtra(PrefKeys.endMinuteKey(), String.valueOf(endMinute));
                context.sendBroadcast(result);
            }
            return true;
        } else {
            return false;
        }
    }

    public static void handleSchedulingIntent(Intent intent, Context context) {
        ScheduleHelper.logMessage("in handling scheduling intent");
        dumpIntent(intent);
        int newStartHour, newStartMinute, newEndHour, newEndMinute;
        try {
            // A missing extra comes back as null, and parseInt then throws NumberFormatException,
            // as it does for non-numeric text. Either way it throws before updateTrackingTime
            // runs, so the old schedule stays.
            newStartHour = Integer.parseInt(intent.getStringExtra(PrefKeys.startHourKey()));
            newStartMinute = Integer.parseInt(intent.getStringExtra(PrefKeys.startMinuteKey()));
            newEndHour = Integer.parseInt(intent.getStringExtra(PrefKeys.endHourKey()));
            newEndMinute = Integer.parseInt(intent.getStringExtra(PrefKeys.endMinuteKey()));
            // true means the applied times are broadcast again under schedulerBroadcastAction.
            updateTrackingTime(context, newStartHour, newStartMinute, newEndHour, newEndMinute, true);
        } catch (NullPointerException e){
            e.printStackTrace();
        }  catch (NumberFormatException e){
            e.printStackTrace();
        }
    }
}
