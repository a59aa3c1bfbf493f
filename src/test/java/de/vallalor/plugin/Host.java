/*
 * Stands in for a Cordova app under Robolectric: it builds the activity, reads its config.xml and
 * hands Cordova's PluginManager a proxy web view whose sendPluginResult puts each result into a
 * queue. exec gives every call a fresh callback id and then drains that queue through results,
 * which location also uses after a simulated GPS fix. Results for every callback land in the same
 * queue, so a returned list may hold lines from other calls still running.
 */
package de.vallalor.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

/** The Cordova host's part: the activity, config.xml, Cordova's PluginManager, and the JavaScript side that takes every PluginResult. */
class Host {
    /**
     * setup() takes the activity through create, start and resume, so plugins get a running
     * activity.
     */
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    /**
     * The web view returns this parser's preferences, so a preference set here reaches plugins
     * that read it later.
     */
    final ConfigXmlParser config = new ConfigXmlParser();
    final PluginManager pluginManager;
    /**
     * Each entry is sendPluginResult's argument array: the PluginResult first, then the callback
     * id.
     */
    private final LinkedBlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    /**
     * One counter for all services, so one Host can hand out AndroidFile1 and then
     * AndroidGeolocation2.
     */
    private int callbackIds;

    Host() {
        // Reads config.xml from the activity's resources; its plugin entries tell PluginManager
        // which class serves each service name.
        config.parse(activity);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(), new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getPreferences":
                    return config.getPreferences();
                case "getContext":
                    return activity;
                case "sendPluginResult":
                    results.add(args);
                    return null;
                default:
                    // Methods that return a primitive boolean get false, since null would fail on
                    // unboxing; every other call gets null.
                    return method.getReturnType() == boolean.class ? false : null;
            }
        });
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
    }

    /** Calls the plugin as the app's JavaScript does and returns the results that come for it. */
    List<String> exec(String service, String action, String args) throws InterruptedException {
        // Pre-increment: the first call to AndroidFile gets AndroidFile1.
        String callbackId = service + ++callbackIds;
        pluginManager.exec(service, action, callbackId, args);
        return results(callbackId);
    }

    /** Each result as "callbackId status message", until the callback is finished or none has come for two seconds. */
    List<String> results(String callbackId) throws InterruptedException {
        List<String> lines = new ArrayList<>();
        Object[] sent;
        // Waits up to two seconds for each next result; a gap that long ends the list.
        while ((sent = results.poll(2, TimeUnit.SECONDS)) != null) {
            PluginResult result = (PluginResult) sent[0];
            lines.add(sent[1] + " " + result.getStatus() + " " + result.getMessage());
            // Results that keep their callback open, such as progress events, do not stop the
            // loop.
            if (sent[1].equals(callbackId) && !result.getKeepCallback())
                break;
        }
        return lines;
    }

    /** A second later, the device's GPS reports a fix; returns the results that come for it. */
    List<String> location(double latitude, double longitude) throws InterruptedException {
        // Runs the main looper's pending tasks and moves its clock on by one second before the
        // fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the listeners registered with LocationManager; the idle that
        // follows runs those posted to the main looper.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        // No callback id equals null, so this collects every result until two seconds pass without
        // one.
        return results(null);
    }
}
