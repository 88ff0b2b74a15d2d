package com.melmelix.world.asgard.gen;

/** Write target for generated blocks. */
public interface Voxels {
	/**
	 * Called once for each generated cell. A null Mat from a piece means the cell is left alone.
	 */
	void set(int x, int y, int z, Mat m);
}
