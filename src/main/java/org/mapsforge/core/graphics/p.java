/*
 * Style contract with setters for cap, join, align, style, font, color (an int or an e), a float
 * array and floats; a and n return an int for a String.
 */
package org.mapsforge.core.graphics;

public interface p {

  int a(String textField);

  void b(Cap font);

  void c(Join join);

  void d(b_2 bitmap);

  boolean e();

  void f(Align effect);

  void g(org.mapsforge.core.model.Point adjuster);

  int getColor();

  void h(Style cap);

  void i(float[] f);

  void j(float h);

  void k(FontFamily centerY, FontStyle centerX);

  void l(float area);

  void m(int background_color);

  int n(String textField);

  void o(e black);

  float p();
}
