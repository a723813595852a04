// Stand-in for Play services' com.google.android.gms.location.FusedLocationProviderClient
// (play-services-location), which works only through the Play services app. This one asks the
// platform's android.location.LocationManager for updates (GPS and network for high accuracy when fine
// location is granted, else the network provider) and passes each fix the platform reports to the
// LocationCallback.
package com.google.android.gms.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import java.util.Collections;

public class FusedLocationProviderClient {

    private final Context context;
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Needs a location permission (the platform throws SecurityException without one); GPS only with
     * fine location. A callback holds one request at a time: a new request replaces the earlier one.
     * A null looper means the calling thread's looper.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener platformListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        boolean fine = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(),
                Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        String[] providers = request.priority == 100 && fine
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, request.intervalMillis, 0f, platformListener, looper);
            }
        }
        callback.manager = manager;
        callback.platformListener = platformListener;
    }

    public void removeLocationUpdates(LocationCallback callback) {
        if (callback.platformListener != null) {
            callback.manager.removeUpdates(callback.platformListener);
            callback.platformListener = null;
        }
    }
}
