/*
 * Names the four limbs and gives each its own bit, so a set of limbs is stored as an int mask that
 * ORs those bits. ARMS, LEGS and ALL are ready-made masks.
 */
package com.melmelix.ironman.design;

import java.util.Locale;

public enum Limb {
    ARM_L (0b0001),
    ARM_R (0b0010),
    LEG_L (0b0100),
    LEG_R (0b1000);

    public static final int NONE = 0;
    public static final int ARMS = ARM_L.bit | ARM_R.bit;
    public static final int LEGS = LEG_L.bit | LEG_R.bit;
    public static final int ALL  = ARMS | LEGS;

    public final int bit;

    Limb(int bit) {
        this.bit = bit;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String nameKey() {
        return "suit.melmelix.limb." + id();
    }

    public boolean in(int mask) {
        return (mask & bit) != 0;
    }

    public static int count(int mask) {
        // Bits outside ALL are ignored, so mask 0b10011 counts 2.
        return Integer.bitCount(mask & ALL);
    }

    public static int mask(Limb... limbs) {
        int m = NONE;
        for (Limb l : limbs) m |= l.bit;
        return m;
    }

    /**
     * Matches the lower-case constant name, such as arm_l, and returns null for an unknown id.
     */
    public static Limb byId(String id) {
        for (Limb l : values())
            if (l.id().equals(id)) return l;
        return null;
    }
}
