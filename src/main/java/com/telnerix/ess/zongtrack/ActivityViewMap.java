/*
 * Shows one location on a Google map with a circle of the given radius around it. onCreate
 * requests the map and reads lat, lng, radius and datetime from the launching intent's extras.
 * onMapReady then places a marker titled with the formatted time, zooms in according to the radius
 * and draws the circle.
 */
package com.telnerix.ess.zongtrack;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class ActivityViewMap extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap map;
    private double latitude , longitude , radius;
    private String datetime;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        final LatLng pickupLocation = new LatLng(this.latitude , this.longitude);
        map.addMarker(new MarkerOptions()
                .position(pickupLocation).title(datetime));
        map.moveCamera(CameraUpdateFactory.newLatLng(pickupLocation));
        map.setMinZoomPreference(6);
        map.setMaxZoomPreference(20);
        float zoom;
        // Radii under 50 metres get zoom 17.5 and larger ones 16, so a 30 m circle is viewed
        // closer than a 200 m one.
        if (radius < 50.0)
            zoom = 17.5f;
        else
            zoom = 16f;
        // This camera move replaces the earlier one and adds the zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pickupLocation , zoom));
        map.addCircle(
                new CircleOptions()
                        .center(pickupLocation)
                        .radius(radius)
                        .fillColor(0x4499cc33)
                        .strokeColor(0xFF00FF00)
                        .strokeWidth(2)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_map);
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        // The extras are read after getMapAsync; this works because onMapReady is delivered later
        // on the main thread, after onCreate has returned and the fields are set.
        Bundle bundle = this.getIntent().getExtras();
        this.latitude = bundle.getDouble("lat");
        this.longitude = bundle.getDouble("lng");
        this.radius = bundle.getDouble("radius");
        this.datetime = AppConfig.formatDateTime(bundle.getString("datetime"));
    }

}
