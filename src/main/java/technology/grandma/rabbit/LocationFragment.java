package technology.grandma.rabbit;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.a_2;
import androidx.core.content.b_2;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.d_2;

public class LocationFragment extends Fragment {

    public interface LocationListener {
        void onLocationChanged(Location location);
    }
    private LocationListener listener;
    d_2 locationCallback = new d_2() {
        @Override
        public void b(LocationResult locationResult) {
            // Every location in a result goes to the listener in order; setListener must be called
            // before the first update is delivered.
            for (Location location : locationResult.f()) {
                lastLocation = location;
                listener.onLocationChanged(lastLocation);
            }
        }
    };
    Location lastLocation;


    @Override
    public void A0(final Bundle savedInstanceState) {
        super.A0(savedInstanceState);
        // Permission is requested only when neither fine nor coarse location is granted.
        if ((!(b_2.a(z1(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) &&
                (!(b_2.a(z1(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED))) {

            a_2.l(z1(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    1000);
        }
        T1(true);
    }

    @Override
    public void U0(int requestCode, String permissions[], int[] grantResults) {
        super.U0(requestCode, permissions, grantResults);
        // Runs whatever the result; startLocationUpdates checks permission again and does nothing
        // if it was denied.
        startLocationUpdates();
    }

    /**
     * Ensures the location provider is restarted every time this fragment resumes.
     */
    @Override
    public void X0(){
        super.X0();
        startLocationUpdates();
    }


    @Override
    public void Y0(){
        super.Y0();
        stopLocationUpdates();
        // Cleared along with stopping updates so a stale location is not kept.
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
        // Either permission is enough to request updates.
        if ((b_2.a(z1(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ||
                (b_2.a(z1(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)) {
            locationRequest = new LocationRequest()
                    .i(100)
                    .h(3000L);
            com.google.android.gms.location.f.a(z1()).n(locationRequest, locationCallback, null);
        }
    }



    void stopLocationUpdates() {
        com.google.android.gms.location.f.a(z1()).m(locationCallback);
    }

}
