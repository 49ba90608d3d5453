package com.melvezo.loganpytyl.timminstransit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tracker.TrackerServer;

/**
 * Drives the app as its user would: starts it, lets the main thread run, reads the map. The tests
 * extend it, so the tracker stand-in runs while they do.
 */
public class TestSupport {
    private static TrackerServer tracker;
    public static String trackerUrl;

    protected TestSupport() {
    }

    /** Starts the tracker stand-in on a free port of 127.0.0.1 and points the app at it. */
    @BeforeClass
    public static void startTracker() throws IOException {
        tracker = new TrackerServer(new File("src/main/assets"));
        trackerUrl = tracker.start(0);
        System.setProperty("tracker.url", trackerUrl);
    }

    @AfterClass
    public static void stopTracker() {
        tracker.stop();
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread while background work (AsyncTasks, the clusterer) goes on. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("the screen did not get there");
    }

    public static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void deliverFix(MainActivity activity, String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(location);
        idle();
    }

    /** The texts of the map's marker labels and its open info window, in the order shown. */
    public static List<String> mapTexts(View mapView) {
        List<String> texts = new ArrayList<>();
        ViewGroup map = (ViewGroup) mapView;
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getVisibility() == View.VISIBLE) {
                texts.add(((TextView) map.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    /** Each row of the list as the texts of the given views, joined by " | ". */
    public static List<String> rowTexts(RecyclerView list, int... viewIds) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int id : viewIds) {
                TextView text = list.findViewHolderForAdapterPosition(i).itemView.findViewById(id);
                row.append(row.length() == 0 ? "" : " | ").append(text.getText());
            }
            rows.add(row.toString());
        }
        return rows;
    }

    /** Taps the visible map label that shows the text. */
    public static void tapMapText(View mapView, String text) {
        ViewGroup map = (ViewGroup) mapView;
        for (int i = 0; i < map.getChildCount(); i++) {
            TextView label = (TextView) map.getChildAt(i);
            if (label.getVisibility() == View.VISIBLE && label.getText().toString().equals(text)) {
                label.performClick();
                idle();
                return;
            }
        }
        fail("no label " + text + " in " + mapTexts(mapView));
    }
}
