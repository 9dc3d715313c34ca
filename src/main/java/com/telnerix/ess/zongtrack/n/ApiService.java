/*
 * Declares the server's HTTP endpoints as Retrofit methods. Each method POSTs a form-encoded body
 * built from its @Field parameters to a PHP script path resolved against the Retrofit base URL,
 * and returns a Call whose reply is converted into an ApiResponse. Every value is a String, so
 * callers convert numbers and timestamps themselves. Several methods share one script and differ
 * only in the request_type value they send. The parameter order decides which argument fills which
 * field.
 */
package com.telnerix.ess.zongtrack.n;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit generates the implementation at runtime. A returned Call sends nothing until execute or
 * enqueue is called, and each Call can run only once, so a retry needs clone().
 */
public interface ApiService {

    /**
     * Uses the same script and the same three fields as checkAppStatus below; only the
     * request_type string supplied by the caller tells the two requests apart.
     */
    @POST("service-app.php")
    @FormUrlEncoded
    Call<ApiResponse> getApp(@Field("request_type") String request_type,
                             @Field("employee_id") String employee_id,
                             @Field("device_id") String device_id);

    /**
     * Has the same shape as getApp, so calling either method with the same request_type value
     * produces exactly the same request.
     */
    @POST("service-app.php")
    @FormUrlEncoded
    Call<ApiResponse> checkAppStatus(@Field("request_type") String request_type,
                                     @Field("employee_id") String employee_id,
                                     @Field("device_id") String device_id);

    /**
     * Adds token_id between employee_id and device_id. Fields are written in parameter order,
     * giving request_type, employee_id, token_id, device_id in the body.
     */
    @POST("service-settings.php")
    @FormUrlEncoded
    Call<ApiResponse> getSettings(@Field("request_type") String request_type,
                                  @Field("employee_id") String employee_id,
                                  @Field("token_id") String token_id,
                                  @Field("device_id") String device_id);

    // Log management
    @POST("service-app-log.php")
    @FormUrlEncoded
    Call<ApiResponse> pushActivityLogs(@Field("request_type") String request_type,
                                       @Field("logs") String logs,
                                       @Field("employee_id") String employee_id,
                                       @Field("device_id") String device_id);

    /**
     * Shares its script and fields with pushActivityLogs above. LogSync passes a whole batch as
     * one logs string in ArrayList.toString form, seven values per location row. Form encoding
     * percent-escapes its brackets, commas and spaces.
     */
    @POST("service-app-log.php")
    @FormUrlEncoded
    Call<ApiResponse> pushLocationLogs(@Field("request_type") String request_type,
                                       @Field("logs") String logs,
                                       @Field("employee_id") String employee_id,
                                       @Field("device_id") String device_id);

    /**
     * A single-entry variant on the log script. Arguments bind by position, so employee_id is the
     * fourth argument and datetime the fifth; since both are Strings, passing them in the other
     * order still compiles.
     */
    @POST("service-app-log.php")
    @FormUrlEncoded
    Call<ApiResponse> saveAppLog(@Field("request_type") String request_type,
                                       @Field("log_statement") String log_statement,
                                       @Field("log_type") String log_type,
                                       @Field("employee_id") String employee_id,
                                       @Field("datetime") String datetime,
                                       @Field("device_id") String device_id);

    // Authentication
    @POST("service-login.php")
    @FormUrlEncoded
    Call<ApiResponse> login(@Field("request_type") String request_type,
                            @Field("username") String username,
                            @Field("password") String password,
                            @Field("token_id") String token_id,
                            @Field("device_id") String device_id,
                            @Field("app_type") String app_type,
                            @Field("app_version_number") String app_version_number,
                            @Field("app_version_name") String app_version_name,
                            @Field("device_name") String device_name,
                            @Field("device_imei") String device_imei);

    /**
     * Takes the same four fields as getSettings, in the same order, but posts them to the logout
     * script.
     */
    @POST("service-logout.php")
    @FormUrlEncoded
    Call<ApiResponse> logout(@Field("request_type") String request_type,
                             @Field("employee_id") String employee_id,
                             @Field("token_id") String token_id,
                             @Field("device_id") String device_id);

    // Attendance Management
    @POST("service-attendance.php")
    @FormUrlEncoded
    Call<ApiResponse> getAttendance(@Field("request_type") String request_type,
                                    @Field("employee_id") String employee_id,
                                    @Field("token_id") String token_id,
                                    @Field("device_id") String device_id);

    /**
     * Sends the position as four strings (latitude, longitude, accuracy, provider). Start and stop
     * times are split into hour and minute fields, so a start of 9:30 fills start_hour and
     * start_minute separately; 13 fields in all.
     */
    @POST("service-attendance-checkin.php")
    @FormUrlEncoded
    Call<ApiResponse> checkin(@Field("request_type") String request_type,
                              @Field("employee_id") String employee_id,
                              @Field("token_id") String token_id,
                              @Field("device_id") String device_id,
                              @Field("device_name") String device_name,
                              @Field("latitude") String latitude,
                              @Field("longitude") String longitude,
                              @Field("accuracy") String accuracy,
                              @Field("provider") String provider,
                              @Field("start_hour") String start_hour,
                              @Field("start_minute") String start_minute,
                              @Field("stop_hour") String stop_hour,
                              @Field("stop_minute") String stop_minute);

    /**
     * Carries every field checkin sends, plus attendance_id, geofence_id, geofence_title and
     * checkin_datetime, for 17 fields in all.
     */
    @POST("service-attendance-checkout.php")
    @FormUrlEncoded
    Call<ApiResponse> checkout(@Field("request_type") String request_type,
                               @Field("employee_id") String employee_id,
                               @Field("attendance_id") String attendance_id,
                               @Field("geofence_id") String geofence_id,
                               @Field("geofence_title") String geofence_title,
                               @Field("token_id") String token_id,
                               @Field("device_id") String device_id,
                               @Field("device_name") String device_name,
                               @Field("latitude") String latitude,
                               @Field("longitude") String longitude,
                               @Field("accuracy") String accuracy,
                               @Field("provider") String provider,
                               @Field("start_hour") String start_hour,
                               @Field("start_minute") String start_minute,
                               @Field("stop_hour") String stop_hour,
                               @Field("stop_minute") String stop_minute,
                               @Field("checkin_datetime") String checkin_datetime);

    /**
     * Sends the same fields as checkout plus current_hour and current_minute just before
     * checkin_datetime, 19 fields in all, to a separate script.
     */
    @POST("service-attendance-checkout-with-approval.php")
    @FormUrlEncoded
    Call<ApiResponse> checkoutWithApproval(@Field("request_type") String request_type,
                                           @Field("employee_id") String employee_id,
                                           @Field("attendance_id") String attendance_id,
                                           @Field("geofence_id") String geofence_id,
                                           @Field("geofence_title") String geofence_title,
                                           @Field("token_id") String token_id,
                                           @Field("device_id") String device_id,
                                           @Field("device_name") String device_name,
                                           @Field("latitude") String latitude,
                                           @Field("longitude") String longitude,
                                           @Field("accuracy") String accuracy,
                                           @Field("provider") String provider,
                                           @Field("start_hour") String start_hour,
                                           @Field("start_minute") String start_minute,
                                           @Field("stop_hour") String stop_hour,
                                           @Field("stop_minute") String stop_minute,
                                           @Field("current_hour") String current_hour,
                                           @Field("current_minute") String current_minute,
                                           @Field("checkin_datetime") String checkin_datetime);

    /**
     * Drops all position and geofence fields from checkoutWithApproval. It keeps attendance_id,
     * the start, stop and current hour and minute pairs, and checkin_datetime, 13 fields in all.
     */
    @POST("service-attendance-checkout-approval-request.php")
    @FormUrlEncoded
    Call<ApiResponse> checkoutApprovalRequest(@Field("request_type") String request_type,
                                              @Field("employee_id") String employee_id,
                                              @Field("attendance_id") String attendance_id,
                                              @Field("token_id") String token_id,
                                              @Field("device_id") String device_id,
                                              @Field("device_name") String device_name,
                                              @Field("start_hour") String start_hour,
                                              @Field("start_minute") String start_minute,
                                              @Field("stop_hour") String stop_hour,
                                              @Field("stop_minute") String stop_minute,
                                              @Field("current_hour") String current_hour,
                                              @Field("current_minute") String current_minute,
                                              @Field("checkin_datetime") String checkin_datetime);

    // Location Management
    @POST("service-save-location.php")
    @FormUrlEncoded
    Call<ApiResponse> saveLocation( @Field("request_type") String request_type,
                                    @Field("location_latitude") String location_latitude,
                                    @Field("location_longitude") String location_longitude,
                                    @Field("location_accuracy") String location_accuracy,
                                    @Field("location_provider") String location_provider,
                                    @Field("employee_id") String employee_id,
                                    @Field("device_id") String device_id);

    /**
     * Like getMyOrders below, it sends no device_id; every other method in this interface sends
     * one.
     */
    @POST("service-location-history.php")
    @FormUrlEncoded
    Call<ApiResponse> getMyLocationHistory(@Field("request_type") String request_type,
                                           @Field("employee_id") String employee_id,
                                           @Field("token_id") String token_id);

    // Geofence Management
    @POST("service-geofences.php")
    @FormUrlEncoded
    Call<ApiResponse> getGeofences(@Field("request_type") String request_type,
                                  @Field("employee_id") String employee_id,
                                  @Field("device_id") String device_id);

    // Order Management
    @POST("service-my-orders.php")
    @FormUrlEncoded
    Call<ApiResponse> getMyOrders(@Field("request_type") String request_type,
                                  @Field("token_id") String token_id,
                                  @Field("device_name") String device_name);
}
