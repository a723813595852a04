/*
 * Declares a raster contract with a width and a height, an int-color call and a write to an
 * OutputStream that may throw IOException.
 */
package org.mapsforge.core.graphics;

import java.io.IOException;
import java.io.OutputStream;

public interface b_2 {

  void a();

  void b(int color);

  void c();

  boolean d();

  void f(OutputStream outputStream) throws IOException;

  int getHeight();

  int getWidth();
}
