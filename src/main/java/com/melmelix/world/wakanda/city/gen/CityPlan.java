package com.melmelix.world.wakanda.city.gen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole city plan, deterministic from the {@link CitySite} seed and cached per seed.
 * It owns the smoothed ground heightfield, the river centerline and distance field, the two
 * core points with their ring-and-spoke road grids, the zones, the occupancy mask and the lots.
 */
public final class CityPlan {

    public static final double MOUNT_R = 132;       // palace radius

    public enum District { ROYAL, NORTH_TRIANGLE, MERCHANTS, METRO, INNOVATION, RIVERFRONT, RESIDENTIAL, GUARD, CULTURE }
    public enum Family { TRADITIONAL, MIXED, ROUND_MID, CIVIC, TOWER, HOUSE, LANDMARK }
    public enum ZoneKind { PALACE, PLAZA, GATE, CIVIC, PARK, GARDEN, MARKET, AMPHI, MEMORIAL, CAMPUS, BARRACKS, HALL }

    /** A reserved zone: an axis-aligned ellipse with radii r (x) and r2 (z, or r when r2 is 0). */
    public record Zone(ZoneKind kind, double x, double z, double r, double r2) {
        /** True if the point lies inside the ellipse grown by the margin. */
        public boolean contains(double px, double pz, double margin) {
            double rz = r2 > 0 ? r2 : r;
            double dx = (px - x) / (r + margin), dz = (pz - z) / (rz + margin);
            return dx * dx + dz * dz <= 1.0;
        }
    }

    /** One parcel of buildable land, found by scanning the mask. */
    public static final class Lot {
        public final int x0, z0, x1, z1;     // footprint bounds, inclusive
        public final int y;                  // ground height at the centre
        public final Family family;
        public final District district;
        public final long seed;
        public int front;            // side facing the nearest road
        public int height;           // building height (filled after all lots are placed)

        Lot(int x0, int z0, int x1, int z1, int y, Family f, District d, long seed) {
            this.x0 = x0;
            this.z0 = z0;
            this.x1 = x1;
            this.z1 = z1;
            this.y = y;
            this.family = f;
            this.district = d;
            this.seed = seed;
        }

        public int cx() {
            return (x0 + x1) >> 1;
        }

        public int cz() {
            return (z0 + z1) >> 1;
        }
    }

    public final CitySite site;
    public final long seed;
    public final int X0, X1, Z0, Z1;

    public double rx, rz;        // royal core
    public double cx, cz;        // civic core
    public double px, pz;        // processional plaza
    public double gateX, gateZ;  // city gate

    public final List<Zone> zones = new ArrayList<>();
    public final List<Lot> lots = new ArrayList<>();
    public final Roads roads;
    public final Monorail rail;
    public String timings;          // build-time breakdown
    private final Map<Long, CPiece[]> index = new HashMap<>();
    private static final CPiece[] NONE = new CPiece[0];

    // ── ground heightfield: per-32-block samples of the median planHeight around each
    //    sample point, gaps filled and smoothed to stay gently rolling ────────────────────
    private int gx0, gz0, gw, gh;
    private float[] ground;
    private double[] riverZ;     // river centerline Z every 8 blocks along x
    private double[] riverHalf;
    private static final int CELL = 4;

    // ── occupancy mask: CELLxCELL block cells over the city rect ──────────────────────────
    private int mx0, mz0, mw, mh;
    private byte[] mask;          // 0 free, 1 blocked, 2 occupied by a lot
    private final List<Lot> towers = new ArrayList<>();

    private static volatile CityPlan cached;

    public static CityPlan get(CitySite site) {
        CityPlan p = cached;
        // Only one plan is cached; a different seed or site class replaces it, so alternating
        // between two sites rebuilds each time.
        if (p != null && p.site.seed() == site.seed() && p.site.getClass() == site.getClass()) return p;
        // Double-checked locking: the volatile field makes a plan published here fully visible to
        // threads taking the fast path above.
        synchronized (CityPlan.class) {
            p = cached;
            if (p != null && p.site.seed() == site.seed() && p.site.getClass() == site.getClass()) return p;
            p = new CityPlan(site);
            cached = p;
            return p;
        }
    }

    public CityPlan(CitySite site) {
        this.site = site;
        // Mixing a constant into the site seed keeps the plan's noise streams apart from other
        // users of the same site seed; every later hash in this class salts this value.
        this.seed = site.seed() ^ 0x5EEDC17EL;
        this.X0 = site.minX();
        this.X1 = site.maxX();
        this.Z0 = site.minZ();
        this.Z1 = site.maxZ();
        long t0 = System.nanoTime();

        // Order matters: placeCentres reads riverZ, roads need the cores, the mask reads roads,
        // rail and zones, and landmarks must exist before lots so addZone can block mask cells
        // that lots would otherwise take.
        buildGround();
        long t1 = System.nanoTime();
        scanRiver();
        long t2 = System.nanoTime();
        placeCentres();
        // Roads is built after placeCentres because its constructor receives this half-built plan;
        // anything it reads from the plan must already be set here.
        this.roads = new Roads(this, seed);
        buildRoads();
        this.rail = new Monorail(this);
        long t3 = System.nanoTime();
        buildMask();
        long t4 = System.nanoTime();
        placeLandmarks();
        placeLots();
        long t5 = System.nanoTime();
        buildIndex();
        long t6 = System.nanoTime();
        this.timings = String.format(
                "ground %d, water %d, roads+rail %d, mask %d, lots %d, index %d ms",
                (t1 - t0) / 1_000_000, (t2 - t1) / 1_000_000, (t3 - t2) / 1_000_000,
                (t4 - t3) / 1_000_000, (t5 - t4) / 1_000_000, (t6 - t5) / 1_000_000);
    }

    // ── ground ────────────────────────────────────────────────────────────────────────────

    private void buildGround() {
        int margin = 96;
        gx0 = Math.floorDiv(X0 - margin, 32);
        gz0 = Math.floorDiv(Z0 - margin, 32);
        // The +2 leaves one extra sample column past the far edge so groundF can always read i+1.
        gw = Math.floorDiv(X1 + margin, 32) - gx0 + 2;
        gh = Math.floorDiv(Z1 + margin, 32) - gz0 + 2;
        float[] g = new float[gw * gh];
        int[] buf = new int[9];
        for (int i = 0; i < gw; i++) for (int j = 0; j < gh; j++) {
            int n = 0, bx = (gx0 + i) * 32, bz = (gz0 + j) * 32;
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                // Nine probes 11 blocks apart cover about a 22-block square around the sample
                // point.
                int x = bx + a * 11, z = bz + b * 11;
                // Only dry probes count, so the heightfield follows land height and ignores water
                // surfaces; a cell with all nine probes wet becomes NaN and is filled below.
                if (site.planWater(x, z) == Integer.MIN_VALUE) buf[n++] = site.planHeight(x, z);
            }
            if (n == 0) g[i * gh + j] = Float.NaN;
            else {
                java.util.Arrays.sort(buf, 0, n);
                // With n dry probes the median is the middle sorted value, e.g. n = 9 picks index
                // 4, n = 4 picks index 2 (the upper middle).
                g[i * gh + j] = buf[n / 2];        // median: rejects individual rock spikes
            }
        }
        // fill the water cells from the nearest dry samples, then relax to be gently rolling
        for (int pass = 0; pass < 12; pass++) {
            boolean any = false;
            // Reads come from g and writes go to the copy o, so a pass never uses values it filled
            // itself.
            float[] o = g.clone();
            for (int i = 0; i < gw; i++) for (int j = 0; j < gh; j++) {
                if (!Float.isNaN(g[i * gh + j])) continue;
                float s = 0;
                int c = 0;
                for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                    int ii = i + a, jj = j + b;
                    if (ii >= 0 && jj >= 0 && ii < gw && jj < gh && !Float.isNaN(g[ii * gh + jj])) {
                        s += g[ii * gh + jj];
                        c++;
                    }
                }
                if (c > 0) o[i * gh + j] = s / c;
                else any = true;
            }
            g = o;
            if (!any) break;
        }
        for (int pass = 0; pass < 2; pass++) {          // light weighted smoothing
            float[] o = new float[g.length];
            for (int i = 0; i < gw; i++) for (int j = 0; j < gh; j++) {
                float s = 0;
                int c = 0;
                for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                    int ii = i + a, jj = j + b;
                    if (ii >= 0 && jj >= 0 && ii < gw && jj < gh && !Float.isNaN(g[ii * gh + jj])) {
                        // Weights 4 centre, 2 edge, 1 corner: a 3x3 binomial kernel summing to 16
                        // in the interior.
                        float w = (a == 0 && b == 0) ? 4 : (a != 0 && b != 0) ? 1 : 2;
                        s += g[ii * gh + jj] * w;
                        c += w;
                    }
                }
                // A cell with no known neighbours gets a flat height of 70 instead of NaN.
                o[i * gh + j] = c == 0 ? 70f : s / c;
            }
            g = o;
        }
        ground = g;
    }

    /** Organic ground height anywhere in the rect (bilinear over ~32-block samples). */
    public double groundF(double x, double z) {
        double fx = x / 32.0 - gx0, fz = z / 32.0 - gz0;
        int i = (int) Math.floor(fx), j = (int) Math.floor(fz);
        // Clamping the cell index and t to [0,1] makes points outside the grid take the border
        // value rather than read past the array.
        i = Math.max(0, Math.min(gw - 2, i));
        j = Math.max(0, Math.min(gh - 2, j));
        double tx = Math.max(0, Math.min(1, fx - i)), tz = Math.max(0, Math.min(1, fz - j));
        double a = ground[i * gh + j], b = ground[(i + 1) * gh + j];
        double c = ground[i * gh + j + 1], d = ground[(i + 1) * gh + j + 1];
        return (a + (b - a) * tx) * (1 - tz) + (c + (d - c) * tx) * tz;
    }

    public int groundY(int x, int z) {
        return (int) Math.round(groundF(x, z));
    }

    // ── city edge: a noisy inside-factor in [0,1] from the site's edge distance ───────────

    public double inside(double x, double z) {
        double e = site.edge(x, z);
        // Noise shifts the edge distance by up to ±13 blocks so the city boundary is not a smooth
        // contour of site.edge.
        e += 26 * (CNoise.fbm(x / 140.0, z / 140.0, seed + 41, 2) - 0.5);
        // An edge distance of 48 or more gives 1; 0 or less gives 0. For example e = 24 gives 0.5.
        return Math.max(0, Math.min(1, e / 48.0));
    }

    // ── the river: per-block water map, distance field and centerline ──────────────────────

    private void scanRiver() {
        // Probe water per block only near coarse 8-block samples that found water.
        int m = 24;
        this.wx0 = X0 - m;
        this.wz0 = Z0 - m;
        this.ww = (X1 - X0) + 2 * m + 1;
        this.wh = (Z1 - Z0) + 2 * m + 1;
        // Coarse samples every 8 blocks; the window is the city rect plus 24 blocks on each side.
        int cw = ww / 8 + 1, chh = wh / 8 + 1;
        boolean[] coarse = new boolean[cw * chh];
        for (int i = 0; i < cw; i++) for (int j = 0; j < chh; j++)
            coarse[i * chh + j] = site.planWater(wx0 + i * 8, wz0 + j * 8) != Integer.MIN_VALUE;
        boolean[] water = new boolean[ww * wh];
        for (int i = 0; i < cw; i++) for (int j = 0; j < chh; j++) {
            boolean near = false;
            // A coarse cell is scanned per block only if water lies within two coarse cells (16
            // blocks), so narrow water missed by the coarse grid but next to found water is still
            // picked up.
            for (int a = -2; a <= 2 && !near; a++)
                for (int b = -2; b <= 2 && !near; b++) {
                    int ii = i + a, jj = j + b;
                    near = ii >= 0 && jj >= 0 && ii < cw && jj < chh && coarse[ii * chh + jj];
                }
            if (near) for (int a = 0; a < 8; a++) for (int b = 0; b < 8; b++) {
                int x = i * 8 + a, z = j * 8 + b;
                if (x < ww && z < wh) water[x * wh + z] = site.planWater(wx0 + x, wz0 + z) != Integer.MIN_VALUE;
            }
        }
        // two-pass chamfer (3-4 weights): approximate distance to water over the window
        int[] d = new int[ww * wh];
        // 360 in chamfer units is 120 blocks, the same cap wdist applies below.
        final int inf = 360;
        for (int k = 0; k < d.length; k++) d[k] = water[k] ? 0 : inf;
        // The forward pass takes neighbours already visited (lower x, or same x and lower z); the
        // backward pass takes the rest, together giving the 3-4 chamfer distance.
        for (int x = 0; x < ww; x++) for (int z = 0; z < wh; z++) {
            int k = x * wh + z, v = d[k];
            if (x > 0) { v = Math.min(v, d[k - wh] + 3); if (z > 0) v = Math.min(v, d[k - wh - 1] + 4); if (z < wh - 1) v = Math.min(v, d[k - wh + 1] + 4); }
            if (z > 0) v = Math.min(v, d[k - 1] + 3);
            d[k] = v;
        }
        for (int x = ww - 1; x >= 0; x--) for (int z = wh - 1; z >= 0; z--) {
            int k = x * wh + z, v = d[k];
            if (x < ww - 1) { v = Math.min(v, d[k + wh] + 3); if (z > 0) v = Math.min(v, d[k + wh - 1] + 4); if (z < wh - 1) v = Math.min(v, d[k + wh + 1] + 4); }
            if (z < wh - 1) v = Math.min(v, d[k + 1] + 3);
            d[k] = v;
        }
        this.wdist = new byte[ww * wh];
        // Chamfer units are three per block; (d+1)/3 rounds, e.g. d = 7 gives 2 blocks. It is
        // capped at 120 so it fits a signed byte.
        for (int k = 0; k < d.length; k++) wdist[k] = (byte) Math.min(120, (d[k] + 1) / 3);
        // centerline per 8-block column: walk out from the middle column, keeping to the
        // water run nearest the previous column's centre
        int n = (X1 - X0) / 8 + 1;
        this.riverZ = new double[n];
        this.riverHalf = new double[n];
        java.util.Arrays.fill(riverZ, Double.NaN);
        int mid = n / 2;
        double prev = Double.NaN;
        // Pass 0 walks from the middle column toward +X; pass 1 restarts from the middle centre
        // and walks toward -X, so both halves follow the same run.
        for (int pass = 0; pass < 2; pass++) {
            // On pass 1 the middle column is seen again (t = 0) and is kept only if it still lies
            // within 60 blocks of its own centre, which it does.
            prev = pass == 0 ? Double.NaN : (Double.isNaN(riverZ[mid]) ? Double.NaN : riverZ[mid]);
            for (int t = 0; t <= mid; t++) {
                int k = pass == 0 ? mid + t : mid - t;
                if (k < 0 || k >= n) continue;
                int x = X0 + k * 8 - wx0;
                double best = Double.NaN, bestHalf = 0, score = Double.MAX_VALUE;
                for (int z = 0; z < wh; ) {
                    if (!water[x * wh + z]) { z++; continue; }
                    int z0 = z;
                    while (z < wh && water[x * wh + z]) z++;
                    int len = z - z0;
                    if (len < 8) continue;          // too narrow to be the river
                    double c = wz0 + (z0 + z - 1) * 0.5;
                    // With no previous centre the widest run wins (negative length); after that
                    // the run nearest the previous centre wins.
                    double sc = Double.isNaN(prev) ? -len : Math.abs(c - prev);
                    if (sc < score) {
                        score = sc;
                        best = c;
                        // Half width includes half a block so a run of 8 blocks gives 4.5.
                        bestHalf = len * 0.5 + 0.5;
                    }
                }
                // A jump of 60 blocks or more from the previous centre is rejected and leaves NaN,
                // and prev stays unchanged, so a gap does not move the track.
                if (!Double.isNaN(best) && (Double.isNaN(prev) || Math.abs(best - prev) < 60)) {
                    riverZ[k] = best;
                    riverHalf[k] = bestHalf;
                    prev = best;
                }
            }
        }
    }

    /** Nearest-sample centerline Z at a world X, NaN where that column is dry. */

    public double riverZ(double x) {
        int k = (int) Math.round((x - X0) / 8.0);
        return k < 0 || k >= riverZ.length ? Double.NaN : riverZ[k];
    }

    public double riverHalf(double x) {
        int k = (int) Math.round((x - X0) / 8.0);
        return k < 0 || k >= riverHalf.length ? 0 : riverHalf[k];
    }

    private byte[] wdist;   // chamfer distance to the river in blocks
    private int wx0, wz0, ww, wh;

    /**
     * Approximate distance in blocks to the nearest water: -1 on the water,
     * 999 outside the scanned window.
     */
    public double riverDist(double x, double z) {
        int i = (int) Math.floor(x) - wx0, j = (int) Math.floor(z) - wz0;
        if (i < 0 || j < 0 || i >= ww || j >= wh) return 999;
        int v = wdist[i * wh + j];
        // A stored 0 means the block is water; any other value is shifted half a block down, so a
        // block next to water reads 0.5.
        return v == 0 ? -1 : v - 0.5;
    }

    // ── the two cores, plaza, gate and base zones ──────────────────────────────────────────

    private void placeCentres() {
        double lx = X1 - X0, lz = Z1 - Z0;
        double ox = (X0 + X1) * 0.5, oz = (Z0 + Z1) * 0.5;
        // Royal core on the low-Z side of the river, clear of the palace radius
        this.rx = ox - 0.24 * lx;
        double r = riverZ(rx);
        // Places the royal core on the low-Z side of the river, its palace edge 0.08·MOUNT_R short
        // of the bank; without river data it uses the rect centre.
        this.rz = Double.isNaN(r) ? oz : r - riverHalf(rx) - MOUNT_R * 1.08;
        // Keeps the palace at least 120 blocks inside the low-Z edge; this clamp wins over the
        // river rule.
        rz = Math.max(Z0 + MOUNT_R + 120, rz);
        // Civic core, kept 330 blocks clear of the river centerline
        this.cx = ox + 0.22 * lx;
        this.cz = oz - 0.08 * lz;
        double c = riverZ(cx);
        // Only a core within 330 blocks of the river is moved, and always to the low-Z side.
        if (!Double.isNaN(c) && Math.abs(c - cz) < 330) cz = c - 330;
        cz = Math.max(Z0 + 380, cz);
        // Plaza on the line from the royal core toward the civic core
        double ang = Math.atan2(cz - rz, cx - rx);
        this.px = rx + Math.cos(ang) * 194;
        this.pz = rz + Math.sin(ang) * 194;
        // City gate near the low-Z rim, snapped to an approach road entering there
        this.gateX = (rx + cx) * 0.5 - 40;
        this.gateZ = Z0 + 120;
        for (int[] e : site.roadEntries())
            if (e[1] < Z0 + 60 && Math.abs(e[0] - gateX) < 500) gateX = e[0];
        // slide inland until well inside the edge
        while (site.edge(gateX, gateZ) < 100) gateZ += 4;

        zones.add(new Zone(ZoneKind.PALACE, rx, rz, MOUNT_R, 0));
        zones.add(new Zone(ZoneKind.PLAZA, px, pz, 52, 0));
        zones.add(new Zone(ZoneKind.GATE, gateX, gateZ, 46, 0));
        zones.add(new Zone(ZoneKind.CIVIC, cx, cz, 58, 0));
        // Same centre as the palace but larger, so zoneAt still reports PALACE inside MOUNT_R and
        // GARDEN in the ring just outside it.
        zones.add(new Zone(ZoneKind.GARDEN, rx, rz, MOUNT_R + 40, 0));    // + grounds
        // park between the cores, shifted toward the river
        double mx = (rx + cx) * 0.5 + 60, mz = (rz + cz) * 0.5;
        double rm = riverZ(mx);
        double parkZ = Double.isNaN(rm) ? mz + 170 : (mz + rm) * 0.5 + 10;
        zones.add(new Zone(ZoneKind.PARK, mx, parkZ, 150, 70));
    }

    /** Most specific zone containing a point (smallest radius wins). */
    public Zone zoneAt(double x, double z, double margin) {
        Zone best = null;
        for (Zone zn : zones)
            if (zn.contains(x, z, margin) && (best == null || zn.r < best.r)) best = zn;
        return best;
    }

    public Zone zone(ZoneKind k) {
        for (Zone zn : zones)
            if (zn.kind == k) return zn;
        return null;
    }

    // ── district field at a point (a noise warp wobbles every boundary) ────────────────────

    public District district(double x, double z) {
        // One noise value, ±75 blocks, shifts every distance test below by the same amount, so
        // neighbouring boundaries wobble together.
        double n = (CNoise.fbm(x / 190.0, z / 190.0, seed + 77, 3) - 0.5) * 150;
        double dR = Math.hypot(x - rx, z - rz) + n;
        double dC = Math.hypot(x - cx, z - cz) + n;
        double rd = riverDist(x, z);
        // The tests run in priority order: a point both near the palace and the river is ROYAL.
        if (dR < 300) return District.ROYAL;
        if (rd < 55 + n * 0.3) return District.RIVERFRONT;
        if (dC < 340) return District.METRO;
        double aR = Math.atan2(z - rz, x - rx);
        // angle window of about -0.82π to -0.3π
        if (dR < 680 && z < rz - 0.25 * dR && aR < -0.9424777960769379 && aR > -2.57610597594363)
            return District.NORTH_TRIANGLE;
        // West of the palace, on the palace side of the river → guard ward
        double rzRiver = riverZ(x);
        boolean northOfRiver = Double.isNaN(rzRiver) || z < rzRiver;
        if (dR < 540 && x < rx - 0.20 * dR && northOfRiver) return District.GUARD;
        if (dC < 900 && x > cx + 0.15 * dC && z > cz - 0.10 * dC) return District.INNOVATION;
        double midX = (rx + cx) * 0.5;
        if (Math.abs(x - midX) < 300 + n && z < Math.min(rz, cz) - 80 + n * 0.5) return District.CULTURE;
        if (dC < 680 || Math.abs(z - avenueZ(x)) < 130 + n * 0.5) return District.MERCHANTS;
        return District.RESIDENTIAL;
    }

    /** The avenue's curving line from the plaza to the civic core. */
    double avenueZ(double x) {
        // t is clamped to [0,1], so the avenue is flat beyond both ends; cx equal to px would
        // divide by zero.
        double t = Math.max(0, Math.min(1, (x - px) / (cx - px)));
        // Bows the line up to 70 blocks toward lower Z at its midpoint.
        return pz + (cz - pz) * t - Math.sin(t * Math.PI) * 70;
    }

    // ── density field ──────────────────────────────────────────────────────────────────────

    public double density(double x, double z) {
        double dC = Math.hypot(x - cx, z - cz);
        double core = Math.max(0, 1 - dC / 980);
        double av = Math.max(0, 1 - Math.abs(z - avenueZ(x)) / 260) * 0.35;
        // Ranges from 0.08 at the rim to 1 near the civic core; e.g. on the avenue at the core,
        // 1.1 + 0.35 is capped to 1.
        return Math.min(1, core * core * 1.1 + av * core + 0.08);
    }

    // ── ring and spoke polylines ───────────────────────────────────────────────────────────

    private double[][] ring(double ox, double oz, double r0, long salt, double a0, double a1) {
        // About one point every 9 blocks of arc, at least 24; e.g. r0 = 232 over a full turn gives
        // 161 segments.
        int n = (int) Math.max(24, r0 * (a1 - a0) / 9.0);
        double[][] pts = new double[n + 1][];
        double p1 = CNoise.hash(salt, 1, seed) * 6.28, p2 = CNoise.hash(salt, 2, seed) * 6.28;
        for (int i = 0; i <= n; i++) {
            double a = a0 + (a1 - a0) * i / n;
            // Radius wobbles by at most 5.5 percent with two phase-shifted harmonics chosen per
            // salt.
            double r = r0 * (1 + 0.035 * Math.sin(3 * a + p1) + 0.02 * Math.sin(5 * a + p2));
            pts[i] = new double[] {ox + Math.cos(a) * r, oz + Math.sin(a) * r};
        }
        return pts;
    }

    private double[][] radial(double ox, double oz, double a, double r0, double r1, double bend) {
        int n = (int) Math.max(6, (r1 - r0) / 10.0);
        double[][] pts = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            // The bend grows with t², so a spoke leaves the core straight and curves near its far
            // end.
            double t = (double) i / n, r = r0 + (r1 - r0) * t, aa = a + bend * t * t;
            pts[i] = new double[] {ox + Math.cos(aa) * r, oz + Math.sin(aa) * r};
        }
        return pts;
    }

    /** Add only the runs of a polyline over clearly buildable ground (avoid edge and palace). */
    private void addClipped(double[][] pts, Roads.Type t) {
        List<double[]> run = new ArrayList<>();
        for (double[] p : pts) {
            // A point failing either test breaks the line, and runs of a single point are dropped.
            boolean ok = inside(p[0], p[1]) > 0.35 && Math.hypot(p[0] - rx, p[1] - rz) > MOUNT_R + 30;
            if (ok) run.add(p);
            else {
                if (run.size() > 1) roads.add(run.toArray(new double[0][]), t);
                run.clear();
            }
        }
        if (run.size() > 1) roads.add(run.toArray(new double[0][]), t);
    }

    private void buildRoads() {
        long id = 0;
        // Royal grid: 3 rings + 8 spokes
        double[] rr = {232, 470, 650};
        for (double r : rr) addClipped(ring(rx, rz, r, id++, 0, Math.PI * 2), Roads.Type.RING);
        double rot = CNoise.hash(3, 3, seed) * 0.4;
        for (int k = 0; k < 8; k++) {
            double a = rot + k * Math.PI / 4 + Math.PI / 8;     // 22.5° offset
            addClipped(radial(rx, rz, a, rr[0], 900, 0.18 * (k % 2 == 0 ? 1 : -1)), Roads.Type.RADIAL);
        }
        // Civic grid: 4 rings + 12 spokes
        double[] cr = {150, 320, 520, 760};
        for (double r : cr) addClipped(ring(cx, cz, r, id++, 0, Math.PI * 2), Roads.Type.RING);
        rot = CNoise.hash(4, 4, seed) * 0.3;
        for (int k = 0; k < 12; k++) {
            double a = rot + k * Math.PI / 6;
            double r1 = (k % 3 == 0) ? 1200 : 780;              // a few spokes reach far out
            addClipped(radial(cx, cz, a, cr[0], r1, 0.22 * (k % 2 == 0 ? 1 : -1)), Roads.Type.RADIAL);
        }
        // The avenue, the processional and the inner loop
        int n = 60;
        double[][] av = new double[n + 1][];
        for (int i = 0; i <= n; i++) {
            double t = (double) i / n, x = px + (cx - px) * t;
            av[i] = new double[] {x, avenueZ(x)};
        }
        roads.add(av, Roads.Type.AVENUE);
        double jx = (px + cx) * 0.5, jz = avenueZ(jx);           // gate → avenue midpoint, bowed
        double[][] pw = new double[30][];
        for (int i = 0; i < 30; i++) {
            double t = i / 29.0;
            pw[i] = new double[] {gateX + (jx - gateX) * t + Math.sin(t * Math.PI) * 30,
                    gateZ + (jz - gateZ) * t};
        }
        roads.add(pw, Roads.Type.PROCESSIONAL);
        // Inner loop: a ring just outside the palace garden
        addClipped(ring(rx, rz, MOUNT_R + 44, 99, 0, Math.PI * 2), Roads.Type.STREET);
        // Connectors: tie every approach road to the outer ring of the nearer core
        for (int[] e : site.roadEntries()) {
            double ex = Math.max(X0 + 2, Math.min(X1 - 2, e[0]));
            double ez = Math.max(Z0 + 2, Math.min(Z1 - 2, e[1]));
            double ocx, ocz, orr;
            if (Math.hypot(ex - rx, ez - rz) < Math.hypot(ex - cx, ez - cz)) {
                ocx = rx;
                ocz = rz;
                orr = 650;
            } else {
                ocx = cx;
                ocz = cz;
                orr = 760;
            }
            double a = Math.atan2(ez - ocz, ex - ocx);
            double tx = ocx + Math.cos(a) * orr, tz = ocz + Math.sin(a) * orr;
            double[][] c = new double[21][];
            for (int i = 0; i <= 20; i++) {
                double t = i / 20.0;
                c[i] = new double[] {ex + (tx - ex) * t, ez + (tz - ez) * t};
            }
            roads.add(c, Roads.Type.CONNECTOR);
        }
        // Road lookups are indexed over the rect plus 64 blocks, so all roads must be added before
        // this call.
        roads.index(X0 - 64, Z0 - 64, X1 + 64, Z1 + 64);
    }

    /** Generated carriageway at a block column. */
    public boolean road(int x, int z, Roads.Hit h) {
        if (roads.major(x + 0.5, z + 0.5, h)) return true;
        // Local streets are skipped near the edge, inside zones (with a 4-block margin) and in the
        // rail corridor, but major roads are not.
        if (inside(x, z) < 0.5 || zoneAt(x, z, 4) != null || rail.corridor(x, z)) return false;
        return roads.local(x + 0.5, z + 0.5, district(x, z), h);
    }

    // ── the occupancy mask ─────────────────────────────────────────────────────────────────

    private void buildMask() {
        mx0 = Math.floorDiv(X0, CELL);
        mz0 = Math.floorDiv(Z0, CELL);
        mw = (X1 - X0) / CELL + 1;
        mh = (Z1 - Z0) / CELL + 1;
        mask = new byte[mw * mh];
        for (int i = 0; i < mw; i++) for (int j = 0; j < mh; j++) {
            // Each cell is judged at its centre, two blocks in from its corner.
            double x = (mx0 + i) * CELL + 2, z = (mz0 + j) * CELL + 2;
            boolean bad = inside(x, z) < 0.9
                    || roads.majorClearance(x, z) < 4
                    || zoneAt(x, z, 6) != null
                    || rail.corridor((int) x, (int) z)
                    || riverDist(x, z) < 10;
            if (!bad) {
                District d = district(x, z);
                // District is only worked out for cells that passed the cheaper tests.
                bad = roads.localClearance(x, z, d) < 3.5;
            }
            mask[i * mh + j] = (byte) (bad ? 1 : 0);
        }
    }

    /** Are all mask cells under a footprint free, with a ring of gap cells not occupied by lots? */
    private boolean free(int x0, int z0, int x1, int z1, int gap) {
        // The footprint is grown by gap cells on every side; lots may not touch even blocked cells
        // in that ring but only lots in it.
        int i0 = Math.floorDiv(x0, CELL) - mx0 - gap, i1 = Math.floorDiv(x1, CELL) - mx0 + gap;
        int j0 = Math.floorDiv(z0, CELL) - mz0 - gap, j1 = Math.floorDiv(z1, CELL) - mz0 + gap;
        // A footprint whose grown box leaves the mask is never free.
        if (i0 < 0 || j0 < 0 || i1 >= mw || j1 >= mh) return false;
        int ci0 = i0 + gap, ci1 = i1 - gap, cj0 = j0 + gap, cj1 = j1 - gap;
        for (int i = i0; i <= i1; i++) for (int j = j0; j <= j1; j++) {
            byte m = mask[i * mh + j];
            boolean core = i >= ci0 && i <= ci1 && j >= cj0 && j <= cj1;
            // Blocked cells (1) are refused only under the footprint itself, while lot cells (2)
            // are refused anywhere in the grown box.
            if (m == 2 || (core && m == 1)) return false;
        }
        return true;
    }

    private void occupy(int x0, int z0, int x1, int z1) {
        for (int i = Math.floorDiv(x0, CELL) - mx0; i <= Math.floorDiv(x1, CELL) - mx0; i++)
            for (int j = Math.floorDiv(z0, CELL) - mz0; j <= Math.floorDiv(z1, CELL) - mz0; j++)
                if (i >= 0 && j >= 0 && i < mw && j < mh) mask[i * mh + j] = 2;
    }

    /** True where a lot footprint already sits. */
    public boolean built(int x, int z) {
        int i = Math.floorDiv(x, CELL) - mx0, j = Math.floorDiv(z, CELL) - mz0;
        return i >= 0 && j >= 0 && i < mw && j < mh && mask[i * mh + j] == 2;
    }

    // ── lot placement ──────────────────────────────────────────────────────────────────────

    private Family pick(District d, double r, double dens) {
        // Weights need not sum to 1; the draw is scaled by their sum. Tower weight scales with
        // density, so sparse merchant land gets almost none.
        double[] w;          // TRAD MIXED ROUND CIVIC TOWER HOUSE  (LANDMARK is placed separately)
        switch (d) {
            case ROYAL -> w = new double[] {0.50, 0.10, 0.05, 0.35, 0.00, 0.00};
            case NORTH_TRIANGLE -> w = new double[] {0.62, 0.12, 0.08, 0.12, 0.00, 0.06};
            case MERCHANTS -> w = new double[] {0.18, 0.50, 0.12, 0.10, 0.12 * dens * dens * 2, 0.02};
            case METRO -> w = new double[] {0.02, 0.26, 0.06, 0.16, 0.50, 0.00};
            case INNOVATION -> w = new double[] {0.03, 0.25, 0.05, 0.42, 0.25, 0.00};
            case RIVERFRONT -> w = new double[] {0.28, 0.32, 0.15, 0.08, 0.02, 0.15};
            case GUARD -> w = new double[] {0.45, 0.15, 0.05, 0.35, 0.00, 0.00};
            case CULTURE -> w = new double[] {0.25, 0.25, 0.10, 0.38, 0.02, 0.00};
            default -> w = new double[] {0.32, 0.30, 0.10, 0.06, 0.02 * dens, 0.20};
        }
        double sum = 0;
        for (double v : w) sum += v;
        double t = r * sum;
        Family[] f = {Family.TRADITIONAL, Family.MIXED, Family.ROUND_MID, Family.CIVIC,
                Family.TOWER, Family.HOUSE};
        for (int i = 0; i < w.length; i++) {
            t -= w[i];
            if (t < 0) return f[i];
        }
        // Reached only if every weight is zero or r is 1 or more.
        return Family.MIXED;
    }

    private boolean towerRoom(double x, double z, double minGap) {
        for (Lot t : towers)
            if (Math.hypot(t.cx() - x, t.cz() - z) < minGap) return false;
        return true;
    }

    private void placeLots() {
        int n = mw * mh;
        Integer[] order = new Integer[n];
        double[] key = new double[n];
        for (int k = 0; k < n; k++) {
            order[k] = k;
            key[k] = CNoise.hash(k, 17, seed);
        }
        // Cells are tried in hashed order, not in rows, so no corner of the city fills first.
        Arrays.sort(order, Comparator.comparingDouble(idx -> key[idx]));
        // pass 0: families picked by district weights.
        // pass 1: leftover holes get houses/traditional lots, or mixed lots in the metro and innovation districts.
        for (int pass = 0; pass < 2; pass++) for (int k : order) {
            // Cells already taken or blocked, including by a footprint placed in pass 0, are
            // skipped in pass 1.
            if (mask[k] != 0) continue;
            int i = k / mh, j = k % mh, x = (mx0 + i) * CELL, z = (mz0 + j) * CELL;
            District d = district(x, z);
            double dens = density(x, z);
            double r = CNoise.hash(x, z, seed + 1);
            Family f = pass == 0 ? pick(d, r, dens)
                    : (d == District.METRO || d == District.INNOVATION) ? Family.MIXED
                    : (r < 0.55 ? Family.HOUSE : Family.TRADITIONAL);
            // Towers need 44 blocks between centres in METRO and 70 elsewhere; otherwise the lot
            // becomes MIXED.
            if (f == Family.TOWER && !towerRoom(x, z, d == District.METRO ? 44 : 70)) f = Family.MIXED;
            // footprint in blocks, shrunk step by step until it fits
            int[] size = size(f, CNoise.hash(x, z, seed + 2), CNoise.hash(x, z, seed + 3));
            boolean placed = false;
            for (int shrink = 0; shrink < 4 && !placed; shrink++) {
                // Each step shrinks both sides by one cell, 4 blocks, down to the family minimum;
                // e.g. a 36-block tower tries 36, 32, 28, 24.
                int sx = size[0] - shrink * CELL, sz = size[1] - shrink * CELL;
                if (sx < size[2] || sz < size[2]) break;
                int gap = (f == Family.TOWER || f == Family.CIVIC) ? 1 : (f == Family.HOUSE) ? 1 : 0;
                if (free(x, z, x + sx - 1, z + sz - 1, gap)) {
                    int y = groundY(x + sx / 2, z + sz / 2);
                    // The lot seed depends only on its cell index, so it does not change with the
                    // pass it was placed in.
                    Lot lot = new Lot(x, z, x + sx - 1, z + sz - 1, y, f, d, CNoise.mix(seed ^ (k * 7919L)));
                    lot.front = front(lot);
                    lots.add(lot);
                    occupy(x, z, x + sx - 1, z + sz - 1);
                    if (f == Family.TOWER) towers.add(lot);
                    placed = true;
                }
            }
            if (!placed && pass == 0 && f == Family.TOWER) {
                // leave hole for the next pass
            }
        }
        // heights once all lots exist
        for (Lot lot : lots) lot.height = height(lot);
    }

    /** Target footprint {x, z, minimum-shrink-limit}, block-aligned. */
    private static int[] size(Family f, double a, double b) {
        return switch (f) {
            // Sides come in whole cells: a in [0,1) gives 16, 20 or 24 blocks.
            case TRADITIONAL -> new int[] {16 + 4 * (int) (a * 3), 16 + 4 * (int) (b * 3), 12};
            case MIXED -> new int[] {12 + 4 * (int) (a * 4), 12 + 4 * (int) (b * 4), 12};
            case ROUND_MID -> {
                int s = 16 + 4 * (int) (a * 2);
                yield new int[] {s, s, 12};
            }
            case CIVIC -> new int[] {24 + 4 * (int) (a * 4), 24 + 4 * (int) (b * 4), 20};
            case TOWER -> {
                // a·3.5 floors to 0 to 3, so tower sides are 28 to 40 blocks.
                int s = 28 + 4 * (int) (a * 3.5);
                yield new int[] {s, s, 24};
            }
            case HOUSE -> {
                int s = 8 + 4 * (int) (a * 1.6);
                yield new int[] {s, s, 8};
            }
            default -> new int[] {16, 16, 12};
        };
    }

    private int height(Lot lot) {
        double dens = density(lot.cx(), lot.cz());
        double r = CNoise.hash(lot.x0, lot.z0, seed + 9);
        int h = switch (lot.family) {
            case TRADITIONAL -> 5 + 4 * (int) (r * (lot.district == District.NORTH_TRIANGLE ? 2 : 3));
            case MIXED -> 12 + 4 * (int) ((2 + r * 4) * (0.35 + dens));
            case ROUND_MID -> 13 + 4 * (int) (r * 3 + dens * 3);
            case CIVIC -> 12 + 4 * (int) ((1 + r * 3) * (0.5 + dens));
            case TOWER -> {
                double t = Math.min(1, dens * 1.15);
                int bh = lot.district == District.METRO ? (int) (110 + 90 * t * (0.6 + 0.4 * r))
                        : (int) (80 + 70 * r * t);
                // Tower height always ends between 70 and 200 blocks whatever the density and
                // hash.
                yield Math.max(70, Math.min(200, bh));
            }
            case HOUSE -> 5;
            default -> 20;
        };
        return h;
    }

    /** 0 = -Z, 1 = +X, 2 = +Z, 3 = -X: the side with the lowest road clearance. */
    private int front(Lot l) {
        int cx0 = l.cx(), cz0 = l.cz();
        double[] clear = {
                clearance(cx0, l.z0 - 6), clearance(l.x1 + 6, cz0),
                clearance(cx0, l.z1 + 6), clearance(l.x0 - 6, cz0)};
        int best = 0;
        for (int i = 1; i < 4; i++) if (clear[i] < clear[best]) best = i;
        return best;
    }

    private double clearance(double x, double z) {
        return Math.min(roads.majorClearance(x, z), roads.localClearance(x, z, district(x, z)));
    }

    // ── landmark zones ─────────────────────────────────────────────────────────────────────

    private void placeLandmarks() {
        double midX = (rx + cx) * 0.5;
        addZone(ZoneKind.MEMORIAL, rx + 60, rz - 420, 34);
        addZone(ZoneKind.HALL, rx - 150, rz - 250, 40);
        addZone(ZoneKind.BARRACKS, rx - 400, rz - 40, 48);
        // Called before buildMask, so mask is still null here and these zones are kept out of the
        // mask by the zoneAt test in buildMask instead.
        addZone(ZoneKind.AMPHI, midX - 60, Math.min(rz, cz) - 300, 52);
        addZone(ZoneKind.MARKET, cx - 420, cz + 60, 46);
        addZone(ZoneKind.CAMPUS, cx + 560, cz + 300, 70);
    }

    private void addZone(ZoneKind k, double x, double z, double r) {
        // nudge to dry ground clear of river and roads
        x = Math.max(X0 + r + 70, Math.min(X1 - r - 70, x));
        z = Math.max(Z0 + r + 70, Math.min(Z1 - r - 70, z));
        // Slides the zone toward lower Z in 12-block steps, at most 20 times (240 blocks); if
        // still wet or on a road after that it stays where it is, and it can leave the clamped
        // range.
        for (int t = 0; t < 20 && (riverDist(x, z) < r + 20 || roads.majorClearance(x, z) < r * 0.3); t++)
            z -= 12;
        Zone zn = new Zone(k, x, z, r, 0);
        zones.add(zn);
        // Only a zone added after buildMask needs its cells blocked by hand; the 6-block margin
        // matches the one buildMask uses.
        if (mask != null) {
            for (int i = 0; i < mw; i++) for (int j = 0; j < mh; j++) {
                if (zn.contains((mx0 + i) * CELL + 2, (mz0 + j) * CELL + 2, 6)) mask[i * mh + j] = 1;
            }
        }
    }

    // ── piece index ────────────────────────────────────────────────────────────────────────

    private void buildIndex() {
        Map<Long, List<CPiece>> lists = new HashMap<>();
        List<CPiece> all = new ArrayList<>();
        for (Lot l : lots) {
            CPiece p = Families.build(this, l);
            if (p != null) all.add(p);
        }
        all.addAll(Landmarks.build(this));
        all.addAll(rail.pieces());
        // A piece is listed in every 16-block chunk its box touches; the shift floors negative
        // coordinates correctly.
        for (CPiece p : all)
            for (int ccx = p.box.x0() >> 4; ccx <= p.box.x1() >> 4; ccx++)
                for (int ccz = p.box.z0() >> 4; ccz <= p.box.z1() >> 4; ccz++)
                    lists.computeIfAbsent(key(ccx, ccz), k -> new ArrayList<>()).add(p);
        lists.forEach((k, v) -> {
            // Pieces in a chunk are kept sorted by order so callers can apply them in a stable
            // sequence.
            v.sort(Comparator.comparingInt(pc -> pc.order));
            index.put(k, v.toArray(NONE));
        });
    }

    private static long key(int x, int z) {
        // Chunk X sits in the high 32 bits and Z in the low 32; masking Z stops a negative value
        // from filling the high bits.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** The ordered pieces overlapping a chunk column. */
    public CPiece[] piecesFor(int chunkX, int chunkZ) {
        return index.getOrDefault(key(chunkX, chunkZ), NONE);
    }

    /** Does this chunk overlap the city rect grown by an 8-block margin? */
    public boolean touches(int chunkX, int chunkZ) {
        int x0 = chunkX << 4, z0 = chunkZ << 4, m = 8;
        // Compares the chunk's 16-block span, inclusive, with the rect grown by 8 blocks.
        return x0 + 15 >= X0 - m && x0 <= X1 + m && z0 + 15 >= Z0 - m && z0 <= Z1 + m;
    }

    // ── arrival and spawn points ───────────────────────────────────────────────────────────

    /** An arrival spot just inside the city gate: {x, y, z}. */
    public int[] arrival() {
        int x = (int) Math.round(gateX), z = (int) Math.round(gateZ) + 10;
        return new int[] {x, groundY(x, z) + 1, z};
    }

    /**
     * NPC spawn points for a chunk: two in market, plaza, gate, civic and amphitheatre
     * chunks, sometimes one in merchant-district chunks. Returns {x, y, z, flag} with flag 1 or 0.
     */
    public List<int[]> spawnsFor(int chunkX, int chunkZ) {
        List<int[]> out = new ArrayList<>();
        int x = (chunkX << 4) + 8, z = (chunkZ << 4) + 8;
        Zone zn = zoneAt(x, z, 0);
        int n = 0;
        if (zn != null && (zn.kind == ZoneKind.MARKET || zn.kind == ZoneKind.PLAZA
                || zn.kind == ZoneKind.GATE || zn.kind == ZoneKind.CIVIC || zn.kind == ZoneKind.AMPHI))
            n = 2;
        else if (inside(x, z) >= 1 && district(x, z) == District.MERCHANTS
                && CNoise.hash(chunkX, chunkZ, seed + 505) < 0.25)
            n = 1;
        for (int i = 0; i < n; i++) {
            // Spawns fall 2 to 13 blocks into the chunk; the salted index i gives the two spawns
            // different positions.
            int sx = (chunkX << 4) + 2 + (int) (CNoise.hash(chunkX * 3 + i, chunkZ, seed + 506) * 12);
            int sz = (chunkZ << 4) + 2 + (int) (CNoise.hash(chunkX, chunkZ * 3 + i, seed + 507) * 12);
            // A spawn on a lot or water is dropped, so fewer than n points may come back.
            if (built(sx, sz) || site.waterSurface(sx, sz) != Integer.MIN_VALUE) continue;
            out.add(new int[] {sx, groundY(sx, sz) + 1, sz,
                    CNoise.hash(sx, sz, seed + 508) < 0.15 ? 1 : 0});
        }
        return out;
    }

    public int towerCount() {
        return towers.size();
    }
}
