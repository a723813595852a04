/*
 * Drawing-surface contract whose calls take b_2 images, o or Path shapes, p styles, int rectangle
 * corners, text, and colors as an int or an e constant. Several image calls also take a float
 * alpha or transparency and a g color filter; l.a applies such a filter to an ARGB int, and g.NONE
 * returns it unchanged.
 */
package org.mapsforge.core.graphics;

public interface j {

  void b(boolean filter);

  void c(b_2 bitmap, org.mapsforge.core.model.Rectangle position, org.mapsforge.core.model.Rectangle dimension, float transparency);

  void d(b_2 bitmap, int left, int top);

  void e(b_2 bitmap, int srcLeft, int srcTop, int srcRight, int srcBottom,
      int dstLeft, int dstTop, int dstRight, int dstBottom, float alpha, g colorFilter);

  void f();

  boolean g();

  boolean h();

  void i(int left, int top, int right, int bottom);

  void j(int x, int y, int radius, p paint);

  void l(b_2 bitmap, o path, float transparency, g colorFilter);

  void m(b_2 bitmap, int left, int top, float alpha, g colorFilter);

  void n(String text, Path p, p paint);

  void o(String text, int left, int top, p paint);

  void p(Path p, p paint);

  void q(boolean clipping);

  void r(b_2 bitmap, o path);

  void s(int left, int top, int right, int bottom);

  void t(int left, int top, int right, int bottom, p paint);

  void v(int color);

  void w(e color);

}
