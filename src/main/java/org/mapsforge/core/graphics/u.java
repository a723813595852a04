/*
 * Extends b_2 with a setter taking a long and a getter returning one.
 */
package org.mapsforge.core.graphics;

public interface u extends b_2 {

  void e(long tick);

  long g();

}
