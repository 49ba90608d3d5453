/*
 * Holds a latitude and longitude pair, set once by the constructor and read back through two
 * getters, with no setters and no check on range.
 */
package com.melvezo.loganpytyl.timminstransit.models;

/**
 * One point of a route's path, fixed at construction.
 */
public class RoutePolylineCoordinate {
    private double latitude;
    private double longitude;

    public RoutePolylineCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
