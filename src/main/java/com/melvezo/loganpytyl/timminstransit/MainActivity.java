package com.melvezo.loganpytyl.timminstransit;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melvezo.loganpytyl.timminstransit.fragments.BaseFragment;
import com.melvezo.loganpytyl.timminstransit.fragments.RoutesFragment;
import com.melvezo.loganpytyl.timminstransit.fragments.TimesBusStopsFragment;

/**
 * Hosts the two tabs, Times and Routes, in one container. Each tab keeps its root fragment, and
 * the screens it opens go on the back stack.
 */
public class MainActivity extends AppCompatActivity implements BaseFragment.FragmentNavigation {

    final TimesBusStopsFragment timesFragment = TimesBusStopsFragment.newInstance(0);
    final RoutesFragment routesFragment = RoutesFragment.newInstance(1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The screens' toolbars show their own title views, so the action bar's title stays empty.
        setTitle("");
        findViewById(R.id.timesTabButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(timesFragment);
            }
        });
        findViewById(R.id.routesTabButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(routesFragment);
            }
        });
        showTab(timesFragment);
    }

    void showTab(Fragment root) {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, root).commit();
    }

    @Override
    public void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment)
                .addToBackStack(null).commit();
    }
}
