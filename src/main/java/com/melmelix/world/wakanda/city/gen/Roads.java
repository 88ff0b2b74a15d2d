package com.melmelix.world.wakanda.city.gen;

import java.util.ArrayList;
import java.util.List;

/** The road graph: segments + a small spatial grid for queries. Just lines, with one query that answers
 *  "what is here and how far away". Type is a field on the segment, not a class hierarchy. */
public final class Roads {

    /**
     * Carriageway half-width is half minus walk: AVENUE keeps 8 blocks paved either side of
     * centre, then a 3-block walk band. LANE is paved edge to edge.
     */
    public enum Type {
        AVENUE  (11, 3, true),    // widest, central median
        PROCESSIONAL(10, 3, true),// central median
        RING    (7, 2, false),
        RADIAL  (6, 2, false),
        CONNECTOR(6, 2, false),
        STREET  (3, 1, false),
        LANE    (2, 0, false);

        public final int half;     // half width
        public final int walk;     // per-side walkway band (carriageway occupies the middle)
        public final boolean median;

        Type(int half, int walk, boolean median) { this.half = half; this.walk = walk; this.median = median; }
    }

    /** A straight segment. s0 = arc-length at the start; road = id. */
    public record Seg(double x0, double z0, double x1, double z1, Type type, double s0, int road) {
        double len() { return Math.hypot(x1 - x0, z1 - z0); }
    }

    /** Query result, reused between queries. */
    public static final class Hit {
        public Type type; public double d; public double s; public double dx, dz;
        public boolean carriage;  // inside the paved carriageway (vs walk band)
        public boolean local;     // from the infill grid
        /**
         * Only type, carriage and local are reset. d, s, dx and dz keep the previous query's
         * values and mean something only while type is non-null.
         */
        void clear() { type = null; carriage = false; local = false; }
    }

    final List<Seg> segs = new ArrayList<>();
    private int roads;
    /** Coarse grid of 32-block cells: cell -> segment indices within reach. */
    private int[][] cells;
    private int gx0, gz0, gw, gh;

    Roads(CityPlan plan, long seed) { this.plan = plan; this.seed = seed; }

    /**
     * Road ids are handed out in call order. Each segment's s0 is the length of the segments
     * before it: points (0,0),(3,4),(3,10) give s0 = 0 and 5. Fewer than two points still use up
     * an id but add no segment.
     */
    int add(double[][] pts, Type type) {
        int id = roads++;
        double s = 0;
        for (int i = 0; i + 1 < pts.length; i++) {
            Seg g = new Seg(pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1], type, s, id);
            s += g.len();
            segs.add(g);
        }
        return id;
    }

    /**
     * Call after every add(), since later segments are absent from the grid. The grid is padded
     * one cell on each side: x0 = 0, x1 = 100 gives gx0 = -1 and gw = 6.
     */
    void index(int x0, int z0, int x1, int z1) {
        gx0 = Math.floorDiv(x0, 32) - 1; gz0 = Math.floorDiv(z0, 32) - 1;
        gw = Math.floorDiv(x1, 32) - gx0 + 2; gh = Math.floorDiv(z1, 32) - gz0 + 2;
        List<List<Integer>> tmp = new ArrayList<>(gw * gh);
        for (int i = 0; i < gw * gh; i++) tmp.add(null);
        for (int k = 0; k < segs.size(); k++) {
            Seg g = segs.get(k);
            // Reach is the half width plus 2 blocks, so the padded box covers the whole road
            // surface.
            double r = g.type.half + 2;
            int cx0 = Math.floorDiv((int)Math.floor(Math.min(g.x0, g.x1) - r), 32) - gx0;
            int cx1 = Math.floorDiv((int)Math.ceil (Math.max(g.x0, g.x1) + r), 32) - gx0;
            int cz0 = Math.floorDiv((int)Math.floor(Math.min(g.z0, g.z1) - r), 32) - gz0;
            int cz1 = Math.floorDiv((int)Math.ceil (Math.max(g.z0, g.z1) + r), 32) - gz0;
            for (int i = Math.max(0, cx0); i <= Math.min(gw - 1, cx1); i++)
                for (int j = Math.max(0, cz0); j <= Math.min(gh - 1, cz1); j++) {
                    double ccx = (i + gx0) * 32 + 16, ccz = (j + gz0) * 32 + 16;
                    // Skip cells whose centre is too far from the segment (diagonal roads otherwise
                    // stamp the bounding box of the whole span).
                    if (segDist(g, ccx, ccz) > r + 23.0) continue;
                    // The flat layout is column-major, i * gh + j. Cells that no segment reaches
                    // stay null.
                    List<Integer> l = tmp.get(i * gh + j);
                    if (l == null) { l = new ArrayList<>(4); tmp.set(i * gh + j, l); }
                    l.add(k);
                }
        }
        cells = new int[gw * gh][];
        for (int i = 0; i < cells.length; i++) {
            List<Integer> l = tmp.get(i);
            if (l != null) cells[i] = l.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /**
     * This is the distance to the nearest point of the segment. t is clamped so the ends act as
     * caps, and a zero-length segment measures to its start.
     */
    static double segDist(Seg g, double x, double z) {
        double vx = g.x1 - g.x0, vz = g.z1 - g.z0;
        double l2 = vx * vx + vz * vz;
        double t = l2 == 0 ? 0 : (((x - g.x0) * vx + (z - g.z0) * vz) / l2);
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(x - (g.x0 + t * vx), z - (g.z0 + t * vz));
    }

    /** Query the engineered network. Returns false if nothing is near. */
    public boolean major(double x, double z, Hit h) {
        h.clear();
        // Flooring before floorDiv puts negative coordinates in the cell below: x = -0.5 lands in
        // cell -1.
        int i = Math.floorDiv((int)Math.floor(x), 32) - gx0, j = Math.floorDiv((int)Math.floor(z), 32) - gz0;
        if (i < 0 || j < 0 || i >= gw || j >= gh || cells[i * gh + j] == null) return false;
        double best = Double.MAX_VALUE;
        // Only the point's own cell is searched. index() lists every segment whose reach touches
        // that cell, which covers every road with d ≤ half.
        for (int k : cells[i * gh + j]) {
            Seg g = segs.get(k);
            double vx = g.x1 - g.x0, vz = g.z1 - g.z0, l2 = vx * vx + vz * vz;
            double t = l2 == 0 ? 0 : (((x - g.x0) * vx + (z - g.z0) * vz) / l2);
            t = Math.max(0, Math.min(1, t));
            double d = Math.hypot(x - (g.x0 + t * vx), z - (g.z0 + t * vz));
            if (d > g.type.half) continue;
            boolean carriage = d < g.type.half - g.type.walk;
            // Prefer "is the road here" over "how close to centre": the carriageway of the widest road
            // beats a walk band of a narrower one.
            double score = (carriage ? 0 : 1000) - g.type.half * 10 + d * 0.01;
            if (score < best) {
                best = score;
                double l = Math.sqrt(l2);
                // s is arc length along the whole road, not along this segment.
                h.type = g.type; h.d = d; h.s = g.s0 + t * l;
                h.dx = vx / l; h.dz = vz / l; h.carriage = carriage; h.local = false;
            }
        }
        return h.type != null;
    }

    /** Distance to the nearest major road's edge (negative inside a road), capped at 99. */
    public double majorClearance(double x, double z) {
        int i = Math.floorDiv((int)Math.floor(x), 32) - gx0, j = Math.floorDiv((int)Math.floor(z), 32) - gz0;
        double best = 99;
        // The 3×3 block catches segments listed only in a neighbouring cell. A segment listed
        // twice is harmless under min.
        for (int di = -1; di <= 1; di++) for (int dj = -1; dj <= 1; dj++) {
            int ii = i + di, jj = j + dj;
            if (ii < 0 || jj < 0 || ii >= gw || jj >= gh || cells[ii * gh + jj] == null) continue;
            for (int k : cells[ii * gh + jj]) {
                Seg g = segs.get(k);
                best = Math.min(best, segDist(g, x, z) - g.type.half);
            }
        }
        return best;
    }

    // ---- infill grid, spacing per district -----------------------------------------------------------

    static int spacing(CityPlan.District d) {
        // Zero means no infill grid, and local() and localClearance() both test for it. The switch
        // must name every district to compile.
        return switch (d) {
            case ROYAL -> 0; // no infill grid
            case RIVERFRONT -> 52; case RESIDENTIAL -> 46; case MERCHANTS -> 38;
            case CULTURE -> 60; case GUARD -> 64; case METRO -> 72;
            case INNOVATION -> 84; case NORTH_TRIANGLE -> 34;
        };
    }

    /**
     * Vertical lines are the ones of constant x.
     */
    static Type localType(CityPlan.District d, boolean vertical) {
        return switch (d) {
            case NORTH_TRIANGLE -> vertical ? Type.LANE : Type.STREET;
            case MERCHANTS     -> vertical ? Type.LANE : Type.STREET;
            default            -> Type.STREET;
        };
    }

    /** Row lines (constant z) and column lines (constant x), each jittered, some dropped, spaced per
     *  district. */
    public boolean local(double x, double z, CityPlan.District dist, Hit h) {
        h.clear();
        int sp = spacing(dist);
        if (sp == 0) return false;
        // jitter the sample point so lines meander instead of ruling
        double wx = x + 30 * (CNoise.fbm(x / 210, z / 210, seed + 11, 2) - 0.5);
        double wz = z + 30 * (CNoise.fbm(x / 210, z / 210, seed + 23, 2) - 0.5);
        long row = Math.floorDiv((long)Math.floor(wz), sp);
        // Rows are staggered like brick courses: with sp = 40, wz = 50 is row 1, so its columns
        // shift by 20.
        double off = (row & 1) == 0 ? 0 : sp * 0.5;  // odd rows offset by half the spacing
        // This is the signed offset to the nearest multiple of sp, within ±sp/2: sp = 46, wz = 100
        // gives rz = 8.
        double rz = wz - Math.round(wz / sp) * sp;             // nearest horizontal line
        double ux = wx + off;
        double rx = ux - Math.round(ux / sp) * sp;             // vertical lines run along z
        Type th = localType(dist, false), tv = localType(dist, true);
        boolean onH = Math.abs(rz) <= th.half;
        boolean onV = Math.abs(rx) <= tv.half;
        // drop roughly a fifth of vertical lines by cell
        if (onV) {
            long col = Math.round(ux / sp);
            // The drop is keyed by column and row band, so a vertical line can vanish between two
            // rows and reappear past the next one.
            if (CNoise.hash(col, row, seed + 5) < 0.18) onV = false;
        }
        if (!onH && !onV) return false;
        h.local = true;
        // At a crossing the nearer line wins, and a tie goes to the row.
        if (onH && (!onV || Math.abs(rz) <= Math.abs(rx))) {
            h.type = th; h.d = Math.abs(rz); h.s = wx; h.dx = 1; h.dz = 0;
        } else {
            h.type = tv; h.d = Math.abs(rx); h.s = wz; h.dx = 0; h.dz = 1;
        }
        // LANE has no walk band, so its whole width, edge included, counts as carriageway.
        h.carriage = h.d < h.type.half - h.type.walk || h.type == Type.LANE;
        return true;
    }

    /** Clearance to the nearest INFILL line edge — buildings step back from generated streets too. */
    public double localClearance(double x, double z, CityPlan.District dist) {
        int sp = spacing(dist);
        if (sp == 0) return 99;
        double wx = x + 30 * (CNoise.fbm(x / 210, z / 210, seed + 11, 2) - 0.5);
        double wz = z + 30 * (CNoise.fbm(x / 210, z / 210, seed + 23, 2) - 0.5);
        long row = Math.floorDiv((long)Math.floor(wz), sp);
        double off = (row & 1) == 0 ? 0 : sp * 0.5;
        double rz = Math.abs(wz - Math.round(wz / sp) * sp);
        double ux = wx + off;
        double rx = Math.abs(ux - Math.round(ux / sp) * sp);
        long col = Math.round(ux / sp);
        // A dropped column no longer limits clearance. Setting 99 leaves the row distance to
        // decide.
        if (CNoise.hash(col, row, seed + 5) < 0.18) rx = 99;
        return Math.min(rz - localType(dist, false).half, rx - localType(dist, true).half);
    }

    /**
     * This returns the live list, so changes to it are not seen by queries until index() runs
     * again.
     */
    public List<Seg> segments() { return segs; }
    CityPlan plan() { return plan; }

    private final CityPlan plan;
    private final long seed;
}
