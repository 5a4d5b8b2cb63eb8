/*
 * Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is the
 * plain map of GoogleMap.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setBackgroundColor(Color.rgb(200, 230, 201));
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        map = new GoogleMap(view);
        return view;
    }

    /** The callback comes on the main thread once the map's view exists, as the real one does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here, unlike the real fragment, whose getMapAsync throws when
        // called from another thread.
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
