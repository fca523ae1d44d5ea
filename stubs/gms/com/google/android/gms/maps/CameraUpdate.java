// Stand-in for Google Play services' CameraUpdate: a zoom step, or a target with a zoom level.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final boolean byDelta;

    CameraUpdate(LatLng target, float zoom, boolean byDelta) {
        this.target = target;
        this.zoom = zoom;
        this.byDelta = byDelta;
    }
}
