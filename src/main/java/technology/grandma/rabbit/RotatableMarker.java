package technology.grandma.rabbit;

import android.graphics.Canvas;

import d.a.a.b.a_2;
import d.a.a.b.c_2;
import d.a.a.c.d_2;
import d.a.b.d.j.b_2;

import org.mapsforge.core.graphics.Bitmap;

/**
 * Marker whose bitmap can be drawn turned by an angle around the marker's own map point; a
 * rotation of 0 draws it exactly as the plain marker would.
 */
public class RotatableMarker extends b_2 {
    private Float rotation = 0f;

    public RotatableMarker(c_2 latLong, Bitmap bitmap, int horizontalOffset, int verticalOffset) {
        super(latLong, bitmap, horizontalOffset, verticalOffset);
    }

    @Override
    public synchronized void c(a_2 boundingBox, byte zoomLevel, org.mapsforge.core.graphics.Canvas canvas,
            d.a.a.b.g topLeftPoint) {
        if (r() == null || this.p() == null || this.p().d()) {
            return;
        }

        long mapSize = d_2.b(zoomLevel, this.j.M());
        double pointX = d_2.l(this.r().l, mapSize) - topLeftPoint.j;
        double pointY = d_2.i(this.r().k, mapSize) - topLeftPoint.k;

        int halfBitmapWidth = this.p().getWidth() / 2;
        int halfBitmapHeight = this.p().getHeight() / 2;

        // The bitmap is centred on the point and then shifted by q() and s(). With point x 100,
        // width 40 and q() 0, left is 80 and right 120.
        int left = (int) (pointX - halfBitmapWidth + this.q());
        int top = (int) (pointY - halfBitmapHeight + this.s());
        int right = left + this.p().getWidth();
        int bottom = top + this.p().getHeight();
        d.a.a.b.h screenRectangle = new d.a.a.b.h(left, top, right, bottom);

        d.a.a.b.h canvasRectangle = new d.a.a.b.h(0, 0, canvas.getWidth(), canvas.getHeight());
        if (!canvasRectangle.g(screenRectangle)) {
            return;
        }
        // The pivot is the marker point, not the bitmap centre, so a bitmap moved off the point by
        // q() or s() swings around it. save/restore keeps the rotation from affecting anything
        // drawn afterwards on the same canvas.
        if (rotation != 0) {
            // rotate the bitmap around the marker position
            Canvas canvasUnderlying = d.a.b.a.a.c_2.w(canvas);
            canvasUnderlying.save();
            canvasUnderlying.rotate(rotation, (float) pointX, (float) pointY);
            canvas.drawBitmap(this.p(), left, top);
            canvasUnderlying.restore();
        } else {
            canvas.drawBitmap(this.p(), left, top);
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
