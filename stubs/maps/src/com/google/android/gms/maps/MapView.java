/*
 * Stand-in for the Google Maps Android API's MapView (see the README). No tiles and no gestures:
 * it shows each marker as a small label with its icon and title, at its place for the camera; a
 * tap on a label is a marker tap. The open info window is a label with title and snippet, whose tap
 * is an info-window tap. Polylines are drawn as plain lines. getMapAsync hands the map over on the
 * main thread later, never at once, and not after onDestroy.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Map<Marker, TextView> labels = new LinkedHashMap<>();
    private final TextView infoWindow;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Marker infoWindowMarker;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.parseColor("#EDEBE4"));
        infoWindow = new TextView(context);
        infoWindow.setBackgroundColor(Color.parseColor("#FFF9C4"));
        infoWindow.setTextColor(Color.BLACK);
        infoWindow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        infoWindow.setPadding(12, 8, 12, 8);
        infoWindow.setVisibility(View.GONE);
        infoWindow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.infoWindowTapped(infoWindowMarker);
            }
        });
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    void addMarker(final Marker marker) {
        TextView label = new TextView(getContext());
        label.setText(marker.getTitle());
        label.setBackgroundColor(Color.WHITE);
        label.setTextColor(Color.parseColor("#212121"));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        if (marker.getIcon() != null) {
            label.setCompoundDrawablesWithIntrinsicBounds(
                    new BitmapDrawable(getResources(), marker.getIcon().getBitmap()), null, null, null);
        }
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.markerTapped(marker);
            }
        });
        labels.put(marker, label);
        addView(label, getChildCount() - 1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        refresh();
    }

    void removeMarker(Marker marker) {
        TextView label = labels.remove(marker);
        if (label != null) {
            removeView(label);
        }
        if (marker == infoWindowMarker) {
            showInfoWindow(null);
        }
    }

    void removeMarkers() {
        for (TextView label : labels.values()) {
            removeView(label);
        }
        labels.clear();
        showInfoWindow(null);
        invalidate();
    }

    /** One info window at a time, as on a map; a marker without a title has none. */
    void showInfoWindow(Marker marker) {
        if (marker == null || marker.getTitle() == null || !labels.containsKey(marker)) {
            infoWindowMarker = null;
            infoWindow.setVisibility(View.GONE);
            return;
        }
        infoWindowMarker = marker;
        infoWindow.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
        infoWindow.setVisibility(View.VISIBLE);
        refresh();
    }

    /** Puts every label at its marker's place for the current camera and view size. */
    void refresh() {
        Projection projection = map.getProjection();
        for (Map.Entry<Marker, TextView> entry : labels.entrySet()) {
            PointF point = projection.toScreen(entry.getKey().getPosition());
            entry.getValue().setTranslationX(point.x);
            entry.getValue().setTranslationY(point.y);
        }
        if (infoWindowMarker != null) {
            PointF point = projection.toScreen(infoWindowMarker.getPosition());
            infoWindow.setTranslationX(point.x);
            infoWindow.setTranslationY(point.y - infoWindow.getHeight());
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        for (Polyline polyline : map.polylines) {
            linePaint.setColor(polyline.getColor());
            linePaint.setStrokeWidth(polyline.getWidth());
            List<LatLng> points = polyline.getPoints();
            for (int i = 1; i < points.size(); i++) {
                PointF from = projection.toScreen(points.get(i - 1));
                PointF to = projection.toScreen(points.get(i));
                canvas.drawLine(from.x, from.y, to.x, to.y, linePaint);
            }
        }
    }
}
