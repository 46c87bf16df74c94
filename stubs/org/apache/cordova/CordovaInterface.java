// Stand-in for Apache Cordova's CordovaInterface (support-library line, not served): only what this app's plug-in uses.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;

public interface CordovaInterface {

    Activity getActivity();

    /** Starts an activity whose result goes to the given plug-in's onActivityResult. */
    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);
}
