/*
 * Draws a device location on a mapsforge map as a marker bitmap over a translucent blue circle
 * sized to the fix accuracy. The layer stays invisible until the first update, which places both
 * parts and gives them the layer's display model. disable hides it again until the next update.
 * draw, update and disable are synchronized on the layer, so a draw cannot run in the middle of an
 * update.
 */
package technology.grandma.rabbit;

import android.location.Location;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;

class LocationLayer extends Layer {
    private static final GraphicFactory graphicFactory = AndroidGraphicFactory.INSTANCE;
    private final RotatableMarker marker;
    private final Circle accuracyCircle;
    /**
     * False until the first update and again after disable; draw returns at once while it is
     * false.
     */
    private boolean active = false;

    LocationLayer(Bitmap bitmap) {
        this(bitmap, createFillPaint(), createStrokePaint());
    }

    private LocationLayer(Bitmap bitmap, Paint fillPaint, Paint strokePaint) {
        // Marker and circle start with no position and radius 0; update sets both before draw can
        // reach them.
        this.marker = new RotatableMarker(null, bitmap, 0, 0);
        this.accuracyCircle = new Circle(null, 0, fillPaint,
                strokePaint);
    }

    private static Paint createFillPaint() {
        // Arguments are alpha, red, green, blue: the fill is pure blue at alpha 48 of 255, so the
        // map shows through it.
        return createPaint(graphicFactory.createColor(48, 0, 0, 255), 0, Style.FILL);
    }

    private static Paint createStrokePaint() {
        // The outline uses the same blue at alpha 160 with stroke width 2.
        return createPaint(graphicFactory.createColor(160, 0, 0, 255), 2, Style.STROKE);
    }

    private static Paint createPaint(int color, int strokeWidth, Style style) {
        Paint paint = graphicFactory.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);

        return paint;
    }

    private static LatLong toLatLong(Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        if (!this.active) {
            return;
        }
        // The circle is drawn before the marker, so it lies beneath it.
        this.accuracyCircle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        this.marker.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

    @Override
    public void onDestroy() {
        // Gives up the reference to the marker bitmap handed to the constructor.
        this.marker.getBitmap().decrementRefCount();
    }

    /**
     * Hides the layer until the next update.
     */
    synchronized void disable() {
        if (this.active) {
            this.active = false;
            requestRedraw();
        }
    }

    /**
     * Call when a new update is available.
     * <p/>
     * If the bearing is null, the bearing of the marker will not be changed.
     */
    synchronized void update(Location location, Float bearing) {
        // A null bearing keeps the previous rotation, so the marker goes on pointing the way it
        // last did.
        if (bearing != null) {
            this.marker.setRotation(bearing);
        }
        this.marker.setLatLong(toLatLong(location));
        this.accuracyCircle.setLatLong(toLatLong(location));
        // Android reports an accuracy of 0 when a fix has none, so a fixed 40 m radius is drawn
        // instead; a fix with accuracy 12.5 gives a 12.5 m circle.
        if (location.getAccuracy() != 0) {
        this.accuracyCircle.setRadius(location.getAccuracy());
        }
        else {
            this.accuracyCircle.setRadius(40);
        }

        // Marker and circle were built without a display model; on activation they take the
        // layer's model before the next draw uses them.
        if (!this.active) {
            this.active = true;
            this.marker.setDisplayModel(displayModel);
            this.accuracyCircle.setDisplayModel(displayModel);
        }
        requestRedraw();
    }
}
