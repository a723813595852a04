package technology.grandma.rabbit;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import d.a.b.e.a_2;

import java.util.HashMap;

import org.mapsforge.core.graphics.b_2;
import org.mapsforge.core.graphics.p;

public class TextLabel {

  /**
   * Static and keyed by text alone, so every label shares these bitmaps until clearAll runs.
   */
  private static final HashMap<String, b_2> cache = new HashMap<>();
  final int width;
  final int height;
  private final Context context;
  private final String text;
  private final b_2 bitmap;
  private final d.a.a.b.g paint;
  private final float scale;
  private final p canvas;

  TextLabel(Context context, String text, b_2 bitmap, d.a.a.b.g paint, float scale, int width, int height, p canvas) {
    this.context = context;
    this.text = text;
    this.bitmap = bitmap;
    this.paint = paint;
    this.width = width;
    this.height = height;
    this.scale = scale * a_2.H();
    this.canvas = canvas;
    canvas.j(getScale());
  }

  static void clearAll() {
    // Each cached bitmap gets c() before the map is emptied.
    for (b_2 bitmap : cache.values()) {
      bitmap.c();
    }
    cache.clear();
  }

  private float getScale() {
    return scale;
  }

  public final b_2 getBitmap() {
    return bitmap;
  }

  b_2 createLabelBitmap(String text, p paint) {
    // paint is used only the first time a text is seen. Later calls with a different paint return
    // the first bitmap.
    if (!cache.containsKey(text)) {
      TextView tv = new TextView(context);
      tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
      tv.setMaxEms(20);
      tv.setTextSize(10.0F);
      // Negative vertical padding brings the text closer to the top and bottom edges.
      tv.setPadding(5, -2, 5, -2);
      tv.setTextColor(Color.BLACK);
      tv.setBackgroundColor(Color.LTGRAY);
      tv.setText(text);
      // The same two values size both the measure and the layout, so the captured bitmap has
      // exactly that size.
      tv.measure(View.MeasureSpec.makeMeasureSpec(paint.n(text), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(paint.a(text), View.MeasureSpec.EXACTLY));
      tv.layout(0, 0, paint.n(text), paint.a(text));
      cache.put(text, MapHelper.captureView(context, tv));
      cache.get(text).a();
    }
    return cache.get(text);
  }

  final d.a.a.b.g getPaint() {
    return paint;
  }

  public String getText() {
    return text;
  }

  p getCanvas() {
    return canvas;
  }
}
