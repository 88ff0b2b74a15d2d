package com.melmelix.ironman.design;

import java.util.Locale;

/**
 * A broad body area a section sits in — the grouping {@code Section.of(Region)}
 * buckets sections by. Ordered head-to-toe so lists read naturally.
 */
public enum Region {
    /**
     * Declaration order is head to toe, and ordinal order is what callers iterating values() get.
     */
    HEAD, BODY, ARM_L, ARM_R, LEG_L, LEG_R;

    public String id() { return name().toLowerCase(Locale.ROOT); }
    public String nameKey() { return "suit.melmelix.region." + id(); }

    /** Whether this is a left-hand limb. */
    public boolean left() { return this == ARM_L || this == LEG_L; }
}
