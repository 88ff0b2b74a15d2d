package com.melmelix.space.titan.gen;

/** Voxel sink that terrain generation writes into. */
public interface TVox {
    /**
     * Receives one material per block position; generateColumn calls it for y from 1 up to the
     * column top and above, and may write the same position more than once.
     */
    void set(int x, int y, int z, TMat m);
}
