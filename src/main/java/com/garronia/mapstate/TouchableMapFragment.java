/*
 * Wraps the map fragment's own view in a TouchableMapLayout so that touches over the map can reach
 * a listener. onCreateView hands the wrapper to the framework, while getView returns the inner map
 * view.
 */
package com.garronia.mapstate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class TouchableMapFragment extends SupportMapFragment {

    private View fragmentView;
    private TouchableMapLayout touchLayout;


    /**
     * touchLayout is assigned only in onCreateView, so this must not be called before the view has
     * been created.
     */
    public void setTouchListener(TouchableMapLayout.TouchListener listener) {
        touchLayout.setTouchListener(listener);
    }

    @Override
    public View getView() {
        return fragmentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        fragmentView = super.onCreateView(inflater, parent, savedInstanceState);
        touchLayout = new TouchableMapLayout(getActivity());
        touchLayout.addView(fragmentView);
        return touchLayout;
    }
}
