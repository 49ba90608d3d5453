/*
 * Holds one bus stop's code, name and map position. With no setters, the values come only from the
 * three-argument constructor, and the empty constructor leaves all three null.
 */
package com.melvezo.loganpytyl.timminstransit.models;

import com.google.android.gms.maps.model.LatLng;

public class BusStop {
    private String stopCode;
    private String stopName;
    private LatLng stopPosition;

    public BusStop() {
    }

    public BusStop(String stopCode, String stopName, LatLng stopPosition) {
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.stopPosition = stopPosition;
    }

    public String getStopCode() {
        return stopCode;
    }

    public String getStopName() {
        return stopName;
    }

    public LatLng getStopPosition() {
        return stopPosition;
    }
}
