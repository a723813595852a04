/*
 * Exercises EntryMapActivity with native graphics: it draws the bundled map file, the entry's
 * track and points, and the device position, and checks taps, location fixes and the limits on
 * centre and zoom. Loading runs off the main thread, so waitFor pumps the main looper and sleeps
 * until a condition holds or 15 seconds pass. Drawing is judged by rendering the MapView into a
 * bitmap and searching it for pixels near a known colour. Location comes from fixes simulated on
 * the shadow LocationManager, and open() must run first because every helper reads activity and
 * mapView.
 */
package technology.grandma.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

import technology.grandma.margriver.R;

/** EntryMapActivity (MapFragment, EntryMapFragment) on the bundled map file and sample entry 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryMapTest {
    private static final int RIVER = 0xFF6FA8DC;   // waterway=river in renderthemes/myRenderTheme.xml
    private static final int POSITION = 0xFF1565C0, BEARING = 0xFFE53935;   // ic_map_current_position(_bearing)
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * activity and mapView are set by open(), so count, layer, frame and tap all need open() to
     * have run first.
     */
    private EntryMapActivity activity;
    private MapView mapView;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps the main looper while the loader and the point tasks work in the background. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The limit is 15 seconds of wall-clock time, and the assert turns a condition that never
        // becomes true into a failure.
        long end = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the main-thread callbacks posted by the background work, and the sleep
            // gives that work time to post more.
            idle();
            Thread.sleep(20);
        }
    }

    /** The frame buffer keeps 16-bit colour: each channel within 8 of the theme's colour. */
    private static boolean near(int pixel, int colour) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) and ignores alpha; for
        // example 0xFF102030 is near 0xFF14202A (differences 4, 0, 6), but not near 0xFF1A2030,
        // whose red differs by 10.
        for (int shift = 0; shift < 24; shift += 8)
            if (Math.abs((pixel >> shift & 0xFF) - (colour >> shift & 0xFF)) > 8)
                return false;
        return true;
    }

    private int count(Class<?> type) {
        int n = 0;
        // Counts every layer of the type, subclasses included, because isInstance is used.
        for (Layer layer : mapView.getLayerManager().getLayers())
            if (type.isInstance(layer))
                n++;
        return n;
    }

    /**
     * Returns the first layer of the type in layer order, or null; with two polylines, this is the
     * first one added.
     */
    private <T> T layer(Class<T> type) {
        for (Layer layer : mapView.getLayerManager().getLayers())
            if (type.isInstance(layer))
                return type.cast(layer);
        return null;
    }

    private void open(String entryId) throws Exception {
        activity = Robolectric.buildActivity(EntryMapActivity.class,
                EntryMapActivity.createIntent(app, entryId)).setup().get();
        mapView = activity.findViewById(R.id.mapView);
        // The view must have a size, and at least one Marker layer must be present, because the
        // point markers arrive after the activity is set up.
        waitFor(() -> mapView.getModel().mapViewDimension.getDimension() != null && count(Marker.class) > 0);
    }

    /** Draws the map view, as the screen does, until its frame shows the current map position. */
    private Bitmap frame() throws Exception {
        // The bitmap takes the view's current size, so it covers the whole visible map.
        Bitmap bitmap = Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        waitFor(() -> {
            mapView.draw(canvas);
            // One draw can still show the frame buffer of the previous position, so drawing
            // repeats until the frame buffer's map position equals the model's.
            return mapView.getModel().mapViewPosition.getMapPosition().equals(mapView.getModel().frameBufferModel.getMapPosition());
        });
        return bitmap;
    }

    /** Whether the drawn map shows a pixel of the colour. */
    private boolean shows(int colour) throws Exception {
        Bitmap shown = frame();
        // Scans every pixel, column by column, and stops at the first near match; a missing colour
        // costs a full scan for every poll.
        for (int x = 0; x < shown.getWidth(); x++)
            for (int y = 0; y < shown.getHeight(); y++)
                if (near(shown.getPixel(x, y), colour))
                    return true;
        return false;
    }

    /** A real single tap: down and up on the map view 8 px above where at lies, then the tap timeout. */
    private void tap(LatLong at) throws Exception {
        // The point is centred and a frame drawn first, so it is on screen and toPixels maps it in
        // the same view that will receive the touch.
        mapView.getModel().mapViewPosition.setCenter(at);
        frame();
        Point p = mapView.getMapViewProjection().toPixels(at);
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, and the up comes 50 ms later; y minus 8 puts the
        // touch just above the point.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) p.x, (float) p.y - 8, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) p.x, (float) p.y - 8, 0));
        // Advancing the clock by a second passes the tap timeout, so the tap is reported as a
        // single tap and not held back for a possible double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void entryMap_showsTrackAndPoints_andTheirTaps() throws Exception {
        // the device learns the audio clip's length (Robolectric's retriever knows no file by itself)
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor clip = app.getAssets().openFd("audio/clip.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(clip.getFileDescriptor(),
                clip.getStartOffset(), clip.getLength()), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        open("1");
        // One clustering layer and three Marker layers are expected once the points have loaded.
        waitFor(() -> count(ClusterManager.class) == 1 && count(Marker.class) == 3);
        assertEquals("River Walk", activity.getSupportActionBar().getTitle());
        assertEquals(2, count(Polyline.class));   // two track segments
        assertEquals(5, layer(Polyline.class).getLatLongs().size());

        // Tiles render in the background, so the test polls until the frame shows the river's
        // colour.
        waitFor(() -> shows(RIVER));   // tiles drawn from the map file with the render theme

        tap(new LatLong(-33.9485, 115.0625));   // short text
        assertEquals("Toilets", ShadowToast.getTextOfLatestToast());

        tap(new LatLong(-33.9480, 115.0690));   // long text
        DialogFragment info = dialog("infoDialog");
        assertNotNull(info);
        TextView text = info.getDialog().findViewById(R.id.point_dialog_info_textView);
        // The long text is shown in a dialog instead of a toast and must hold at least 15
        // characters.
        assertTrue(text.getText().length() >= 15);

        tap(new LatLong(-33.9520, 115.0680));   // audio
        // The audio point opens the player dialog with the clip's file name as its argument.
        assertEquals("clip.wav", dialog("audiofilePlayDialog").requireArguments().getString("filename"));

        tap(new LatLong(-33.930, 115.100));     // entry point: Lookout Point, an entry without details
        assertEquals("Lookout Point", dialog("summaryDialog").requireArguments().getString("title"));
    }

    private Location fix(double lat, double lon, long time) {
        return fix(lat, lon, time, new Location(LocationManager.GPS_PROVIDER));
    }

    private Location fix(double lat, double lon, long time, Location location) {
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy is 10 m, and elapsed realtime comes from the same milliseconds, e.g. 20,000 ms
        // gives 20,000,000,000 ns, so later fixes are always newer.
        location.setAccuracy(10);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000L);
        // The fix goes to the registered listeners, and idling runs the main-thread work they post
        // before the test checks its effects.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
        return location;
    }

    private void assertCentre(double lat, double lon) {
        LatLong centre = mapView.getModel().mapViewPosition.getCenter();
        // Latitude and longitude must each match within 1e-6 degrees.
        assertEquals(lat, centre.latitude, 1e-6);
        assertEquals(lon, centre.longitude, 1e-6);
    }

    @Test
    public void locate_showsLocationInsideMap_andLockKeepsItCentred() throws Exception {
        // The location permission is granted up front, so pressing locate starts updates without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open("1");
        View lock = activity.findViewById(R.id.map_button_row_lock_button);
        // This fix arrives before locate is pressed, inside the map area.
        fix(-33.955, 115.075, 10_000);
        activity.findViewById(R.id.map_button_row_locate_button).performClick();
        // Switching locating on adds two LocationLayer instances to the map.
        assertEquals(2, count(LocationLayer.class));

        fix(-33.956, 115.080, 20_000);          // first fix after switching on: centre once, offer lock
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertCentre(-33.956, 115.080);
        // The first fix has no bearing, so the plain position marker is drawn and the bearing
        // marker is not.
        waitFor(() -> shows(POSITION) && !shows(BEARING));

        fix(-33.950, 115.070, 30_000);          // unlocked: the map stays
        assertCentre(-33.956, 115.080);
        lock.performClick();
        Location moving = new Location(LocationManager.GPS_PROVIDER);
        moving.setBearing(90);
        moving.setSpeed(5);                     // a trusted bearing: the bearing marker instead
        // The bearing and speed are set on the Location before fix() fills in position and time.
        fix(-33.960, 115.090, 40_000, moving);  // locked: the map follows
        assertCentre(-33.960, 115.090);
        waitFor(() -> shows(BEARING) && !shows(POSITION));

        activity.findViewById(R.id.map_button_row_locate_button).performClick();   // off again
        // Switching locating off hides the lock button again, and both markers disappear from
        // later frames.
        assertEquals(View.INVISIBLE, lock.getVisibility());
        waitFor(() -> !shows(BEARING) && !shows(POSITION));
    }

    @Test
    public void locate_outsideMap_saysSoAndShowsNothing() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open("1");
        // Latitude -33.50 lies north of the area's -33.90 edge, so this fix is outside the map.
        fix(-33.50, 115.50, 10_000);
        activity.findViewById(R.id.map_button_row_locate_button).performClick();
        assertEquals(app.getString(R.string.outside_map), ShadowToast.getTextOfLatestToast());
        // An outside fix adds no location layer and leaves the lock button hidden.
        assertEquals(0, count(LocationLayer.class));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.map_button_row_lock_button).getVisibility());
    }

    @Test
    public void centreAndZoomStayWithinMapArea() throws Exception {
        BoundingBox area = MapHelper.getInstance(app).getMapArea();
        // The area's corners are given as min latitude, min longitude, max latitude, max
        // longitude.
        assertEquals(new BoundingBox(-34.00, 115.00, -33.90, 115.15), area);
        open("1");
        IMapViewPosition position = mapView.getModel().mapViewPosition;

        position.setZoomLevel((byte) 15);
        // The requested centre lies beyond both the north edge (-33.80 > -33.90) and the east edge
        // (115.30 > 115.15).
        position.setCenter(new LatLong(-33.80, 115.30));   // beyond the north-east corner
        BoundingBox shown = MapPositionUtil.getBoundingBox(position.getMapPosition(),
                mapView.getModel().mapViewDimension.getDimension(), mapView.getModel().displayModel.getTileSize());
        // The box shown after the move is checked on all four sides: at zoom 15 the north and east
        // edges fit within the tolerance, and the south and west edges are not pushed out.
        assertTrue(shown.maxLatitude <= area.maxLatitude + 1e-6 && shown.maxLongitude <= area.maxLongitude + 1e-6);
        assertFalse(shown.minLatitude < area.minLatitude || shown.minLongitude < area.minLongitude);

        position.setZoomLevel((byte) 0);   // held at the level where the area fits the smaller side, centred
        // A request for zoom 0 is held at the level MapHelper computes, and the centre moves to
        // the area's middle longitude, 115.075.
        assertEquals(MapHelper.zoomLevelForMinSide(activity, mapView, area), position.getZoomLevel());
        assertEquals(area.getCenterPoint().longitude, position.getCenter().longitude, 1e-6);
        position.setZoomLevel((byte) 25);
        // A request for zoom 25 is held at 21.
        assertEquals(21, position.getZoomLevel());
    }
}
