/*
 * Stand-in for the Google Maps Android API (see the README): the map's control settings.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    /** The stand-in draws no my-location button, so there is nothing to turn on or off. */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
