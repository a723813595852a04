package org.mapsforge.core.graphics;

/**
 * Anything of this type also has every drawing method of j, plus its own size.
 */
public interface c_2 extends j {

  void a();

  int getHeight();

  int getWidth();

  /**
   * This returns d.a.a.b.b_2, a different type from this package's b_2.
   */
  d.a.a.b.b_2 k();

  void u(b_2 bitmap);
}
