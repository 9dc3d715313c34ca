/*
 * Wraps the calls of ApiService so that callers never handle the returned call objects. Each
 * method passes its arguments to the matching service method and enqueues the call it gets back.
 * The answer reaches the caller's ResultHandler later through a new ApiCallback, not as a return
 * value. The only state is the service given to the constructor, and every method reads it.
 * Nothing here checks, fills in or converts an argument, so requestType and every value must
 * already be in the form the endpoint expects.
 */
package com.telnerix.ess.zongtrack.n;

/**
 * Sends each call of ApiService and hands the answer to the caller's ResultHandler through
 * ApiCallback. Arguments keep the callers' order; the comments name the request type each one sends.
 */
public class ApiClient
{
    /**
     * Every request goes through this one service. Only the constructor assigns it in the shown
     * code, so all calls of one client share it.
     */
    private ApiService service;

    /**
     * A null service is accepted here, but the first request then throws NullPointerException when
     * it calls the service.
     */
    public ApiClient(ApiService service)
    {
        this.service = service;
    }

    // fetch_updated_settings
    public void fetchUpdatedSettings(String requestType, String employeeId, String tokenId, String deviceId, ResultHandler handler)
    {
        // Like every method below, this returns as soon as the call is enqueued. The handler is
        // wrapped in a fresh ApiCallback for each request, so concurrent requests never share a
        // callback.
        service.getSettings(requestType, employeeId, tokenId, deviceId).enqueue(new ApiCallback(handler));
    }

    // login_credential_verification_android
    public void login(String requestType, String username, String password, String tokenId, String deviceId,
                        String appType, String appVersionNumber, String appVersionName, String deviceName,
                        String deviceImei, ResultHandler handler)
    {
        // Credentials and device details are sent as plain strings, and the app version arrives as
        // two separate values, a number and a name, both given by the caller.
        service.login(requestType, username, password, tokenId, deviceId, appType, appVersionNumber,
                appVersionName, deviceName, deviceImei).enqueue(new ApiCallback(handler));
    }

    // logout_android
    public void logout(String requestType, String employeeId, String tokenId, String deviceId, ResultHandler handler)
    {
        // Takes the same four identifiers as the settings fetch, in the same order.
        service.logout(requestType, employeeId, tokenId, deviceId).enqueue(new ApiCallback(handler));
    }

    // get_my_orders
    public void requestMyOrders(String requestType, String tokenId, String deviceName, ResultHandler handler)
    {
        // Unlike the other requests this one sends no employee id; the token and the device name
        // are the only identifiers.
        service.getMyOrders(requestType, tokenId, deviceName).enqueue(new ApiCallback(handler));
    }

    // get_my_location_history
    public void fetchLocationHistory(String requestType, String employeeId, String tokenId, ResultHandler handler)
    {
        // Identifies the caller by employee id and token; no device id is sent.
        service.getMyLocationHistory(requestType, employeeId, tokenId).enqueue(new ApiCallback(handler));
    }

    // get_geofences
    public void fetchGeofences(String requestType, String employeeId, String deviceId, ResultHandler handler)
    {
        // Identifies the caller by employee id and device id; no token is sent.
        service.getGeofences(requestType, employeeId, deviceId).enqueue(new ApiCallback(handler));
    }

    // attendance_check_in_request
    public void checkIn(String requestType, String employeeId, String tokenId, String deviceId, String deviceName,
                            String latitude, String longitude, String accuracy, String provider, String startHour,
                            String startMinute, String stopHour, String stopMinute, ResultHandler handler)
    {
        // Coordinates, accuracy and the schedule's start and stop times all travel as strings, so
        // the caller chooses their formatting, such as the number of decimals in a latitude.
        service.checkin(requestType, employeeId, tokenId, deviceId, deviceName, latitude, longitude, accuracy,
                provider, startHour, startMinute, stopHour, stopMinute).enqueue(new ApiCallback(handler));
    }

    // attendance_check_out_request
    public void checkOut(String requestType, String employeeId, String attendanceId, String geofenceId,
                            String geofenceTitle, String tokenId, String deviceId, String deviceName, String latitude,
                            String longitude, String accuracy, String provider, String startHour, String startMinute,
                            String stopHour, String stopMinute, String checkinDatetime, ResultHandler handler)
    {
        // Carries the check-in fields plus the ids of the attendance and geofence being closed,
        // their geofence title, and the check-in datetime as the last field.
        service.checkout(requestType, employeeId, attendanceId, geofenceId, geofenceTitle, tokenId, deviceId,
                deviceName, latitude, longitude, accuracy, provider, startHour, startMinute, stopHour, stopMinute,
                checkinDatetime).enqueue(new ApiCallback(handler));
    }

    // attendance_check_out_request_with_approval
    public void checkOutWithApproval(String requestType, String employeeId, String attendanceId, String geofenceId,
                            String geofenceTitle, String tokenId, String deviceId, String deviceName, String latitude,
                            String longitude, String accuracy, String provider, String startHour, String startMinute,
                            String stopHour, String stopMinute, String currentHour, String currentMinute,
                            String checkinDatetime, ResultHandler handler)
    {
        // Same fields as checkOut, with the current hour and minute inserted just before the
        // check-in datetime.
        service.checkoutWithApproval(requestType, employeeId, attendanceId, geofenceId, geofenceTitle, tokenId,
                deviceId, deviceName, latitude, longitude, accuracy, provider, startHour, startMinute, stopHour,
                stopMinute, currentHour, currentMinute, checkinDatetime).enqueue(new ApiCallback(handler));
    }

    // attendance_check_out_approval_request, with the device id after the device name
    public void checkoutApprovalRequest(String requestType, String employeeId, String attendanceId, String tokenId,
                                        String deviceName, String deviceId, String startHour, String startMinute,
                                        String stopHour, String stopMinute, String currentHour, String currentMinute,
                                        String checkinDatetime, ResultHandler handler)
    {
        // The service declares the id before the name, so the call swaps them. A caller must still
        // pass them in this method's order, or the server gets the two values the wrong way round.
        service.checkoutApprovalRequest(requestType, employeeId, attendanceId, tokenId, deviceId, deviceName,
                startHour, startMinute, stopHour, stopMinute, currentHour, currentMinute, checkinDatetime)
                .enqueue(new ApiCallback(handler));
    }

    // save_location_history_android
    public void saveLocation(String requestType, String latitude, String longitude, String accuracy, String provider,
                             String employeeId, String deviceId, ResultHandler handler)
    {
        // Coordinates come before the employee and device ids, the opposite of the attendance
        // requests.
        service.saveLocation(requestType, latitude, longitude, accuracy, provider, employeeId, deviceId)
                .enqueue(new ApiCallback(handler));
    }

    // push_activity_log, with the datetime before the employee id
    public void saveAppLog(String requestType, String logStatement, String logType, String datetime, String employeeId,
                           String deviceId, ResultHandler handler)
    {
        // Here too the service order differs, and the call swaps datetime and employeeId. Passing
        // arguments in the service's order would send the timestamp as the employee id.
        service.saveAppLog(requestType, logStatement, logType, employeeId, datetime, deviceId)
                .enqueue(new ApiCallback(handler));
    }

    // push_multiple_activity_logs
    public void pushActivityLogs(String requestType, String logs, String employeeId, String deviceId, ResultHandler handler)
    {
        // Many logs travel in the single logs string; the caller builds that batch.
        service.pushActivityLogs(requestType, logs, employeeId, deviceId).enqueue(new ApiCallback(handler));
    }

    // push_multiple_location_logs
    public void pushLocationLogs(String requestType, String logs, String employeeId, String deviceId, ResultHandler handler)
    {
        // Mirrors pushActivityLogs, taking the same arguments in the same order.
        service.pushLocationLogs(requestType, logs, employeeId, deviceId).enqueue(new ApiCallback(handler));
    }
}
