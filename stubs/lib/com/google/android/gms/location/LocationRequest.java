// Stand-in for Play services' com.google.android.gms.location.LocationRequest (play-services-location):
// only the members the app calls; FusedLocationProviderClient reads the values.
package com.google.android.gms.location;

public class LocationRequest {

    /** 100 = high accuracy (GPS too, with fine location), anything else = the network provider. */
    int priority = 102;
    long intervalMillis = 60 * 60 * 1000L;

    public LocationRequest() {
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }
}
