// Stand-in for Google Play services' LocationListener: the fused location client isn't here, so the
// listener is handed on to Android's LocationManager as it is.
package com.google.android.gms.location;

public interface LocationListener extends android.location.LocationListener {
}
