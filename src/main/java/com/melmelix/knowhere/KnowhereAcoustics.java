package com.melmelix.knowhere;

import com.melmelix.knowhere.casino.CasinoSpots;
import com.melmelix.knowhere.restaurant.JemiahSpots;

public final class KnowhereAcoustics {
    /**
     * BLEED is the ceiling of the leaked volume outside the near-door zone, RANGE the distance
     * where the leak reaches zero, and DOORWAY the radius that fades from full volume. All are in
     * blocks except BLEED.
     */
    public static final double BLEED = 0.30, RANGE = 16.0, DOORWAY = 3.0;
    // The doorways each room's sound leaks out through.
    public static final double
            CASINO_DOOR_X = -26.0, CASINO_DOOR_Y = 127.0, CASINO_DOOR_Z = 22.5,
            JEMIAH_DOOR_X = -21.5, JEMIAH_DOOR_Y = 127.0, JEMIAH_DOOR_Z = -7.5,
            ARCADE_DOOR_X = -24.0, ARCADE_DOOR_Y = 126.5, ARCADE_DOOR_Z = 56.0;

    private KnowhereAcoustics() {}

    public static boolean inCasino(double x, double y, double z) {
        return x >= -48 && x < -27 && z >= 1 && z < 44 && y >= 124.5 && y < 146.0;
    }

    public static double casinoLeak(double x, double y, double z) {
        if (inCasino(x, y, z)) return 1.0;
        double dx = x - CASINO_DOOR_X, dy = y - CASINO_DOOR_Y, dz = z - CASINO_DOOR_Z;
        // Sound is heard only on the x >= -27 side of the door; the offset from the door along x
        // counts as "straight ahead".
        return leak(dx, Math.sqrt(dx * dx + dy * dy + dz * dz), x >= -27);
    }

    // --- The Jemiah restaurant ---

    /** True inside the restaurant: its room, its kitchen or its alcove, each up to its own height. */
    public static boolean inJemiah(double x, double y, double z) {
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Floors are taken first, so y=123.9 gives k=-1 and is outside.
        int k = (int) Math.floor(y) - 124; // block layer above the floor at y=124
        if (k < 0) return false;
        if (JemiahSpots.room(bx, k, bz)) return true;
        // The room check comes first; the kitchen and alcove then only count up to their own
        // heights, six layers and five layers.
        if (JemiahSpots.inKitchen(bx, bz)) return k < 6;
        if (JemiahSpots.inAlcove(bx, bz)) return k <= 4;
        return false;
    }

    /** Which part of the restaurant the listener is in:
     *  0 = outside, 1 = the room, 2 = the kitchen, 3 = the alcove. */
    public static int jemiahZone(double x, double y, double z) {
        if (!inJemiah(x, y, z)) return 0;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        return JemiahSpots.inKitchen(bx, bz) ? 2 : JemiahSpots.inAlcove(bx, bz) ? 3 : 1;
    }

    /** Leak through the restaurant's door, heard only where z > -10.9. */
    public static double jemiahLeak(double x, double y, double z) {
        if (inJemiah(x, y, z)) return 1.0;
        boolean front = z > -10.9;
        double dx = x - JEMIAH_DOOR_X, dy = y - JEMIAH_DOOR_Y, dz = z - JEMIAH_DOOR_Z;
        // For this door the z axis is straight ahead, and the front cut is at z > -10.9, not at
        // the door's own z.
        return leak(dz, Math.sqrt(dx * dx + dy * dy + dz * dz), front);
    }

    /** True within margin of the casino, the restaurant or the arcade. */
    public static boolean nearAny(double x, double y, double z, double margin) {
        return CasinoSpots.near(x, y, z, margin) || JemiahSpots.near(x, y, z, margin)
                || (x >= -42 - margin && x <= -21 + margin && z >= 26 - margin && z <= 58 + margin && y >= 115 - margin && y <= 132 + margin);
    }

    // --- The arcade ---

    /** The arcade hall and the narrow passage leading out of it. */
    public static boolean inArcade(double x, double y, double z) {
        if (x >= -41 && x < -22 && z >= 27 && z < 46 && y >= 116 && y < 122) return true;
        return x >= -27 && x < -25 && z >= 46 && z < 57 && y >= 116 && y < 129;
    }

    /** Leak through the arcade's exit door. */
    public static double arcadeLeak(double x, double y, double z) {
        if (inArcade(x, y, z)) return 1.0;
        double dx = x - ARCADE_DOOR_X, dy = y - ARCADE_DOOR_Y, dz = z - ARCADE_DOOR_Z;
        return leak(dx, Math.sqrt(dx * dx + dy * dy + dz * dz), x >= -24);
    }

    /** Full volume at the doorway, otherwise a BLEED-scaled leak that is louder straight
     *  ahead and fades out by RANGE; nothing behind the door. */
    private static double leak(double out, double d, boolean front) {
        if (!front) return 0.0;
        // The result is the louder of the near-door fade and the directional bleed. For example, 8
        // blocks straight ahead gives max(0, 0.30·1.0·0.5) = 0.15.
        return Math.max(clamp01(1.0 - d / DOORWAY),
                BLEED * (0.35 + 0.65 * clamp01(out / Math.max(d, 0.5))) * clamp01(1.0 - d / RANGE));
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
}
