/*
 * Shows bus stops from an asset on a clustered map, lets the user search them by code or name, and
 * slides up a window of upcoming departures for a chosen stop. onMapReady loads the stops and
 * starts location updates, and a location fix centres the camera and hands the stops to the
 * cluster manager. Marker info windows and search rows both reach processWindowInfoTap, which sets
 * currentStopNumber and starts a fetch through loadBusStopTimes. A FetchDataTask posts a JSON
 * query and groups departures off the main thread, then onPostExecute moves them into the shared
 * busTimes list. Lists, camera and search state stay on the fragment, so onCreateView can restore
 * them.
 */
package com.melvezo.loganpytyl.timminstransit.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.melvezo.loganpytyl.timminstransit.R;
import com.melvezo.loganpytyl.timminstransit.models.BusTimeInfo;
import com.melvezo.loganpytyl.timminstransit.models.ClusterBusStop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives location callbacks itself: the fragment is the listener passed to locationManager when
 * updates are requested, and the one removed in onPause.
 */
public class TimesBusStopsFragment extends BaseFragment
        implements LocationListener {

    RecyclerView mBusStopTimesRecyclerView;
    private ClusterManager<ClusterBusStop> mClusterManager;
    MapView mapView;
    GoogleMap googleMap;
    RelativeLayout busStopTimesWindow;
    TextView timesWindowStopTextView;
    ImageButton closeTimesWindowButton;
    TextView locationMessageTextView;
    Button locationRefreshButton;
    TextView busTimesMessageTextView;
    Button busTimesRefreshButton;
    SwipeRefreshLayout busTimesSwipeRefresh;
    ImageButton myLocationButton;
    ImageButton closeSearchButton;
    LinearLayout searchViewContainer;
    SearchView searchView;
    RecyclerView searchStopsRecyclerView;
    ProgressBar locationLoadingSpinner;
    ProgressBar busTimesLoadingSpinner;
    /**
     * Cached marker icon, built on first use by getBusStopBitmapDescriptor and then shared by all
     * stop markers.
     */
    BitmapDescriptor bitmapDescriptor;
    LocationManager locationManager;
    Location currentLocation;
    String provider;
    /**
     * Set by the first onLocationChanged so that only the first fix calls setMapLocation; later
     * fixes just update currentLocation.
     */
    boolean mapAlreadyLoaded = false;
    Button blockToolbarOverlayButton;
    RelativeLayout locationMessageContainer;
    /**
     * Limits the rationale dialog in checkLocationPermission to one showing per fragment instance.
     */
    boolean alreadyShowedLocationNeededAlert;
    BusTimesAdapter busTimesAdapter;
    BusStopsSearchAdapter busStopsSearchAdapter;
    /**
     * Request code passed to every requestPermissions call here and matched in
     * onRequestPermissionsResult; any other code is ignored there.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * Every stop read from the asset. onMapReady loads it only while it is empty, and it stays on
     * the fragment across view recreation.
     */
    ArrayList<ClusterBusStop> busStops = new ArrayList<>();
    /**
     * Camera saved in onPause and restored by setMapLocation, so returning to the screen keeps the
     * user's pan and zoom.
     */
    CameraPosition cameraPosition;
    /**
     * True while the search list is open; onCreateView reads it to reopen the search UI after the
     * view is recreated.
     */
    boolean searchingBusStops = false;
    /**
     * The list the search adapter shows: matching recent stops first, then matching stops, so a
     * recent stop can appear twice. BusStopSearchHolder.onClick indexes into it by adapter
     * position.
     */
    ArrayList<ClusterBusStop> filteredBusStopsFinal = new ArrayList<>();
    /**
     * Either the busStops list itself (empty query) or a new list of matches.
     */
    ArrayList<ClusterBusStop> filteredBusStops = new ArrayList<>();
    ArrayList<ClusterBusStop> filteredRecentStops = new ArrayList<>();
    /**
     * Up to three most recent stops, newest first, saved as JSON by saveRecentBusStop and read
     * back by getRecentBusStops.
     */
    ArrayList<ClusterBusStop> unfilteredRecentStops = new ArrayList<>();
    /**
     * Stop code of the open times window; empty means no window is open. FetchDataTask compares it
     * with the code it fetched to decide whether its results still apply.
     */
    String currentStopNumber = "";
    /**
     * Title of the open window, saved in onPause so onCreateView can put it back on the recreated
     * view.
     */
    String currentStopTitle = "";
    String busTimesMessageTroubleConnecting = "Experiencing problem loading bus times. Please try again.";
    String busTimesMessageNoBusesFound = "No buses found.";
    /**
     * Shared with busTimesAdapter and changed only on the main thread: loadBusStopTimes clears it
     * and onPostExecute fills it.
     */
    ArrayList<BusTimeInfo> busTimes = new ArrayList<>();
    /**
     * Guards against a second FetchDataTask while one runs; set in loadBusStopTimes and cleared
     * only in onPostExecute.
     */
    boolean currentlyLoadingBusStopTimes;
    /**
     * Marker added for a stop picked from the search list; the previous one is removed first, so
     * at most one exists.
     */
    Marker tempMarker;
    Animation slide_down;
    Animation slide_up;

    /**
     * Stores the instance number in the arguments bundle, which onCreate reads back under the same
     * key; arguments survive the system recreating the fragment.
     */
    public static TimesBusStopsFragment newInstance(int instanceNumber) {
        Bundle args = new Bundle();
        args.putInt("com.ncapdevi.sample.argsInstance", instanceNumber);
        TimesBusStopsFragment fragment = new TimesBusStopsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mInt = args.getInt("com.ncapdevi.sample.argsInstance");
        }

        // Loaded once per fragment and reused for every show and hide of the times window.
        slide_down = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);

    }

    /**
     * Binds every view and listener, then restores the times window and search mode from fields
     * kept on the fragment, because this runs again each time the view is rebuilt while the
     * fragment instance lives on.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_times_bus_stops, container, false);

        // GET RECENT STOPS
        unfilteredRecentStops = getRecentBusStops();

        // FIELDS
        blockToolbarOverlayButton = view.findViewById(R.id.blockToolbarOverlayButton);

        // MY LOCATION BUTTON AND PROPERTIES
        myLocationButton = view.findViewById(R.id.myLocationButton);
        // Leaves search mode, closes any open times window and centres on the last fix at zoom 16;
        // with no fix it shows a dialog whose OK asks for the location permission again.
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchingBusStops = false;
                dismissKeyboard();
                // Closing clears currentStopNumber first, so a FetchDataTask still running sees a
                // different stop and discards its results in onPostExecute without fetching again.
                if (busStopTimesWindow.getVisibility() == View.VISIBLE) {
                    currentStopNumber = "";
                    busTimes.clear();
                    if (busTimesAdapter != null) busTimesAdapter.notifyDataSetChanged();
                    busStopTimesWindow.startAnimation(slide_down);
                    busStopTimesWindow.setVisibility(View.INVISIBLE);
                }
                // A fix lying exactly on zero latitude or zero longitude counts as missing and
                // falls through to the dialog.
                if (googleMap != null && currentLocation != null
                        && currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
                    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                } else {
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle("Location Not Detected")
                            .setMessage("We are having trouble detecting your location which is needed to locate bus stops around you.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                                }
                            })
                            .create().show();
                }
            }
        });

        // CLOSE SEARCH BUTTON
        closeSearchButton = view.findViewById(R.id.closeSearchButton);
        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaves search mode: clears the query without submitting it, scrolls the list
                // back to the top and swaps the close button back for the location button.
                searchingBusStops = false;
                searchView.setQuery("", false);
                searchStopsRecyclerView.scrollToPosition(0);
                closeSearchButton.setVisibility(View.INVISIBLE);
                myLocationButton.setVisibility(View.VISIBLE);
                searchStopsRecyclerView.setVisibility(View.GONE);
                dismissKeyboard();
            }
        });

        // SEARCH VIEW AND PROPERTIES
        searchViewContainer = view.findViewById(R.id.searchViewContainer);
        searchView = view.findViewById(R.id.searchView);
        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                dismissKeyboard();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Numeric queries match stop codes by prefix, others match stop names by
                // substring, both ignoring case. For example "12" matches codes 12 and 120 but not
                // 312, "-1" counts as numeric under isInteger, and "main" matches any name
                // containing "Main". An empty query shows every recent stop and every stop.
                String query = newText.toLowerCase();
                if (query.isEmpty()) {
                    // These assignments point at the source lists themselves rather than copies.
                    filteredRecentStops = unfilteredRecentStops;
                    filteredBusStops = busStops;
                } else {
                    ArrayList<ClusterBusStop> matchingRecentStops = new ArrayList<>();
                    ArrayList<ClusterBusStop> matchingBusStops = new ArrayList<>();
                    if (isInteger(query)) {
                        for (ClusterBusStop busStop : unfilteredRecentStops) {
                            if (busStop.getStopCode().toLowerCase().startsWith(query.toLowerCase())) {
                                matchingRecentStops.add(busStop);
                            }
                        }
                        for (ClusterBusStop busStop : busStops) {
                            if (busStop.getStopCode().toLowerCase().startsWith(query.toLowerCase())) {
                                matchingBusStops.add(busStop);
                            }
                        }
                    } else {
                        for (ClusterBusStop busStop : unfilteredRecentStops) {
                            if (busStop.getStopName().toLowerCase().contains(query.toLowerCase())) {
                                matchingRecentStops.add(busStop);
                            }
                        }
                        for (ClusterBusStop busStop : busStops) {
                            if (busStop.getStopName().toLowerCase().contains(query.toLowerCase())) {
                                matchingBusStops.add(busStop);
                            }
                        }
                    }
                    filteredRecentStops = matchingRecentStops;
                    filteredBusStops = matchingBusStops;
                }
                // The clone keeps addAll from growing filteredRecentStops, which may be the recent
                // list itself. A new adapter is made because the combined list is a new object.
                filteredBusStopsFinal = (ArrayList<ClusterBusStop>) filteredRecentStops.clone();
                filteredBusStopsFinal.addAll(filteredBusStops);
                busStopsSearchAdapter = new BusStopsSearchAdapter(filteredBusStopsFinal, getActivity());
                searchStopsRecyclerView.setAdapter(busStopsSearchAdapter);
                busStopsSearchAdapter.notifyDataSetChanged();
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus opens search mode and closes any open times window as the close
                // button does, so the search list and the window do not show together. Losing
                // focus changes nothing here.
                if (hasFocus) {
                    myLocationButton.setVisibility(View.INVISIBLE);
                    closeSearchButton.setVisibility(View.VISIBLE);
                    searchStopsRecyclerView.setVisibility(View.VISIBLE);
                    searchingBusStops = true;
                    if (busStopTimesWindow.getVisibility() == View.VISIBLE) {
                        currentStopNumber = "";
                        busTimes.clear();
                        if (busTimesAdapter != null) busTimesAdapter.notifyDataSetChanged();
                        busStopTimesWindow.startAnimation(slide_down);
                        busStopTimesWindow.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // SEARCH VIEW RECYCLERVIEW AND PROPERTIES
        searchStopsRecyclerView = view.findViewById(R.id.searchStopsRecyclerView);
        searchStopsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        searchStopsRecyclerView.setHasFixedSize(true);
        // Any change of scroll state, including the start of a drag, hides the keyboard and clears
        // the search focus.
        searchStopsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                dismissKeyboard();
            }
        });

        // LOCATION MESSAGE
        locationMessageTextView = view.findViewById(R.id.locationMessageTextView);

        // LOCATION REFRESH BUTTON
        locationRefreshButton = view.findViewById(R.id.locationRefreshButton);
        locationRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a fix this restarts the permission and provider steps; setMapLocation
                // then returns without doing anything until a fix exists.
                if (currentLocation == null) initiateLocationCheck();
                setMapLocation();
            }
        });

        // LOCATION LOADING SPINNER
        locationLoadingSpinner = view.findViewById(R.id.locationLoadingSpinner);

        // LOCATION MESSAGE CONTAINER
        locationMessageContainer = view.findViewById(R.id.locationMessageContainer);

        // GOOGLE MAP
        mapView = view.findViewById(R.id.map_view);
        if (mapView != null) {
            try {
                // Exceptions from MapView.onCreate are swallowed so the rest of the view still
                // builds and getMapAsync still runs.
                mapView.onCreate(savedInstanceState);
            } catch (Exception e) {
            }
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Runs once the map is ready; everything that needs googleMap or
                    // mClusterManager starts from here.
                    setGoogleMap(googleMap);
                    // INITIALIZE CLUSTER MANAGER
                    mClusterManager = new ClusterManager<>(getActivity(), googleMap);
                    // SET THE RENDERER FOR THE CLUSTER MANAGER
                    mClusterManager.setRenderer(new RenderCluster(getActivity(), googleMap, mClusterManager));
                    // The cluster manager needs camera idle events to recluster as the user zooms,
                    // and marker clicks to handle taps on clusters.
                    googleMap.setOnCameraIdleListener(mClusterManager);
                    googleMap.setOnMarkerClickListener(mClusterManager);
                    googleMap.setOnInfoWindowClickListener(mClusterManager);
                    mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<ClusterBusStop>() {
                        @Override
                        public void onClusterItemInfoWindowClick(ClusterBusStop clusterBusStop) {
                            processWindowInfoTap(clusterBusStop.getTitle());
                        }
                    });
                    // GoogleMap keeps one info window listener, so this one is in effect: every
                    // info window tap, including one on tempMarker, passes the marker title to
                    // processWindowInfoTap.
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            processWindowInfoTap(marker.getTitle());
                        }
                    });

                    // LOAD BUS STOPS FROM ASSETS
                    if (busStops.isEmpty()) {
                        // Loading only while the list is empty stops a recreated view from reading
                        // the asset again and adding every stop twice.
                        loadBusStopsFromAssets();
                    }

                    // START LOCATION CHECK
                    if (currentLocation == null) {
                        // With no fix yet the full permission and provider sequence runs; with a
                        // fix, checkLocationPermission alone turns on the my-location layer of
                        // this new map.
                        initiateLocationCheck();
                    } else {
                        checkLocationPermission();
                    }
                    // Moves the camera and adds the clustered stops now if a fix already exists;
                    // otherwise onLocationChanged calls it on the first fix.
                    setMapLocation();
                }
            });
        }

        // BUS STOP TIMES WINDOW
        busStopTimesWindow = view.findViewById(R.id.busStopTimesWindow);

        // TIMES WINDOW STOP TEXTVIEW
        timesWindowStopTextView = view.findViewById(R.id.timesWindowStopTextView);

        // CLOSE TIMES WINDOW BUTTON
        closeTimesWindowButton = view.findViewById(R.id.closeTimesWindowButton);
        closeTimesWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same close sequence as the location button: clearing currentStopNumber makes a
                // running fetch drop its results.
                currentStopNumber = "";
                busTimes.clear();
                if (busTimesAdapter != null) busTimesAdapter.notifyDataSetChanged();
                busStopTimesWindow.startAnimation(slide_down);
                busStopTimesWindow.setVisibility(View.INVISIBLE);
            }
        });

        // BUS STOP TIMES RECYCLERVIEW AND PROPERTIES
        mBusStopTimesRecyclerView = view.findViewById(R.id.busStopTimesRecyclerView);
        mBusStopTimesRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mBusStopTimesRecyclerView.setHasFixedSize(true);

        // BUS TIMES LOADING SPINNER
        busTimesLoadingSpinner = view.findViewById(R.id.busTimesLoadingSpinner);

        // BUS TIMES LOADING SWIPE REFRESH
        busTimesSwipeRefresh = view.findViewById(R.id.busTimesSwipeRefresh);
        // Colours the pull-to-refresh indicator; pulling reruns loadBusStopTimes for the stop in
        // currentStopNumber.
        busTimesSwipeRefresh.setProgressBackgroundColorSchemeColor(Color.parseColor("#0E458B"));
        busTimesSwipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE, Color.WHITE);
        busTimesSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadBusStopTimes();
            }
        });

        // MESSAGE TEXTVIEW
        busTimesMessageTextView = view.findViewById(R.id.busTimesMessageTextView);

        // REFRESH BUTTON
        busTimesRefreshButton = view.findViewById(R.id.busTimesRefreshButton);
        busTimesRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown after an empty or failed fetch; reruns the fetch for the same stop.
                loadBusStopTimes();
            }
        });

        // INITIALIZE ADAPTER FOR SEARCH VIEW BUS STOPS
        filteredBusStopsFinal = (ArrayList<ClusterBusStop>) filteredRecentStops.clone();
        // Builds the search list from whatever the lists hold now; on first creation both are
        // empty until loadBusStopsFromAssets fills them.
        filteredBusStopsFinal.addAll(filteredBusStops);
        busStopsSearchAdapter = new BusStopsSearchAdapter(filteredBusStopsFinal, getActivity());
        searchStopsRecyclerView.setAdapter(busStopsSearchAdapter);
        busStopsSearchAdapter.notifyDataSetChanged();

        // SET BUS TIMES LIST VIEW IF EXISTS
        if (!busTimes.isEmpty()) {
            // After view recreation busTimes still holds the last results, so the existing adapter
            // is reattached and the window reopened with the title saved in onPause, without a new
            // fetch.
            mBusStopTimesRecyclerView.setAdapter(busTimesAdapter);
            busTimesAdapter.notifyDataSetChanged();
            busTimesLoadingSpinner.setVisibility(View.GONE);
            timesWindowStopTextView.setText(currentStopTitle);
            mBusStopTimesRecyclerView.setVisibility(View.VISIBLE);
            busStopTimesWindow.setVisibility(View.VISIBLE);
        }

        // RESTORE SEARCH STATE
        if (searchingBusStops) {
            // Puts the search UI back as it was when the previous view was torn down.
            myLocationButton.setVisibility(View.INVISIBLE);
            closeSearchButton.setVisibility(View.VISIBLE);
            searchStopsRecyclerView.setVisibility(View.VISIBLE);
        }

        // LOCATION MANAGER
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof FragmentNavigation) {
            // Keeps the host as the navigation callback only when it implements
            // FragmentNavigation; otherwise the field is left as it was.
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // MapView must receive the host's lifecycle calls; here and in the methods below, a
        // NullPointerException from it is ignored.
        if (mapView != null) {
            try {
                mapView.onSaveInstanceState(bundle);
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (NullPointerException e) {
            }
        }
        super.onPause();
        // Saves the camera and the open stop's title before the view can be torn down, so
        // setMapLocation and onCreateView can restore them.
        if (googleMap != null) cameraPosition = googleMap.getCameraPosition();
        if (busStopTimesWindow.getVisibility() == View.VISIBLE) {
            currentStopTitle = timesWindowStopTextView.getText().toString();
        }
        dismissKeyboard();
        // Location updates stop while the screen is not shown; onResume asks for them again.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // provider is set only once the location permission was granted.
        if (provider != null) locationManager.requestLocationUpdates(provider, 1000, 100, this);
        if (mapView != null) {
            try {
                mapView.onResume();
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // onDestroyView has already run and set mapView to null, so this check normally skips the
        // call.
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            try {
                mapView.onLowMemory();
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clears markers, destroys the MapView and drops the cluster manager with the view. The
        // fields are set to null so later lifecycle calls and setMapLocation skip them, while the
        // stop and times lists stay for the next view.
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if (mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager = null;
        }
        super.onDestroyView();
    }

    public void setGoogleMap(GoogleMap googleMap) {
        // Called from onMapReady; this field is the map that other methods check for null before
        // use.
        this.googleMap = googleMap;
    }

    /**
     * Moves the stop to the front of the recent list, keeps at most three, reapplies the current
     * query to it, closes search mode and saves the list. loadBusStopTimes calls it for the stop
     * being fetched.
     */
    public void saveRecentBusStop(ClusterBusStop busStop) {
        // PREPARE RECENT STOPS FOR ADAPTER LIST
        for (int i = 0; i < unfilteredRecentStops.size(); i++) {
            // Duplicates are matched on both stop code and name, ignoring case, and only the first
            // match is removed.
            if (busStop.getStopCode().equalsIgnoreCase(unfilteredRecentStops.get(i).getStopCode()) &&
                    busStop.getStopName().toLowerCase().equalsIgnoreCase(unfilteredRecentStops.get(i).getStopName().toLowerCase())) {
                unfilteredRecentStops.remove(i);
                break;
            }
        }
        // Example: recent [A, B, C]; saving B gives [B, A, C]; saving a new D gives [D, A, B, C],
        // trimmed to [D, A, B].
        unfilteredRecentStops.add(0, busStop);
        while (unfilteredRecentStops.size() > 3) {
            unfilteredRecentStops.remove(unfilteredRecentStops.size() - 1);
        }

        // Recent matches are recomputed with the same rules as onQueryTextChange.
        String query = searchView.getQuery().toString().toLowerCase();
        if (query.isEmpty()) {
            filteredRecentStops = unfilteredRecentStops;
        } else {
            ArrayList<ClusterBusStop> matchingRecentStops = new ArrayList<>();
            if (isInteger(query)) {
                for (ClusterBusStop recentStop : unfilteredRecentStops) {
                    if (recentStop.getStopCode().toLowerCase().startsWith(query.toLowerCase())) {
                        matchingRecentStops.add(recentStop);
                    }
                }
            } else {
                for (ClusterBusStop recentStop : unfilteredRecentStops) {
                    if (recentStop.getStopName().toLowerCase().contains(query.toLowerCase())) {
                        matchingRecentStops.add(recentStop);
                    }
                }
            }
            filteredRecentStops = matchingRecentStops;
        }

        searchingBusStops = false;
        searchView.setQuery("", false);
        searchStopsRecyclerView.scrollToPosition(0);
        closeSearchButton.setVisibility(View.INVISIBLE);
        myLocationButton.setVisibility(View.VISIBLE);
        searchStopsRecyclerView.setVisibility(View.GONE);
        dismissKeyboard();

        // INITIALIZE ADAPTER FOR SEARCH VIEW BUS STOPS
        filteredBusStopsFinal = (ArrayList<ClusterBusStop>) filteredRecentStops.clone();
        filteredBusStopsFinal.addAll(filteredBusStops);
        busStopsSearchAdapter = new BusStopsSearchAdapter(filteredBusStopsFinal, getActivity());
        searchStopsRecyclerView.setAdapter(busStopsSearchAdapter);
        busStopsSearchAdapter.notifyDataSetChanged();

        // Stores the whole list as a Gson JSON array under a fixed key; commit writes
        // synchronously on the calling thread.
        SharedPreferences preferences = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(unfilteredRecentStops);
        edit.putString("recentBusStops", json);
        edit.commit();
    }

    /**
     * Reads the JSON written by saveRecentBusStop; a missing key gives an empty string and so an
     * empty list. Gson's result is copied into an ArrayList because that is the return type.
     */
    public ArrayList<ClusterBusStop> getRecentBusStops() {
        ArrayList<ClusterBusStop> recentBusStops = new ArrayList<>();
        List<ClusterBusStop> tempBusStops = new ArrayList<>();
        SharedPreferences preferences = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString("recentBusStops", "");
        if (!json.isEmpty()) {
            tempBusStops = gson.fromJson(json, new TypeToken<List<ClusterBusStop>>() {
            }.getType());
        }
        for (ClusterBusStop busStop : tempBusStops) {
            recentBusStops.add(busStop);
        }
        return recentBusStops;
    }

    public void processWindowInfoTap(String title) {
        // Takes the stop code between the first "(" and the first ") " in the title: for "Main St
        // (123) Stop", indexOf gives 8 and 12, so substring(9, 12) is "123". The title must
        // contain both, or indexOf returns -1 and substring throws. The code is set before
        // loadBusStopTimes, which looks it up and hands it to the task.
        currentStopNumber = title.substring(title.indexOf("(") + 1, title.indexOf(") "));
        loadBusStopTimes();
        timesWindowStopTextView.setText(title);
        // The title shrinks uniformly between 12 and 18 sp in 1 sp steps to fit long stop names.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(timesWindowStopTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(timesWindowStopTextView, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        busStopTimesWindow.startAnimation(slide_up);
        busStopTimesWindow.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the soft keyboard for the search view's window and removes its focus; called before
     * most actions so the keyboard does not stay over the map or the times window.
     */
    public void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.clearFocus();
    }
    
    /**
     * Draws the vector drawable at its intrinsic size into an ARGB_8888 bitmap, because marker
     * icons are made from bitmaps rather than vector drawables.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, @DrawableRes int vectorDrawableResourceId) {
        Drawable background = ContextCompat.getDrawable(context, vectorDrawableResourceId);
        background.setBounds(0, 0, background.getIntrinsicWidth(), background.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(background.getIntrinsicWidth(), background.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        background.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Builds the marker icon once and reuses it for every stop marker and for tempMarker.
     */
    private BitmapDescriptor getBusStopBitmapDescriptor() {
        if (bitmapDescriptor == null) {
            bitmapDescriptor = bitmapDescriptorFromVector(getActivity(), R.drawable.ic_vector_bus_stop_marker);
        }
        return bitmapDescriptor;
    }

    /**
     * Reads the stop asset in one go, parses it line by line into busStops and rebuilds the search
     * list. An IOException from opening or reading the asset is printed and leaves busStops empty,
     * and the search list is rebuilt anyway.
     */
    public void loadBusStopsFromAssets() {
        // TRY READING BUS STOP INFORMATION FROM ASSETS
        try {
            InputStream is = getActivity().getAssets().open("stop_information.txt");
            // available() is taken as the full size of the asset; the whole file is read into that
            // buffer and decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String info = new String(buffer, "UTF-8");
            Scanner fileScan = new Scanner(info);
            while (fileScan.hasNextLine()) {
                String line = fileScan.nextLine();
                // EACH LINE: STOP CODE, LATITUDE, LONGITUDE, STOP NAME
                String stopCode = line.substring(0, line.indexOf(","));
                // Fields split on the first three commas only, so the name keeps any later commas:
                // "123,48.47,-81.33,Main St, North" gives code "123", latitude 48.47, longitude
                // -81.33 and name "Main St, North". A line with fewer than three commas makes
                // substring throw.
                String afterStopCode = line.substring(line.indexOf(",") + 1);
                double latitude = Double.parseDouble(afterStopCode.substring(0, afterStopCode.indexOf(",")));
                String afterLatitude = afterStopCode.substring(afterStopCode.indexOf(",") + 1);
                double longitude = Double.parseDouble(afterLatitude.substring(0, afterLatitude.indexOf(",")));
                String stopName = afterLatitude.substring(afterLatitude.indexOf(",") + 1);
                busStops.add(new ClusterBusStop(stopCode, stopName, latitude, longitude));
            }
            fileScan.close();
            // filteredBusStops is busStops itself, so an empty query shows every stop.
            filteredBusStops = busStops;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Uses unfilteredRecentStops directly, so recent stops lead the list regardless of any
        // query.
        filteredBusStopsFinal = (ArrayList<ClusterBusStop>) unfilteredRecentStops.clone();
        filteredBusStopsFinal.addAll(filteredBusStops);
        busStopsSearchAdapter = new BusStopsSearchAdapter(filteredBusStopsFinal, getActivity());
        searchStopsRecyclerView.setAdapter(busStopsSearchAdapter);
        busStopsSearchAdapter.notifyDataSetChanged();
    }

    public void initiateLocationCheck() {
        // With permission, picks the best provider for empty criteria, disabled ones included, and
        // asks for updates at most every 1000 ms and 100 m, which arrive in onLocationChanged.
        // Without permission it shows the location message and refresh button while
        // checkLocationPermission's request or dialog is pending.
        if (checkLocationPermission()) {
            // GET PROVIDER
            Criteria criteria = new Criteria();
            provider = locationManager.getBestProvider(criteria, false);
            if (provider != null) {
                // Swaps the message for the spinner only when the message is showing, that is
                // after an earlier denied check.
                if (locationMessageTextView.getVisibility() == View.VISIBLE) {
                    locationMessageTextView.setVisibility(View.GONE);
                    locationRefreshButton.setVisibility(View.GONE);
                    locationLoadingSpinner.setVisibility(View.VISIBLE);
                }
                locationManager.requestLocationUpdates(provider, 1000, 100, this);
            }
        } else {
            locationLoadingSpinner.setVisibility(View.GONE);
            locationMessageTextView.setVisibility(View.VISIBLE);
            locationRefreshButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true only when fine location is granted, and then turns on the map's my-location
     * layer while hiding its built-in button, since the fragment has its own. Otherwise it
     * requests the permission, or, when Android says a rationale is due, shows an explaining
     * dialog once whose OK requests it. googleMap must already be set when permission is granted.
     */
    public boolean checkLocationPermission() {
        // LOCATION CHECK STUFF
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (!alreadyShowedLocationNeededAlert) {
                    alreadyShowedLocationNeededAlert = true;
                    new android.support.v7.app.AlertDialog.Builder(getContext())
                            .setTitle("Location Needed")
                            .setMessage("Your location is needed so we can locate bus stops around you.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                                }
                            })
                            .create().show();
                }
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        } else {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the location request code is handled. On a grant the spinner replaces the message
        // and updates start with a freshly chosen provider; anything else counts as denied and
        // brings back the message and refresh button.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationMessageTextView.setVisibility(View.GONE);
                    locationRefreshButton.setVisibility(View.GONE);
                    locationLoadingSpinner.setVisibility(View.VISIBLE);
                    // RECHECK LOCATION PERMISSION
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // GET PROVIDER
                        Criteria criteria = new Criteria();
                        // The provider stored here also lets onResume register again after a
                        // pause.
                        provider = locationManager.getBestProvider(criteria, false);
                        if (provider != null) {
                            locationManager.requestLocationUpdates(provider, 1000, 100, this);
                        }
                    }
                } else {
                    locationLoadingSpinner.setVisibility(View.GONE);
                    locationMessageTextView.setVisibility(View.VISIBLE);
                    locationRefreshButton.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix updates currentLocation, which the location button and setMapLocation read;
        // only the first one calls setMapLocation.
        currentLocation = location;
        if (!mapAlreadyLoaded) {
            mapAlreadyLoaded = true;
            setMapLocation();
        }
    }

    public void setMapLocation() {
        // Does nothing without a fix. Restores the camera saved in onPause unless it is missing or
        // its target lies on a zero line, otherwise centres on the fix at zoom 16. It then adds
        // every stop to the cluster manager, reclusters, shows the search view and hides the
        // location message and blockToolbarOverlayButton.
        if (currentLocation != null) {
            if (googleMap != null) {
                if (cameraPosition != null && cameraPosition.target.latitude != 0 && cameraPosition.target.longitude != 0) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                }
            }

            // ADD BUS STOPS TO CLUSTERMANAGER
            if (mClusterManager != null) {
                for (ClusterBusStop stop : busStops) {
                    mClusterManager.addItem(stop);
                }
                mClusterManager.cluster();
            }
            searchView.setVisibility(View.VISIBLE);
            locationMessageContainer.setVisibility(View.GONE);
            blockToolbarOverlayButton.setVisibility(View.GONE);
        }
    }

    /**
     * Provider state changes are ignored here.
     */
    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    /**
     * Base-10 check used to tell stop-code searches from name searches and to find non-numeric
     * line numbers.
     */
    public static boolean isInteger(String s) {
        return isInteger(s, 10);
    }

    /**
     * True when every character is a digit in the radix, allowing one leading minus: "42" and
     * "-42" are true, while "", "-" and "4-2" are false. Only characters are checked, not the size
     * of the number.
     */
    public static boolean isInteger(String s, int radix) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (i == 0 && s.charAt(i) == '-') {
                if (s.length() == 1) return false;
                else continue;
            }
            if (Character.digit(s.charAt(i), radix) < 0) return false;
        }
        return true;
    }

    /**
     * Starts a fetch for currentStopNumber: hides old messages and results, shows a spinner, saves
     * the stop as recent, points the times list at a new adapter over the emptied busTimes and
     * runs a FetchDataTask.
     */
    public void loadBusStopTimes() {
        dismissKeyboard();
        // Only one fetch runs at a time. Further calls return at once, and the flag is cleared
        // only in onPostExecute, which then fetches the stop open by then if it is another.
        if (currentlyLoadingBusStopTimes) {
            return;
        }
        currentlyLoadingBusStopTimes = true;
        busTimesMessageTextView.setText("");
        busTimesRefreshButton.setVisibility(View.INVISIBLE);
        mBusStopTimesRecyclerView.setVisibility(View.INVISIBLE);
        // The spinner is skipped during a pull-to-refresh, which already shows its own indicator.
        if (!busTimesSwipeRefresh.isRefreshing()) {
            busTimesLoadingSpinner.setVisibility(View.VISIBLE);
        }
        // The adapter built below wraps this same busTimes list, which onPostExecute fills with the
        // fetched times and then notifies the adapter.
        busTimes.clear();
        // Only the first stop whose code equals currentStopNumber, ignoring case, is saved; an
        // unknown code saves nothing.
        for (ClusterBusStop stop : busStops) {
            if (stop.getStopCode().equalsIgnoreCase(currentStopNumber)) {
                saveRecentBusStop(stop);
                break;
            }
        }
        // Rebuilds the combined list after saveRecentBusStop has reordered the recent stops.
        filteredBusStopsFinal = (ArrayList<ClusterBusStop>) filteredRecentStops.clone();
        filteredBusStopsFinal.addAll(filteredBusStops);
        busStopsSearchAdapter.notifyDataSetChanged();
        busTimesAdapter = new BusTimesAdapter(busTimes, getActivity());
        mBusStopTimesRecyclerView.setAdapter(busTimesAdapter);
        busTimesAdapter.notifyDataSetChanged();
        // The task copies currentStopNumber when it is constructed here, on the main thread.
        new FetchDataTask().execute();
    }

    /**
     * Renderer that draws each single stop with the bus stop icon; clusters keep the library's
     * default look.
     */
    private class RenderCluster extends DefaultClusterRenderer<ClusterBusStop> {

        RenderCluster(Context context, GoogleMap map, ClusterManager<ClusterBusStop> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onClusterRendered(Cluster<ClusterBusStop> cluster, Marker marker) {
            super.onClusterRendered(cluster, marker);
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterBusStop item, MarkerOptions markerOptions) {
            // Every stop marker uses the cached icon from getBusStopBitmapDescriptor.
            markerOptions.icon(getBusStopBitmapDescriptor());
            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }

    /**
     * Adapter over the fragment's busTimes list; it keeps that list itself, so changes to busTimes
     * show once the adapter is notified.
     */
    private class BusTimesAdapter extends RecyclerView.Adapter<BusTimesAdapter.BusTimeHolder> {
        private ArrayList<BusTimeInfo> mData;
        private Activity mActivity;

        public BusTimesAdapter(ArrayList<BusTimeInfo> data, Activity activity) {
            mData = data;
            mActivity = activity;
        }

        @NonNull
        @Override
        public BusTimesAdapter.BusTimeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_bus_time, parent, false);
            return new BusTimeHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BusTimesAdapter.BusTimeHolder holder, int position) {
            // Marking the holder not recyclable keeps RecyclerView from putting it back in the
            // pool to reuse for another position.
            holder.setIsRecyclable(false);
            BusTimeInfo busTimeInfo = mData.get(position);
            holder.busNameTextView.setText(busTimeInfo.getBusName());
            // Bus name shrinks between 10 and 16 sp, number between 20 and 40 sp and destination
            // between 8 and 12 sp, each in 1 sp steps.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.busNameTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.busNameTextView, 10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            holder.busNumberTextView.setText(busTimeInfo.getBusNumber());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.busNumberTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.busNumberTextView, 20, 40, 1, TypedValue.COMPLEX_UNIT_SP);
            holder.firstBusMinutesTextView.setText(busTimeInfo.getBusFirstTimeAway());
            holder.secondBusMinutesTextView.setText(busTimeInfo.getBusSecondTimeAway());
            holder.firstBusVerboseTextView.setText(busTimeInfo.getBusFirstTimeAwayVerbose());
            holder.secondBusVerboseTextView.setText(busTimeInfo.getBusSecondTimeAwayVerbose());
            holder.travelsToTextView.setText("Travels " + busTimeInfo.getBusTravelsTo());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.travelsToTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.travelsToTextView, 8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        /**
         * Views are looked up once per holder, in field initialisers that run after
         * super(itemView) has set itemView.
         */
        public class BusTimeHolder extends RecyclerView.ViewHolder {

            TextView busNameTextView = itemView.findViewById(R.id.busNameTextView);
            TextView busNumberTextView = itemView.findViewById(R.id.busNumberTextView);
            TextView firstBusMinutesTextView = itemView.findViewById(R.id.firstBusMinutesTextView);
            TextView secondBusMinutesTextView = itemView.findViewById(R.id.secondBusMinutesTextView);
            TextView firstBusVerboseTextView = itemView.findViewById(R.id.firstBusVerboseTextView);
            TextView secondBusVerboseTextView = itemView.findViewById(R.id.secondBusVerboseTextView);
            TextView travelsToTextView = itemView.findViewById(R.id.travelsToTextView);
            TextView seperatorLine = itemView.findViewById(R.id.seperatorLine);

            public BusTimeHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public int getItemCount() {
            if (mData == null) {
                return 0;
            }
            return mData.size();
        }
    }

    /**
     * Adapter over the combined list it was built with; a tapped row opens that stop on the map
     * and loads its times.
     */
    private class BusStopsSearchAdapter extends RecyclerView.Adapter<BusStopsSearchAdapter.BusStopSearchHolder> {
        private ArrayList<ClusterBusStop> mData;
        private Activity mActivity;

        public BusStopsSearchAdapter(ArrayList<ClusterBusStop> data, Activity activity) {
            mData = data;
            mActivity = activity;
        }

        @NonNull
        @Override
        public BusStopSearchHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_bus_stop_search, parent, false);
            return new BusStopSearchHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BusStopSearchHolder holder, int position) {
            ClusterBusStop busStop = mData.get(position);
            holder.stopCodeTextView.setText(busStop.getStopCode());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.stopCodeTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.stopCodeTextView, 16, 22, 1, TypedValue.COMPLEX_UNIT_SP);
            holder.stopNameTextView.setText(busStop.getStopName());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.stopNameTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.stopNameTextView, 8, 16, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        public class BusStopSearchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView stopCodeTextView = itemView.findViewById(R.id.stopCodeTextView);
            TextView stopNameTextView = itemView.findViewById(R.id.stopNameTextView);
            TextView seperatorLine = itemView.findViewById(R.id.seperatorLine);

            public BusStopSearchHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Finds the full stop whose title contains the row's code in parentheses: code 123
                // matches a title holding "(123)" but not "(1234)". Nothing happens while the map
                // is not ready or when no stop matches.
                int position = getAdapterPosition();
                if (googleMap != null) {
                    ClusterBusStop clickedStop = null;
                    for (ClusterBusStop busStop : busStops) {
                        if (busStop.getTitle().contains("(" + filteredBusStopsFinal.get(position).getStopCode() + ")")) {
                            clickedStop = busStop;
                            break;
                        }
                    }
                    if (clickedStop == null) return;
                    // Only one temporary marker exists: the previous one is removed before the new
                    // one is added, and its info window is shown at once.
                    if (tempMarker != null) tempMarker.remove();
                    tempMarker = googleMap.addMarker(new MarkerOptions()
                            .position(clickedStop.getPosition())
                            .title(clickedStop.getTitle())
                            .snippet(clickedStop.getSnippet())
                            .icon(getBusStopBitmapDescriptor()));
                    tempMarker.showInfoWindow();
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(clickedStop.getPosition(), 16));
                    dismissKeyboard();
                    // Same path as an info window tap: sets currentStopNumber from the title,
                    // fetches times and slides the window up.
                    processWindowInfoTap(clickedStop.getTitle());
                }
            }
        }

        @Override
        public int getItemCount() {
            if (mData == null) {
                return 0;
            }
            return mData.size();
        }
    }

    /**
     * The task fetches the stop that was open when it was created.
     */
    public class FetchDataTask extends AsyncTask<Void, Void, Void> {
        /**
         * Copied on the main thread when the task is created, so later changes to
         * currentStopNumber do not change which stop this task fetches.
         */
        private final String stopNumber = currentStopNumber;
        /**
         * Filled only on the background thread and moved into busTimes in onPostExecute, so the
         * adapter's list is not changed off the main thread.
         */
        private final ArrayList<BusTimeInfo> fetchedBusTimes = new ArrayList<>();
        private String responseString;
        /**
         * Stays false unless the request and parsing finish without an exception; onPostExecute
         * then shows the connection message.
         */
        private boolean validConnection;

        /**
         * Runs off the main thread: posts the query, reads the whole response and turns its calls
         * into at most one BusTimeInfo per line and destination, each holding its two earliest
         * departures.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // The endpoint can be replaced through the tracker.url system property; otherwise the
            // built-in address is used.
            Uri uri = Uri.parse(System.getProperty("tracker.url", "https://tracker.timminstransit.ca/Tmix.Cap.Ti.Process.AnyRide/api/GetCalls"));
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                URL url = new URL(uri.toString());
                connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
                // The stop code is sent after the fixed TM prefix; destination, line and direction
                // are left open, and results are grouped by line and destination.
                String content = "{\"query\":{\"fromStopAreaQuery\":\"TM" + stopNumber + "\",\"toStopAreaName\":\"\",\"lineId\":0,\"directionId\":0},\"configuration\":{\"grouping\":[\"Line\",\"Destination\"]}}";
                writer.write(content);
                writer.close();
                InputStream inputStream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                responseString = sb.toString();

                // The pattern carries a numeric zone offset, so the parsed instant and the minute
                // difference do not depend on the device's zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.CANADA);
                JSONObject parentObject = new JSONObject(responseString);
                // A cancelled stop skips all calls, which leaves the list empty and shows the
                // no-buses message.
                boolean isStopCancelled = false;
                if (parentObject.has("isStopCancelled")) {
                    isStopCancelled = parentObject.getBoolean("isStopCancelled");
                }
                if (!isStopCancelled) {
                    // The response holds groups, each with its own calls array; each inner call is
                    // read as one departure of one line.
                    JSONArray groups = parentObject.getJSONArray("calls");
                    for (int i = 0; i < groups.length(); i++) {
                        // CONTAINS ANOTHER ARRAY CALL
                        JSONObject group = (JSONObject) groups.get(i);
                        JSONArray groupCalls = group.getJSONArray("calls");
                        for (int j = 0; j < groupCalls.length(); j++) {
                            // EACH BUS
                            JSONObject call = (JSONObject) groupCalls.get(j);
                            String lineNumber = "";
                            String travelLocation = "";
                            String journeyId = "";
                            if (call.has("line")) {
                                lineNumber = call.getString("line").trim();
                            }
                            // Calls without a line are skipped.
                            if (lineNumber.isEmpty()) {
                                continue;
                            }
                            if (call.has("destination")) {
                                travelLocation = call.getString("destination").trim();
                            }
                            if (call.has("journeyId")) {
                                journeyId = call.getInt("journeyId") + "";
                                journeyId = journeyId.trim();
                            }
                            if (call.has("departure")) {
                                JSONObject departure = call.getJSONObject("departure");
                                // OBJECT WITH JSON DEPARTURE TIME
                                String departureTime = "";
                                String forecastTime = "";
                                if (departure.has("forecastTime")) {
                                    forecastTime = departure.getString("forecastTime").trim();
                                }
                                if (departure.has("plannedTime")) {
                                    departureTime = departure.getString("plannedTime").trim();
                                }
                                // The forecast time wins when present, else the planned time is
                                // used; a call with neither is skipped.
                                if (!forecastTime.isEmpty()) {
                                    departureTime = forecastTime;
                                }
                                if (departureTime != null && !departureTime.isEmpty()) {
                                    // PARSE DATA GET DIFFERENCE IN MINUTES
                                    long minutesAway = -1;
                                    String departureTimeVerbose = "";
                                    try {
                                        Date date = sdf.parse(departureTime);
                                        Date now = new Date();
                                        long diff = date.getTime() - now.getTime();
                                        // Integer division truncates toward zero: 90,000 ms gives
                                        // 1 minute and -30,000 ms gives 0, so a bus less than a
                                        // minute past due is still kept.
                                        minutesAway = (diff / 1000) / 60;

                                        // Calendar uses the device's default zone, so the verbose
                                        // text is local wall-clock time.
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTime(date);
                                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                        int min = calendar.get(Calendar.MINUTE);
                                        String minString = min + "";
                                        if (min < 10) minString = "0" + min;
                                        // 12-hour text: hour 13 and minute 5 give "1:05 PM", hour
                                        // 12 stays 12 with PM, and hour 0 becomes 12 with AM.
                                        if (hour > 12)
                                            departureTimeVerbose = (hour - 12) + ":" + minString + " PM";
                                        else if (hour == 12)
                                            departureTimeVerbose = hour + ":" + minString + " PM";
                                        else if (hour == 0)
                                            departureTimeVerbose = "12:" + minString + " AM";
                                        else
                                            departureTimeVerbose = hour + ":" + minString + " AM";
                                    } catch (ParseException pe) {
                                        pe.printStackTrace();
                                    }
                                    // Past departures, and times that failed to parse (minutesAway
                                    // still -1), are dropped.
                                    if (minutesAway < 0) continue;
                                    // VALID DEPARTURE BUS ENTRY, PROCESS DATA AND ADD TO TIMES
                                    String departureTimeSmart = "";
                                    // Examples: 3000 minutes gives 3000 / 1440 = 2, "2 days"; 2000
                                    // gives "1 day"; 150 gives 150 / 60 = 2, "2 hours"; 90 gives
                                    // "1 hour"; 45 gives "45 minutes"; 0 and 1 give "1 minute".
                                    if (minutesAway > 2879) {
                                        // AT LEAST 2 DAYS
                                        long days = minutesAway / 24 / 60;
                                        if (days <= 1)
                                            departureTimeSmart = "1 day";
                                        else departureTimeSmart = days + " days";
                                    } else if (minutesAway > 1439) {
                                        // AT LEAST 1 DAY BUT LESS THAN 2 DAYS
                                        departureTimeSmart = "1 day";
                                    } else if (minutesAway > 119) {
                                        // AT LEAST TWO HOURS
                                        long hours = minutesAway / 60;
                                        if (hours <= 1)
                                            departureTimeSmart = "1 hour";
                                        else departureTimeSmart = hours + " hours";
                                    } else if (minutesAway > 59) {
                                        // AT LEAST 1 HOUR BUT LESS THAN 2 HOURS
                                        departureTimeSmart = "1 hour";
                                    } else if (minutesAway > 1) {
                                        // FEWER THAN 60min but at least 2min
                                        if (minutesAway <= 1)
                                            departureTimeSmart = "1 minute";
                                        else departureTimeSmart = minutesAway + " minutes";
                                    } else {
                                        // THIS DEPARTURE IS ALMOST DEPARTING
                                        departureTimeSmart = "1 minute";
                                    }
                                    String busName = "";

                                    String lowerTravelLocation = travelLocation.toLowerCase();
                                    // Each known line gets a display name; any other line is
                                    // skipped by the default branch.
                                    switch (lineNumber) {
                                        case "9":
                                            busName = "Schumacher";
                                            break;
                                        case "6":
                                            busName = "Riverside";
                                            break;
                                        case "5":
                                            busName = "Westmount";
                                            break;
                                        case "7/6":
                                            busName = "Park / Riverside";
                                            break;
                                        case "7":
                                            busName = "Park Avenue";
                                            break;
                                        case "32":
                                            busName = "Lee / Rea South";
                                            break;
                                        case "31":
                                            busName = "Howard / Brousseau";
                                            break;
                                        case "16":
                                            busName = "South Porcupine / Porcupine";
                                            break;
                                        case "38":
                                            busName = "Melrose / Riverside";
                                            break;
                                        case "37":
                                            busName = "Riverside / Melrose";
                                            break;
                                        case "902":
                                            // A 902 bus is named Northbound when its lowercased
                                            // destination contains any of the listed words, and
                                            // Southbound otherwise.
                                            if (!lowerTravelLocation.contains("northbound") && !lowerTravelLocation.contains("kaleid") && !lowerTravelLocation.contains("kalied") && !lowerTravelLocation.contains("bonhomme") && !lowerTravelLocation.contains("bonhome") && !lowerTravelLocation.contains("mclean") && !lowerTravelLocation.contains("hosptial") && !lowerTravelLocation.contains("hospital"))
                                                busName = "Timmins Southbound";
                                            else
                                                busName = "Timmins Northbound";
                                            break;
                                        case "901":
                                            // A 901 bus is likewise Eastbound when its destination
                                            // contains any of these words, else Westbound.
                                            if (!lowerTravelLocation.contains("eastbound") && !lowerTravelLocation.contains("schumacher") && !lowerTravelLocation.contains("porcupine") && !lowerTravelLocation.contains("porcpine") && !lowerTravelLocation.contains("earl") && !lowerTravelLocation.contains("kenneth") && !lowerTravelLocation.contains("schum"))
                                                busName = "Timmins / Porcupine Westbound";
                                            else
                                                busName = "Timmins / Porcupine Eastbound";
                                            break;
                                        default:
                                            continue;
                                    }

                                    // Keeps the two earliest departures per line and destination
                                    // pair, compared ignoring case. Example: with first 10 and no
                                    // second (-1), a new 4 makes first 4 and second 10; a later 7
                                    // replaces the second with 7; another 4, equal to the first,
                                    // changes nothing.
                                    boolean addedNewTime = false;
                                    boolean insertedSecond = false;
                                    for (BusTimeInfo busTimeInfo : fetchedBusTimes) {
                                        if (busTimeInfo.getBusNumber().equalsIgnoreCase(lineNumber) && busTimeInfo.getBusTravelsTo().equalsIgnoreCase(travelLocation)) {
                                            // THIS BUS ALREADY EXISTS
                                            insertedSecond = true;
                                            if (busTimeInfo.getBusFirstMinutesAway() == minutesAway) {
                                                addedNewTime = true;
                                                continue;
                                            }
                                            if (minutesAway < busTimeInfo.getBusFirstMinutesAway()) {
                                                // INSERT TIME AT THE FIRST SLOT AND CHANGE OLD FIRST TIME TO SECOND
                                                busTimeInfo.setBusSecondTimeAway(busTimeInfo.getBusFirstTimeAway());
                                                busTimeInfo.setBusSecondTimeAwayVerbose(busTimeInfo.getBusFirstTimeAwayVerbose());
                                                busTimeInfo.setBusSecondMinutesAway(busTimeInfo.getBusFirstMinutesAway());
                                                busTimeInfo.setBusFirstTimeAway(departureTimeSmart);
                                                busTimeInfo.setBusFirstTimeAwayVerbose(departureTimeVerbose);
                                                busTimeInfo.setBusFirstMinutesAway(minutesAway);
                                            } else if (minutesAway < busTimeInfo.getBusSecondMinutesAway() || busTimeInfo.getBusSecondMinutesAway() == -1) {
                                                busTimeInfo.setBusSecondTimeAway(departureTimeSmart);
                                                busTimeInfo.setBusSecondTimeAwayVerbose(departureTimeVerbose);
                                                busTimeInfo.setBusSecondMinutesAway(minutesAway);
                                            }
                                            addedNewTime = true;
                                        }
                                    }
                                    // A new pair gets its own entry with an empty second slot
                                    // marked by -1.
                                    if (!addedNewTime && !insertedSecond) {
                                        // MAP TEXT BUS NUMBERS TO INTEGERS FOR SORTING
                                        String sortNumber = lineNumber;
                                        if (!isInteger(lineNumber)) {
                                            if (lineNumber.equalsIgnoreCase("7/6"))
                                                sortNumber = "8";
                                            else sortNumber = "100";
                                        }
                                        fetchedBusTimes.add(new BusTimeInfo(Integer.parseInt(sortNumber), lineNumber, busName, departureTimeSmart, "", departureTimeVerbose, "", minutesAway, -1, travelLocation));
                                    }
                                }
                            }
                        }
                    }
                }
                // The order comes from BusTimeInfo's own comparison.
                Collections.sort(fetchedBusTimes);
                validConnection = true;
                // doInBackground cannot touch views, so the empty and non-empty results are shown
                // through the activity's UI thread, while the fragment still has one.
                Activity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the empty case shows a message here; a non-empty result reveals the
                        // list now, and onPostExecute fills its rows.
                        if (fetchedBusTimes.isEmpty()) {
                            busTimesLoadingSpinner.setVisibility(View.GONE);
                            busTimesMessageTextView.setText(busTimesMessageNoBusesFound);
                            busTimesMessageTextView.setVisibility(View.VISIBLE);
                            busTimesRefreshButton.setVisibility(View.VISIBLE);
                        } else {
                            mBusStopTimesRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException je) {
                je.printStackTrace();
            } finally {
                // The connection and reader are closed whether or not the request succeeded.
                if (connection != null) connection.disconnect();
                try {
                    if (reader != null) reader.close();
                } catch (IOException e) {
                    System.out.println("Error closing stream");
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // The times are handed to the shown list here, on the main thread, and only while their
            // stop is still open.
            if (stopNumber.equals(currentStopNumber)) busTimes.addAll(fetchedBusTimes);
            // Notifies even when the results were dropped, so the list shows the cleared busTimes.
            busTimesAdapter.notifyDataSetChanged();
            // Cleared before the refetch below, otherwise loadBusStopTimes would return at once.
            currentlyLoadingBusStopTimes = false;
            // A stop tapped while this fetch ran is fetched now.
            if (!stopNumber.equals(currentStopNumber) && !currentStopNumber.isEmpty() && isAdded()) {
                // The rest is skipped because the new fetch manages its own spinner and messages.
                loadBusStopTimes();
                return;
            }
            // A failure shows the trouble message; after success with results the message stays
            // empty and the check below hides the refresh button.
            if (!validConnection) {
                busTimesMessageTextView.setText(busTimesMessageTroubleConnecting);
                busTimesMessageTextView.setVisibility(View.VISIBLE);
                busTimesRefreshButton.setVisibility(View.VISIBLE);
            }
            if (busTimesMessageTextView.getText().toString().equalsIgnoreCase(""))
                busTimesRefreshButton.setVisibility(View.INVISIBLE);
            // Both loading indicators end here, whichever one the fetch started with.
            busTimesLoadingSpinner.setVisibility(View.GONE);
            busTimesSwipeRefresh.setRefreshing(false);
        }
    }
}
