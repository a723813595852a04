// Stand-in for Play services' com.google.android.gms.location.LocationResult (play-services-location):
// the fixes handed to LocationCallback.onLocationResult, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
