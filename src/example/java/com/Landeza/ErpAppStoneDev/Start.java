// The start: plays a page under Robolectric. It starts the launcher activity, grants the permissions that the manifest
// asks for, sends the plug-in -Daction with -Dargs (a JSON array) and prints what came back. -Dposition=lat,lng,address
// plays the device's location and geocoder; -Dshareapps=package/activity,... installs apps that take ACTION_SEND. Run: mvn -q test -Dtest=Start -Daction=show -Dargs='["hello"]'
package com.Landeza.ErpAppStoneDev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // setup() runs create, start and resume, so the host's onCreate has read config.xml before
        // exec is called.
        CordovaActivity host = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        Application application = host.getApplication();
        // Grants every permission the app's manifest requests, so the actions' permission checks
        // pass as on a device where the user accepted them all.
        shadowOf(application).grantPermissions(application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String component : System.getProperty("shareapps", "").split(",")) {
            // Empty entries, such as the one an unset property splits into, are skipped.
            if (!component.isEmpty()) installShareApp(application, ComponentName.unflattenFromString(component));
        }
        Location fix = null;
        if (System.getProperty("position") != null) {
            // A limit of 3 keeps commas in the address: "31.23,121.47,Some Road, 1" gives the
            // address "Some Road, 1"; with only two parts the address line is empty.
            String[] position = System.getProperty("position").split(",", 3);
            fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(Double.parseDouble(position[0]));
            fix.setLongitude(Double.parseDouble(position[1]));
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, position.length > 2 ? position[2] : "");
            // Appended to DeviceGeocoder's shared list, which every Geocoder answers with.
            DeviceGeocoder.addresses.add(address);
        }

        CallbackContext callback = new CallbackContext();
        // Threads are counted before exec so the wait below can tell when background work the
        // action started has ended.
        int threads = Thread.activeCount();
        host.exec("PluginManager", System.getProperty("action", "show"), System.getProperty("args", "[]"), callback);
        if (fix != null) {
            // The fix is sent only after exec, because a location request made by the action must
            // be registered before a simulated location can reach it.
            shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        long end = System.currentTimeMillis() + 5000;
        // Idles the main looper in 50 ms steps until an answer is stored, the threads started
        // since the count have ended, or 5 seconds pass; an action that answers nothing and starts
        // no thread leaves after one round.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (callback.getSuccess() == null && callback.getError() == null
                && Thread.activeCount() > threads && System.currentTimeMillis() < end);
        // One last idle handles anything a background thread posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("success: " + callback.getSuccess());
        System.out.println("error: " + callback.getError());
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("task moved to back: " + shadowOf(host).isTaskMovedToBack() + ", finishing: " + host.isFinishing());
        // Each call removes one recorded intent, so the loop prints every started activity in
        // order.
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(started, "  "));
        }
    }

    /** Puts an activity that takes ACTION_SEND on Robolectric's package manager. */
    public static void installShareApp(Context context, ComponentName component) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        // The activity is registered first because Robolectric adds an intent filter only to an
        // activity it already knows, otherwise throwing NameNotFoundException.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Writes action, data, type and component, then each extra on its own line under the indent;
     * intents inside extras, alone or in a Parcelable array such as a chooser's initial intents,
     * are described recursively two spaces deeper. A null extras bundle adds no lines.
     */
    private static String describe(Intent intent, String indent) {
        StringBuilder text = new StringBuilder("action=" + intent.getAction() + " data=" + intent.getData()
                + " type=" + intent.getType() + " component=" + intent.getComponent());
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new String[0] : extras.keySet().toArray(new String[0])) {
            Object value = extras.get(key);
            text.append('\n').append(indent).append(key).append('=');
            if (value instanceof Intent) {
                text.append(describe((Intent) value, indent + "  "));
            } else if (value instanceof Parcelable[]) {
                for (Parcelable item : (Parcelable[]) value) {
                    // Array items are appended with no separator between them.
                    text.append(item instanceof Intent ? describe((Intent) item, indent + "  ") : item);
                }
            } else {
                text.append(value);
            }
        }
        return text.toString();
    }
}
