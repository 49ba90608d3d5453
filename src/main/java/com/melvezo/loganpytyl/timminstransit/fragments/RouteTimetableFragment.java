/*
 * Shows a route's timetable as an image in a zoomable PhotoView, chosen from the route number and
 * name that RouteMapFragment's button passes in. onCreateView sets up the toolbar, whose up arrow
 * acts as back, fills in the title and the autosized route name, and then picks the drawable. The
 * remaining lifecycle overrides only call through to the superclass.
 */
package com.melvezo.loganpytyl.timminstransit.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.chrisbanes.photoview.PhotoView;
import com.melvezo.loganpytyl.timminstransit.R;

public class RouteTimetableFragment extends BaseFragment {

    TextView toolbarTitle;
    TextView routeTopTextView;
    PhotoView photoView;

    String routeNumber = "";
    String routeName = "";

    /**
     * Stores the number under the key that onCreate reads into mInt. The route itself still has to
     * be supplied as "route_number" and "route_name" arguments.
     */
    public static RouteTimetableFragment newInstance(int instance) {
        Bundle args = new Bundle();
        args.putInt("com.ncapdevi.sample.argsInstance", instance);
        RouteTimetableFragment fragment = new RouteTimetableFragment();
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
        View view = inflater.inflate(R.layout.fragment_route_timetable, container, false);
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

        // Get Bundle Arguments
        Bundle args = getArguments();
        // Without arguments both fields stay empty, which gives the title "Route " and takes the
        // default branch of the switch below.
        if (args != null) {
            routeNumber = args.getString("route_number");
            routeName = args.getString("route_name");
        }

        // Setup UI Elements
        toolbarTitle = view.findViewById(R.id.toolbarTitle);
        routeTopTextView = view.findViewById(R.id.routeTopTextView);
        toolbarTitle.setText("Route " + routeNumber);
        routeTopTextView.setText(routeName);

        // Automatically adjust text size
        TextViewCompat.setAutoSizeTextTypeWithDefaults(routeTopTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(routeTopTextView, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);

        // Photo View image
        photoView = view.findViewById(R.id.photo_view);
        // For 901 and 902 the name decides the direction: a name containing "east" (any case)
        // shows the _e image and any other name the _w image; "north" likewise picks _n over _s. A
        // route number not listed here leaves the PhotoView without an image.
        switch (routeNumber) {
            case "5":
                photoView.setImageResource(R.drawable.schedule_5);
                break;
            case "6":
                photoView.setImageResource(R.drawable.schedule_6);
                break;
            case "7":
                photoView.setImageResource(R.drawable.schedule_7);
                break;
            case "7/6":
                photoView.setImageResource(R.drawable.schedule_7_6);
                break;
            case "9":
                photoView.setImageResource(R.drawable.schedule_9);
                break;
            case "16":
                photoView.setImageResource(R.drawable.schedule_16);
                break;
            case "31":
                photoView.setImageResource(R.drawable.schedule_31);
                break;
            case "32":
                photoView.setImageResource(R.drawable.schedule_32);
                break;
            case "37":
                photoView.setImageResource(R.drawable.schedule_37);
                break;
            case "38":
                photoView.setImageResource(R.drawable.schedule_38);
                break;
            case "901":
                if(routeName.toLowerCase().contains("east"))
                {
                    photoView.setImageResource(R.drawable.schedule_901_e);
                }
                else
                {
                    photoView.setImageResource(R.drawable.schedule_901_w);
                }
                break;
            case "902":
                if(routeName.toLowerCase().contains("north"))
                {
                    photoView.setImageResource(R.drawable.schedule_902_n);
                }
                else
                {
                    photoView.setImageResource(R.drawable.schedule_902_s);
                }
                break;
            default:
                break;
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is stored as the navigation target only when it implements FragmentNavigation.
        if (context instanceof FragmentNavigation) {
            this.mFragmentNavigation = (FragmentNavigation) context;
        }
    }

    /**
     * Nothing extra is saved; on recreation the route is read again from the fragment arguments.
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

}
