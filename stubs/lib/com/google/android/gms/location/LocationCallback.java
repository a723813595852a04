// Stand-in for Play services' com.google.android.gms.location.LocationCallback (play-services-location):
// the app overrides onLocationResult. The callback also remembers the platform listener that
// FusedLocationProviderClient registered for it, so any client can remove it again.
package com.google.android.gms.location;

import android.location.LocationManager;

public abstract class LocationCallback {

    LocationManager manager;
    android.location.LocationListener platformListener;

    public void onLocationResult(LocationResult result) {
    }
}
