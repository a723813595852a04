// Stand-in for Play services' com.google.android.gms.location.LocationServices (play-services-location):
// only the member the app calls. The real client needs the Play services app; this one hands on to
// the platform's android.location.LocationManager (see FusedLocationProviderClient).
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
