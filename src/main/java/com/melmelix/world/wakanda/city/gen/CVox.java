package com.melmelix.world.wakanda.city.gen;

/**
 * The write target pieces paint into.
 */
public interface CVox {
    /**
     * Pieces call this only for non-null materials and only inside the clip box.
     */
    void set(int x, int y, int z, CMat m);
}
