package com.melmelix.bureau;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The far backdrop around the district: a ground grid, a ceiling grid, the
 * spire field, the city's towers and the headquarters, baked into one mesh
 * around the eye. Every vertex is faded toward {@link #HAZE} by its distance
 * from the eye, so the horizon dissolves into the sky.
 *
 * <p>Deterministic — no {@code Random}, no clock — so the mesh regenerates
 * identically for the same eye.
 */
public final class BureauBackdrop {

    private BureauBackdrop() {}

    /** Vertex stride: position then colour. */
    public static final int STRIDE = 6;

    // ----- Atmosphere ------------------------------------------------------

    /** The haze the farthest geometry dissolves into; also the horizon colour. */
    public static final float[] HAZE = {0.50f, 0.36f, 0.20f};
    /** Sky colour straight up. */
    public static final float[] ZENITH = {0.24f, 0.16f, 0.08f};
    /** Sky colour straight down. */
    public static final float[] BELOW = {0.31f, 0.22f, 0.12f};

    /** Distance at which a vertex is {@code 1−e⁻¹} of the way to the haze. */
    public static final float HAZE_FAR = 1500f;

    /** Half-width of the ground and ceiling grids. */
    public static final int FAR = 4600;

    // ----- Vertical region --------------------------------------------------

    /** Height of the ground grid. */
    public static final int FLOOR_Y = -720;

    /** Where rising spires start, far below the floor. */
    public static final int SHAFT_BOTTOM = -1500;
    /** Spacing of the spire field's grid. */
    static final int CELL = 176;

    // ----- Palette ----------------------------------------------------------

    static final float[] CREAM = {0.66f, 0.55f, 0.38f};
    static final float[] CREAM_LIGHT = {0.74f, 0.64f, 0.47f};
    static final float[] BROWN = {0.36f, 0.26f, 0.16f};
    static final float[] DARK = {0.22f, 0.17f, 0.12f};
    static final float[] COPPER = {0.58f, 0.38f, 0.24f};
    static final float[] AMBER = {1.00f, 0.80f, 0.42f};
    static final float[] AMBER_DIM = {0.78f, 0.56f, 0.26f};
    static final float[] PANEL = {0.27f, 0.21f, 0.15f};

    /**
     * Sky colour along a view ray of vertical component {@code dirY}: the haze
     * at the horizon, blending toward {@link #ZENITH} above and {@link #BELOW}
     * beneath.
     */
    public static float[] skyColour(float dirY) {
        float[] edge = dirY >= 0f ? ZENITH : BELOW;
        float t = (float) Math.pow(Math.abs(dirY), 0.55);
        return new float[] {
                HAZE[0] + (edge[0] - HAZE[0]) * t,
                HAZE[1] + (edge[1] - HAZE[1]) * t,
                HAZE[2] + (edge[2] - HAZE[2]) * t,
        };
    }

    // ----- The void cut ------------------------------------------------------

    /**
     * The void cut at the plinth's {@code −z} face: nothing is laid on the
     * {@code −z} side of this line.
     */
    public static final double CUT_Z = BureauLayout.PLINTH.z0() + 81920;

    /** The spire field, built once. */
    private static List<Spire> cached;

    /**
     * Footprint distance from the eye inside which a part is left out of the
     * backdrop.
     */
    public static final double SET_NEAR = 150.0;

    // Face shades.
    static final float TOP = 1.0f;
    static final float NORTH = 0.62f;
    static final float SOUTH = 0.92f;
    static final float WEST = 0.84f;
    static final float EAST = 0.7f;

    /** Whether a footprint of radius {@code r} at {@code (x, z)} reaches past the void cut. */
    static boolean voidNear(double x, double z, double r) {
        return z - r < CUT_Z;
    }

    // ----- The mesh ---------------------------------------------------------

    /** One baked backdrop mesh and the eye position it was built around. */
    public record Mesh(float[] data, int corners, double camX, double camY, double camZ) { }

    /**
     * A spire: a square shaft with optional lit decks and a saucer at
     * {@code top}. A hanging spire runs from {@code top} up to the ceiling.
     */
    record Spire(double x, double z, double r, double top, double saucer,
                 double[] decks, boolean hanging, long seed) { }

    /**
     * Build the backdrop around the eye.
     * @param cx eye x
     * @param cy eye y
     * @param cz eye z
     */
    public static Mesh build(double cx, double cy, double cz) {
        Builder b = new Builder(cx, cy, cz);
        planes(b);

        List<Spire> spires = new ArrayList<>(field());
        setMasses(b, spires);
        // Far first, so nearer spires paint over farther ones.
        spires.sort((p, q) -> Double.compare(
                Math.hypot(q.x - cx, q.z - cz), Math.hypot(p.x - cx, p.z - cz)));
        // Near the headquarters it is painted last, otherwise first.
        boolean hqLast = Math.hypot(cx, cz) < 400.0;
        if (!hqLast) hq(b);
        for (Spire s : spires) {
            double d = Math.hypot(s.x - cx, s.z - cz);
            // Spires beyond 4776 are skipped, just past the grid half-width FAR of 4600, so
            // nothing stands beyond where the ground ends.
            if (d < 4776.0) spire(b, s, d);
        }
        if (hqLast) hq(b);
        return new Mesh(b.out(), b.corners, cx, cy, cz);
    }

    /** The spire field — deterministic, built once. */
    static synchronized List<Spire> field() {
        // The field depends on no eye, so it is built once and shared; build copies it into a new
        // list before adding city masses and sorting, leaving the cache untouched.
        if (cached != null) return cached;
        List<Spire> out = new ArrayList<>();
        int n = 27;
        for (int i = -n; i <= n; i++) {
            for (int j = -n; j <= n; j++) {
                double h1 = BureauPlan.hash(i, j, 701);
                double h2 = BureauPlan.hash(i, j, 702);
                double h3 = BureauPlan.hash(i, j, 703);
                // Jittered within the cell, kept off its edges.
                double x = (i + 0.15 + 0.7 * h1) * CELL;
                double z = (j + 0.15 + 0.7 * h2) * CELL;
                // Keep clear of the district and of the void cut.
                double reach = 800.0;
                // A square keep-out: any spire whose centre lies within 800 on both axes is
                // dropped, leaving the district clear.
                if (Math.max(Math.abs(x), Math.abs(z)) < reach) continue;
                // The 48 matches the largest footprint any field spire can reach, a standing
                // saucer of radius 12 times up to 3.6, with some margin.
                if (voidNear(x, z, 48.0)) continue;
                // Spatial-hash style mixing of the cell indices gives each spire a stable seed for
                // its shading jitter.
                long seed = ((long) i * 73856093L) ^ ((long) j * 19349663L);

                // h3 splits the field about 62% standing, 24% hanging and 14% low.
                if (h3 < 0.62) {
                    // Standing: a tower with one to three lit decks and a saucer.
                    double r = 5 + 7 * BureauPlan.hash(i, j, 704);
                    double top = 140 + 290 * Math.pow(BureauPlan.hash(i, j, 705), 1.4);
                    double saucer = r * (2.2 + 1.4 * BureauPlan.hash(i, j, 706));
                    // nd is 1, 2 or 3; the hash is below 1, so the cast never yields 4.
                    int nd = 1 + (int) (BureauPlan.hash(i, j, 707) * 3);
                    double[] decks = new double[nd];
                    for (int k = 0; k < nd; k++) {
                        // Decks step downward from 50 below the top, each gap 70..130; the j + k
                        // key gives every deck its own hash.
                        decks[k] = top - 50 - (70 + 60 * BureauPlan.hash(i, j + k, 708)) * (k + 1);
                    }
                    out.add(new Spire(x, z, r, top, saucer, decks, false, seed));
                } else if (h3 < 0.86) {
                    // Hanging: a shaft from the ceiling down to its saucer.
                    double r = 4 + 6 * BureauPlan.hash(i, j, 704);
                    // For a hanging spire the top field holds its lower end, 300..390, and the
                    // shaft runs up to the ceiling at 437.
                    double bottom = 300 + 90 * BureauPlan.hash(i, j, 705);
                    double saucer = r * (2.4 + 1.2 * BureauPlan.hash(i, j, 706));
                    out.add(new Spire(x, z, r, bottom, saucer, new double[0], true, seed));
                } else {
                    // Low: a stub rising from the shaft bottom, topped below the ceiling.
                    double r = 6 + 6 * BureauPlan.hash(i, j, 704);
                    // A low stub's top lands between -540 and -120, always under the floor plane
                    // at -720 plus its rise, well below the ceiling.
                    double top = -540 + 420 * BureauPlan.hash(i, j, 705);
                    double saucer = r * 2.8;
                    out.add(new Spire(x, z, r, top, saucer, new double[0], false, seed));
                }
            }
        }
        return cached = out;
    }

    // ----- The loom ---------------------------------------------------------

    /** Horizontal distance from the eye to a rectangular footprint. */
    private static double footprintDist(Builder b, double x0, double z0, double x1, double z1) {
        // Distance from a point to a rectangle: zero on an axis where the eye lies within the
        // span, so standing over a footprint gives 0.
        double dx = Math.max(Math.max(x0 - b.cx, b.cx - x1), 0.0);
        double dz = Math.max(Math.max(z0 - b.cz, b.cz - z1), 0.0);
        return Math.hypot(dx, dz);
    }

    /**
     * Layout boxes are in inclusive block coordinates offset by 81920 in z; +1 on the max corner
     * turns them into world extents.
     */
    private static boolean far(Builder b, BureauLayout.Box region) {
        return footprintDist(b, region.x0(),
                region.z0() + 81920,
                region.x1() + 1,
                region.z1() + 81920 + 1) > SET_NEAR;
    }

    private static void boxOf(Builder b, BureauLayout.Box r, float[] side, float[] top) {
        box(b, r.x0(), r.y0(), r.z0() + 81920,
                r.x1() + 1, r.y1() + 1, r.z1() + 81920 + 1,
                side, top);
    }

    /**
     * The city's towers, hanging towers and spires beyond {@link #SET_NEAR},
     * and the underside of the residential plate seen from below.
     */
    private static void setMasses(Builder b, List<Spire> spires) {
        // The eye counts as on the city side when it sits at or beyond the void cut in z.
        boolean cityView = b.cz >= CUT_Z;
        for (BureauCity.Tower t : BureauCity.TOWERS) {
            if (!keep(t.x(), t.z(), t.reach(), cityView)) continue;
            if (footprintDist(b, t.x() - t.r(), t.z() - t.r(), t.x() + t.r(), t.z() + t.r()) <= SET_NEAR) continue;
            double[] decks = new double[t.rings().length];
            // Rings are shifted up by 1 so each lit deck band centres above the ring block rather
            // than on it.
            for (int i = 0; i < decks.length; i++) decks[i] = t.rings()[i] + 1;
            spires.add(new Spire(t.x(), t.z(), t.r(), t.top(), t.saucer(), decks,
                    false, (long) t.x() * 7 + t.z()));
        }
        for (BureauCity.Tower t : BureauCity.HANGING) {
            if (!keep(t.x(), t.z(), t.reach(), cityView)) continue;
            if (footprintDist(b, t.x() - t.r(), t.z() - t.r(), t.x() + t.r(), t.z() + t.r()) <= SET_NEAR) continue;
            double[] decks = new double[t.rings().length];
            for (int i = 0; i < decks.length; i++) decks[i] = t.rings()[i] + 1;
            spires.add(new Spire(t.x(), t.z(), t.r(), t.top(), t.saucer(), decks,
                    true, (long) t.x() * 7 + t.z()));
        }
        for (int[] s : BureauCity.SPIRES) {
            if (!keep(s[0], s[1], s[2] + 1, cityView)) continue;
            // Small city spires test only their centre against SET_NEAR, not a footprint.
            if (Math.hypot(s[0] - b.cx, s[1] - b.cz) <= SET_NEAR) continue;
            spires.add(new Spire(s[0], s[1], s[2], s[3], s[2] + 1.0, new double[0],
                    false, s[0]));
        }
        // The underside of the residential plate, seen from below.
        double reach = 420.0;
        double ceil = 436.0;
        // The plate underside is only visible from beneath its height of 436.
        if (b.cy >= ceil) return;
        int tile = 120;
        for (double x0 = -reach; x0 < reach; x0 += tile) {
            for (double z0 = -reach; z0 < reach; z0 += tile) {
                // Tiles of 120 do not divide 840 evenly, so the last row and column are clipped to
                // the reach.
                double x1 = Math.min(reach, x0 + tile), z1 = Math.min(reach, z0 + tile);
                // From the city side the plate stops at the plaza deck,
                // otherwise at the void cut.
                double zc = Math.max(z0, cityView
                        ? BureauLayout.PLAZA_DECK.z0() + 81920 : CUT_Z);
                // Tiles wholly on the void side of zc are skipped; the others are trimmed to start
                // at zc.
                if (footprintDist(b, x0, z0, x1, z1) <= SET_NEAR || z1 <= zc) continue;
                b.quad(x0, ceil, zc, x0, ceil, z1, x1, ceil, z1, x1, ceil, zc, PANEL, 1f);
                // Lit grid lines on the underside.
                for (double sx = Math.ceil(x0 / 24.0) * 24.0; sx < x1; sx += 24.0)
                    b.quad(sx, ceil - 0.4, zc, sx, ceil - 0.4, z1, sx + 1, ceil - 0.4, z1,
                            sx + 1, ceil - 0.4, zc, AMBER_DIM, 0f);
                for (double sz = Math.ceil(zc / 24.0) * 24.0; sz < z1; sz += 24.0)
                    b.quad(x0, ceil - 0.4, sz, x1, ceil - 0.4, sz, x1, ceil - 0.4, sz + 1,
                            x0, ceil - 0.4, sz + 1, AMBER_DIM, 0f);
            }
        }
    }

    /**
     * Whether a city mass belongs in the backdrop: always when it clears the
     * void cut, otherwise only from the city side and outside the loom region.
     */
    private static boolean keep(int x, int z, int reach, boolean cityView) {
        if (!voidNear(x, z, reach)) return true;
        // LOOM_REGION is keyed in layout z, so the 81920 offset is removed before the lookup.
        return cityView && !BureauLayout.LOOM_REGION.hasColumn(x, z - 81920);
    }

    /** The headquarters, seen from out here. */
    private static void hq(Builder b) {
        float[] cream = scale(CREAM_LIGHT, 1.05f);
        float[] stone = scale(CREAM_LIGHT, 1.10f); // the plaza top

        // Each part is left out once the eye is within SET_NEAR of it, where the nearby scene
        // draws it instead.
        if (far(b, BureauLayout.PLAZA_DECK)) {
            boxOf(b, BureauLayout.PLAZA_DECK, DARK, stone);
        }

        // The podium's distance alone decides the whole central group, plinth, towers, crown and
        // piers included.
        if (far(b, BureauLayout.PODIUM)) {
            boxOf(b, BureauLayout.PLINTH, PANEL, DARK);
            boxOf(b, BureauLayout.PODIUM, cream, cream);
            boxOf(b, BureauLayout.TOWER, cream, cream);
            boxOf(b, BureauLayout.TOWER_UPPER, cream, cream);

            // The crown, its lit rim, and the mast.
            prism(b, 0, 300, 0, 60, 24, BROWN, CREAM_LIGHT, false);
            rim(b, 0, 300 + 12, 0, 60 + 0.3, 3, AMBER);
            box(b, -4, 324, -4, 4, 372, 4, COPPER, COPPER);

            // Two piers either side of the centre line, with a hoop above them.
            int kz = 112;
            int g = 14;
            box(b, -g - 8, 100, kz - 8, -g + 8, 162, kz + 8, cream, cream);
            box(b, g - 8, 100, kz - 8, g + 8, 162, kz + 8, cream, cream);
            rim(b, 0, 100 + 84, kz, 28, 4, cream);
        }

        // The wings, each with a crown.
        for (BureauLayout.Box w : new BureauLayout.Box[] {BureauLayout.WING_WEST,
                BureauLayout.WING_EAST}) {
            if (!far(b, w)) continue;
            boxOf(b, w, cream, cream);
            double cx = (w.x0() + w.x1() + 1) / 2.0;
            prism(b, cx, 192, 0, 44, 16, BROWN, CREAM_LIGHT, false);
            rim(b, cx, 192 + 8, 0, 44 + 0.3, 2, AMBER);
        }
    }

    // ----- Terrain ------------------------------------------------------------

    private static void planes(Builder b) {
        int tile = 192;
        double ceil = 436;
        double floor = FLOOR_Y;

        // n = 4600/192 + 1 = 24, so tiles cover -4608..4608 on each axis, just past FAR.
        int n = FAR / tile + 1;
        // Far first, so nearer tiles paint over farther ones.
        List<int[]> tiles = new ArrayList<>();
        for (int i = -n; i < n; i++)
            for (int j = -n; j < n; j++) tiles.add(new int[] {i, j});
        tiles.sort((a, c) -> Double.compare(
                Math.hypot((c[0] + 0.5) * tile - b.cx, (c[1] + 0.5) * tile - b.cz),
                Math.hypot((a[0] + 0.5) * tile - b.cx, (a[1] + 0.5) * tile - b.cz)));

        int reach = 420;
        for (int[] t : tiles) {
            double x0 = t[0] * tile, z0 = t[1] * tile, x1 = x0 + tile, z1 = z0 + tile;
            // Nothing behind the void cut.
            if (z1 <= CUT_Z) continue;
            z0 = Math.max(z0, CUT_Z);

            // Each plane is emitted only when the eye is on its visible side, giving one-sided
            // quads.
            if (b.cy > floor) {
                b.quad(x0, floor, z0, x1, floor, z0, x1, floor, z1, x0, floor, z1,
                        DARK, 1f);
                // A lit line across the middle of each tile.
                double az = t[1] * tile + tile / 2.0;
                // The mid-tile line is skipped when trimming has pushed the tile start past it.
                if (az - 2 >= z0)
                    b.quad(x0, floor + 0.5, az - 2, x1, floor + 0.5, az - 2, x1, floor + 0.5,
                            az + 2, x0, floor + 0.5, az + 2, scale(AMBER_DIM, 0.7f), 1f);
            }

            // The ceiling is left out over the central slab.
            boolean inSlab = Math.max(Math.abs(x0 + tile / 2.0),
                    Math.abs(t[1] * tile + tile / 2.0)) < reach - tile / 2.0;
            if (b.cy < ceil && !inSlab) {
                b.quad(x0, ceil, z0, x0, ceil, z1, x1, ceil, z1, x1, ceil, z0, PANEL, 1f);
                b.quad(x0, ceil - 0.5, z0, x0, ceil - 0.5, z1, x0 + 2, ceil - 0.5, z1,
                        x0 + 2, ceil - 0.5, z0, AMBER_DIM, 1f);
                b.quad(x0, ceil - 0.5, z0, x1, ceil - 0.5, z0, x1, ceil - 0.5, z0 + 2,
                        x0, ceil - 0.5, z0 + 2, AMBER_DIM, 1f);
            }
        }
    }

    // ----- Spires ---------------------------------------------------------------

    private static void spire(Builder b, Spire s, double dist) {
        boolean near = dist < 2400;
        // Standing and low spires rise from SHAFT_BOTTOM; hanging ones reach 437, just above the
        // ceiling plane at 436, so no gap shows at the join.
        double y0 = s.hanging ? s.top : SHAFT_BOTTOM;
        double y1 = s.hanging ? 437.0 : s.top;

        // jit spans 0.9..1.1, so neighbouring spires differ slightly in tone.
        float jit = 0.9f + 0.2f * (float) BureauPlan.hash(s.seed, 1, 711);
        float[] body = scale(CREAM, jit);

        // The body, with a lit window strip on each face turned toward the eye.
        box(b, s.x - s.r, y0, s.z - s.r, s.x + s.r, y1, s.z + s.r, body, body);
        if (near) {
            double w = s.r * 0.45;
            float[] strip = BureauPlan.hash(s.seed, 2, 712) < 0.8 ? AMBER_DIM : AMBER;
            // Strips are clipped to 900 above and below the eye to keep their far ends short.
            double sy0 = Math.max(y0, b.cy - 900), sy1 = Math.max(sy0, Math.min(y1, b.cy + 900));
            // At most one x face and one z face can face the eye, hence the else-if; an eye inside
            // the footprint span on an axis gets no strip on that axis.
            if (b.cx < s.x - s.r)
                b.quad(s.x - s.r - 0.2, sy0, s.z - w, s.x - s.r - 0.2, sy0, s.z + w,
                        s.x - s.r - 0.2, sy1, s.z + w, s.x - s.r - 0.2, sy1, s.z - w, strip, 0f);
            else if (b.cx > s.x + s.r)
                b.quad(s.x + s.r + 0.2, sy0, s.z - w, s.x + s.r + 0.2, sy0, s.z + w,
                        s.x + s.r + 0.2, sy1, s.z + w, s.x + s.r + 0.2, sy1, s.z - w, strip, 0f);
            if (b.cz < s.z - s.r)
                b.quad(s.x - w, sy0, s.z - s.r - 0.2, s.x + w, sy0, s.z - s.r - 0.2,
                        s.x + w, sy1, s.z - s.r - 0.2, s.x - w, sy1, s.z - s.r - 0.2, strip, 0f);
            else if (b.cz > s.z + s.r)
                b.quad(s.x - w, sy0, s.z + s.r + 0.2, s.x + w, sy0, s.z + s.r + 0.2,
                        s.x + w, sy1, s.z + s.r + 0.2, s.x - w, sy1, s.z + s.r + 0.2, strip, 0f);
        }

        // Lit crown bands.
        for (double dy : s.decks) {
            double dr = s.r * 1.9 + 4;
            prism(b, s.x, dy - 4, s.z, dr, 8, scale(CREAM, jit), scale(CREAM_LIGHT, jit), near);
            if (near) rim(b, s.x, dy - 4 - 0.5, s.z, dr + 0.3, 0.8, AMBER_DIM);
        }

        // The saucer at the tip, rim lit.
        double sh = Math.max(4, s.saucer / 4.0);
        prism(b, s.x, s.top - sh, s.z, s.saucer, sh * 2, scale(BROWN, jit),
                scale(CREAM_LIGHT, jit), near);
        if (near) rim(b, s.x, s.top, s.z, s.saucer + 0.3, Math.max(1.2, sh * 0.35), AMBER);
    }

    // ----- Shapes ---------------------------------------------------------------

    /**
     * An axis-aligned box; only the faces turned toward the eye are emitted,
     * each side shaded by its direction.
     */
    static void box(Builder b, double x0, double y0, double z0, double x1, double y1, double z1,
                    float[] side, float[] top) {
        // These shade factors equal WEST, EAST, NORTH and SOUTH; the quad winding is chosen so
        // each wall's front faces outward.
        if (b.cx < x0) wall(b, x0, z1, x0, z0, y0, y1, scale(side, 0.84f));
        else if (b.cx > x1) wall(b, x1, z0, x1, z1, y0, y1, scale(side, 0.70f));
        if (b.cz < z0) wall(b, x0, z0, x1, z0, y0, y1, scale(side, 0.62f));
        else if (b.cz > z1) wall(b, x1, z1, x0, z1, y0, y1, scale(side, 0.92f));
        // Seen from below, the underside is darker than the roof.
        if (b.cy > y1) {
            float[] t = scale(top, 1.00f);
            b.quad(x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, t, 1f);
        } else if (b.cy < y0) {
            float[] t = scale(top, 0.55f);
            b.quad(x0, y0, z0, x0, y0, z1, x1, y0, z1, x1, y0, z0, t, 1f);
        }
    }

    /** One vertical wall quad, darker at its foot. */
    private static void wall(Builder b, double ax, double az, double bx, double bz,
                             double y0, double y1, float[] c) {
        float[] lo = scale(c, 0.78f);
        b.corner(ax, y0, az, lo, 1f);
        b.corner(bx, y0, bz, lo, 1f);
        b.corner(bx, y1, bz, c, 1f);
        b.corner(ax, y1, az, c, 1f);
    }

    /** An octagonal prism; back faces are skipped unless {@code allSides}. */
    static void prism(Builder b, double cx, double y0, double cz, double r, double h,
                      float[] side, float[] top, boolean allSides) {
        double[] px = new double[8], pz = new double[8];
        for (int i = 0; i < 8; i++) {
            double a = (i + 0.5) * Math.PI / 4;
            px[i] = cx + Math.cos(a) * r;
            pz[i] = cz + Math.sin(a) * r;
        }
        double y1 = y0 + h;
        for (int i = 0; i < 8; i++) {
            // Masking with 7 wraps index 7 back to 0, closing the ring.
            int j = (i + 1) & 7;
            // Rotating the edge (dx, dz) by a right angle gives its normal; the sign test then
            // keeps faces whose front the eye can see.
            double nx = pz[j] - pz[i], nz = -(px[j] - px[i]);
            double mx = (px[i] + px[j]) * 0.5, mz = (pz[i] + pz[j]) * 0.5;
            boolean facing = (b.cx - mx) * nx + (b.cz - mz) * nz > 0;
            if (!facing && !allSides) continue;
            // A fixed key light, so neighbouring faces read apart.
            double a = Math.atan2(nz, nx);
            // Brightness runs from 0.52 to 0.92, brightest on faces whose normal points toward
            // angle 3π/4.
            float light = (float) (0.72 + 0.20 * Math.cos(a - 3 * Math.PI / 4));
            wall(b, px[i], pz[i], px[j], pz[j], y0, y1, scale(side, light));
        }
        if (b.cy > y1) {
            fan(b, cx, y1, cz, px, pz, scale(top, 1.00f));
        } else if (b.cy < y0) {
            fan(b, cx, y0, cz, px, pz, scale(top, 0.60f));
        }
    }

    /** An octagonal cap fanned from the centre, as four quads. */
    private static void fan(Builder b, double cx, double y, double cz, double[] px, double[] pz,
                            float[] c) {
        // Each quad covers two octagon edges, so four quads cover all eight; the centre is
        // repeated as a corner.
        for (int i = 0; i < 8; i += 2) {
            int j = (i + 1) & 7, k = (i + 2) & 7;
            b.corner(cx, y, cz, c, 1f);
            b.corner(px[i], y, pz[i], c, 1f);
            b.corner(px[j], y, pz[j], c, 1f);
            b.corner(px[k], y, pz[k], c, 1f);
        }
    }

    /** A thin octagonal hoop, assembled from camera-facing quads only. */
    private static void rim(Builder b, double cx, double y, double cz, double r, double h,
                            float[] c) {
        for (int i = 0; i < 8; i++) {
            double a0 = (i + 0.5) * Math.PI / 4, a1 = (i + 1.5) * Math.PI / 4;
            double x0 = cx + Math.cos(a0) * r, z0 = cz + Math.sin(a0) * r;
            double x1 = cx + Math.cos(a1) * r, z1 = cz + Math.sin(a1) * r;
            double mx = (x0 + x1) * 0.5, mz = (z0 + z1) * 0.5;
            // A negative dot product of eye offset and outward direction marks a segment on the
            // far side, which is skipped.
            if ((b.cx - mx) * (mx - cx) + (b.cz - mz) * (mz - cz) < 0) continue;
            b.corner(x0, y - h, z0, c, 0f);
            b.corner(x1, y - h, z1, c, 0f);
            b.corner(x1, y + h, z1, c, 0f);
            b.corner(x0, y + h, z0, c, 0f);
        }
    }

    static float[] scale(float[] c, float k) {
        return new float[] {c[0] * k, c[1] * k, c[2] * k};
    }

    // ----- Distance fog ----------------------------------------------------------

    /**
     * Writes vertices relative to the eye, with colour already folded toward
     * {@link #HAZE} by range from the eye.
     */
    static final class Builder {
        final double cx, cy, cz;
        float[] data = new float[32768 * STRIDE];
        int corners;

        Builder(double cx, double cy, double cz) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
        }

        void quad(double x0, double y0, double z0, double x1, double y1, double z1,
                  double x2, double y2, double z2, double x3, double y3, double z3,
                  float[] rgb, float haze) {
            corner(x0, y0, z0, rgb, haze);
            corner(x1, y1, z1, rgb, haze);
            corner(x2, y2, z2, rgb, haze);
            corner(x3, y3, z3, rgb, haze);
        }

        void corner(double x, double y, double z, float[] rgb, float haze) {
            // Grows by doubling before the write, so index corners*STRIDE..+5 always fits; the
            // buffer starts at 32768 corners, and out() trims it to the corners actually written.
            if ((corners + 1) * STRIDE > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            double dx = x - cx, dy = y - cy, dz = z - cz;
            // Vertical distance counts for less.
            double d = Math.sqrt(dx * dx + dz * dz + dy * dy * 0.5);
            // Exponential fog with HAZE_FAR 1500: at d = 1500, f ≈ 0.63; at d = 3000, f ≈ 0.86; f
            // never reaches 1, so the farthest grid at FAR keeps a trace of its own colour.
            float f = (float) (1.0 - Math.exp(-d / HAZE_FAR));
            // Lit strips and rims (haze 0) fade less.
            f *= haze > 0.5f ? 1.0f : 0.6f;
            int i = corners * STRIDE;
            // Positions are stored relative to the eye, which is why Mesh carries camX, camY and
            // camZ: the mesh is only correct drawn around that same eye.
            data[i] = (float) dx;
            data[i + 1] = (float) dy;
            data[i + 2] = (float) dz;
            // Lit colours such as AMBER already sit at 1.0, and scaled colours can exceed it, so
            // each channel is clamped to 1 after the blend.
            data[i + 3] = Math.min(1f, rgb[0] + (HAZE[0] - rgb[0]) * f);
            data[i + 4] = Math.min(1f, rgb[1] + (HAZE[1] - rgb[1]) * f);
            data[i + 5] = Math.min(1f, rgb[2] + (HAZE[2] - rgb[2]) * f);
            corners++;
        }

        float[] out() {
            return Arrays.copyOf(data, corners * STRIDE);
        }
    }
}
