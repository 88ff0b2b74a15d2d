package com.melmelix.knowhere.life;

/** The dweller presentations — how many there are and how they're built. Used by {@link DwellerEntity}'s look. */
public final class FolkLooks {
    /** How many distinct presentations there are. */
    public static final int COUNT = 20;

    private FolkLooks() {}

    // build per presentation: {height, breadth} scale
    private static final float[][] SIZE = {
            {1.00f, 1.00f}, {0.92f, 1.08f}, {1.08f, 0.96f}, {0.86f, 1.00f}, {1.04f, 1.10f},
            {0.96f, 0.94f}, {1.12f, 1.04f}, {0.90f, 0.96f}, {1.00f, 1.12f}, {0.94f, 0.92f},
            {1.06f, 1.00f}, {0.88f, 1.10f}, {1.02f, 0.94f}, {1.10f, 1.12f}, {0.95f, 1.02f},
            {0.84f, 0.94f}, {1.05f, 0.98f}, {0.98f, 1.06f}, {1.14f, 0.96f}, {0.92f, 1.00f}};

    public static float height(int look) {
        // floorMod keeps any look in 0 to 19, negatives too: a look of -1 uses the last entry, 21
        // uses entry 1.
        return SIZE[Math.floorMod(look, COUNT)][0];
    }

    public static float breadth(int look) {
        return SIZE[Math.floorMod(look, COUNT)][1];
    }
}
