// Stand-in for Google Play services' ConnectionResult: the real client talks to the Google Play services app,
// which isn't here. GoogleApiClient hands it to OnConnectionFailedListener when there is no location service.
package com.google.android.gms.common;

public class ConnectionResult {
}
