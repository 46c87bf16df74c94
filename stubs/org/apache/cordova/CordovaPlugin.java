// Stand-in for Apache Cordova's CordovaPlugin (support-library line, not served): only what this app's plug-in uses.
package org.apache.cordova;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Nothing here assigns cordova, unlike Cordova, where plug-in initialization sets it.
 */
public class CordovaPlugin {

    /** The host that created the plug-in. */
    public CordovaInterface cordova;

    /** Runs an action of a page's call; false when the plug-in does not know the action. */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        return false;
    }

    /** The result of an activity that the plug-in started through CordovaInterface.startActivityForResult. */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
