/*
 * Defines the four folk species, each with a hitbox width, height and eye height. of maps any int
 * to a species with floorMod, so -1 gives QUILLICK and 5 gives MURROW. id is the lower-case name.
 */
package com.melmelix.space.civ;

import java.util.Locale;

/** The four folk species. */
public enum CivSpecies {
    VELLUMI(0.7F, 2.6F, 2.35F, 0.0F),
    MURROW(1.0F, 0.95F, 0.75F, 0.0F),
    OOMRA(1.1F, 1.65F, 1.3F, 0.0F),
    QUILLICK(0.7F, 2.4F, 2.1F, 0.0F);

    /** Hitbox size and eye height. */
    public final float width;
    public final float height;
    public final float eye;
    public final float unused;

    CivSpecies(float width, float height, float eye, float unused) {
        this.width = width;
        this.height = height;
        this.eye = eye;
        this.unused = unused;
    }

    private static final CivSpecies[] ALL = CivSpecies.values();

    public static CivSpecies of(int id) { return ALL[Math.floorMod(id, ALL.length)]; }

    public String id() { return name().toLowerCase(Locale.ROOT); }
}
