package com.melmelix.space.civ.gen;

import com.melmelix.space.civ.CivSpecies;
import com.melmelix.space.planet.gen.PBody;

/**
 * A settlement site on a body: its anchor position, floor height and the
 * radius reserved around it.
 */
public record CivSite(String id, PBody body, Kind kind, CivSpecies species,
                      int x, int z, int floor, int reserve) {

    public enum Kind { SPIRE_HOLD, VILLAGE, OUTPOST }

    /** The Y level just above the site floor. */
    public int standY() {
        // Example: floor 64 gives 65.
        return floor + 1;
    }

    public long seed() {
        // Depends only on the id string, so renaming a site changes its whole layout.
        return id.hashCode() * -7046029254386353131L;
    }
}
