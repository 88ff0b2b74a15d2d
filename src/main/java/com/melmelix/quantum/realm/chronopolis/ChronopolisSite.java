/*
 * Holds the city's fixed geometry: a centre at CX, CZ, named heights, a chain of ring radii where
 * most are built from the one before, and methods that turn these into world positions and
 * membership tests. Offsets u and v are added to the centre by x and z, and dist measures from
 * that centre, so inCity, inRing, inHall and blend share one notion of radius. Every
 * array-returning method builds a new array on each call. L also fixes the chunk writer's sentinel
 * height, L - 37 = -190.
 */
package com.melmelix.quantum.realm.chronopolis;

/**
 * Chronopolis, in the Quantum realm: fixed layout constants and geometry
 * helpers.
 *
 * <p>Every world coordinate in this file is absolute and <b>none of them vary
 * with the seed</b>. {@code u} and {@code v} are offsets from {@link #CX} and
 * {@link #CZ}.
 */
public final class ChronopolisSite {
    private ChronopolisSite() {}

    public static final int CX = 5376, CZ = -5936;
    public static final int OLD_CX = 1408, OLD_CZ = -1440;
    public static final int G = 68;
    public static final int P = 71;
    public static final int H = 55;
    public static final int L = -153;
    public static final int ABYSS = -184;

    public static final int R_ABYSS = 540;
    public static final int R_DISC = 252;
    public static final int R_STEM = 130;
    public static final int R_DRUM = 196;
    public static final int DRUM_TOP = -118;

    public static final int LV_WAR = 119;
    public static final int LV_ARMOURY = 151;
    public static final int LV_CHAMBERS = 183;
    public static final int LV_OBSERVE = 215;
    public static final int LV_REACTOR = -41;
    public static final int LV_VAULT = -105;
    public static final int TOP = 254;

    public static final int R_CITADEL = 168;
    public static final int R_PLINTH = 180;
    /**
     * Worked values along the inner chain: plaza 236, road B 400–416, road C 540–556, wall
     * 604–624, inner edge and road D start both 640, road D ends 656.
     */
    public static final int R_PLAZA = R_DISC - 16;
    public static final int R_ROAD_A = 252;
    public static final int R_ROAD_B0 = 400;
    public static final int R_ROAD_B1 = R_ROAD_B0 + 16;
    public static final int R_ROAD_C0 = 540;
    public static final int R_ROAD_C1 = R_ROAD_C0 + 16;
    public static final int R_WALL0 = R_ROAD_C1 + 48;
    public static final int R_WALL1 = R_WALL0 + 20;
    public static final int R_INNER = R_WALL1 + 16;
    public static final int R_ROAD_D0 = R_INNER;
    public static final int R_ROAD_D1 = R_ROAD_D0 + 16;
    /**
     * Continuing: road E 776–792, rail A 784, road F 904–920, rail B 912; each rail radius falls
     * inside the road band just before it.
     */
    public static final int R_ROAD_E0 = R_ROAD_D1 + 120;
    public static final int R_ROAD_E1 = R_ROAD_E0 + 16;
    public static final int R_RAIL_A = R_ROAD_D0 + 144;
    public static final int R_ROAD_F0 = R_ROAD_E1 + 112;
    public static final int R_ROAD_F1 = R_ROAD_F0 + 16;
    public static final int R_RAIL_B = R_ROAD_E0 + 136;

    /*
     * ── outer ring ───────────────────────────────────────────────────────
     */
    public static final int R_OWALL0 = 1000;
    /**
     * Outer ring values: wall 1000–1024 and moat edge 1066. R_CITY equals R_OWALL1 at 1024, R_FOOT
     * is 1072, and R_BLEND is 1080, the half-width footprint uses.
     */
    public static final int R_OWALL1 = R_OWALL0 + 24;
    public static final int R_MOAT1 = R_OWALL1 + 42;
    public static final int R_CITY = 1024;
    public static final int R_FOOT = R_CITY + 48;

    public static final int R_BLEND = R_FOOT + 8;

    public static final int OWALL_H = 96;
    public static final int OTOWER_H = 128;
    public static final int MOAT = -64;

    public static final int RAIL_Y = 94;

    public static final int SPOKES = 32;
    public static final double SPOKE_HALF = 5.5;
    public static final double NEEDLE_R = 9;
    public static final int NEEDLE_TOP = 640;
    public static final int HALL_R_IN = 44;
    public static final int HALL_R_OUT = 48;
    public static final int HALL_H = 42;
    public static final int NAVE_HALF = 9;
    public static final int NAVE_H = 24;
    public static final int AVENUES = 8;
    public static final double AVENUE_HALF = 11.5;
    public static final double PARADE_HALF_ANGLE = 0.36;
    public static final int PARADE_R0 = R_ROAD_A;
    public static final int PARADE_R1 = 500;
    public static final double FIELD_HALF_ANGLE = 0.20;
    public static final int FIELD_R0 = R_ROAD_A;
    public static final int FIELD_R1 = 400;

    public static final int HOLO_V = 330;
    public static final int HOLO_R = 24;
    public static final int HOLO_H = 72;

    public static final int WALL_H = 56;
    public static final int TOWER_H = 84;

    public static final int TURRET_WALL = 0;
    public static final int TURRET_CITADEL = 1;
    public static final int TURRET_HIGH = 2;

    /** {x, y, z, height} of the hologram. */
    public static int[] hologram() {
        // The hologram stands 330 blocks toward +z from the centre, at y 73, with a height of 72.
        return new int[]{CX, 73, CZ + HOLO_V, HOLO_H};
    }

    /** Barrier planes as {x0, z0, x1, z1, yMin, yMax}: one single plane, then
     *  eight on the inner wall ring and eight on the outer ring. */
    public static double[][] barriers() {
        // The length is 17: index 0 is the single plane, 1 to 8 are the inner ring and 9 to 16 the
        // outer ring.
        var out = new double[17][];
        // The single plane runs 19 blocks along x, from CX - 9 to CX + 10, at z = CZ + 176.5, and
        // covers y 72 to 96.
        out[0] = new double[]{
                CX - 9, CZ + 176.5,
                CX + 10, CZ + 176.5,
                H + 17.0, H  + 41.0
        };
        // r = 614 is R_WALL0 + 10, the middle of the 604–624 wall band, and t is half of each
        // plane's 27-block width.
        double r = 614, t = 13.5;
        for (int i = 0; i < 8; i++) {
            // Each plane is a segment tangent to its circle: its midpoint is the normal (nx, nz)
            // times the radius, and its ends are pushed ±t along (nz, -nx). For i = 0, a = π/2
            // puts the ends at (CX + 13.5, CZ + 614) and (CX - 13.5, CZ + 614), once the near-zero
            // cosine is rounded.
            double a = Math.PI / 2 + i * (Math.PI / 4);
            double nx = Math.cos(a), nz = Math.sin(a);
            var tang = new double[]{CX + nx * r + nz * t, CZ + nz * r - nx * t,
                    CX + nx * r - nz * t, CZ + nz * r + nx * t,
                    H + 14, H  + 57};
            out[1 + i] = tang;
            // The outer plane sits at 1012, the middle of the 1000–1024 outer wall, and spans y 69
            // to 115, against 69 to 112 on the inner ring.
            out[9 + i] = new double[]{
                    CX + nx * 1012 + nz * t, CZ + nz * 1012 - nx * t,
                    CX + nx * 1012 - nz * t, CZ + nz * 1012 + nx * t,
                    H + 14, H  + 60
            };
        }
        return out;
    }

    /** {x, y-foot, z, radius} of the throne shield. */
    public static double[] throneShield() {
        // The shield is centred on the middle of the centre block, with its foot at y 72 and a
        // radius of 8.5.
        return new double[]{CX + 0.5, P + 1, CZ + 0.5, 8.5};
    }

    /** {x, y, z, tier} — the body's CENTRE, floored to a block. */
    public static int[][] turretAnchors() {
        // 28 = 16 wall + 8 citadel + 4 high turrets; n is the write index shared by the three
        // loops.
        int[][] out = new int[28][];
        int n = 0;
        //Wall tier: sixteen around the city wall.
        double rw = R_WALL0 + 10;
        for (int j = 0; j < 16; j++) {
            // Angles step by π/8 and start half a step past -π, so j = 0 sits at -15π/16. No wall
            // turret lines up with a barrier plane, since those lie at multiples of π/4. rw = 614
            // matches the barrier radius.
            double a = -Math.PI + (2 + 4 * j) * (Math.PI / 32);
            out[n++] = new int[]{CX + (int) Math.floor(Math.cos(a) * rw), 154,
                    CZ + (int) Math.floor(Math.sin(a) * rw), TURRET_WALL};
        }
        for (int j = 0; j < 8; j++) { //Citadel circle
            double a = j * Math.PI / 4;
            // Citadel turrets ring the centre at R_STEM + 16 = 146, at y 92, one every π/4.
            out[n++] = new int[] {CX + (int) Math.floor(Math.cos(a) * (R_STEM + 16)), 92,
                    CZ + (int) Math.floor(Math.sin(a) * (R_STEM + 16)), TURRET_CITADEL};
        }
        for (int j = 0; j < 4; j++) { //High tier
            double a = j * Math.PI / 2;
            // Floor, not truncation, is used here, so a cosine meant to be zero can come out as a
            // tiny negative and drop a block. j = 3 (a = 3π/2) gives x = CX - 1, while j = 1 gives
            // x = CX.
            out[n++] = new int[] {CX + (int) Math.floor(Math.cos(a) * 90), 150,
                    CZ + (int) Math.floor(Math.sin(a) * 90), TURRET_HIGH};
        }
        return out;
    }

    /**
     * The six rows are mirrored in u about the centre line. The first two share v 228, and the
     * rest pair at v 300 and 402, with last values 3 and 1 on the two sides.
     */
    public static final int[][] STATUES = {{-58, 228, 64, 0},
            {58, 228, 64, 0},
            {-78, 300, 58, 3}, {78, 300, 58, 1},
            {-78, 402, 58, 3}, {78, 402, 58, 1}};
    /** {u, v, r} of the spire. */
    public static final int SPIRE_U = 0, SPIRE_V = -440, SPIRE_R = 62;

    public static boolean inParade(double u, double v) {
        // atan2(u, v) is the angle away from the +v axis, so the parade is a wedge about 0.72 rad
        // wide, opening toward +v between radii 252 and 500. Example: u = 100, v = 300 gives r ≈
        // 316 and an angle ≈ 0.32, so it is inside.
        double r = Math.sqrt(u * u + v * v);
        return r >= PARADE_R0 && r <= PARADE_R1
                && v > 0 && Math.abs(Math.atan2(u, v)) < PARADE_HALF_ANGLE;
    }

    public static boolean inField(double u, double v) {
        // Using |u| folds both sides together, and atan2(v, |u|) is the angle from the u axis, so
        // the field is two mirrored wedges of ±0.20 rad on either side of centre, between 252 and
        // 400. Example: u = -300, v = 50 gives r ≈ 304 and an angle ≈ 0.165, so it is inside.
        double r = Math.sqrt(u * u + v * v);
        return r >= FIELD_R0 && r <= FIELD_R1
                && Math.abs(Math.atan2(v, Math.abs(u))) < FIELD_HALF_ANGLE;
    }

    /** {u, y, v} of the helmet. */
    public static final int[] HELMET = {3, H + 17, 7};

    //The hold.
    public static final int STAIR1_V0 = -14;
    public static final int STAIR_HALF = 2;
    public static final int HOLD_V0 = -31;
    public static final int HOLD_V1 = -92;
    public static final int HOLD_HALF = 3;
    public static final int HOLD_H = 6, CELL_W = 7, CELL_D = 7;
    /** Cell index holding Pym's things. */
    public static final int CELLS = 7, PYM_CELL = 5;
    public static final int STAIR2_V0 = -93;
    public static final int SHAFT_V0 = -94;
    public static final int SHAFT_V1 = -113;

    //The laboratory.
    public static final int LAB_V0 = -115, LAB_V1 = -165;
    public static final int LAB_HALF_U = 30;
    public static final int LAB_H = 19;

    public static final int TABLE_V = -149;
    public static final int HATCH_V = -136;

    public static int x(int u) { return CX + u; }
    public static int z(int v) { return CZ + v; }
    /**
     * The device sits at v = TABLE_V = -149, two above L at y -151.
     */
    public static int[] device() { return new int[]{CX, L + 2, CZ + TABLE_V}; }
    /** World position of the helmet. */
    public static int[] helmet() { return new int[]{x(HELMET[0]), HELMET[1], z(HELMET[2])}; }
    /** A world position inside Pym's cell. */
    public static int[] pymCell() {
        int v = cellV0(PYM_CELL);
        // With PYM_CELL 5 this is u = -7, y 56, v = -77, which lies inside the span inPymCell
        // accepts.
        return new int[]{x(-7), H + 1, z(v - 3)};
    }
    /** Near v edge of cell {@code i}. */
    public static int cellV0(int i) {
        // Cells are 7 deep with a 1-block divider, so edges step by 8 from -34: cell 0 is at -34,
        // cell 5 at -74, and the last cell, 6, at -82.
        return HOLD_V0 - 3 - i * (CELL_D + 1);
    }
    /** Lab door block. */
    public static int[] labDoor() { return new int[]{CX, L + 1, CZ + LAB_V0 - 1}; }
    /** Entrance door block. */
    public static int[] door() { return new int[]{CX, P + 1, CZ + 51}; }
    /** Hatch block. */
    public static int[] hatch() { return new int[]{CX, L + 1, CZ + HATCH_V}; }

    public static double dist(double x, double z) {
        double u = x - CX, v = z - CZ;
        return Math.sqrt(u * u + v * v);
    }
    /**
     * inCity takes in the 48-block foot beyond the ring, out to 1072, while inRing stops at 1024.
     */
    public static boolean inCity(double x, double z) {return dist(x, z) <= R_FOOT;}
    public static boolean inRing(double x, double z) {return dist(x, z) <= R_CITY;}

    /**
     * City↔desert blend — smoothstep across the rim band, so the join walks
     * as a slope instead of a step. 1 inside {@link #R_FOOT}, 0 from
     * {@link #R_BLEND} outward.
     */
    public static double blend(double x, double z) {
        double d = dist(x, z);
        // Example: d = 1076 gives t = 0.5 and a weight of 0.5, and d = 1074 gives t = 0.75 and a
        // weight of 0.84375. The curve has zero slope at both ends of the 8-block band.
        if (d <= R_FOOT) return 1;
        if (d >= R_BLEND) return 0;
        double t = (R_BLEND - d) / (R_BLEND - R_FOOT);
        return t * t * (3 - 2 * t);
    }

    /** {minX, minZ, maxX, maxZ} — the square bounding {@link #R_BLEND}. */
    public static int[] footprint() { return new int[]{CX - 1080, CZ - 1080, CX + 1080, CZ + 1080}; }

    /** Pym's lab span. */
    public static boolean inLab(double x, double y, double z) {
        double u = x - CX, v = z - CZ;
        // Spans u -30 to 30, v -165 to -115 and y -153 to -133, with every bound inclusive.
        return Math.abs(u) <= LAB_HALF_U && v <= LAB_V0 && v >= LAB_V1
                && y >= L && y <= L + LAB_H + 1;
    }

    public static boolean inHolding(double x, double y, double z) {
        double u = x - CX, v = z - CZ;
        // Spans |u| ≤ 11, v from -93 to -30 and y 55 to 62.
        return Math.abs(u) <= NAVE_HALF + 2 && v <= HOLD_V0 + 1 && v >= STAIR2_V0
                && y >= H && y <= H + 7;
    }
    public static boolean inHall(double x, double y, double z) {
        // The radius test is strict and the height test inclusive: y 71 to 113, within 44 of the
        // centre.
        return dist(x, z) < HALL_R_IN && y >= P && y <= P + HALL_H;
    }

    /** Pym's cell span. */
    public static boolean inPymCell(double x, double y, double z) {
        double u = x - CX, v = z - CZ;
        int v0 = cellV0(PYM_CELL);
        // Accepts u -11 to -4, v -80 up to -73.001 and y 55 to 61. The 0.999 keeps almost all of
        // the block at v0 = -74 inside, while stopping short of -73.
        return u <= -STAIR_HALF - 2 && u >= -(STAIR_HALF + CELL_W) - 2
                && v <= v0 + 0.999 && v >= v0 - CELL_D + 1
                && y >= H && y <= H + HOLD_H;
    }

    /**
     * Solid protected boxes for the TERRAIN WRITER, {minX,minY,minZ,maxX,maxY,maxZ}
     * world coordinates.
     */
    public static int[][] protectedBoxes(int sky) {
        // Three boxes. The first is a 396-wide square around the centre, from y -186 up to sky.
        // The other two are strips toward -v, both from y -161 to 67: one 26 wide from v -168 to
        // -31, and one 66 wide from v -168 to -112.
        return new int[][]{
                {CX - 198, ABYSS - 2, CZ - 198,
                        CX + 198, sky, CZ + 198},
                {CX - 13, L - 8, CZ - 168, CX + 13, 67, CZ - 31},
                {CX - 33, L - 8, CZ - 168, CX + 33, 67, CZ - 112},
        };
    }
}
