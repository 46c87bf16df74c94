/*
 * Drives each action of the PluginManager service through CordovaActivity and checks what it left
 * on Robolectric's shadows: toasts, started activities, activity state and the answer stored in
 * the CallbackContext. setUp builds a fresh host per test and call runs exec and then idles the
 * main looper, which suffices for actions that answer at once. Actions that work on a thread need
 * more: share joins the threads it started, and waitFor polls a condition. Location tests fake the
 * device with device() and fix(), and the screen tests play the host's part in starting
 * GeoLocationActivity and returning its result.
 */
package com.lk361.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.Landeza.ErpAppStoneDev.DeviceGeocoder;
import com.Landeza.ErpAppStoneDev.R;
import com.Landeza.ErpAppStoneDev.Start;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Each action sent through the host activity and config.xml, as a page sends it. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /**
     * Granted together by device(); without them the location action answers the permission error,
     * as locationWithoutPermissionToastsAndAnswersAnError shows.
     */
    private static final String[] LOCATION_PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.READ_PHONE_STATE"};

    private CordovaActivity host;
    private ShadowApplication application;

    @Before
    public void setUp() {
        // A new host per test also means new plug-in instances, since the host caches them per
        // service.
        host = Robolectric.buildActivity(CordovaActivity.class).setup().get();
        application = shadowOf(host.getApplication());
    }

    private CallbackContext call(String action, String args) {
        CallbackContext callback = new CallbackContext();
        host.exec("PluginManager", action, args, callback);
        // Idling runs whatever the action posted to the main looper before the callback is handed
        // back.
        shadowOf(Looper.getMainLooper()).idle();
        return callback;
    }

    /** Runs the main looper until the background work has brought about the condition. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, so one already true returns without idling; otherwise fails
        // once 5 seconds have passed, idles and sleeps 20 ms per round.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showToastsTheText() {
        call("show", "[\"hello\"]");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void apptobackMovesTheTaskToBack() {
        call("apptoback", "[]");
        assertTrue(shadowOf(host).isTaskMovedToBack());
    }

    @Test
    public void exitFinishesTheActivity() {
        call("exit", "[]");
        assertTrue(host.isFinishing());
    }

    @Test
    public void callDialsTheTrimmedNumberOnlyWithPermission() {
        // Without CALL_PHONE the action answers an error, toasts that same text and starts
        // nothing.
        CallbackContext denied = call("call", "[\"10086\"]");
        assertEquals("没有手机通讯权限,请手动没有手机通讯权限", denied.getError());
        assertEquals(denied.getError(), ShadowToast.getTextOfLatestToast());
        assertNull(application.getNextStartedActivity());

        application.grantPermissions("android.permission.CALL_PHONE");
        // A number of only spaces starts no activity.
        call("call", "[\"   \"]");
        assertNull(application.getNextStartedActivity());
        // Surrounding spaces are trimmed: " 10086 " dials tel:10086.
        call("call", "[\" 10086 \"]");
        Intent dial = application.getNextStartedActivity();
        // ACTION_CALL places the call without a dialer step, which is why CALL_PHONE is needed.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
    }

    @Test
    public void openpageBrowsesTheAddress() {
        call("openpage", "[\"https://example.com/a\"]");
        Intent browse = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(Uri.parse("https://example.com/a"), browse.getData());
    }

    @Test
    public void hostAnswersErrorsForUnknownActionsAndBadArguments() {
        // An action the plug-in does not know makes execute return false, which the host turns
        // into Invalid action; show without its argument must answer some error, whatever its
        // text.
        assertEquals("Invalid action", call("fly", "[]").getError());
        assertNotNull(call("show", "[]").getError());
    }

    @Test
    public void oneshareOpensTheShareSheetFromTheApplication() {
        call("oneshare", "[{\"title\":\"T\",\"text\":\"words\",\"imgUrl\":\"https://example.com/i.png\",\"url\":\"https://example.com\"}]");
        Intent chooser = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // FLAG_ACTIVITY_NEW_TASK is what startActivity needs when called from a context that is
        // not an activity, such as the application.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Text and url are joined with one space.
        assertEquals("words https://example.com", send.getStringExtra(Intent.EXTRA_TEXT));

        // Without imgUrl the call must answer an error.
        assertNotNull(call("oneshare", "[{\"title\":\"T\",\"text\":\"words\",\"url\":\"https://example.com\"}]").getError());
    }

    /** Sends share, then lets its download finish and the main looper handle what it hands on. */
    private void share() throws InterruptedException {
        // Threads alive before the call are noted so only those share starts are joined, each for
        // at most 5 seconds; the idle afterwards lets the main looper handle the downloaded file's
        // message.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        call("share", "[\"some text\"]");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) thread.join(5000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareDownloadsTheImageAndOffersTheInstalledApps() throws Exception {
        // The served bytes, which the shared file must match exactly.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G'};
        // Port 0 picks a free port; the handler answers every path with the image.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        // Pointing the http proxy at the server makes any plain http download land here, whatever
        // host it names, so no network is used.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            share();
            // With no app that takes ACTION_SEND installed, share starts nothing.
            assertNull("no share app installed", application.getNextStartedActivity());
            // Two activities of one package are installed; between them the chooser's main intent
            // and its initial intents must offer exactly these two.
            Start.installShareApp(host, new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
            Start.installShareApp(host, new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
            share();
        } finally {
            // Runs even when an assertion fails, so later tests in this JVM are not sent to a
            // stopped proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
        Intent chooser = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        List<Intent> targets = new ArrayList<>();
        targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        for (Parcelable initial : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            targets.add((Intent) initial);
        }
        assertEquals(2, targets.size());
        for (Intent target : targets) {
            // The timeline target must carry the text under the key Kdescription and a stream
            // whose file holds the served bytes; the other target must be the image-share
            // activity.
            if (target.getComponent().getClassName().endsWith("ShareToTimeLineUI")) {
                assertEquals("some text", target.getStringExtra("Kdescription"));
                Uri stream = target.getParcelableExtra(Intent.EXTRA_STREAM);
                // The stream's path is read as a local file, so the target must carry a file URI
                // of the download.
                assertArrayEquals(image, Files.readAllBytes(new File(stream.getPath()).toPath()));
            } else {
                assertEquals("com.tencent.mm.ui.tools.ShareImgUI", target.getComponent().getClassName());
            }
        }
    }

    @Test
    public void openmapnavStartsTheGeoViewOrToastsWithoutAMapApp() {
        call("openmapnav", "[{\"lat\":\"31.23\",\"lng\":\"121.47\",\"address\":\"Some Road 1\"}]");
        Intent map = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:31.23,121.47?q=Some%20Road%201", map.getDataString());

        // From here startActivity throws ActivityNotFoundException when nothing resolves the
        // intent, as on a device without a map app; by default Robolectric just records every
        // intent.
        application.checkActivities(true);
        call("openmapnav", "[{\"lat\":\"31.23\",\"lng\":\"121.47\",\"address\":\"Some Road 1\"}]");
        assertEquals("没有找到地图程序", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationWithoutPermissionToastsAndAnswersAnError() {
        // No permission is granted here; the answer and the toast carry the same text.
        CallbackContext callback = call("location", "[{\"doLocation\":true}]");
        assertEquals("没有定位权限,请手动开启定位权限", callback.getError());
        assertEquals(callback.getError(), ShadowToast.getTextOfLatestToast());
    }

    /** Plays the device: a GPS fix at 31.23,121.47 whose address is Some Road 1. */
    private ShadowLocationManager device(boolean withAddress) {
        application.grantPermissions(LOCATION_PERMISSIONS);
        Address address = new Address(Locale.CHINA);
        address.setAddressLine(0, "Some Road 1");
        // Replaced rather than added to, so no address from an earlier test carries over; an empty
        // list drives the no-address error.
        DeviceGeocoder.addresses = withAddress ? new ArrayList<>(List.of(address)) : new ArrayList<Address>();
        // The shadow lets a test send a fix with simulateLocation and switch providers off.
        return shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        // Accuracy 5 is what assertPosition expects back in the answer.
        location.setAccuracy(5);
        return location;
    }

    private static void assertPosition(JSONObject answer) throws Exception {
        assertEquals(31.23, answer.getDouble("lat"), 1e-9);
        assertEquals(121.47, answer.getDouble("lng"), 1e-9);
        assertEquals("Some Road 1", answer.getString("address"));
        assertEquals(5, answer.getDouble("accuracy"), 1e-9);
    }

    @Test
    public void locationWithDoLocationAnswersTheDevicesPosition() throws Exception {
        ShadowLocationManager locationManager = device(true);
        CallbackContext callback = call("location", "[{\"doLocation\":true}]");
        // The fix comes after call so the action's single-update request is already registered;
        // waitFor then idles until the answer posted from the geocoding thread arrives.
        locationManager.simulateLocation(fix());
        waitFor(() -> callback.getSuccess() != null);
        assertPosition(callback.getSuccess());
    }

    @Test
    public void locationErrorsWithoutProviderOrAddress() throws Exception {
        ShadowLocationManager locationManager = device(false);
        CallbackContext noAddress = call("location", "[{\"doLocation\":true}]");
        locationManager.simulateLocation(fix());
        // Only that some error arrives is checked, not its text.
        waitFor(() -> noAddress.getError() != null);

        // With both providers off the action answers its error at once, without any fix, so a
        // plain call is enough.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("定位服务未开启,请开启定位服务", call("location", "[{\"doLocation\":true}]").getError());
    }

    /** Opens the location screen that the plug-in started, as the host would. */
    private ShadowActivity.IntentForResult screenStarted() {
        // The host's startActivityForResult is only recorded by Robolectric, so each test builds
        // the screen from this intent itself.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(GeoLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private void press(ShadowActivity.IntentForResult started, Activity screen, int button) {
        screen.findViewById(button).performClick();
        // Hands the screen's result code and intent to the host as if the screen had finished;
        // receiveResult finds the request code from the started intent, and the host passes the
        // result on to the plug-in that asked.
        shadowOf(host).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void locationWithLocationDataShowsItAndSureAnswersIt() throws Exception {
        device(true);
        // locationData carries a position, so the screen shows it at once and does not locate.
        String args = "[{\"locationData\":{\"lat\":31.23,\"lng\":121.47,\"address\":\"Some Road 1\",\"accuracy\":5}}]";
        CallbackContext returned = call("location", args);
        ShadowActivity.IntentForResult started = screenStarted();
        Activity screen = Robolectric.buildActivity(GeoLocationActivity.class, started.intent).setup().get();
        assertEquals("Some Road 1", ((TextView) screen.findViewById(R.id.textViewAddress)).getText().toString());
        // Return cancels: the callback gets neither success nor error.
        press(started, screen, R.id.btnLocationReturn);
        assertNull(returned.getSuccess());
        assertNull(returned.getError());

        CallbackContext sure = call("location", args);
        started = screenStarted();
        // A call made while the screen is open must not keep confirm from answering the earlier
        // location call.
        call("show", "[\"while the screen is open\"]");
        press(started, Robolectric.buildActivity(GeoLocationActivity.class, started.intent).setup().get(), R.id.btnLocationSure);
        assertPosition(sure.getSuccess());
    }

    @Test
    public void locationScreenFindsTheDevicesPositionItself() throws Exception {
        ShadowLocationManager locationManager = device(true);
        // With no locationData and no doLocation the screen gets no position and locates by
        // itself; the fix is simulated after the screen is built so its MapLocation has already
        // asked for an update.
        CallbackContext callback = call("location", "[{}]");
        ShadowActivity.IntentForResult started = screenStarted();
        Activity screen = Robolectric.buildActivity(GeoLocationActivity.class, started.intent).setup().get();
        locationManager.simulateLocation(fix());
        TextView shown = screen.findViewById(R.id.textViewAddress);
        // The text turning into the address shows the screen's fields are filled before confirm is
        // pressed.
        waitFor(() -> shown.getText().toString().equals("Some Road 1"));
        press(started, screen, R.id.btnLocationSure);
        assertPosition(callback.getSuccess());
    }
}
