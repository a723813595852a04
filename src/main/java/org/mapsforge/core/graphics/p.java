package org.mapsforge.core.graphics;

public interface p {

  /**
   * Both a and n measure a String and return an int.
   */
  int a(String textField);

  void b(d_2 font);

  void c(n join);

  void d(b_2 bitmap);

  boolean e();

  void f(a_2 effect);

  void g(d.a.a.b.g adjuster);

  int getColor();

  void h(t cap);

  void i(float[] f);

  void j(float h);

  void k(h centerY, i centerX);

  void l(float area);

  void m(int background_color);

  int n(String textField);

  void o(e black);

  float p();
}
