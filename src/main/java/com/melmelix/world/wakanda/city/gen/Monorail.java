/*
 * Lays out an elevated monorail network over a city plan and turns it into buildable pieces. The
 * constructor builds two trunk lines from waypoints placed relative to the plan, then places and
 * levels their stops, trims and renames them. It then grows one regional branch per ROUTES entry
 * from an anchor stop and finally indexes every line in a coarse grid. Each Line is a run of
 * 0.5-block samples with centerline coordinates and integer deck heights, and stops refer to
 * samples by index, so any trimming must shift them. pieces() emits Track, Stair and Lift pieces;
 * Track fills one column at a time using Near, which queries every line's grid so that only the
 * line nearest a column draws it.
 */
package com.melmelix.world.wakanda.city.gen;

import java.util.ArrayList;
import java.util.List;

/**
 * The overhead monorail: the two city trunks A and B, the regional branches that leave
 * from their stops, and the pieces (track, stair towers, lifts) that build them.
 *
 * Routes are Catmull-Rom splines through waypoints, resampled at 0.5-block spacing.
 */
public final class Monorail {

    /** Track height above the averaged ground. */
    static final int LIFT = 26;
    /** Offset of a regional's track from its anchor trunk's centerline. */
    public static final double OFF = 9.5;
    /** Samples per block. */
    public static final int PER_BLOCK = 2;

    // Passing stops: the track splits into two lanes PASS_OFF either side of the centerline,
    // held over PASS_HALF blocks and blended back to zero over PASS_RAMP blocks.
    public static final double PASS_OFF = 5.0;
    public static final double PASS_HALF = 28.0;
    public static final double PASS_RAMP = 50.0;

    /**
     * Supplies the footprint test, ground heights, river and avenue positions, site edge and seed
     * used throughout construction and generation.
     */
    final CityPlan plan;

    /**
     * Full PASS_OFF within PASS_HALF blocks of the stop, then a smoothstep 3t²−2t³ down to zero
     * over PASS_RAMP, so the lanes diverge without a kink. Example: along 40 gives a = 40 and t =
     * 1 − 12/50 = 0.76, so 5 × 0.5776 × 1.48 ≈ 4.27; along 78 or more gives 0. The sign of along
     * is ignored, so the shape is symmetric about the stop.
     */
    public static double passOffset(double along) {
        double a = Math.abs(along);
        if (a <= PASS_HALF) return PASS_OFF;
        if (a >= PASS_HALF + PASS_RAMP) return 0.0;
        double t = 1.0 - (a - PASS_HALF) / PASS_RAMP;
        return PASS_OFF * t * t * (3 - 2 * t);
    }

    /**
     * Trunk A, trunk B, then the regionals whose anchors were found, in that order; Near and Track
     * use positions in this list as line indices.
     */
    final List<Line> lines = new ArrayList<>();

    /**
     * A station on a line, addressed by sample index. stair is a side sign for its stair tower (+1
     * along the line normal, −1 against it) or 0, for which pieces() builds no tower.
     */
    public static final class Stop {
        public final String id;
        /**
         * Index into the owning line's sample arrays.
         */
        public final int sample;
        public final int stair;
        /** Which sides of the track have a platform. */
        public boolean plus = true, minus = true;
        /** Which sides have an island platform (shared with a parallel regional track). */
        public boolean islandPlus, islandMinus;
        /**
         * Each entry is {sample offset from the stop, side sign}; pieces() and lifts() turn it
         * into a Lift.
         */
        public final List<int[]> lifts = new ArrayList<>();
        /**
         * Set on the first and last stops of a trunk by trimEnds, and on a regional's home stop
         * and last station.
         */
        public boolean terminal;
        /** The track splits into passing lanes here. */
        public boolean passing;

        /**
         * New stops default to platforms on both sides and no islands; regional() and the
         * constructor change the flags afterwards.
         */
        Stop(String id, int sample, int stair) { this.id = id; this.sample = sample; this.stair = stair; }
    }

    /**
     * A polyline of evenly spaced samples, two per block, with a deck height per sample; stops,
     * cells and cityEnd all index these arrays, whose lengths match.
     */
    public static final class Line {
        public final String id;
        /** Centerline coordinates per sample. */
        public final double[] xs, zs;
        /** Deck height per sample. */
        public final int[] ys;
        /**
         * Only regional() lowers cityEnd below n(); trunks keep the full length set in the
         * constructor.
         */
        public final boolean regional;
        /** Samples below this are on city land. */
        public int cityEnd;
        /**
         * trimEnds treats the first and last entries as the terminals, so trunk stops must be
         * added in track order.
         */
        public final List<Stop> stops = new ArrayList<>();
        /** Anchor stop id, for regionals. */
        public String anchor;
        /** Coarse 16-block cell -> sample indices, for nearest-point queries. */
        int[][] cells;
        /**
         * Grid origin in cell units and its size; cells is flattened as column * cellRows + row.
         * These are filled only by indexLine, so nearest() needs the constructor to have finished.
         */
        int cellX0, cellZ0, cellCols, cellRows;

        /**
         * Stores the arrays themselves, so later writes to ys, as regional() does, change this
         * line's heights.
         */
        Line(String id, double[] xs, double[] zs, int[] ys, boolean regional) {
            this.id = id; this.xs = xs; this.zs = zs; this.ys = ys; this.regional = regional;
            this.cityEnd = xs.length;
        }

        public int n() { return xs.length; }

        /** Smoothed unit tangent at sample i. */
        public double[] tangent(int i) {
            // Central difference over four samples (two blocks), clamped at the ends, which
            // smooths small wiggles left by resampling; at sample 0 it uses samples 0 and 2.
            int a = Math.max(0, i - 2), b = Math.min(n() - 1, i + 2);
            double dx = xs[b] - xs[a], dz = zs[b] - zs[a];
            // The 1e-9 floor stops coincident samples from dividing by zero; the result is then a
            // zero vector.
            double len = Math.max(1e-9, Math.hypot(dx, dz));
            return new double[] { dx / len, dz / len };
        }

        /** Unit normal at sample i (tangent turned a quarter). */
        public double[] normal(int i) {
            double[] t = tangent(i);
            // Turning (tx, tz) into (−tz, tx): for a track heading +x the normal points +z.
            // sideOf, Stop.plus/minus and the side signs of stairs and lifts all use this
            // orientation.
            return new double[] { -t[1], t[0] };
        }

        /** Passing-lane offset at sample i: nonzero only near a passing stop. */
        public double offset(int i) {
            // Samples become blocks through the factor 0.5, so a passing stop gives a nonzero
            // offset up to 155 samples from its sample; the first passing stop in reach decides.
            for (Stop st : stops) {
                if (!st.passing) continue;
                double o = passOffset((i - st.sample) * 0.5);
                if (o > 0) return o;
            }
            return 0.0;
        }

        /** Horizontal distance from (x,z) to the deck at sample i, taking passing lanes into account. */
        public double deckDist(int i, double x, double z) {
            double[] nm = normal(i);
            // ds is the signed lateral offset along the normal, and dl the straight distance to
            // the centerline sample.
            double ds = (x - xs[i]) * nm[0] + (z - zs[i]) * nm[1];
            double dl = Math.hypot(x - xs[i], z - zs[i]);
            double o = offset(i);
            if (o <= 0) return dl;
            // With lanes, the along-track part is kept and the lateral part is measured to the
            // nearer lane at ±o. Example: o = 5, ds = 3 and dl = 5 give along2 = 16 and lane gaps
            // 2 and 8, so sqrt(4 + 16) ≈ 4.47 instead of 5. The max(0, …) guards against rounding
            // when ds ≈ dl.
            double along2 = Math.max(0, dl * dl - ds * ds);
            double a = Math.abs(ds - o), b = Math.abs(ds + o);
            return Math.sqrt(Math.min(a, b) * Math.min(a, b) + along2);
        }

        public Stop stop(String id) {
            // Linear search by id; returns null when absent, which regional() treats as a missing
            // anchor.
            for (Stop s : stops) if (s.id.equals(id)) return s;
            return null;
        }
    }

    /** Regional route ids. */
    public static final String[] REGIONAL = { "W", "J", "N", "E", "M", "S" };
    /**
     * Indexed by the fifth element of a station waypoint in ROUTES; regional() uses these strings
     * as the ids of its station stops.
     */
    public static final String[] STATION_IDS = {
            "station_west", "station_jabari", "station_north", "station_border_n",
            "station_river", "station_mound", "station_labs", "station_south", "station_border_s" };

    // Each entry: {id, anchor stop, approach side, exit direction, waypoints}. Waypoints are
    // {x,z}; a 5-element point {x,z,dx,dz,station index} is a station with its heading.
    static final Object[][] ROUTES = {
        { "W", "A1", new double[]{0, 1}, new double[]{-1, 0}, new double[][]{
                {-1380,-383},{-1505,-322},{-1650,-255,-0.91,0.42,0},
        }},
        { "J", "A1", new double[]{0, -1}, new double[]{-1, 0}, new double[][]{
                {-1335,-452},{-1425,-565},{-1470,-765},{-1462,-1000},{-1432,-1180},{-1420,-1340,0,-1,1},
        }},
        { "N", "A4", new double[]{0, -1}, new double[]{-1, 0}, new double[][]{
                {148,-868},{128,-1055},{140,-1300},{150,-1490,0,-1,2},{190,-1800},{240,-2080},{280,-2330,0.16,-0.99,3},
        }},
        { "E", "A6", new double[]{0, -1}, new double[]{1, 0}, new double[][]{
                {1345,-332},{1500,-262},{1700,-172},{1880,-130,0.99,0.12,4},
        }},
        { "M", "B3", new double[]{0, -1}, new double[]{1, 0}, new double[][]{
                {1262,6},{1322,42},{1346,135},{1346,262},{1342,470},{1362,682,0.66,0.75,5},
                {1500,750},{1700,766},{1900,870},{2085,1045},{2190,1230,0.2,0.98,6},
        }},
        { "S", "B2", new double[]{0, 1}, new double[]{1, 0}, new double[][]{
                {262,520},{300,640},{302,760},{282,900},{300,1150},{410,1370,0.25,0.97,7},
                {470,1600},{482,1810},{400,2050},{250,2240},{70,2360,-0.83,0.56,8},
        }},
    };

    /**
     * Order matters: B is trimmed against A, so A must exist first. Both trunks must be in lines
     * with their final stop ids before regionals look up anchors such as A1 or B3, and indexing
     * comes last so that regionals get a grid too.
     */
    Monorail(CityPlan plan) {
        this.plan = plan;
        // midX lies halfway between rx and cx, jx halfway between px and cx, and jz is the
        // avenue's z at jx; these place trunk B's waypoints and two of A's.
        double midX = (plan.rx + plan.cx) * 0.5, jx = (plan.px + plan.cx) * 0.5;
        double jz = plan.avenueZ(jx);
        double gx = plan.gateX, gz = plan.gateZ;

        // ---- trunk A -----------------------------------------------------------------
        var la = build("A", new double[][]{
            {plan.X0 - 20, plan.rz - 560}, {plan.X0 + 160, plan.rz - 565},
            {plan.rx, plan.rz - 545},
            {gx - 40, gz + 80},
            {midX + 260, gz + 120},
            {plan.cx - 260, plan.cz - 255},
            {plan.cx + 60, plan.cz - 245},
            {plan.cx + 480, plan.cz - 215},
            {plan.X1 - 160, plan.cz - 190},
            {plan.X1 + 20, plan.cz - 190},
        });
        // Stops are numbered A1..A6 in call order. A1 gets stair 0 and so no tower; 1 fixes the
        // tower side, and 99 leaves it to the seed.
        station(la, plan.X0 + 170, plan.rz - 565.0, 0);
        station(la, plan.rx, plan.rz - 545.0, 99);
        station(la, gx - 40, gz + 80, 99);
        station(la, midX + 260, gz + 120, 1);
        station(la, plan.cx + 60, plan.cz - 245.0, 99);
        station(la, plan.X1 - 170, plan.cz - 190.0, 1);
        // Cuts A to 68 samples past A1 and A6 and marks those two as terminals.
        la = trimEnds(la);
        lines.add(la);

        // ---- trunk B -----------------------------------------------------------------
        // runs south of the river where there is one, else a fixed distance below the avenue
        double rzMid = plan.riverZ(midX + 150);
        // A NaN from riverZ is taken as no river at that x; B then runs 420 blocks south of the
        // avenue, otherwise 170 south of the river.
        double southZ = Double.isNaN(rzMid) ? jz + 420 : rzMid + 170;
        double rzEast = plan.riverZ(plan.cx + 150.0);
        // The eastern bend keeps at least 200 blocks south of cz and 150 south of the river there,
        // or reuses southZ when riverZ gives NaN at that x.
        double southZ2 = Double.isNaN(rzEast) ? southZ : Math.max(plan.cz + 200.0, rzEast + 150.0);
        var lb = build("B", new double[][]{
            {gx - 40, gz + 80},
            {gx + 30, gz + 220},
            {jx + 45, jz - 60},
            {jx + 120, jz + 120},
            {midX + 150, southZ},
            {plan.cx + 150, southZ2},
            {plan.cx + 560, plan.cz + 205},
            {plan.X1 - 160, plan.cz + 220},
            {plan.X1 + 20, plan.cz + 220},
        });
        // B starts on A's track: drop its start until it is clear of A, then place the stops
        lb = trimStart(lb, la, 16.0);
        // Sample 60 is the lowest index station() accepts, so B's first stop sits as near the
        // trimmed start as the 60-sample levelling window allows.
        station(lb, lb.xs[60], lb.zs[60], 99);
        station(lb, jx + 50, jz - 40, 99);
        // −1 puts this stop's stair tower on the negative-normal side.
        station(lb, midX + 150, southZ, -1);
        station(lb, plan.cx + 560, plan.cz + 205.0, 1);
        // Stop ids are B1..B4 at this point; renameB shifts them to B0..B3, the ids that ROUTES
        // and the passing flag below refer to.
        lb = trimEnds(lb);
        renameB(lb);
        lines.add(lb);

        // Set after trimming and renaming because both rebuild Stop objects and copy only the
        // terminal flag. A3 is the stop at the gate waypoint, and B1 the one near (jx + 50, jz −
        // 40).
        la.stop("A3").passing = true;
        lb.stop("B1").passing = true;

        // Entries whose anchor stop cannot be found yield null and are skipped.
        for (Object[] r : ROUTES) {
            Line l = regional(r);
            if (l != null) lines.add(l);
        }

        // Builds each line's grid, which nearest(), corridor(), Near and Track depend on.
        for (Line l : lines) indexLine(l);
    }

    /** Renumbers B's stops from B0. */
    private static void renameB(Line l) {
        // Rebuilds the stops with ids numbered from their list position; only sample, stair and
        // terminal carry over.
        List<Stop> s = new ArrayList<>();
        for (int k = 0; k < l.stops.size(); k++) {
            var o = l.stops.get(k);
            var c = new Stop("B" + k, o.sample, o.stair);
            c.terminal = o.terminal; s.add(c);
        }
        l.stops.clear(); l.stops.addAll(s);
    }

    /**
     * Uniform variant, used for the trunks.
     */
    static List<double[]> spline(double[][] wp) { return spline(wp, false); }

    /** Catmull-Rom through the waypoints (uniform, or centripetal with mirrored end points),
     *  resampled to 0.5-block spacing. */
    static List<double[]> spline(double[][] wp, boolean centripetal) {
        // Each segment between waypoints i and i+1 is sampled densely, about 2.2 points per block
        // of chord, and the polyline is then resampled by arc length below.
        List<double[]> pts = new ArrayList<>();
        for (int i = 0; i + 1 < wp.length; i++) {
            // For the uniform form, the missing neighbours at the ends repeat the end waypoints.
            double[] p0 = wp[Math.max(0, i - 1)], p1 = wp[i], p2 = wp[i + 1],
                     p3 = wp[Math.min(wp.length - 1, i + 2)];
            double len = Math.hypot(p2[0] - p1[0], p2[1] - p1[1]);
            int n = (int) Math.ceil(len * 2.2);
            if (centripetal) {
                // The centripetal form instead mirrors the neighbour across the end point, so the
                // curve leaves each end heading toward its next waypoint.
                if (i == 0) p0 = new double[]{2 * p1[0] - p2[0], 2 * p1[1] - p2[1]};
                if (i + 2 >= wp.length) p3 = new double[]{2 * p2[0] - p1[0], 2 * p2[1] - p1[1]};
                // Knot spacing is the square root of chord length (alpha 0.5); the 1e-6 floor
                // keeps repeated waypoints from making two knots equal and dividing by zero.
                double t0 = 0, t1 = t0 + Math.sqrt(Math.max(1e-6, Math.hypot(p1[0] - p0[0], p1[1] - p0[1])));
                double t2 = t1 + Math.sqrt(Math.max(1e-6, len));
                double t3 = t2 + Math.sqrt(Math.max(1e-6, Math.hypot(p3[0] - p2[0], p3[1] - p2[1])));
                for (int k = 0; k < n; k++) {
                    double t = t1 + (t2 - t1) * k / n;
                    double[] q = new double[2];
                    for (int c = 0; c < 2; c++) {
                        // Barry–Goldman pyramid: three linear blends, then two blends of those,
                        // then one, evaluated for t in [t1, t2).
                        double a1 = (t1 - t) / (t1 - t0) * p0[c] + (t - t0) / (t1 - t0) * p1[c];
                        double a2 = (t2 - t) / (t2 - t1) * p1[c] + (t - t1) / (t2 - t1) * p2[c];
                        double a3 = (t3 - t) / (t3 - t2) * p2[c] + (t - t2) / (t3 - t2) * p3[c];
                        double b1 = (t2 - t) / (t2 - t0) * a1 + (t - t0) / (t2 - t0) * a2;
                        double b2 = (t3 - t) / (t3 - t1) * a2 + (t - t1) / (t3 - t1) * a3;
                        q[c] = (t2 - t) / (t2 - t1) * b1 + (t - t1) / (t2 - t1) * b2;
                    }
                    pts.add(q);
                }
                continue;
            }
            for (int k = 0; k < n; k++) {
                // t runs over [0, 1), so each waypoint comes from the segment that starts there;
                // the last waypoint is appended after the loop.
                double t = (double) k / n, t2 = t * t, t3 = t2 * t;
                double x = 0.5 * ((2 * p1[0]) + (-p0[0] + p2[0]) * t
                        + (2 * p0[0] - 5 * p1[0] + 4 * p2[0] - p3[0]) * t2
                        + (-p0[0] + 3 * p1[0] - 3 * p2[0] + p3[0]) * t3);
                double z = 0.5 * ((2 * p1[1]) + (-p0[1] + p2[1]) * t
                        + (2 * p0[1] - 5 * p1[1] + 4 * p2[1] - p3[1]) * t2
                        + (-p0[1] + 3 * p1[1] - 3 * p2[1] + p3[1]) * t3);
                pts.add(new double[] { x, z });
            }
        }
        pts.add(new double[] { wp[wp.length - 1][0], wp[wp.length - 1][1] });
        // resample to uniform 0.5 spacing
        List<double[]> even = new ArrayList<>();
        even.add(pts.get(0));
        // carry is the arc length from the last emitted sample to the end of the previous segment,
        // which keeps the spacing at 0.5 across joins. Example: with carry 0 and a 1.2-block
        // segment, samples land at 0.5 and 1.0 and carry becomes 0.2, so the next segment starts
        // at 0.3.
        double carry = 0;
        for (int i = 1; i < pts.size(); i++) {
            double[] p = pts.get(i - 1), q = pts.get(i);
            double seg = Math.hypot(q[0] - p[0], q[1] - p[1]);
            double pos = 0.5 - carry;
            // pos starts above zero, so a zero-length segment emits nothing. The final waypoint
            // itself is only emitted if it falls on the 0.5 grid.
            while (pos <= seg) {
                double t = pos / seg;
                even.add(new double[] { p[0] + (q[0] - p[0]) * t, p[1] + (q[1] - p[1]) * t });
                pos += 0.5;
            }
            carry = seg - (pos - 0.5);
        }
        return even;
    }

    private Line build(String id, double[][] wp) {
        List<double[]> even = spline(wp);
        // clip the parts that fall off the footprint
        int first = 0, last = even.size() - 1;
        while (first < last && plan.inside(even.get(first)[0], even.get(first)[1]) < 0.9) first++;
        while (last > first && plan.inside(even.get(last)[0], even.get(last)[1]) < 0.9) last--;
        // Only the ends are clipped, wherever inside() is below 0.9; a dip off the footprint in
        // the middle stays.
        even = new ArrayList<>(even.subList(first, last + 1));
        int n = even.size();
        double[] xs = new double[n], zs = new double[n];
        for (int i = 0; i < n; i++) { xs[i] = even.get(i)[0]; zs[i] = even.get(i)[1]; }
        return new Line(id, xs, zs, profile(xs, zs), false);
    }

    /** Track height: ground averaged over 120 samples either side + LIFT, never below
     *  ground + 20, then graded. */
    private int[] profile(double[] xs, double[] zs) {
        int n = xs.length;
        double[] raw = new double[n];
        for (int i = 0; i < n; i++) raw[i] = plan.groundF(xs[i], zs[i]);
        int[] ys = new int[n];
        // w = 120 samples is 60 blocks either side, and the prefix sums make each window average
        // O(1). Windows shrink at the ends: sample 0 averages samples 0..120.
        int w = 120;
        double[] pre = new double[n + 1];
        for (int i = 0; i < n; i++) pre[i + 1] = pre[i] + raw[i];
        for (int i = 0; i < n; i++) {
            int lo = Math.max(0, i - w), hi = Math.min(n, i + w + 1);
            double avg = (pre[hi] - pre[lo]) / (hi - lo);
            // The deck sits LIFT above the smoothed ground but at least 20 above the ground
            // directly beneath, so it clears local hills.
            ys[i] = (int) Math.round(Math.max(avg + LIFT, raw[i] + 20));
        }
        grade(ys); return ys;
    }

    /** Limits the descent to one block per 16 samples, swept in both directions. */
    static void grade(int[] ys) {
        int n = ys.length;
        // Values only ever rise. Two rounds let raises from the backward sweep propagate forward
        // again.
        for (int pass = 0; pass < 2; pass++) {
            // Going forward, a sample may sit at most one block below its predecessor, and only
            // where i is a multiple of 16, so the deck falls at most one block per 16 samples (8
            // blocks). The backward sweep bounds climbs the same way. Example: 30 followed by 20s
            // stays 30 until sample 16, then 29 until 32, and so on.
            for (int i = 1; i < n; i++) ys[i] = Math.max(ys[i], ys[i - 1] - (i % 16 == 0 ? 1 : 0));
            for (int i = n - 2; i >= 0; i--) ys[i] = Math.max(ys[i], ys[i + 1] - (i % 16 == 0 ? 1 : 0));
        }
    }

    /** Drops leading samples, two at a time, until the line is at least {@code clear}
     *  blocks from {@code other}. */
    private static Line trimStart(Line l, Line other, double clear) {
        int first = 0;
        // At least 200 samples are left unless the line is shorter. Both loops step by two, so the
        // distance is checked against every other sample of the other line.
        while (first < l.n() - 200) {
            double best = Double.MAX_VALUE;
            for (int j = 0; j < other.n(); j += 2)
                best = Math.min(best, Math.hypot(other.xs[j] - l.xs[first], other.zs[j] - l.zs[first]));
            if (best >= clear) break;
            first += 2;
        }
        int n = l.n() - first;
        double[] xs = new double[n], zs = new double[n];
        int[] ys = new int[n];
        System.arraycopy(l.xs, first, xs, 0, n); System.arraycopy(l.zs, first, zs, 0, n);
        System.arraycopy(l.ys, first, ys, 0, n);
        // Returns a fresh line with no stops, so trimStart must run before station(); its cityEnd
        // is the new length.
        return new Line(l.id, xs, zs, ys, false);
    }

    /** Cuts the line 68 samples past its first and last stops, which become terminals. */
    private static Line trimEnds(Line l) {
        // A line with no stops is returned unchanged.
        if (l.stops.isEmpty()) return l;
        Stop f = l.stops.get(0), e = l.stops.get(l.stops.size() - 1);
        // 68 samples is 34 blocks of track beyond each terminal, clamped to the line's ends.
        int first = Math.max(0, f.sample - 68), last = Math.min(l.n() - 1, e.sample + 68);
        int n = last - first + 1;
        double[] xs = new double[n], zs = new double[n];
        int[] ys = new int[n];
        System.arraycopy(l.xs, first, xs, 0, n); System.arraycopy(l.zs, first, zs, 0, n);
        System.arraycopy(l.ys, first, ys, 0, n);
        Line c = new Line(l.id, xs, zs, ys, false);
        for (Stop s : l.stops) {
            // Sample indices shift down by the number of leading samples dropped.
            var m = new Stop(s.id, s.sample - first, s.stair);
            m.terminal = (s == f || s == e);
            c.stops.add(m);
        }
        return c;
    }

    /** Adds a stop at the sample nearest (x,z), levelling the track 60 samples either side;
     *  a stair of 99 picks its side from the seed. */
    private void station(Line l, double x, double z, int stair) {
        // Brute-force nearest sample to (x, z); the first of equal minima wins.
        int best = 0; double bd = Double.MAX_VALUE;
        for (int i = 0; i < l.n(); i++) {
            double d = Math.hypot(l.xs[i] - x, l.zs[i] - z);
            if (d < bd) { bd = d; best = i; }
        }
        // Clamped to [60, n − 61] so the levelling loop below stays inside the arrays.
        best = Math.max(60, Math.min(l.n() - 61, best));
        int y = l.ys[best];
        // Flattens 121 samples (60 blocks) to the stop sample's own height, so platforms and roofs
        // built at ys[sample] sit level.
        for (int i = best - 60; i <= best + 60; i++) l.ys[i] = y;
        // Any stair value other than 99, including 0, is stored as given.
        if (stair == 99) stair = CNoise.hash(best, l.id.hashCode(), plan.seed) < 0.5 ? 1 : -1;
        // Ids are the line id plus a 1-based position, so the third stop on A is A3.
        l.stops.add(new Stop(l.id + (l.stops.size() + 1), best, stair));
    }

    /**
     * Returns null for an unknown id or before the trunks are added.
     */
    private Line cityLine(String id) {
        for (Line l : lines) if (l.id.equals(id)) return l;
        return null;
    }

    /** Builds a regional branch from a ROUTES entry: a run parallel to the anchor trunk past
     *  the anchor stop, then the route's waypoints, each station flanked by lead-in points. */
    private Line regional(Object[] r) {
        String id = (String) r[0];
        String anchorId = (String) r[1];
        double[] side = (double[]) r[2];
        double[] exit = (double[]) r[3];
        double[][] wps = (double[][]) r[4];

        // The trunk is named by the anchor id's first character, so A1 searches A and B3 searches
        // B.
        Line city = cityLine(anchorId.substring(0, 1));
        Stop st = city == null ? null : city.stop(anchorId);
        if (st == null) return null;
        int si = st.sample;
        double[] t = city.tangent(si), n = city.normal(si);
        // sd is +1 when the trunk normal at the anchor points roughly along the entry's approach
        // side, else −1. e is +1 when the trunk tangent runs along the exit direction, so offsets
        // along the trunk multiplied by e head out the right way.
        int sd = (n[0] * side[0] + n[1] * side[1]) >= 0 ? 1 : -1;
        int e = (t[0] * exit[0] + t[1] * exit[1]) >= 0 ? 1 : -1;
        // Waypoints sit 34 and 17 blocks before the home point and 17, 34 and 56 after, each OFF
        // from the trunk's local centerline so the branch runs parallel; k blocks are k *
        // PER_BLOCK samples. Within 2 samples of a trunk end, a point is projected straight along
        // the anchor tangent instead, and the 56-block point is dropped there.
        List<double[]> wp = new ArrayList<>();
        // Home point: OFF = 9.5 blocks from the trunk centerline on side sd, level with the anchor
        // sample.
        double cx = city.xs[si] + n[0] * sd * OFF, cz = city.zs[si] + n[1] * sd * OFF;
        // parallel to the trunk at OFF, falling back to the straight tangent past its ends
        for (int k : new int[] { -34, -17 }) {
            int j = si + e * k * PER_BLOCK;
            if (j < 2 || j >= city.n() - 2) { wp.add(new double[] { cx + t[0] * e * k, cz + t[1] * e * k }); continue; }
            double[] nj = city.normal(j);
            wp.add(new double[] { city.xs[j] + nj[0] * sd * OFF, city.zs[j] + nj[1] * sd * OFF });
        }
        wp.add(new double[] { cx, cz });
        for (int k : new int[] { 17, 34, 56 }) {
            int j = si + e * k * PER_BLOCK;
            if (j < 2 || j >= city.n() - 2) {
                if (k <= 34) wp.add(new double[] { cx + t[0] * e * k, cz + t[1] * e * k });
                continue;
            }
            double[] nj = city.normal(j);
            wp.add(new double[] { city.xs[j] + nj[0] * sd * OFF, city.zs[j] + nj[1] * sd * OFF });
        }
        List<double[]> stations = new ArrayList<>();
        for (double[] p : wps) {
            if (p.length >= 5) {
                // The station heading is normalised, and lead-in points 36 blocks either side keep
                // the spline straight through the station.
                double dl = Math.hypot(p[2], p[3]); double dx = p[2] / dl, dz = p[3] / dl;
                wp.add(new double[] { p[0] - dx * 36, p[1] - dz * 36 });
                wp.add(new double[] { p[0], p[1] });
                wp.add(new double[] { p[0] + dx * 36, p[1] + dz * 36 });
                stations.add(p);
            } else wp.add(p);
        }
        // Centripetal, so that closely spaced lead-in points do not make loops or cusps.
        List<double[]> even = spline(wp.toArray(new double[0][]), true);
        int n2 = even.size();
        double[] xs = new double[n2], zs = new double[n2];
        for (int i = 0; i < n2; i++) { xs[i] = even.get(i)[0]; zs[i] = even.get(i)[1]; }
        // ys is filled further down; the Line keeps this same array.
        int[] ys = new int[n2];
        Line l = new Line(id, xs, zs, ys, true);
        l.anchor = anchorId;

        // home stop beside the anchor: its only platform is the island towards the trunk
        int s0 = nearestSample(l, cx, cz);
        // Stair 0: the home stop gets no tower; the lift added to the anchor stop below serves
        // this pair of platforms.
        Stop home = new Stop(id + "0", s0, 0);
        home.terminal = true;
        double[] ln = l.normal(s0);
        // Which side of the regional's own normal faces the trunk; the home stop gets only that
        // island platform.
        int islandSide = (city.xs[si] - cx) * ln[0] + (city.zs[si] - cz) * ln[1] > 0 ? 1 : -1;
        if (islandSide > 0) { home.islandPlus = true; home.minus = false; }
        else { home.islandMinus = true; home.plus = false; }
        l.stops.add(home);
        // The anchor stop's platform on side sd becomes an island shared with this branch. Its
        // lift goes 48 samples (24 blocks) from the stop against the exit direction, on side sd.
        if (sd > 0) st.islandPlus = true; else st.islandMinus = true;
        st.lifts.add(new int[] { -e * 48, sd });

        // city land ends where the line leaves the site
        int end = n2;
        // First sample from home onwards where site.edge is negative; if there is none, the whole
        // line counts as city land.
        for (int i = s0; i < n2; i++) if (plan.site.edge(xs[i], zs[i]) < 0) { end = i; break; }
        l.cityEnd = end;
        double[] raw = new double[n2];
        // Ground is sampled only up to 200 samples past the city edge; further on, the last
        // sampled value is repeated.
        for (int i = 0; i < n2; i++) raw[i] = (i < end + 200) ? plan.groundF(xs[i], zs[i]) : raw[i - 1];
        int y0 = city.ys[si];
        // Up to 120 samples past home the target is at least the anchor's deck height y0;
        // elsewhere it is ground + 20.
        for (int i = 0; i < n2; i++) ys[i] = (int) Math.round(Math.max(raw[i] + 20, i <= s0 + 120 ? y0 : 0.0));
        // Forces this first stretch to exactly y0, even where ground + 20 is higher, so the branch
        // meets the trunk station level.
        for (int i = 0; i <= Math.min(n2 - 1, s0 + 120); i++) ys[i] = y0;
        // past the home stop: at most one block per 16 samples, but never below ground + 20
        for (int i = s0 + 121; i < n2; i++) {
            // The change per sample is limited to one block up or down, and only at multiples of
            // 16, but the ground + 20 floor overrides that limit. Example: previous 90 at i = 48
            // with target 95 gives 91; at i = 49 it stays 91.
            int lo = ys[i - 1] - (i % 16 == 0 ? 1 : 0);
            int hi = ys[i - 1] + (i % 16 == 0 ? 1 : 0);
            ys[i] = Math.max(lo, Math.min(hi, ys[i]));
            if (ys[i] < raw[i] + 20) ys[i] = (int) Math.round(raw[i] + 20);
        }

        for (int i = 0; i < stations.size(); i++) {
            double[] p = stations.get(i);
            // Station stops take their ids from STATION_IDS and have no stair tower; only the last
            // station is a terminal.
            Stop s = new Stop(STATION_IDS[(int) p[4]], nearestSample(l, p[0], p[1]), 0);
            s.terminal = (i == stations.size() - 1);
            l.stops.add(s);
        }
        return l;
    }

    /**
     * Brute-force nearest sample by squared distance; unlike nearest(), it works before the grid
     * exists.
     */
    static int nearestSample(Line l, double x, double z) {
        int best = 0; double bd = Double.MAX_VALUE;
        for (int i = 0; i < l.n(); i++) {
            double d = (l.xs[i] - x) * (l.xs[i] - x) + (l.zs[i] - z) * (l.zs[i] - z);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    // ---- coarse-cell index ----------------------------------------------------------

    private void indexLine(Line l) {
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < l.n(); i++) {
            minX = Math.min(minX, l.xs[i]); minZ = Math.min(minZ, l.zs[i]);
            maxX = Math.max(maxX, l.xs[i]); maxZ = Math.max(maxZ, l.zs[i]);
        }
        // 16-block cells with a two-cell margin on each side. Example: xs from 0 to 40 gives
        // cellX0 = −2 and cellCols = 2 + 2 + 3 = 7, covering cells −2..4.
        l.cellX0 = (int) Math.floor(minX / 16) - 2; l.cellZ0 = (int) Math.floor(minZ / 16) - 2;
        l.cellCols = (int) Math.floor(maxX / 16) - l.cellX0 + 3;
        l.cellRows = (int) Math.floor(maxZ / 16) - l.cellZ0 + 3;
        List<List<Integer>> tmp = new ArrayList<>();
        for (int i = 0; i < l.cellCols * l.cellRows; i++) tmp.add(null);
        for (int i = 0; i < l.n(); i++) {
            int ci = (int) Math.floor(l.xs[i] / 16) - l.cellX0, cj = (int) Math.floor(l.zs[i] / 16) - l.cellZ0;
            // each sample is registered in its cell and the eight around it
            for (int a = -1; a <= 1; a++) for (int b = -1; b <= 1; b++) {
                // Each sample is registered in a 3×3 block of cells, so a query cell holds every
                // sample less than 16 blocks from any point in it; nearest() is therefore exact
                // whenever the true nearest sample is that close.
                int ii = ci + a, jj = cj + b;
                if (ii < 0 || jj < 0 || ii >= l.cellCols || jj >= l.cellRows) continue;
                List<Integer> c = tmp.get(ii * l.cellRows + jj);
                if (c == null) { c = new ArrayList<>(); tmp.set(ii * l.cellRows + jj, c); }
                // Samples arrive in increasing order, so each cell list is sorted.
                if (c.isEmpty() || c.get(c.size() - 1) != i) c.add(i);
            }
        }
        l.cells = new int[l.cellCols * l.cellRows][];
        // Empty cells share one zero-length array.
        int[] none = new int[0];
        for (int i = 0; i < tmp.size(); i++) {
            List<Integer> c = tmp.get(i);
            l.cells[i] = c == null ? none : c.stream().mapToInt(Integer::intValue).toArray();
        }
    }

    /** Nearest sample index for (x,z) with its distance in out[0], or -1 outside the line's index. */
    public static int nearest(Line l, double x, double z, double[] out) {
        // Only the query's own cell is searched. Outside the grid the result is −1; an empty cell
        // also yields −1, with out[0] = sqrt(Double.MAX_VALUE).
        int ci = (int) Math.floor(x / 16) - l.cellX0, cj = (int) Math.floor(z / 16) - l.cellZ0;
        if (ci < 0 || cj < 0 || ci >= l.cellCols || cj >= l.cellRows) return -1;
        int best = -1; double bd = Double.MAX_VALUE;
        for (int i : l.cells[ci * l.cellRows + cj]) {
            double dx = l.xs[i] - x, dz = l.zs[i] - z, d = dx * dx + dz * dz;
            if (d < bd) { bd = d; best = i; }
        }
        out[0] = Math.sqrt(bd);
        return best;
    }

    /** +1 if (x,z) lies on the normal's side of sample i, else -1. */
    public static int sideOf(Line l, int i, double x, double z) {
        double[] nm = l.normal(i);
        // Points exactly on the normal's line through the sample count as +1.
        return (x - l.xs[i]) * nm[0] + (z - l.zs[i]) * nm[1] >= 0 ? 1 : -1;
    }

    // ---- world queries -----------------------------------------------------------

    /** Whether column (x,z) lies in the monorail's corridor (wider around stops). */
    public boolean corridor(int x, int z) {
        // Column centres are tested, hence the 0.5 offsets below.
        double[] o = new double[1];
        for (Line l : lines) {
            int i = nearest(l, x + 0.5, z + 0.5, o);
            // A line is skipped beyond 16 samples past its city land, and wherever its grid has no
            // sample near the column.
            if (i < 0 || i >= l.cityEnd + 16) continue;
            double half = 7 + l.offset(i);
            // Base half-width is 7 blocks plus the passing offset. Within 80 samples of any stop
            // it becomes 18, or 23 at a passing stop, and the last matching stop decides.
            for (Stop s : l.stops) if (Math.abs(i - s.sample) < 80) half = s.passing ? 23 : 18;
            if (o[0] < half) return true;
        }
        return false;
    }

    /** Track segments of 64 samples plus the stairs and lifts of every stop on city land. */
    List<CPiece> pieces() {
        List<CPiece> out = new ArrayList<>();
        for (Line l : lines) {
            // Segments of 64 samples whose end sample is shared with the next; only the city
            // section gets track.
            for (int s0 = 0; s0 < l.cityEnd; s0 += 64) out.add(new Track(l, s0, Math.min(l.cityEnd - 1, s0 + 64)));
            for (Stop st : l.stops) {
                if (st.sample >= l.cityEnd) continue;
                // Stairs at passing stops are pushed 5 blocks further out than the usual 12.
                if (st.stair != 0) out.add(new Stair(plan, l, st.sample, st.stair, st.passing ? 5.0 : 0.0));
                // lf[0] is the sample offset; the direction of the lift's top door flips with its
                // sign.
                for (int[] lf : st.lifts)
                    out.add(new Lift(plan, l, st.sample + lf[0], lf[1], lf[0] > 0 ? -1 : 1));
            }
        }
        return out;
    }

    // ---- pieces ---------------------------------------------------------------------

    /** Nearest sample and distances to every line for one column; the owner is the line
     *  with the nearest centerline. */
    final class Near {
        /**
         * Arrays are indexed by position in lines; idx is −1 where the column falls outside a
         * line's grid or in an empty cell.
         */
        final int[] idx = new int[lines.size()];
        final double[] nearDist = new double[lines.size()];
        final double[] nearDeckDist = new double[lines.size()];
        int owner = -1;

        Near(int x, int z) {
            double[] o = new double[1];
            double best = Double.MAX_VALUE;
            for (int k = 0; k < lines.size(); k++) {
                Line l = lines.get(k);
                int i = nearest(l, x + 0.5, z + 0.5, o);
                idx[k] = i;
                nearDist[k] = i < 0 ? Double.MAX_VALUE : o[0];
                nearDeckDist[k] = i < 0 ? Double.MAX_VALUE : l.deckDist(i, x + 0.5, z + 0.5);
                // owner may be a regional beyond its city section; deckD() and the platform code
                // filter on cityEnd separately.
                if (i >= 0 && o[0] < best) { best = o[0]; owner = k; }
            }
        }

        /** Nearest deck distance among the lines' city sections. */
        double deckD() {
            double m = Double.MAX_VALUE;
            // Only lines whose nearest sample is on city land count; with none, the result is
            // Double.MAX_VALUE.
            for (int k = 0; k < idx.length; k++) if (idx[k] >= 0 && idx[k] < lines.get(k).cityEnd)
                m = Math.min(m, nearDeckDist[k]);
            return m;
        }
    }

    /** Track geometry for one range of a line's samples. */
    final class Track extends CPiece {
        final Line l;
        final int sampleStart, sampleEnd;

        Track(Line l, int s0, int s1) {
            // The box spans the samples plus a margin; see span().
            super(30, span(l, s0, s1));
            this.l = l; this.sampleStart = s0; this.sampleEnd = s1;
        }

        @Override
        public void generate(CVox out, CBox clip) {
            // Nothing is built when the clip misses this piece.
            CBox b = box.intersect(clip); if (b == null) return;
            int me = lines.indexOf(l);
            for (int x = b.x0(); x <= b.x1(); x++)
                for (int z = b.z0(); z <= b.z1(); z++) {
                    Near nr = new Near(x, z);
                    // A column is drawn only by the line whose centerline is nearest, so parallel
                    // tracks never draw over each other, and only when that sample lies in this
                    // piece's range.
                    if (nr.owner != me) continue;
                    int i = nr.idx[me];
                    if (i < sampleStart || i > sampleEnd) continue;
                    column(out, x, z, i, nr.nearDeckDist[me], nr);
                }
        }

        @Override
        protected CMat at(int x, int y, int z) { return null; } // built column by column in generate()

        void column(CVox out, int x, int z, int i, double d, Near nr) {
            int y = l.ys[i];
            boolean plat = false;
            // Platforms of any city line within 13 blocks of its centerline are tried first; the
            // first stop that claims the column wins and sets plat.
            for (int k = 0; k < lines.size() && !plat; k++) {
                if (nr.idx[k] < 0 || nr.nearDist[k] > 13 || nr.idx[k] >= lines.get(k).cityEnd) continue;
                plat = platform(out, x, z, lines.get(k), nr.idx[k], nr.nearDist[k], nr);
            }
            double along = i * 0.5;
            boolean atStop = false;
            // atStop covers 50 samples either side of a stop, 60 at a passing stop, and suppresses
            // railings, piers and side fill there.
            for (Stop s : l.stops) if (Math.abs(i - s.sample) <= (s.passing ? 60 : 50)) atStop = true;
            // d is the deck distance, so beside passing lanes the 2.5-block deck follows each lane
            // rather than the centerline.
            if (d <= 2.5) {
                // station roof over the track, with copper ribs every 24 samples
                for (Stop s : l.stops) {
                    int rel = i - s.sample;
                    // Roof height comes from the stop's sample, which station() levelled, so the
                    // roof is flat. floorMod(rel, 24) < 2 gives a two-sample (one-block) copper
                    // rib every 24 samples.
                    if (Math.abs(rel) <= 44)
                        out.set(x, l.ys[s.sample] + 6, z, Math.floorMod(rel, 24) < 2 ? CMat.COPPER : CMat.PATTERN_GLASS);
                }
                // The inner 1.5 blocks are deck surface and the outer block trim; the railing's
                // (int) along % 8 == 0 holds for the two samples of every eighth block.
                out.set(x, y, z, d <= 1.5 ? CMat.POLISHED_DEEPSLATE : CMat.TRIM);
                // edge railing with a light every 8 blocks, away from stops
                if (d > 1.5 && !atStop) out.set(x, y + 1, z, ((int) along) % 8 == 0 ? CMat.LIGHT_STRIP : CMat.DEEPSLATE_WALL);
                // beam under the deck, lights in the middle every 4 blocks
                if (d <= 1.2) {
                    out.set(x, y - 1, z, CMat.TRIM);
                    out.set(x, y - 2, z, CMat.TRIM);
                    // The centre light replaces the deck block at y itself.
                    if (d <= 0.5 && ((int) along) % 4 == 0)
                        out.set(x, y, z, CMat.LIGHT_STRIP);
                }
                // end markers at both ends of the line
                if ((i < 3 || i > l.n() - 4) && d <= 1.5)
                    out.set(x, y + 1, z, i % 2 == 0 ? CMat.GOLD : CMat.LIGHT_STRIP);
            }
            // deck between the passing lanes
            double o = l.offset(i);
            // Fills the gap between passing lanes: columns off both lane decks but laterally
            // within ±o of the centerline get a two-block slab, with a light every 6 blocks and
            // air above it elsewhere.
            if (o > 0 && !plat && d > 2.5) {
                double[] nm = l.normal(i);
                double ds = Math.abs((x + 0.5 - l.xs[i]) * nm[0] + (z + 0.5 - l.zs[i]) * nm[1]);
                if (ds < o) {
                    out.set(x, y, z, CMat.TRIM); out.set(x, y - 1, z, CMat.TRIM);
                    out.set(x, y + 1, z, ((int) along) % 6 == 0 ? CMat.LIGHT_STRIP : CMat.AIR);
                }
            }
            // pier every 64 samples, down to the ground
            int pi = (int) Math.round(along / 32.0) * 64;
            if (Math.abs(i - pi) <= 2 && d <= 2.3 && !atStop && !plat) {
                int g = plan.groundY(x, z);
                // Within 1.2 blocks the pier is solid down to the ground; out to 2.3 only a
                // two-block bracket under the deck and a foot block on the ground are placed. A
                // light goes 8 blocks up when the deck is more than 12 above ground.
                boolean shaft = d <= 1.2;
                for (int yy = g + 1; yy <= y - 3; yy++)
                    if (shaft) out.set(x, yy, z, CMat.TRIM);
                if (!shaft) {
                    out.set(x, y - 3, z, CMat.TRIM); out.set(x, y - 2, z, CMat.TRIM);
                    out.set(x, g + 1, z, CMat.SMOOTH_STONE);
                }
                if (shaft && y - g > 12) out.set(x, g + 8, z, CMat.LIGHT_STRIP);
            }
            // Near a stop, columns beside the track that no platform claimed are left empty.
            if (atStop && !plat && d > 2.5) return;
            // platform support columns every 48 samples
            if (plat && Math.floorMod(i, 48) == 0 && nr.deckD() > 3.5) {
                // Support columns under platforms every 48 samples, at deck distances of about 5
                // or 9.5 blocks.
                int g = plan.groundY(x, z); double dc = nr.deckD();
                if (Math.abs(dc - 5.0) < 0.55 || Math.abs(dc - 9.5) < 0.55)
                    for (int yy = g + 1; yy <= y - 2; yy++) out.set(x, yy, z, CMat.TRIM);
            }
        }

        /**
         * Tries each stop of line pl within 50 samples; d here is the distance to pl's centerline.
         * It returns false without drawing when any city deck is within 2.5 blocks, so the track
         * always wins over a platform.
         */
        boolean platform(CVox out, int x, int z, Line pl, int i, double d, Near nr) {
            for (Stop st : pl.stops) {
                int rel = i - st.sample;
                if (Math.abs(rel) > 50) continue;
                int side = sideOf(pl, i, x + 0.5, z + 0.5);
                double dk = nr.deckD();
                if (dk <= 2.5) return false;
                boolean island;
                double outer;
                // Passing stops get an island between the lanes out to PASS_OFF and side platforms
                // to 12 blocks, on both sides whatever plus and minus say.
                if (st.passing) {
                    // platform between and beside the passing lanes
                    island = d < PASS_OFF;
                    outer = 12;
                    if (d > outer) continue;
                } else {
                    // Ordinary stops use the per-side flags; side and island platforms alike reach
                    // 7 blocks.
                    boolean has = side > 0 ? st.plus : st.minus;
                    island = side > 0 ? st.islandPlus : st.islandMinus;
                    if (!has || d <= 2.5) continue;
                    outer = 7;
                    if (!island) { if (d > 7) continue; }
                    if (island) { if (d > 7) continue; }
                }
                // Platform level is the stop sample's deck height, so the platform is flat over
                // the whole stop.
                int y = pl.ys[st.sample];
                // ends of the platform: bare deck
                if (Math.abs(rel) > 44) { out.set(x, y, z, CMat.TRIM); out.set(x, y - 1, z, CMat.TRIM); return true; }
                // A one-block tactile strip where the deck distance is 2.5 to 3.5; elsewhere a
                // panel one time in six, stepping with both block along (rel / 2) and distance.
                CMat floor = dk < 3.5 ? CMat.TC_YELLOW :
                             Math.floorMod((int)(rel*.5) + (int)d, 6) == 0 ? CMat.PANEL : CMat.SMOOTH_STONE;
                // Side platforms get a wall in their outermost block with a pane on top; islands
                // are open.
                boolean wall = !island && d > outer - 1;
                out.set(x, y, z, wall ? CMat.PANEL_DARK : floor);
                out.set(x, y - 1, z, CMat.TRIM);
                // Clears four blocks above the floor, removing whatever was drawn there earlier.
                for (int k = 1; k <= 4; k++) out.set(x, y + k, z, CMat.AIR);
                if (wall) out.set(x, y + 1, z, CMat.GLASS_PANE);
                // roof: glass with copper ribs every 24 samples, a gold edge dropped a block at the outer side
                boolean rib = Math.floorMod(rel, 24) < 2;
                // Side platforms drop the roof one block over their outer 2 blocks and edge the
                // last half block in gold.
                int roofY = y + 6 - (!island && d > outer - 2 ? 1 : 0);
                out.set(x, roofY, z, rib ? CMat.COPPER : !island && d > outer - 0.5 ? CMat.GOLD : CMat.PATTERN_GLASS);
                if (rib && wall) for (int yy = y + 1; yy < roofY; yy++) out.set(x, yy, z, CMat.COPPER);
                // The island's middle line is the centerline at a passing stop, else 4.75 blocks
                // out; copper rib posts stand on it.
                double mid = st.passing ? 0 : PASS_OFF - 0.25;
                boolean onMid = st.passing ? (d < 0.6) : (Math.abs(d - mid) < 0.6);
                if (island && rib && onMid) for (int yy = y + 1; yy < roofY; yy++)
                    out.set(x, yy, z, CMat.COPPER);
                // Lanterns hang halfway between ribs (rel ≡ 12 mod 24), on the middle line for
                // islands or 2.25 blocks in from the outer edge otherwise; a lectern stands at rel
                // 6.
                if (Math.floorMod(rel, 24) == 12 && (island ? onMid : Math.abs(d - (outer - 2.25)) < 0.6))
                    out.set(x, roofY - 1, z, CMat.LANTERN_HANG);
                if (rel == 6 && (island ? onMid : Math.abs(d - (outer - 2)) < .5)) out.set(x, y+1, z, CMat.LECTERN);
                // benches along the outer wall
                if (!island && (rel == -14 || rel == 22 || rel == -30) && d > outer - 1.6 && d <= outer - 1.0)
                    out.set(x, y + 1, z, CMat.SMOOTH_STONE_SLAB);
                // A platform column was drawn, so no later stop is tried.
                return true;
            }
            return false;
        }
    }

    /**
     * Covers samples s0 − 4 to s1 + 4, padded 18 blocks sideways, 40 below the lowest deck for
     * piers and 8 above the highest for roofs.
     */
    private static CBox span(Line l, int s0, int s1) {
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = Math.max(0, s0 - 4); i <= Math.min(l.n() - 1, s1 + 4); i++) {
            minX = Math.min(minX, l.xs[i]); minZ = Math.min(minZ, l.zs[i]);
            maxX = Math.max(maxX, l.xs[i]); maxZ = Math.max(maxZ, l.zs[i]);
            minY = Math.min(minY, l.ys[i]); maxY = Math.max(maxY, l.ys[i]);
        }
        return new CBox((int) Math.floor(minX) - 18, minY - 40, (int) Math.floor(minZ) - 18,
                (int) Math.ceil(maxX) + 18, maxY + 8, (int) Math.ceil(maxZ) + 18);
    }

    /** Spiral stair tower beside a stop, 12 (+extra) blocks off the line, with a walkway
     *  from its exit back towards the track. */
    static final class Stair extends CPiece {
        /**
         * tx, tz are the tower centre and ty the deck height; g is the ground at the centre. exitS
         * and doorS are sector codes for Spiral, and phase is (ty − g) mod 4.
         */
        final int tx, tz, ty, g, phase, rot, exitS, doorS;
        /**
         * lx0, lz0 are the stop's centerline point; nx, nz are the unit normal times side.
         */
        final double lx0, lz0, nx, nz, extra;

        Stair(CityPlan plan, Line l, int si, int side, double extra) {
            super(31, stairBox(plan, l, si, extra));
            // The index is clamped so that a − 1 and a + 1 exist for the central difference.
            int a = Math.max(1, Math.min(l.n() - 2, si));
            double dx = l.xs[a + 1] - l.xs[a - 1], dz = l.zs[a + 1] - l.zs[a - 1];
            double len = Math.hypot(dx, dz);
            nx = -dz / len * side; nz = dx / len * side;
            this.extra = extra;
            lx0 = l.xs[si]; lz0 = l.zs[si];
            // Tower centre lies 12 + extra blocks out along the signed normal.
            tx = (int) Math.round(l.xs[si] + nx * (12 + extra));
            tz = (int) Math.round(l.zs[si] + nz * (12 + extra));
            ty = l.ys[si];
            g = plan.groundY(tx, tz);
            // The exit face follows whichever axis dominates the normal, with its sign.
            exitS = Math.abs(nx) >= Math.abs(nz) ? (nx > 0 ? 7 : 3) : (nz > 0 ? 1 : 5);
            rot = Spiral.rotFor(exitS);
            phase = Math.floorMod(ty - g, 4);
            doorS = Spiral.doorSector(phase, rot);
        }

        /**
         * A square of half-side ceil(16 + extra) around the stop, from 6 below the lowest of five
         * ground samples to 10 above the deck.
         */
        private static CBox stairBox(CityPlan plan, Line l, int si, double extra) {
            int x = (int) Math.round(l.xs[si]), z = (int) Math.round(l.zs[si]);
            int r = (int) Math.ceil(16 + extra);
            int g = Math.min(plan.groundY(x, z), Math.min(plan.groundY(x - r, z - r), plan.groundY(x + r, z + r)));
            g = Math.min(g, Math.min(plan.groundY(x - r, z + r), plan.groundY(x + r, z - r)));
            return new CBox(x - r, g - 6, z - r, x + r, l.ys[si] + 10, z + r);
        }

        /** Whether (cdx,cdz) is one of the three wall blocks in the middle of sector c's face. */
        private static boolean onSide(int cdx, int cdz, int c) {
            int[] o = Spiral.OUT[c];
            // The face lies at distance 3 along the sector's axis; the test takes its middle three
            // blocks across.
            return o[0] != 0 ? (cdx == 3 * o[0] && Math.abs(cdz) <= 1) : (cdz == 3 * o[1] && Math.abs(cdx) <= 1);
        }

        @Override
        protected CMat at(int x, int y, int z) {
            int cdx = x - tx, cdz = z - tz;
            // Chebyshev distance ≤ 3 selects the 7×7 tower.
            int cheb = Math.max(Math.abs(cdx), Math.abs(cdz));
            int h = y - g;

            if (cheb <= 3) {   // tower: 7x7 shell
                // Solid stone foundation below ground, a smooth stone floor at it.
                if (h < 0) return CMat.STONE;
                if (h == 0) return CMat.SMOOTH_STONE;
                if (y > ty + 5) return null;
                if (y == ty + 5) return cheb == 0 ? CMat.LIGHT_STRIP : CMat.COPPER;
                // Shell: a door at ground level on doorS and an exit level with the deck on exitS;
                // corner posts trim, a dark band every 8 blocks, glass elsewhere.
                if (cheb == 3) {
                    boolean door = (h == 1 || h == 2) && onSide(cdx, cdz, doorS);
                    boolean exit = (y == ty + 1 || y == ty + 2) && onSide(cdx, cdz, exitS);
                    if (door || exit) return CMat.AIR;
                    boolean corner = Math.abs(cdx) == 3 && Math.abs(cdz) == 3;
                    return corner ? CMat.TRIM : h % 8 == 0 ? CMat.PANEL_DARK : CMat.GLASS;
                }
                // A central newel of trim up to ty + 3, with a lantern at ty + 4.
                if (cheb == 0) return y == ty + 4 ? CMat.LANTERN_HANG : y < ty + 4 ? CMat.TRIM : CMat.AIR;
                int j = Spiral.virt(cdx, cdz, rot);
                if (y > ty) return CMat.AIR;
                // At deck level a landing laid out by Spiral.virt; below it, steps from
                // Spiral.step as bottom or top slabs.
                if (y == ty) return j == 6 ? CMat.SMOOTH_STONE_SLAB : j != 7 && j > 1 ? CMat.AIR : CMat.SMOOTH_STONE;
                int st = Spiral.step(j, h, phase);
                return st == 1 ? CMat.SMOOTH_STONE_SLAB : st == 2 ? CMat.DEEPSLATE_SLAB_TOP : CMat.AIR;
            }

            // walkway out of the exit face, back towards the line
            int[] o = Spiral.OUT[exitS];
            int u = cdx * o[0] + cdz * o[1];   // distance out from the tower's centre
            int w = o[0] != 0 ? cdz : cdx;     // lateral
            // Five wide, starting just outside the wall at 3.
            if (u < 4 || Math.abs(w) > 2) return null;
            // distance from the line; the walkway stops short of the deck
            double t = (x + 0.5 - lx0) * nx + (z + 0.5 - lz0) * nz;
            // Stops 5.5 + extra blocks from the centerline.
            if (t < 5.5 + extra) return null;
            boolean core = Math.abs(w) <= 1;
            if (y == ty) return core ? CMat.SMOOTH_STONE : CMat.TRIM;
            if (y == ty - 1) return CMat.TRIM;
            // A gate one block deep at 8.5 + extra from the line: trim posts, a light above them
            // and a gold lintel at ty + 3.
            boolean gate = Math.abs(t - (8.5 + extra)) < 0.5;
            if (y == ty + 1 && !core) return gate ? CMat.TRIM : CMat.GLASS_PANE;
            if (gate && !core && y == ty + 2) return CMat.LIGHT_STRIP;
            if (gate && y == ty + 3) return CMat.GOLD;
            // Clears head room over the three-wide core.
            if (core && y >= ty + 1 && y <= ty + 2) return CMat.AIR;
            return null;
        }
    }

    /** 3x3 lift shaft beside a platform, from the ground up to the deck, with doors at the
     *  top and bottom on opposite sides. */
    static final class Lift extends CPiece {
        /**
         * tx, tz are the shaft centre, ty the deck height and g the ground; doorDx, doorDz is the
         * unit offset of the top door.
         */
        final int tx, tz, ty, g, doorDx, doorDz;

        Lift(CityPlan plan, Line l, int si, int side, int toward) {
            super(32, liftBox(plan, l, si, side));
            int a = Math.max(1, Math.min(l.n() - 2, si));
            double[] nm = l.normal(a);
            // Centre 4.75 blocks from the centerline on side, floored to a block.
            tx = (int) Math.floor(l.xs[a] + nm[0] * side * 4.75);
            tz = (int) Math.floor(l.zs[a] + nm[1] * side * 4.75);
            ty = l.ys[a];
            g = plan.groundY(tx, tz);
            double[] t = l.tangent(a);
            int sgn = toward;
            // The top door faces along the track's dominant axis, forwards or backwards per
            // toward; the bottom door is on the opposite face.
            if (Math.abs(t[0]) >= Math.abs(t[1])) { doorDx = t[0] > 0 ? sgn : -sgn; doorDz = 0; }
            else { doorDx = 0; doorDz = t[1] > 0 ? sgn : -sgn; }
        }

        private static CBox liftBox(CityPlan plan, Line l, int si, int side) {
            // Same centre computation as the constructor, so the box surrounds the shaft: 5×5,
            // from 3 below ground to 7 above the deck.
            int a = Math.max(1, Math.min(l.n() - 2, si));
            double[] nm = l.normal(a);
            int x = (int) Math.floor(l.xs[a] + nm[0] * side * 4.75), z = (int) Math.floor(l.zs[a] + nm[1] * side * 4.75);
            return new CBox(x - 2, plan.groundY(x, z) - 3, z - 2, x + 2, l.ys[a] + 7, z + 2);
        }

        /** Shaft as {x, z, bottom y, top y}. */
        public int[] shaft() { return new int[] { tx, tz, g + 1, ty + 1 }; }

        @Override
        protected CMat at(int x, int y, int z) {
            int cdx = x - tx, cdz = z - tz;
            int cheb = Math.max(Math.abs(cdx), Math.abs(cdz));
            if (cheb > 1) return null;
            // Below ground only the centre column is filled, with trim.
            if (y < g) return cheb == 0 ? CMat.TRIM : null;
            if (y == g) return cheb == 0 ? CMat.LIGHT_STRIP : CMat.SMOOTH_STONE;
            if (y > ty + 5) return null;
            if (y == ty + 5) return cheb == 0 ? CMat.LIGHT_STRIP : CMat.TRIM;
            // The 1×1 core is open from just above the ground to the roof.
            if (cheb == 0) return y == ty ? CMat.AIR : CMat.AIR;
            boolean up = cdx == doorDx && cdz == doorDz;
            boolean down = cdx == -doorDx && cdz == -doorDz;
            if (up && (y == ty + 1 || y == ty + 2) || down && (y == g + 1 || y == g + 2)) return CMat.AIR;
            boolean corner = Math.abs(cdx) == 1 && Math.abs(cdz) == 1;
            // Corner posts with a light every 6 blocks; the faces are glass with gold at heights
            // 5, 15, 25 and so on above the ground.
            if (corner) return (y - g) % 6 == 0 ? CMat.LIGHT_STRIP : CMat.TRIM;
            return (y - g) % 10 == 5 ? CMat.GOLD : CMat.GLASS;
        }
    }

    /** A copy of the line list. */
    public List<Line> lines() {
        // The list is new but the Line objects are shared, so callers can still change stops and
        // heights.
        List<Line> out = new ArrayList<>();
        for (Line l : lines) out.add(l);
        return out;
    }

    /** The shaft of every lift on city land, as {x, z, bottom y, top y}. */
    public List<int[]> lifts() {
        List<int[]> out = new ArrayList<>();
        for (Line l : lines) {
            for (Stop st : l.stops) {
                if (st.sample >= l.cityEnd) continue;
                // Lifts are built only for their shaft geometry, with the same arguments as in
                // pieces(), so these shafts match the built ones.
                for (int[] lf : st.lifts) out.add(new Lift(plan, l, st.sample + lf[0], lf[1], lf[0] > 0 ? -1 : 1).shaft());
            }
        }
        return out;
    }
}
