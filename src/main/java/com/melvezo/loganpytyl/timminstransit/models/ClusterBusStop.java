/*
 * Wraps a bus stop as a ClusterItem so map clustering can place it at its position and label it
 * with a title and a fixed snippet.
 */
package com.melvezo.loganpytyl.timminstransit.models;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class ClusterBusStop implements ClusterItem {
    private LatLng mPosition;
    private String stopCode;
    private String stopName;

    public ClusterBusStop() {
    }

    /**
     * latitude and longitude are boxed Doubles and are unboxed for LatLng, so neither may be null.
     */
    public ClusterBusStop(String stopCode, String stopName, Double latitude, Double longitude) {
        this.stopCode = stopCode;
        this.stopName = stopName;
        mPosition = new LatLng(latitude, longitude);
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        // stopCode must be non-null. For example, code "1821" and name "Main" give "(1821) Main".
        if(stopCode.isEmpty()) // if no stop number, just return the name
            return stopName;
        else
            return "(" + stopCode + ") " + stopName;
    }

    public String getStopCode() {
        return stopCode;
    }

    public String getStopName() {
        return stopName;
    }

    @Override
    public String getSnippet() {
        return "Tap for stop times";
    }
}
