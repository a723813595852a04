package org.mapsforge.core.graphics;

/**
 * Anything of this type also has every drawing method of j, plus its own size.
 */
public interface c_2 extends j {

  void a();

  int getHeight();

  int getWidth();

  /**
   * This returns Dimension, a different type from this package's b_2.
   */
  org.mapsforge.core.model.Dimension k();

  void u(b_2 bitmap);
}
