package com.melmelix.world.wakanda.transit;

import com.melmelix.world.wakanda.Road;
import com.melmelix.world.wakanda.Site;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.city.WakandaCity;
import com.melmelix.world.wakanda.city.gen.CityPlan;
import com.melmelix.world.wakanda.city.gen.Monorail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transit graph: every {@link Monorail.Line} of the city plan, with the
 * regional lines given their own deck profile outside the city, every stop
 * promoted to a {@link TStop}, plus the lift columns and one {@link Route} per
 * line.
 *
 * Computed once per map seed and cached; {@link #moved} makes a shifted copy.
 */
public final class TransitNet {
    /** Height of the smoothed deck target above the averaged ground. */
    static final double LIFT = 12.0;
    /** Minimum deck clearance over ground that dips well below the target. */
    static final double CLEAR = 6.0;
    /** Minimum deck clearance over the water level. */
    static final double WATER_CLEAR = 10.0;
    /** Maximum rise or fall of the deck per sample. */
    static final double GRADE = 0.05;
    /** Deck height of a site station above the site's y. */
    static final int STATION_DECK = 8;

    /** One rail line. {@link #xs}/{@link #zs}/{@link #offset} and the geometry
     *  helpers delegate to the source line. */
    public static final class TLine {
        public final String id;
        public final boolean regional;
        public final double[] xs, zs;
        public final int[] ys;          // per-sample deck y
        public final int cityEnd;
        public final List<TStop> stops = new ArrayList<>();
        final Monorail.Line src;
        int[][] cells;                  // spatial grid of nearby sample indices
        int cx0, cz0, cw, ch;

        TLine(Monorail.Line src, int[] ys) {
            this.src = src;
            this.id = src.id;
            this.regional = src.regional;
            this.xs = src.xs;
            this.zs = src.zs;
            this.ys = ys;
            this.cityEnd = src.cityEnd;
        }

        public int n() { return xs.length; }
        public double[] tangent(int i) { return src.tangent(i); }
        public double[] normal(int i) { return src.normal(i); }
        public double offset(int i) { return src.offset(i); }
        public double deckDist(int i, double px, double pz) { return src.deckDist(i, px, pz); }

        /** Stop within 50 samples of the given sample, or null. */
        public TStop stopAt(int i) {
            for (TStop s : stops) if (Math.abs(i - s.sample()) <= 50) return s;
            return null;
        }
    }

    /** A station on a line. {@code site} marks regional stops past the city
     *  end. {@code dirX/dirZ} is the line's tangent at the stop,
     *  {@code plazaSide} the normal sign toward the nearest road. */
    public record TStop(String id, String line, int sample, int deckY,
                        double x, double z, double dirX, double dirZ,
                        boolean terminal, boolean passing, boolean site,
                        boolean plus, boolean minus, int plazaSide) {}

    private static final Map<Long, TransitNet> CACHE = new ConcurrentHashMap<>();

    /** The transit graph for this map, computed once per seed. */
    public static TransitNet get(WakandaMap map) {
        // Fast path without the lock; the seed is read again under the lock so two threads racing
        // on a new seed build the graph only once.
        TransitNet t = CACHE.get(map.seed());
        if (t == null) synchronized (CACHE) {
            t = CACHE.get(map.seed());
            if (t == null) {
                // Keeps at most four seeds; once a fifth is needed every cached graph is dropped,
                // not just the oldest.
                if (CACHE.size() > 3) CACHE.clear();
                t = new TransitNet(map);
                CACHE.put(map.seed(), t);
            }
        }
        return t;
    }

    /** The graph if already computed, else null. */
    public static TransitNet peek(long seed) { return CACHE.get(seed); }

    /** A copy with every route, stop and lift shifted by a whole-block offset. */
    public TransitNet moved(int dx, int dz) { return new TransitNet(this, dx, dz); }

    /**
     * The shifted copy carries no lines, so lines() and line() on it see an empty list; only
     * routes, stops and lifts are moved. railStop() reads line normals from the unshifted graph.
     */
    private TransitNet(TransitNet src, int dx, int dz) {
        this.map = src.map;
        this.base = src.base != null ? src.base : src;
        for (Route r : src.routes) {
            float[] x = new float[r.x.length], z = new float[r.z.length];
            // Only x and z shift; deck heights keep their source arrays, so a shifted copy shares
            // y, stop ids and flags with the original.
            for (int i = 0; i < x.length; i++) { x[i] = r.x[i] + dx; z[i] = r.z[i] + dz; }
            routes.add(new Route(r.id, r.regional, x, r.y, z, r.stopIds, r.stopAt, r.terminal, r.passing));
        }
        for (TStop t : src.stops.values()) stops.put(t.id(),
            new TStop(t.id(), t.line(), t.sample(), t.deckY(), t.x() + dx, t.z() + dz,
                t.dirX(), t.dirZ(), t.terminal(), t.passing(), t.site(), t.plus(), t.minus(), t.plazaSide()));
        for (int[] l : src.lifts) {
            int[] c = l.clone(); c[0] += dx; c[1] += dz; lifts.add(c);
        }
    }

    private final WakandaMap map;
    private final TransitNet base;
    private final List<TLine> lines = new ArrayList<>();
    private final Map<String, TStop> stops = new LinkedHashMap<>();
    private final List<int[]> lifts = new ArrayList<>();
    private final List<Route> routes = new ArrayList<>();

    private TransitNet(WakandaMap map) {
        this.map = map;
        this.base = null;
        CityPlan plan = WakandaCity.plan(map);
        for (Monorail.Line l : plan.rail.lines()) {
            // Regional lines get a new deck profile; city lines keep a copy of their source
            // heights so later edits cannot reach the plan.
            int[] ys = l.regional ? lift(l) : l.ys.clone();
            TLine t = new TLine(l, ys);
            for (Monorail.Stop s : l.stops) {
                int i = s.sample;
                double[] tg = l.tangent(i);
                // A site stop is a regional stop at or past the city end; every other stop gets
                // plaza side +1 without a road search.
                boolean site = l.regional && i >= l.cityEnd;
                int plaza = site ? plazaSide(l, i) : 1;
                TStop st = new TStop(s.id, l.id, i, ys[i], l.xs[i], l.zs[i],
                    tg[0], tg[1], s.terminal, s.passing, site, s.plus, s.minus, plaza);
                t.stops.add(st);
                stops.put(st.id(), st);
            }
            index(t);
            lines.add(t);
        }
        lifts.addAll(plan.rail.lifts());
        // Station lifts at every site stop, and one route per line.
        for (TLine t : lines) {
            for (TStop s : t.stops) if (s.site()) lifts.add(TransitGen.stationLift(t, s));
            routes.add(Route.of(t));
        }
    }

    /** Which side of the line, along its normal, the nearest road node lies on. */
    private int plazaSide(Monorail.Line l, int i) {
        // With no road nodes, best stays at MAX_VALUE and the point (0, 0) is used, so the side
        // then depends on where the origin lies.
        double best = Double.MAX_VALUE, bx = 0, bz = 0;
        for (Road r : map.roads())
            for (int k = 0; k < r.nodes(); k++) {
                double d = Math.hypot(r.xs()[k] - l.xs[i], r.zs()[k] - l.zs[i]);
                if (d < best) { best = d; bx = r.xs()[k]; bz = r.zs()[k]; }
            }
        double[] nm = l.normal(i);
        // Sign of the dot product with the normal; a road node exactly on the line counts as +1.
        return ((bx - l.xs[i]) * nm[0] + (bz - l.zs[i]) * nm[1]) >= 0 ? +1 : -1;
    }

    /**
     * Deck elevation along a regional line. The city section keeps its source
     * heights and site stations are held level at site y + {@link #STATION_DECK}.
     * Elsewhere the deck aims for a running mean of the ground plus
     * {@link #LIFT}, stays {@link #WATER_CLEAR} above water, is kept within
     * {@link #GRADE} per sample of the fixed rows, and is then smoothed twice
     * without dropping below its lower bound.
     */
    private int[] lift(Monorail.Line l) {
        int n = l.n();
        int end = l.cityEnd;
        double[] raw = new double[n], floor = new double[n];
        double[] lower = new double[n], upper = new double[n];
        boolean[] fixed = new boolean[n];
        double[] fy = new double[n];
        final int step = 4;
        // Ground is probed only every fourth sample; the rest are interpolated below.
        for (int i = 0; i < n; i += step) {
            int x = (int) Math.floor(l.xs[i]), z = (int) Math.floor(l.zs[i]);
            // Samples more than 8 before the city end follow the city deck; from there on the
            // ground and water are probed.
            if (i < end - 8) {
                // Inside the city: the source deck height lowered by 20.
                raw[i] = l.ys[i] - 20;
                floor[i] = Double.NEGATIVE_INFINITY;
            } else {
                double h = map.baseHeight(x, z);
                double f = Double.NEGATIVE_INFINITY;
                int wl = map.waterLevel(x, z);
                // Integer.MIN_VALUE from waterLevel means no water, leaving the floor unbounded.
                if (wl != Integer.MIN_VALUE) f = wl + WATER_CLEAR;
                raw[i] = h;
                floor[i] = f;
            }
        }
        // Interpolate the samples between the probed ones.
        for (int i = 0; i < n; i++) if (i % step != 0) {
            int a = i - i % step, b = Math.min(n - 1, a + step);
            // If the next probe would fall past the end, b is the last sample and was never
            // probed, so the tail holds the last probed value.
            if (b % step != 0) b = a;
            double t = b == a ? 0 : (double) (i - a) / (b - a);
            raw[i] = raw[a] + (raw[b] - raw[a]) * t;
            // Floor between probes is the larger of the two probed floors, so water clearance is
            // never interpolated away.
            floor[i] = Math.max(floor[a], floor[b]);
        }
        double[] pre = new double[n + 1];
        for (int i = 0; i < n; i++) pre[i + 1] = pre[i] + raw[i];
        double[] target = new double[n];
        final int w = 240;
        for (int i = 0; i < n; i++) {
            int lo = Math.max(0, i - w), hi = Math.min(n, i + w + 1);
            // Running mean over up to 481 samples (240 each side), clipped at the ends, then LIFT
            // above it; e.g. mean ground 64 gives a target of 76.
            target[i] = (pre[hi] - pre[lo]) / (hi - lo) + LIFT;
            // Where the ground dips well below the target, keep at least CLEAR above it.
            if (raw[i] < target[i] - 4) floor[i] = Math.max(floor[i], raw[i] + CLEAR);
        }
        // Fixed rows: the city section and level station decks.
        for (int i = 0; i < Math.min(n, end); i++) { fixed[i] = true; fy[i] = l.ys[i]; }
        for (Monorail.Stop s : l.stops) {
            // Stops inside the city already have fixed heights from the city section.
            if (s.sample < end) continue;
            Site site = map.site(s.id);
            // Without a site record, the station deck sits on the probed ground at that sample.
            int deck = (site != null ? site.y() : (int) Math.round(raw[s.sample])) + STATION_DECK;
            // 141 samples around each site stop are held level, and a later stop overwrites any
            // overlap.
            for (int i = Math.max(0, s.sample - 70); i <= Math.min(n - 1, s.sample + 70); i++) {
                fixed[i] = true; fy[i] = deck;
            }
        }
        // Upper envelope: rise at most GRADE per sample away from the fixed rows.
        for (int i = 0; i < n; i++) upper[i] = fixed[i] ? fy[i] : Double.POSITIVE_INFINITY;
        // After this, upper is the highest deck that can still reach every fixed row at GRADE per
        // sample; with no fixed rows it stays infinite.
        minTransform(upper, GRADE);
        // Lower envelope: floors above the upper envelope are dropped.
        for (int i = 0; i < n; i++) {
            // A floor that the grade limit cannot reach is discarded rather than allowed to
            // conflict with the upper envelope.
            double f = floor[i] > upper[i] ? Double.NEGATIVE_INFINITY : floor[i];
            lower[i] = fixed[i] ? fy[i] : f;
        }
        maxTransform(lower, GRADE);
        double[] d = new double[n];
        // Target clamped between the envelopes; the min pass then limits the rise, and lower is
        // reapplied since it wins over the grade limit.
        for (int i = 0; i < n; i++) d[i] = Math.max(lower[i], Math.min(upper[i], target[i]));
        minTransform(d, GRADE);
        for (int i = 0; i < n; i++) d[i] = Math.max(d[i], lower[i]);
        // Two boxcar passes; fixed rows stay, nothing drops below the lower envelope.
        double[] sm = d.clone();
        final int k = 24;
        for (int pass = 0; pass < 2; pass++) {
            double[] p2 = new double[n + 1];
            for (int i = 0; i < n; i++) p2[i + 1] = p2[i] + sm[i];
            double[] o = new double[n];
            for (int i = 0; i < n; i++) {
                int lo = Math.max(0, i - k), hi = Math.min(n, i + k + 1);
                // Fixed rows keep their exact height through both passes, so the smoothing only
                // bends the deck between them.
                o[i] = fixed[i] ? fy[i] : Math.max(lower[i], (p2[hi] - p2[lo]) / (hi - lo));
            }
            sm = o;
        }
        int[] ys = new int[n];
        for (int i = 0; i < n; i++)
            ys[i] = (int) Math.round(fixed[i] ? fy[i] : sm[i]);
        return ys;
    }

    /** Caps {@code a} so it rises at most {@code g} per step from any neighbour,
     *  in both directions. */
    static void minTransform(double[] a, double g) {
        // Forward then backward pass; together they give each value at most its neighbour's value
        // plus g, so a tight spot spreads outward at slope g.
        for (int i = 1; i < a.length; i++) a[i] = Math.min(a[i], a[i - 1] + g);
        for (int i = a.length - 2; i >= 0; i--) a[i] = Math.min(a[i], a[i + 1] + g);
    }

    /** Raises {@code a} so it falls at most {@code g} per step from any
     *  neighbour, in both directions. */
    static void maxTransform(double[] a, double g) {
        for (int i = 1; i < a.length; i++) a[i] = Math.max(a[i], a[i - 1] - g);
        for (int i = a.length - 2; i >= 0; i--) a[i] = Math.max(a[i], a[i + 1] - g);
    }

    /** Chunk grid: each cell lists the samples lying within two chunks of it. */
    private static void index(TLine l) {
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < l.n(); i++) {
            minX = Math.min(minX, l.xs[i]); minZ = Math.min(minZ, l.zs[i]);
            maxX = Math.max(maxX, l.xs[i]); maxZ = Math.max(maxZ, l.zs[i]);
        }
        // Two cells of padding on each side so the 5×5 spread in the loop below always lands
        // inside the grid.
        l.cx0 = (int) Math.floor(minX / 16.0) - 2;
        l.cz0 = (int) Math.floor(minZ / 16.0) - 2;
        l.cw = (int) Math.floor(maxX / 16.0) - l.cx0 + 3;
        l.ch = (int) Math.floor(maxZ / 16.0) - l.cz0 + 3;
        // Cells are indexed column-major by x: ii * ch + jj.
        List<List<Integer>> tmp = new ArrayList<>(Collections.nCopies(l.cw * l.ch, (List<Integer>) null));
        for (int i = 0; i < l.n(); i++) {
            int ci = (int) Math.floor(l.xs[i] / 16.0) - l.cx0;
            int cj = (int) Math.floor(l.zs[i] / 16.0) - l.cz0;
            for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) {
                int ii = ci + a, jj = cj + b;
                if (ii < 0 || jj < 0 || ii >= l.cw || jj >= l.ch) continue;
                List<Integer> c = tmp.get(ii * l.ch + jj);
                if (c == null) tmp.set(ii * l.ch + jj, (c = new ArrayList<>()));
                // Samples are added in increasing order, so checking the last entry is enough to
                // avoid duplicates in a cell.
                if (c.isEmpty() || c.get(c.size() - 1) != i) c.add(i);
            }
        }
        l.cells = new int[l.cw * l.ch][];
        // Empty cells share one zero-length array.
        int[] none = new int[0];
        for (int i = 0; i < tmp.size(); i++) {
            List<Integer> c = tmp.get(i);
            l.cells[i] = c == null ? none : c.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /**
     * The sample nearest a point among those listed in the point's grid cell,
     * writing the horizontal distance into {@code out[0]}.
     *
     * @return the sample index, or -1 when the point is out of range or its
     *         cell is empty.
     */
    public static int nearest(TLine l, double x, double z, double[] out) {
        int ci = (int) Math.floor(x / 16.0) - l.cx0;
        int cj = (int) Math.floor(z / 16.0) - l.cz0;
        // Points outside the padded grid have no candidates, so -1 is returned before out is
        // touched.
        if (ci < 0 || cj < 0 || ci >= l.cw || cj >= l.ch) return -1;
        int best = -1; double bd = Double.MAX_VALUE;
        for (int i : l.cells[ci * l.ch + cj]) {
            double dx = l.xs[i] - x, dz = l.zs[i] - z, d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = i; }
        }
        // With an empty cell best stays -1 and out[0] becomes the square root of MAX_VALUE.
        out[0] = Math.sqrt(bd);
        return best;
    }

    /** Whether any sample lies within two chunks of the given chunk. */
    static boolean nearChunk(TLine l, int chunkX, int chunkZ) {
        int ci = chunkX - l.cx0, cj = chunkZ - l.cz0;
        return ci >= 0 && cj >= 0 && ci < l.cw && cj < l.ch
            && l.cells[ci * l.ch + cj].length > 0;
    }

    public WakandaMap map() { return map; }
    public List<TLine> lines() { return Collections.unmodifiableList(lines); }
    public TLine line(String id) {
        for (TLine l : lines) if (l.id.equals(id)) return l;
        return null;
    }
    public Map<String, TStop> stops() { return Collections.unmodifiableMap(stops); }
    public TStop stop(String id) { return stops.get(id); }
    public List<int[]> lifts() { return Collections.unmodifiableList(lifts); }
    public List<Route> routes() { return Collections.unmodifiableList(routes); }
    public Route route(String id) {
        for (Route r : routes) if (r.id.equals(id)) return r;
        return null;
    }

    /**
     * The rail stop of a site, or null when the id is not a site stop. Fields:
     * {@code {x, z, deckY, dirX, dirZ, terminal?1:0, plazaX, plazaZ}}, where the
     * plaza point lies 24 blocks out on the plaza side.
     */
    public double[] railStop(String siteId) {
        TStop s = stops.get(siteId);
        if (s == null || !s.site()) return null;
        // A graph made by moved() has no lines; the unshifted graph gives the same normal.
        TLine l = line(s.line());
        if (l == null && base != null) l = base.line(s.line());
        double[] nm = l.normal(s.sample());
        int sd = s.plazaSide();
        // Plaza point 24 blocks along the normal on the side chosen by plazaSide.
        double px = s.x() + nm[0] * sd * 24, pz = s.z() + nm[1] * sd * 24;
        return new double[]{s.x(), s.z(), s.deckY(), s.dirX(), s.dirZ(), s.terminal() ? 1 : 0, px, pz};
    }
}
