/*
 * Drives both tabs end to end against the local tracker server: the Routes tab lists its routes, a
 * row opens a map that Back leaves, and returning to Times shows the very fragment seen at launch.
 */
package com.melvezo.loganpytyl.timminstransit;

import static com.melvezo.loganpytyl.timminstransit.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.melvezo.loganpytyl.timminstransit.fragments.RouteMapFragment;
import com.melvezo.loganpytyl.timminstransit.fragments.RoutesFragment;
import com.melvezo.loganpytyl.timminstransit.fragments.TimesBusStopsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TestSupport {
    @Test
    public void opensOnTimesAndRoutesTabListsTheRoutes() {
        MainActivity activity = TestSupport.start();
        // Kept so the last step can check identity: showTab puts the activity's own field back in
        // the container, so the Times root is one object across tab switches.
        TimesBusStopsFragment timesRoot = (TimesBusStopsFragment) current(activity);

        activity.findViewById(R.id.routesTabButton).performClick();
        TestSupport.idle();
        assertTrue(current(activity) instanceof RoutesFragment);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // The Routes list holds fourteen routes, and its first two rows read route number then
        // name.
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals("[5 | Westmount, 6 | Riverside]",
                TestSupport.rowTexts(list, R.id.routeNumberTextView, R.id.routeNameTextView).subList(0, 2).toString());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        TestSupport.idle();
        assertTrue(current(activity) instanceof RouteMapFragment);
        // pushFragment put the map on the back stack, so Back pops to the Routes root.
        activity.onBackPressed();
        TestSupport.idle();
        assertTrue(current(activity) instanceof RoutesFragment);

        activity.findViewById(R.id.timesTabButton).performClick();
        TestSupport.idle();
        assertSame(timesRoot, current(activity));
    }
}
