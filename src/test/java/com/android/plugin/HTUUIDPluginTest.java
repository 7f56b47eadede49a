/*
 * Checks the HTUUIDPlugin's getDeviceUUID action: the answer is the name-based UUID of ANDROID_ID,
 * or of the telephony device id when ANDROID_ID is unusable, or else a random UUID. The first
 * value is saved in the device_id.xml preferences and returned from then on. Hosts built within
 * one test share Robolectric's application state, so preferences, Settings and the telephony
 * shadow set through one host are seen by the next. The READ_PHONE_STATE request and its denial
 * are checked, along with the refusal of unknown actions by both plugins.
 */
package com.android.plugin;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class HTUUIDPluginTest {

    /**
     * Builds the expected answer: UUID.nameUUIDFromBytes gives the version 3 UUID of the name's
     * UTF-8 bytes.
     */
    private static String nameUuid(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static void setAndroidId(CordovaHost host, String id) {
        Settings.Secure.putString(host.activity.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static SharedPreferences prefs(CordovaHost host) {
        return host.activity.getSharedPreferences("device_id.xml", Context.MODE_PRIVATE);
    }

    /** The uuid of the last answer, which must be a success. */
    private static String answeredUuid(CordovaHost host) throws Exception {
        // The last result is read because a call that first asked for permission leaves earlier
        // results in the list.
        PluginResult result = host.results.get(host.results.size() - 1);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getString("uuid");
    }

    @Test
    public void grantedAnswersTheUuidOfAndroidIdAndKeepsIt() throws Exception {
        CordovaHost host = new CordovaHost();
        host.grant(READ_PHONE_STATE);
        setAndroidId(host, "a1b2c3d4e5f60718");

        host.exec("HTUUIDPlugin", "getDeviceUUID");
        String uuid = answeredUuid(host);
        assertEquals(nameUuid("a1b2c3d4e5f60718"), uuid);
        assertEquals(uuid, prefs(host).getString("device_id", null));

        // A new plugin instance reads the saved value, even when ANDROID_ID has changed.
        CordovaHost later = new CordovaHost();
        // later shares the first host's application state, so the preference written by the first
        // call is already there.
        setAndroidId(later, "ffffffffffffffff");
        later.exec("HTUUIDPlugin", "getDeviceUUID");
        assertEquals(uuid, answeredUuid(later));
    }

    @Test
    public void brokenAndroidIdFallsBackOnDeviceIdThenRandom() throws Exception {
        CordovaHost host = new CordovaHost();
        host.grant(READ_PHONE_STATE);
        // The plugin does not use this ANDROID_ID: the answer comes from the device id set below.
        setAndroidId(host, "9774d56d682e549c");
        ShadowTelephonyManager telephony = shadowOf(host.activity.getSystemService(TelephonyManager.class));
        telephony.setDeviceId("356938035643809");

        host.exec("HTUUIDPlugin", "getDeviceUUID");
        assertEquals(nameUuid("356938035643809"), answeredUuid(host));

        // Clearing the saved value makes the next call derive the uuid again instead of reading
        // it.
        prefs(host).edit().clear().commit();
        // With no device id either, only the random fallback is left.
        telephony.setDeviceId(null);
        CordovaHost withoutDeviceId = new CordovaHost();
        withoutDeviceId.exec("HTUUIDPlugin", "getDeviceUUID");
        String random = answeredUuid(withoutDeviceId);
        // Version 4 marks a random UUID, which cannot be predicted and so is checked by version
        // only.
        assertEquals(4, UUID.fromString(random).version());
        // Read through the first host, which shows that the random value was saved to the shared
        // preferences.
        assertEquals(random, prefs(host).getString("device_id", null));

        // A device with no ANDROID_ID at all takes the same fallback.
        prefs(host).edit().clear().commit();
        setAndroidId(host, null);
        // The device id is restored so this case reaches the device id fallback, not the random
        // one.
        telephony.setDeviceId("356938035643809");
        CordovaHost withoutAndroidId = new CordovaHost();
        withoutAndroidId.exec("HTUUIDPlugin", "getDeviceUUID");
        assertEquals(nameUuid("356938035643809"), answeredUuid(withoutAndroidId));
    }

    @Test
    public void permissionIsAskedForAndItsAnswerIsSent() throws Exception {
        CordovaHost host = new CordovaHost();
        setAndroidId(host, "a1b2c3d4e5f60718");

        host.exec("HTUUIDPlugin", "getDeviceUUID");
        assertArrayEquals(new String[] {READ_PHONE_STATE}, host.requested());
        host.answer(false);
        // Unlike GaoDeLocation, this plugin sends no NO_RESULT first, so the error is the only
        // result.
        PluginResult error = host.results.get(0);
        assertEquals(PluginResult.Status.ERROR.ordinal(), error.getStatus());
        assertEquals("设备授权失败", new JSONObject(error.getMessage()).getString("describe"));

        host.exec("HTUUIDPlugin", "getDeviceUUID");
        // The second call asks again, because the denial was not remembered as a grant.
        host.answer(true);
        assertEquals(nameUuid("a1b2c3d4e5f60718"), answeredUuid(host));
    }

    @Test
    public void unknownActionIsRefusedByBothPlugins() throws Exception {
        CordovaHost host = new CordovaHost();
        // An unknown action makes exec return false without sending any result.
        assertFalse(host.exec("HTUUIDPlugin", "getDeviceId"));
        assertFalse(host.exec("GaoDeLocation", "watchPosition"));
        assertEquals(0, host.results.size());
    }
}
