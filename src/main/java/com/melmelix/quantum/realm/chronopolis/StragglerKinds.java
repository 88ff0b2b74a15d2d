package com.melmelix.quantum.realm.chronopolis;

/**
 * Packs a straggler's pose and look into one variant int: the pose in the low four bits,
 * the look in the two bits above them.
 */
public final class StragglerKinds {
    public static final int STANDING = 0;
    public static final int SITTING = 1;
    public static final int DEAD = 2;
    public static final int GUARD = 3;

    /** Number of look values. */
    public static final int LOOKS = 4;

    private StragglerKinds() {}

    public static int pose(int variant) {
        // Only the low four bits are read, so a look packed above them never changes the pose.
        return variant & 0xF;
    }

    public static int look(int variant) {
        // For example, variant 0x23 gives pose 3 (GUARD) and look 2; pose bits above 3 are kept as
        // they are and count as no named pose.
        return (variant >> 4) & 3;
    }

    /** Dead and guard poses: no AI, invulnerable and silent. */
    public static boolean lifeless(int variant) {
        int p = pose(variant);
        return p == DEAD || p == GUARD;
    }
}
