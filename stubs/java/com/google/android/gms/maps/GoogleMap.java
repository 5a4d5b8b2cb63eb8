/*
 * Stand-in for Google Play services' GoogleMap, a renderer that is not rebuilt here: a plain view
 * that shows its markers' titles and positions and the camera's target and zoom.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final TextView view;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    /**
     * Returns nothing here, unlike the real map, whose addMarker gives back the Marker it adds.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers) {
            text.append("marker \"").append(marker.getTitle()).append("\" at ").append(marker.getPosition()).append('\n');
        }
        if (camera != null) {
            text.append("camera at ").append(camera.target).append(", zoom ").append(camera.zoom);
        }
        view.setText(text);
    }
}
