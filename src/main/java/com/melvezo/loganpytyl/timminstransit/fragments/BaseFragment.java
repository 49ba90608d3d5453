package com.melvezo.loganpytyl.timminstransit.fragments;

import android.support.v4.app.Fragment;

/**
 * The base of every screen: its instance number and the host's navigation, which the screens set
 * in onCreate and onAttach.
 */
public class BaseFragment extends Fragment {
    int mInt;
    FragmentNavigation mFragmentNavigation;

    /**
     * Implemented by the host activity, which shows the given fragment in place of the current one.
     */
    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }
}
