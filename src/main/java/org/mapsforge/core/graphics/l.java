package org.mapsforge.core.graphics;

public final class l {

  /**
   * Applies the given filter to an ARGB color value.
   */
  public static int a(int color, g colorFilter) {
    // Returning early keeps the value exactly as given, alpha included.
    if (colorFilter == g.NONE) {
      return color;
    }

    // The unsigned shift leaves only the top 8 bits, so alpha needs no mask; for example,
    // 0xFF102030 gives 255.
    int alpha = (color >>> 24);
    int r = (color >> 16) & 0xff;
    int g = (color >> 8) & 0xff;
    int b = color & 0xff;

    switch (colorFilter) {
      case INVERT:
        // For example, 0xFF102030 becomes 0xFFEFDFCF, and alpha is kept.
        r = 255 - r;
        g = 255 - g;
        b = 255 - b;
        break;
      case GRAYSCALE:
        // The weights add up to 1.0, so the result stays between 0 and 255; pure red 0xFFFF0000
        // gives 54, so 0xFF363636.
        r = g = b = (int) (0.213f * r + 0.715f * g + 0.072f * b);
        break;
      case GRAYSCALE_INVERT:
        r = g = b = 255 - (int) (0.213f * r + 0.715f * g + 0.072f * b);
        break;
      default:
        // this should never happen
    }

    // Alpha is only repacked, never filtered, so transparency survives every filter.
    return alpha << 24 | r << 16 | g << 8 | b;
  }

  /**
   * Returns the alpha component of an ARGB color value.
   */
  public static int b(int color) {
    // Unlike a, this uses a signed shift, so the mask is needed to drop the sign bits.
    return (color >> 24) & 0xff;
  }

  /**
   * Computes a width and height from the scaled source size, the requested size and a percentage.
   */
  public static float[] c(float w, float h, float theme, int width, int height, int percent) {

    // With no requested size, the result is the source size times theme; for example, 20x10 at
    // theme 2 gives 40x20.
    float ww = w * theme;
    float hh = h * theme;
    // h must be non-zero when only one side is requested, because the missing side is derived from
    // this ratio.
    float ratio = w / h;

    // use the requested size, deriving a missing side from the aspect ratio
    if (width != 0 && height != 0) {
      ww = width;
      hh = height;
    } else if (width == 0 && height != 0) {
      // For example, a 20x10 source with height 30 and width 0 gives a ratio of 2, so 60x30.
      hh = height;
      ww = hh * ratio;
    } else if (width != 0 && height == 0) {
      ww = width;
      hh = ww / ratio;
    }

    // Percent scales the explicit sizes too; for example, 60x30 at 50 becomes 30x15.
    if (percent != 100) {
      ww *= percent / 100.0f;
      hh *= percent / 100.0f;
    }

    return new float[] { ww, hh };
  }

}
