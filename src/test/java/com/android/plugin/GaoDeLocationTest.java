/*
 * Drives the GaoDeLocation plugin through CordovaHost on Robolectric and checks its
 * getCurrentPosition action under each permission state. Each test builds a fresh host, looks the
 * plugin up by its feature name and injects GPS fixes through the shadow LocationManager.
 * awaitAnswer then pumps fixes, the simulated clock and the main looper until the plugin's
 * callback adds a new result. Renaming a test can change its place in the name-ordered run, and
 * with it which answer the SDK gives.
 */
package com.android.plugin;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.location.AMapLocationClient;

import java.time.Duration;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * In name order: the AMap SDK's first location in a JVM is a network one that holds its thread
 * until it fails, so failedFix runs before the GPS tests; after it, only GPS fixes answer.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GaoDeLocationTest {
    private CordovaHost host;
    private GaoDeLocation plugin;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        // The plugin is found by the feature name that plugin.xml registers, the same key exec
        // uses.
        plugin = (GaoDeLocation) host.webView.getPluginManager().getPlugin("GaoDeLocation");
        // Shadow of the activity's location service, used to enable the GPS provider and to inject
        // fixes.
        locations = shadowOf(host.activity.getSystemService(LocationManager.class));
    }

    /** A GPS fix at 39.9, 116.4 that the SDK takes for a real one: with satellites and a speed. */
    private Location gpsFix() {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        fix.setSpeed(1);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 8);
        fix.setExtras(extras);
        return fix;
    }

    /** Feeds the fix (if any) until the client sends its next answer, bounded; returns that one. */
    private JSONObject awaitAnswer(Location fix) throws Exception {
        // The index of the answer being waited for is fixed before the loop, so results already
        // sent (such as the initial NO_RESULT) are not mistaken for it.
        int expected = host.results.size() + 1;
        for (int round = 0; round < 40 && host.results.size() < expected; round++) {
            if (fix != null) {
                // Restamping with the current simulated clock keeps each injected fix as new as
                // the clock, which moves on by a second every round.
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                locations.simulateLocation(fix);
            }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            shadowOf(Looper.getMainLooper()).idle();
            // A real-time pause, since the clock and looper steps alone did not bring the client's
            // answer; 40 rounds bound the wait to about 40 simulated seconds and 2 real ones.
            Thread.sleep(50);
        }
        assertTrue(host.results.size() >= expected);
        PluginResult answer = host.results.get(expected - 1);
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        // A fix answer keeps the callback open, unlike the permission error.
        assertTrue(answer.getKeepCallback());
        return new JSONObject(answer.getMessage());
    }

    @Test
    public void deniedPermissionEndsTheCallWithError() throws Exception {
        host.exec("GaoDeLocation", "getCurrentPosition");
        assertArrayEquals(new String[] {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION}, host.requested());
        host.answer(false);

        // Index 0 is the NO_RESULT sent by exec, and index 1 is the error that closes the
        // callback.
        assertEquals(2, host.results.size());
        PluginResult error = host.results.get(1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertFalse(error.getKeepCallback());
        assertEquals("定位失败", new JSONObject(error.getMessage()).getString("describe"));
        // A denied permission means no location client is ever created.
        assertNull(plugin.getLocationClient());
    }

    @Test
    public void failedFixAnswersOkWithTheErrorCode() throws Exception {
        host.grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);

        host.exec("GaoDeLocation", "getCurrentPosition");
        JSONObject json = awaitAnswer(null);
        assertEquals("定位失败", json.getString("status"));
        // Even a failed fix is sent with OK status; the SDK's error code and text go in the JSON.
        assertEquals(13, json.getInt("errcode"));
        assertTrue(json.has("errinfo") && json.has("detail"));
    }

    @Test
    public void grantOfTheMissingPermissionGoesOnToLocate() throws Exception {
        host.grant(ACCESS_COARSE_LOCATION);
        Location fix = gpsFix();

        host.exec("GaoDeLocation", "getCurrentPosition");
        // Only the permission not yet granted is asked for, and the client waits for the answer.
        assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, host.requested());
        assertNull(plugin.getLocationClient());
        host.answer(true);

        // 39.9014 lies 0.0014 from the injected 39.9, beyond the 0.001 tolerance, so the plugin
        // answers a changed coordinate, not the raw fix.
        assertEquals(39.9014, awaitAnswer(fix).getDouble("latitude"), 0.001);
    }

    @Test
    public void grantedWithGpsFixAnswersTheLocation() throws Exception {
        host.grant(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Location fix = gpsFix();

        assertTrue(host.exec("GaoDeLocation", "getCurrentPosition"));
        // exec first sends a kept-open NO_RESULT so the JavaScript callback stays alive until the
        // fix arrives.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), host.results.get(0).getStatus());
        assertTrue(host.results.get(0).getKeepCallback());

        JSONObject json = awaitAnswer(fix);
        assertEquals(39.9014, json.getDouble("latitude"), 0.001);
        assertEquals(116.4062, json.getDouble("longitude"), 0.001);
        assertTrue(json.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // The client, stopped after its answer, is made once and starts again.
        AMapLocationClient client = plugin.getLocationClient();
        host.exec("GaoDeLocation", "getCurrentPosition");
        assertEquals(39.9014, awaitAnswer(fix).getDouble("latitude"), 0.001);
        assertSame(client, plugin.getLocationClient());

        // Destroying the host releases the client, which unbinds the location service.
        ShadowApplication application = shadowOf(host.activity.getApplication());
        host.webView.handleDestroy();
        // Unbinding completes asynchronously, so the test polls with the same 40-round bound as
        // awaitAnswer.
        for (int round = 0; round < 40 && !application.getBoundServiceConnections().isEmpty(); round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(application.getBoundServiceConnections().isEmpty());
    }
}
