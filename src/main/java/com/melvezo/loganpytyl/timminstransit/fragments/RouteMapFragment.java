/*
 * Displays one bus route on a Google map, with the route's path drawn as a line and its stops as
 * markers, and opens the info window of one selected stop. onCreateView reads the route arguments,
 * picks the stop and path asset names from the route number, and requests the map asynchronously.
 * The ready callback loads the stops (once per fragment instance) and the path (on every view
 * build), adds the markers and positions the camera. Each fragment lifecycle call is forwarded to
 * the MapView, and onPause saves the camera so that a rebuilt view reopens where the user left it.
 * A button opens the timetable fragment for the same route number and name.
 */
package com.melvezo.loganpytyl.timminstransit.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.google.android.gms.maps.model.PolylineOptions;
import com.melvezo.loganpytyl.timminstransit.R;
import com.melvezo.loganpytyl.timminstransit.models.BusStop;
import com.melvezo.loganpytyl.timminstransit.models.RoutePolylineCoordinate;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Scanner;

public class RouteMapFragment extends BaseFragment {

    MapView mapView;
    GoogleMap googleMap;

    /**
     * Camera captured in onPause. It is null until the first pause; once set with a nonzero
     * target, setMapLocation uses it instead of the centre given in the arguments.
     */
    CameraPosition cameraPosition;
    /**
     * Marker icon built lazily and shared by every stop marker; see getBusStopBitmapDescriptor.
     */
    BitmapDescriptor bitmapDescriptor;

    TextView toolbarTitle;
    TextView routeTopTextView;
    Button moreInfoButton;

    /**
     * The selected stop's code and name are fields of the fragment, so they outlive the view. A
     * marker click overwrites them, so after the view is rebuilt the clicked stop's info window is
     * reopened instead of the argument's stop.
     */
    String currentSelectedBusStopNumber = "";
    String currentSelectedBusStopName = "";
    String routeNumber = "";
    String routeName = "";
    double routeLatitude = 0;
    double routeLongitude = 0;
    String routeSelectedStopNumber = "";
    int routeMapZoomLevel = 0;

    /**
     * Asset base names without the ".txt" suffix. Both stay empty for route numbers the switch in
     * onCreateView does not list.
     */
    String routeStopsFile = "";
    String routePolylineCoordinatesFile = "";

    /**
     * Stops are loaded only while this list is empty, so its contents survive view rebuilds. The
     * path list, by contrast, is cleared and refilled on each build.
     */
    ArrayList<BusStop> busStops = new ArrayList<>();
    ArrayList<RoutePolylineCoordinate> pathCoordinates = new ArrayList<>();

    /**
     * Stores the given number under the key that onCreate reads back into mInt. The route details
     * arrive separately, under the "route_..." keys read in onCreateView.
     */
    public static RouteMapFragment newInstance(int instance) {
        Bundle args = new Bundle();
        args.putInt("com.ncapdevi.sample.argsInstance", instance);
        RouteMapFragment fragment = new RouteMapFragment();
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
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_map, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The toolbar's up arrow behaves like the system back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });


        //Bundle Arguments
        Bundle args = getArguments();
        if (args != null) {
            routeNumber = args.getString("route_number");
            routeName = args.getString("route_name");
            routeLatitude = args.getDouble("route_latitude");
            routeLongitude = args.getDouble("route_longitude");
            routeSelectedStopNumber = args.getString("route_selected_stop_number");
            routeMapZoomLevel = args.getInt("route_map_zoom_level");

            // Set Default Current Selected Stop Number
            if (currentSelectedBusStopNumber.isEmpty()) {
                currentSelectedBusStopNumber = routeSelectedStopNumber;
            }
        }

        // Setup UI Elements
        toolbarTitle = view.findViewById(R.id.toolbarTitle);
        routeTopTextView = view.findViewById(R.id.routeTopTextView);
        toolbarTitle.setText("Route " + routeNumber);
        routeTopTextView.setText(routeName);

        // Maps the route number to its asset files. Routes 901 and 902 each cover two directions
        // under one number, so the name decides: a name containing "east" (any case) picks the e
        // files and any other name the w files; "north" likewise picks n over s.
        switch (routeNumber) {
            case "5":
                routeStopsFile = "route_5_stops";
                routePolylineCoordinatesFile = "route_5_path";
                break;

            case "6":
                routeStopsFile = "route_6_stops";
                routePolylineCoordinatesFile = "route_6_path";
                break;

            case "7":
                routeStopsFile = "route_7_stops";
                routePolylineCoordinatesFile = "route_7_path";
                break;

            case "7/6":
                routeStopsFile = "route_7_6_stops";
                routePolylineCoordinatesFile = "route_7_6_path";
                break;

            case "9":
                routeStopsFile = "route_9_stops";
                routePolylineCoordinatesFile = "route_9_path";
                break;

            case "16":
                routeStopsFile = "route_16_stops";
                routePolylineCoordinatesFile = "route_16_path";
                break;

            case "31":
                routeStopsFile = "route_31_stops";
                routePolylineCoordinatesFile = "route_31_path";
                break;

            case "32":
                routeStopsFile = "route_32_stops";
                routePolylineCoordinatesFile = "route_32_path";
                break;

            case "37":
                routeStopsFile = "route_37_stops";
                routePolylineCoordinatesFile = "route_37_path";
                break;

            case "38":
                routeStopsFile = "route_38_stops";
                routePolylineCoordinatesFile = "route_38_path";
                break;

            case "901":
                if (routeName.toLowerCase().contains("east")) {
                    routeStopsFile = "route_901e_stops";
                    routePolylineCoordinatesFile = "route_901e_path";
                } else {
                    routeStopsFile = "route_901w_stops";
                    routePolylineCoordinatesFile = "route_901w_path";
                }
                break;

            case "902":
                if (routeName.toLowerCase().contains("north")) {
                    routeStopsFile = "route_902n_stops";
                    routePolylineCoordinatesFile = "route_902n_path";
                } else {
                    routeStopsFile = "route_902s_stops";
                    routePolylineCoordinatesFile = "route_902s_path";
                }
                break;

            // With empty names the loads open ".txt". If that asset cannot be opened, the
            // IOException is caught and printed, and no stops or path are drawn.
            default:
                routeStopsFile = "";
                routePolylineCoordinatesFile = "";
        }

        // Lets the route name shrink from 18 sp down to 12 sp, in 1 sp steps, to fit its view.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(routeTopTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(routeTopTextView, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);

        moreInfoButton = view.findViewById(R.id.moreInfoButton);
        // Passes exactly the two keys that RouteTimetableFragment reads. mFragmentNavigation is
        // set in onAttach only when the host activity implements FragmentNavigation.
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                args.putString("route_number", routeNumber);
                args.putString("route_name", routeName);
                RouteTimetableFragment fragment = new RouteTimetableFragment();
                fragment.setArguments(args);
                mFragmentNavigation.pushFragment(fragment);
            }
        });

        //GOOGLE MAP
        mapView = view.findViewById(R.id.map_view);
        if (mapView != null) {

            // Initialise the MapView
            try {
                mapView.onCreate(savedInstanceState);
            } catch (Exception ignored) {
            }

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Stores the map first, because the permission check inside setGoogleMap uses
                    // the field.
                    setGoogleMap(googleMap);
                    // Skips the load when an earlier view build already filled the list; loading
                    // again would add every stop twice.
                    if (busStops.isEmpty()) {
                        loadBusStopsFromAssets();
                    }

                    try {
                        InputStream in = getActivity().getAssets().open(routePolylineCoordinatesFile + ".txt");
                        int size = in.available();
                        byte[] buffer = new byte[size];
                        in.read(buffer);
                        in.close();
                        String text = new String(buffer, "UTF-8");

                        // The path is read again each time the view is rebuilt.
                        pathCoordinates.clear();
                        // Each line is "latitude,longitude", split at the first comma. For
                        // example, "48.47,-81.33" yields latitude 48.47 and longitude -81.33.
                        // Points are joined in file order.
                        Scanner sc = new Scanner(text);
                        while (sc.hasNextLine()) {
                            String s = sc.nextLine();
                            double latitude = Double.parseDouble(s.substring(0, s.indexOf(",")));
                            double longitude = Double.parseDouble(s.substring(s.indexOf(",") + 1));
                            pathCoordinates.add(new RoutePolylineCoordinate(latitude, longitude));
                        }
                        sc.close();

                        // Draws all points as a single 6-pixel-wide line in colour #5A89BA.
                        PolylineOptions polylineOptions = new PolylineOptions();
                        polylineOptions.color(Color.parseColor("#5A89BA"));
                        polylineOptions.width(6);
                        for (RoutePolylineCoordinate coordinate : pathCoordinates) {
                            LatLng position = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                            polylineOptions.add(position);
                        }
                        googleMap.addPolyline(polylineOptions);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Adds one marker per stop, each with the cached icon; the title holds the
                    // stop code and the snippet holds the name, which the click listener reads
                    // back. A stop whose code matches the selection (ignoring case) gets its info
                    // window shown, unless the selection is the literal "Stop code unknown". In
                    // that case the stop is matched by name instead, and its marker is titled with
                    // that literal so that a later click keeps matching by name.
                    for (int i = 0; i < busStops.size(); i++) {
                        if (busStops.get(i).getStopCode().equalsIgnoreCase(currentSelectedBusStopNumber) && !currentSelectedBusStopNumber.equalsIgnoreCase("Stop code unknown")) {
                            googleMap.addMarker(new MarkerOptions().position(busStops.get(i).getStopPosition()).title(busStops.get(i).getStopCode()).snippet(busStops.get(i).getStopName()).icon(getBusStopBitmapDescriptor())).showInfoWindow();
                        } else if (currentSelectedBusStopNumber.equalsIgnoreCase("Stop code unknown") && busStops.get(i).getStopName().equalsIgnoreCase(currentSelectedBusStopName)) {
                            googleMap.addMarker(new MarkerOptions().position(busStops.get(i).getStopPosition()).title("Stop code unknown").snippet(busStops.get(i).getStopName()).icon(getBusStopBitmapDescriptor())).showInfoWindow();
                        } else {
                            googleMap.addMarker(new MarkerOptions().position(busStops.get(i).getStopPosition()).title(busStops.get(i).getStopCode()).snippet(busStops.get(i).getStopName()).icon(getBusStopBitmapDescriptor()));
                        }
                    }

                    // Returning false keeps the map's default click behaviour, such as showing the
                    // info window. The clicked stop's code and name are recorded for the next view
                    // build.
                    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        public boolean onMarkerClick(Marker marker) {
                            currentSelectedBusStopNumber = marker.getTitle();
                            currentSelectedBusStopName = marker.getSnippet();
                            return false;
                        }
                    });

                    setMapLocation();
                }
            });
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is stored as the navigation target only when it implements FragmentNavigation;
        // otherwise mFragmentNavigation is not set here.
        if (context instanceof FragmentNavigation) {
            this.mFragmentNavigation = (FragmentNavigation) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Map state is written into the same bundle that onCreateView later passes to
        // mapView.onCreate.
        if (mapView != null) {
            try {
                mapView.onSaveInstanceState(outState);
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        // Forwards the pause to the map before the fragment's own pause. The camera is then
        // captured so that setMapLocation can restore it after the view is rebuilt.
        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (NullPointerException ignored) {
            }
        }
        super.onPause();
        if (googleMap != null) {
            cameraPosition = googleMap.getCameraPosition();
            System.out.println(cameraPosition.target.latitude);
            System.out.println(cameraPosition.target.longitude);
            System.out.println(cameraPosition.zoom);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the resume to the MapView so it resumes along with the fragment.
        if (mapView != null) {
            try {
                mapView.onResume();
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // mapView is nulled in onDestroyView, so this call only reaches a map view that still
        // exists and never destroys the same one twice.
        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException ignored) {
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
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing removes the path line and the markers. Nulling both fields means onPause skips
        // the camera capture while no map is attached, and the next onCreateView creates fresh
        // ones.
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }

    /**
     * Renders a vector drawable into a 70×70 pixel ARGB bitmap, because marker icons take bitmaps
     * rather than drawables. The size is fixed in pixels, whatever the screen density.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, 70, 70);
        Bitmap bitmap = Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     * Builds the icon on first use and returns the same instance afterwards, so all markers share
     * one bitmap.
     */
    private BitmapDescriptor getBusStopBitmapDescriptor() {
        if (bitmapDescriptor == null) {
            return bitmapDescriptor = bitmapDescriptorFromVector(getActivity(), R.drawable.ic_vector_bus_stop_marker);
        }
        return bitmapDescriptor;
    }


    /**
     * Appends to busStops, so onMapReady calls it only while the list is empty. For routes 901 and
     * 902, stops are kept only if their coordinate falls on one side of a fixed value.
     */
    public void loadBusStopsFromAssets() {
        try {
            InputStream in = getActivity().getAssets().open(routeStopsFile + ".txt");

            int size = in.available();
            byte[] buffer = new byte[size];
            in.read(buffer);
            in.close();
            String text = new String(buffer, "UTF-8");

            // Each line: stop code, latitude, longitude, stop name
            Scanner sc = new Scanner(text);
            while (sc.hasNextLine()) {
                String s = sc.nextLine();

                // Splits the line at its first three commas, and everything after the third comma
                // is the name, so names may contain commas. For example, "1234,48.47,-81.33,Main
                // St" gives code "1234", latitude 48.47, longitude -81.33 and name "Main St".
                String stopCode = s.substring(0, s.indexOf(","));
                s = s.substring(s.indexOf(",") + 1);
                double latitude = Double.parseDouble(s.substring(0, s.indexOf(",")));
                s = s.substring(s.indexOf(",") + 1);
                double longitude = Double.parseDouble(s.substring(0, s.indexOf(",")));
                String stopName = s.substring(s.indexOf(",")+1);

                // Route 901: keep only the stops for the East or West direction
                if (routeNumber.equalsIgnoreCase("901")) {
                    // The e file keeps stops with longitude at or above -81.32648999802775, and
                    // the w file keeps those at or below -81.3264409638942. A stop at -81.32646
                    // meets both tests and is kept for either direction.
                    if (routeStopsFile.equalsIgnoreCase("route_901e_stops")) {
                        if (longitude >= -81.32648999802775) {
                            busStops.add(new BusStop(stopCode, stopName, new LatLng(latitude, longitude)));
                        }
                    } else if (routeStopsFile.equalsIgnoreCase("route_901w_stops")) {
                        if (longitude <= -81.3264409638942) {
                            busStops.add(new BusStop(stopCode, stopName, new LatLng(latitude, longitude)));
                        }
                    }
                }
                // Route 902: keep only the stops for the North or South direction
                else if (routeNumber.equalsIgnoreCase("902"))
                {
                    // Both directions compare against the same latitude, so a stop at exactly
                    // 48.4747299458832 is kept for both north and south.
                    if(routeStopsFile.equalsIgnoreCase("route_902n_stops"))
                    {
                        if(latitude >= 48.4747299458832)
                        {
                            busStops.add(new BusStop(stopCode, stopName, new LatLng(latitude, longitude)));
                        }
                    }
                    else if (routeStopsFile.equalsIgnoreCase("route_902s_stops"))
                    {
                        if(latitude <= 48.4747299458832)
                        {
                            busStops.add(new BusStop(stopCode, stopName, new LatLng(latitude, longitude)));
                        }
                    }
                }
                else {
                    busStops.add(new BusStop(stopCode, stopName, new LatLng(latitude, longitude)));
                }
            }
            sc.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the map, then turns on the location layer if permission is already granted; nothing
     * here requests the permission.
     */
    public void setGoogleMap(GoogleMap googleMap) {
        this.googleMap = googleMap;

        checkLocationPermission();
    }

    /**
     * Prefers the camera saved in onPause. A saved target with latitude or longitude exactly 0
     * counts as unset, and the code falls back to the route centre and zoom from the arguments,
     * which are all 0 when no arguments were given.
     */
    public void setMapLocation() {
        if (cameraPosition != null && cameraPosition.target.latitude != 0 && cameraPosition.target.longitude != 0) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        } else {
            LatLng routeCenterPosition = new LatLng(routeLatitude, routeLongitude);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(routeCenterPosition, routeMapZoomLevel));
        }
    }

    /**
     * Returns whether fine location is granted. When it is, the my-location layer is turned on but
     * the map's built-in my-location button is hidden.
     */
    public boolean checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        } else {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            return true;
        }
    }
}
