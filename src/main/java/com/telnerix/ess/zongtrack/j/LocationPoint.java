/*
 * Constructor takes a latitude, longitude, accuracy and provider name; its body is empty.
 */
package com.telnerix.ess.zongtrack.j;

public class LocationPoint {
    public LocationPoint(double location_latitude,double location_longitude,double location_accuracy,String location_provider){}
}
