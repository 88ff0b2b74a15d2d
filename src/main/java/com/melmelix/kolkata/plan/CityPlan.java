package com.melmelix.kolkata.plan;

import com.melmelix.world.realm.RealmNoise;

/**
 * The function that turns (x, y, z) into a material code from {@link KolkataCodes}.
 *
 * <h2>Grid</h2>
 * <ul>
 *   <li>a main road runs along x, between z = {@value #MAIN_Z0}..{@value #MAIN_Z1}</li>
 *   <li>an avenue runs along z, between x = {@value #AVE_X0}..{@value #AVE_X1}</li>
 *   <li>two lanes cross each axis further out ({@link #LANES_X}, {@link #LANES_Z})</li>
 *   <li>everything else is blocks of lots</li>
 * </ul>
 */
public final class CityPlan {

    private CityPlan() {}

    // ------------------------------------------------------------------- geometry

    /** The street surface. */
    public static final int GROUND = 64;
    /** Lowest block placed. */
    public static final int MIN_Y = GROUND - 12;
    /** Highest block placed. */
    public static final int MAX_Y = 319;

    /** Half-width of the declared play area; the barrier ring stands one block outside it. */
    public static final int PLAY = 80;

    /** Half-width beyond which nothing is placed. */
    public static final int REACH = 224;

    /** Top of the barrier band. */
    public static final int WALL_TOP = 319;

    /** Salt mixed into every hash and noise call of the city. */
    private static final long SEED = 30240333956740193L;

    // ------------------------------------------------------------------ streets

    /** The main road's extent in z, pavements included. */
    public static final int MAIN_Z0 = -5;
    public static final int MAIN_Z1 = 5;
    /** Half-width of the main road's carriageway. */
    public static final int MAIN_ROAD = 3;

    /** Lanes running along z, as x ranges. */
    public static final int[][] LANES_X = {{-46, -44}, {42, 44}};

    /** The avenue's extent in x, pavements included. */
    public static final int AVE_X0 = -4;
    public static final int AVE_X1 = 4;
    /** Half-width of the avenue's carriageway. */
    public static final int AVE_ROAD = 2;

    /** Lanes running along x, as z ranges. */
    public static final int[][] LANES_Z = {{-44, -42}, {40, 42}};

    static final int BLOCK = 0;
    static final int PAVEMENT = 1;
    static final int ROAD = 2;
    static final int LANE = 3;

    static int streetX(int x) {
        if (x >= AVE_X0 && x <= AVE_X1) return Math.abs(x) <= AVE_ROAD ? ROAD : PAVEMENT;
        for (int[] lane : LANES_X) if (x >= lane[0] && x <= lane[1]) return LANE;
        return BLOCK;
    }

    static int streetZ(int z) {
        if (z >= MAIN_Z0 && z <= MAIN_Z1) return Math.abs(z) <= MAIN_ROAD ? ROAD : PAVEMENT;
        for (int[] lane : LANES_Z) if (z >= lane[0] && z <= lane[1]) return LANE;
        return BLOCK;
    }

    /**
     * What street (x,z) belongs to. Road beats pavement beats lane where two streets cross.
     */
    static int street(int x, int z) {
        int a = streetX(x), b = streetZ(z);
        // BLOCK is 0 and the other kinds are 1 to 3, so a max of 0 means neither axis lies on a
        // street.
        if (Math.max(a, b) == BLOCK) return BLOCK;
        // On a tie the x-axis kind wins, and since both are then the same kind the result is the
        // same either way.
        return rank(a) >= rank(b) ? a : b;
    }

    private static int rank(int s) {
        return switch (s) { case ROAD -> 3; case PAVEMENT -> 2; case LANE -> 1; default -> 0; };
    }

    /**
     * The block around (x,z): {xLo,zLo,xHi,zHi}, or null on a street.
     */
    static int[] blockOf(int x, int z) {
        // The returned array is ordered {xLo, zLo, xHi, zHi}, which is not the order in which span
        // returns its values.
        int[] xs = span(x, true), zs = span(z, false);
        if (xs == null || zs == null) return null;
        return new int[] {xs[0], zs[0], xs[1], zs[1]};
    }

    /** The [first,last] of a block along one axis, or null when this coordinate is on a street. */
    private static int[] span(int v, boolean isX) {
        // The separators are listed from low to high, and the avenue and main road count as
        // separators alongside the lanes.
        int[][] lanes = isX
                ? new int[][] {LANES_X[0], {AVE_X0, AVE_X1}, LANES_X[1]}
                : new int[][] {LANES_Z[0], {MAIN_Z0, MAIN_Z1}, LANES_Z[1]};
        // A block that touches no separator on one side runs out to the REACH limit on that side.
        int lo = -REACH, hi = REACH;
        for (int[] l : lanes) {
            if (v >= l[0] && v <= l[1]) return null;
            // Each separator lowers the bound on its side to the nearest one. For example, with v
            // = 10 on x, lo becomes AVE_X1+1 = 5 and hi becomes 42-1 = 41.
            if (l[1] < v) lo = Math.max(lo, l[1] + 1);
            if (l[0] > v) hi = Math.min(hi, l[0] - 1);
        }
        return new int[] {lo, hi};
    }

    /** True on a street or in an open place. */
    public static boolean outdoors(int x, int z) {
        return street(x, z) != BLOCK || CityPlaces.open(x, z);
    }

    /** True inside the declared play area, and nowhere else. */
    public static boolean inPlay(int x, int z) {
        return Math.abs(x) <= PLAY && Math.abs(z) <= PLAY;
    }

    // -------------------------------------------------------------------- at()

    /** What stands at (x,y,z). */
    public static int at(int x, int y, int z) {
        if (y < MIN_Y || y > MAX_Y) return KolkataCodes.NONE;
        int cheb = Math.max(Math.abs(x), Math.abs(z));
        // Above GROUND+60 only the barrier ring still places anything, and that ring reaches up to
        // MAX_Y.
        if (cheb > REACH || (y > GROUND + 60 && cheb != PLAY + 1)) return KolkataCodes.NONE;

        // The ring just outside the play area is a barrier wherever nothing else stands.
        if (cheb == PLAY + 1 && y >= MIN_Y && y <= MAX_Y) {
            int inner = innerAt(x, y, z, cheb);
            return inner == KolkataCodes.NONE || inner == KolkataCodes.AIR
                    ? KolkataCodes.BARRIER : inner;
        }
        return innerAt(x, y, z, cheb);
    }

    private static int innerAt(int x, int y, int z, int cheb) {
        // Everything below the street surface is filled: a place's underground content wins, then
        // three layers of dirt (y 60 to 62), then stone.
        if (y < GROUND - 1) {
            int c = CityPlaces.under(x, y, z);
            if (c != KolkataCodes.NONE) return c;
            return y >= GROUND - 4 ? KolkataCodes.DIRT : KolkataCodes.STONE;
        }

        // Past the ring only scenery is placed, so roofline and places are never consulted out
        // there.
        if (cheb > PLAY + 1) return CityBackdrop.at(x, y, z);

        // The roofline route is checked before places and streets, so its boards, ladder and hay
        // override anything else at those cells.
        int rc = CityRoofline.at(x, y, z);
        if (rc != KolkataCodes.NONE) return rc;

        // -2 from a place means open ground: paving at the surface, air above.
        int code = CityPlaces.at(x, y, z);
        if (code != KolkataCodes.NONE) return code == -2 ? (y == GROUND - 1 ? KolkataCodes.PAVING : KolkataCodes.AIR) : code;

        int st = street(x, z);
        if (st != BLOCK) return CityStreets.at(x, y, z, st);
        return CityLots.at(x, y, z);
    }

    // ----------------------------------------------------------------- hashing

    /** A hash of two coordinates and a salt, in [0,1). */
    public static double hash(long a, long b, long salt) {
        return RealmNoise.hash(a, b, SEED ^ salt);
    }

    /** Same, mapped to [0, n). */
    static int pick(long a, long b, long salt, int n) {
        // The min guards against a hash of exactly 1.0 producing n. For example, with n = 4, h =
        // 0.99 gives 3.
        return Math.min(n - 1, (int) (hash(a, b, salt) * n));
    }

    /** Smooth noise over (x,z) at the given scale. */
    static double noise(double x, double z, double scale, long salt) {
        return RealmNoise.value(x, z, scale, SEED ^ salt);
    }

    // ------------------------------------------------------------------- colours

    /** Plaster colours to choose from per building. */
    static final int[] PLASTER = {
        KolkataCodes.P_WHITE, KolkataCodes.P_CREAM, KolkataCodes.P_OCHRE,
        KolkataCodes.P_RED, KolkataCodes.P_BRICK, KolkataCodes.P_PINK,
        KolkataCodes.P_ORANGE, KolkataCodes.P_TEAL, KolkataCodes.P_BLUE,
        KolkataCodes.P_GREY, KolkataCodes.P_GREEN,
        KolkataCodes.P_WHITE, KolkataCodes.P_CREAM, KolkataCodes.P_OCHRE,
    };

    /** The dirty variant of a clean colour. */
    static int grime(int plaster) {
        if (plaster == KolkataCodes.P_WHITE || plaster == KolkataCodes.P_CREAM) return KolkataCodes.P_GREY;
        if (plaster == KolkataCodes.P_BRICK) return KolkataCodes.MUD_BRICKS;
        if (plaster == KolkataCodes.P_TEAL || plaster == KolkataCodes.P_BLUE || plaster == KolkataCodes.P_GREEN) return KolkataCodes.P_DARK;
        return KolkataCodes.P_DIRTY;
    }
}
