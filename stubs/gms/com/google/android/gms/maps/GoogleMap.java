// Stand-in for Google Play services' GoogleMap: keeps markers, type, camera and my-location flag, shown as text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;
    private static final String[] TYPE_NAMES = {"none", "normal", "satellite", "terrain", "hybrid"};
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final List<MarkerOptions> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private TextView view;

    GoogleMap() {
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    public void setMapType(int type) {
        mapType = type;
        show();
    }

    public void animateCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        float newZoom = update.byDelta ? zoom + update.zoom : update.zoom;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        show();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        show();
    }

    void showOn(TextView view) {
        this.view = view;
        show();
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        text.append("Map type: ").append(TYPE_NAMES[mapType]).append('\n');
        text.append("Camera: ").append(target.latitude).append(", ").append(target.longitude)
                .append(", zoom ").append(zoom).append('\n');
        text.append("My location: ").append(myLocationEnabled ? "on" : "off").append('\n');
        for (MarkerOptions marker : markers) {
            text.append(marker.getTitle()).append(" (").append(marker.getSnippet()).append(") at ")
                    .append(marker.getPosition().latitude).append(", ").append(marker.getPosition().longitude).append('\n');
        }
        view.setText(text);
    }
}
