/*
 * Headless retained fragment that holds one bitmap cache, so icons loaded for the marker grid
 * outlive activity recreation. obtain returns the fragment already registered under its tag, or
 * adds a new one.
 */
package com.zenrotro.notificationlistener.ui.images;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

public class MarkerCacheFragment extends Fragment {

    public BitmapCache<String> cache = new BitmapCache<>();

    public static MarkerCacheFragment obtain(FragmentManager manager) {
        MarkerCacheFragment fragment = (MarkerCacheFragment) manager.findFragmentByTag("MarkerCacheFragment");
        if (fragment == null) {
            fragment = new MarkerCacheFragment();
            manager.beginTransaction().add(fragment, "MarkerCacheFragment").commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Retained fragments skip onDestroy on configuration changes, so this runs only when the
        // fragment is truly destroyed.
        cache.clear();
    }
}
