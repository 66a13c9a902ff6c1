// Stand-in for com.google.android.gms.maps.GoogleMap (Google Maps SDK, play-services-maps, not
// served by Maven Central): takes markers, a minimum zoom and camera moves; it draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public void addMarker(MarkerOptions options) {
    }

    public void setMinZoomPreference(float minZoomPreference) {
    }

    public void moveCamera(CameraUpdate update) {
    }
}
