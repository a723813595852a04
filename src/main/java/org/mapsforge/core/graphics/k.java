/*
 * Factory contract that produces the other types here: b_2 by width and height, with or without
 * alpha, and c_2, p (new or built from an existing p), o, Path and u. Colors come from ARGB
 * components or an e constant. Two methods read s from an InputStream with a scale float, target
 * sizes and a percent, the inputs that l.c turns into a final width and height.
 */
package org.mapsforge.core.graphics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public interface k {

  b_2 c(int width, int height);

  int d(int alpha, int red, int green, int blue);

  c_2 e();

  s f(InputStream inputStream, float theme, int width, int height, int percent, int priority)
      throws IOException;

  p g();

  int h(e color);

  org.mapsforge.core.mapelements.PointTextContainer i(org.mapsforge.core.model.Point displayModel, f display, int priority, String language, p paintNormal,
      p bitmapShader, org.mapsforge.core.mapelements.SymbolContainer tileSized, Position database, int unused_tilesizedActet);

  b_2 l(int width, int height, boolean alpha);

  o m();

  p n(p paint);

  Path o();

  u b(InputStream is, int tilesize, boolean alpha);

  u j(int tilesize, boolean alpha);

  s k(InputStream is, float theme, int svgSize, int symbolWidth, int symbolHeight, int symbolPercent) throws IOException;

  InputStream a(String parent, String ressourcePath) throws FileNotFoundException;
}
