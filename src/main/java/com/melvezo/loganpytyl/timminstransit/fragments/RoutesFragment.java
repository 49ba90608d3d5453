/*
 * Lists a fixed set of transit routes in a vertical RecyclerView and opens a map for the route the
 * user taps. onCreateView fills the fragment's routes list and hands that same list to a
 * RouteAdapter, which binds each Route to a row_route view. A row click reads the route at the
 * holder's adapter position, copies its fields into a Bundle and pushes a RouteMapFragment
 * carrying them through mFragmentNavigation. onAttach sets mFragmentNavigation when the host
 * implements FragmentNavigation. newInstance stores an instance number in the arguments, and
 * onCreate copies it into mInt.
 */
package com.melvezo.loganpytyl.timminstransit.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.melvezo.loganpytyl.timminstransit.R;
import com.melvezo.loganpytyl.timminstransit.models.Route;

import java.util.ArrayList;

public class RoutesFragment extends BaseFragment {

    RecyclerView recyclerView;
    RouteAdapter mAdapter;
    /**
     * Created with the fragment and never reassigned, so it outlives the view. When onCreateView
     * runs again after the view is destroyed, the isEmpty check finds the list full and skips
     * adding the 14 routes a second time, which would otherwise double every row.
     */
    ArrayList<Route> routes = new ArrayList<>();


    /**
     * The argument key written here has to match the one onCreate reads back, or onCreate gets 0
     * instead of the instance number.
     */
    public static RoutesFragment newInstance(int instance) {
        Bundle args = new Bundle();
        args.putInt("com.ncapdevi.sample.argsInstance", instance);
        RoutesFragment fragment = new RoutesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 when the key is absent; with no arguments at all, mInt is
            // left unchanged.
            mInt = arguments.getInt("com.ncapdevi.sample.argsInstance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_routes, container, false);

        // Each Route takes number, display name, map center, zoom level and a stop number, in that
        // order. 901 and 902 each appear twice with different names, so a row is identified by its
        // position, not its number.
        if(routes.isEmpty()){
            // the route list is only filled once per fragment instance
            routes.add(new Route("5", "Westmount", new LatLng(48.48623005776853, -81.3349423930049), 13, "1906"));
            routes.add(new Route("6", "Riverside", new LatLng(48.478003212680136, -81.36083409190178), 12, "1821"));
            routes.add(new Route("7", "Park Avenue", new LatLng(48.47747868328079, -81.35019276291132), 12, "1821"));
            routes.add(new Route("7/6", "Park / Riverside", new LatLng(48.47877043828772, -81.35554309934378), 12, "1821"));
            routes.add(new Route("9", "Schumacher", new LatLng(48.47629336021839, -81.30673762410878), 13, "1834"));
            routes.add(new Route("16", "South Porcupine / Porcupine", new LatLng(48.49022499001365, -81.25450059771538), 11, "1821"));
            routes.add(new Route("31", "Howard / Brousseau", new LatLng(48.48366734015489, -81.32416862994432), 14, "1821"));
            routes.add(new Route("32", "Lee / Rea South", new LatLng(48.46607305092634, -81.3326383754611), 13, "1803"));
            routes.add(new Route("37", "Riverside / Melrose", new LatLng(48.48434136610426, -81.36019002646208), 12, "1840"));
            routes.add(new Route("38", "Melrose / Riverside", new LatLng(48.48387423796189, -81.36023696511984), 12, "1821"));
            routes.add(new Route("901", "Timmins / Porcupine Eastbound", new LatLng(48.49182083058586, -81.25507894903421), 11, "1834"));
            routes.add(new Route("901", "Timmins / Porcupine Westbound", new LatLng(48.4827023985269, -81.35896492749453), 12, "1821"));
            routes.add(new Route("902", "Timmins Northbound", new LatLng(48.48670116415486, -81.32989279925825), 13, "1841"));
            routes.add(new Route("902", "Timmins Southbound", new LatLng(48.46646631461473, -81.33368276059628), 13, "1821"));
        }

        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
        // The RecyclerView's size does not depend on the adapter contents
        recyclerView.setHasFixedSize(true);
        // The adapter receives this same list object, so the adapter's mData and the routes read
        // in onClick are one list and their positions agree.
        mAdapter = new RouteAdapter(routes, getActivity());
        recyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host is stored only when it implements FragmentNavigation; onClick pushes the map
        // through this reference.
        if (context instanceof FragmentNavigation) {
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }

    /**
     * This override and the lifecycle overrides after it only call the superclass and add no
     * behavior of their own.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Binds each Route in mData to a row_route view showing its number and name, and gives each
     * row a click handler that opens that route's map.
     */
    private class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.RouteHolder> {
        // Stores a reference to the data being handled
        private ArrayList<Route> mData;
        // Stores the activity for referencing
        private Activity mActivity;

        public RouteAdapter(ArrayList<Route> data, Activity activity) {
            mData = data;
            mActivity = activity;
        }

        // Provide a reference to the views for each data item
        public class RouteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView routeNumberTextView;
            TextView routeNameTextView;
            TextView seperatorLine;

            public RouteHolder(View itemView) {
                super(itemView);
                routeNumberTextView = itemView.findViewById(R.id.routeNumberTextView);
                routeNameTextView = itemView.findViewById(R.id.routeNameTextView);
                seperatorLine = itemView.findViewById(R.id.seperatorLine);

                itemView.setClickable(true);
                // Registering the holder as the row's listener makes the whole row the tap target.
                itemView.setOnClickListener(this);
            }

            /**
             * On a click event, retrieve the fields from the route, and create a bundle to send to the map fragment
             * through the fragment navigation
             */
            @Override
            public void onClick(View v) {
                // getAdapterPosition gives NO_POSITION when the row's data position can't be
                // resolved, such as during a pending layout change. The tap is then ignored
                // instead of indexing the list with -1.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The key strings are the only link between these values and the arguments
                    // RouteMapFragment receives, so a reader of those arguments must use the same
                    // names.
                    Bundle routeInfo = new Bundle();
                    routeInfo.putString("route_number", routes.get(position).getRouteNumber());
                    routeInfo.putString("route_name", routes.get(position).getRouteName());
                    // The center LatLng goes in as two separate doubles, latitude and longitude.
                    routeInfo.putDouble("route_latitude", routes.get(position).getRouteCenterPosition().latitude);
                    routeInfo.putDouble("route_longitude", routes.get(position).getRouteCenterPosition().longitude);
                    routeInfo.putString("route_selected_stop_number", routes.get(position).getSelectedBusStopNumber());
                    routeInfo.putInt("route_map_zoom_level", routes.get(position).getRouteMapZoomLevel());

                    RouteMapFragment routeMapFragment = new RouteMapFragment();
                    routeMapFragment.setArguments(routeInfo);
                    mFragmentNavigation.pushFragment(routeMapFragment);
                }
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public RouteHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_route, parent, false);

            return new RouteHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(RouteHolder holder, int position) {
            // Marking the holder non-recyclable stops the RecyclerView from reusing it for another
            // position.
            holder.setIsRecyclable(false);

            // get element/data item from the dataset at the specified position and replace the
            // contents of the view with that element
            Route route = mData.get(position);
            holder.routeNumberTextView.setText(route.getRouteNumber());
            holder.routeNameTextView.setText(route.getRouteName());

            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.routeNameTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM); // auto fit the text to the textview's width
            // min size is 12sp, max size is 18sp and step granularity is 1sp
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.routeNameTextView, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        // Return the size of the dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // mData is the routes list passed in onCreateView, which is never null there; the
            // check only matters for an adapter built with null.
            if(mData == null)
                return 0;

            return mData.size();
        }
    }
}
