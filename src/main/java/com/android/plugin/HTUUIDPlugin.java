/*
 * Returns a stable device identifier to JavaScript through the getDeviceUUID action. execute
 * answers at once when READ_PHONE_STATE is granted or not needed. Otherwise it requests the
 * permission and answers from onRequestPermissionResult with either the UUID or an error.
 * getDeviceUUID resolves the value once per plugin instance: from the private preferences file if
 * one is stored, or else from ANDROID_ID, the telephony device ID or a random UUID, saving the
 * result so later runs return the same value.
 */
package com.android.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTUUIDPlugin extends CordovaPlugin {


    private static final String LOG_TAG = HTUUIDPlugin.class.getSimpleName();
    /**
     * Static and replaced on each call, so a pending permission answer goes to the latest caller.
     */
    private static CallbackContext cbContext = null;
    private static final String PREFS_FILE = "device_id.xml";
    private static final String PREFS_DEVICE_ID = "device_id";
    /**
     * Cache of the resolved identifier; once it is set, getDeviceUUID skips the preferences and
     * system lookups.
     */
    private UUID uuid = null;
    private static final int REQUEST_CODE = 100001;


    /**
     * 执行插件
     *
     * @param action
     * @param args
     * @param callbackContext
     * @return
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

        boolean actionValid = true;
        if ("getDeviceUUID".equals(action)) {
            cbContext = callbackContext;
            // The permission is checked on every call, even when the stored value or ANDROID_ID
            // would make the telephony lookup unnecessary.
            if (!needsToAlertForRuntimePermission()) {
                JSONObject jobj = new JSONObject();
                jobj.put("uuid", getDeviceUUID());
                cbContext.success(jobj);
            } else {
                // No result is sent here; the callback is answered later by
                // onRequestPermissionResult.
                requestPermission();
            }
            return actionValid;
        } else {
            // Any other action returns false, so Cordova reports it as unknown.
            actionValid = false;
        }
        return actionValid;
    }

    /**
     * 动态权限检查
     *
     * @return
     */
    private boolean needsToAlertForRuntimePermission() {
        //判断 版本號,android>=6.0 android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !cordova.hasPermission("android.permission.READ_PHONE_STATE")) {
            return true;
        }
        return false;
    }

    /**
     * 动态权限请求
     */
    private void requestPermission() {
        ArrayList<String> permissionsToRequire = new ArrayList<String>();
        if (!cordova.hasPermission("android.permission.READ_PHONE_STATE"))
            permissionsToRequire.add("android.permission.READ_PHONE_STATE");
        cordova.requestPermissions(this, REQUEST_CODE, permissionsToRequire.toArray(new String[0]));
    }

    /**
     * 接收权限请求结果回调接口
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @throws JSONException
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        if (cbContext == null) {
            return;
        }
        if (requestCode == REQUEST_CODE) {
            boolean result = true;
            // A single denial fails the request; an empty grantResults array counts as granted.
            for (int r : grantResults) {
                if (r == PackageManager.PERMISSION_DENIED) {
                    result = false;
                    break;
                }
            }
            if (result) {
                JSONObject jobj = new JSONObject();
                jobj.put("uuid", getDeviceUUID());
                cbContext.success(jobj);
            } else {
                JSONObject json = new JSONObject();
                json.put("describe", "设备授权失败");
                Log.e(LOG_TAG, "权限请求被拒绝");
                cbContext.error(json);
            }
        }
    }

    /**
     * 获取设备ID：优先由ANDROID_ID生成，否则由设备IMEI生成，都不可用时随机生成，并保存到偏好文件中。
     *
     * @return Universally Unique Identifier (UUID).
     */
    @SuppressLint("HardwareIds")
    private UUID getDeviceUUID() {
        Context context = cordova.getActivity();
        if (uuid == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            // A value written by an earlier run takes precedence, so the identifier persists for
            // as long as the preferences file does.
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null) {
                // Use the ids previously computed and stored in the prefs file
                uuid = UUID.fromString(id);
            } else {
                // Whichever branch below produces the UUID, it is then written to the preferences
                // with apply(), which saves asynchronously.
                String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Use the Android ID unless it's broken, in which case fallback on deviceId,
                // unless it's not available, then fallback on a random number which we store
                // to a prefs file
                try {
                    // A missing ANDROID_ID and this one broken value are handled by the deviceId branch.
                    if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                        // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same
                        // ANDROID_ID always maps to the same UUID.
                        uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    } else {
                        // This TelephonyManager call is the only step that uses the
                        // READ_PHONE_STATE permission requested above.
                        final String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                        // When there is no device ID either, a random UUID is used; storing it in
                        // the preferences is what keeps it stable across runs.
                        uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                    }
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, e.toString());
                    // The checked encoding exception is rethrown unchecked, so it propagates out
                    // of execute instead of producing an error result.
                    throw new RuntimeException(e);
                }
                // Write the value out to the prefs file
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
            }
        }
        // Logs the identifier on every call under the tag "UUID", including when it comes from the
        // cache.
        Log.i("UUID", uuid.toString());
        return uuid;
    }

}
