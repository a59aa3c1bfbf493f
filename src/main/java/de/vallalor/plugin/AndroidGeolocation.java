/*
 * Sends fused location updates to a single JS callback. watchPosition stores the callback and
 * builds a GoogleApiClient on its first use; once connected, the client requests high-accuracy
 * updates every second, provided a location permission is granted. Each update is cached in
 * lastLocation and pushed to the stored callback with keepCallback. clearWatch stops updates and
 * drops both the cache and the callback. getCurrentPosition answers only from the cache and never
 * starts a fix itself.
 */
package de.vallalor.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Calendar;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidGeolocation extends CordovaPlugin {
    private Location lastLocation;
    private CallbackContext callbackContext;
    private GoogleApiClient client;
    private LocationRequest request;
    private LocationListener listener;
    /**
     * Interval in seconds, multiplied by 1000 for the request, so 1 gives 1000 ms.
     */
    private int updateInterval = 1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("watchPosition")) {
            // A new watch replaces the stored callback, so only the latest caller receives
            // updates.
            this.callbackContext = callbackContext;
            this.startLocationListener();
            return true;
        } else if (action.equals("clearWatch")) {
            this.stopLocationListener();
            this.callbackContext = null;
            return true;
        } else if (action.equals("getCurrentPosition")) {
            // Answers from the cache only; with no recent fix it sends an error and does not
            // request a location.
            if (this.getCurrentLocation() != null)
                callbackContext.success(GetJsonLocation(this.getCurrentLocation()));
            else
                callbackContext.error("No Location found");
            return true;
        }
        return false;
    }

    private void startLocationListener() {
        // The client, request and listener are built only once, and later watches just reconnect
        // the same client.
        if (client == null) {
            request = LocationRequest.create();
            request.setInterval(1000 * this.updateInterval);
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getContext());
            builder.addApi(LocationServices.API);

            builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle bundle) {
                    // If neither location permission is granted, it returns silently: no updates
                    // are requested and no error is sent.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // listener is assigned before connect() is called, so it is set by the time
                    // this callback runs.
                    LocationServices.FusedLocationApi.requestLocationUpdates(client, request, listener);
                }

                @Override
                public void onConnectionSuspended(int cause) {
                }
            });

            builder.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    callbackContext.error(9);
                }
            });

            client = builder.build();

            // The cache is updated for every non-null fix, but the fix is pushed to JS only while
            // a watch callback is registered.
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location == null)
                        return;

                    lastLocation = location;
                    if (AndroidGeolocation.this.callbackContext != null) {
                        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, GetJsonLocation(location));
                        pluginResult.setKeepCallback(true);
                        AndroidGeolocation.this.callbackContext.sendPluginResult(pluginResult);
                    }
                }
            };
        }

        if (!client.isConnected() && !client.isConnecting())
            client.connect();
    }

    /**
     * Acts only while connected. It keeps the built client for reuse and clears the cache, so
     * getCurrentPosition fails until a new fix arrives.
     */
    private void stopLocationListener() {
        if (client != null && client.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(client, listener);
            client.disconnect();
            lastLocation = null;
        }
    }

    private Location getCurrentLocation() {
        // Ages are compared in milliseconds, so the limit is 60,000,000 ms, about 16.7 hours. For
        // example, a fix taken one hour ago (3,600,000 ms) is returned.
        if (lastLocation != null && Calendar.getInstance().getTime().getTime() - lastLocation.getTime() < 60000000)
            return lastLocation;
        return null;
    }

    /**
     * Builds a position-style object; altitudeAccuracy and heading are always JSON null. A null
     * location gives null.
     */
    private JSONObject GetJsonLocation(Location location) {
        if (location == null)
            return null;

        JSONObject output = new JSONObject();

        try {
            output.put("timestamp", location.getTime());

            JSONObject coords = new JSONObject();
            coords.put("accuracy", location.getAccuracy());
            coords.put("altitude", location.getAltitude());
            coords.put("altitudeAccuracy", JSONObject.NULL);
            coords.put("heading", JSONObject.NULL);
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("speed", location.getSpeed());
            output.put("coords", coords);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return output;
    }

    private Context getContext() {
        return cordova.getActivity();
    }
}
