// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK, play-services-maps, not
// served by Maven Central): a camera move to a target position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
