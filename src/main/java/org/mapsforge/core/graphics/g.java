package org.mapsforge.core.graphics;

/**
 * l.a is the only code shown that reads these values, and it returns the color unchanged for NONE.
 */
public enum g {

  /**
   * Converts colors to grayscale.
   */
  GRAYSCALE,

  /**
   * Converts colors to inverted grayscale.
   */
  GRAYSCALE_INVERT,

  /**
   * Inverts each color component.
   */
  INVERT,

  /**
   * Leaves colors unchanged.
   */
  NONE
}
