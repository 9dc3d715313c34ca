/*
 * Keeps location fixes, activity log entries and attendance check-ins in a local SQLite database
 * and hands out cursors for reading and syncing them. The tables are created in onOpen with IF NOT
 * EXISTS rather than in onCreate, so each open creates any table that is missing. Location and log
 * rows get an is_uploaded flag from the caller. The getPending methods select rows flagged 0, the
 * mark methods set the flag to 1, and clearUploadedRecords deletes rows flagged 1. The location
 * and log writers and the mark methods are synchronized on this helper.
 */
package com.telnerix.ess.zongtrack.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context){
        // Database file name and schema version 5. Raising the version makes onUpgrade run on the
        // next open.
        super(context, "location_history", null, 5);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs on every open, including right after onUpgrade drops tables, so dropped tables come
        // back empty with these columns. A table that already exists is left as it is, so adding a
        // column here does not change a table already on the device.
        db.execSQL("CREATE TABLE IF NOT EXISTS location_history (location_id INTEGER PRIMARY KEY AUTOINCREMENT, location_latitude DOUBLE, location_longitude DOUBLE, datetime TEXT, location_accuracy TEXT, user_id INTEGER, user_name TEXT NOT NULL, location_provider TEXT NOT NULL, username TEXT NOT NULL, is_uploaded INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS log (log_id INTEGER PRIMARY KEY AUTOINCREMENT, log_statement TEXT NOT NULL, log_type TEXT NOT NULL, user_id INTEGER, datetime TEXT NOT NULL, user_name TEXT NOT NULL, username TEXT NOT NULL, is_uploaded INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS attendance (" +
                "attendance_id INTEGER," +
                " employee_id INTEGER, " +
                "username TEXT, " +
                "checkin_geofence_id INTEGER, " +
                "checkin_geofence_title TEXT, " +
                "checkin_latitude DOUBLE, " +
                "checkin_longitude DOUBLE, " +
                "checkin_accuracy TEXT, " +
                "checkin_provider TEXT, " +
                "checkin_distance_between_coordinates DOUBLE, " +
                "checkin_maximum_distance_allowed DOUBLE, " +
                "checkin_datetime TEXT, " +
                "checkout_geofence_id INTEGER, " +
                "checkout_geofence_title TEXT, " +
                "checkout_latitude DOUBLE, " +
                "checkout_longitude DOUBLE, " +
                "checkout_accuracy TEXT, " +
                "checkout_provider TEXT, " +
                "checkout_distance_between_coordinates DOUBLE, " +
                "checkout_maxium_distance_allowed DOUBLE, " +
                "checkout_datetime TEXT, " +
                "comments TEXT " +
                "" +
                ")"
        );
    }

    /**
     * Left empty because onOpen creates the tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * userId must parse as an integer, or NumberFormatException is thrown. The username argument
     * is stored in user_name and userFullname in username. Returns false when the insert fails.
     * LogSync's writers share one helper across threads and close it after writing; the writes are
     * synchronized, as close() is, so no close lands between opening the database and writing.
     */
    public synchronized boolean insertLocation(Double latitude, Double longitude, float accuracy, String currentDateTime, String userId, String username, String userFullname, String user_location_provider, int is_sync){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("location_latitude", latitude);
        contentValues.put("location_longitude", longitude);
        contentValues.put("datetime", currentDateTime);
        contentValues.put("user_id", Integer.parseInt(userId));
        contentValues.put("user_name", username);
        contentValues.put("username", userFullname);
        contentValues.put("location_provider", user_location_provider);
        contentValues.put("is_uploaded", is_sync);
        contentValues.put("location_accuracy", accuracy);
        // insert returns the new row id, or -1 when the insert fails, for example when a NOT NULL
        // column such as user_name receives null.
        long result = db.insert("location_history", null, contentValues);
        if(result == -1){
            return false;
        } else {
            return true;
        }
    }

    /**
     * Fills only the check-in columns, so the checkout columns and comments stay null.
     * attendance_id is not a key, so the same id can be inserted twice. Unlike the location and
     * log writers, this method is not synchronized.
     */
    public boolean insertAttendance(Integer attendance_id,
                                    Integer employee_id,
                                    String username,
                                    Double checkin_latitude,
                                    Double checkin_longitude,
                                    String checkin_accuracy,
                                    String checkin_provider,
                                    Double checkin_distance_between_coordinates,
                                    Double checkin_maximum_distance_allowed,
                                    Integer checkin_geofence_id,
                                    String checkin_geofence_title,
                                    String checkin_datetime){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("attendance_id", attendance_id);
        contentValues.put("employee_id", employee_id);
        contentValues.put("username", username);
        contentValues.put("checkin_latitude", checkin_latitude);
        contentValues.put("checkin_longitude", checkin_longitude);
        contentValues.put("checkin_accuracy", checkin_accuracy);
        contentValues.put("checkin_provider", checkin_provider);
        contentValues.put("checkin_distance_between_coordinates", checkin_distance_between_coordinates);
        contentValues.put("checkin_maximum_distance_allowed", checkin_maximum_distance_allowed);
        contentValues.put("checkin_geofence_id", checkin_geofence_id);
        contentValues.put("checkin_geofence_title", checkin_geofence_title);
        contentValues.put("checkin_datetime", checkin_datetime);

        long result = db.insert("attendance", null, contentValues);
        if(result == -1){
            return false;
        } else {
            return true;
        }
    }

    public synchronized boolean insertLog(String statement, String type, String currentDateTime, String userId, String username, String userFullname, int is_sync){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("log_statement", statement);
        contentValues.put("log_type", type);
        // userId is stored as given, without parsing, so unlike in insertLocation a non-numeric id
        // does not throw. The INTEGER column stores numeric text as a number.
        contentValues.put("user_id", userId);
        contentValues.put("user_name", username);
        contentValues.put("username", userFullname);
        contentValues.put("datetime", currentDateTime);
        contentValues.put("is_uploaded", is_sync);
        long result = db.insert("log", null, contentValues);
        if(result == -1){
            return false;
        } else {
            return true;
        }
    }

    public Cursor getLogCursor(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Rows come newest first by log_id. The caller owns the cursor and must close it, as
        // ActivityLogFragment does.
        return db.rawQuery("SELECT * FROM log ORDER BY log_id DESC;", null);
    }

    public synchronized boolean markLocationUploaded(int id, int saveOnLocal){
        SQLiteDatabase db = this.getWritableDatabase();
        // The string '1' is stored as integer 1 in this INTEGER column, which is what
        // clearUploadedRecords matches with is_uploaded=1. An id with no matching row changes
        // nothing.
        db.execSQL("UPDATE location_history SET is_uploaded = '1' WHERE location_id="+id);
        if(saveOnLocal == 0) {
            return false;
        } else {
            return false;
        }
    }
    public synchronized boolean markLogUploaded(int id, int saveOnLocal){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE log SET is_uploaded = '1' WHERE log_id="+id);
        if(saveOnLocal == 0) {
            return false;
        } else {
            return false;
        }
    }

    public Cursor getAttendanceCursor(){
        SQLiteDatabase db = this.getWritableDatabase();
        // checkin_datetime is TEXT, so rows are sorted in text order. This matches time order only
        // when the stored format sorts that way.
        return db.rawQuery("SELECT * FROM attendance ORDER BY checkin_datetime DESC;", null);
    }
    public Cursor getLocationCursor(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM location_history ORDER BY datetime DESC;", null);
    }

    public Cursor getPendingLogs(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns at most 10 rows per call, with no ORDER BY, so which pending rows come first is
        // not fixed. The text '0' matches integer 0 here. Rows whose flag is null are never
        // selected and never cleared.
        return db.rawQuery("SELECT * FROM log WHERE is_uploaded = '0' LIMIT 10", null);
    }

    public Cursor getPendingLocations(){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM location_history WHERE is_uploaded = '0' LIMIT 10", null);
    }

    // Deletes the location and log rows that have already been uploaded
    public void clearUploadedRecords(){
        // Attendance rows are not touched, and rows still flagged 0 or null are kept.
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("DELETE FROM location_history  WHERE is_uploaded=1");
        db.execSQL("DELETE FROM log  WHERE is_uploaded=1");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only these two tables are dropped, so attendance keeps its rows. onOpen runs after this
        // and recreates both tables empty, so locations and logs not yet uploaded are lost on
        // upgrade.
        db.execSQL("DROP TABLE IF EXISTS location_history");
        db.execSQL("DROP TABLE IF EXISTS log");
    }

}
