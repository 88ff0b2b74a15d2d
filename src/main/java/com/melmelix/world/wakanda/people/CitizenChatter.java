package com.melmelix.world.wakanda.people;

import net.minecraft.util.RandomSource;

/**
 * How many chatter lines exist per citizen kind, and how a picked line maps
 * to its lang key under {@code chatter.melmelix.*}.
 */
public final class CitizenChatter {

    private CitizenChatter() {}

    /** [general lines, work lines] per kind. */
    private static final int[][] COUNT = new int[CitizenKind.values().length][];
    static {
        for (CitizenKind k : CitizenKind.values()) {
            COUNT[k.ordinal()] = switch (k) {
                case MINER        -> new int[]{ 6, 4 };
                case ENGINEER     -> new int[]{ 6, 3 };
                case CITIZEN      -> new int[]{ 8, 3 };
                case MERCHANT     -> new int[]{ 4, 6 };
                case CHILD        -> new int[]{ 7, 0 };
                case ROYAL_GUARD  -> new int[]{ 6, 0 };
                case RIVER        -> new int[]{ 8, 4 };
                case BORDER       -> new int[]{ 8, 4 };
                case JABARI       -> new int[]{ 7, 3 };
                // Covers the warrior kinds, which share the "warrior" lang keys in key().
                default           -> new int[]{ 5, 0 };
            };
        }
    }

    /** A 1-based chatter number; work lines carry 0x100. {@code working} gates toward the work set. */
    public static int pick(CitizenKind kind, boolean working, RandomSource rng) {
        int[] n = COUNT[kind.ordinal()];
        // When working and work lines exist, two draws in three pick a work line. A count of 0
        // skips the set, so nextInt never sees 0.
        if (working && n[1] > 0 && rng.nextInt(3) != 0)
            return 0x100 | (1 + rng.nextInt(n[1]));
        return 1 + rng.nextInt(n[0]);
    }

    /** Resolve an encoded {@link #pick} value to its lang key. */
    public static String key(CitizenKind kind, int code) {
        String self = kind.warrior() ? "warrior" : kind.id;
        // The high byte 1 selects the .work. keys; the low byte is the 1-based line number, so 258
        // resolves to "<kind>.work.2".
        return "chatter.melmelix." + self + ((code >> 8) == 1 ? ".work." : ".") + (code & 0xFF);
    }
}
