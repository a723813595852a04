/*
 * Checks how LocationFragment, attached without a view to a bare FragmentActivity, ties location
 * updates to permissions and to the activity lifecycle. show() builds the activity and adds the
 * fragment with a listener that appends every fix to received; report() pushes a fix through the
 * shadow LocationManager and idles the main looper so delivery completes before the asserts. One
 * test grants fine location first and checks that updates stop once the activity stops; the other
 * starts without permission and checks the request and what follows a coarse-only grant.
 */
package technology.grandma.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LocationFragment with the Play-services location stand-in over the platform location service. */
@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both simulating fixes and inspecting registered listeners go through this shadow of the
     * platform service.
     */
    private final ShadowLocationManager locationService =
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
    private final List<Location> received = new ArrayList<>();
    private ActivityController<FragmentActivity> controller;
    private LocationFragment fragment;

    private void show() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = new LocationFragment();
        // The listener is set before commitNow, so it is in place when the fragment starts.
        fragment.setListener(received::add);
        // commitNow with a tag and no container attaches the fragment synchronously, bringing it
        // to the activity's resumed state before show returns.
        controller.get().getSupportFragmentManager().beginTransaction().add(fragment, "location").commitNow();
    }

    /**
     * Longitude stays fixed; fixes are told apart by latitude and time.
     */
    private static Location fix(String provider, double lat, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(115.07);
        location.setTime(time);
        return location;
    }

    private void report(Location location) {
        locationService.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void withPermission_fixesReachListenerUntilStop() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        show();

        report(fix(LocationManager.GPS_PROVIDER, -33.95, 1000));
        assertEquals(1, received.size());
        assertEquals(-33.95, received.get(0).getLatitude(), 1e-9);
        assertEquals(received.get(0), fragment.lastLocation);

        // After pause and stop, the fix at -33.96 must not reach the listener and no listener may
        // remain registered.
        controller.pause().stop();
        report(fix(LocationManager.GPS_PROVIDER, -33.96, 60000));
        assertEquals(1, received.size());
        assertTrue(locationService.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void withoutPermission_asksForItAndRequestsNoUpdates() {
        show();

        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // 1000 is the fragment's request code, passed back in onRequestPermissionsResult below.
        assertEquals(1000, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(request.requestedPermissions));
        assertTrue(locationService.getLocationUpdateListeners().isEmpty());
        report(fix(LocationManager.NETWORK_PROVIDER, -33.95, 1000));
        assertTrue(received.isEmpty());

        // Only coarse location granted in the dialog: the result starts updates from the network provider.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Results -1 (denied) for fine and 0 (granted) for coarse; the fragment must then register
        // only on NETWORK_PROVIDER, not GPS.
        fragment.onRequestPermissionsResult(1000, request.requestedPermissions, new int[]{-1, 0});
        assertEquals(1, locationService.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(locationService.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        report(fix(LocationManager.NETWORK_PROVIDER, -33.97, 5000));
        assertEquals(1, received.size());
    }
}
