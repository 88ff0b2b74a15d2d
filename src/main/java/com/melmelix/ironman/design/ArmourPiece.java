package com.melmelix.ironman.design;

import java.util.Locale;

/** Which of the four pieces a cost or a slot refers to. */
public enum ArmourPiece {
    /**
     * Shares add up to 1.0 across the four pieces.
     */
    HELMET(0.15f, 11),
    CHEST(0.40f, 16),
    LEGS(0.30f, 15),
    BOOTS(0.15f, 13);

    public final float share;
    public final int durabilityFactor;

    ArmourPiece(float share, int durabilityFactor) {
        this.share = share;
        this.durabilityFactor = durabilityFactor;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String nameKey() {
        return "suit.melmelix.piece." + id();
    }
}
