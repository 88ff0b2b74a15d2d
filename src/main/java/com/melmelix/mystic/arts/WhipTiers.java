/*
 * Three whip tiers as int constants numbered one to three; the private constructor blocks
 * instances.
 */
package com.melmelix.mystic.arts;

/**
 * Whip tier numbers.
 */
public final class WhipTiers {
    public static final int WHIP = 1;
    public static final int BINDING = 2;
    public static final int BANDS = 3;

    private WhipTiers() {
    }
}
