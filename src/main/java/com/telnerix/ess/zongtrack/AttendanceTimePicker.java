/*
 * Opens a 24-hour time picker preset to the current hour and minute. Once the user sets a time, it
 * sends that time as a check-out approval request through the shared API client. The request
 * carries the session and device identifiers from AppConfig, the configured start and stop times,
 * the picked time and the type. The server's reply message is then shown as a snackbar on the same
 * view.
 */
package com.telnerix.ess.zongtrack;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TimePicker;

import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;
import com.telnerix.ess.zongtrack.utils.ScheduleHelper;

import java.util.Calendar;

public class AttendanceTimePicker {

  /**
   * The result is always false and is fixed before any time is picked, so it says nothing about
   * whether the request was sent or approved.
   */
  public static boolean showCheckOutTimePicker(final View view, final int reqId, final String type) {

    final Calendar c = Calendar.getInstance();
    int mHour = c.get(Calendar.HOUR_OF_DAY);
    int mMinute = c.get(Calendar.MINUTE);

    ScheduleHelper.showSnackbar(view, "Select check-out time for " + AppConfig.toDisplayLabel(type));

    // Launch Time Picker Dialog
    TimePickerDialog timePickerDialog = new TimePickerDialog(view.getContext(),
        new TimePickerDialog.OnTimeSetListener() {

          // hourOfDay runs 0 to 23 because the dialog is in 24-hour mode; a pick of 5:07 PM
          // arrives as 17 and 7.
          @Override
          public void onTimeSet(TimePicker picker, int hourOfDay,
                                int minute) {

            // Sends AppConfig's start and stop hour and minute together with the picked time,
            // all as decimal strings, e.g. 9 as "9" with no leading zero.
            RetrofitApp.getApiClient().checkoutApprovalRequest(
                "attendance_check_out_approval_request",
                AppConfig.getEmployeeId(),
                String.valueOf(reqId),
                AppConfig.getSessionToken(),
                AppConfig.getDepartmentId(),
                AppConfig.getDeviceId(),
                String.valueOf(AppConfig.getStartHour()),
                String.valueOf(AppConfig.getStartMinute()),
                String.valueOf(AppConfig.getStopHour()),
                String.valueOf(AppConfig.getStopMinute()),
                String.valueOf(hourOfDay),
                String.valueOf(minute),
                type,
                new ResultHandler(){
                  @Override
                  public void onPostComplete() {
                    super.onPostComplete();
                  }

                  @Override
                  public void onPostSuccess(ApiResponse apiResponse) {
                    super.onPostSuccess(apiResponse);

                    if(apiResponse.response.status.equals("success")){

                    }

                    // Shown whatever the status is, so a failure reported in the response body
                    // reaches the user too.
                    ScheduleHelper.showSnackbar(view, apiResponse.response.message);
                  }
                }
            );
          }
        }, mHour, mMinute, true);

    timePickerDialog.show();

    return false;
  }
}
