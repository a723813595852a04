/*
 * Holds a map label's text, bitmap, offset, size and paint. The paint's text size is the given
 * scale times the device scale factor. createLabelBitmap lays out a grey, black-text TextView
 * sized to the paint's text metrics and captures it as a bitmap through MapHelper.captureView. It
 * keeps the bitmap in a static cache that all labels share and that is keyed by text; clearAll
 * releases every cached bitmap.
 */
package technology.grandma.rabbit;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.mapsforge.map.model.DisplayModel;

import java.util.HashMap;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.Point;

public class TextLabel {

  /**
   * The key is the text alone, so two labels with the same text get the first rendered bitmap
   * whatever their paints are.
   */
  private static final HashMap<String, Bitmap> cache = new HashMap<>();
  final int width;
  final int height;
  private final Context context;
  private final String text;
  private final Bitmap bitmap;
  private final Point offset;
  private final float scale;
  private final Paint paint;

  TextLabel(Context context, String text, Bitmap bitmap, Point offset, float scale, int width, int height, Paint paint) {
    this.context = context;
    this.text = text;
    this.bitmap = bitmap;
    this.offset = offset;
    this.width = width;
    this.height = height;
    // For example, a scale of 12 on a device whose scale factor is 2 gives a text size of 24.
    this.scale = scale * DisplayModel.getDeviceScaleFactor();
    this.paint = paint;
    paint.setTextSize(getScale());
  }

  static void clearAll() {
    // Each cached bitmap gets decrementRefCount() before the map is emptied.
    for (Bitmap bitmap : cache.values()) {
      bitmap.decrementRefCount();
    }
    cache.clear();
  }

  private float getScale() {
    return scale;
  }

  public final Bitmap getBitmap() {
    return bitmap;
  }

  Bitmap createLabelBitmap(String text, Paint paint) {
    if (!cache.containsKey(text)) {
      TextView tv = new TextView(context);
      tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      tv.setMaxEms(20);
      tv.setTextSize(10.0F);
      tv.setPadding(5, -2, 5, -2);
      tv.setTextColor(Color.BLACK);
      tv.setBackgroundColor(Color.LTGRAY);
      tv.setText(text);
      // The view is sized exactly to the paint's text width and height, which depend on the text
      // size set in the constructor.
      tv.measure(View.MeasureSpec.makeMeasureSpec(paint.getTextWidth(text), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(paint.getTextHeight(text), View.MeasureSpec.EXACTLY));
      tv.layout(0, 0, paint.getTextWidth(text), paint.getTextHeight(text));
      cache.put(text, MapHelper.captureView(context, tv));
      // The cache holds one reference to each bitmap, and clearAll releases it.
      cache.get(text).incrementRefCount();
    }
    return cache.get(text);
  }

  final Point getOffset() {
    return offset;
  }

  public String getText() {
    return text;
  }

  Paint getPaint() {
    return paint;
  }
}
