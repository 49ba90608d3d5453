/*
 * Checks the Times tab's map of stops: the first location fix, location permission and its denial,
 * stop search, and the recent stops at the top of the search list. Its static helpers, shared with
 * BusTimesTest, open a stop through its marker and info window, wait for the bus times, and start
 * the app with permission granted and a fix delivered so the stops are on the map.
 */
package com.melvezo.loganpytyl.timminstransit.fragments;

import static com.melvezo.loganpytyl.timminstransit.TestSupport.current;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.deliverFix;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.idle;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.idleUntil;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.mapTexts;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.rowTexts;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.tapMapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.melvezo.loganpytyl.timminstransit.MainActivity;
import com.melvezo.loganpytyl.timminstransit.R;
import com.melvezo.loganpytyl.timminstransit.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TimesBusStopsFragmentTest extends TestSupport {
    /** Opens a stop as its user does: its marker, then its info window; waits for the bus times. */
    static void openStop(TimesBusStopsFragment times, String title) throws Exception {
        // The first tap selects the stop; the info window label it opens carries the title plus a
        // Tap for stop times line, and tapping that starts the load.
        tapMapText(times.mapView, title);
        tapMapText(times.mapView, title + "\nTap for stop times");
        waitForTimes(times);
    }

    static void waitForTimes(final TimesBusStopsFragment times) throws Exception {
        // Polls until currentlyLoadingBusStopTimes is false, checking after each 50 ms of
        // main-thread time, for up to 500 rounds.
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !times.currentlyLoadingBusStopTimes;
            }
        });
    }

    static TimesBusStopsFragment startWithFix() throws Exception {
        // Granted before the activity starts, unlike the denial test, where starting asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = TestSupport.start();
        TimesBusStopsFragment times = (TimesBusStopsFragment) current(activity);
        // The fix goes to the fragment's own provider; its point and zoom are checked in the first
        // test.
        deliverFix(activity, times.provider, 48.4745, -81.3250);
        idleUntil(stopsShown(times));
        return times;
    }

    static Callable<Boolean> stopsShown(final TimesBusStopsFragment times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // mapView is null until the fragment's view exists; a Downtown Terminal label
                // means the stops were drawn.
                return times.mapView != null && mapTexts(times.mapView).contains("(1821) Downtown Terminal");
            }
        };
    }

    static List<String> searchList(TimesBusStopsFragment times) {
        return rowTexts(times.searchStopsRecyclerView, R.id.stopCodeTextView, R.id.stopNameTextView);
    }

    @Test
    public void firstFixCentresOnTheUserAndPutsEveryStopOnTheMap() throws Exception {
        TimesBusStopsFragment times = startWithFix();

        // The first fix centres on the user at zoom 16 and puts all 26 stop labels up, with no
        // location message or overlay.
        assertEquals(new LatLng(48.4745, -81.3250), times.googleMap.getCameraPosition().target);
        assertEquals(16, times.googleMap.getCameraPosition().zoom, 0);
        assertEquals(26, mapTexts(times.mapView).size());
        assertTrue(mapTexts(times.mapView).contains("(1862) South Porcupine Terminal"));
        assertEquals(View.VISIBLE, times.searchView.getVisibility());
        assertEquals(View.GONE, times.locationMessageContainer.getVisibility());
        assertEquals(View.GONE, times.blockToolbarOverlayButton.getVisibility());

        MainActivity activity = (MainActivity) times.getActivity();
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // The fragment itself is the location listener: it is removed when Routes replaces it and
        // added again when Times comes back, as the same instance with its 26 labels.
        assertTrue(locations.getLocationUpdateListeners().contains(times));
        activity.findViewById(R.id.routesTabButton).performClick();
        idle();
        assertFalse(locations.getLocationUpdateListeners().contains(times));
        activity.findViewById(R.id.timesTabButton).performClick();
        idleUntil(stopsShown(times));
        assertEquals(times, current(activity));
        assertEquals(26, mapTexts(times.mapView).size());
        assertTrue(locations.getLocationUpdateListeners().contains(times));
    }

    @Test
    public void deniedLocationShowsTheMessageAndRefreshButton() {
        MainActivity activity = TestSupport.start();
        TimesBusStopsFragment times = (TimesBusStopsFragment) current(activity);
        // Without a grant, starting asks for fine location; the test answers with a denial through
        // the activity.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});

        // The denial shows the message and Refresh with no spinner.
        assertEquals(View.VISIBLE, times.locationMessageTextView.getVisibility());
        assertEquals(View.VISIBLE, times.locationRefreshButton.getVisibility());
        assertEquals(View.GONE, times.locationLoadingSpinner.getVisibility());
        assertEquals(View.VISIBLE, times.locationMessageContainer.getVisibility());
    }

    @Test
    public void rationaleDialogShowsOnceAndMyLocationWithoutFixSaysNotDetected() {
        // With a rationale due, starting shows the Location Needed dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity activity = TestSupport.start();
        TimesBusStopsFragment times = (TimesBusStopsFragment) current(activity);
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals("Location Needed", ((TextView) rationale.findViewById(R.id.alertTitle)).getText().toString());
        rationale.dismiss();

        times.locationRefreshButton.performClick();
        idle();
        // Refresh shows no second rationale: the latest dialog is still the first one.
        assertEquals(rationale, ShadowDialog.getLatestDialog());

        // With no fix yet, My location answers with Location Not Detected.
        times.myLocationButton.performClick();
        idle();
        Dialog notDetected = ShadowDialog.getLatestDialog();
        assertEquals("Location Not Detected", ((TextView) notDetected.findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void searchMatchesCodesByPrefixAndNamesAnywhere() throws Exception {
        TimesBusStopsFragment times = startWithFix();
        // Focusing the search box shows the stop list and close button and hides My location.
        times.searchView.findViewById(R.id.search_src_text).requestFocus();
        idle();
        assertEquals(View.VISIBLE, times.searchStopsRecyclerView.getVisibility());
        assertEquals(View.VISIBLE, times.closeSearchButton.getVisibility());
        assertEquals(View.INVISIBLE, times.myLocationButton.getVisibility());

        // Codes match by prefix, so 184 gives 1840 to 1843 in code order.
        times.searchView.setQuery("184", false);
        idle();
        assertEquals("[1840 | Melrose Blvd, 1841 | Hospital Rd, 1842 | Melrose Blvd North, 1843 | College Rd]",
                searchList(times).toString());
        // Names match anywhere and ignore case, so TERMINAL finds both terminals.
        times.searchView.setQuery("TERMINAL", false);
        idle();
        assertEquals("[1821 | Downtown Terminal, 1862 | South Porcupine Terminal]", searchList(times).toString());

        // Closing clears the query and hides the list, yet the list still holds rows.
        times.closeSearchButton.performClick();
        idle();
        assertEquals("", times.searchView.getQuery().toString());
        assertEquals(View.GONE, times.searchStopsRecyclerView.getVisibility());
        assertEquals(View.VISIBLE, times.myLocationButton.getVisibility());
        assertFalse(searchList(times).isEmpty());
    }

    @Test
    public void lastThreeOpenedStopsComeFirstNewestFirstAfterARestart() throws Exception {
        TimesBusStopsFragment times = startWithFix();
        // Five opens of four stops with 1821 twice: the recents hold 1901, 1821, 1831 newest
        // first, the repeat moved up rather than listed twice, and 1801 drops out as the oldest.
        openStop(times, "(1821) Downtown Terminal");
        openStop(times, "(1801) Lee Ave");
        openStop(times, "(1831) Algonquin Blvd at Hollinger Ln");
        openStop(times, "(1821) Downtown Terminal");
        openStop(times, "(1901) Westmount Blvd at Cedar St");

        // A second activity in the same test still lists them, so the recents outlive the fragment
        // that stored them.
        TimesBusStopsFragment restarted = (TimesBusStopsFragment) current(TestSupport.start());
        List<String> rows = searchList(restarted);
        assertEquals("[1901 | Westmount Blvd at Cedar St, 1821 | Downtown Terminal, 1831 | Algonquin Blvd at Hollinger Ln, 1801 | Lee Ave]",
                rows.subList(0, 4).toString());
        // Three recents then all 26 stops, so the fourth row, 1801, is the first of the full list.
        assertEquals(3 + 26, rows.size());
    }
}
