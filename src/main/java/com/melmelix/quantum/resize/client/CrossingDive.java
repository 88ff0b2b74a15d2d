/*
 * Renders a time-driven flight down a winding tunnel as a stream of camera-space quads handed to a
 * Canvas. draw() builds a fresh instance; layout() turns trip progress into road distance through
 * a pace table; run() places the camera, then calls each scenery generator over the visible depth
 * range and finishes with screen-space washes. Each generator seeds its features from integer
 * hashes of fixed grid cells along the road, so the same arguments give the same frame. The
 * helpers share mutable state: cam() writes into o, and box() reads the current matrix plus the
 * skin, taper, glass and chain fields that callers set and restore around it. A separate static
 * path paints the greyscale tile atlas that the Canvas.tile indices refer to.
 */
package com.melmelix.quantum.resize.client;

import java.util.Arrays;

/**
 * The crossing dive: a procedural flight down a winding tunnel through eight
 * bands (core, iris, jungle, shards, hyper, amber, void, arrival).
 *
 * Everything is a pure function of elapsed time. Geometry is built from
 * flat-shaded boxes and additive glow quads, transformed into camera space and
 * handed to a {@link Canvas}, optionally skinned with tiles from one painted
 * greyscale atlas.
 */
public final class CrossingDive {

    // ---------- the texture ----------
    // One shared 128x128 atlas: an 8x8 grid of painted 16px tiles, four seeded
    // variants for each surface kind.
    /** Atlas edge in pixels. */
    public static final int ATLAS = 128;
    /** Tile edge, so the grid is 8x8 tiles. See {@link #tileU}/{@link #tileV}. */
    public static final int TILE_PX = 16;
    /**
     * Surface kinds for the atlas painter. A kind also serves as a skin value: box() picks tile
     * kind * 4 + variant. No kind is 0, so tiles 0..3 are never painted and stay white, which is
     * why tile 0 means untextured.
     */
    private static final int S_ROCK = 1, S_BARK = 2, S_CELL = 3, S_FACET = 4, S_VEIN = 5, S_PLATE = 6,
        S_MOSS = 7, S_FIBRE = 8, S_CRACK = 9, S_STREAK = 10, S_SPORE = 11;

    /**
     * Builds the atlas as opaque grey ARGB ints; tile {@code kind * 4 + variant}
     * holds the painted surface, unpainted tiles stay white.
     */
    public static int[] atlas() {
        // Row-major ARGB buffer, ATLAS pixels wide. Filling it with opaque white leaves every
        // unpainted tile (0..3 and 48..63) plain white.
        int[] px = new int[ATLAS * ATLAS];
        Arrays.fill(px, 0xFFFFFFFF);
        // One scratch tile buffer, refilled by paint() for each kind and variant before it is
        // copied into the atlas.
        float[] v = new float[TILE_PX * TILE_PX];
        // Kinds 1..11 with four variants each fill tiles 4..47, the first six rows of the 8x8
        // grid. For example, kind 3 variant 2 is tile 14, whose pixel origin is ox = 96, oy = 16.
        for (int kind = 1; kind < 12; kind++) {
            for (int var = 0; var < 4; var++) {
                // The seed is kind * 1009 + var * 131. paint() recovers the plate variant from
                // exactly this formula, so the two must change together.
                paint(v, kind, kind * 1009 + var * 131);
                int t = kind * 4 + var;
                int ox = (t % 8) * TILE_PX, oy = (t / 8) * TILE_PX;
                for (int i = 0; i < v.length; i++) {
                    // Painters can leave values outside 0..1 (a fibre pixel can reach 1.2), so
                    // each value is clamped before it is rounded to a 0..255 grey level.
                    int g = (int) (clamp(v[i], 0f, 1f) * 255f + 0.5f);
                    // Places pixel i of the tile at row oy + i / 16 and column ox + i % 16, with
                    // the same grey in all three channels.
                    px[(oy + i / TILE_PX) * ATLAS + ox + i % TILE_PX] = 0xFF000000 | (g << 16) | (g << 8) | g;
                }
            }
        }
        return px;
    }
    /** Per-corner (u,v) 0..1: the tile's corner, inset 0.04 of a tile from its edges. */
    public static float tileU(int index, int corner) {
        // Column index % 8 plus a 0.04 or 0.96 inset, scaled by 16/128. Corners 1 and 2 take the
        // right edge. For example, tile 14 gives u = 0.755 at corner 0 and u = 0.87 at corner 1.
        return ((index % 8) + (corner == 1 || corner == 2 ? 1f - 0.04f : 0.04f)) * TILE_PX / ATLAS;
    }
    public static float tileV(int index, int corner) {
        // Row index / 8 with the same inset. Corners 2 and 3 take the bottom edge, so the corners
        // run clockwise from the top left.
        return ((index / 8) + (corner >= 2 ? 1f - 0.04f : 0.04f)) * TILE_PX / ATLAS;
    }

    // Seeded per-cell noise for the painters.
    private static float h2(int x, int y, int sd) { return hash(x * 7919 + y * 104729 + sd * 31); }

    /**
     * Fills v row-major, n by n, with a nominal 0..1 brightness per pixel. A per-pixel switch sets
     * the base pattern, and the vein/crack strokes, plate details and bevel then overwrite parts
     * of it in that order.
     */
    private static void paint(float[] v, int kind, int sd) {
        int n = TILE_PX;
        // seeded points for the cellular kinds and the bark knot
        float[] sx = new float[6], sy = new float[6];
        // Six seeded points in 1..n-1. The cell kind uses all six, the facet kind the first four,
        // and the bark knot only the first.
        for (int i = 0; i < 6; i++) {
            sx[i] = 1 + h2(i, 1, sd) * (n - 2);
            sy[i] = 1 + h2(i, 2, sd) * (n - 2);
        }
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++) {
                // r is per-pixel noise shared by every kind for grain and rare specks.
                float r = h2(x, y, sd), val;
                switch (kind) {
                    case S_ROCK: { // mottled stone in wavy layers
                        // Offsetting the row by a sine of the column bends the horizontal layers
                        // into waves up to 2 px high.
                        float lie = y + 2f * (float) Math.sin(x * 0.45f + sd);
                        int band = (int) Math.floor(lie / 3f);
                        // Each 3 px layer gets one seeded tone from its band number, plus a little
                        // per-pixel grain.
                        val = 0.6f + 0.32f * h2(band, 9, sd) + (r - 0.5f) * 0.14f;
                        if (lie - band * 3f < 0.9f) val *= 0.66f; // dark seam line
                        if (r < 0.05f) val = 0.38f;               // rare crumb
                        break;
                    }
                    case S_BARK: { // bark grain: per-column streaks + grooves; one knot
                        // Keying the tone on the column alone gives vertical grain; about 26% of
                        // columns are replaced by dark fibre.
                        val = 0.6f + 0.4f * h2(x, 7, sd) + (r - 0.5f) * 0.1f;
                        if (h2(x, 8, sd) < 0.26f) val = 0.4f + 0.08f * r; // run of dark fibre
                        // Distance from the first seed point: pixels 1.4..2.6 away form a dark
                        // ring, and pixels closer than that form a light centre.
                        float kd = (float) Math.hypot(x - sx[0], y - sy[0]); // knot: ring + light centre
                        if (kd < 2.6f && kd > 1.4f) val = 0.42f;
                        else if (kd <= 1.4f) val = 0.7f;
                        break;
                    }
                    case S_CELL: case S_FACET: { // F1/F2 over the seeded sites
                        // 99 exceeds any in-tile distance, so the first site always replaces it.
                        // After the loop, d1 and d2 are the nearest and second-nearest distances
                        // and who is the nearest site.
                        float d1 = 99, d2 = 99; int who = 0;
                        int cnt = kind == S_CELL ? 6 : 4;
                        for (int i = 0; i < cnt; i++) {
                            float d = (float) Math.hypot(x - sx[i], y - sy[i]);
                            if (d < d1) { d2 = d1; d1 = d; who = i; } else if (d < d2) d2 = d;
                        }
                        if (kind == S_CELL) {
                            // d2 - d1 is near zero along the border between two sites, so pixels
                            // under 1.3 from a border become joint lines. Pixels under 0.8 from a
                            // site are a dark nucleus, under 2 a bright ring, and the rest take a
                            // per-site tone.
                            float e = d2 - d1; // dark joint; each cell its own tone
                            val = e < 1.3f ? 0.4f : (d1 < 0.8f ? 0.5f : (d1 < 2f ? 1.0f : 0.76f + 0.12f * h2(who, 5, sd)));
                        } else {               // facets: bright border + soft rise toward the seed
                            float e = d2 - d1;
                            // Facets invert the joint (a bright border under 0.9) and brighten
                            // toward their site over 6 px.
                            val = e < 0.9f ? 1.0f
                                : 0.5f + 0.34f * h2(who, 5, sd) + 0.2f * Math.max(0f, 1f - d1 / 6f);
                        }
                        break;
                    }
                    case S_PLATE: { // metal plate: rim, inset frame and rivets are drawn below
                        val = 0.8f + (r - 0.5f) * 0.07f;
                        break;
                    }
                    case S_MOSS: { // coarse clumps: 2x2 noise blocks
                        // Integer division maps each 2x2 pixel block to one noise cell, giving
                        // coarse clumps.
                        val = 0.55f + 0.4f * h2(x / 2, y / 2, sd);
                        val = (r < 0.06f) ? 1.0f : (r > 0.93f ? 0.34f : val); // seeded bright dot + dark spot
                        break;
                    }
                    case S_FIBRE: { // woven: quantised sine weave + rare bright fleck
                        // round(1.5 + 1.5 * w) is 0..3, so the weave has four grey steps from 0.58
                        // to 1.0, plus 0.2 on about 5% of pixels.
                        float w = (float) Math.sin((x + 1.6f * Math.sin(y * 0.5f + sd)) * 1.5f);
                        val = 0.58f + 0.14f * Math.round(1.5f + 1.5f * w) + (r < 0.05f ? 0.2f : 0f);
                        break;
                    }
                    case S_CRACK: { // dark ground; the glowing cracks are drawn below
                        val = 0.2f + 0.08f * r;
                        break;
                    }
                    case S_STREAK: { // streaks: runs of identical columns
                        float c = h2(x, 7, sd);
                        // Runs of columns: about 20% bright, 16% darker, and the rest mid grey
                        // with slight grain.
                        val = c < 0.2f ? 1.0f : (c > 0.84f ? 0.58f : 0.8f + (r - 0.5f) * 0.06f);
                        break;
                    }
                    case S_SPORE: { // offset brick grid with dark seams
                        // Each 4-row course shifts by 2 columns. Column 3 and row 3 of a brick are
                        // seams, its top-left pixel is a highlight, and cells with bx + by >= 3
                        // are shaded darker.
                        int bx = (x + (y / 4 & 1) * 2) % 4, by = y % 4; // brick offset
                        val = (bx == 3 || by == 3) ? 0.46f : ((bx == 0 && by == 0) ? 1.0f : (bx + by >= 3 ? 0.66f : 0.84f));
                        break;
                    }
                    default: val = 0.86f + (r - 0.5f) * 0.07f; // S_VEIN ground
                }
                v[y * n + x] = val;
            }
        // veins (dark strokes) and cracks (bright strokes): three wandering lines, one starting halfway
        if (kind == S_VEIN || kind == S_CRACK) {
            // Veins draw dark cores with dark edges; cracks draw white cores with light edges.
            float core = kind == S_VEIN ? 0.36f : 1.0f, edge = kind == S_VEIN ? 0.62f : 0.62f;
            for (int line = 0; line < 3; line++) {
                boolean down = (line != 1);
                // The starting offset lies in 2..n-2, so it is inside the clamp range used below.
                float at = 2 + h2(line, 11, sd) * (n - 4);
                int from = (line == 2) ? n / 2 : 0;
                for (int k = from; k < n; k++) {
                    // A random walk of up to ±1.2 px per step, clamped to 1..n-2 so the ±1 side
                    // pixels written below stay inside the tile.
                    at = clamp(at + (h2(k, 12 + line, sd) - 0.5f) * 2.4f, 1, n - 2);
                    int x = down ? Math.round(at) : k, y = down ? k : Math.round(at);
                    for (int d = -1; d <= 1; d++) {
                        int xx = down ? x + d : x, yy = down ? y : y + d;
                        float was = v[yy * n + xx];
                        // The centre pixel takes the core value. Side pixels use min for veins and
                        // max for cracks, so a stroke never lightens an earlier vein or darkens an
                        // earlier crack.
                        v[yy * n + xx] = (d == 0) ? core : (kind == S_VEIN ? Math.min(was, edge) : Math.max(was, edge));
                    }
                }
            }
        }
        // plate: bright top/left rim, dark bottom/right rim, inset frame, per-variant detail, rivets
        if (kind == S_PLATE) {
            // Inverts the seed formula from atlas(). For example, variant 2 gives sd = 6054 + 262,
            // and (6316 - 6054) / 131 = 2.
            int var = (sd - S_PLATE * 1009) / 131;
            for (int i = 0; i < n; i++) {
                // The outer rim is bright on the top row and left column and dark on the bottom
                // row and right column.
                v[i] = 1.0f; v[i * n] = 1.0f; v[(n - 1) * n + i] = 0.5f; v[i * n + n - 1] = 0.5f;
            }
            for (int i = 2; i < n - 2; i++) {
                // The inner frame at inset 2 is lit the opposite way (dark top/left, bright
                // bottom/right), so it reads as a sunken border inside the raised rim.
                v[i * n + 2] = 0.6f; v[2 * n + i] = 0.6f; v[i * n + n - 3] = 0.95f; v[(n - 3) * n + i] = 0.95f;
                if (var == 1) { // a raised bar across the middle
                    v[8 * n + i] = 0.52f; v[9 * n + i] = 0.98f;
                } else if (var == 2 && i > 3 && i < n - 4) { // grille rows
                    // Variant 2 draws grille lines on rows 5, 7, 9 and 11, across columns 4..11.
                    for (int y = 5; y < n - 4; y += 2) v[y * n + i] = 0.5f;
                }
            }
            for (int k = 0; k < 4; k++) { // rivet + its shadow in each corner
                // Rivets sit at (4,4), (11,4), (4,11) and (11,11), each with a dark pixel
                // diagonally below and to the right.
                int x = (k & 1) == 0 ? 4 : n - 5, y = (k & 2) == 0 ? 4 : n - 5;
                v[y * n + x] = 1.0f; v[(y + 1) * n + x + 1] = 0.48f;
            }
        }
        // bevel for the surface tiles: brighten top/left, darken bottom/right
        if (kind == S_ROCK || kind == S_MOSS || kind == S_SPORE || kind == S_CELL) {
            for (int i = 0; i < n; i++) {
                // Runs after all other painting. The top and left edges are capped at 1; pixel
                // (0,0) is brightened twice, as both the top and the left edge.
                v[i] = Math.min(1f, v[i] * 1.18f); v[i * n] = Math.min(1f, v[i * n] * 1.18f); // top, left
                v[(n - 1) * n + i] *= 0.7f; v[i * n + n - 1] *= 0.7f;                          // bottom, right
            }
        }
    }

    /** Receives every quad in camera space; {@code mode} is SOLID, ADD or OVER. */
    public interface Canvas {
        /**
         * Vertices arrive as produced by cam(): x right, y up, z depth ahead of the camera.
         * Colours are ARGB ints, and the mode tells the canvas how to blend.
         */
        void quad(int mode, float x0, float y0, float z0, int c0,
                            float x1, float y1, float z1, int c1,
                            float x2, float y2, float z2, int c2,
                            float x3, float y3, float z3, int c3);
        /** Selects the atlas tile for the following quads; tile 0 is plain white. */
        default void tile(int index) {}
    }

    // ===== scene =====
    public static final int SOLID = 0, ADD = 1, OVER = 2;
    public static final float NEAR = 0.05f, FAR_CLIP = 400f;
    private static final float TWO_PI = (float) (Math.PI * 2.0), RADIUS = 7f, RING = 3.5f;
    /**
     * Band ids index every per-band table below, each of which has eight entries.
     */
    public static final int CORE = 0, IRIS = 1, JUNGLE = 2, SHARDS = 3, HYPER = 4, AMBER = 5, VOID = 6, ARRIVAL = 7;
    private static final int ZONES = 8;
    // Stage end fractions: SHORT applies to short trips, FULL to long ones,
    // blended as the trip length goes from 8 to 14.
    private static final float[] SHARE_FULL = { 0.09f, 0.04f, 0.24f, 0.15f, 0.22f, 0.165f, 0.095f };
    /**
     * Share of the road for stages 0..6; the running totals are the stage ends. Each of the two
     * tables sums to 1.
     */
    private static final float[] SHARE_SHORT = { 0.07f, 0.06f, 0.22f, 0.15f, 0.2f, 0.17f, 0.13f };
    /**
     * Relative pace per stage. layout() integrates it and rescales the result, so only the ratios
     * matter: the hyper stage (2.8) covers ground about 9 times faster than the core (0.3).
     */
    private static final float[] PACE = { 0.3f, 0.8f, 1.0f, 1.4f, 2.8f, 1.2f, 0.6f }; // relative travel speed per stage

    // per-band palettes and tuning
    private static final int[] FOG = { 0x03143E, 0x86A828, 0x07171A, 0x050E28, 0x040A24, 0xE08628, 0x060408, 0x0A0710 };
    /**
     * Per-band wall colours from dark to light. Index 0 is also the dark target for shading, and
     * index 2 is the base for lit blends.
     */
    private static final int[][] WALL = { { 0x020A26, 0x06204E, 0x0E3C8A }, { 0x0C2E3C, 0x2E7A2E, 0xA8C434 },
        { 0x091412, 0x15302A, 0x2C4A36 }, { 0x081A3A, 0x163A70, 0x4A80C0 }, { 0x070E30, 0x142868, 0x4A76CC },
        { 0x1C0904, 0x381408, 0x5C260C }, { 0x120E0B, 0x241C16, 0x3C2E24 }, { 0x140E26, 0x2A1E4A, 0x4A3870 } };
    /**
     * Depth at which box fog starts in each band; fogZ() reads it together with FOG_END.
     */
    private static final float[] FOG_NEAR = { 10, 9, 7, 10, 14, 3, 14, 14 };
    // Per-band fog reach as a fraction of the draw distance (see fogZ).
    private static final float[] FOG_END = { .72f, .8f, .62f, .74f, .85f, .4f, .85f, .85f };
    /**
     * How strongly unlit boxes darken toward the band's dark colour when they are within 2..16
     * units of the camera.
     */
    private static final float[] SIL = { 0.45f, 0.3f, 0.65f, 0.4f, 0.3f, 0.85f, 0.35f, 0.35f };
    /**
     * How far unlit faces are pulled toward the band's dark wall colour before shading.
     */
    private static final float[] DULL = { 0.3f, 0.1f, 0.45f, 0.2f, 0.15f, 0.72f, 0.25f, 0.3f };
    /**
     * Per-band highlight colour for rim light, lit blocks, blooms, portals and the plug.
     */
    private static final int[] GLOW = { 0xC4E8FF, 0xF4FFAE, 0xDCF4E8, 0xDFF2FF, 0xFFFFFF, 0xFFD88A, 0xFF8A2A, 0xFFC890 };
    private static final int[] MOTE = { 0xBEE4FF, 0xEFFFC0, 0xE8F6D8, 0xE6F6FF, 0xFFFFFF, 0xFFE2A8, 0xFFB070, 0xE6D8FF };
    private static final int[][] NEB = { { 0x1E66D0, 0x8FD8FF }, { 0x5EB02E, 0xF0F060 }, { 0x3A7A5A, 0xC8762E },
        { 0x2A62A8, 0x8A6AE0 }, { 0x5E8EE6, 0xE8F4FF }, { 0xD26C1E, 0xFFD890 }, { 0x5A2A12, 0x2A4AC8 }, { 0x6A4E9A, 0xFFB070 } };
    /**
     * Per-band strength of nebulae, stars, galaxies and bolts.
     */
    private static final float[] COSMIC = { 0.7f, 0.3f, 0.3f, 0.8f, 0.5f, 0.9f, 1.0f, 0.8f };
    private static final int[] STAR = { 0xFFFFFF, 0xAFD8FF, 0xFFE2C8, 0xE0C8FF };
    /**
     * One flash colour and strength per stage boundary. The last strength is 0, so crossing the
     * road's end gives no flash.
     */
    private static final int[] FLASH = { 0xE8FFB0, 0xF4FFD0, 0xC8E8FF, 0xFFFFFF, 0xFFE6B0, 0xFF9A40, 0xFFFFFF };
    private static final float[] FLASH_K = { 0.35f, 0.55f, 0.3f, 0.85f, 0.8f, 0.35f, 0f };
    private static final int[] VINE = { 0x5A3C1E, 0x7A4A1E, 0x2E4A34, 0x1E3A2C, 0x3E2C18, 0x6A5C34, 0x1E5250 };
    private static final int[] FIBRE = { 0x1E0A04, 0x3A1408, 0x52200A, 0x2A0E0A, 0x441A10, 0x6A2C0C };
    private static final int[] IRIS_BAND = { 0x0E2A5E, 0x0F5A5E, 0x1E7A3A, 0x5EA82A, 0xB0CC30, 0xF0EE5A };

    /**
     * Road length in world units. It differs from the trip length in seconds that run() receives
     * as its own length parameter.
     */
    private float length;
    /**
     * t is time in seconds; alpha is the global fade used in the tail; speed is in world units per
     * second; dir is +1 forward or -1 backward; tanHalf is the tangent of half the vertical field
     * of view.
     */
    private float t, alpha = 1f, speed, dir = 1f, tanHalf;
    /**
     * Camera position and its right/up/forward basis, written by camera() and read by cam() and
     * box().
     */
    private float px, py, pz, rx, ry, rz, ux, uy, uz, fx, fy, fz;
    /**
     * Output of cam(). Every call overwrites it, so callers copy the values before calling cam()
     * again.
     */
    private final float[] o = new float[3];
    /**
     * The eight view-space corners of the box being drawn, three floats each, indexed by the
     * corner bits used in FACES.
     */
    private final float[] cs = new float[24];
    /**
     * m is the shared model matrix that callers fill before box() or ring(); m2 receives the box
     * axes in view space.
     */
    private final float[] m = new float[9], m2 = new float[9];
    /**
     * ends holds stage end fractions of progress; bound holds the same ends as road distances,
     * ascending, with the last one equal to the road length.
     */
    private final float[] ends = new float[7], bound = new float[7];
    /**
     * Cumulative road distance at TAB + 1 evenly spaced progress values.
     */
    private final float[] zTab = new float[TAB + 1];
    private static final int TAB = 256;
    private float zScale;
    private final Canvas c;
    /**
     * low lowers counts and detail everywhere; far is the draw distance, 80 units in low mode and
     * 112 otherwise.
     */
    private final float aspect; private final boolean low; private final float far;

    private CrossingDive(Canvas c, float aspect, boolean low) {
        this.c = c; this.aspect = aspect; this.low = low;
        this.far = low ? 80f : 112f;
    }

    /**
     * Blends the short and full share tables by a smoothstep of trip length over 8..14 seconds and
     * accumulates them into ends. For example, length 11 gives u = 0.5 and a first end of 0.07 +
     * 0.02 * 0.5 = 0.08.
     */
    private static void shares(float length, float[] ends) {
        float u = smooth(8f, 14f, length);
        float acc = 0;
        for (int i = 0; i < ends.length; i++) {
            acc += SHARE_SHORT[i] + (SHARE_FULL[i] - SHARE_SHORT[i]) * u;
            ends[i] = acc;
        }
        // Pins the last end to exactly 1 so float sums cannot leave a gap before the road's end.
        ends[ends.length - 1] = 1f;
    }

    /**
     * Returns the first stage whose end lies above p. For length 8 the ends are .07, .13, .35,
     * .50, .70, .87, 1, so p = 0.4 gives stage 3; any p >= 1 gives 6.
     */
    public static int stageAt(float p, float len) {
        float[] ends = new float[7]; shares(len, ends);
        for (int i = 0; i < ends.length; i++) if (p < ends[i]) return i;
        return 6;
    }

    /** Builds the road's progress->distance table from the per-stage pace,
     *  scaled so the whole road is {@code min(1400, 300 + 30 * length)} long. */
    private void layout(float length) {
        // Road length grows 30 units per second of trip from a base of 300. For example, 10 s
        // gives 600, and 40 s would give 1500 but is capped at 1400.
        this.length = Math.min(1400f, 300f + length * 30f);
        float[] ends = this.ends; shares(length, ends);
        zTab[0] = 0;
        // Each 1/256 slice advances by the pace at its midpoint, so zTab is an unnormalised
        // integral of pace over progress.
        for (int i = 1; i <= TAB; i++) zTab[i] = zTab[i - 1] + paceAt((i - 0.5f) / TAB);
        // The scale that stretches the integral to the road length; speedAt() reuses it.
        zScale = this.length / zTab[TAB];
        for (int i = 1; i <= TAB; i++) zTab[i] *= zScale;
        // Converts each stage end from progress to distance. The last bound is set exactly, since
        // the table interpolation need not land on it.
        for (int i = 0; i < bound.length; i++) bound[i] = zOf(ends[i]);
        bound[bound.length - 1] = this.length;
    }

    /**
     * Finds the stage containing p, then ramps linearly across a 0.02 window on each side of every
     * stage end. For example, with ends[0] = 0.07, p = 0.06 gives 0.3 + 0.5 * 0.25 = 0.425, and p
     * = 0.07 gives 0.55 from either side.
     */
    private float paceAt(float p) {
        int i = 0;
        while (i < ends.length - 1 && p >= ends[i]) i++;
        float v = PACE[i];
        final float e = 0.02f; // smooth the boundaries — a window, not a step
        if (i > 0 && p - ends[i - 1] < e) v = PACE[i - 1] + (PACE[i] - PACE[i - 1]) * (0.5f + 0.5f * (p - ends[i - 1]) / e);
        else if (i < ends.length - 1 && ends[i] - p < e) v = PACE[i] + (PACE[i + 1] - PACE[i]) * (0.5f - 0.5f * (ends[i] - p) / e);
        return v;
    }

    /** Progress fraction -> distance along the tube (table lookup). */
    private float zOf(float p) {
        // Maps progress to a fractional table index, clamped to 0..1; the min keeps i + 1 within
        // the table.
        float x = clamp(p, 0f, 1f) * TAB;
        int i = Math.min(TAB - 1, (int) x);
        // Linear interpolation between samples. For example, p = 1 gives i = 255 with fraction 1,
        // so the result is zTab[256], the full road length.
        return zTab[i] + (zTab[i + 1] - zTab[i]) * (x - i);
    }
    private float speedAt(float p, float length) {
        // The table slope is pace * zScale * TAB units per unit of progress. Dividing by the trip
        // length converts it to units per second, since progress is t / length.
        return paceAt(clamp(p, 0f, 0.9999f)) * zScale * TAB / length;
    }

    /**
     * kind selects the flight direction (2 flies backwards), t is seconds since the start, len is
     * the trip length and tailLen the tail duration in seconds. Returns the vertical field of view
     * in degrees that was used.
     */
    public static float draw(Canvas canvas, float aspect, int kind, float t, float len, float tailLen, boolean low) {
        CrossingDive s = new CrossingDive(canvas, aspect, low);
        s.t = t; s.layout(len);
        return s.run(kind, len, tailLen);
    }

    /**
     * stage is draw()'s kind and pixelSec the tail duration; length here is trip seconds, not the
     * road length field.
     */
    private float run(int stage, float length, float pixelSec) {
        // u is trip progress 0..1 and over is the time spent in the tail, zero until t passes
        // length.
        float u = clamp(t / length, 0f, 1f), p;
        float over = Math.max(0f, t - length);
        dir = stage == 2 ? -1f : 1f; // kind 2 flies the road backwards
        float z;
        if (over > 0f) { // the tail after the trip: decelerate and fade out
            // Falls linearly from 1 at the end of the trip to 0 after pixelSec seconds.
            float fade = 1f - clamp(over / pixelSec, 0f, 1f);
            if (stage == 2) { // the backwards trip ends in a white fade
                // The backwards trip draws nothing in its tail except a white overlay that fades,
                // with a fixed 70 degree view.
                tanHalf = tan(70f);
                over(0xFFFFFF, fade * fade);
                return 70f;
            }
            // The tail starts at 80% of the speed at the road's end.
            float v1 = speedAt(1f, length) * 0.8f;
            alpha = fade; p = 1f;
            // The integral of a speed falling linearly from v1 to 0 over pixelSec. For example,
            // pixelSec 2 and over 1 give z = road length + 0.75 * v1.
            z = this.length + v1 * (over - over * over / (2f * pixelSec));
            speed = v1 * fade;
        } else {
            // The backwards trip runs progress from 1 down to 0, so it starts at the road's end.
            p = stage == 2 ? 1f - u : u;
            z = zOf(p);
            speed = speedAt(p, length);
        }
        // Normalised speed: 0 when still, reaching 1 at 100 units per second. It drives field of
        // view, shake and speed lines.
        float sn = clamp(speed / 100f, 0f, 1f);
        // the field of view widens with speed
        float fov = 72f + 30f * smooth(0f, 1f, sn);
        tanHalf = tan(fov);
        camera(z, sn);
        // The plug is drawn only during the trip, so the tail fades toward the wash colour with no
        // opaque backdrop from it.
        if (over <= 0f) plug(z);
        // Generators cover depths from 5 units behind the camera to the draw distance ahead, along
        // the travel direction. lo and hi order them so backward flight scans the same way.
        float near = z - dir * 5f, far = z + dir * this.far;
        float lo = Math.min(near, far), hi = Math.max(near, far);

        walls(lo, hi);
        iris(lo, hi);
        if (over <= 0f) curtain(z);
        things(lo, hi);
        // A skin assignment applies to every later box until the next one, so it must come before
        // the generators it serves. things() and rocks() set skins themselves, and rocks() leaves
        // S_FACET, which the S_PLATE line below replaces before the gates.
        skin = S_BARK;
        strands(lo, hi);
        skin = S_FACET;
        shards(lo, hi);
        rocks(lo, hi);
        skin = S_PLATE;
        gates(lo, hi);
        girders(lo, hi);
        portals(lo, hi);
        skin = S_BARK;
        membranes(lo, hi);
        // -1 sends later boxes back to their band's own ZONE_SKIN.
        skin = -1;
        motes(lo, hi);
        nebulae(lo, hi);
        stars(lo, hi);
        galaxies(lo, hi);
        shafts(lo, hi);
        streaks(lo, hi);
        cracks(lo, hi);
        // bolts() and beacon() place effects relative to the camera's road distance, not to a
        // world grid.
        bolts(z);
        if (over <= 0f) beacon(z);

        // Lens effects come after all world geometry because they are screen overlays.
        lens(z, sn);
        for (int k = 0; k < bound.length; k++) // zone-boundary flash as we cross it
            if (over <= 0f) {
                // Distance to each boundary in units of max(1, speed * 0.13). For example, at 40
                // units/s the flash lasts while the camera is within 5.2 units, peaking at the
                // crossing and falling off quadratically.
                float d = Math.abs(z - bound[k]) / Math.max(1f, speed * 0.13f);
                if (d < 1f && FLASH_K[k] > 0f) over(FLASH[k], FLASH_K[k] * (1f - d) * (1f - d));
            }

        // full-frame washes, last
        if (over > 0f) over(0xFFF4E6, (float) Math.pow(alpha, 1.5));
        else {
            // Starts the white ease at 1 - min(0.055, 0.9 / length) of progress. For example, a 10
            // s trip starts it at p = 0.945 and a 30 s trip at 0.97.
            over(0xFFF4E6, smooth(1f - Math.min(0.055f, 0.9f / length), 1f, p)); // destination eases to white
            // The backwards trip also fades to pure white over the last min(0.1, 0.5 / length) of
            // elapsed progress, with the strength squared.
            if (stage == 2) over(0xFFFFFF, sq(smooth(1f - Math.min(0.1f, 0.5f / length), 1f, u)));
            // The first 0.22 s fade in from full white.
            over(0xFFFFFF, 1f - clamp(t / 0.22f, 0f, 1f)); // fade in from white
        }
        return fov;
    }

    // ---------- camera ----------
    private static float centreX(float z) { // the tunnel's winding centreline
        // Two sines of different periods wind the centreline up to 7.5 units in x; centreY below
        // wanders up to 6 units in y. Every feature is placed as an offset from these curves.
        return 5f * (float) Math.sin(z / 38f) + 2.5f * (float) Math.sin(z / 17f + 1f);
    }
    private static float centreY(float z) {
        return 4f * (float) Math.cos(z / 31f) + 2f * (float) Math.sin(z / 13f);
    }

    /**
     * The camera sits on the centreline plus a slow sway and a speed-scaled shake. It looks at the
     * centreline 9 units ahead along the direction of travel.
     */
    private void camera(float z, float sn) {
        final float e = 0.5f;
        float ahead = z + dir * 9f;
        px = centreX(z) + 0.35f * (float) Math.sin(t * 1.7f) + 0.05f * sn * noise(t * 23f);
        py = centreY(z) + 0.3f * (float) Math.cos(t * 1.3f) + 0.05f * sn * noise(t * 19f + 40f);
        pz = z;
        float tx = centreX(ahead) - px, ty = centreY(ahead) - py, tz = ahead - z;
        float tl = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        // tz is always ±9, so tl is never zero.
        fx = tx / tl; fy = ty / tl; fz = tz / tl;
        // Side axis: horizontal and perpendicular to the forward direction's xz projection. It
        // cannot be zero, because fz stays away from zero with tz fixed at ±9.
        float sx = fz, sz = -fx, sl = (float) Math.sqrt(sx * sx + sz * sz);
        sx /= sl; sz /= sl;
        // Up = forward × side, completing a right-handed basis before roll.
        float sy2 = fy * sz, uxx = fz * sx - fx * sz, uzz = -fy * sx;
        // bank into the centreline's sideways curvature
        float bk = (centreX(z + e) - centreX(z - e)) / (2f * e);
        float bank = bk * dir;
        // Roll sums a slow wobble, half the bank, a speed-scaled shake and a steady spin of 0.1
        // rad per second in the travel direction. For example, at t = 10 s the spin alone
        // contributes 1 rad.
        float roll = 0.16f * (float) Math.sin(t * 1.1f + 0.6f) + 0.5f * bank
            + 0.022f * sn * noise(t * 31f + 9f) + dir * 0.1f * t;
        float cr = (float) Math.cos(roll), sr = (float) Math.sin(roll);
        // Rotates side and up about forward by the roll angle. Because side has no y part, several
        // products drop out.
        rx = sx * cr + sy2 * sr; ry = uxx * sr; rz = sz * cr + uzz * sr;
        ux = sy2 * cr - sx * sr; uy = uxx * cr; uz = uzz * cr - sz * sr;
    }

    /**
     * Projects a world point onto the camera basis: o[0] right, o[1] up, o[2] depth, which is
     * positive in front of the camera.
     */
    private void cam(float x, float y, float z) {
        float dx = x - px, dy = y - py, dz = z - pz;
        o[0] = dx * rx + dy * ry + dz * rz;
        o[1] = dx * ux + dy * uy + dz * uz;
        o[2] = dx * fx + dy * fy + dz * fz;
    }

    // ---------- the bands ----------
    private int zoneAt(float z) {
        // bound is ascending, so the first bound above z names the band. Negative z gives CORE; z
        // at or past the road end gives ARRIVAL.
        for (int k = 0; k < bound.length; k++) if (z < bound[k]) return k;
        return ARRIVAL;
    }

    /** Band of a feature at z, with its border jittered by a seeded salt so
     *  neighbouring bands interleave a little. */
    private int zoneOf(float z, float h) {
        // Shifts the lookup by up to ±4.5 units. For example, a salt of 1 reads the band 4.5 units
        // further on, so features near a border mix both bands.
        return zoneAt(z + (h - 0.5f) * 9f);
    }

    // ---------- the far plug ----------
    // An opaque fog card past the draw distance, a glow at the vanishing point,
    // and stepped discs blending from the band's fog toward its glow.
    private static final float[] PLUG_K = { 1f, 1f, 0.6f, 0.8f, 1f, 1f, 0.22f, 0.5f };
    /**
     * Closes the view past the draw distance. An opaque card 40 units beyond it fills the
     * background, and stepped discs and glows mark the vanishing point in the colours of the band
     * there.
     */
    private void plug(float z) {
        float z0 = z + dir * this.far;
        int zone = zoneAt(z0);
        int fog = FOG[zone], glow = GLOW[zone];
        // The card is built directly in camera space at depth d, 1.3 times the half-height of the
        // view there, and widened by the aspect ratio.
        float d = this.far + 40f, hh = d * tanHalf * 1.3f, hw = hh * Math.max(1f, aspect);
        c.quad(0, -hw, -hh, d, op(fog), hw, -hh, d, op(fog), hw, hh, d, op(fog), -hw, hh, d, op(fog));
        float[] k = { 0.1f, 0.24f, 0.42f, 0.66f, 0.92f };
        boolean haze = zone == AMBER || zone == IRIS; // these bands get wider discs
        float[] r = haze ? new float[] { 26f, 17f, 10.5f, 6f, 2.8f } : new float[] { 11f, 7f, 4.4f, 2.6f, 1.3f };
        cam(centreX(z0), centreY(z0), z0);
        // Glows only when the vanishing point is at least 4 units ahead and the band's PLUG_K is
        // above 0.3, which excludes VOID (0.22).
        if (o[2] > 4f && PLUG_K[zone] > 0.3f) {
            float hk = PLUG_K[zone] * alpha;
            glowRot(o[0], o[1], o[2], 46f, t * 0.04f, mix(WALL[zone][2], glow, 0.35f), 0.34f * hk);
            glowRot(o[0], o[1], o[2], 22f, 0.7f - t * 0.06f, mix(WALL[zone][2], glow, 0.7f), 0.4f * hk);
            glowRot(o[0], o[1], o[2], 9f, 0.3f + t * 0.09f, glow, 0.5f * hk);
        }
        for (int i = 0; i < k.length; i++) {
            // Discs sit 12, 10, 8, 6 and 4 units beyond z0. The nearest one is the smallest and
            // leans furthest toward the glow colour, and neighbours turn in opposite directions.
            float zz = z0 + dir * (12f - i * 2f);
            float rot = i * 0.5f + t * 0.25f * (i % 2 == 0 ? 1 : -1);
            float ccx = centreX(zz), ccy = centreY(zz);
            // The blend toward glow is k[i] scaled by the band's strength. For example, VOID's
            // 0.22 keeps its innermost disc only 20% glow.
            int col = op(mix(fog, glow, k[i] * PLUG_K[zone]));
            float ca = (float) Math.cos(rot) * r[i], sa = (float) Math.sin(rot) * r[i];
            quadW(0, ccx + ca, ccy + sa, zz, ccx - sa, ccy + ca, zz, ccx - ca, ccy - sa, zz, ccx + sa, ccy - ca, zz, col, col);
        }
    }

    // ---------- the walls ----------
    private static final float[] WALL_KEEP = { 0.55f, 1f, 1f, 0.32f, 0.34f, 1f, 0f, 0f }; // fraction of wall chunks kept per band
    private static final float GATE = 24f; // spacing of the gate slots

    /**
     * Lays tunnel rings every ringGap units, each a ring of n chunks around the centreline. The
     * chunk id comes from ring and slot, so each chunk keeps its shape frame to frame.
     */
    private void walls(float lo, float hi) {
        // Tunnel rings every ringGap blocks, each a ring of chunks around the
        // centreline; the twist per ring keeps the pattern from repeating.
        int n = low ? 9 : 18;
        float ringGap = low ? 3.5f : 2.4f;
        // Ring i is centred at (i + 0.5) * ringGap; the indices cover [lo, hi].
        int i0 = (int) Math.floor(lo / ringGap), i1 = (int) Math.ceil(hi / ringGap);
        for (int i = i0; i <= i1; i++) {
            float z = (i + 0.5f) * ringGap, ccx = centreX(z), ccy = centreY(z), twist = i * 0.09f;
            for (int k = 0; k < n; k++) {
                // Adding different offsets to id gives independent hash streams for size, band,
                // keep and detail.
                int id = i * 131 + k * 7;
                float h = hash(id), h2 = hash(id + 77777);
                int zone = zoneOf(z, hash(id + 5150));
                // Keeps a band's fraction of chunks. For example, SHARDS keeps about 32%, while
                // VOID and ARRIVAL keep none.
                if (hash(id + 9090) >= WALL_KEEP[zone]) continue;
                // About 10% of chunks jut 0.6..1.8 units; the rest jut at most 0.4.
                float jut = h < 0.1f ? 0.6f + h2 * 1.2f : h2 * 0.4f, ang = twist + k * TWO_PI / n;
                float rad = 7.9f - jut * 0.5f; // jutting chunks reach further in
                float thick = 0.5f + jut * 0.5f;
                float ca = (float) Math.cos(ang), sa = (float) Math.sin(ang);
                float wide = (24.818583f / n) * (0.62f + 0.42f * hash(id + 31)); // about half a chord of the 7.9 ring
                float deep = ringGap * (0.3f + 0.2f * hash(id + 32));
                // floorMod(k + i, 6) shifts by one slot per ring, so lit chunks form diagonal
                // stripes around the tunnel.
                boolean lit = Math.floorMod(k + i, 6) == 0; // regularly spaced lit chunks
                // Unlit chunks take the dark colour about 45% of the time, mid 35% and light 20%.
                int col = lit ? mix(WALL[zone][2], GLOW[zone], 0.55f)
                    : WALL[zone][h2 < 0.45f ? 0 : (h2 < 0.8f ? 1 : 2)];
                if (zone == IRIS) { // banded colours, every third band lit
                    int band = Math.floorMod(k + i, 3);
                    col = IRIS_BAND[band]; lit = band == 2;
                } else if (zone == HYPER) { // chunks stretched along the travel axis
                    deep *= 1.8f + 2.4f * h2; thick *= 0.6f; wide *= 0.7f;
                }
                // Local x points radially outward, y along the ring and z along the road, so
                // thick, wide and deep below are radial, tangential and axial half-sizes.
                m[0] = ca; m[1] = sa; m[2] = 0; m[3] = -sa; m[4] = ca; m[5] = 0; m[6] = 0; m[7] = 0; m[8] = 1;
                float bx = ccx + ca * rad, by = ccy + sa * rad;
                // Passing the ring's z as the fog/band position means the whole chunk shades with
                // one band.
                box(bx, by, z, m, 0, 0, 0, thick, wide, deep, col, lit, z);
                if (zone == AMBER) {
                    // some chunks carry a thin glowing plate on their inner face
                    if (h2 > 0.62f) box(bx, by, z, m, -thick - 0.03f, 0, 0, 0.05f, wide * 0.42f, deep * 0.42f,
                        mix(0xE07A22, GLOW[AMBER], h2), true, z);
                } else {
                    // surface detail: a sunken panel or a small lit stud
                    if (!low) {
                        float h3 = hash(id + 4242);
                        // About 42% of chunks get a sunken panel 0.12 units inward, shifted along
                        // the road by (h3 - 0.21) * 5, which is within ±1.05.
                        if (h3 < 0.42f)
                            box(bx, by, z, m, -0.12f, 0, (h3 - 0.21f) * 5f, thick, wide * (0.55f + h3), 0.22f,
                                lit ? col : WALL[zone][h2 < 0.45f ? 1 : 2], lit, z);
                        else if (h3 > 0.8f && !lit)
                            box(bx, by, z, m, -thick - 0.04f, (h3 - 0.9f) * wide * 6f, (h2 - 0.5f) * 2f,
                                0.07f, 0.14f + 0.5f * (h3 - 0.8f), 0.14f, mix(GLOW[zone], WALL[zone][2], 0.25f), true, z);
                    }
                }
            }
        }
    }

    // ---------- concentric circles ----------
    // Nested bands in the iris stage, each dashed into arcs and counter-rotating.
    private void iris(float lo, float hi) {
        // Builds the iris band from rings of arc dashes around the centreline, sliced every gap
        // units.
        float gap = low ? 3.2f : 2.2f;
        int n = low ? 7 : 10; // arc dashes per ring
        float[] radii = { 6.5f, 5.4f, 4.4f, 3.5f, 2.75f };
        // The slice range is clipped to the iris band with a 2-unit margin; the check below then
        // keeps only slices whose centre lies inside the band.
        int j0 = (int) Math.floor(Math.max(lo, bound[0] - 2f) / gap);
        int j1 = (int) Math.ceil(Math.min(hi, bound[1] + 2f) / gap);
        for (int j = j0; j <= j1; j++) {
            float z = (j + 0.5f) * gap;
            if (z < bound[0] || z > bound[1]) continue;
            float ccx = centreX(z), ccy = centreY(z);
            for (int tier = 0; tier < radii.length; tier++) {
                // A slice draws only the tiers whose parity matches its index, so consecutive
                // slices alternate ring sets.
                if (Math.floorMod(j + tier, 2) != 0) continue; // alternate rings per slice
                float r = radii[tier];
                // Even tiers turn at 0.9 rad/s and odd tiers at -0.585 rad/s; the z term twists
                // the pattern along the band.
                float swirl = t * 0.9f * (tier % 2 == 0 ? 1 : -0.65f) + z * 0.21f + tier * 0.4f;
                // Half-length of each dash is 78% of half its share of the circumference. For
                // example, r = 6.5 and n = 10 give 2.04 * 0.78 = 1.59.
                float tang = (float) Math.PI * r / n * 0.78f, th = 0.5f;
                for (int k = 0; k < n; k++) {
                    int id = j * 211 + tier * 37 + k;
                    rotZ(m, swirl + k * TWO_PI / n);
                    // 30% of dashes step one colour brighter, so tier 4 can reach IRIS_BAND[5].
                    int col = IRIS_BAND[tier + (hash(id) < 0.3f ? 1 : 0)];
                    // The two innermost tiers are always lit, and about 20% of the others.
                    box(ccx, ccy, z, m, r, 0, 0, th, tang, 0.3f, col, tier >= 3 || hash(id + 1) < 0.2f, z);
                }
            }
        }
    }

    // ---------- things that float in the space between the walls ----------

    private void things(float lo, float hi) {
        // Scatters small objects through 2-unit cells between the walls, chosen and coloured by
        // band.
        float cell = 2f;
        int i0 = (int) Math.floor(lo / cell), i1 = (int) Math.ceil(hi / cell);
        for (int i = i0; i <= i1; i++) {
            // Outside low mode floor(hash * 2.4) gives 0, 1 or 2 objects, with 2 when the hash is
            // at least about 0.834; low mode gives one object about 45% of the time.
            int n = low ? (hash(i * 31 + 3) < 0.45f ? 1 : 0) : (int) (hash(i * 31 + 3) * 2.4f);
            if (!low && zoneAt((i + 0.5f) * cell) == HYPER) n++;
            for (int j = 0; j < n; j++) {
                int id = i * 919 + j * 53;
                float z = (i + hash(id + 1)) * cell;
                // Skips objects within 2.5 units of a gate, or 4 units of the lens gate.
                if (gateNear(z, 2.5f)) continue; // keep gates clear
                int zone = zoneOf(z, hash(id + 2));
                float pick = hash(id + 11);
                // && binds before ||, so IRIS skips every object while VOID skips only those with
                // pick above 0.16.
                if (zone == IRIS || zone == VOID && pick > 0.16f) continue;
                // The surviving VOID objects, and a share of HYPER, SHARDS and CORE, become
                // atom-like ornaments with the spore skin.
                if (zone == VOID || zone == HYPER && pick < 0.55f
                        || zone == SHARDS && pick < 0.22f || zone == CORE && pick < 0.12f) {
                    skin = S_SPORE;
                    atomic(zone, id, z, pick);
                    skin = -1;
                    continue;
                }
                // The kind indexes thing()'s cases and THING_SKIN. Of the bands that reach this
                // line only ARRIVAL falls through to 7, the rods.
                int kind = zone == CORE ? 8 : zone == JUNGLE ? (pick < 0.4f ? 0 : pick < 0.72f ? 1 : 3)
                    : zone == SHARDS ? 2 : zone == HYPER ? 6
                        : zone == AMBER ? (pick < 0.62f ? 9 : 4)
                        : 7;
                // A seeded angle around the centreline, drifting at up to ±0.075 rad/s.
                float ang = hash(id + 3) * TWO_PI + t * 0.15f * (hash(id + 4) - 0.5f);
                // Large kinds keep further from the centreline: 4 for clouds, 2.9 for the slab
                // crosses, 2.4 for the rest; all reach out to 5.8.
                float in = kind == 6 ? 4f : (kind == 1 || kind == 9 ? 2.9f : 2.4f),
                    rad = in + hash(id + 5) * (5.8f - in);
                float s = 0.4f + hash(id + 6) * 0.55f;
                float x = centreX(z) + (float) Math.cos(ang) * rad, y = centreY(z) + (float) Math.sin(ang) * rad;
                // Sets m to a seeded yaw and pitch, each spinning over time; every box of the
                // object shares it.
                rot(m, hash(id + 7) * TWO_PI + t * (0.6f + hash(id + 8)), hash(id + 9) * TWO_PI + t * (0.4f + hash(id + 10)));
                skin = THING_SKIN[kind];
                thing(kind, id, x, y, z, s);
                skin = -1;
            }
        }
    }

    /**
     * Draws one object as boxes offset from its centre along m's axes, all sizes scaled by s.
     */
    private void thing(int kind, int id, float x, float y, float z, float s) {
        switch (kind) {
            case 0: { // jack: a cube with bars along each axis, plus corner studs
                box(x, y, z, m, 0, 0, 0, 0.45f * s, 0.45f * s, 0.45f * s, 0x6E6A32, false, z);
                for (int a = 0; a < 3; a++) {
                    // a picks the axis: a bar of half-length 0.36s is placed at +0.8s and -0.8s
                    // along that axis, thin on the other two.
                    float lx = a == 0 ? 0.8f * s : 0, ly = a == 1 ? 0.8f * s : 0, lz = a == 2 ? 0.8f * s : 0;
                    float hx = a == 0 ? 0.36f * s : 0.07f * s, hy = a == 1 ? 0.36f * s : 0.07f * s, hz = a == 2 ? 0.36f * s : 0.07f * s;
                    box(x, y, z, m, lx, ly, lz, hx, hy, hz, 0xF0D8A0, false, z);
                    box(x, y, z, m, -lx, -ly, -lz, hx, hy, hz, 0xF0D8A0, false, z);
                }
                if (!low)
                    for (int k = 0; k < 8; k++) {
                        float q = 0.42f * s;
                        // The k bits choose the sign on each axis, putting a stud at each of the
                        // cube's eight corners.
                        box(x, y, z, m, (k & 1) == 0 ? q : -q, (k & 2) == 0 ? q : -q, (k & 4) == 0 ? q : -q,
                            0.15f * s, 0.15f * s, 0.15f * s, 0x9C9448, false, z);
                    }
                break; }
            case 1: case 9: { // three crossed slabs with a lit corner gem; the amber one glows
                // Three boxes each elongated along a different axis form the cross, and the gem
                // sits on the (+,+,+) diagonal.
                float b = 0.7f * s;
                boolean amber = kind == 9;
                box(x, y, z, m, 0, 0, 0, b * 1.3f, b * 0.85f, b * 0.85f, amber ? 0x6A1E08 : 0x3A1A10, false, z);
                box(x, y, z, m, 0, 0, 0, b * 0.85f, b * 1.3f, b * 0.85f, amber ? 0xA84412 : 0x6B3A24, false, z);
                box(x, y, z, m, 0, 0, 0, b * 0.85f, b * 0.85f, b * 1.3f, amber ? 0xD26C1E : 0x8C4A2E, false, z);
                box(x, y, z, m, b * 0.9f, b * 0.9f, b * 0.9f, b * 0.3f, b * 0.3f, b * 0.3f, amber ? 0xFFD88A : 0x5FD9CC, true, z);
                if (amber && !low) {
                    box(x, y, z, m, -b * 0.9f, b * 0.8f, -b * 0.9f, b * 0.24f, b * 0.24f, b * 0.24f, 0xC85A6A, true, z);
                    soft(x, y, z, b * 1.8f, 0xFFB050, 0.4f);
                }
                break; }
            case 2: // a bar with a crossbar and two beads, sometimes glowing
                box(x, y, z, m, 0, 0, 0, 0.24f * s, 0.24f * s, 1.2f * s, 0x9FD8F8, false, z);
                box(x, y, z, m, 0, 0.1f * s, 0, 0.16f * s, 0.85f * s, 0.16f * s, 0x2A62A8, false, z);
                box(x, y, z, m, 0.35f * s, -0.3f * s, 0.3f * s, 0.2f * s, 0.2f * s, 0.2f * s, 0xF4FCFF, false, z);
                box(x, y, z, m, -0.4f * s, 0.2f * s, -0.5f * s, 0.15f * s, 0.15f * s, 0.15f * s, 0xA8D0EC, false, z);
                // About 60% of bars get a glow whose size pulses with time.
                if (hash(id + 60) < 0.6f)
                    glow(x, y, z, 0.5f * s * (0.6f + 0.4f * (float) Math.sin(t * 9f + id)), 0xCFE8FF, 0.8f);
                break;
            case 3: { // a clump of blocks around one lit bud
                int[] cols = { 0x4E7A3A, 0x86A04E, 0x2E5A30 };
                for (int k = 0; k < (low ? 4 : 7); k++) {
                    float q = 0.3f + 0.25f * hash(id + 70 + k);
                    // The first block of each clump is the lit bud, red or yellow by seed; the
                    // rest cycle through three greens.
                    boolean bud = k == 0;
                    box(x, y, z, m, (hash(id + 80 + k) - 0.5f) * 1.5f * s, (hash(id + 90 + k) - 0.5f) * 1.5f * s,
                        (hash(id + 100 + k) - 0.5f) * 1.5f * s, q * s, q * s, q * s,
                        bud ? (hash(id + 61) < 0.5f ? 0xC8403A : 0xF0C848) : cols[k % 3], bud, z);
                }
                break; }
            case 4: // flat plank with a lit stud
                box(x, y, z, m, 0, 0, 0, 1.3f * s, 0.11f * s, 0.75f * s, hash(id + 61) < 0.5f ? 0x8A5A2A : 0xA06A34, false, z);
                box(x, y, z, m, 0.9f * s, 0.13f * s, 0.4f * s, 0.1f * s, 0.05f * s, 0.1f * s, 0xFFF4E0, true, z);
                break;
            case 6: { // a cloud of three slabs, sometimes dark
                boolean dark = hash(id + 62) < 0.3f;
                int c0 = dark ? 0x0A1A48 : 0xFFFFFF, c1 = dark ? 0x1C3280 : 0xD8E8FF;
                float b = 1.1f * s;
                box(x, y, z, m, 0, 0, 0, 1.3f * b, 0.45f * b, 0.9f * b, c0, false, z);
                box(x, y, z, m, 0.6f * b, 0.3f * b, 0.2f * b, 0.7f * b, 0.4f * b, 0.6f * b, c1, false, z);
                box(x, y, z, m, -0.7f * b, -0.2f * b, -0.3f * b, 0.6f * b, 0.35f * b, 0.5f * b, c1, false, z);
                break; }
            case 8: { // three crossed blue slabs with a lit corner gem and a soft glow
                float b = 0.5f * s;
                box(x, y, z, m, 0, 0, 0, b * 1.25f, b * 0.8f, b * 0.8f, 0x0C3690, false, z);
                box(x, y, z, m, 0, 0, 0, b * 0.8f, b * 1.25f, b * 0.8f, 0x1E66D0, false, z);
                box(x, y, z, m, 0, 0, 0, b * 0.8f, b * 0.8f, b * 1.25f, 0x5EA8F0, false, z);
                box(x, y, z, m, b * 0.85f, -b * 0.85f, b * 0.85f, b * 0.26f, b * 0.26f, b * 0.26f, 0xC4E8FF, true, z);
                soft(x, y, z, b * 1.7f, 0x8FD0FF, 0.45f);
                break; }
            default: // a pair of thin rods
                box(x, y, z, m, 0, 0, 0, 0.13f * s, 0.13f * s, 1.7f * s, 0xC8B0FF, false, z);
                box(x, y, z, m, 0.2f * s, 0.1f * s, 0.5f * s, 0.09f * s, 0.09f * s, 0.8f * s, 0xFFDCB0, false, z);
                break;
        }
    }

    /** Atom-like ornaments: atoms, molecule clusters, cube frames and block chains.
     *  The hyper band gets all kinds in its own colours; other bands only atoms. */
    private void atomic(int zone, int id, float z, float pick) {
        // home is true only in HYPER, which gets its own palette and all five shapes; other bands
        // use their glow and wall colours.
        boolean home = zone == HYPER;
        int ringCol = home ? 0x8FD8FF : GLOW[zone];
        int core = home ? 0xE8F8FF : mix(GLOW[zone], 0xFFFFFF, 0.5f);
        int second = home ? 0xB48CF0 : WALL[zone][2];
        float kindH = hash(id + 12);
        float ang = hash(id + 3) * TWO_PI + t * 0.15f * (hash(id + 4) - 0.5f);
        // In HYPER the kind is 0 with 30% chance, then 22%, 18%, 16% and 14% for kinds 1..4;
        // elsewhere 60% kind 1 and 40% kind 0.
        int kind = home ? (kindH < 0.3f ? 0 : kindH < 0.52f ? 1 : kindH < 0.7f ? 2 : kindH < 0.86f ? 3 : 4)
            : (kindH < 0.6f ? 1 : 0);
        // Kind 1 spans 0.32..0.62 in size. Kind 0 spans 0.8..2.1, with the square skewing it
        // toward small. Kinds 2..4 span 0.7..1.4.
        float s = kind == 1 ? 0.32f + 0.3f * hash(id + 6)
            : kind == 0 ? 0.8f + 1.3f * sq(hash(id + 6)) : 0.7f + 0.7f * hash(id + 6);
        // bigger bodies keep further from the centreline, all capped at radius 6
        float in = kind == 1 ? 1.15f : 2.2f + 1.3f * s;
        // For example, kind 0 at s = 2 has inner radius 4.8, so rad lies in 4.8..6, the cap
        // cutting off the 5.4 upper bound's inversion.
        float rad = Math.min(6.0f, in + hash(id + 5) * (5.4f - in));
        float x = centreX(z) + (float) Math.cos(ang) * rad, y = centreY(z) + (float) Math.sin(ang) * rad;
        // m is shared: atom() and ring() read it for every ring axis, so it must be set before
        // them.
        rot(m, hash(id + 7) * TWO_PI + t * (0.5f + hash(id + 8)), hash(id + 9) * TWO_PI + t * (0.3f + hash(id + 10)));
        switch (kind) {
            // Only kind 0 atoms larger than 1.25 get the sparkling shell.
            case 0: case 1: atom(id, x, y, z, s, core, ringCol, second, kind == 0 && s > 1.25f); break;
            case 2: { // molecule cluster with one ring
                int cnt = low ? 5 : 10;
                for (int k = 0; k < cnt; k++) {
                    float q = 0.24f * s;
                    // Members scatter within ±0.475s per axis; every third one is a lit core
                    // block.
                    box(x, y, z, m, (hash(id + 80 + k) - 0.5f) * 0.95f * s, (hash(id + 90 + k) - 0.5f) * 0.95f * s,
                        (hash(id + 100 + k) - 0.5f) * 0.95f * s,
                        q, q, q, k % 3 == 0 ? core : (k % 3 == 1 ? second : ringCol), k % 3 == 0, z);
                }
                glow(x, y, z, 1.1f * s, ringCol, 0.4f);
                ring(x, y, z, 0, 1, 1.25f * s, 0.035f * s, ringCol, 0.7f, t * 1.4f);
                break; }
            case 3: { // cube frame: corner blocks joined by struts
                // Corner blocks sit at ±e. The struts, half-length e - q and thickness w, span
                // between block faces.
                float e = 0.72f * s, q = 0.2f * s, w = 0.055f * s;
                for (int k = 0; k < 8; k++)
                    box(x, y, z, m, (k & 1) == 0 ? -e : e, (k & 2) == 0 ? -e : e, (k & 4) == 0 ? -e : e,
                        q, q, q, Integer.bitCount(k) % 2 == 0 ? core : second, Integer.bitCount(k) % 2 == 0, z);
                // Four struts per axis, three axes per pass, giving all 12 cube edges; low mode
                // draws none.
                for (int k = 0; k < (low ? 0 : 4); k++) {
                    float a1 = (k & 1) == 0 ? -e : e, a2 = (k & 2) == 0 ? -e : e;
                    box(x, y, z, m, 0, a1, a2, e - q, w, w, ringCol, false, z);
                    box(x, y, z, m, a1, 0, a2, w, e - q, w, ringCol, false, z);
                    box(x, y, z, m, a1, a2, 0, w, w, e - q, ringCol, false, z);
                }
                break; }
            default: { // zigzag chain of blocks joined by links
                int cnt = low ? 4 : 7;
                float st = 0.62f * s, q = 0.19f * s, w = 0.055f * s;
                // The chain starts 0.3 of its length back along local z so it sits roughly
                // centred.
                float cx0 = 0, cy0 = 0, cz0 = -st * cnt * 0.3f;
                for (int k = 0; k < cnt; k++) {
                    box(x, y, z, m, cx0, cy0, cz0, q, q, q, k % 2 == 0 ? core : second, k % 2 == 0, z);
                    if (k == cnt - 1) break; // no link after the last block
                    // Step directions cycle z, x, z, y, giving a zigzag that climbs in x and y
                    // while advancing in z.
                    int d = k % 4; // steps alternate z with x or y
                    float ddx = d == 1 ? st : 0, ddy = d == 3 ? st : 0, ddz = d % 2 == 0 ? st : 0;
                    // Each link is centred halfway along the step and is long only along the
                    // step's axis.
                    box(x, y, z, m, cx0 + ddx * 0.5f, cy0 + ddy * 0.5f, cz0 + ddz * 0.5f,
                        ddx > 0 ? st * 0.5f : w, ddy > 0 ? st * 0.5f : w, ddz > 0 ? st * 0.5f : w,
                        ringCol, false, z);
                    cx0 += ddx; cy0 += ddy; cz0 += ddz;
                } }
        }
    }

    /** Atom: a nucleus of blocks, an inner glow, and 2-3 tilted rings each with
     *  an orbiting lit block; big ones get a faint sparkling shell. */
    private void atom(int id, float x, float y, float z, float s, int core, int ringCol, int second, boolean shell) {
        // The nucleus has four blocks, two in low mode, offset around the centre and alternating
        // colour and lighting.
        float q = 0.17f * s;
        box(x, y, z, m, q * 0.6f, 0, 0, q, q, q, core, true, z);
        box(x, y, z, m, -q * 0.6f, q * 0.5f, 0, q, q, q, second, false, z);
        if (!low) {
            box(x, y, z, m, 0, -q * 0.5f, q * 0.7f, q, q, q, second, true, z);
            box(x, y, z, m, 0, q * 0.3f, -q * 0.8f, q, q, q, core, false, z);
        }
        glow(x, y, z, 0.55f * s, ringCol, 0.5f); // the inner glow
        int rings = low ? 2 : 3;
        for (int k = 0; k < rings; k++) {
            // Ring k has radius s * (1 - 0.2k) and turns at 2.2, 3.1 and 4.0 rad/s; the middle
            // ring turns backwards. The id offsets the phase per atom.
            float r = s * (1f - 0.2f * k), sp = t * (2.2f + 0.9f * k) * (k == 1 ? -1 : 1) + k * 2.1f + id;
            // The axis pairs are (0,1), (1,2) and (2,0), so the rings lie in three different
            // planes.
            int a0 = k, a1 = (k + 1) % 3; // each ring spans a different pair of local axes
            ring(x, y, z, a0, a1, r, 0.045f * s + 0.01f, ringCol, 0.85f, sp);
            // the orbiting electron: a lit block riding its own ring
            float ce = (float) Math.cos(sp) * r, se = (float) Math.sin(sp) * r, e = 0.085f * s + 0.02f;
            // The electron uses the same angle as the ring's bright head, so it rides at the head.
            // cos goes along axis a0 and sin along a1.
            float lx = a0 == 0 ? ce : (a1 == 0 ? se : 0), ly = a0 == 1 ? ce : (a1 == 1 ? se : 0), lz = a0 == 2 ? ce : (a1 == 2 ? se : 0);
            box(x, y, z, m, lx, ly, lz, e, e, e, 0xFFFFFF, true, z);
            // The glow takes world coordinates, so the local offset is turned through m's axes the
            // same way box() does.
            glow(x + m[0] * lx + m[3] * ly + m[6] * lz, y + m[1] * lx + m[4] * ly + m[7] * lz,
                z + m[2] * lx + m[5] * ly + m[8] * lz, e * 3f, ringCol, 0.8f);
        }
        if (shell && !low) { // faint enclosing shell of glows and twinkling dots
            // The shell is built in camera-space axes around the projected centre, so it stays
            // round whatever m is.
            cam(x, y, z);
            // Skips the shell when its radius would reach the camera.
            if (o[2] > 1.5f * s + 0.5f) {
                float ox = o[0], oy = o[1], oz = o[2];
                float k = (1 - fogOf(oz)) * alpha;
                glowRot(ox, oy, oz, 1.75f * s, 0.4f + t * 0.3f, ringCol, 0.1f * k);
                glowRot(ox, oy, oz, 1.35f * s, -t * 0.4f, second, 0.12f * k);
                for (int i = 0; i < 18; i++) {
                    float a = hash(id + 200 + i) * TWO_PI + t * (0.8f + hash(id + 230 + i));
                    // b is a latitude within ±1.3 rad and a a longitude that spins with time,
                    // placing dots on a sphere of radius 1.45s.
                    float b = (hash(id + 260 + i) - 0.5f) * 2.6f;
                    float cb = (float) Math.cos(b) * 1.45f * s;
                    // f toggles each dot between 0.9 and 0.3 strength, giving a twinkle.
                    float f = 0.5f + 0.5f * (float) Math.sin(t * 11f + i * 2.3f + id);
                    dot(ox + (float) Math.cos(a) * cb, oy + (float) Math.sin(b) * 1.45f * s,
                        oz + (float) Math.sin(a) * cb, 0.035f * s + 0.01f, i % 3 == 0 ? 0xFFFFFF : ringCol, (f > 0.45f ? 0.9f : 0.3f) * k);
                }
            }
        }
    }

    /** Additive ring in the plane of local axes a0,a1, with a bright head at
     *  angle {@code head} fading along its tail. */
    private void ring(float x, float y, float z, int a0, int a1, float r, float w, int rgb, float a, float head) {
        // Returns early unless the whole ring lies ahead by more than its radius and inside the
        // draw distance.
        cam(x, y, z);
        if (o[2] < r + 0.3f || o[2] > this.far) return;
        float k = (1 - fogOf(o[2])) * alpha * a;
        if (k < 0.03f) return;
        // Close rings use 14 segments and those beyond 40 units use 8.
        int n = low || o[2] > 40f ? 8 : 14; // close rings get more segments
        // The plane axes are read from m in the same column layout box() uses.
        float ax = m[a0 * 3], ay = m[a0 * 3 + 1], az = m[a0 * 3 + 2];
        float bx = m[a1 * 3], by = m[a1 * 3 + 1], bz = m[a1 * 3 + 2];
        float pxi = 0, pyi = 0, pzi = 0, pxo = 0, pyo = 0, pzo = 0; int pc = 0;
        // Samples n + 1 points so the last segment closes the loop at 2π.
        for (int i = 0; i <= n; i++) {
            float th = i * TWO_PI / n, ct = (float) Math.cos(th), st = (float) Math.sin(th);
            float dx = ax * ct + bx * st, dy = ay * ct + by * st, dzz = az * ct + bz * st;
            // Inner and outer edge points at r - w and r + w give a band of width 2w.
            cam(x + dx * (r - w), y + dy * (r - w), z + dzz * (r - w));
            float ix = o[0], iy = o[1], iz = o[2];
            cam(x + dx * (r + w), y + dy * (r + w), z + dzz * (r + w));
            // lag is how far sample angle th trails the head, as a fraction of a turn wrapped into
            // [0, 1).
            float lag = (head - th) / TWO_PI; lag -= (float) Math.floor(lag);
            // Brightness is 1 at the head, falls linearly to 0.4 at 0.3 of a turn behind it (0.7
            // at 0.15), then holds at 0.4.
            int col = argb(rgb, k * (lag < 0.3f ? 1 - 2 * lag : 0.4f));
            // Each quad joins the previous sample to this one, so the first sample only seeds the
            // previous values.
            if (i > 0) c.quad(ADD, pxi, pyi, pzi, pc, pxo, pyo, pzo, pc, o[0], o[1], o[2], col, ix, iy, iz, col);
            pxi = ix; pyi = iy; pzi = iz; pxo = o[0]; pyo = o[1]; pzo = o[2]; pc = col;
        }
    }

    // ---------- the cosmic fields: nebulae, stars, galaxies ----------
    private void nebulae(float lo, float hi) {
        // One nebula per gap units, offset from the centreline by 2.2..5.6 units, its colours
        // taken from the band at its jittered position.
        float gap = low ? 16f : 8f;
        int j0 = (int) Math.floor(lo / gap), j1 = (int) Math.ceil(hi / gap);
        for (int j = j0; j <= j1; j++) {
            int id = j * 7411 + 5;
            float z = (j + hash(id)) * gap, ang = hash(id + 1) * TWO_PI, rad = 2.2f + hash(id + 2) * 3.4f;
            int zone = zoneOf(z, hash(id + 3));
            cam(centreX(z) + (float) Math.cos(ang) * rad, centreY(z) + (float) Math.sin(ang) * rad, z);
            float d = o[2], r = 2.4f + 2.6f * hash(id + 4);
            // Nebulae closer than 3 units or past the draw distance are skipped.
            if (d < 3f || d > far) continue;
            // Fades in between 3 and 14 units of depth; fog removes at most 80%.
            float k = COSMIC[zone] * (1f - 0.8f * fogOf(d)) * smooth(3f, 14f, d) * alpha;
            float ox = o[0], oy = o[1], spin = hash(id + 5) * TWO_PI + t * 0.12f;
            int c0 = NEB[zone][0], c1 = NEB[zone][1];
            // Four layered rotating glows, the last two only outside low mode, offset and mixed
            // between the band's two nebula colours.
            glowRot(ox, oy, d, r, spin, c0, 0.22f * k);
            glowRot(ox + r * 0.25f, oy - r * 0.15f, d, r * 0.66f, spin * 1.7f + 0.6f, c1, 0.2f * k);
            if (!low) {
                glowRot(ox - r * 0.3f, oy + r * 0.2f, d, r * 0.5f, -spin + 1.1f, mix(c0, c1, 0.5f), 0.18f * k);
                glowRot(ox, oy, d, r * 0.22f, spin * 2.3f, mix(c1, 0xFFFFFF, 0.5f), 0.26f * k);
            }
        }
    }

    /**
     * Scatters star dots through 2-unit cells. Only distant ones show, with a few twinkling in a
     * cross.
     */
    private void stars(float lo, float hi) {
        float cell = 2f;
        int per = low ? 2 : 6;
        int i0 = (int) Math.floor(lo / cell), i1 = (int) Math.ceil(hi / cell);
        for (int i = i0; i <= i1; i++) {
            for (int j = 0; j < per; j++) {
                int id = i * 8191 + j * 67 + 3;
                // The square root spreads stars evenly over the disc's area rather than bunching
                // them at the centre.
                float z = (i + hash(id)) * cell, ang = hash(id + 1) * TWO_PI, rad = (float) Math.sqrt(hash(id + 2)) * 6.4f;
                cam(centreX(z) + (float) Math.cos(ang) * rad, centreY(z) + (float) Math.sin(ang) * rad, z);
                float d = o[2];
                // Stars closer than 20 units are skipped; the rest fade in between 20 and 34.
                if (d < 20f || d > far) continue;
                float tw = (float) Math.sin(t * (4f + 6f * hash(id + 3)) + id); // twinkle
                // Twinkle picks one of three strengths: full, 0.6 or 0.25.
                float k = COSMIC[zoneAt(z)] * (1f - 0.75f * fogOf(d)) * smooth(20f, 34f, d) * alpha
                    * (tw > 0.3f ? 1f : tw > -0.4f ? 0.6f : 0.25f);
                // Radius grows with depth, so a star keeps about the same size on screen.
                float r = d * (0.002f + 0.0026f * hash(id + 4));
                int col = STAR[(int) (hash(id + 5) * 3.99f)];
                dot(o[0], o[1], d, r, col, k);
                // Only each cell's first star can sparkle, and only at the bright peak of its
                // twinkle.
                if (j == 0 && tw > 0.3f) { // cross sparkle on the brightest
                    float ox = o[0], oy = o[1], l = r * 4.5f, w = r * 0.45f;
                    int cc = argb(col, 0.6f * k);
                    c.quad(ADD, ox - l, oy - w, d, cc, ox + l, oy - w, d, cc, ox + l, oy + w, d, cc, ox - l, oy + w, d, cc);
                    c.quad(ADD, ox - w, oy - l, d, cc, ox + w, oy - l, d, cc, ox + w, oy + l, d, cc, ox - w, oy + l, d, cc);
                }
            }
        }
    }

    /**
     * Places small spiral galaxies: a bright core glow plus dot arms in a seeded, tilted plane.
     */
    private void galaxies(float lo, float hi) {
        float gap = low ? 30f : 13f;
        int arms = low ? 2 : 3, per = low ? 6 : 9;
        int j0 = (int) Math.floor(lo / gap), j1 = (int) Math.ceil(hi / gap);
        for (int j = j0; j <= j1; j++) {
            int id = j * 5443 + 11;
            float z = (j + hash(id)) * gap, ang = hash(id + 1) * TWO_PI, rad = 1.8f + hash(id + 2) * 3.6f;
            float x = centreX(z) + (float) Math.cos(ang) * rad, y = centreY(z) + (float) Math.sin(ang) * rad;
            cam(x, y, z);
            float d = o[2];
            if (d < 2f || d > far - 4f) continue;
            int zone = zoneAt(z);
            float k = COSMIC[zone] * (1f - 0.8f * fogOf(d)) * alpha, r = 1.3f + 1.5f * hash(id + 3);
            if (k < 0.05f) continue;
            glowCam(o[0], o[1], d, r * 0.2f, 0xFFF4D8, 0.9f * k);
            // Yaw is seeded freely and pitch within ±1 rad; the arms lie in the plane of m's first
            // and third axes.
            rot(m, hash(id + 4) * TWO_PI, hash(id + 5) * 2f - 1f);
            float spin = t * (0.9f + hash(id + 6)) * (hash(id + 7) < 0.5f ? 1f : -1f);
            for (int a = 0; a < arms; a++) {
                for (int i = 1; i <= per; i++) { // dots along each spiral arm
                    // Each arm winds 3.6 rad from its centre to its rim while its radius grows
                    // from 12% to 100% of r; the arms are spaced evenly around.
                    float u = (float) i / per, th = spin + a * TWO_PI / arms + u * 3.6f, rr = r * (0.12f + 0.88f * u);
                    float ct = (float) Math.cos(th) * rr, st = (float) Math.sin(th) * rr;
                    cam(x + m[0] * ct + m[6] * st, y + m[1] * ct + m[7] * st, z + m[2] * ct + m[8] * st);
                    if (o[2] < 0.5f) continue;
                    // Colour runs from warm white through the band's glow at u = 0.35 to its
                    // second nebula colour at the rim.
                    int col = u < 0.35f ? mix(0xFFF4D8, GLOW[zone], u / 0.35f) : mix(GLOW[zone], NEB[zone][1], (u - 0.35f) / 0.65f);
                    // Outer dots are smaller and up to 45% fainter.
                    dot(o[0], o[1], o[2], r * (0.1f - 0.05f * u), col, (1f - 0.45f * u) * k);
                }
            }
        }
    }

    // ---------- bolts: bright streaks flying at the camera ----------
    private void bolts(float z) {
        // Fires streaks at the camera on fixed cycles; each cycle reseeds the angle and radius of
        // its bolt.
        int n = low ? 1 : 3;
        for (int j = 0; j < n; j++) {
            // Bolt j repeats every 1.1, 1.55 or 2.0 seconds, with a phase offset per bolt.
            float period = 1.1f + 0.45f * j, ph = t / period + j * 0.37f;
            int cyc = (int) Math.floor(ph), id = cyc * 977 + j * 131;
            float u = ph - cyc; // a bolt flies in the first 55% of each cycle
            if (u > 0.55f) continue;
            // Rescales the active 55% of the cycle to 0..1.
            u /= 0.55f;
            float len = 9f + speed * 0.07f;
            // The bolt travels from 0.85 of the draw distance ahead to len + 6 units behind the
            // camera. For example, far 112 and len 9 run it from 95.2 ahead to 15 behind.
            float zc = z + dir * (this.far * 0.85f - u * (this.far * 0.85f + len + 6f));
            float ang = hash(id) * TWO_PI, r = 1.6f + hash(id + 1) * 3.8f;
            int col = mix(GLOW[zoneAt(zc)], 0xFFFFFF, 0.4f);
            float z2 = zc + dir * len;
            float ca = (float) Math.cos(ang) * r, sa = (float) Math.sin(ang) * r;
            cam(centreX(zc) + ca, centreY(zc) + sa, zc); float ax = o[0], ay = o[1], az = o[2];
            cam(centreX(z2) + ca, centreY(z2) + sa, z2);
            // COSMIC is floored at 0.35 so bolts stay visible in weak bands.
            float k = (1 - .7f * fogOf(Math.max(az, .05f))) * alpha * Math.max(.35f, COSMIC[zoneAt(zc)]);
            // A wide coloured ribbon with a thin white core, both brightest at the near end and
            // fading toward z2.
            ribbon(ax, ay, az, o[0], o[1], o[2], 0.16f, col, 0.55f * k);
            ribbon(ax, ay, az, o[0], o[1], o[2], 0.05f, 0xFFFFFF, 0.95f * k);
            if (az > .6f) glowCam(ax, ay, az, 0.38f, col, 0.8f * k);
        }
    }

    // ---------- gates ----------
    private static float gateZ(int j) { // gate slot positions along the road
        // Slot j sits at 24j + 12; for example, j = 0 is at 12 and j = 1 at 36.
        return j * GATE + GATE / 2;
    }
    private float lensZ() { // the lens gate sits 22% into the amber stage
        // Lies 22% of the way from the hyper stage's end to the amber stage's end.
        return bound[HYPER] + 0.22f * (bound[AMBER] - bound[HYPER]);
    }
    private boolean gateAt(int j) { // gates in core and shards, every third slot in hyper, never near a band border
        float z = gateZ(j); int zone = zoneAt(z);
        // Only CORE, SHARDS, and every third slot in HYPER carry gates.
        if (zone != CORE && zone != SHARDS && !(zone == HYPER && Math.floorMod(j, 3) == 0)) return false;
        // No gate sits within 5 units of any stage end, including the road's end.
        for (float b : bound) if (Math.abs(z - b) < 5f) return false;
        return true;
    }
    private boolean gateNear(float z, float d) { // is a gate (or the lens gate) near this z?
        // Rounds to the nearest slot; only that slot is tested.
        int j = Math.round((z - GATE / 2) / GATE);
        // Parses as (gate at slot and near it) or near the lens gate, so the lens gate always
        // counts, with 1.5 units more margin.
        return gateAt(j) && Math.abs(z - gateZ(j)) < d || Math.abs(z - lensZ()) < d + 1.5f;
    }

    private void gates(float lo, float hi) {
        // Slot indices cover [lo, hi]; slots without a gate are skipped below.
        int j0 = (int) Math.floor((lo - GATE / 2) / GATE), j1 = (int) Math.ceil((hi - GATE / 2) / GATE);
        for (int j = j0; j <= j1; j++) {
            if (!gateAt(j)) continue;
            float z = gateZ(j);
            int zone = zoneAt(z);
            float ccx = centreX(z), ccy = centreY(z);
            // Even slots turn at 0.45 rad/s and odd ones at -0.6 rad/s, with a per-slot phase of j
            // * 1.3.
            float spin = (Math.floorMod(j, 2) == 0 ? 0.45f : -0.6f) * t + j * 1.3f;
            // even slots carry a carpet of blocks, odd slots nested frames
            if (Math.floorMod(j, 2) == 0) carpet(ccx, ccy, z, spin, zone);
            else frames(ccx, ccy, z, spin, zone);
        }
        float lz = lensZ();
        // The lens gate is drawn with a 3-unit margin beyond the range, since its spokes are deep.
        if (lz > lo - 3f && lz < hi + 3f) lensGate(centreX(lz), centreY(lz), lz, 0.3f + t * 0.18f);
    }

    // ---------- girders: crossing beams with lit studs and rubble ----------
    private void girders(float lo, float hi) {
        // One girder group every 56 units, starting at z = 40, only in CORE, SHARDS and HYPER.
        float gap = 56f;
        int j0 = (int) Math.floor((lo - 40f) / gap), j1 = (int) Math.ceil((hi - 40f) / gap);
        for (int j = j0; j <= j1; j++) {
            float z = j * gap + 40f;
            // A group within 4 units of a gate moves 7 units on, and its band is read at the new
            // position.
            if (gateNear(z, 4f)) z += 7f; // step aside from gates
            int zone = zoneAt(z);
            int id = j * 4051;
            if (zone != CORE && zone != SHARDS && zone != HYPER) continue;
            float ccx = centreX(z), ccy = centreY(z), ang = hash(id) * TWO_PI + t * 0.2f;
            rotZ(m, ang);
            float off = 3.3f + hash(id + 1) * 1.2f;
            // rotZ keeps local z along the road. The first beam runs along local x, off units up
            // local y; the second runs along local y, 2.6 units further on.
            box(ccx, ccy, z, m, 0, off, 0, 9f, 0.85f, 0.85f, WALL[zone][2], false, z);
            box(ccx, ccy, z + 2.6f, m, -off - 0.4f, 0, 0, 0.7f, 9f, 0.7f, WALL[zone][1], false, z);
            // Seven lit studs spaced 2.4 units along the first beam, just below it.
            for (int k = -3; k <= 3; k++)
                box(ccx, ccy, z, m, k * 2.4f, off - 0.9f, 0, 0.22f, 0.12f, 0.22f, GLOW[zone], true, z);
            for (int k = 0; k < (low ? 3 : 6); k++) {
                float q = 0.8f + hash(id + 20 + k) * 0.9f;
                // Rubble gathers 3 units back and about 4.6 units down local y, coloured through
                // the band's three wall shades.
                box(ccx, ccy, z - 3f, m, (hash(id + 30 + k) - 0.5f) * 3f, -4.6f + (hash(id + 40 + k) - 0.5f) * 2f,
                    (hash(id + 50 + k) - 0.5f) * 4f, q, q, q, WALL[zone][k % 3], false, z);
            }
        }
    }

    // A rotating 9x9 (low: 3x3) grid of blocks with holes; the centre blocks are lit.
    private void carpet(float ccx, float ccy, float z, float spin, int zone) {
        // Blocks are spaced s apart; half-size h * 0.96 leaves a thin gap between neighbours.
        rotZ(m, spin);
        int n = low ? 3 : 9; float s = low ? 3.5f : 1.17f; float h = s * .5f;
        for (int gx = 0; gx < n; gx++) for (int gy = 0; gy < n; gy++) {
            if (gx % 3 == 1 && gy % 3 == 1) continue;       // holes in every 3x3 cell
            if (gx / 3 == 1 && gy / 3 == 1) continue;       // empty centre cell
            // Blocks in the ring around the empty centre are lit and taller. In low mode the grid
            // is 3x3 with only its middle hole, so all eight blocks are lit.
            boolean rim = low || (gx >= 2 && gx <= 6 && gy >= 2 && gy <= 6);
            int lvl = (gx + gy) % 3;
            // Grid positions are centred on (n - 1) / 2, so the carpet is centred on the road.
            box(ccx, ccy, z, m, (gx - (n - 1) * .5f) * s, (gy - (n - 1) * .5f) * s, 0,
                h * .96f, h * .96f, rim ? h * 1.25f : h * .8f,
                rim ? mix(WALL[zone][2], GLOW[zone], 0.7f) : WALL[zone][lvl], rim, z);
        }
    }

    // Nested square frames, alternately counter-rotating, the innermost lit.
    private void frames(float ccx, float ccy, float z, float spin, int zone) {
        int n = low ? 2 : 4;
        for (int f = 0; f < n; f++) {
            // Frame f has radius 2.7 + 1.25f and sits (f - 1.5) * 1.6 along the road, so four
            // frames span ±2.4 around the gate.
            float r = 2.7f + f * 1.25f, zz = z + (f - 1.5f) * 1.6f, w = 0.32f + 0.08f * f;
            rotZ(m, spin * (f % 2 == 0 ? 1 : -0.7f) + f * 0.4f);
            // The innermost frame is a lit glow blend; frames 1, 2 and 3 take wall shades 2, 1 and
            // 0.
            int col = f == 0 ? mix(WALL[zone][2], GLOW[zone], 0.75f) : WALL[zone][2 - (f - 1) % 3];
            // The side bars span r + w to cover the corners; the top and bottom bars span r - w so
            // they do not overlap them.
            box(ccx, ccy, zz, m, r, 0, 0, w, r + w, w, col, f == 0, zz); // frame = four edge bars
            box(ccx, ccy, zz, m, -r, 0, 0, w, r + w, w, col, f == 0, zz);
            box(ccx, ccy, zz, m, 0, r, 0, r - w, w, w, col, f == 0, zz);
            box(ccx, ccy, zz, m, 0, -r, 0, r - w, w, w, col, f == 0, zz);
            if (!low) for (int k = 0; k < 4; k++) { // corner blocks
                float qx = (k & 1) == 0 ? r : -r, qy = (k & 2) == 0 ? r : -r, q = 0.42f;
                box(ccx, ccy, zz, m, qx, qy, 0, q, q, q * 1.6f, WALL[zone][1], false, zz);
            }
        }
    }

    // The lens gate: six rotating spokes, each a slab, a lit edge, a back plate and a glow.
    private void lensGate(float ccx, float ccy, float z, float spin) {
        // Six spokes 60 degrees apart. Each has a slab, a thin lit inner edge, a wider dark plate
        // 1.6 units behind and a glow.
        for (int k = 0; k < 6; k++) {
            rotZ(m, spin + k * TWO_PI / 6);
            box(ccx, ccy, z, m, 4.3f, 0, 0, 1.5f, 2.55f, 0.5f, k % 2 == 0 ? 0x8A5A2A : 0x6A4420, false, z);
            box(ccx, ccy, z, m, 2.95f, 0, 0, .16f, 1.72f, .62f, 0xFFE8C0, true, z);
            box(ccx, ccy, z + 1.6f, m, 5.6f, 0, 0, 1.2f, 3.3f, 0.4f, 0x3A1C0C, false, z);
            // The glow sits at local (3.0, 1.7), turned by m, near one end of the lit edge.
            glow(ccx + m[0] * 3.0f + m[3] * 1.7f, ccy + m[1] * 3.0f + m[4] * 1.7f, z, 0.5f, 0xFFF4E0, 0.9f);
        }
    }

    // ---------- membranes: ribbed sheets across the amber stage ----------
    private void membranes(float lo, float hi) {
        // Sheets sit at 16j + 8, only in AMBER, at least 5 units from the stage ends and 6 from
        // the lens gate.
        float gap = 16f;
        int n = low ? 9 : 14; // segments around the ring
        // Scans one extra slot on each side; the z test below then keeps sheets within 1 unit of
        // the range.
        int j0 = (int) Math.floor(lo / gap) - 1, j1 = (int) Math.ceil(hi / gap) + 1;
        for (int j = j0; j <= j1; j++) {
            float z = j * gap + gap / 2;
            if (z < lo - 1f || z > hi + 1f || zoneAt(z) != AMBER) continue;
            if (z - bound[HYPER] < 5f || bound[AMBER] - z < 5f) continue; // keep the stage ends clear
            if (Math.abs(z - lensZ()) < 6f) continue; // and the lens gate
            float ccx = centreX(z), ccy = centreY(z);
            float spin = j * 0.7f + t * 0.05f * (Math.floorMod(j, 2) == 0 ? 1 : -1);
            // colours fade toward the band's fog with distance
            cam(ccx, ccy, z); float fog = fogV(Math.abs(o[2]));
            int lip = mix(0xFFD080, FOG[AMBER], fog * 0.6f);
            int hide = mix(0x2A0E06, FOG[AMBER], fog);
            int mid = mix(0x8C3A10, FOG[AMBER], fog * 0.8f);
            // The outer edge at 8.4 reaches past the 7.9 ring where wall chunks sit.
            final float outer = 8.4f;
            float pr = 0, pzz = 0, pa = 0;
            for (int i = 0; i <= n; i++) {
                // i % n gives the closing sample the same seed as the first, so its radius and
                // breathing match and the ring closes without a seam.
                int id = j * 409 + (i % n) * 13;
                float ang = spin + i * TWO_PI / n;
                // The inner lip lies at 2.9..4.1 units and breathes by ±0.15.
                float rin = 2.9f + 1.2f * hash(id) + 0.15f * (float) Math.sin(t * 1.4f + id);
                float zz = z + 0.55f * (float) Math.sin(t * 1.1f + id * 1.7f); // the inner lip breathes along z
                if (i > 0) {
                    float c0 = (float) Math.cos(pa), s0 = (float) Math.sin(pa);
                    float c1 = (float) Math.cos(ang), s1 = (float) Math.sin(ang);
                    // The halfway radius between lip and rim splits each segment into an inner and
                    // an outer band, each with its own colour ramp.
                    float half0 = (pr + outer) * 0.5f, half1 = (rin + outer) * 0.5f;
                    // Picks one of tiles 8..11 by seed; tile(0) below restores untextured
                    // drawing.
                    c.tile(S_BARK * 4 + (id & 3)); // bark tiles
                    // The inner band runs from the lip at its breathing z out to halfway at z, its
                    // colour going from lip to mid.
                    quadW(0, ccx + c0 * pr, ccy + s0 * pr, pzz, ccx + c1 * rin, ccy + s1 * rin, zz,
                        ccx + c1 * half1, ccy + s1 * half1, z, ccx + c0 * half0, ccy + s0 * half0, z,
                        argb(lip, 0.30f * alpha), argb(mid, 0.70f * alpha));
                    // The outer band runs from halfway to the rim in the sheet's plane, from mid
                    // colour to the darker hide colour.
                    quadW(0, ccx + c0 * half0, ccy + s0 * half0, z, ccx + c1 * half1, ccy + s1 * half1, z,
                        ccx + c1 * outer, ccy + s1 * outer, z, ccx + c0 * outer, ccy + s0 * outer, z,
                        argb(mid, 0.70f * alpha), argb(hide, 0.95f * alpha));
                    c.tile(0);
                    // a radial rib across the sheet
                    rotZ(m, ang);
                    // With chain set, box() narrows only the rib's cross-section, never its
                    // length.
                    chain = true;
                    // The rib is centred at half1 with half-length (outer - rin) / 2, so it spans
                    // lip to rim; its z sits 30% toward the lip's z.
                    box(ccx, ccy, zz * 0.3f + z * 0.7f, m, half1, 0, 0, (outer - rin) * 0.5f, 0.045f, 0.06f,
                        FIBRE[(i & 1) == 0 ? 0 : 3], false, z);
                    chain = false;
                    // Every other spoke carries a small lit bead on the lip.
                    if ((i & 1) == 0) box(ccx, ccy, zz, m, rin, 0, 0, .09f, .09f, .09f, 0xFFD88A, true, z);
                    if (!low) { // a lit pore on the sheet with a dark centre
                        // The pore's angle falls at a seeded point inside the segment.
                        rotZ(m, ang + (0.2f + 0.6f * hash(id + 3)) * TWO_PI / n);
                        float cr = rin + 0.8f + hash(id + 4) * (outer - rin - 1.6f), q = 0.14f + 0.16f * hash(id + 5);
                        // The pore and its dark centre are nudged 0.12 and 0.2 units back toward
                        // the approaching camera, so they sit in front of the sheet.
                        box(ccx, ccy, z - 0.12f * dir, m, cr, 0, 0, q, q, 0.04f, 0xFFC060, true, z);
                        box(ccx, ccy, z - 0.2f * dir, m, cr, 0, 0, q * 0.4f, q * 0.4f, 0.04f, 0x2A0E0A, false, z);
                    }
                }
                pr = rin; pzz = zz; pa = ang;
            }
        }
    }

    // ---------- canopy light shafts in the jungle ----------
    // Additive sheets slanting down from above the tunnel.
    private void shafts(float lo, float hi) {
        // Adds faint slanted light sheets in the jungle band, one per gap units, starting on the
        // upper arc of the tunnel.
        float gap = low ? 12f : 4f;
        int j0 = (int) Math.floor(lo / gap), j1 = (int) Math.ceil(hi / gap);
        for (int j = j0; j <= j1; j++) {
            int id = j * 6131 + 7;
            float z = (j + hash(id)) * gap;
            if (zoneAt(z) != JUNGLE) continue;
            // The start angle is π/2 ± 0.95 rad, which keeps it in the upper part of the ring at
            // radius 6.6.
            float a = 1.5708f + (hash(id + 1) - 0.5f) * 1.9f, r = 6.6f; // always from above
            float sx = centreX(z) + (float) Math.cos(a) * r, sy = centreY(z) + (float) Math.sin(a) * r;
            // The direction points back toward the centre and downward, drifting along the travel
            // direction.
            float dx = -(float) Math.cos(a) * 0.75f + (hash(id + 2) - 0.5f) * 0.6f, dy = -(float) Math.sin(a) * 0.9f - 0.2f, dzz = dir * (0.15f + 0.4f * hash(id + 3));
            float dl = (float) Math.sqrt(dx * dx + dy * dy + dzz * dzz), len = 10f + 4f * hash(id + 4);
            // Rescales the direction to a length of 10..14 units.
            dx *= len / dl; dy *= len / dl; dzz *= len / dl;
            float w = .6f + 1.3f * hash(id + 5), pl = (float) Math.sqrt(dx * dx + dy * dy); // wx,wy = sideways width
            // (wx, wy) is perpendicular to the shaft's xy direction, with length w, giving the
            // sheet its width.
            float wx = -dy / pl * w, wy = dx / pl * w;
            cam(sx + dx * .5f, sy + dy * .5f, z + dzz * .5f); float d = o[2];
            if (d < 2f || d > this.far) continue;
            // Base strength is 0.22..0.38, breathing with time, faded by fog and by nearness
            // within 2..9 units.
            float k = (1 - .75f * fogOf(d)) * smooth(2f, 9f, d) * alpha * (.3f + .08f * (float) Math.sin(t * .9f + id));
            int c0 = argb(0xEAFBFF, k), c1 = argb(0xBFE8D8, 0);
            // The sheet widens 1.8 times toward its far end, where it fades to transparent; the
            // second quad is a narrower, brighter core.
            quadW(ADD, sx - wx, sy - wy, z, sx + wx, sy + wy, z, sx + dx + wx * 1.8f, sy + dy + wy * 1.8f, z + dzz, sx + dx - wx * 1.8f, sy + dy - wy * 1.8f, z + dzz, c0, c1);
            quadW(ADD, sx - wx * .35f, sy - wy * .35f, z, sx + wx * .35f, sy + wy * .35f, z, sx + dx + wx * .6f, sy + dy + wy * .6f, z + dzz, sx + dx - wx * .6f, sy + dy - wy * .6f, z + dzz, c0, c1);
        }
    }

    // ---------- speed streaks in the hyper stage ----------
    private void streaks(float lo, float hi) {
        // Fills HYPER cells with long world-fixed streaks; the camera slides past them.
        float cell = 2f;
        int per = low ? 2 : 5;
        int i0 = (int) Math.floor(lo / cell), i1 = (int) Math.ceil(hi / cell);
        for (int i = i0; i <= i1; i++) {
            // The band check uses the cell's centre, so each cell's streaks belong to one band.
            if (zoneAt((i + 0.5f) * cell) != HYPER) continue;
            for (int j = 0; j < per; j++) {
                int id = i * 7019 + j * 43 + 3;
                float z = (i + hash(id)) * cell, a = hash(id + 1) * TWO_PI;
                // The radius is 1.4..10.4, and the square root skews it toward the outer end.
                float h = hash(id + 2), rad = 1.4f + (float) Math.sqrt(h) * 9f; // biased toward the walls
                // Streaks are 8..30 units long, plus 0.12 unit per unit/s of speed.
                float len = 8f + 22f * hash(id + 3) + speed * 0.12f, wd = 0.04f + 0.07f * hash(id + 4);
                float z2 = z + dir * len; // fixed in the world; the camera slides along them
                boolean split = hash(id + 5) < 0.35f; // some split into red/white/cyan
                // A split streak draws three copies: pink, white and cyan.
                for (int c3 = split ? -1 : 0; c3 <= (split ? 1 : 0); c3++) {
                    // The angular offset 0.05 / max(1, 0.4 * rad) keeps the gap between copies
                    // near 0.125 units for radii above 2.5.
                    float aa = a + c3 * 0.05f / Math.max(1f, rad * 0.4f);
                    float ca = (float) Math.cos(aa) * rad, sa = (float) Math.sin(aa) * rad;
                    cam(centreX(z) + ca, centreY(z) + sa, z); float ax = o[0], ay = o[1], az = o[2];
                    cam(centreX(z2) + ca, centreY(z2) + sa, z2);
                    float k = (1 - .8f * fogOf(Math.max(az, .05f))) * alpha;
                    int col = c3 < 0 ? 0xFF4A9A : c3 > 0 ? 0x4AD8FF : (split ? 0xFFFFFF : (h < 0.5f ? 0xFFFFFF : 0xBFD8FF));
                    ribbon(ax, ay, az, o[0], o[1], o[2], wd, col, (split ? 0.8f : 0.9f) * k);
                }
            }
        }
    }

    // ---------- glowing cracks arcing across the void and arrival stages ----------
    private void cracks(float lo, float hi) {
        // Draws glowing cracks that bow across the VOID and ARRIVAL bands, each as a jittered
        // polyline of triple beams.
        float gap = low ? 16f : 8f;
        int seg = low ? 5 : 9;
        // The scan reaches 10 units beyond the range because a crack's far end can lie up to 9
        // units away in z.
        int j0 = (int) Math.floor((lo - 10f) / gap), j1 = (int) Math.ceil((hi + 10f) / gap);
        for (int j = j0; j <= j1; j++) {
            int id = j * 9001 + 21;
            float z0 = (j + hash(id)) * gap;
            int zone = zoneAt(z0);
            if (zone != VOID && zone != ARRIVAL) continue;
            // The far end lies 0.55π..1.25π around from the start, so most cracks cross the view.
            float a0 = hash(id + 1) * TWO_PI, a1 = a0 + (0.55f + 0.7f * hash(id + 2)) * (float) Math.PI;
            // Ends lie 12..21 and 7..20 units out, well outside the 7.9 wall ring; WALL_KEEP keeps
            // no chunks in these bands.
            float r0 = 12f + 9f * hash(id + 3), r1 = 7f + 13f * hash(id + 4);
            float z1 = z0 + (hash(id + 5) - 0.5f) * 18f;
            float x0 = centreX(z0) + (float) Math.cos(a0) * r0, y0 = centreY(z0) + (float) Math.sin(a0) * r0;
            float x1 = centreX(z1) + (float) Math.cos(a1) * r1, y1 = centreY(z1) + (float) Math.sin(a1) * r1;
            float bow = 4.5f + 3f * hash(id + 6);
            // The bow pushes the middle of the arc outward along the mean of the two end angles.
            float bx = (float) Math.cos((a0 + a1) * 0.5f) * bow, by = (float) Math.sin((a0 + a1) * 0.5f) * bow;
            float pulse = 0.72f + 0.28f * (float) Math.sin(t * 2.2f + id);
            float px0 = 0, py0 = 0, pz0 = 0;
            for (int k = 0; k <= seg; k++) {
                // env is 0 at the ends and 1 at the middle.
                float u = (float) k / seg, env = 4f * u * (1f - u);
                boolean inner = k != 0 && k != seg; // the ends stay on the straight line
                float jx = inner ? (hash(id + 30 + k) - 0.5f) * 3.4f : 0, jy = inner ? (hash(id + 50 + k) - 0.5f) * 3.4f : 0;
                cam(x0 + (x1 - x0) * u + bx * env + jx, y0 + (y1 - y0) * u + by * env + jy,
                    z0 + (z1 - z0) * u + (inner ? (hash(id + 70 + k) - 0.5f) * 2f : 0));
                float qx = o[0], qy = o[1], qz = o[2];
                if (k > 0) {
                    // Fog is taken at the segment's mean depth, clamped to stay positive.
                    float f = (1f - 0.8f * fogOf(Math.max(0.05f, (pz0 + qz) * 0.5f))) * alpha * pulse;
                    float wide = 0.2f + 0.16f * env;
                    // Three nested beams: a wide dim red glow, an orange body, and a narrow pale
                    // core.
                    beam(px0, py0, pz0, qx, qy, qz, wide * 2.2f, 0xE0480C, 0.28f * f);
                    beam(px0, py0, pz0, qx, qy, qz, wide, 0xFF8A2A, 0.8f * f);
                    beam(px0, py0, pz0, qx, qy, qz, wide * 0.3f, 0xFFE8B0, 0.95f * f);
                    // The branch leaves from sample seg / 2 (4 when seg is 9) and reaches 4 units
                    // further along z.
                    if (!low && k == seg / 2) { // one side branch from the middle
                        cam(x0 + (x1 - x0) * u + bx * env + jx + (hash(id + 90) - 0.5f) * 9f,
                            y0 + (y1 - y0) * u + by * env + jy + (hash(id + 91) - 0.5f) * 9f,
                            z0 + (z1 - z0) * u + 4f);
                        beam(qx, qy, qz, o[0], o[1], o[2], wide * 0.8f, 0xFF8A2A, 0.6f * f);
                        beam(qx, qy, qz, o[0], o[1], o[2], wide * 0.25f, 0xFFE8B0, 0.8f * f);
                    }
                }
                px0 = qx; py0 = qy; pz0 = qz;
            }
        }
    }

    // ---------- the curtain at the end of the core stage ----------
    private void curtain(float z) {
        // Stacked discs hang at the end of the core stage. They are drawn only when flying
        // forward, while that end is 0.5..far units ahead.
        float zc = bound[0], d = zc - z;
        if (dir < 0f || d < 0.5f || d > far) return;
        // Fully opaque when the end is 7 or more units away, fading out as the camera closes to
        // 1.5 units.
        float a = smooth(1.5f, 7f, d) * alpha;
        if (a < 0.02f) return;
        float ccx = centreX(zc), ccy = centreY(zc);
        float[] k = { 0f, 0.12f, 0.3f, 0.55f, 0.8f };
        // The largest disc, 34 units, is pure fog colour; smaller discs lean toward the core's
        // glow.
        float[] r = { 34f, 15f, 10f, 6f, 3.2f };
        for (int i = 0; i < k.length; i++) {
            float rot = i * 0.5f + t * 0.2f * (i % 2 == 0 ? 1 : -1);
            // Each smaller disc sits 0.05 units nearer the camera so it draws in front of the
            // larger ones.
            float zz = zc - i * 0.05f;
            int col = argb(mix(FOG[CORE], GLOW[CORE], k[i]), a);
            float ca = (float) Math.cos(rot) * r[i], sa = (float) Math.sin(rot) * r[i];
            quadW(0, ccx + ca, ccy + sa, zz, ccx - sa, ccy + ca, zz, ccx - ca, ccy - sa, zz, ccx + sa, ccy - ca, zz, col, col);
        }
    }

    /** How far z is inside the given band, 0..1, eased over 7 blocks at each border. */
    private float within(int zone, float z) {
        // For example, z = bound[4] + 3 gives the AMBER weight smooth(-7, 7, 3) ≈ 0.80. Zone 0 has
        // no lower edge, and zones past the last bound have no upper edge.
        float a = zone == 0 ? -1e6f : bound[zone - 1];
        float b = zone >= bound.length ? 1e6f : bound[zone];
        float e = 7f;
        return smooth(a - e, a + e, z) * (1f - smooth(b - e, b + e, z));
    }

    // ---------- beacons: big glows ahead in the core, hyper and amber stages ----------
    private void beacon(float z) {
        // Each weight fades its beacon in and out over 7 units at its band borders.
        float wc = within(CORE, z), wh = within(HYPER, z), wa = within(AMBER, z);
        if (wc > 0.01f) { // core: the light at the end of the first stage, with a horizontal flare and rays
            // Forward, the light sits just before the core's end but at least 3 units ahead;
            // backward, it sits at least 8 units behind, no later than z = -10.
            float zc = dir > 0f ? Math.max(bound[0] - 0.6f, z + 3f) : Math.min(-10f, z - 8f);
            // The offset is held within 90% of the draw distance.
            zc = z + clamp(zc - z, -far * 0.9f, far * 0.9f);
            cam(centreX(zc), centreY(zc), zc);
            float d = o[2], ox = o[0], oy = o[1];
            if (d > 2f) {
                // The glow radius grows with depth (2 + 0.34d), so the light stays large on
                // screen.
                float r = 2f + d * 0.34f, breathe = 0.9f + 0.1f * (float) Math.sin(t * 1.7f), k = wc * alpha;
                glowRot(ox, oy, d, r * 2.6f, t * 0.05f, 0x2E7AE8, 0.5f * k);
                glowRot(ox, oy, d, r * 1.5f * breathe, 0.6f - t * 0.08f, 0x8FD0FF, 0.7f * k);
                glowRot(ox, oy, d, r * 0.7f * breathe, 0.3f + t * 0.1f, 0xFFFFFF, 0.95f * k);
                // The flare's half-width reaches 1.2 times the screen's half-width at that depth.
                float hw = d * tanHalf * Math.max(1f, aspect) * 1.2f, hh = d * 0.006f + 0.02f;
                int c0 = argb(0xDCF0FF, 0.8f * k), c1 = argb(0x8FD0FF, 0f);
                // Two quads, one each side, taper from the centre out and fade to transparent.
                c.quad(ADD, ox, oy - hh, d, c0, ox, oy + hh, d, c0, ox + hw, oy + hh * 0.3f, d, c1, ox + hw, oy - hh * 0.3f, d, c1);
                c.quad(ADD, ox, oy - hh, d, c0, ox, oy + hh, d, c0, ox - hw, oy + hh * 0.3f, d, c1, ox - hw, oy - hh * 0.3f, d, c1);
                int rays = low ? 8 : 16;
                for (int i = 0; i < rays; i++) {
                    float ang = i * TWO_PI / rays + t * 0.07f + 0.5f * hash(i * 31 + 7);
                    // Each ray's length oscillates between 1.6r and 4r at a seeded rate.
                    float len = r * (1.6f + 2.4f * (0.5f + 0.5f * (float) Math.sin(t * (0.5f + hash(i * 17 + 3)) + i * 2.1f)));
                    ray(ox, oy, d, ang, r * 0.25f, len, r * 0.05f, 0xC4E8FF, 0.4f * k);
                }
            }
        }
        if (wh > 0.01f) { // hyper: a white star with flickering rays re-seeded every 0.2 s
            float zc = z + dir * far * 0.8f;
            cam(centreX(zc), centreY(zc), zc);
            float d = o[2], ox = o[0], oy = o[1], k = wh * alpha, r = d * 0.2f;
            // step advances ten times per second. Ray angles use step / 2, so they reseed every
            // 0.2 s, while lengths reseed every 0.1 s.
            int step = (int) Math.floor(t * 10f);
            glowRot(ox, oy, d, r * 3.4f, t * 0.3f, 0x5E8EE6, 0.45f * k);
            glowRot(ox, oy, d, r * 1.8f, -t * 0.5f, 0xDCEBFF, 0.8f * k);
            glowRot(ox, oy, d, r * 0.8f, t * 0.9f, 0xFFFFFF, k);
            int rays = low ? 14 : 34;
            for (int i = 0; i < rays; i++) {
                int id = i * 53 + step / 2 * 977;
                float ang = hash(id) * TWO_PI, len = r * (1.2f + 4.2f * hash(i * 71 + step * 131)), w = r * (0.03f + 0.07f * hash(id + 1));
                // Every fifth ray from index 3 is cyan and from index 4 pink, both dimmer than the
                // white ones.
                int kind = i % 5;
                ray(ox, oy, d, ang, r * 0.15f, len, w, kind == 3 ? 0x4AD8FF : kind == 4 ? 0xFF6AB0 : 0xFFFFFF,
                    (kind >= 3 ? 0.55f : 0.75f) * k);
            }
        }
        if (wa > 0.01f) { // amber: a pulsing warm sun
            float zc = z + dir * far * 0.75f;
            cam(centreX(zc), centreY(zc), zc);
            // Pulses between 0.6 and 1.0 of its band weight.
            float d = o[2], k = wa * alpha * (0.8f + 0.2f * (float) Math.sin(t * 3.1f)), r = d * 0.22f;
            glowRot(o[0], o[1], d, r * 3f, t * 0.2f, 0xE0621A, 0.5f * k);
            glowRot(o[0], o[1], d, r * 1.5f, -t * 0.3f, 0xFFC060, 0.7f * k);
            glowRot(o[0], o[1], d, r * 0.6f, t * 0.5f, 0xFFF0C8, 0.8f * k);
        }
    }

    // ---------- dust motes: short streaks drifting along the tunnel ----------
    private void motes(float lo, float hi) {
        // Each mote is a world-fixed streak of length len along the travel
        // axis, drawn as a ribbon fading toward its far end.
        float cell = 2f;
        int per = low ? 4 : 11;
        // Streak length is at least 0.25 and grows with speed. For example, 40 units/s gives 1.8
        // units.
        float len = Math.max(0.25f, speed * 0.045f);
        int i0 = (int) Math.floor(lo / cell), i1 = (int) Math.ceil(hi / cell);
        for (int i = i0; i <= i1; i++) {
            for (int j = 0; j < per; j++) {
                int id = i * 613 + j * 29 + 17;
                float z = (i + hash(id)) * cell, ang = hash(id + 1) * TWO_PI;
                // Radius 0.7..6.5 from the centreline, skewed outward by the square root.
                float h = hash(id + 2), rad = 0.7f + (float) Math.sqrt(h) * 5.8f;
                float x = centreX(z) + (float) Math.cos(ang) * rad, y = centreY(z) + (float) Math.sin(ang) * rad;
                // The colour comes from the band at the mote's jittered position.
                int col = MOTE[zoneOf(z, hash(id + 3))];
                float wd = 0.035f + 0.045f * hash(id + 4);
                cam(x, y, z); float ax = o[0], ay = o[1], az = o[2];
                float z2 = z + dir * len;
                // The far end follows the centreline's drift, so the streak stays parallel to the
                // tunnel.
                cam(x + centreX(z2) - centreX(z), y + centreY(z2) - centreY(z), z2);
                float bx = o[0], by = o[1], bz = o[2];
                if (bz < .05f) continue; // whole streak behind the near plane
                // Fog is taken at the near end, clamped just past the near plane.
                float k = (1 - fogOf(az < .05f ? .05f : az)) * alpha;
                if (k > .02f) {
                    ribbon(ax, ay, az, bx, by, bz, wd, col, 0.95f * k);
                    if (az > .6f && (j & 1) == 0) glowCam(ax, ay, az, wd * 2.6f, col, 0.8f * k); // every other close mote gets a head glow
                    // a few motes twinkle with a cross sparkle
                    float h2 = hash(id + 5);
                    if (az > .8f && h2 < (low ? 0.08f : 0.2f)) {
                        // Flicker frequency rises with the seed, from 9 up to about 79 rad/s.
                        float fl = (float) Math.sin(t * (9f + 14f * h2 * 5f) + id);
                        if (fl > .1f) {
                            // White at the flicker's peak, otherwise cyan or violet depending on
                            // the seed.
                            int qc = fl > .7f ? 0xFFFFFF : (h2 < 0.1f ? 0x8FF4FF : 0xE0A8FF);
                            int cc = argb(qc, 0.9f * k);
                            float l = wd * (4f + 5f * fl), w = wd * .7f;
                            c.quad(ADD, ax - l, ay - w, az, cc, ax + l, ay - w, az, cc, ax + l, ay + w, az, cc, ax - l, ay + w, az, cc);
                            c.quad(ADD, ax - w, ay - l, az, cc, ax + w, ay - l, az, cc, ax + w, ay + l, az, cc, ax - w, ay + l, az, cc);
                        }
                    }
                }
            }
        }
    }

    // ---------- stage portals: rings of lit teeth at the band borders ----------
    private void portals(float lo, float hi) {
        // Rings of lit teeth mark the first five stage ends, with a halo around each.
        int n = low ? 8 : 16;
        for (int k = 0; k < 5; k++) {
            float z = bound[k];
            if (z < lo || z > hi) continue;
            // Forward, a ring takes the colour of the band after its boundary; backward, the band
            // before it, which is the one being entered either way.
            int zone = dir > 0 ? k + 1 : k; // coloured by the band being entered
            float ccx = centreX(z), ccy = centreY(z);
            for (int i = 0; i < n; i++) {
                rotZ(m, i * TWO_PI / n + t * 0.8f);
                boolean big = i % 2 == 0; // alternating big and small teeth
                // Big and small teeth alternate at radius 5.5 and 6.2, reaching inward from the
                // walls.
                float r = 7f - (big ? 1.5f : 0.8f);
                box(ccx, ccy, z, m, r, 0, 0, big ? 1.1f : 0.5f, 0.75f, 0.5f, GLOW[zone], true, z);
            }
            cam(ccx, ccy, z); float d = o[2];
            if (d > 1f) {
                float a = 0.2f * (1f - fogOf(d));
                // The halo's radius of 8.75 encloses the tooth ring.
                glowCam(o[0], o[1], d, 8.75f, GLOW[zone], a);
            }
        }
    }

    // ---------- screen-space lens effects ----------
    private void lens(float z, float sn) {
        // Works at depth 1, where tanHalf is the screen's half-height. rim, 3% past the screen
        // diagonal, makes the overlay cover the corners.
        float hh = tanHalf, hw = hh * Math.max(1f, aspect), rim = (float) Math.sqrt(hw * hw + hh * hh) * 1.03f;
        float wh = within(HYPER, z);
        int n = low ? 12 : 24;
        for (int i = 0; i < n; i++) { // vignette ring; in the hyper stage a red/cyan fringe
            // The vignette is transparent inside 0.62 of the half-height and darkens to 0.72
            // opacity at the rim.
            float a0 = i * TWO_PI / n, a1 = (i + 1) * TWO_PI / n, r0 = hh * 0.62f;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0), c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            int in = argb(0x000004, 0), out = argb(0x000004, 0.72f * alpha);
            c.quad(OVER, c0 * r0, s0 * r0, 1, in, c1 * r0, s1 * r0, 1, in, c1 * rim, s1 * rim, 1, out, c0 * rim, s0 * rim, 1, out);
            if (wh > .02f) {
                // cos of the segment's mid angle puts cyan on the right and pink on the left,
                // strongest at the horizontal edges.
                float side = (float) Math.cos((a0 + a1) * 0.5f);
                int fr = argb(side > 0 ? 0x2AD8FF : 0xFF3A9A, 0.3f * wh * Math.abs(side) * alpha);
                float f0 = hh * 0.8f;
                c.quad(OVER, c0 * f0, s0 * f0, 1, argb(0, 0), c1 * f0, s1 * f0, 1, argb(0, 0), c1 * rim, s1 * rim, 1, fr, c0 * rim, s0 * rim, 1, fr);
            }
        }
        // speed lines at high speed, re-seeded in steps
        float fast = smooth(0.22f, 0.7f, sn) * alpha;
        if (fast > .02f) {
            // step advances twelve times a second.
            int lines = low ? 14 : 46, step = (int) Math.floor(t * 12f);
            for (int i = 0; i < lines; i++) {
                // (step + i) / 3 changes every 3 steps, so each line reseeds every 0.25 s,
                // staggered so the lines do not all change at once.
                int id = i * 389 + ((step + i) / 3) * 7919;
                float ang = hash(id) * TWO_PI, r0 = hh * (0.42f + 0.55f * hash(id + 1));
                // Lines start 0.42..0.97 of the half-height out and lengthen with normalised
                // speed.
                float r1 = r0 + hh * (0.2f + 0.9f * hash(id + 2)) * (0.5f + sn);
                float w = hh * (0.0015f + 0.003f * hash(id + 3)), a = (0.25f + 0.45f * hash(id + 4)) * fast;
                streak(ang, r0, r1, w, 0xFFFFFF, a);
                if (wh > .02f && (i & 1) == 0) { // colour-split copies in the hyper stage
                    streak(ang + 0.011f, r0, r1, w, 0xFF3A9A, a * .8f * wh);
                    streak(ang - 0.011f, r0, r1, w, 0x2AD8FF, a * .8f * wh);
                }
            }
        }
    }

    private void streak(float ang, float r0, float r1, float w, int rgb, float a) {
        // (nx, ny) is the sideways half-width, perpendicular to the streak's direction.
        float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang), nx = -dy * w, ny = dx * w;
        int c0 = argb(rgb, 0), c1 = argb(rgb, a);
        // Transparent at r0, opaque at r1, and 2.5 times wider at the outer end.
        c.quad(OVER, dx * r0 - nx, dy * r0 - ny, 1, c0, dx * r0 + nx, dy * r0 + ny, 1, c0,
            dx * r1 + nx * 2.5f, dy * r1 + ny * 2.5f, 1, c1, dx * r1 - nx * 2.5f, dy * r1 - ny * 2.5f, 1, c1);
    }

    /** One additive ray in the plane z, from radius r0 to r1 at a screen angle, fading out. */
    private void ray(float x, float y, float z, float ang, float r0, float r1, float w, int rgb, float a) {
        // Skipped when nearly invisible or behind the near plane.
        if (a <= .01f || z < .05f) return;
        float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang), nx = -dy * w, ny = dx * w;
        int c0 = argb(rgb, a), c1 = argb(rgb, 0);
        c.quad(ADD, x + dx * r0 - nx, y + dy * r0 - ny, z, c0, x + dx * r0 + nx, y + dy * r0 + ny, z, c0,
            x + dx * r1 + nx * .2f, y + dy * r1 + ny * .2f, z, c1, x + dx * r1 - nx * .2f, y + dy * r1 - ny * .2f, z, c1);
    }

    /** Camera-facing additive band of uniform colour between two camera-space
     *  points, clipped to the near plane. */
    private void beam(float ax, float ay, float az, float bx, float by, float bz, float wd, int rgb, float a) {
        // Skipped when nearly invisible or when both ends lie behind the 0.05 near plane.
        if (a <= .02f || az < .05f && bz < .05f) return;
        // Moves the end that lies behind the plane along the segment onto the plane, keeping the
        // other end.
        if (az < .05f) { float q = (.05f - az) / (bz - az); ax += (bx - ax) * q; ay += (by - ay) * q; az = .05f; }
        else if (bz < .05f) { float q = (.05f - bz) / (az - bz); bx += (ax - bx) * q; by += (ay - by) * q; bz = .05f; }
        float dx = bx - ax, dy = by - ay, dzz = bz - az;
        float mx = (ax + bx) * .5f, my = (ay + by) * .5f, mz = (az + bz) * .5f;
        // Crossing the segment with the view ray to its midpoint gives a width direction
        // perpendicular to both, so the band faces the camera.
        float nx = dy * mz - dzz * my, ny = dzz * mx - dx * mz, nz = dx * my - dy * mx, nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-6f) return;
        nx *= wd / nl; ny *= wd / nl; nz *= wd / nl;
        int col = argb(rgb, a);
        c.quad(ADD, ax + nx, ay + ny, az + nz, col, bx + nx, by + ny, bz + nz, col, bx - nx, by - ny, bz - nz, col, ax - nx, ay - ny, az - nz, col);
    }

    // ---------- fog and boxes ----------
    /** Depth fade for the additive effects, quantised to 12 steps. */
    private float fogOf(float dist) {
        // For example, far 112 ramps fog over 16..106, and depth 61 gives exactly 0.5 after
        // rounding to twelfths.
        float k = smooth(16f, this.far - 6f, dist);
        return (float) Math.floor(k * 12f + .5f) / 12f;
    }

    private final int[] vc = new int[4];
    /** Shaded box: centre (x,y,z) + m * (lx,ly,lz), half sizes hx,hy,hz along m's axes. */
    private void box(float x, float y, float z, float[] m,
                              float lx, float ly, float lz, float hx, float hy, float hz,
                              int rgb, boolean lit, float zf) {
        // World centre of the box: the anchor plus the local offset turned through m's columns. It
        // is projected at once.
        float wx = x + m[0] * lx + m[3] * ly + m[6] * lz, wy = y + m[1] * lx + m[4] * ly + m[7] * lz, wz = z + m[2] * lx + m[5] * ly + m[8] * lz; cam(wx, wy, wz);
        float ox = o[0], oy = o[1], oz = o[2];
        // Culls by depth with the half-size sum as margin.
        if (oz < -(hx + hy + hz) || oz > this.far + hx + hy + hz) return;
        // shrink boxes that are very close or cover too much of the screen;
        // chained links only shrink across their length
        float near = 0.3f + 0.7f * smooth(1.5f, 11f, oz);
        // a1 is the largest half-size and a2 the middle one.
        float a1 = Math.max(hx, Math.max(hy, hz)), a2 = hx + hy + hz - a1 - Math.min(hx, Math.min(hy, hz));
        // cover estimates how much of the view the box's largest face fills at this depth. A chain
        // link scales only its width term by near.
        float dd = Math.max(oz, .6f), cover = a1 * (chain ? a2 * near : a2) / (dd * dd * tanHalf * tanHalf * Math.max(1f, aspect));
        // Chains cap cover at 0.05 by narrowing their cross-section only. Other boxes cap cover *
        // near² at 0.07: for example, half sizes 4, 4, 1 at depth 11 with tanHalf 0.7265 and
        // aspect 1.78 give cover about 0.14, so they scale by about 0.71.
        if (chain) { near *= cover > 0.05f ? 0.05f / cover : 1f; hx *= near; hy *= near; }
        else { near *= cover * near * near > .07f ? (float) Math.sqrt(.07f / (cover * near * near)) : 1f; hx *= near; hy *= near; hz *= near; }
        float reach = hx + hy + hz;
        // A widened frustum test, 1.25 times the view plus the box's reach, on each screen axis.
        float lim = (oz + reach) * tanHalf * Math.max(1f, aspect) * 1.25f + reach;
        if (Math.abs(ox) > lim || Math.abs(oy) > lim) return;
        float[] a = m2; // box axes in view space
        for (int k = 0; k < 3; k++) {
            float vx = m[k * 3], vy = m[k * 3 + 1], vz = m[k * 3 + 2];
            a[k * 3] = vx * rx + vy * ry + vz * rz;
            a[k * 3 + 1] = vx * ux + vy * uy + vz * uz;
            a[k * 3 + 2] = vx * fx + vy * fy + vz * fz;
        }
        for (int i = 0; i < 8; i++) { // all 8 corners; taper < 1 narrows the +z end
            // The taper narrows only the corners with the z bit set, so shards and spikes come to
            // a point at their +z end.
            float tp = (i & 4) == 0 ? 1f : taper;
            // Corner bits: bit 0 picks ±x, bit 1 ±y and bit 2 ±z. FACES relies on this numbering.
            float sx = ((i & 1) == 0 ? -hx : hx) * tp, sy = ((i & 2) == 0 ? -hy : hy) * tp, sz = (i & 4) == 0 ? -hz : hz;
            cs[i * 3] = ox + a[0] * sx + a[3] * sy + a[6] * sz;
            cs[i * 3 + 1] = oy + a[1] * sx + a[4] * sy + a[7] * sz;
            cs[i * 3 + 2] = oz + a[2] * sx + a[5] * sy + a[8] * sz;
        }
        // The band comes from zf, not from the box's own position, so a feature's parts share one
        // palette.
        int s = zoneAt(zf), fogCol = FOG[s], glow = GLOW[s], dark = WALL[s][0];
        if (lit) bloom(ox, oy, oz, reach * 1.5f + 0.25f, mix(rgb, glow, 0.4f), s);
        // position-keyed seed for per-face brightness jitter and tile variant
        int seed = Math.round(wx * 3.1f) * 73 + Math.round(wy * 3.1f) * 151 + Math.round(wz * 1.7f) * 283;
        float inv = 1f / reach;
        for (int f = 0; f < 6; f++) {
            // f >> 1 picks the axis, and even f takes the negative face.
            int axis = f >> 1; float sign = (f & 1) == 0 ? -1f : 1f, half = axis == 0 ? hx : (axis == 1 ? hy : hz);
            float nx = a[axis * 3] * sign, ny = a[axis * 3 + 1] * sign, nz = a[axis * 3 + 2] * sign;
            // The camera is at the origin in view space, so a face whose centre and outward normal
            // point the same way faces away.
            if ((ox + nx * half) * nx + (oy + ny * half) * ny + (oz + nz * half) * nz >= 0) continue; // back face
            // The light direction is fixed in camera space. For example, a face pointing up scores
            // 0.6 and gets full shade, while one pointing at the camera scores 0.66 and also lands
            // on the brightest step.
            float l = -.45f * nx + .6f * ny + -.66f * nz; // fixed light direction, four shade steps
            float shade = l > .45f ? 1f : (l > .05f ? .68f : (l > -.35f ? .42f : .24f));
            // Lit boxes squeeze their shade into 0.6..1.
            if (lit) shade = .6f + .4f * shade;
            // ±7% per-face jitter from the position seed.
            shade *= .93f + .14f * hash(seed + f * 17);
            int face = scale(lit ? rgb : mix(rgb, dark, DULL[s]), Math.min(1f, shade));
            // top-lit faces lean toward the glow colour, others toward the dark wall colour
            face = l > .45f ? mix(face, glow, lit ? .22f : .1f) : mix(face, dark, lit ? 0f : .45f * (1f - shade));
            int[] q = FACES[f];
            // Boxes whose band fog exceeds 0.8 get tile 0, untextured.
            boolean skinned = fogZ(oz, s) < .8f; // only less-fogged boxes get a texture tile
            // skin, or the band's default, times four plus a seeded variant 0..3.
            c.tile(skinned ? (skin >= 0 ? skin : ZONE_SKIN[s]) * 4 + ((seed + f * 29) & 3) : 0);
            for (int v = 0; v < 4; v++) {
                float vx = cs[q[v] * 3], vy = cs[q[v] * 3 + 1], vz = cs[q[v] * 3 + 2];
                float dist = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
                float id = 1f / Math.max(dist, .001f);
                // Signed offset of the vertex along the light direction, relative to the box
                // reach, roughly -1..1.
                float g = ((vx - ox) * -.45f + (vy - oy) * .6f + (vz - oz) * -.66f) * inv;
                // 1 minus the cosine between the face normal and the ray to the vertex; it nears 1
                // where the face is seen edge-on.
                float graze = 1f - Math.abs(nx * vx + ny * vy + nz * vz) * id; // grazing angle -> rim light
                float rim = smooth(.62f, .97f, graze) * (lit ? .5f : .34f);
                // Vertices toward the light brighten up to 1.3 times; textured faces get a further
                // 1.17 factor.
                int col = scale(face, Math.min(1.3f, 1f + .3f * g) * (skinned ? 1.17f : 1f));
                col = mix(col, glow, rim);
                // Unlit boxes darken toward the band's dark colour when they are within 2..16
                // units of the camera.
                if (!lit) col = mix(col, dark, SIL[s] * (1f - smooth(2f, 16f, dist)));
                float fog = fogZ(dist, s) * (lit ? .7f : 1f); // lit boxes fade slower
                // glass multiplies the opacity, so crystal boxes are slightly see-through.
                vc[v] = argb(mix(col, fogCol, fog), alpha * glass);
            }
            // Corners follow the FACES winding for this face.
            c.quad(SOLID, cs[q[0] * 3], cs[q[0] * 3 + 1], cs[q[0] * 3 + 2], vc[0], cs[q[1] * 3], cs[q[1] * 3 + 1], cs[q[1] * 3 + 2], vc[1], cs[q[2] * 3], cs[q[2] * 3 + 1], cs[q[2] * 3 + 2], vc[2], cs[q[3] * 3], cs[q[3] * 3 + 1], cs[q[3] * 3 + 2], vc[3]);
        }
        c.tile(0); // back to untextured for whatever draws next
    }

    // ---------- glows ----------

    private void bloom(float ox, float oy, float oz, float r, int rgb, int zone) {
        // Skipped in low mode, closer than 1 unit, or beyond 70% of the draw distance.
        if (low || oz < 1f || oz > this.far * .7f) return;
        // Strength is 0.17 faded by the box's band fog, the global fade and glass.
        float a = .17f * (1 - fogZ(oz, zone)) * alpha * glass;
        int col = rgb;
        glowRot(ox, oy, oz, r, 0.4f, col, a);
        glowRot(ox, oy, oz, r, 1.185f, col, a); // second copy rotated for a rounder shape
    }

    /** Soft glow at a world point, faded by fog. */
    private void soft(float x, float y, float z, float r, int rgb, float a) {
        // Skipped closer than 0.6 units or beyond the draw distance.
        cam(x, y, z); if (o[2] < .6f || o[2] > this.far) return;
        a *= (1 - fogOf(o[2])) * alpha * 0.6f;
        glowRot(o[0], o[1], o[2], r * 1.3f, 0.2f, rgb, a);
        glowRot(o[0], o[1], o[2], r * 1.3f, 0.985f, rgb, a); // second copy rotated for a rounder shape
    }

    /** Per-band fog for boxes, quantised to 36 steps. */
    private float fogZ(float dist, int zone) {
        // For example, at far 112 CORE fogs over 10..80.6 units and AMBER over 3..44.8; the end is
        // always at least 8 units past the start.
        float k = smooth(FOG_NEAR[zone], Math.max(FOG_NEAR[zone] + 8f, this.far * FOG_END[zone]), dist);
        return (float) Math.floor(k * 36f + .5f) / 36f;
    }

    /** Depth fade for the membranes, quantised to 36 steps. */
    private float fogV(float dist) {
        // Same ramp as fogOf() but in finer 36 steps.
        float k = smooth(16f, this.far - 6f, dist);
        return (float) Math.floor(k * 36f + .5f) / 36f;
    }

    /** Camera-facing additive ribbon from a (full colour) to b (transparent), clipped to the near plane. */
    private void ribbon(float ax, float ay, float az, float bx, float by, float bz, float wd, int rgb, float a) {
        // Skipped when the far end is behind the near plane; only the near end is clipped.
        if (bz < .05f || a <= .02f) return;
        if (az < .05f) { float q = (.05f - az) / (bz - az); ax += (bx - ax) * q; ay += (by - ay) * q; az = .05f; }
        float dx = bx - ax, dy = by - ay, dzz = bz - az;
        // Width runs perpendicular to the ribbon and to the view ray at its near end.
        float nx = dy * az - dzz * ay, ny = dzz * ax - dx * az, nz = dx * ay - dy * ax, nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (nl < 1e-6f) return;
        nx *= wd / nl; ny *= wd / nl; nz *= wd / nl;
        int c0 = argb(rgb, a), c1 = argb(rgb, 0);
        // The colour is full at a and transparent at b.
        c.quad(ADD, ax + nx, ay + ny, az + nz, c0, bx + nx, by + ny, bz + nz, c1, bx - nx, by - ny, bz - nz, c1, ax - nx, ay - ny, az - nz, c0);
    }

    private void dot(float x, float y, float z, float r, int rgb, float a) {
        // A screen-aligned square of half-size r, skipped when faint or behind the near plane.
        if (a <= .02f || z < .05f) return;
        int col = argb(rgb, a);
        c.quad(ADD, x - r, y - r, z, col, x + r, y - r, z, col, x + r, y + r, z, col, x - r, y + r, z, col);
    }

    /** Octagonal additive glow in camera space: bright centre fading to the rim. */
    private void glowRot(float x, float y, float z, float r, float rot, int rgb, float a) {
        if (a <= .008f || z < .05f) return;
        // Four quads share the centre. Each spans a quarter turn through a mid point at 45 degrees
        // whose distance is 0.72 * √2 * r, about 1.02r.
        float ca = (float) Math.cos(rot) * r, sa = (float) Math.sin(rot) * r;
        int c0 = argb(rgb, a), c1 = argb(rgb, 0);
        c.quad(ADD, x, y, z, c0, x + ca, y + sa, z, c1, x + (ca - sa) * .72f, y + (sa + ca) * .72f, z, c1, x - sa, y + ca, z, c1);
        c.quad(ADD, x, y, z, c0, x - sa, y + ca, z, c1, x + (-sa - ca) * .72f, y + (ca - sa) * .72f, z, c1, x - ca, y - sa, z, c1);
        c.quad(ADD, x, y, z, c0, x - ca, y - sa, z, c1, x + (-ca + sa) * .72f, y + (-sa - ca) * .72f, z, c1, x + sa, y - ca, z, c1);
        c.quad(ADD, x, y, z, c0, x + sa, y - ca, z, c1, x + (sa + ca) * .72f, y + (-ca + sa) * .72f, z, c1, x + ca, y + sa, z, c1);
    }

    /**
     * One row per face, in the order box() loops over: -x, +x, -y, +y, -z, +z. Each row lists
     * corner indices by the bit layout box() uses.
     */
    private static final int[][] FACES = { { 0, 2, 6, 4 }, { 1, 3, 7, 5 }, { 0, 1, 5, 4 }, { 2, 3, 7, 6 }, { 0, 1, 3, 2 }, { 4, 5, 7, 6 } };

    /** Quad from four world points; the first two take c0, the last two c1. */
    private void quadW(int mode, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2,
                       float z2, float x3, float y3, float z3, int c0, int c1) {
        // Projects each corner in turn, copying o before the next cam() call overwrites it.
        cam(x0, y0, z0); float ax = o[0], ay = o[1], az = o[2];
        cam(x1, y1, z1); float bx = o[0], by = o[1], bz = o[2];
        cam(x2, y2, z2); float cx2 = o[0], cy2 = o[1], cz2 = o[2];
        cam(x3, y3, z3);
        c.quad(mode, ax, ay, az, c0, bx, by, bz, c0, cx2, cy2, cz2, c1, o[0], o[1], o[2], c1);
    }

    /** Square glow at a world point, faded by fog. */
    private void glow(float x, float y, float z, float r, int rgb, float a) {
        cam(x, y, z);
        // Glows closer than 0.4 units are skipped.
        if (o[2] < .4f) return;
        glowCam(o[0], o[1], o[2], r, rgb, a * (1f - fogOf(o[2])));
    }

    /** Square glow in camera space: a faint outer square and a bright inner one. */
    private void glowCam(float x, float y, float z, float r, int rgb, float a) {
        a *= alpha;
        if (a <= .01f) return;
        // The outer square gets 35% of the strength and the inner square, 0.45 of its size, the
        // full strength.
        int c0 = argb(rgb, a * .35f), c1 = argb(rgb, a);
        c.quad(ADD, x - r, y - r, z, c0, x + r, y - r, z, c0, x + r, y + r, z, c0, x - r, y + r, z, c0);
        float q = r * .45f;
        c.quad(ADD, x - q, y - q, z, c1, x + q, y - q, z, c1, x + q, y + q, z, c1, x - q, y + q, z, c1);
    }

    /** Full-screen overlay of the given colour. */
    private void over(int rgb, float a) {
        if (a <= .004f) return;
        int col = argb(rgb, a);
        // At depth 1 tanHalf is the half-height; 5% extra and the aspect-ratio widening make the
        // quad overhang the screen.
        float d = 1f, hh = d * tanHalf * 1.05f, hw = hh * Math.max(1f, aspect);
        c.quad(OVER, -hw, -hh, d, col, hw, -hh, d, col, hw, hh, d, col, -hw, hh, d, col);
    }

    /**
     * Scratch matrices for strands and shards (ma) and rock spikes (mb), kept apart from m so that
     * orienting them leaves the rock body's rotation intact.
     */
    private final float[] ma = new float[9], mb = new float[9];
    /**
     * Both stay at 1 except around the box() calls that set them; callers reset them right after.
     */
    private float taper = 1f, glass = 1f; // glass = box opacity
    /** Atlas skin for the boxes being drawn; -1 = the band's own ZONE_SKIN.
     *  Only boxes that are not too fogged take it. */
    private int skin = -1;
    /**
     * Indexed by thing() kind 0..9.
     */
    private static final int[] THING_SKIN = { S_SPORE, S_CELL, S_FACET, S_MOSS, S_PLATE, S_PLATE, S_STREAK, S_STREAK, S_CELL, S_CELL };
    /**
     * Default skin per band, used while skin is -1.
     */
    private static final int[] ZONE_SKIN = { S_PLATE, S_FIBRE, S_MOSS, S_FACET, S_STREAK, S_CELL, S_ROCK, S_ROCK };
    /**
     * Set only around box() calls for long pieces (ribs, strands, shards), so their length is not
     * shrunk.
     */
    private boolean chain;

    /** Builds an orthonormal basis whose third axis points along (dx,dy,dz). */
    private static void aim(float[] m, float dx, float dy, float dz) {
        // A zero-length direction falls back to the identity via rotZ(m, 0).
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-6f) { rotZ(m, 0); return; }
        dx /= l; dy /= l; dz /= l;
        float xx, xy, xz;
        // The first axis is perpendicular to the direction in a plane chosen by how vertical the
        // direction is, which avoids a near-zero cross product.
        if (Math.abs(dy) > .95f) { xx = 0; xy = dz; xz = -dy; } else { xx = dz; xy = 0; xz = -dx; }
        float xl = (float) Math.sqrt(xx * xx + xy * xy + xz * xz); xx /= xl; xy /= xl; xz /= xl;
        m[0] = xx; m[1] = xy; m[2] = xz;
        // The second axis is direction × first, completing an orthonormal basis; the third axis is
        // the direction itself.
        m[3] = dy * xz - dz * xy; m[4] = dz * xx - dx * xz; m[5] = dx * xy - dy * xx;
        m[6] = dx; m[7] = dy; m[8] = dz;
    }

    /** Vines (jungle) and fibres (amber): quadratic curves from wall to wall,
     *  sagging toward the centre, drawn as chains of boxes with occasional buds. */
    private void strands(float lo, float hi) {
        // Each 2.5-unit cell holds several strands; the scan reaches 6 units past the range
        // because a strand's ends can differ by up to 4.5 units in z.
        final float cell = 2.5f;
        int seg = low ? 4 : 9;
        int i0 = (int) Math.floor((lo - 6f) / cell), i1 = (int) Math.ceil((hi + 6f) / cell);
        for (int i = i0; i <= i1; i++) {
            int zc = zoneAt((i + 0.5f) * cell);
            if (zc != JUNGLE && zc != AMBER) continue;
            int n = low ? 2 : (zc == JUNGLE ? 8 : 6);
            for (int j = 0; j < n; j++) {
                int id = i * 1741 + j * 97 + 5;
                // The far end lies within ±4.5 units along the road; zm is the midpoint used as
                // the z control.
                float z0 = (i + hash(id)) * cell, z2 = z0 + (hash(id + 1) - .5f) * 9f, zm = (z0 + z2) * .5f;
                int zone = zoneAt(z0);
                if (zone != zc || zoneAt(z2) != zc) continue; // both ends inside the band
                // The far end is 0.45π..0.95π around the ring, clockwise or counter-clockwise at
                // random.
                float a0 = hash(id + 2) * TWO_PI, a2 = a0 + (.45f + .5f * hash(id + 3)) * (float) Math.PI * (hash(id + 4) < .5f ? 1 : -1);
                float r = 7.3f;
                float x0 = centreX(z0) + (float) Math.cos(a0) * r, y0 = centreY(z0) + (float) Math.sin(a0) * r;
                float x2 = centreX(z2) + (float) Math.cos(a2) * r, y2 = centreY(z2) + (float) Math.sin(a2) * r;
                // the curve's midpoint sits at distance `want` from the centreline
                float mx = (x0 + x2) * .5f - centreX(zm), my = (y0 + y2) * .5f - centreY(zm);
                float ml = (float) Math.sqrt(mx * mx + my * my), hw = hash(id + 5);
                // 20% of strands sag close, to 1.7 units from the centreline; the rest stop
                // 2.3..4.9 away.
                float want = hw < 0.2f ? 1.7f : 2.3f + 2.6f * hw;
                // When the ends mirror each other so their midpoint falls on the centreline, a
                // fixed sideways direction stands in for the sag direction.
                if (ml < 0.05f) { mx = (float) Math.cos(a0 + 1.57f); my = (float) Math.sin(a0 + 1.57f); ml = 1f; }
                float sway = 0.25f * (float) Math.sin(t * (0.6f + hash(id + 6)) + id);
                float qx = centreX(zm) + mx / ml * (want + sway), qy = centreY(zm) + my / ml * (want + sway);
                // Choosing c = 2q - (p0 + p2) / 2 makes the quadratic curve pass exactly through q
                // at u = 0.5.
                float cx = 2f * qx - (x0 + x2) * .5f, cy = 2f * qy - (y0 + y2) * .5f;
                float hk = hash(id + 7);
                float w = hk < 0.07f ? 0.26f + 0.2f * hash(id + 8) : 0.035f + 0.12f * hk * hk; // rare thick strand
                int[] pal = zone == JUNGLE ? VINE : FIBRE;
                // The factor stays just under the palette length, so the index never runs past the
                // end.
                int base = pal[(int) (hash(id + 9) * (pal.length - 0.01f))];
                boolean hot = zone == AMBER && hash(id + 10) < .06f; // rare lit fibre
                float px = x0, py = y0, pz = z0;
                for (int k = 1; k <= seg; k++) {
                    float u = (float) k / seg, v = 1f - u;
                    float bx = v * v * x0 + 2f * v * u * cx + u * u * x2;
                    float by = v * v * y0 + 2f * v * u * cy + u * u * y2;
                    // With zm as control, z moves almost linearly from end to end.
                    float bz = v * v * z0 + 2f * v * u * zm + u * u * z2;
                    float dx = bx - px, dy = by - py, dzz = bz - pz, len = (float) Math.sqrt(dx * dx + dy * dy + dzz * dzz);
                    aim(ma, dx, dy, dzz);
                    // thicker toward the ends, thinnest at the middle
                    float ww = w * (.45f + 1.1f * sq(2f * (u - .5f / seg) - 1f));
                    chain = true;
                    // A half-length of 0.53 of the segment makes neighbouring links overlap
                    // slightly at the joints.
                    box((px + bx) * .5f, (py + by) * .5f, (pz + bz) * .5f, ma, 0, 0, 0, ww, ww, len * .53f, scale(base, .85f + .3f * hash(id + 20 + k)), hot, zm);
                    chain = false;
                    // occasional buds on the joints, the rarest ones glowing
                    float hb = hash(id + 40 + k);
                    // Buds sit on inner joints only, never at the far end.
                    if (k < seg && hb < (low ? 0.08f : 0.16f)) {
                        float q = Math.min(0.2f, Math.max(0.07f, ww * 1.8f));
                        // Under 0.05 buds glow and get a soft halo; jungle buds under 0.09 are red
                        // and lit; the rest are dull.
                        int bud = zone == AMBER ? (hb < .05f ? 0xFFD88A : 0x6A2C0C) : (hb < .05f ? 0x5FD9CC : (hb < .09f ? 0xA8403A : 0x4E6A3A));
                        box(bx, by, bz, ma, 0, 0, 0, q, q, q, bud, hb < .09f, zm);
                        if (hb < .05f) soft(bx, by, bz, q * 3f, zone == AMBER ? 0xFFB050 : 0x5FD9CC, .6f);
                    }
                    px = bx; py = by; pz = bz;
                }
            }
        }
    }

    /** Crystal shards: in SHARDS they grow inward from the wall, in HYPER they
     *  float as wobbling needles pointing down the road. */
    private void shards(float lo, float hi) {
        // Cells are 1.6 units; the scan reaches 4 units past the range so long shards near the
        // edges are kept.
        float cell = 1.6f;
        int i0 = (int) Math.floor((lo - 4f) / cell), i1 = (int) Math.ceil((hi + 4f) / cell);
        for (int i = i0; i <= i1; i++) {
            int zc = zoneAt((i + 0.5f) * cell);
            if (zc != SHARDS && zc != HYPER) continue;
            int n = low ? 2 : (zc == SHARDS ? 9 : 4);
            for (int j = 0; j < n; j++) {
                int id = i * 2203 + j * 61 + 9;
                float z = (i + hash(id)) * cell, a = hash(id + 1) * TWO_PI, h = hash(id + 2), h2 = hash(id + 3);
                // Shards must match the cell's band at their jittered position and stay 2 units
                // clear of gates.
                if (zoneOf(z, hash(id + 4)) != zc || gateNear(z, 2f)) continue;
                float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
                float ccx = centreX(z), ccy = centreY(z);
                // 12% of shards can take the violet or pink entries (indices 6 and 7); the rest
                // use the six blues.
                int col = SHARD[(int) (hash(id + 5) * (h2 < 0.12f ? 7.99f : 5.99f))];
                float len, w, dx, dy, dzz, bx, by;
                if (zc == SHARDS) {
                    // in is the inward part of the direction and along its tilt along the road.
                    float in = 0.55f + 0.45f * h2, along = (hash(id + 6) - 0.5f) * 1.7f;
                    float nl = (float) Math.sqrt(in * in + along * along);
                    // The cap keeps the inward reach len * in / nl at or under 5.1, so a tip stops
                    // at least 2.2 units from the centreline. For example, a straight radial shard
                    // caps at 5.1 instead of up to 6.4.
                    len = Math.min(2.2f + 4.2f * h * h, 5.1f * nl / in);
                    w = 0.07f + 0.17f * hash(id + 7);
                    dx = -ca * in / nl; dy = -sa * in / nl; dzz = along / nl;
                    bx = ccx + ca * 7.3f; by = ccy + sa * 7.3f;
                } else {
                    float rad = 2.3f + h * 4.4f, wob = t * (0.5f + h2) + id;
                    len = 1.2f + 3.4f * h2;
                    w = 0.04f + 0.1f * hash(id + 7);
                    // HYPER needles point mostly along the travel direction with a slowly turning
                    // 0.25 sideways wobble.
                    dx = 0.25f * (float) Math.cos(wob); dy = 0.25f * (float) Math.sin(wob); dzz = dir;
                    bx = ccx + ca * rad; by = ccy + sa * rad;
                }
                aim(ma, dx, dy, dzz);
                // Sharp taper, 86% opacity and chain-style shrinking, all reset right after the
                // one box.
                taper = 0.08f; glass = 0.86f; chain = true;
                // The box is centred half a length along its axis, so it grows out of its base
                // point.
                box(bx + ma[6] * len * 0.5f, by + ma[7] * len * 0.5f, z + ma[8] * len * 0.5f, ma, 0, 0, 0,
                    w, w, len * 0.5f, col, h2 < 0.35f || zc == HYPER, z);
                chain = false; taper = 1f; glass = 1f;
                if (!low && hash(id + 8) < 0.4f) // glowing tip
                    glow(bx + ma[6] * len, by + ma[7] * len, z + ma[8] * len,
                        0.3f + 0.2f * (float) Math.sin(t * 8f + id), 0xDFF2FF, 0.75f);
            }
        }
    }

    private static final int[] SHARD = { 0x7AB8F0, 0x2A62A8, 0xBFE0FF, 0x4A8AE0, 0x5E8EE6, 0xDFF2FF, 0x9A7AF0, 0xE06A9A };
    private static final float LX = -0.45f, LY = 0.6f, LZ = -0.66f;

    /** Floating rocks in the void and arrival stages: a lumpy body with a
     *  glowing seam and, on most, a few crystal spikes. */
    private void rocks(float lo, float hi) {
        // Cells are 4 units; the scan reaches 4 units past the range.
        float cell = 4f;
        int i0 = (int) Math.floor((lo - 4f) / cell), i1 = (int) Math.ceil((hi + 4f) / cell);
        for (int i = i0; i <= i1; i++) {
            int zc = zoneAt((i + 0.5f) * cell);
            if (zc != VOID && zc != ARRIVAL) continue;
            int n = low ? 4 : (zc == VOID ? 14 : 8);
            for (int j = 0; j < n; j++) {
                int id = i * 3307 + j * 71 + 13;
                float z = (i + hash(id)) * cell, a = hash(id + 1) * TWO_PI, h = hash(id + 2);
                // Rocks float 3.3..18.3 units out, and farther ones grow larger.
                float rad = 3.3f + 15f * h;
                float s = (0.3f + 0.8f * sq(hash(id + 3))) * (0.75f + rad * 0.07f);
                float x = centreX(z) + (float) Math.cos(a) * rad, y = centreY(z) + (float) Math.sin(a) * rad;
                rot(m, hash(id + 4) * TWO_PI + t * 0.22f * (hash(id + 5) - 0.5f),
                    hash(id + 6) * TWO_PI + t * 0.18f * (hash(id + 7) - 0.5f));
                int lumps = low ? 3 : 6;
                // Each part sets its own skin: rock for lumps, crack for seams, facet for spikes.
                skin = S_ROCK;
                for (int k = 0; k < lumps; k++) {
                    float q = (0.36f + 0.4f * hash(id + 20 + k)) * s;
                    box(x, y, z, m, (hash(id + 30 + k) - 0.5f) * 1.3f * s, (hash(id + 40 + k) - 0.5f) * 1.3f * s,
                        (hash(id + 50 + k) - 0.5f) * 1.3f * s, q * (0.8f + 0.5f * hash(id + 60 + k)), q,
                        q * (0.8f + 0.5f * hash(id + 70 + k)), WALL[VOID][k % 3], false, z);
                }
                float pulse = 0.75f + 0.25f * (float) Math.sin(t * 2.6f + id);
                skin = S_CRACK;
                // A thin slab through the body, narrow along local y, forms the glowing seam; its
                // colour pulses from red to orange.
                box(x, y, z, m, 0, (hash(id + 8) - 0.5f) * 0.5f * s, 0, 0.82f * s, 0.045f * s, 0.82f * s,
                    mix(0xC8440C, 0xFFB040, pulse), true, z);
                if (!low) {
                    // A second seam, perpendicular to the first, thin along local x.
                    box(x, y, z, m, (hash(id + 9) - 0.5f) * 0.5f * s, 0, 0, 0.045f * s, 0.8f * s, 0.8f * s, 0xFF8A2A, true, z);
                    soft(x, y, z, 1.2f * s, 0xFF7A1E, 0.12f * pulse);
                }
                skin = S_FACET;
                // About 60% of rocks grow spikes.
                if (hash(id + 10) < 0.6f) {
                    int cnt = low ? 1 : 3;
                    for (int k = 0; k < cnt; k++) {
                        float ax = hash(id + 80 + k) - 0.5f, ay = hash(id + 84 + k) - 0.5f, az = hash(id + 88 + k) - 0.5f;
                        // Spikes are oriented in mb, so m still holds the body's rotation.
                        aim(mb, ax, ay, az);
                        // off places each spike's base 0.5s from the rock centre.
                        float len = (1f + 0.9f * hash(id + 92 + k)) * s, w = 0.22f * s, off = 0.5f * s + len * 0.5f;
                        taper = 0.15f; glass = 0.92f;
                        box(x + mb[6] * off, y + mb[7] * off, z + mb[8] * off, mb, 0, 0, 0, w, w, len * 0.5f,
                            k == 0 ? 0x7AB0FF : 0x3A7AFF, true, z);
                        taper = 1f; glass = 1f;
                    }
                    soft(x, y, z, 1.2f * s, 0x3A7AFF, 0.45f);
                }
            }
        }
    }

    // ---------- maths ----------
    private static void rot(float[] m, float a, float b) {
        // Column layout as box() reads it. Axis 0 is yawed by a about world y; axes 1 and 2 are
        // also pitched by b.
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a), cb = (float) Math.cos(b), sb = (float) Math.sin(b);
        m[0] = ca; m[1] = 0; m[2] = -sa;
        m[3] = sa * sb; m[4] = cb; m[5] = ca * sb;
        m[6] = sa * cb; m[7] = -sb; m[8] = ca * cb;
    }

    private static void rotZ(float[] m, float a) {
        float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
        // Rotates the cross-section plane by a and keeps the third axis along the road.
        m[0] = ca; m[1] = sa; m[2] = 0; m[3] = -sa; m[4] = ca; m[5] = 0; m[6] = 0; m[7] = 0; m[8] = 1;
    }

    private static float tan(float fovDeg) {
        // Half the field of view in radians, then its tangent.
        return (float) Math.tan(Math.toRadians(fovDeg) * 0.5);
    }

    private static float sq(float v) { return v * v; }

    private static float clamp(float v, float a, float b) { return v < a ? a : (v > b ? b : v); }

    private static float smooth(float a, float b, float x) {
        // Classic smoothstep: 0 below a, 1 above b, eased cubic between.
        float k = clamp((x - a) / (b - a), 0f, 1f);
        return k * k * (3f - 2f * k);
    }

    /** Integer hash to 0..1. */
    private static float hash(int i) {
        // Mixes the integer with multiplies and xor-shifts, then maps the low 16 bits onto 0..1,
        // both ends included.
        int x = i * 0x9E3779B1;
        x ^= x >>> 15; x *= 0x85EBCA6B;
        x ^= x >>> 13; x *= 0xC2B2AE35;
        x ^= x >>> 16;
        return (x & 0xFFFF) / 65535f;
    }

    /** Smooth 1D value noise in -1..1. */
    private static float noise(float v) {
        // Value noise: hashes at the two neighbouring integers, eased by smoothstep and rescaled
        // from 0..1 to -1..1.
        int i = (int) Math.floor(v);
        float f = v - i, k = f * f * (3f - 2f * f);
        return (hash(i) + (hash(i + 1) - hash(i)) * k) * 2f - 1f;
    }

    /**
     * Sets full opacity on a 24-bit colour.
     */
    private static int op(int rgb) { return 0xFF000000 | rgb; }

    private static int argb(int rgb, float a) {
        // Clamps alpha to 0..1 and rounds it into the top byte; any alpha already in rgb is
        // dropped.
        return (int) (clamp(a, 0f, 1f) * 255f + 0.5f) << 24 | rgb & 0xFFFFFF;
    }

    private static int scale(int rgb, float k) {
        // Scales each channel, truncating and capping at 255; the result carries no alpha.
        return Math.min(255, (int) ((rgb >> 16 & 0xFF) * k)) << 16 | Math.min(255, (int) ((rgb >> 8 & 0xFF) * k)) << 8
            | Math.min(255, (int) ((rgb & 0xFF) * k));
    }

    private static int mix(int a, int b, float k) {
        // Linear per-channel blend from a at k = 0 to b at k = 1, truncated; the result carries no
        // alpha, so callers add it with argb or op.
        int r = (int) ((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * k);
        int g = (int) ((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * k);
        int bl = (int) ((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * k);
        return r << 16 | g << 8 | bl;
    }
}
