/*
 * Shows a cancelable alert with the given message and a single ok button; clicking the button only
 * writes a debug line through ScheduleHelper.logMessage.
 */
package com.telnerix.ess.zongtrack.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertHelper {
    public static void showAlert(Context context, String message){
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ScheduleHelper.logMessage("clicked no");
                    }
                }).show();
    }
}
