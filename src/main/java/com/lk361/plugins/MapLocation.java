/*
 * Gets one position fix from the device and turns it into {lat, lng, address, accuracy} for a
 * CallbackContext. Start picks a provider and asks for a single update delivered on the main
 * looper; onLocationChanged then geocodes on a new thread, since getFromLocation may block, and
 * posts the answer back through mainHandler. The callback hears an error at once when no provider
 * is enabled, and otherwise success or error only after a fix arrives.
 */
package com.lk361.plugins;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;

/**
 * 定位: 取设备的一次位置并解析地址, 结果 {lat, lng, address, accuracy} 交给 callbackContext
 */
public class MapLocation implements LocationListener {

    private final Context context;
    private final CallbackContext callbackContext;
    /**
     * Bound to the main looper whatever thread builds this object, so the callback always runs on
     * the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MapLocation(Context context, CallbackContext callbackContext) {
        this.context = context;
        this.callbackContext = callbackContext;
    }

    /**
     * 开始定位, 使用已开启的 GPS 或网络定位
     */
    public void Start() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS wins when both providers are enabled.
        String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            callbackContext.error("定位服务未开启,请开启定位服务");
            return;
        }
        // requestSingleUpdate delivers one fix to onLocationChanged and then drops the listener,
        // so a later fix does not answer the callback twice.
        manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
    }

    @Override
    public void onLocationChanged(final Location location) {
        // 地址解析在线程中进行, 结果回到主线程
        new Thread() {
            @Override
            public void run() {
                final JSONObject result = new JSONObject();
                String message = null;
                try {
                    List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    // Null or empty results go down the same error path as a failing geocoder.
                    if (found == null || found.isEmpty()) throw new IOException("没有找到当前位置的地址");
                    StringBuilder address = new StringBuilder();
                    // The loop runs from 0 to getMaxAddressLineIndex, which is -1 for an address
                    // with no lines, giving an empty string; lines join with no separator, so "A"
                    // and "B" give "AB".
                    for (int i = 0; i <= found.get(0).getMaxAddressLineIndex(); i++) {
                        address.append(found.get(0).getAddressLine(i));
                    }
                    result.put("lat", location.getLatitude());
                    result.put("lng", location.getLongitude());
                    result.put("address", address.toString());
                    result.put("accuracy", location.getAccuracy());
                } catch (IOException | JSONException e) {
                    message = e.getMessage();
                }
                // Copied into a final local so the anonymous Runnable can capture it.
                final String error = message;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) callbackContext.success(result);
                        else callbackContext.error(error);
                    }
                });
            }
        }.start();
    }

    /**
     * Status and provider changes are ignored; only onLocationChanged answers.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
