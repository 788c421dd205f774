// Part of the Google Maps stand-in, not the real library: what MapFragment and SupportMapFragment share: the stand-in GoogleMap's plain view, and getMapAsync callbacks handed the map on the main thread once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

class MapHolder {

    private GoogleMap map;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    View view(Context context) {
        if (map == null) {
            map = new GoogleMap(context);
        }
        View view = map.getView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        for (OnMapReadyCallback callback : pending) {
            deliver(callback);
        }
        pending.clear();
        return view;
    }

    void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pending.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(final OnMapReadyCallback callback) {
        final GoogleMap ready = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ready);
            }
        });
    }
}
