// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps SDK,
// play-services-maps, not served by Maven Central): makes camera moves.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng);
    }
}
