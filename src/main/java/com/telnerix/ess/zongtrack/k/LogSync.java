/*
 * Stores device locations and activity log entries through a local database helper and sends them
 * to the server, either one at a time as they happen or as a batch of rows still pending. One
 * static DatabaseHelper is created by whichever method runs first and is then shared by every
 * method and callback. Live sends keep a local copy flagged 0 or 1 from the server's reply.
 * Offline records are stored with flag 0. The two pushPending methods later read pending rows,
 * upload them as one list and mark them uploaded when the status is "success".
 */
package com.telnerix.ess.zongtrack.k;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.widget.Toast;

import com.telnerix.ess.zongtrack.AppConfig;
import com.telnerix.ess.zongtrack.RetrofitApp;
import com.telnerix.ess.zongtrack.SessionHandler;
import com.telnerix.ess.zongtrack.TrackerUtils;
import com.telnerix.ess.zongtrack.storage.DatabaseHelper;
import com.telnerix.ess.zongtrack.n.ApiResponse;
import com.telnerix.ess.zongtrack.n.ResultHandler;

import java.util.ArrayList;

public class LogSync {
    /**
     * Created on first use from whichever Context arrives. Several methods close it after writing
     * but keep the reference, so later calls reuse this same instance.
     */
    private static DatabaseHelper database;

    public static void open(Context context)
    {
        if(database==null)
        {
            database = new DatabaseHelper(context);;
        }

        // Runs on every call, not only the first one, so each open asks the helper to clear the
        // records it holds as uploaded.
        database.clearUploadedRecords();
    }



    // Upload status stored with the next location record (1 = accepted by the server)
    private static int locationSuccess = 0;
    /**
     * Online, the fix is posted and then stored locally once the callback chain ends. Offline, it
     * is stored at once with flag 0 and the helper is closed. Either way each call adds one local
     * row.
     */
    public static void saveLocation(final Context context, final Location location)
    {
        // Reset first because error and failure replies never reach onBackgroundSuccess, so the
        // stored row keeps 0 in those cases.
        locationSuccess = 0;
        if(TrackerUtils.isNetworkConnected(context))
        {
            // Numbers become strings through ""+value, e.g. a latitude of 24.5 is sent as "24.5",
            // and a null provider would be sent as "null".
            RetrofitApp.getApiClient().saveLocation("save_location_history_android",""+location.getLatitude(),""+location.getLongitude(),""+location.getAccuracy(),""+location.getProvider(), AppConfig.getEmployeeId(), AppConfig.getDeviceId(), new ResultHandler() {
                // The insert sits here, not in the success hook, because ResultHandler runs
                // onPostComplete after the success, error and failure paths alike, and only after
                // onBackgroundSuccess has set locationSuccess.
                @Override
                public void onPostComplete() {
                    super.onPostComplete();

                    if(database==null)
                    {
                        database = new DatabaseHelper(context);
                    }

                    // The timestamp is read when the chain finishes, after the server replied, not
                    // when the fix was sent.
                    database.insertLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            location.getAccuracy(),
                            ""+TrackerUtils.getCurrentTimestamp(),
                            AppConfig.getEmployeeId(),
                            AppConfig.getUsername(),
                            AppConfig.getEmployeeName(),
                            location.getProvider(),
                            locationSuccess
                    );

                }

                @Override
                public void onBackgroundSuccess(ApiResponse response) {
                    super.onBackgroundSuccess(response);

                    SessionHandler.handleSessionExpired(response.response.status,response.response.message,context);

                    System.out.println("-------------------------------------");
                    System.out.println("-------------------------------------");
                    System.out.println(response.response.message);

                    // The match is exact and case-sensitive, so "Success" stores 0. A null status
                    // throws here; ResultHandler swallows the exception, and the flag stays at its
                    // reset value of 0.
                    if(response.response.status.equals("success"))
                    {
                        locationSuccess = 1;
                    }
                    else
                    {
                        locationSuccess = 0;
                    }


                    Toast.makeText(context,response.response.message,Toast.LENGTH_SHORT).show();
                }
            });


        }
        else
        {
            if(database==null)
            {
                database = new DatabaseHelper(context);
            }

            // locationSuccess is still 0 from the reset above, so this row is stored as not
            // uploaded.
            database.insertLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy(),
                    ""+TrackerUtils.getCurrentTimestamp(),
                    AppConfig.getEmployeeId(),
                    AppConfig.getUsername(),
                    AppConfig.getEmployeeName(),
                    location.getProvider(),
                    locationSuccess
            );
            // Only the helper is closed; the static field still points to it for the next caller.
            database.close();
        }
    }


    // Upload status stored with the next activity log record (1 = accepted by the server)
    private static int activitySuccess = 0;
    /**
     * Follows the same pattern as saveLocation, except that the online branch writes its local row
     * from onBackgroundSuccess. That row is therefore stored only when the reply reaches the
     * success path, together with the flag computed just before.
     */
    public static void pushActivityLog(final Context context, final String logStatement, final String logType)
    {
        activitySuccess = 0;
        if(TrackerUtils.isNetworkConnected(context))
        {

            RetrofitApp.getApiClient().saveAppLog("push_activity_log",logStatement,logType, TrackerUtils.getCurrentTimestamp(),AppConfig.getEmployeeId(),AppConfig.getDeviceId(),new ResultHandler(){
                @Override
                public void onBackgroundSuccess(ApiResponse response) {
                    super.onBackgroundSuccess(response);

                    SessionHandler.handleSessionExpired(response.response.status,response.response.message,context);
                    if (response.response.status.equals("success"))
                        activitySuccess = 1;
                    else
                        activitySuccess = 0;

                    if(database==null)
                    {
                        database = new DatabaseHelper(context);
                    }
                    // The datetime is a fresh timestamp taken while the reply is handled, not the
                    // one sent with the request.
                    database.insertLog(logStatement,logType,TrackerUtils.getCurrentTimestamp(),AppConfig.getEmployeeId(),AppConfig.getUsername(),AppConfig.getEmployeeName(),activitySuccess);
                    database.close();
                }
            });
        }
        else
        {
            if(database==null)
            {
                database = new DatabaseHelper(context);
            }
            // activitySuccess was reset to 0 above, so this row is stored as not uploaded.
            database.insertLog(logStatement,logType,TrackerUtils.getCurrentTimestamp(),AppConfig.getEmployeeId(),AppConfig.getUsername(),AppConfig.getEmployeeName(),activitySuccess);
            database.close();
        }
    }
    /**
     * Reads pending rows, flattens them into one string list and, if online, uploads the whole
     * batch in a single request. The ids are kept in a separate list so that each row of the batch
     * can be marked once the server answers "success".
     */
    public static void pushPendingLogs(final Context context)
    {
        if(database==null)
        {
            database = new DatabaseHelper(context);
        }
        Cursor cursor = database.getPendingLogs();

        // Returns before any request, so an empty "[]" list is never sent.
        if(0>=cursor.getCount())
        {
            cursor.close();
            return;
        }

        // values holds five strings per row in the order id, statement, type, datetime, user id,
        // so two rows give ten entries; ids holds just the log ids.
        final ArrayList<String> values = new ArrayList<>();
        final ArrayList<String> ids = new ArrayList<>();
        while(cursor.moveToNext())
        {
            ids.add(cursor.getString(cursor.getColumnIndex("log_id")));
            values.add(cursor.getString(cursor.getColumnIndex("log_id")));
            // Commas separate the values in the uploaded list, so they are replaced in the statement
            values.add(cursor.getString(cursor.getColumnIndex("log_statement")).replaceAll(",","\\|"));
            values.add(cursor.getString(cursor.getColumnIndex("log_type")));
            values.add(cursor.getString(cursor.getColumnIndex("datetime")));
            values.add(cursor.getString(cursor.getColumnIndex("user_id")));
        }
        cursor.close();

        // The rows are read even when offline; without a connection nothing is sent and the rows
        // keep their current flag.
        if(TrackerUtils.isNetworkConnected(context))
        {

            // values.toString() yields ArrayList's bracketed text with ", " between items, e.g.
            // "[12, a|b, info, t, 3]"; null column values appear as "null".
            RetrofitApp.getApiClient().pushActivityLogs("push_multiple_activity_logs",values.toString(),AppConfig.getEmployeeId(),AppConfig.getDeviceId(),new ResultHandler(){
                @Override
                public void onBackgroundSuccess(ApiResponse response) {
                    super.onBackgroundSuccess(response);
                    SessionHandler.handleSessionExpired(response.response.status,response.response.message,context);

                    if (response.response.status.equals("success"))
                    {
                        for(int i = 0; i< ids.size(); i++)
                        {
                            // Each id goes through Integer.parseInt; a non-numeric id throws,
                            // ResultHandler swallows it, and the rows after it stay unmarked.
                            database.markLogUploaded(Integer.parseInt(ids.get(i)),1);
                        }
                    }
                }
            });
        }
        database.close();
    }
    /**
     * Works like pushPendingLogs, but with seven values per row: id, latitude, longitude,
     * accuracy, provider, datetime and user id. Every column is read back as a string, and nothing
     * is replaced in the values.
     */
    public static void pushPendingLocations(final Context context)
    {
        if(database==null)
        {
            database = new DatabaseHelper(context);
        }
        Cursor cursor = database.getPendingLocations();

        if(0>=cursor.getCount())
        {
            cursor.close();
            return;
        }

        final ArrayList<String> values = new ArrayList<>();
        final ArrayList<String> ids = new ArrayList<>();
        while(cursor.moveToNext())
        {
            ids.add(cursor.getString(cursor.getColumnIndex("location_id")));
            values.add(cursor.getString(cursor.getColumnIndex("location_id")));
            values.add(cursor.getString(cursor.getColumnIndex("location_latitude")));
            values.add(cursor.getString(cursor.getColumnIndex("location_longitude")));
            values.add(cursor.getString(cursor.getColumnIndex("location_accuracy")));
            values.add(cursor.getString(cursor.getColumnIndex("location_provider")));
            values.add(cursor.getString(cursor.getColumnIndex("datetime")));
            values.add(cursor.getString(cursor.getColumnIndex("user_id")));
        }
        cursor.close();

        if(TrackerUtils.isNetworkConnected(context))
        {

            RetrofitApp.getApiClient().pushLocationLogs("push_multiple_location_logs",values.toString(),AppConfig.getEmployeeId(), AppConfig.getDeviceId(), new ResultHandler() {
                @Override
                public void onBackgroundSuccess(ApiResponse response) {
                    super.onBackgroundSuccess(response);

                    SessionHandler.handleSessionExpired(response.response.status,response.response.message,context);

                    // Any status other than "success", and any error or failure reply, leaves
                    // every row of the batch unmarked, so the next call sends them again.
                    if (response.response.status.equals("success"))
                    {
                        for(int i = 0; i< ids.size(); i++)
                        {
                            database.markLocationUploaded(Integer.parseInt(ids.get(i)),1);
                        }
                    }
                }
            });
        }
        database.close();
    }
}
