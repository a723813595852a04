/*
 * Six named color constants, which j.w and k.h accept.
 */
package org.mapsforge.core.graphics;

public enum e {
  BLACK,
  BLUE,
  GREEN,
  RED,
  TRANSPARENT,
  WHITE
}
