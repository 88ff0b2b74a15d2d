/*
 * Sink for single block writes at world x, y, z coordinates.
 */
package com.melmelix.world.wakanda.region.gen;

public interface Out { void set(int x, int y, int z, Blk b); }
