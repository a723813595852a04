package technology.grandma.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.util.MapPositionUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import technology.grandma.margriver.R;

/** EntryMapActivity (MapFragment, EntryMapFragment) on the bundled map file and sample entry 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private EntryMapActivity activity;
    private MapView mapView;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper while the loader and the point tasks work in the background. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    private int count(Class<?> type) {
        int n = 0;
        for (Layer layer : mapView.getLayerManager().getLayers())
            if (type.isInstance(layer))
                n++;
        return n;
    }

    private <T> T layer(Class<T> type) {
        for (Layer layer : mapView.getLayerManager().getLayers())
            if (type.isInstance(layer))
                return type.cast(layer);
        return null;
    }

    private void open(String entryId) throws InterruptedException {
        activity = Robolectric.buildActivity(EntryMapActivity.class,
                EntryMapActivity.createIntent(app, entryId)).setup().get();
        mapView = activity.findViewById(R.id.mapView);
        waitFor(() -> mapView.getModel().mapViewDimension.getDimension() != null && count(Marker.class) > 0);
    }

    /** A real single tap: down and up on the map view where at lies, 8 px above, then the tap timeout. */
    private void tap(LatLong at) {
        mapView.getModel().mapViewPosition.setCenter(at);
        Point p = mapView.getMapViewProjection().toPixels(at);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y - 8, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) p.x, (float) p.y - 8, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void entryMap_showsTrackAndPoints_andTheirTaps() throws InterruptedException {
        open("1");
        waitFor(() -> count(ClusterManager.class) == 1 && count(Marker.class) == 3);
        assertEquals("River Walk", activity.getSupportActionBar().getTitle());
        assertEquals(2, count(Polyline.class));   // two track segments
        assertEquals(5, layer(Polyline.class).getLatLongs().size());

        tap(new LatLong(-33.9485, 115.0625));   // short text
        assertEquals("Toilets", ShadowToast.getTextOfLatestToast());

        tap(new LatLong(-33.9480, 115.0690));   // long text
        DialogFragment info = dialog("infoDialog");
        assertNotNull(info);
        TextView text = info.getDialog().findViewById(R.id.point_dialog_info_textView);
        assertTrue(text.getText().length() >= 15);

        tap(new LatLong(-33.9520, 115.0680));   // audio
        assertEquals("clip.wav", dialog("audiofilePlayDialog").requireArguments().getString("filename"));
        dialog("audiofilePlayDialog").dismiss();
        idle();

        tap(new LatLong(-33.930, 115.100));     // entry point: Lookout Point, an entry without details
        assertEquals("Lookout Point", dialog("summaryDialog").requireArguments().getString("title"));
    }

    private Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
        return location;
    }

    private void assertCentre(double lat, double lon) {
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        assertEquals(lat, centre.latitude, 1e-6);
        assertEquals(lon, centre.longitude, 1e-6);
    }

    @Test
    public void locate_showsLocationInsideMap_andLockKeepsItCentred() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open("1");
        View lock = activity.findViewById(R.id.map_button_row_lock_button);
        fix(-33.955, 115.075, 10_000);
        activity.findViewById(R.id.map_button_row_locate_button).performClick();
        assertEquals(2, count(LocationLayer.class));

        fix(-33.956, 115.080, 20_000);          // first fix after switching on: centre once, offer lock
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertCentre(-33.956, 115.080);

        fix(-33.950, 115.070, 30_000);          // unlocked: the map stays
        assertCentre(-33.956, 115.080);
        lock.performClick();
        fix(-33.960, 115.090, 40_000);          // locked: the map follows
        assertCentre(-33.960, 115.090);

        activity.findViewById(R.id.map_button_row_locate_button).performClick();   // off again
        assertEquals(View.INVISIBLE, lock.getVisibility());
    }

    @Test
    public void locate_outsideMap_saysSoAndShowsNothing() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open("1");
        fix(-33.50, 115.50, 10_000);
        activity.findViewById(R.id.map_button_row_locate_button).performClick();
        assertEquals(app.getString(R.string.outside_map), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count(LocationLayer.class));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.map_button_row_lock_button).getVisibility());
    }

    @Test
    public void centreAndZoomStayWithinMapArea() throws InterruptedException {
        BoundingBox area = MapHelper.getInstance(app).getMapArea();
        assertEquals(new BoundingBox(-34.00, 115.00, -33.90, 115.15), area);
        open("1");
        IMapViewPosition position = mapView.getModel().mapViewPosition;

        position.setZoomLevel((byte) 15);
        position.setCenter(new LatLong(-33.80, 115.30));   // beyond the north-east corner
        BoundingBox shown = MapPositionUtil.getBoundingBox(position.getMapPosition(),
                mapView.getModel().mapViewDimension.getDimension(), mapView.getModel().displayModel.getTileSize());
        assertTrue(shown.maxLatitude <= area.maxLatitude + 1e-6 && shown.maxLongitude <= area.maxLongitude + 1e-6);
        assertFalse(shown.minLatitude < area.minLatitude || shown.minLongitude < area.minLongitude);

        position.setZoomLevel((byte) 0);   // held at the level where the area fits the smaller side, centred
        assertEquals(MapHelper.zoomLevelForMinSide(activity, mapView, area), position.getZoomLevel());
        assertEquals(area.getCenterPoint().longitude, position.getCenter().longitude, 1e-6);
        position.setZoomLevel((byte) 25);
        assertEquals(21, position.getZoomLevel());
    }
}
