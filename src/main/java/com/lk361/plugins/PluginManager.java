/*
 * A Cordova plugin that maps action names sent from JavaScript to Android features: toasts,
 * sharing, dialing, opening a URL, map navigation and location. Every execute call overwrites
 * pluginCallbackContext, so callPhone and onLocationActivityStart report errors through whichever
 * call arrived last. The location path runs from execute to onLocationActivityStart. After
 * checking three permissions, it either starts MapLocation directly or launches
 * GeoLocationActivity with request code LOCATION. onActivityResult later turns that activity's
 * extras into JSON and answers through locationCallbackContext.
 */
package com.lk361.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager extends CordovaPlugin {

  /**
   * 存放插件运行时的callbackContext
   */
  private CallbackContext pluginCallbackContext;

  /**
   * 定位界面打开时的callbackContext
   */
  private CallbackContext locationCallbackContext;

  /**
   * Returns true for every known action and false for any other name, which Cordova treats as an
   * invalid action. Only the call and location branches ever report back through the callback; the
   * rest never call success or error. A missing or mistyped argument makes getString or
   * getJSONObject throw JSONException out of execute.
   */
  @Override
  public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // This must run before the switch, because callPhone and onLocationActivityStart read this
    // field instead of taking the callback as a parameter.
    pluginCallbackContext = callbackContext;
    switch (action){
      case "share":  // 调用分享功能
        String url=args.getString(0);
        Share.ShareMessage(url,cordova);
        return true;
      case "show":  // 弹出信息
        String msgshow=args.getString(0);
        Toast.makeText(cordova.getActivity(), msgshow, Toast.LENGTH_SHORT).show();
        return true;
      case "apptoback": // 返回桌面
        cordova.getActivity().moveTaskToBack(true);
        return true;
      case "exit":  // 退出应用
        cordova.getActivity().finish();
        return true;
      case "call": // 调用拨号功能
        String number=args.getString(0);
        callPhone(number);
        return true;
      case "oneshare":
        // 第三方社会化分享
        JSONObject shareData=args.getJSONObject(0);
        // All four keys are required; any missing one throws before anything is shared.
        String title=shareData.getString("title");
        String text=shareData.getString("text");
        String imgUrl=shareData.getString("imgUrl");
        String shareUrl=shareData.getString("url");
        // The one url fills titleUrl, url and siteUrl, the title doubles as the site name, and the
        // comment text is left empty.
        Share.SdkShareMessage(title, shareUrl,text, "", imgUrl, shareUrl,"示例应用",title,shareUrl,cordova);
        return true;
      case "openpage":  // 打开指定网页
        String openUrl=args.getString(0);
        Intent startBrowser = new Intent();
        startBrowser.setAction(Intent.ACTION_VIEW);
        // With no handler for the URI, startActivity throws ActivityNotFoundException, which is
        // not caught here.
        startBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
        startBrowser.setData(Uri.parse(openUrl));
        cordova.getActivity().startActivity(startBrowser);
        return true;
      case "openmapnav":  // 打开地图程序导航
        JSONObject navmessage=args.getJSONObject(0);
        MapNavigateModel mapmodel=new MapNavigateModel();
        // Coordinates stay strings in MapNavigateModel; lat, lng and address must all be present.
        mapmodel.currentLat=navmessage.getString("lat");
        mapmodel.currentLng=navmessage.getString("lng");
        mapmodel.destination=navmessage.getString("address");
        MapNavigate.OpenMap(cordova.getActivity(),mapmodel);
        return true;
      case "location":  // 获取定位地址
        JSONObject locationTag = args.getJSONObject(0);
        // 启动定位界面
        onLocationActivityStart(locationTag);
        return true;
    }
    return false;
  }

  /**
   * A blank number, such as "   ", trims to "" and returns without any callback. On API 23 and
   * later the runtime grant is checked; on older versions the install-time grant is checked
   * through PackageManager. Permission is never requested, only reported. A number such as " 123 "
   * becomes "tel:123", and ACTION_CALL places the call without a confirmation screen. Success is
   * never sent to the callback.
   */
  public void callPhone(String phoneNumber) {
    String phone = phoneNumber.trim();
    if (phone == null || phone.equals("")) return;

    boolean hasPermission = false;
    if (Build.VERSION.SDK_INT >= 23) {
      hasPermission = ActivityCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(),"android.permission.CALL_PHONE") == PackageManager.PERMISSION_GRANTED;
    } else{
      PackageManager packageManager= cordova.getActivity().getPackageManager();
      int per=packageManager.checkPermission("android.permission.CALL_PHONE", cordova.getActivity().getApplicationContext().getPackageName());
      hasPermission = per == PackageManager.PERMISSION_GRANTED;
    }
    if(!hasPermission){
      Toast.makeText(cordova.getActivity().getApplicationContext(),"没有手机通讯权限,请手动没有手机通讯权限",Toast.LENGTH_SHORT).show();
      pluginCallbackContext.error("没有手机通讯权限,请手动没有手机通讯权限");
    }else{
      Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
      cordova.getActivity().startActivity(intent);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {// 根据requestCode 区分各个activity启动时的回调
    // Cancelled or failed results are ignored, so the JavaScript callback for that location call
    // never fires.
    if (requestCode == LOCATION && resultCode==Activity.RESULT_OK && intent!=null) {
      JSONObject result = new JSONObject();
      try {
        result.put("lat", intent.getDoubleExtra("lat", 0.0d));
        result.put("lng", intent.getDoubleExtra("lng", 0.0d));
        // If the extra is absent, getStringExtra returns null, and putting null removes the key,
        // so the result has no "address".
        result.put("address", intent.getStringExtra("address"));
        result.put("accuracy", intent.getFloatExtra("accuracy", 0));
      } catch (JSONException e) {
        locationCallbackContext.error(e.getMessage());
        return;
      }
      locationCallbackContext.success(result);
    }
  }

  /** Request code for the location activity. */
  private static int LOCATION = 1;
  /**
   * All three permissions must be granted, or an error is sent. If "locationData" is present, its
   * fields pre-fill GeoLocationActivity. Otherwise, "doLocation" hands the request to MapLocation,
   * which gets the current callback. With neither key, the activity opens with zeros and an empty
   * address. For example, {"locationData":{"lat":30.5}} opens it with lat 30.5, lng 0, address ""
   * and accuracy 0.
   */
  private void onLocationActivityStart(JSONObject locationTag) {
    // 检测权限
    boolean hasPermission = true;
    if (Build.VERSION.SDK_INT >= 23) {
      hasPermission = ActivityCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(cordova.getActivity().getApplicationContext(), "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
    } else {
      PackageManager packageManager = cordova.getActivity().getPackageManager();
      int per1 = packageManager.checkPermission("android.permission.ACCESS_COARSE_LOCATION", cordova.getActivity().getApplicationContext().getPackageName());
      int per2 = packageManager.checkPermission("android.permission.READ_PHONE_STATE", cordova.getActivity().getApplicationContext().getPackageName());
      int per3 = packageManager.checkPermission("android.permission.ACCESS_FINE_LOCATION", cordova.getActivity().getApplicationContext().getPackageName());
      hasPermission = per1 == PackageManager.PERMISSION_GRANTED && per2 == PackageManager.PERMISSION_GRANTED && per3 == PackageManager.PERMISSION_GRANTED;
    }
    if(!hasPermission)
    {
        Toast.makeText(cordova.getActivity().getApplicationContext(),"没有定位权限,请手动开启定位权限",Toast.LENGTH_SHORT).show();
        pluginCallbackContext.error("没有定位权限,请手动开启定位权限");
      return;
    }

    double lat = 0.0d, lng = 0.0d;
    String address = "";
    float accuracy = 0.0f;
    try {
      // A JSONException here, such as a non-numeric lat, is only printed; the activity still opens
      // with the values parsed before the failure.
      if (locationTag.has("locationData")) {
        JSONObject locationData = locationTag.getJSONObject("locationData");
        lat = locationData.has("lat") ? locationData.getDouble("lat") : 0.0d;
        lng = locationData.has("lng") ? locationData.getDouble("lng") : 0.0d;
        address = locationData.has("address") ? locationData.getString("address") : "";
        // The value is narrowed to float to match the float extra that onActivityResult reads
        // back.
        accuracy = locationData.has("accuracy") ? (float) locationData.getDouble("accuracy") : 0.0f;
      }else{
        if(locationTag.has("doLocation")){
          // 定位操作
          new MapLocation(cordova.getActivity().getApplicationContext(),pluginCallbackContext).Start();
          return;
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    Context context = cordova.getActivity().getApplicationContext();
    Intent intent =new Intent(context, GeoLocationActivity.class);
    intent.putExtra("lng", lng);
    intent.putExtra("lat", lat);
    intent.putExtra("address", address);
    intent.putExtra("accuracy",accuracy);
    // 启动定位
    locationCallbackContext = pluginCallbackContext;
    // Passing this plugin routes the result to its own onActivityResult, matched by LOCATION.
    cordova.startActivityForResult(this,intent, LOCATION);
  }
}
