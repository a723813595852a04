package technology.grandma.rabbit;

import android.graphics.Canvas;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.layer.overlay.Marker;

import org.mapsforge.core.graphics.Bitmap;

/**
 * Marker whose bitmap can be drawn turned by an angle around the marker's own map point; a
 * rotation of 0 draws it exactly as the plain marker would.
 */
public class RotatableMarker extends Marker {
    private Float rotation = 0f;

    public RotatableMarker(LatLong latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas,
            org.mapsforge.core.model.Point topLeftPoint) {
        if (getLatLong() == null || this.getBitmap() == null || this.getBitmap().isDestroyed()) {
            return;
        }

        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
        double pointX = MercatorProjection.longitudeToPixelX(this.getLatLong().longitude, mapSize) - topLeftPoint.x;
        double pointY = MercatorProjection.latitudeToPixelY(this.getLatLong().latitude, mapSize) - topLeftPoint.y;

        int halfBitmapWidth = this.getBitmap().getWidth() / 2;
        int halfBitmapHeight = this.getBitmap().getHeight() / 2;

        // The bitmap is centred on the point and then shifted by getHorizontalOffset() and getVerticalOffset(). With point x 100,
        // width 40 and horizontal offset 0, left is 80 and right 120.
        int left = (int) (pointX - halfBitmapWidth + this.getHorizontalOffset());
        int top = (int) (pointY - halfBitmapHeight + this.getVerticalOffset());
        int right = left + this.getBitmap().getWidth();
        int bottom = top + this.getBitmap().getHeight();
        org.mapsforge.core.model.Rectangle screenRectangle = new org.mapsforge.core.model.Rectangle(left, top, right, bottom);

        org.mapsforge.core.model.Rectangle canvasRectangle = new org.mapsforge.core.model.Rectangle(0, 0, canvas.getWidth(), canvas.getHeight());
        if (!canvasRectangle.intersects(screenRectangle)) {
            return;
        }
        // The pivot is the marker point, not the bitmap centre, so a bitmap moved off the point by
        // either offset swings around it. save/restore keeps the rotation from affecting anything
        // drawn afterwards on the same canvas.
        if (rotation != 0) {
            // rotate the bitmap around the marker position
            Canvas canvasUnderlying = org.mapsforge.map.android.graphics.AndroidGraphicFactory.getCanvas(canvas);
            canvasUnderlying.save();
            canvasUnderlying.rotate(rotation, (float) pointX, (float) pointY);
            canvas.drawBitmap(this.getBitmap(), left, top);
            canvasUnderlying.restore();
        } else {
            canvas.drawBitmap(this.getBitmap(), left, top);
        }
    }

    /**
     * Angle in degrees, passed to Android Canvas.rotate, where a positive value turns clockwise on
     * screen.
     */
    public void setRotation(Float rotation) {
        this.rotation = rotation;
    }
}
