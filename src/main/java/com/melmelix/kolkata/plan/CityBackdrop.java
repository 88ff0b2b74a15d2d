package com.melmelix.kolkata.plan;

/**
 * What fills the grid outside the barrier ring: streets and lots as scenery, seen from
 * the play area but never walked.
 */
final class CityBackdrop {

    private CityBackdrop() {}

    /** What occupies {@code (x,y,z)} in the band outside the ring. */
    static int at(int x, int y, int z) {
        // Both calls pass the same x and z, so a street cell goes to the street code with its
        // street kind, and every cell of a block goes to the lots.
        if (CityPlan.street(x, z) != CityPlan.BLOCK) return CityStreets.at(x, y, z, CityPlan.street(x, z));
        return CityLots.at(x, y, z);
    }
}
