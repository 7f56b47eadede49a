/*
 * Exposes one Cordova action, getCurrentPosition, which answers the caller with a single position
 * from the AMap location SDK. execute stores the caller's callback in the static cbContext and
 * keeps it open. It then either starts the client directly or first asks for the coarse and fine
 * location permissions, resuming in onRequestPermissionResult. The client is created lazily with
 * fixed options and the listener, which turns each fix or error into JSON, sends it to cbContext
 * and stops the client. onDestroy releases the client.
 */
package com.android.plugin;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaoDeLocation extends CordovaPlugin {

    private static final String LOG_TAG = GaoDeLocation.class.getSimpleName();
    // 请求码
    private static final int REQUEST_CODE = 100001;

    // 回调
    public static CallbackContext cbContext = null;

    //声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;

    //声明定位回调监听器
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            try {
                JSONObject json = new JSONObject();
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // getTime is in epoch milliseconds and is formatted in the device's
                        // default time zone.
                        String date = localFormat.format(aMapLocation.getTime());
                        json.put("time", date);
                        json.put("latitude", aMapLocation.getLatitude());
                        json.put("longitude", aMapLocation.getLongitude());
                    }else {
                        //定位失败
                        json.put("status", "定位失败");
                        json.put("errcode", aMapLocation.getErrorCode());
                        json.put("errinfo", aMapLocation.getErrorInfo());
                        json.put("detail", aMapLocation.getLocationDetail());
                    }
                } else {
                    // A null location is only logged; the empty JSON object below is still sent as
                    // an OK result.
                    Log.e(LOG_TAG, "AMapLocation failed to initialize.");
                }
                PluginResult r = new PluginResult(PluginResult.Status.OK, json);
                // Keeping the callback means the JavaScript side is not released after this
                // result, so the same callback can receive later ones.
                r.setKeepCallback(true);
                cbContext.sendPluginResult(r);
            } catch (JSONException e) {
                PluginResult r = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                r.setKeepCallback(true);
                cbContext.sendPluginResult(r);
            } finally {
                // Stopping in finally ends the continuous mode set in getDefaultOption after the
                // first callback, whether it succeeded, failed or threw. Each getCurrentPosition
                // therefore yields one result, and the next call restarts the client.
                locationClient.stopLocation();
            }
        }
    };

    // 执行
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
        if ("getCurrentPosition".equals(action)) {
            cbContext = callbackContext;
            // An empty kept result holds the JavaScript callback open until the listener or the
            // permission callback answers asynchronously.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            cbContext.sendPluginResult(r);
            if (!needsToAlertForRuntimePermission()) {
                getCurrentPosition();
            }else {
                requestPermission();
            }
        } else {
            // Returning false for any other action tells Cordova the action is unknown.
            ret = false;
        }
        return ret;
    }

    // 获取经纬度
    private void getCurrentPosition() {
        // The client is built on first use and again after onDestroy has cleared it.
        if (locationClient == null) {
            initLocation();
        }
        locationClient.startLocation();
    }

    /****
     *
     * 初始化定位
     *
     */
    private void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(cordova.getActivity());
        //设置定位参数
        locationClient.setLocationOption(getDefaultOption());
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    /****
     *
     * 默认的定位参数
     *
     */
    private AMapLocationClientOption getDefaultOption(){
        // setOnceLocation(false) with a 2000 ms interval would repeat fixes, but the listener
        // stops the client after the first one; network requests time out after 30000 ms.
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//可选，设置定位模式
        mOption.setGpsFirst(false);//可选，设置是否gps优先
        mOption.setHttpTimeOut(30000);//可选，设置网络请求超时时间
        mOption.setInterval(2000);//可选，设置定位间隔
        mOption.setNeedAddress(true);//可选，设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//可选，设置是否单次定位
        mOption.setOnceLocationLatest(false);//可选，设置是否等待wifi刷新
        // This setter is static, so the HTTP protocol applies to every AMapLocationClientOption,
        // not only mOption.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//可选， 设置网络请求的协议
        mOption.setSensorEnable(false);//可选，设置是否使用传感器
        mOption.setWifiScan(true); //可选，设置是否开启wifi扫描
        mOption.setLocationCacheEnable(true); //可选，设置是否使用缓存定位
        return mOption;
    }


    /**
     * 动态权限检查
     * @return
     */
    private boolean needsToAlertForRuntimePermission(){
        //判断 版本號,android>=6.0 android
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !(cordova.hasPermission("android.permission.ACCESS_COARSE_LOCATION") && cordova.hasPermission("android.permission.ACCESS_FINE_LOCATION"))) {
             // True only on Android 6.0 (API 23) and later when at least one of the two location
             // permissions is missing; below that version the check is skipped.
             return true;
        }
        return false;
    }

    /**
     * 动态权限请求
     */
    private void requestPermission(){
        // Only the missing permissions are requested, and the answer arrives in
        // onRequestPermissionResult under REQUEST_CODE.
        ArrayList<String> permissionsToRequire = new ArrayList<String>();
        if(!cordova.hasPermission("android.permission.ACCESS_COARSE_LOCATION"))
            permissionsToRequire.add("android.permission.ACCESS_COARSE_LOCATION");
        if(!cordova.hasPermission("android.permission.ACCESS_FINE_LOCATION"))
            permissionsToRequire.add("android.permission.ACCESS_FINE_LOCATION");
        cordova.requestPermissions(this, REQUEST_CODE, permissionsToRequire.toArray(new String[0]));
    }

    /**
     * 接收权限请求结果回调接口
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @throws JSONException
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Without a stored callback there is nobody to answer, so the result is ignored.
        if(cbContext == null){
            return;
        }
        if (requestCode == REQUEST_CODE){
            boolean result = true;
            // A single denial fails the whole request; an empty grantResults array leaves result
            // true and starts locating.
            for (int r:grantResults){
                if(r == PackageManager.PERMISSION_DENIED){
                    result = false;
                    break;
                }
            }
            if (result){
                getCurrentPosition();
            }else {
                JSONObject json = new JSONObject();
                json.put("describe", "定位失败");
                Log.e(LOG_TAG, "权限请求被拒绝");
                // This error result is not kept, so it closes the callback that execute held open.
                cbContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, json));
            }
        }

    }

    // The client holds the activity and the location service, so it is released with the plugin.
    @Override
    public void onDestroy() {
        if (locationClient != null) {
            locationClient.onDestroy();
            // Clearing the field makes the next getCurrentPosition build a fresh client.
            locationClient = null;
        }
    }

    /**
     * 获取高德定位实例
     * @return
     */
    public AMapLocationClient getLocationClient() {
        // Returns null until the first position request and again after onDestroy.
        return locationClient;
    }
}
