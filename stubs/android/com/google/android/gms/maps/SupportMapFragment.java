// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps SDK, play-services-maps,
// not served by Maven Central): a fragment that hands its caller a map; it draws nothing.
package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(new GoogleMap());
    }
}
