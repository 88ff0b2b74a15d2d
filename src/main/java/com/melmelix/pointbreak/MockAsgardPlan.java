package com.melmelix.pointbreak;

import com.melmelix.world.asgard.gen.Terrain;

/** The parts of Asgard that the mock copies contain. */
public final class MockAsgardPlan {

    private MockAsgardPlan() {
    }

    /**
     * Keep, gate and outer boxes are placed relative to HZ taken from Terrain, so they move with
     * it.
     */
    static final int HZ = Terrain.HZ;
    /** Boxes in Asgard's own coordinates, each as {minX, minY, minZ, maxX, maxY, maxZ}, inclusive. */
    static final int[][] BOXES = {
            {-44, 105, -100, 44, 196, 212},
            {-16, 64, -236, 16, 100, -166},
            {-64, 60, HZ - 70, 64, 170, HZ + 56},
            {-96, 96, HZ - 264, 96, 118, HZ - 71},
            {-24, 96, HZ - 524, 24, 150, HZ - 265},
    };

    public static boolean holds(int x, int y, int z) {
        for (int[] b : BOXES) {
            if (x >= b[0] && x <= b[3] && y >= b[1] && y <= b[4] && z >= b[2] && z <= b[5]) {
                return true;
            }
        }
        return false;
    }
}
