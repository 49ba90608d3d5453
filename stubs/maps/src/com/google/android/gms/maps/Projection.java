/*
 * Stand-in for the Google Maps Android API (see the README): turns positions into the view's
 * pixels and back with the Web Mercator projection, for the camera and view size it was made with.
 */
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.worldSize = 256 * density * Math.pow(2, camera.zoom);
        this.centreX = worldX(camera.target.longitude);
        this.centreY = worldY(camera.target.latitude);
        this.width = width;
        this.height = height;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreen(0, height);
        LatLng northeast = fromScreen(width, 0);
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    /**
     * Package-private and keeps fractions in a PointF, where the library's public toScreenLocation
     * gives an integer Point.
     */
    PointF toScreen(LatLng position) {
        return new PointF((float) (width / 2.0 + worldX(position.longitude) - centreX),
                (float) (height / 2.0 + worldY(position.latitude) - centreY));
    }

    /**
     * Private in this stub, where the library offers fromScreenLocation publicly.
     */
    private LatLng fromScreen(double x, double y) {
        double worldXValue = centreX + x - width / 2.0;
        double worldYValue = centreY + y - height / 2.0;
        double longitude = worldXValue / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldYValue / worldSize))));
        return new LatLng(latitude, longitude);
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
