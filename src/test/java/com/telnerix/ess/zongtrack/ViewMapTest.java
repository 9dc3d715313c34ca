/*
 * Checks that the map screen asks for its map and, once it has one, adds a marker titled with the
 * formatted date and sets the zoom limits. It must also move the camera with a zoom that depends
 * on the radius and draw a circle of the given radius. A Robolectric shadow of SupportMapFragment
 * keeps the fragment and callback passed to getMapAsync. Dynamic proxies record each delegate call
 * by method name in calls, which the assertions read.
 */
package com.telnerix.ess.zongtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** No map comes without Google Play services: the map's callback is caught and handed a recording GoogleMap. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ViewMapTest.ShadowMapFragment.class)
public class ViewMapTest {

    /**
     * Maps a method name to the arguments of its latest call on any fake; a later call with the
     * same name overwrites the entry.
     */
    private final Map<String, Object[]> calls = new HashMap<>();

    @Test
    public void mapAskedThenMarkerCameraAndCircleSet() {
        // The fake delegate handed to zza is where the newLatLngZoom arguments checked below are
        // recorded.
        CameraUpdateFactory.zza(fake(ICameraUpdateFactoryDelegate.class));
        // 30 and 150 lie on either side of the 50 m threshold in the zoom assertion: the zoom is
        // 17.5 below it and 16 otherwise.
        for (double radius : new double[] {30, 150}) {
            ActivityViewMap activity = Robolectric.buildActivity(ActivityViewMap.class, new Intent()
                    .putExtra("lat", 33.7077).putExtra("lng", 73.0498).putExtra("radius", radius)
                    .putExtra("datetime", "2020-02-07 15:05:09")).setup().get();
            assertSame(activity.getSupportFragmentManager().findFragmentById(R.id.map), ShadowMapFragment.asked);
            assertSame(activity, ShadowMapFragment.callback);

            // calls is never cleared between the two rounds; each round's calls overwrite the
            // entries read here.
            ShadowMapFragment.callback.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class)));
            LatLng at = new LatLng(33.7077, 73.0498);
            MarkerOptions marker = (MarkerOptions) calls.get("addMarker")[0];
            assertEquals(at, marker.getPosition());
            assertEquals("07 Feb 2020, 03:05 PM", marker.getTitle());
            assertEquals(6f, calls.get("setMinZoomPreference")[0]);
            assertEquals(20f, calls.get("setMaxZoomPreference")[0]);
            assertEquals(at, calls.get("newLatLngZoom")[0]);
            assertEquals(radius < 50 ? 17.5f : 16f, calls.get("newLatLngZoom")[1]);
            CircleOptions circle = (CircleOptions) calls.get("addCircle")[0];
            assertEquals(at, circle.getCenter());
            assertEquals(radius, circle.getRadius(), 0);
        }
    }

    /** An interface whose calls are recorded by name; interface results are fakes too. */
    private <T> T fake(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.put(method.getName(), args);
            // Any interface-typed result is itself a fake, so chained delegate calls get an object
            // back; every other return is null.
            return method.getReturnType().isInterface() ? fake(method.getReturnType()) : null;
        }));
    }

    @Implements(SupportMapFragment.class)
    public static class ShadowMapFragment {
        /**
         * These are static so the test can read them; each activity that is built overwrites them.
         */
        static SupportMapFragment asked;
        static OnMapReadyCallback callback;

        @RealObject
        SupportMapFragment self;

        /**
         * Replaces getMapAsync, so no map ever loads; the test invokes the stored callback itself.
         */
        @Implementation
        protected void getMapAsync(OnMapReadyCallback onReady) {
            asked = self;
            callback = onReady;
        }
    }
}
