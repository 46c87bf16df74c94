/*
 * Opens a map app on a geo: URI from the current coordinates, with the destination as the query,
 * or shows a short toast when no activity takes it.
 */
package com.lk361.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 打开地图程序导航
 */
public class MapNavigate {

    /**
     * 用设备上的地图程序从当前位置导航到目的地
     */
    public static void OpenMap(Activity activity, MapNavigateModel model) {
        // Coordinates go in as given and only the destination is encoded: 31.23, 121.47 and "Some
        // Road 1" give geo:31.23,121.47?q=Some%20Road%201.
        Uri geo = Uri.parse("geo:" + model.currentLat + "," + model.currentLng + "?q=" + Uri.encode(model.destination));
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, geo));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "没有找到地图程序", Toast.LENGTH_SHORT).show();
        }
    }
}
