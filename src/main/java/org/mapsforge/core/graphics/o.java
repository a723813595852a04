/*
 * Shape-building contract of four calls on float coordinates plus a no-argument a.
 */
package org.mapsforge.core.graphics;

public interface o {

  void a();

  void b(float x, float y);

  void c(float centerX, float centerY, float weight);

  void d(float x, float y);

  void e(float x1, float y1, float x2, float y2);
}
