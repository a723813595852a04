/*
 * Subtype of b_2 that declares no members of its own.
 */
package org.mapsforge.core.graphics;

public interface s extends b_2 {

}
