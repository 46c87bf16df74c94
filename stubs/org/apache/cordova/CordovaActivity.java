// Stand-in for Apache Cordova's host activity (support-library line, not served): it is the CordovaInterface,
// creates plug-ins by service name from res/xml/config.xml and runs a page's calls through them. No web view.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.Landeza.ErpAppStoneDev.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;

public class CordovaActivity extends Activity implements CordovaInterface {

    /** Service name to plug-in class, from config.xml. */
    private final HashMap<String, String> pluginClasses = new HashMap<String, String>();
    private final HashMap<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();
    private CordovaPlugin activityResultCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XmlResourceParser parser = getResources().getXml(R.xml.config);
        try {
            String service = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("feature")) {
                    service = parser.getAttributeValue(null, "name");
                } else if (parser.getName().equals("param") && "android-package".equals(parser.getAttributeValue(null, "name"))) {
                    pluginClasses.put(service, parser.getAttributeValue(null, "value"));
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    /** Runs a page's call: the service's plug-in, the action and the arguments as JSON text. */
    public void exec(String service, String action, String rawArgs, CallbackContext callbackContext) {
        // Runs the plug-in on the caller's thread, where Cordova's bridge calls execute on a
        // background bridge thread; errors arrive here as plain strings rather than PluginResult
        // statuses.
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            callbackContext.error("Class not found");
            return;
        }
        try {
            if (!plugin.execute(action, new JSONArray(rawArgs), callbackContext)) {
                callbackContext.error("Invalid action");
            }
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
    }

    private CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        if (plugin == null && pluginClasses.containsKey(service)) {
            try {
                plugin = (CordovaPlugin) Class.forName(pluginClasses.get(service)).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
                return null;
            }
            // Only the cordova field is set; Cordova's PluginManager also gives the plug-in its
            // web view and calls its initialize method.
            plugin.cordova = this;
            plugins.put(service, plugin);
        }
        return plugin;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        activityResultCallback = command;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
