/*
 * Opens routes from the Routes list and checks each map: title, camera, stop labels and path, the
 * selected stop across a trip to the timetable, and which stops the 901 and 902 directions show.
 * The class does not extend TestSupport, so its @BeforeClass does not start the tracker server
 * here; the @Before method starts the app and opens the Routes tab before each test.
 */
package com.melvezo.loganpytyl.timminstransit.fragments;

import static com.melvezo.loganpytyl.timminstransit.TestSupport.current;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.idle;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.mapTexts;
import static com.melvezo.loganpytyl.timminstransit.TestSupport.tapMapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.melvezo.loganpytyl.timminstransit.MainActivity;
import com.melvezo.loganpytyl.timminstransit.R;
import com.melvezo.loganpytyl.timminstransit.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteMapFragmentTest {
    private MainActivity activity;

    @Before
    public void openRoutesTab() {
        activity = TestSupport.start();
        activity.findViewById(R.id.routesTabButton).performClick();
        idle();
    }

    /**
     * Scrolls first because findViewHolderForAdapterPosition gives null for a row that is not laid
     * out, as rows 10 to 13 may not be.
     */
    private RouteMapFragment openRow(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.scrollToPosition(row);
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        return (RouteMapFragment) current(activity);
    }

    @Test
    public void routeMapShowsPathStopsAndSelectedStop() {
        RouteMapFragment map = openRow(0);

        assertEquals("Route 5", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("Westmount", ((TextView) activity.findViewById(R.id.routeTopTextView)).getText().toString());
        // The camera centres on the route at zoom 13.
        assertEquals(new LatLng(48.48623005776853, -81.3349423930049), map.googleMap.getCameraPosition().target);
        assertEquals(13, map.googleMap.getCameraPosition().zoom, 0);
        // Stop labels come in order, then the open info window as code, newline, name; route 5
        // opens with 1906 selected.
        assertEquals(Arrays.asList("1821", "1901", "1906", "1907", "1906\nWestmount Plaza"), mapTexts(map.mapView));
        // The first polyline is the route path, seven points, checked at both ends.
        List<LatLng> path = map.googleMap.getPolylines().get(0).getPoints();
        assertEquals(7, path.size());
        assertEquals(new LatLng(48.47400, -81.33000), path.get(0));
        assertEquals(new LatLng(48.49250, -81.33300), path.get(6));
    }

    @Test
    public void tappedStopStaysSelectedAfterTheTimetable() {
        RouteMapFragment map = openRow(0);
        // Tapping a stop's label moves the info window to that stop.
        tapMapText(map.mapView, "1901");
        assertTrue(mapTexts(map.mapView).contains("1901\nWestmount Blvd at Cedar St"));

        activity.findViewById(R.id.moreInfoButton).performClick();
        idle();
        activity.onBackPressed();
        idle();

        // Back returns the same fragment instance, with 1901 still selected and one path rather
        // than a second polyline drawn on return.
        assertEquals(map, current(activity));
        assertEquals(Arrays.asList("1821", "1901", "1906", "1907", "1901\nWestmount Blvd at Cedar St"), mapTexts(map.mapView));
        assertEquals(1, map.googleMap.getPolylines().size());
        assertEquals(7, map.googleMap.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void route901And902ShowOnlyTheirDirectionsStops() {
        // Rows 10 to 13 hold the 901 and 902 directions; each shows only its own stops, with the
        // selected stop last.
        assertEquals(Arrays.asList("1871", "1831", "1834", "1862", "1834\nFirst Ave Schumacher"), mapTexts(openRow(10).mapView));
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("1821", "1823", "1813", "1821\nDowntown Terminal"), mapTexts(openRow(11).mapView));
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("1873", "1841", "1843", "1841\nHospital Rd"), mapTexts(openRow(12).mapView));
        activity.onBackPressed();
        idle();
        assertEquals(Arrays.asList("1821", "1801", "1803", "1821\nDowntown Terminal"), mapTexts(openRow(13).mapView));
    }

    @Test
    public void moreInfoShowsTheRoutesTimetable() {
        // Row 12 is route 902, Timmins Northbound; More info pushes its timetable image.
        RouteMapFragment map = openRow(12);
        activity.findViewById(R.id.moreInfoButton).performClick();
        idle();

        assertTrue(current(activity) instanceof RouteTimetableFragment);
        assertEquals("Route 902", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertEquals("Timmins Northbound", ((TextView) activity.findViewById(R.id.routeTopTextView)).getText().toString());
        ImageView schedule = activity.findViewById(R.id.photo_view);
        assertEquals(R.drawable.schedule_902_n, shadowOf(schedule.getDrawable()).getCreatedFromResId());

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks each ImageButton in the toolbar, which takes in its navigation button; the map
        // must then be current again.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        assertEquals(map, current(activity));
    }
}
