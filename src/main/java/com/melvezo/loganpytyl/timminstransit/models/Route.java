/*
 * Holds what a route's map screen needs: number, name, map center, zoom level and a selected stop
 * number. No setters exist, so values come only from the five-argument constructor. RoutesFragment
 * builds its list with that constructor and copies every getter's value into the map fragment's
 * arguments.
 */
package com.melvezo.loganpytyl.timminstransit.models;

import com.google.android.gms.maps.model.LatLng;

public class Route {
    private String routeNumber;
    private String routeName;
    private LatLng routeCenterPosition;
    private int routeMapZoomLevel;
    private String selectedBusStopNumber;

    public Route() {
    }

    public Route(String routeNumber, String routeName, LatLng routeCenterPosition, int routeMapZoomLevel, String selectedBusStopNumber) {
        this.routeNumber = routeNumber;
        this.routeName = routeName;
        this.routeCenterPosition = routeCenterPosition;
        this.routeMapZoomLevel = routeMapZoomLevel;
        this.selectedBusStopNumber = selectedBusStopNumber;
    }

    public String getRouteNumber() {
        return routeNumber;
    }

    public String getRouteName() {
        return routeName;
    }

    public LatLng getRouteCenterPosition() {
        return routeCenterPosition;
    }

    public int getRouteMapZoomLevel() { return routeMapZoomLevel; }

    public String getSelectedBusStopNumber() {
        return selectedBusStopNumber;
    }

}
