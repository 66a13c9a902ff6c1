/*
 * Shows a map screen with two markers and a return button, in the locale from AppSettings.
 * attachBaseContext wraps the context before onCreate inflates the layout. onCreate then asks each
 * SupportMapFragment already in the fragment manager for its map. onMapReady later places the
 * markers and moves the camera, and the return button only finishes the activity.
 */
package com.talrotia.android.home;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.talrotia.android.LocaleContextWrapper;
import com.telvezo.ssplus.android.huajin.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import app.server.AppSettings;

/**
 * Company site activity.
 *
 */
public class CompanySiteActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * The Google map.
     */
    private GoogleMap googleMap;

    /**
     * Attach the base context with the locale variable.
     *
     * @param base the base
     */
    @Override
    protected void attachBaseContext(Context base) {
        // Resource strings this activity reads later, such as the marker titles in onMapReady,
        // come through the wrapper built from AppSettings.getLocale().
        super.attachBaseContext(LocaleContextWrapper.wrapContext(base, AppSettings.getLocale()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.companysite);
        // Fragments declared in the layout are in the fragment manager once setContentView
        // returns, so this loop finds them; if none is a SupportMapFragment, onMapReady is never
        // called and no markers appear.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SupportMapFragment) {
                ((SupportMapFragment) fragment).getMapAsync(this);
            }
        }
        Button returnButton = findViewById(R.id.newsContent_returnbutton);
        returnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	finish();
			}
		});
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;

        LatLng sitePosition = new LatLng(22.29274, 114.20711);

        String placeName = getString(R.string.map_location1);
        String tips = getString(R.string.map_phone1);

        // The first marker takes its title and snippet from two separate strings, and the camera
        // is centered on this same position at the end.
        googleMap.addMarker(new MarkerOptions().position(sitePosition).title(placeName)
                .snippet(tips));

        LatLng hkWorkingPosi = new LatLng(22.291392, 114.200622);
        // The second marker has no snippet; its three strings are joined with newlines into a
        // single title.
        String hk_map_info = getString(R.string.map_location) + "\n" + getString(R.string.map_phone) + "\n" + getString(R.string.map_fax);
        googleMap.addMarker(new MarkerOptions().position(hkWorkingPosi)
                .title(hk_map_info));

        // The user cannot zoom out past level 13, and moveCamera centers on the first position
        // without animation.
        googleMap.setMinZoomPreference(13);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(sitePosition));
    }

}
