/*
 * Unpacks and opens the bundled map file, builds paints and drawables, and turns a View into a
 * bitmap for Mapsforge. The map file named in config.properties is copied from the assets into the
 * cache directory once and then opened from there. The zoom and centering helpers all work the
 * same way: they project longitudes and latitudes to Mercator pixel coordinates, compare those
 * pixel spans with the screen or view size, and convert back to coordinates. getMapArea is the
 * only instance method and relies on the Context given to getInstance; every other method is
 * static and takes what it needs as arguments.
 */
package technology.grandma.rabbit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.reader.MapFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.android.view.MapView;

/**
 * Map helper routines
 */

final class MapHelper {

    /**
     * Used only by getMapArea, to reach the assets and the cache directory.
     */
    private final Context context;

    private MapHelper(Context context) {
        this.context = context;
    }

    /**
     * Builds a new helper on each call; nothing is shared between instances.
     */
    static MapHelper getInstance(Context context) {
        return new MapHelper(context);
    }

    /**
     * Return the bounding box of the bundled map file
     */

    BoundingBox getMapArea() {
        // Unpacks the file on first use, then opens it just long enough to read its bounds; the
        // MapFile is closed before returning, so no file handle stays open.
        MapFile mapFile = loadMapFile(context);
        BoundingBox area = mapFile.boundingBox();
        mapFile.close();
        return area;
    }

    /**
     * create a Mapsforge Paint object
     *
     * @param color argb
     * @param pixelSize size in pixels
     * @return Paint object
     */

    static Paint createPaint(int color, float pixelSize) {
        // Splits the packed ARGB int into four bytes, e.g. 0x80FF0000 gives a=128, r=255, g=0,
        // b=0; masking with 0xff keeps the alpha in 0..255 even though the shift of a negative int
        // is sign-extending.
        int a = (color >> 24) & 0xff, r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        int c = AndroidGraphicFactory.INSTANCE.createColor(a, r, g, b);
        Paint p = AndroidGraphicFactory.INSTANCE.createPaint();
        p.setColor(c);
        p.setStrokeWidth(pixelSize);
        // Stroke style draws outlines only, at the given width in pixels.
        p.setStyle(Style.STROKE);
        return p;
    }

    /**
     * From API 22 on, use the overload of Resources.getDrawable() that takes a Resources.Theme.
     */

    static Drawable getDrawable(Resources resources, int resourceId) {
        // Chooses by the running platform level; on level 22 and above the theme argument is null,
        // so no theme is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return getDrawableApi22(resources, resourceId);
        } else {
            return getDrawableLegacy(resources, resourceId);
        }
    }

    @SuppressWarnings("deprecation")
    private static Drawable getDrawableLegacy(Resources resources, int resourceId) {
        return resources.getDrawable(resourceId);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static Drawable getDrawableApi22(Resources resources, int resourceId) {
        return resources.getDrawable(resourceId, null);
    }

    /**
     * Copy the map file from the assets to the cache directory if it is not there yet and
     * return it as a Mapsforge map file. Read config.properties to get the file name.
     */

    static MapFile loadMapFile(Context context) {
        String mapFile;
        try {
            // A missing or unreadable config.properties is treated as unrecoverable and surfaces
            // as an AssertionError instead of a checked exception.
            mapFile = readMapFileName(context);
        } catch (IOException mapFileProperties) {
            throw new AssertionError("cannot open config.properties");
        }

        // The cached copy keeps the asset's name, and its existence alone decides whether to copy,
        // so a file already there is reused whatever its size or content.
        File cachedFile = new File(context.getCacheDir() + "/" + mapFile);
        if (!cachedFile.exists()){
            try {
                InputStream inputStream = context.getAssets().open(mapFile);
                // The whole asset goes into one buffer sized by available(), and a single read
                // must fill it; a shorter read raises IOException, which, like any open or write
                // failure, is rethrown as AssertionError.
                int size = inputStream.available();
                byte[] buffer = new byte[size];
                int actual = inputStream.read(buffer);
                inputStream.close();
                if (actual != size)
                    throw new IOException("Map file read error " + actual + " " + size);

                // Writing starts only after the full read succeeded, so a failed read never
                // creates the cached file.
                FileOutputStream fos = new FileOutputStream(cachedFile);
                fos.write(buffer);
                fos.close();
            } catch (IOException e) {
                throw new AssertionError(e.getMessage());
            }
        }

        // The caller owns the returned MapFile and must close it, as getMapArea does.
        return new MapFile(cachedFile);
    }

    /**
     * Read the map file name from config.properties
     *
     * @return map file name
     */

    private static String readMapFileName(Context context) throws IOException {
        Properties p = new Properties();
        try (InputStream in = context.getAssets().open("config.properties")) {
            p.load(in);
        }
        // The same value names both the asset and the cached file; when the key is absent the
        // default is returned and used unchanged by loadMapFile.
        return p.getProperty("map", "");
    }

    /**
     * Return the minimum zoom level to display the bbox bounds inside the smaller side of the map
     *
     */

    static byte zoomLevelForMinSide(Activity activity, MapView mapView, BoundingBox bbox) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int xPixels = size.x;
        int yPixels = size.y;
        // Uses the shorter side of the whole display, not of the MapView, so the span fits in
        // either orientation.
        int pixels = xPixels > yPixels ? yPixels : xPixels;

        // At zoom 0 the world is one tile wide, so mapSize equals the tile size, e.g. 256; only
        // the longitude span is measured, and latitude plays no part.
        long mapSize = MercatorProjection.getMapSize((byte) 0, mapView.getModel().displayModel.getTileSize());
        double x1 = MercatorProjection.longitudeToPixelX(bbox.maxLongitude, mapSize);
        double x2 = MercatorProjection.longitudeToPixelX(bbox.minLongitude, mapSize);
        double mapPixels = Math.abs(x1 - x2);

        // Solves span * 2^z <= pixels for z, i.e. z = log2(pixels / mapPixels), and the byte cast
        // truncates so the span still fits. Example: 0.5 degrees of longitude at mapSize 256 is
        // about 0.356 px; with 1080 px this gives about 11.57, returned as 11, where the span is
        // about 729 px.
        return (byte) (-Math.log(mapPixels / pixels) / Math.log(2));
    }

    /**
     * Return the minimum zoom level to display the bbox bounds inside the width of the map
     *
     */

    static byte zoomLevelForWidth(Activity activity, MapView mapView, BoundingBox bbox) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int pixels = size.x;

        long mapSize = MercatorProjection.getMapSize((byte) 0, mapView.getModel().displayModel.getTileSize());
        double x1 = MercatorProjection.longitudeToPixelX(bbox.maxLongitude, mapSize);
        double x2 = MercatorProjection.longitudeToPixelX(bbox.minLongitude, mapSize);
        double mapPixels = Math.abs(x1 - x2);

        // Same as zoomLevelForMinSide, but measured against the screen width and with 0.2 added
        // before truncation, so a fraction of .8 or more rounds up, e.g. 11.85 becomes 12, where
        // the span can exceed the width by up to 2^0.2, about 15 percent.
        return (byte) (-Math.log(mapPixels / pixels) / Math.log(2) + 0.2f);
    }

    /**
     * Adjust the map view center to keep it in bounds
     */

    static void keepCenterInBounds(BoundingBox bbox, IMapViewPosition mapViewPosition, MapView mapView) {

        // Pixel coordinates use the current zoom level so they compare directly with the view size
        // in pixels.
        long mapSize = MercatorProjection.getMapSize(mapViewPosition.getZoomLevel(), mapView.getModel().displayModel.getTileSize());
        int width = mapView.getWidth();
        int height = mapView.getHeight();

        org.mapsforge.core.model.LatLong center = mapViewPosition.getCenter();
        double latitude = center.latitude;
        double longitude = center.longitude;
        double xPixel = MercatorProjection.longitudeToPixelX(longitude, mapSize);
        double yPixel = MercatorProjection.latitudeToPixelY(latitude, mapSize);

        // In Mercator pixel space y grows southwards, so mapNorth is smaller than mapSouth and the
        // vertical tests below are mirrored.
        double mapWest = MercatorProjection.longitudeToPixelX(bbox.minLongitude, mapSize);
        double mapEast = MercatorProjection.longitudeToPixelX(bbox.maxLongitude, mapSize);
        double mapNorth = MercatorProjection.latitudeToPixelY(bbox.maxLatitude, mapSize);
        double mapSouth = MercatorProjection.latitudeToPixelY(bbox.minLatitude, mapSize);

        boolean updateMap = false;
        // When the box is wider than the view, the center moves only if a half-width window around
        // it crosses an edge; e.g. width 1080, mapWest 1000, xPixel 1200 gives 660 < 1000, so
        // xPixel becomes 1540. width / 2 is integer division before the cast.
        if (mapEast - mapWest > width) {
            if (xPixel + (double) (width / 2) > mapEast) {
                xPixel = mapEast - (double) (width / 2);
                updateMap = true;
            } else if (xPixel - (double) (width / 2) < mapWest) {
                xPixel = mapWest + (double) (width / 2);
                updateMap = true;
            }
        } else {
            // A box no wider than the view cannot cover both view edges, so the center is pinned
            // to its middle; this branch always marks an update.
            xPixel = (mapEast + mapWest) / 2f;
            updateMap = true;
        }

        // Vertical clamping follows the same rule, checking the north edge before the south edge,
        // and a box no taller than the view is centered.
        if (mapSouth - mapNorth > height) {
            if (yPixel - (double) (height / 2) < mapNorth) {
                yPixel = mapNorth + (double) (height / 2);
                updateMap = true;
            } else if (yPixel + (double) (height / 2) > mapSouth) {
                yPixel = mapSouth - (double) (height / 2);
                updateMap = true;
            }
        } else {
            yPixel = (mapSouth + mapNorth) / 2f;
            updateMap = true;
        }

        // Leaves the position untouched when both axes were already within their limits.
        if (! updateMap) {
            return;
        }

        double newLatitude = MercatorProjection.pixelYToLatitude(yPixel, mapSize);
        double newLongitude = MercatorProjection.pixelXToLongitude(xPixel, mapSize);

        // Skips setCenter when the round trip through pixels gives back exactly the current
        // coordinates, avoiding a redundant update.
        if (newLatitude != latitude || newLongitude != longitude) {
            mapViewPosition.setCenter(new org.mapsforge.core.model.LatLong(newLatitude, newLongitude));
        }
    }

    /**
     * Capture a Mapsforge compatible bitmap from a View
     */

    static org.mapsforge.core.graphics.Bitmap captureView(Context context, View view) {
        // Re-measures the view and lays it out at the origin from its measured size, so it has
        // bounds before its drawing cache is built.
        int width = View.MeasureSpec.getSize(view.getMeasuredWidth());
        int height = View.MeasureSpec.getSize(view.getMeasuredHeight());
        view.measure(width, height);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        // The drawing cache is switched on just long enough to copy it into a new bitmap, then
        // switched off again.
        view.setDrawingCacheEnabled(true);
        BitmapDrawable bitmapView = new BitmapDrawable(
                context.getResources(),
                Bitmap.createBitmap(view.getDrawingCache()));
        view.setDrawingCacheEnabled(false);

        // Converts the drawable into the Mapsforge bitmap type.
        return AndroidGraphicFactory.convertToBitmap(bitmapView);
    }

}
