/*
 * Parses the exact lowercase strings never, always and ifspace into constants; any other input,
 * including null or "Never", throws IllegalArgumentException.
 */
package org.mapsforge.core.graphics;

public enum f {
  NEVER,
  ALWAYS,
  IFSPACE;

  public static f c(String display) {
    if ("never".equals(display))
      return NEVER;
    if ("always".equals(display))
      return ALWAYS;
    if ("ifspace".equals(display))
      return IFSPACE;
    throw new IllegalArgumentException("Invalid value for Display: " + display);
  }
}
