/*
 * Asks for fine or coarse location permission when created. Between onStart and onStop, it
 * receives fused location updates every 3 seconds and forwards each one to the single registered
 * LocationListener. The instance is retained across configuration changes, and lastLocation holds
 * the newest fix until onStop clears it. The permission result restarts updates through the same
 * permission check that onStart uses.
 */
package technology.grandma.rabbit;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationCallback;

public class LocationFragment extends Fragment {

    public interface LocationListener {
        void onLocationChanged(Location location);
    }
    private LocationListener listener;
    /**
     * The same callback object is passed to both requestLocationUpdates and removeLocationUpdates.
     * A batch with several locations notifies the listener once per location, in order.
     * setListener must have been called before the first update, since listener is used without a
     * null check.
     */
    LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            for (Location location : locationResult.getLocations()) {
                lastLocation = location;
                listener.onLocationChanged(lastLocation);
            }
        }
    };
    Location lastLocation;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests both permissions only when neither is granted; request code 1000 is not checked
        // in onRequestPermissionsResult.
        if ((!(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) &&
                (!(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED))) {

            ActivityCompat.requestPermissions(requireActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    1000);
        }
        setRetainInstance(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called for any request code and any outcome; startLocationUpdates rechecks permission,
        // so a denial starts nothing.
        startLocationUpdates();
    }

    /**
     * Ensures the location provider is restarted every time this fragment resumes.
     */
    @Override
    public void onStart(){
        super.onStart();
        startLocationUpdates();
    }


    @Override
    public void onStop(){
        super.onStop();
        stopLocationUpdates();
        lastLocation = null;
    }

    void setListener(LocationListener listener) {
        this.listener = listener;
    }

    /**
     * Starts updating location if a location permission has been granted.
     */
    @SuppressWarnings({"MissingPermission"})
    void startLocationUpdates() {
        LocationRequest locationRequest;
        // Either permission suffices; without one this method does nothing. With a null looper,
        // callbacks arrive on the calling thread.
        if ((ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            locationRequest = new LocationRequest()
                    .setPriority(100)
                    .setInterval(3000L);
            com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(requireActivity()).requestLocationUpdates(locationRequest, locationCallback, null);
        }
    }



    void stopLocationUpdates() {
        com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(requireActivity()).removeLocationUpdates(locationCallback);
    }

}
