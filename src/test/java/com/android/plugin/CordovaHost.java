package com.android.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.xmlpull.v1.XmlPullParser;

import static org.robolectric.Shadows.shadowOf;

/** Joins the plugins as Cordova's Android host does, with the features of the project's plugin.xml. */
class CordovaHost {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    final CordovaWebViewImpl webView;
    /** What the JavaScript side received, in order. */
    final List<PluginResult> results = new ArrayList<>();

    CordovaHost() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(xml);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences()));
        webView.init(cordova, parser.getPluginEntries(), parser.getPreferences());
    }

    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Calls the plugin as the bridge does: by its feature name, with raw JSON arguments. */
    boolean exec(String service, String action) throws Exception {
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        return plugin.execute(action, "[]", new CallbackContext("cb", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        });
    }

    /** The permissions the activity was asked for. */
    String[] requested() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /** Hands Android's answer to the last request back through Cordova, as the activity does. */
    void answer(boolean granted) throws Exception {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] grants = new int[request.requestedPermissions.length];
        if (granted) {
            grant(request.requestedPermissions);
        } else {
            Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
        }
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
    }
}
