/*
 * Receives generated voxels one at a time as a position and a material.
 */
package com.melmelix.space.mars.gen;

public interface MVox {
  void set(int x, int y, int z, MMat m);
}
