/*
 * Builds the construct one column at a time. Each method receives a ChronoBuf, the world column
 * (x, z) and its plan position (p, q), and writes that column's blocks, with Y70 as the ground
 * floor. The entry builders crossing, pod, works, archive, arboretum and heart each test their own
 * footprints and hand off to room builders, which rest on box and on the sphere, shell and mast
 * helpers. All writes go straight into the shared buffer, so call order decides the result: later
 * writes overwrite earlier ones, which is why doorways are cut after walls. pod, and the window
 * dome it draws, read the buffer back and fill only cells still KM.CLEAR. The argument k picks
 * stair, bed and chest facings from ConstructPlan.
 */
package com.melmelix.quantum.realm.construct;

import com.melmelix.quantum.realm.chronopolis.CM;
import com.melmelix.quantum.realm.chronopolis.ChronoBuf;

/**
 * Interior builders for the construct's halls: each method fills the blocks of one (x, z)
 * column of a {@link ChronoBuf}, given its local plan coordinates (p, q).
 */
public final class ConstructHalls {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private ConstructHalls() {}

    /** Fills the column Y y0..y1 at (x, z) with one block. */
    static void col(ChronoBuf b, int x, int z, int y0, int y1, short id) {
        b.column(x, z, y0, y1, id);
    }

    /** Wall pattern for the tiled rooms: ribs on the seams every 8 blocks, a light band at the
     *  top course, a string course at Y71 and a window band between w0 and w1. */
    static short facade(int along, int y, int top, int w0, int w1) {
        // m is the position within an 8-block bay along the wall. floorMod keeps the pattern
        // continuous across negative coordinates, so along = -3 gives m = 5, the same as along =
        // 5.
        int m = Math.floorMod(along, 8);
        // The tests run in priority order, so a seam overrides the top course, the string course
        // and the windows. With along = 16 the seam is RIB at every height except a LIGHT at Y74.
        if (m == 0) return y == 74 ? KM.LIGHT : KM.RIB;   // seams
        if (y == top) return m == 4 ? KM.LIGHT : KM.PLATE; // top course
        if (y == 71) return KM.RIB;                        // string course
        // The window band needs w0 <= w1, so callers passing w0 = 1 and w1 = 0 get no windows at
        // all. Only bay positions 2..6 are glazed, which leaves solid plate beside each seam.
        if (y >= w0 && y <= w1 && m >= 2 && m <= 6) return KM.GLASS; // window band
        // The remaining cells get a panel course every 6 blocks from Y70. Y71 is already the
        // string course, so panels first show at Y77, then at Y83.
        return Math.floorMod(y - 70, 6) == 1 ? KM.PANEL : KM.PLATE;
    }

    /**
     * Tiled-room primitive: sets the floor at Y70, clears the airspace up to the ceiling and
     * lays the facade on the walls. Returns 0 outside the footprint, 1 on a wall, 2 inside.
     */
    static int box(ChronoBuf b, int x, int z, int p, int q, int pMin, int pMax, int qMin,
            int qMax, int ceil, short floor, int w0, int w1) {
        // Bounds are inclusive on both axes. The walls therefore sit on pMin, pMax, qMin and qMax,
        // and the usable interior is one block smaller on each side.
        if (p < pMin || p > pMax || q < qMin || q > qMax) return 0;
        // The floor is laid before the wall/interior branch, so every footprint column, wall or
        // not, gets a Y70 block.
        b.set(x, 70, z, floor);
        // wallQ marks a wall at constant p that runs along q; wallP marks one at constant q. A
        // corner sets both flags.
        boolean wallQ = p == pMin || p == pMax;
        boolean wallP = q == qMin || q == qMax;
        if (!wallQ && !wallP) {
            col(b, x, z, 71, ceil, KM.AIR);
            // The ceiling sits at ceil + 1. A light replaces the plate where p and q are both 3
            // mod 6; for example, p = 9, q = 171 gets one.
            b.set(x, ceil + 1, z, Math.floorMod(p, 6) == 3 && Math.floorMod(q, 6) == 3
                    ? KM.LIGHT : KM.PLATE);
            return 2;
        }
        // along is the coordinate parallel to the wall, so the facade bays step along it. Corners,
        // where both flags are set, use q.
        int along = wallQ ? q : p;
        // The facade's top course is passed as ceil + 1 so it lines up with the interior ceiling.
        // A rib at ceil + 2 then caps the wall one course higher.
        for (int y = 71; y <= ceil + 1; y++) b.set(x, y, z, facade(along, y, ceil + 1, w0, w1));
        b.set(x, ceil + 2, z, KM.RIB);
        return 1;
    }

    /**
     * Writes one column of a sphere of radius rad centred at plan (sp, sq) and height sy. dd is
     * the squared horizontal distance from that centre, and the column spans sy ± sqrt(rad² − dd),
     * rounded at each end. For rad 2.3 and sy 85, the axis column fills Y83..Y87. Columns farther
     * than rad are left alone.
     */
    static void ball(ChronoBuf b, int x, int z, int p, int q, double sp, double sy,
            double sq, double rad, short m) {
        double dd = (p - sp) * (p - sp) + (q - sq) * (q - sq);
        if (dd > rad * rad) return;
        double h = Math.sqrt(rad * rad - dd);
        for (int y = (int) Math.round(sy - h); y <= (int) Math.round(sy + h); y++) b.set(x, y, z, m);
    }

    /** A dome shell column: ribs on the seams and every 11th course, glass between. */
    static void shell(ChronoBuf b, int x, int z, int lo, int top, boolean rib) {
        // With the flag set, the whole column is a meridian rib. Otherwise ribs fall on every 11th
        // course counted from Y70 (Y75, Y86, Y97 …), with glass between.
        for (int y = lo; y <= top; y++)
            b.set(x, y, z, rib || Math.floorMod(y - 70, 11) == 5 ? KM.RIB : KM.GLASS);
    }

    /** A mast: a rib footing, a shaft with lights every 12 blocks up to the top, and a plate
     *  pad ringed in glass at Y128. */
    static void mast(ChronoBuf b, int x, int z, int dp, int dq, int top) {
        // footing
        if (Math.abs(dp) <= 1 && Math.abs(dq) <= 1) {
            // The footing is the 3 by 3 block around the axis: ribs from Y71 to Y78 over a dark
            // floor tile. The shaft loop below starts at Y79, on top of it.
            col(b, x, z, 71, 78, KM.RIB);
            b.set(x, 70, z, KM.FDARK);
        }
        // dp and dq are offsets from the mast centre, so callers pass p and q minus that centre,
        // and d is the horizontal distance from the axis.
        double d = Math.hypot(dp, dq);
        if (dp == 0 && dq == 0) {
            // The shaft is lit wherever y − 70 is a multiple of 12 (Y82, Y94, Y106 …) and at top
            // itself.
            for (int y = 79; y <= top; y++)
                b.set(x, y, z, ((y - 70) % 12 == 0 || y == top) ? KM.LIGHT : KM.RIB);
        } else if (d <= 4.3) {                 // pad ringed in glass
            // The axis column takes the first branch, so the pad at Y128 covers every other column
            // within 4.3 blocks. Only the outer band between 3.4 and 4.3 gets a glass rail at
            // Y129.
            b.set(x, 128, z, KM.PLATE);
            if (d > 3.4) b.set(x, 129, z, KM.GLASS);
        }
    }

    /** Crossings along q = 200: a descending stair on the west side, a rising stair with a
     *  bridge on the east side. */
    static void crossing(ChronoBuf b, int x, int z, int p, int q, int k) {
        // e is the offset across the crossing. Rows with |e| <= 1 carry the stair, and the two
        // outer rows (|e| = 2) carry rails or the bridge, making a 5-wide band centred on q = 200.
        int e = q - 200;
        if (Math.abs(e) > 2) return;
        if (p >= -19 && p <= -11) {
            // On the west stair, ty = 81 + p drops one block per column, from Y70 at p = -11 to
            // Y62 at p = -19.
            int ty = 81 + p;
            if (Math.abs(e) <= 1) {
                // The stair's facing is looked up per k from ConstructPlan.P_POS rather than fixed
                // here.
                b.set(x, ty, z, KM.stairs(ConstructPlan.P_POS[k]));
                b.set(x, ty - 1, z, KM.RIB);
                // Each step has a rib beneath it. The column above is cleared up to Y72 so there
                // is headroom where the stair sinks below the floor.
                col(b, x, z, ty + 1, 72, KM.AIR);
            } else {
                b.set(x, 71, z, KM.GLASS);   // rail
            }
        } else if (p >= 10 && p <= 17) {
            // On the east stair, j runs 1..8 for p = 10..17, and the step sits at Y70 + j. It
            // climbs to Y78, the height of the bridge deck, with rib filling below each step and
            // headroom cleared up to Y82.
            int j = p - 9;
            if (Math.abs(e) <= 1) {
                col(b, x, z, 71, 70 + j - 1, KM.RIB);
                b.set(x, 70 + j, z, KM.stairs(ConstructPlan.P_POS[k]));
                col(b, x, z, 70 + j + 1, 82, KM.AIR);
            } else if (j < 8) {
                // The outer rows carry the bridge at Y78 with a glass rail on top. It stops before
                // j = 8 (p = 17), where the stair itself reaches bridge height.
                b.set(x, 78, z, KM.FLOOR);   // bridge
                b.set(x, 79, z, KM.GLASS);
            }
        }
    }

    // ---- pods: superellipsoid domes ----

    /** {half width in p, start q, end q, dome rise}. */
    static final int[][] POD = {{78, 150, 310, 44}, {62, 174, 302, 34}, {60, 150, 310, 58}, {74, 152, 300, 26}};

    /** Side arches per pod: {centre q, half width, height}. */
    static final double[][][] SIDE = {
            {{200.0, 25.0, 25.0}, {258.0, 18.0, 14.0}},
            {{200.0, 25.0, 25.0}, {256.0, 14.0, 12.0}},
            {{200.0, 25.0, 25.0}, {256.0, 14.0, 12.0}},
            {{200.0, 25.0, 25.0}, {254.0, 14.0, 12.0}}};

    /** Round windows per pod: {p, q, radius}. */
    static final double[][][] EYES = {
            {{0.0, 253.0, 15.0}, {-42.0, 214.0, 10.0}, {42.0, 214.0, 10.0}, {0.0, 172.0, 9.0}},
            new double[0][],
            {{0.0, 238.0, 17.0}, {0.0, 284.0, 10.0}},
            {{-44.0, 266.0, 23.0}, {44.0, 266.0, 23.0}}};

    /**
     * Returns the dome height over (p, q) for pod k, or 70 when outside it. The footprint is a
     * superellipse of exponent 4 in the normalised offsets tp and tq, and the height is 71 +
     * rise·(1 − f)^0.4, rounded. For pod 0 the centre gives 115. At p = 39 on the centre line, f =
     * 0.0625 and 44·0.9375^0.4 ≈ 42.9, so 114.
     */
    static int podTop(int k, int p, int q) {
        int[] d = POD[k];
        double qc = (d[1] + d[2]) / 2.0;
        double tp = (double) Math.abs(p) / d[0];
        double tq = Math.abs(q - qc) / ((d[2] - d[1]) / 2.0);
        double f = tp * tp * tp * tp + tq * tq * tq * tq;
        return f >= 1 ? 70 : 71 + (int) Math.round(d[3] * Math.pow(1 - f, 0.4));
    }

    /**
     * Draws one column of pod k. The shell runs from just above the lowest neighbouring height up
     * to the pod top, with arches and round windows cut out of it. Any window then gets its own
     * glazed dome, built over the opening.
     */
    static void pod(ChronoBuf b, int x, int z, int p, int q, int k) {
        int top = podTop(k, p, q);
        // Columns outside the footprint write nothing.
        if (top <= 70) return;
        int[] dm = POD[k];
        // near is the lowest of the four neighbouring heights, and the shell fills from near + 1
        // up to top. This makes steep slopes solid with no gaps. At the rim a neighbour reads 70,
        // so the wall reaches down to Y71.
        int near = Math.min(Math.min(podTop(k, p - 1, q), podTop(k, p + 1, q)),
                Math.min(podTop(k, p, q - 1), podTop(k, p, q + 1)));
        int lo = Math.min(top, near + 1);
        int H = dm[3];
        double qc = (dm[1] + dm[2]) / 2.0;
        double bq = (dm[2] - dm[1]) / 2.0;
        // qFace marks columns that, in normalised terms, lie nearer the ends of the footprint than
        // its sides. The two cases get different openings below.
        boolean qFace = Math.abs(q - qc) / bq > (double) Math.abs(p) / dm[0];
        double arch = 0;                              // shell drawn only above this lift
        if (qFace) {
            // End faces get one elliptical arch, 0.56 of the half width wide and 0.52 of the rise
            // high. For pod 0 that is about 43.7 by 22.9 blocks, so the centre column skips the
            // shell up to Y92.
            double wa = dm[0] * 0.56;
            if (Math.abs(p) < wa) arch = H * 0.52 * Math.sqrt(1 - (double) (p * p) / (wa * wa));
        } else {
            // Side faces take the tallest of the pod's SIDE arches covering this q. Each arch is
            // an ellipse of the given half width and height about its centre q.
            for (double[] sa : SIDE[k]) {
                double e = (q - sa[0]) / sa[1];
                if (Math.abs(e) < 1) arch = Math.max(arch, sa[2] * Math.sqrt(1 - e * e));
            }
        }
        double[] eye = null;
        double ed = 0;
        // When several EYES windows cover this column, the last one in the array wins; ed keeps
        // the distance from its centre.
        for (double[] e : EYES[k]) {
            double dd = Math.hypot(p - e[0], q - e[1]);
            if (dd < e[2]) { eye = e; ed = dd; }
        }
        // along runs parallel to the face, so the 12-block porthole spacing follows the surface: p
        // on the end faces, q on the sides.
        int along = qFace ? p : q;
        // portY puts the porthole row at 45% of the rise. For pod 0 that is Y90 (0.45·44 = 19.8,
        // rounded to 20).
        int portY = 70 + (int) Math.round(H * 0.45);
        boolean lamp = Math.floorMod(p, 8) == 4 && Math.floorMod(q, 8) == 4;
        for (int y = lo; y <= top; y++) {
            if (y <= 70 + arch) continue;                    // arch opening
            if (eye != null && ed < eye[2] - 1.2) continue;  // window opening
            // Only cells still reading KM.CLEAR are filled, so anything already placed in the
            // buffer keeps priority over the shell.
            if (b.get(x, y, z) != KM.CLEAR) continue;
            short m;
            // Inside a window, and in the 1.7-block band just above an arch, the shell becomes a
            // rib frame. Along the arch band it is lit wherever p + q is a multiple of 3.
            if (eye != null || y <= 70 + arch + 1.7) {
                m = y <= 70 + arch + 1.7 && Math.floorMod(p + q, 3) == 0 ? KM.LIGHT : KM.RIB;
            } else if (top - lo >= 2 && Math.hypot(Math.floorMod(along, 12) - 6, y - portY) <= 2.3) {
                m = KM.GLASS;                 // porthole
            } else if (top - lo >= 2 && Math.hypot(Math.floorMod(along, 12) - 6, y - portY) <= 3.3) {
                m = KM.RIB;                   // its frame
            } else if (lamp && y == top) {
                // Lamps sit on the outer surface at each point of the 8-block grid where p and q
                // are both 4 mod 8.
                m = KM.LIGHT;
            } else if (y == 71) {
                m = KM.RIB;                   // string course
            } else if (Math.floorMod(y - 70, 14) == 0 && top - lo >= 1) {
                // Panel courses fall every 14 blocks from Y70 (Y84, Y98, Y112), wherever the shell
                // is at least two thick.
                m = KM.PANEL;
            } else {
                m = KM.PLATE;
            }
            b.set(x, y, z, m);
        }
        // What follows builds the window's own glazed dome, so columns outside any window stop
        // here.
        if (eye == null) return;
        int ey = podTop(k, (int) eye[0], (int) eye[1]) - 2;   // window dome rises from the pod top at its centre
        // t is the dome surface over this column: a hemisphere of the window radius squashed to
        // 0.55 of its height. For pod 0's eye at (0, 253, 15), ey is 115 − 2 = 113, and the centre
        // column reaches 113 + round(8.25) = 121.
        int t = ey + (int) Math.round(0.55 * Math.sqrt(eye[2] * eye[2] - ed * ed));
        // floor is the surface height one block farther out, plus one, so each ring fills down to
        // meet the next without holes. In the outermost ring it falls back to top, the pod shell
        // height.
        int floor = ed + 1 < eye[2]
                ? ey + (int) Math.round(0.55 * Math.sqrt(eye[2] * eye[2] - (ed + 1) * (ed + 1))) + 1
                : top;
        // an is the bearing around the window centre in units of 45 degrees. Columns within 0.07
        // of a whole unit and more than 2 blocks out become ribs, giving eight glazing bars.
        double an = Math.atan2(q - eye[1], p - eye[0]) / (Math.PI / 4);
        // Starting at min(floor, t) keeps the loop from being empty when floor lands above t.
        for (int y = Math.min(floor, t); y <= t; y++) {
            if (b.get(x, y, z) != KM.CLEAR) continue;
            b.set(x, y, z, Math.abs(an - Math.round(an)) < 0.07 && ed > 2 ? KM.RIB : KM.GLASS);
        }
    }

    // ---- the works ----

    static void works(ChronoBuf b, int x, int z, int p, int q) {
        // Columns beyond |p| 66, or outside q 158..302, hold none of the works' rooms. For the
        // rest, each box call decides membership itself. The atrium and the foundry also receive
        // wall columns so they can cut doors; the vestibule and holding builders get interiors
        // only.
        if (Math.abs(p) > 66) return;
        if (q < 158 || q > 302) return;
        int ap = Math.abs(p);
        // atrium
        int s = box(b, x, z, p, q, -31, 31, 161, 186, 91, KM.FLOOR, 73, 88);
        if (s != 0) atrium(b, x, z, p, q, s);
        // vestibule
        s = box(b, x, z, p, q, -31, 31, 214, 231, 80, KM.FLOOR, 1, 0);
        if (s == 2) vestibule(b, x, z, p, q);
        // holding cells, west
        s = box(b, x, z, p, q, -62, -32, 215, 286, 76, KM.FLOOR, 1, 0);
        if (s == 2) holding(b, x, z, p, q);
        // foundry, east
        s = box(b, x, z, p, q, 32, 66, 215, 290, 82, KM.FLOOR, 75, 79);
        if (s != 0) foundry(b, x, z, p, q, s);
        // The lab works in its own coordinates with v = −q, so it covers q 231..283. It runs after
        // the vestibule, so its south wall at v = −231, with a door for |u| <= 2, replaces the
        // vestibule's north wall at q = 231.
        lab(b, x, z, p, -q);
        // doorways between the rooms
        if (ap <= 10 && q >= 186 && q <= 189) {
            // Doorways are cut after all the rooms, so they overwrite walls the boxes just laid.
            // The q 186..189 cut opens the atrium's north wall 21 blocks wide, with glow tiles at
            // its edges (|p| = 10).
            col(b, x, z, 71, 76, KM.AIR);
            b.set(x, 70, z, ap == 10 ? KM.GLOW : KM.FLOOR);
        }
        // The q 211..214 cut opens the vestibule's south wall 9 wide and up to Y75.
        if (ap <= 4 && q >= 211 && q <= 214) {
            col(b, x, z, 71, 75, KM.AIR);
            b.set(x, 70, z, ap == 4 ? KM.GLOW : KM.FLOOR);
        }
        // Where the vestibule's side walls (|p| = 31) meet the holding and foundry walls (|p| =
        // 32), q 218..220 cuts a side door through both.
        if ((ap == 31 || ap == 32) && q >= 218 && q <= 220) {
            col(b, x, z, 71, 74, KM.AIR);
            b.set(x, 70, z, KM.GLOW);
        }
        yard(b, x, z, p, q);
    }

    /** The atrium: floor rings, the dome cap with its opening, lit columns, display cases,
     *  a glowing core sphere hung on chains. */
    static void atrium(ChronoBuf b, int x, int z, int p, int q, int s) {
        int ap = Math.abs(p);
        int qEdge = 161;
        int qc = 174;
        // c is the distance from the atrium centre (0, 174). It drives the floor rings, the light
        // ring and the chains.
        double c = Math.hypot(p, q - qc);
        // roof matches the ceiling plate box laid at ceil + 1 = 92.
        int roof = 92;
        // glass domes over the roof openings
        double bub = Math.hypot(ap - 16, q - qc);
        // Two roof openings of radius 7 sit at (±16, 174). Inside radius 6 the ceiling is removed,
        // and one glass block goes at Y92 + max(1, h), where h = round(sqrt(49 − bub²)), so the
        // centre glass lands at Y99. The outer band gets a rib curb from Y93 up to the same
        // height.
        if (bub <= 7 && s == 2) {
            int h = (int) Math.round(Math.sqrt(49.0 - bub * bub));
            if (bub < 6) {
                b.set(x, roof, z, KM.AIR);
                b.set(x, roof + Math.max(1, h), z, KM.GLASS);
            } else {
                col(b, x, z, roof + 1, roof + Math.max(1, h), KM.RIB);
            }
        }
        // Wall columns get only the entrance; everything after this is interior.
        if (s == 1) {
            // entrance in the south wall
            if (q == qEdge) {
                // The entrance is 9 wide (|p| <= 4) and open up to Y80, under a light lintel at
                // Y81, with light columns at |p| = 5 framing it.
                if (ap <= 4) {
                    col(b, x, z, 71, 80, KM.AIR);
                    b.set(x, 81, z, KM.LIGHT);
                    b.set(x, 70, z, KM.GLOW);
                } else if (ap == 5) col(b, x, z, 71, 81, KM.LIGHT);
            }
            return;
        }
        // floor rings and centre
        if (Math.abs(c - 8) < 0.6) b.set(x, 70, z, KM.GLOW);
        else if (Math.abs(c - 12) < 0.6 || ap == 30
                || q == qEdge + 1 || q == 185) b.set(x, 70, z, KM.FDARK);
        else if (c < 1.5) b.set(x, 70, z, KM.RELIC);
        // HELMET stores its third coordinate with the opposite sign to q, hence the negation. The
        // helmet goes at the stored height.
        if (p == ConstructSite.HELMET[0] && q == -ConstructSite.HELMET[2]) {
            b.set(x, ConstructSite.HELMET[1],
                    z, KM.id("melmelix:ruined_helmet[facing=north]"));
        }
        // four lit columns
        double croq = Math.hypot(Math.abs(p) - 20, Math.abs(q - qc) - 7);
        // croq folds the four quadrants together, so this gives one 1.6-radius column at each of
        // (±20, 174 ± 7). Each column is lit where (y − 70) mod 6 = 3: Y73, Y79, Y85 and Y91.
        if (croq <= 1.6) {
            for (int y = 71; y < roof; y++) b.set(x, y, z, (y - 70) % 6 == 3 ? KM.LIGHT : KM.PLATE);
        }
        // display cases along the side walls
        if (ap == 29 && Math.floorMod(q, 5) == 3 && q >= 164 && q <= 183) {
            // Cases stand on |p| = 29 at q = 168, 173, 178 and 183. The exhibit cycles with q mod
            // 3: 168 holds a core block, 173 amethyst, 178 a relic and 183 a core again.
            b.set(x, 71, z, KM.RIB);
            b.set(x, 72, z, Math.floorMod(q, 3) == 0 ? KM.CORE
                    : Math.floorMod(q, 3) == 1 ? KM.RELIC : KM.AMETHYST);
            b.set(x, 73, z, KM.GLASS);
        }
        // side counters
        if (ap >= 14 && ap <= 24 && (q == 179 || q == 180)) {
            // Counters span |p| 14..24 on q 179–180. On q = 180, every |p| divisible by 3 carries
            // a conduit; on q = 179, |p| = 19 carries a potted plant chosen by side.
            b.set(x, 71, z, KM.PANEL);
            if (q == 180 && ap % 3 == 0) {
                b.set(x, 72, z, KM.CONDUIT);
            } else if (q == 179 && ap == 19) {
                b.set(x, 72, z, KM.POTTED[p > 0 ? 0 : 3]);
            }
        }
        // A ring of lights at Y85, 10 blocks from the centre.
        if (Math.abs(c - 10) < 0.6) b.set(x, 85, z, KM.LIGHT);
        // core sphere and its chains
        ball(b, x, z, p, q, 0, 85.0, qc, 2.3, KM.CORE);
        // Chains run from Y86 to Y91, just under the roof, at four points 10 blocks out on the
        // axes: (±10, 174), (0, 164) and (0, 184).
        if ((ap == 10 && q == qc) || (p == 0 && Math.abs(q - qc) == 10))
            col(b, x, z, 86, roof - 1, KM.CHAIN);
    }

    /** The vestibule: two arches, wall panels, a plaque and a bench row. */
    static void vestibule(ChronoBuf b, int x, int z, int p, int q) {
        int ap = Math.abs(p);
        // the two arches
        if (q == 222 || q == 227) {
            // Each arch is a pair of rib piers at |p| 6..7 from Y71 to Y78, joined by a lintel at
            // Y78 across the gap. The lintel is lit at p = 0, and the floor beneath the gap is
            // glow.
            if (ap == 6 || ap == 7) col(b, x, z, 71, 78, KM.RIB);
            else if (ap < 6) {
                b.set(x, 78, z, p == 0 ? KM.LIGHT : KM.RIB);
                b.set(x, 70, z, KM.GLOW);
            }
        }
        // wall panels
        if (ap == 30 && q >= 223 && q <= 229) {
            // The panels stand just inside the side walls (|p| = 30, with the walls at 31). Each
            // is topped at Y74 by a light where q is divisible by 3, otherwise by a rib.
            col(b, x, z, 71, 73, KM.PANEL);
            b.set(x, 74, z, q % 3 == 0 ? KM.LIGHT : KM.RIB);
        }
        // plaques flanking the north end
        if (ap == 8 && q == 229) {
            // Two plaques at |p| = 8, built upward as relic, a dark stack from Y72 to Y74, a core
            // block and a rib cap.
            b.set(x, 71, z, KM.RELIC);
            col(b, x, z, 72, 74, KM.FDARK);
            b.set(x, 75, z, KM.CORE);
            b.set(x, 76, z, KM.RIB);
        }
        // A glow strip crosses the floor at q = 230, the last row before the lab wall. Slabs along
        // q = 216 form a bench on each side.
        if (q == 230 && ap <= 10) b.set(x, 70, z, KM.GLOW);
        if (ap >= 20 && ap <= 26 && q == 216) b.set(x, 71, z, KM.SLAB);
    }

    /**
     * The lab, in coordinates u = p, v = -q: a walled room with a domed shaft over its centre,
     * side galleries, ring structures, glass tubes, lit posts, a plinth, benches and hanging
     * lights. Only the south wall has a door.
     */
    static void lab(ChronoBuf b, int x, int z, int u, int v) {
        // The room spans u −31..31 and v −283..−231. Its walls are the outermost lines, so the
        // interior is u −30..30, v −282..−232.
        if (Math.abs(u) > 31 || v > -231 || v < -283) return;
        int ceil = 89;
        boolean wallU = Math.abs(u) == 31;
        boolean wallS = v == -231;
        boolean wallN = v == -283;
        // The floor and an under-plate at Y69 go down on walls too, before the branch.
        b.set(x, 70, z, labFloor(u, v));
        b.set(x, 69, z, KM.PLATE);
        // hd is the distance from the shaft and dome axis at v = −253, that is, q = 253.
        double hd = Math.hypot(u, v - -253);

        if (!wallU && !wallS && !wallN) {
            col(b, x, z, 71, ceil - 1, KM.AIR);
            boolean panel = Math.floorMod(u, 6) == 3 && Math.floorMod(v, 6) == 3;
            // Within 3.5 of the axis the ceiling is left open up to Y96 and capped at Y97. Out to
            // 4.6, a rib tube covers the same height, lining the shaft.
            if (hd <= 3.5) {
                col(b, x, z, ceil, ceil + 7, KM.AIR);   // open shaft, capped above
                b.set(x, ceil + 8, z, KM.PLATE);
            } else if (hd <= 4.6) {
                col(b, x, z, ceil, ceil + 8, KM.RIB);   // shaft wall
            } else {
                // Elsewhere the ceiling is a plate at Y89 with lab lights on the 6-block grid,
                // backed by a second plate at Y90.
                b.set(x, ceil, z, panel ? KM.LAB_LIGHT : KM.PLATE);
                b.set(x, ceil + 1, z, KM.PLATE);
                // glass dome over the ceiling
                if (hd <= 12.5) {
                    // Over radius 12.5 a dome rises. top is Y90 plus the sphere height, and lo is
                    // the height one block farther out plus one, so neighbouring rings meet. At hd
                    // = 12, top is 90 + round(3.5) = 94 and lo drops to 91, giving a four-high
                    // edge column.
                    int top = ceil + 1 + (int) Math.round(Math.sqrt(12.5 * 12.5 - hd * hd));
                    double o = Math.min(12.5, hd + 1);
                    int lo = Math.min(top, ceil + 2 + (int) Math.round(Math.sqrt(12.5 * 12.5 - o * o)));
                    // an is the bearing in 45-degree units. Within 0.06 of a whole unit the shell
                    // column becomes a rib, giving eight meridians.
                    double an = Math.atan2(v - -253, u) / (Math.PI / 4);
                    shell(b, x, z, Math.max(ceil + 2, lo), top, Math.abs(an - Math.round(an)) < 0.06);
                }
            }
            // side galleries
            if (Math.abs(u) >= 27) {
                // Each side gallery is a deck of top slabs at Y79 across |u| 27..30. The inner
                // edge (|u| = 27) has a glass rail at Y80 and, every 8 blocks of v, a rib post
                // below it.
                b.set(x, 79, z, KM.SLAB_TOP);
                if (Math.abs(u) == 27) {
                    b.set(x, 80, z, KM.GLASS);
                    if (Math.floorMod(v, 8) == 0) col(b, x, z, 71, 78, KM.RIB);
                }
            }
            // Wall cases stand under the galleries at |u| = 29, for v strictly between −278 and
            // −236, skipping every fifth v. The middle item is a lab light where v mod 5 = 2 and a
            // conduit otherwise.
            if (Math.abs(u) == 29 && Math.floorMod(v, 5) != 0 && v < -236
                    && v > -278) {
                b.set(x, 71, z, KM.FDARK);
                b.set(x, 72, z, Math.floorMod(v, 5) == 2 ? KM.LAB_LIGHT : KM.CONDUIT);
                b.set(x, 73, z, KM.GLASS);
            }
            // upright rings on both sides
            for (int s = -1; s <= 1; s += 2) {
                // Each ring is a vertical circle in the v–y plane at u = ±20, with radius 6 about
                // v = −260, Y78. The angle expression reduces to atan2(y − 78, v + 260), the same
                // centre, and every third step of 1/6 radian is lit.
                if (u == s * 20) {
                    for (int y = 71; y <= 85; y++) {
                        double d = Math.hypot(v - -260, y - 78);
                        if (Math.abs(d - 6) < 0.6)
                            b.set(x, y, z, Math.floorMod((int) (Math.atan2(y - 70 - 8,
                                    v - -266 - 6) * 6), 3) == 0
                                    ? KM.LAB_LIGHT : KM.RIB);
                    }
                }
                // Each ring stands on a 3 by 7 rib base at Y71.
                if (Math.abs(u - s * 20) <= 1 && Math.abs(v - -260) <= 3)
                    b.set(x, 71, z, KM.RIB);
            }
            // six glass tubes along the north side; the fifth stands open
            for (int k = 0; k < 6; k++) {
                // The tubes stand at u = −25, −15, −5, 5, 15 and 25 on v = −278. Each has radius
                // 2.5 and rib caps at Y71 and Y79.
                int tu = -25 + k * 10;
                int tv = -278;
                double d = Math.hypot(u - tu, v - tv);
                if (d <= 2.5) {
                    // The fifth tube (k = 4, at u = 15) is open: its core is empty, and its glass
                    // is removed on the side with u > 15.
                    boolean open = k == 4;
                    // On the integer grid only the axis column has d < 1. It holds a specimen at
                    // Y75, a relic in even tubes and a core in odd ones, with lab lights at Y72
                    // and Y76.
                    for (int y = 71; y <= 79; y++) {
                        short m;
                        if (y == 71 || y == 79) m = KM.RIB;
                        else if (d < 1) m = open ? KM.AIR
                                : y == 75
                                ? (k % 2 == 0 ? KM.RELIC : KM.CORE)
                                : (y % 4 == 0 ? KM.LAB_LIGHT : KM.AIR);
                        else if (d > 1.6) m = open && u > tu ? KM.AIR : KM.GLASS;
                        else m = KM.AIR;     // gap between tube wall and core
                        b.set(x, y, z, m);
                    }
                }
            }
            // lit posts
            for (int[] pc : new int[][]{{-24, -244}, {24, -244}, {-24, -268}, {24, -268}}) {
                // Four lit posts run from floor to ceiling at (±24, −244) and (±24, −268). Each is
                // lit where (y − 70) mod 6 = 3.
                if (Math.hypot(u - pc[0], v - pc[1]) <= 1.6)
                    for (int y = 71; y < ceil; y++) b.set(x, y, z, (y - 70) % 6 == 3 ? KM.LAB_LIGHT : KM.PLATE);
            }
            // plinth
            if (Math.abs(u) <= 2 && Math.abs(v - -266) <= 1) {
                // The plinth is a 5 by 3 pad at v = −266 with a rib border and a dark centre. Its
                // middle carries a glow block at Y72, and labFloor rings it.
                b.set(x, 71, z, Math.abs(u) == 2 || Math.abs(v - -266) == 1
                        ? KM.RIB : KM.FDARK);
                if (u == 0 && v == -266) b.set(x, 72, z, KM.GLOW);
            }
            // benches
            if (Math.abs(u) >= 8 && Math.abs(u) <= 14 && (v == -240 || v == -241)) {
                // Benches run along v = −240 and −241 for |u| 8..14. On v = −241, the |u| values
                // with |u| mod 3 = 2 get an item: a cluster at 11 and rods at 8 and 14.
                b.set(x, 71, z, KM.PANEL);
                if (v == -241 && Math.abs(u) % 3 == 2)
                    b.set(x, 72, z, Math.abs(u) == 11 ? KM.CLUSTER : KM.ROD);
            }
            // hanging lights on a 12-block grid
            if (Math.floorMod(u, 12) == 6 && Math.floorMod(v - -232, 12) == 6
                    && Math.abs(u) < 26 && hd > 5) {
                // Hanging lights sit at u = ±6 and ±18 and v = −238, −250, −262 and −274, where u
                // and v + 232 are both 6 mod 12. Each is a rib at Y77, a light at Y78 and a chain
                // up to Y88.
                col(b, x, z, 79, ceil - 1, KM.CHAIN);
                b.set(x, 78, z, KM.LAB_LIGHT);
                b.set(x, 77, z, KM.RIB);
            }
            return;
        }

        // walls
        boolean door = wallS && Math.abs(u) <= 2;   // only the south wall has a door
        // Wall courses repeat every 6 blocks: ribs at Y76, Y82 and Y88, panels at Y73, Y79 and
        // Y85, plate between.
        for (int y = 71; y <= ceil; y++) {
            // The door, 5 wide (|u| <= 2), is cleared up to Y75.
            if (door && y <= 75) { b.set(x, y, z, KM.AIR); continue; }
            short m = (y - 70) % 6 == 0 ? KM.RIB
                    : (y - 70) % 6 == 3 ? KM.PANEL : KM.PLATE;
            int along = wallU ? v : u;
            // Lab lights run up the wall every 8 blocks from Y72 to Y87, and flank the door at |u|
            // = 3 up to Y76.
            if (Math.floorMod(along, 8) == 0 && y > 71 && y < ceil - 1
                    || (wallS && Math.abs(u) == 3 && y <= 76)) m = KM.LAB_LIGHT;
            b.set(x, y, z, m);
        }
        // Above the walls, plates at Y90–Y91 and a rib at Y92 form the roof edge.
        col(b, x, z, ceil + 1, ceil + 2, KM.PLATE);
        b.set(x, ceil + 3, z, KM.RIB);
    }

    /** Lab floor: two rings around the plinth, a dark grid every 6 blocks, plain floor elsewhere. */
    static short labFloor(int u, int v) {
        // dt is measured from the plinth centre (0, −266). Ribs at radius 9 and lab lights at 10.5
        // ± 0.55 form the two rings, and the rest follows a dark grid on multiples of 6.
        double dt = Math.hypot(u, v - -266);
        if (Math.abs(dt - 9) < 0.6) return KM.RIB;
        if (Math.abs(dt - 10.5) < 0.55) return KM.LAB_LIGHT;
        return Math.floorMod(u, 6) == 0 || Math.floorMod(v, 6) == 0 ? KM.FDARK : KM.FLOOR;
    }

    /**
     * The holding cells: a centre aisle at p = -48 with rows of 8-deep cells on both sides,
     * glass fronts, beds, per-cell dressing, and an end room past the last row.
     */
    static void holding(ChronoBuf b, int x, int z, int p, int q) {
        int du = p - -48;                          // offset from the aisle centreline
        int adu = Math.abs(du);
        int q0c = -ConstructSite.cellV0(0);        // start of the first cell row
        if (q <= q0c - 2) {                        // entrance area before the cells
            // The entrance area holds a counter at q = 218 for p −58..−53, with a conduit at p =
            // −56, and a chest at (−60, 216).
            if (p >= -58 && p <= -53 && q == 218) {
                b.set(x, 71, z, KM.PANEL);
                if (p == -56) b.set(x, 72, z, KM.CONDUIT);
            } else if (p == -60 && q == 216) b.chest(x, 71, z, "east");
            return;
        }
        if (adu <= 3) {                            // the aisle
            // A glow strip runs down the aisle centre on two of every four q. Every 6 q, a lamp
            // replaces the ceiling plate at Y77, since the box ceiling is 76 + 1.
            b.set(x, 70, z, du == 0 && Math.floorMod(q, 4) < 2 ? KM.GLOW : KM.FLOOR);
            if (du == 0 && Math.floorMod(q, 6) == 0) b.set(x, 77, z, KM.LIGHT);
            // qp is three past the start of the sixth cell row (cellV0(5), negated like q0c). The
            // CM.blood blocks lie on the aisle floor around it, with the argument varying by cell.
            int qp = -ConstructSite.cellV0(5) + 3;
            if (q == qp && du <= -2) {
                b.set(x, 71, z, CM.blood(du));
            } else if (q == qp + 1 && du == -1 || q == qp + 3 && du == 0) {
                b.set(x, 71, z, CM.blood(q));
            }
            return;
        }
        // Cells fill |du| 4..12. The line q = q0c − 1 falls through to the solid fill at the end,
        // closing the cells off from the entrance area.
        if (adu <= 12 && q != q0c - 1) {
            if (q >= q0c + 56) {                   // past the seventh row: the end room
                endRoom(b, x, z, du, adu, q);
                return;
            }
            // Rows repeat every 8 q from q0c: i is the row and dq the position within it. For
            // example, q = q0c + 19 is row 2 at dq = 3, the door line. q − q0c is never negative
            // here, so plain division gives the row.
            int i = (q - q0c) / 8, dq = q - q0c - i * 8;
            if (dq == 7) {                         // partition between rows
                col(b, x, z, 71, 76, KM.PLATE);
                return;
            }
            boolean west = du < 0;
            if (adu == 4) {                        // cell front: glass with a door gap
                // Only the east cell of row 2 has a broken front, open from dq 1 to 5.
                boolean broken = i == 2 && !west;
                col(b, x, z, 71, 75, broken && dq >= 1 && dq <= 5 ? KM.AIR : KM.GLASS);
                b.set(x, 76, z, KM.RIB);
                // Each cell door sits at dq = 3: a 3-high gap over a glow tile.
                if (dq == 3) {
                    col(b, x, z, 71, 73, KM.AIR);
                    b.set(x, 70, z, KM.GLOW);
                }
                return;
            }
            if (adu == 12) {                       // back wall
                col(b, x, z, 71, 76, dq == 3 ? KM.PANEL : KM.PLATE);
                return;
            }
            if (adu >= 10 && dq == 6) b.set(x, 71, z, KM.SLAB);   // bed
            if (adu == 7 && dq == 3) b.set(x, 77, z, KM.LIGHT);   // ceiling lamp
            // per-cell dressing
            if (west && i == 5) {
                // Dressing goes to six cells, picked by side and row: west 5, west 0, east 1, west
                // 3, east 4 and west 6. Other cells get only the bed and lamp.
                if (adu == 10 && dq == 4) b.set(x, 71, z, KM.id("melmelix:pym_lab_coat[facing=north]"));
                else if ((adu == 7 && dq == 2) || (adu == 6 && dq == 3)
                        || (adu == 5 && dq == 3) || (adu == 8 && dq == 5)) b.set(x, 71, z, CM.blood(adu + dq));
            } else if (west && i == 0) {
                if (adu >= 7 && adu <= 8 && dq >= 2 && dq <= 3) b.set(x, 71, z, KM.BONE);
            } else if (!west && i == 1) {           // amethyst cell
                // In the amethyst cell, clusters scatter around the centre piece wherever the
                // seed-71 hash is below 0.6.
                if (adu == 7 && dq == 3) { b.set(x, 71, z, KM.AMETHYST); b.set(x, 72, z, KM.CLUSTER); }
                else if (adu >= 6 && adu <= 8 && dq >= 2 && dq <= 4 && KM.h(x, z, 71L) < 0.6)
                    b.set(x, 71, z, KM.CLUSTER);
            } else if (west && i == 3) {            // overgrown cell
                if (adu >= 6 && adu <= 9 && dq >= 1 && dq <= 5) {
                    b.set(x, 70, z, KM.MOSS);
                    if (KM.h(x, z, 72L) < 0.45)
                        b.set(x, 71, z, KM.h(x, z, 73L) < 0.5 ? KM.AZALEA : KM.FERN);
                }
            } else if (!west && i == 4) {
                if (adu == 7 && dq == 3) { b.set(x, 71, z, KM.RIB); b.set(x, 72, z, KM.RELIC); }
            } else if (west && i == 6) {
                if (adu == 6 && dq == 1) b.set(x, 71, z, KM.POT);
                else if (adu == 7 && dq == 1) b.set(x, 71, z, KM.CANDLE);
            }
            return;
        }
        // This fill covers columns inside the box beyond |du| = 12, plus the q0c − 1 line, solid
        // from Y71 to Y76.
        col(b, x, z, 71, 76, KM.PLATE);   // outer walls
    }

    /** The end room past the last cell row. */
    static void endRoom(ChronoBuf b, int x, int z, int du, int adu, int q) {
        // du keeps its sign, so the chest (du = 8) and the barrel (du = −7) go to opposite sides.
        // The slab row at q = 282 and the frame at q = 284 are centred on the aisle.
        if (adu <= 1 && q == 282) {
            b.set(x, 71, z, du == 0 ? KM.RIB : KM.SLAB_TOP);
        } else if (adu == 2 && q == 284) {
            col(b, x, z, 71, 74, KM.RIB);
        } else if (adu < 2 && q == 284) {
            b.set(x, 74, z, du == 0 ? KM.LIGHT : KM.RIB);
        } else if (adu == 10 && q >= 280 && q <= 284) {
            col(b, x, z, 71, 72, q % 2 == 0 ? KM.CONDUIT : KM.FDARK);
        } else if (du == 8 && q == 285) {
            b.chest(x, 71, z, "south");
        } else if (du == -7 && q == 279) {
            b.set(x, 71, z, KM.BARREL);
        }
    }

    // ---- the foundry ----

    static final short[] PARTS = {KM.IRON, KM.PLATE, KM.CORE,
            KM.RELIC, KM.CONDUIT};
    /**
     * Equals the archive centre q, which archive writes as the literal 236.
     */
    static final int ARCH_Q = 236;

    /**
     * Fills one column of the foundry box (p 32..66, q 215..290, ceiling plate at Y83). Chimneys
     * and the east doorway are handled for wall columns too; everything else is interior only.
     * Later steps overwrite earlier ones in the same column, so the order below decides what wins
     * where features cross.
     */
    static void foundry(ChronoBuf b, int x, int z, int p, int q, int s) {
        // three chimneys on the roof with fires at their base
        for (int i = 0; i < 3; i++) {
            // Chimneys stand at p = 60, q = 226, 236 and 246. Each is a rib ring of radius 2.3
            // from Y84 to Y96 around a hollow core, with a plate at Y83 as the hearth and a
            // campfire at Y84 on the exact centre.
            double d = Math.hypot(p - 60, q - (226 + i * 10));
            if (d <= 2.3) {
                col(b, x, z, 84, 96, d > 1.2 ? KM.RIB : KM.AIR);
                if (d <= 1.2) { b.set(x, 83, z, KM.PLATE);
                                b.set(x, 84, z, d < 0.5 ? KM.CAMPFIRE : KM.AIR); }
            }
        }
        if (s == 1) {
            // A 7-wide doorway cuts through the east wall at q 250..256.
            if (p == 66 && q >= 250 && q <= 256) {   // east wall doorway
                col(b, x, z, 71, 76, KM.AIR);
                b.set(x, 70, z, KM.GLOW);
            }
            return;
        }
        // floor with a dark grid
        b.set(x, 70, z, Math.floorMod(p, 6) == 0 || Math.floorMod(q, 6) == 0
                ? KM.FDARK : KM.FLOOR);
        // two grate lines with parts laid on them, and gantries with hanging rods
        for (int pc = 42; pc <= 56; pc += 14) {
            // pc takes the values 42 and 56, and e is the offset from that grate line.
            int e = p - pc;
            if (q < 224 || q > 282) continue;
            if (Math.abs(e) <= 1) {
                // Each line is three wide at Y71: a grate flanked by ribs. Where q mod 7 = 3, a
                // part sits on the grate, chosen by (q / 7 + pc) mod 5. At q = 241 on the p = 42
                // line the index is (34 + 42) mod 5 = 1, a plate.
                b.set(x, 71, z, e == 0 ? KM.GRATE : KM.RIB);
                if (e == 0 && Math.floorMod(q, 7) == 3)
                    b.set(x, 72, z, PARTS[Math.floorMod(q / 7 + pc, PARTS.length)]);
            }
            // Where q mod 14 = 3, a gantry crosses: a post at e = 3 up to Y75, a beam at Y75 over
            // e 0..2, and a downward rod at Y74 above the grate.
            if (Math.floorMod(q, 14) == 3) {
                if (e == 3) col(b, x, z, 71, 75, KM.RIB);
                else if (e >= 0 && e < 3) { b.set(x, 75, z, KM.RIB);
                    if (e == 0) b.set(x, 74, z, KM.ROD_DOWN); }
            }
        }
        // row of blast furnaces along the east wall
        if (p == 65 && q >= 220 && q <= 246) {
            // The furnaces line p = 65, just inside the east wall, in pairs split by a rib pillar
            // wherever q is divisible by 3.
            if (Math.floorMod(q, 3) != 0) {
                col(b, x, z, 71, 72, KM.id("blast_furnace[facing=west,lit=true]"));
                b.set(x, 73, z, KM.CONDUIT);
            } else col(b, x, z, 71, 73, KM.RIB);
        }
        // lava vat
        double vat = Math.hypot(p - 49, q - 286);
        // The vat at (49, 286) is a lava block within radius 1.6 under a rib rim out to 3.2.
        if (vat <= 3.2) b.set(x, 71, z, vat > 1.6 ? KM.RIB : KM.LAVA_VAT);
        // beams at Y80
        if (p == 34 || p == 64 || q == 250)
            b.set(x, 80, z, Math.floorMod(p + q, 6) == 0 ? KM.LIGHT : KM.RIB);
        // Glow lines run at p = 46 and 52, between the two grate lines.
        if ((p == 46 || p == 52) && q >= 224 && q <= 282) b.set(x, 70, z, KM.GLOW);
        if (p == 49 && q == 250) {
            // A chain from Y76 to Y79 at (49, 250) hangs above the 3 by 3 plate set at Y75 next.
            col(b, x, z, 76, 79, KM.CHAIN);
        }
        // hanging platform
        if (Math.abs(p - 49) <= 1 && Math.abs(q - 250) <= 1) b.set(x, 75, z, KM.PLATE);
        // barrels along the west wall
        if (p <= 36 && q >= 266 && q <= 288 && KM.h(x, z, 81L) < 0.55)
            col(b, x, z, 71, 71 + (int) (KM.h(x, z, 82L) * 3), KM.BARREL);
        // The barrel stacks above rise to 71 + (int)(3·h) for the seed-82 hash. A chest stands by
        // the west wall at (33, 262).
        if (p == 33 && q == 262) b.chest(x, 71, z, "east");
        // A short counter stands at p 36..41 by the south wall, with conduits on the even p of its
        // q = 216 row.
        if (p >= 36 && p <= 41 && q >= 216 && q <= 217) {
            b.set(x, 71, z, KM.FDARK);
            if (q == 216 && p % 2 == 0) b.set(x, 72, z, KM.CONDUIT);
        }
    }

    // ---- the yard: checkered plaza, three domed tanks, a mast ----

    static void yard(ChronoBuf b, int x, int z, int p, int q) {
        // Nothing here south of q = 285. The plaza covers |p| <= 30 up to q = 301, tiled by the
        // parity of p + q.
        if (q < 285) return;
        if (Math.abs(p) <= 30 && q <= 301) {
            b.set(x, 70, z, Math.floorMod(p + q, 2) == 0 ? KM.FDARK : KM.FLOOR);   // checkerboard plaza
        }
        // Three tanks stand at p = −18, 0 and 18 on q = 294. Each is a solid radius-4.6 drum from
        // Y71 to Y81.
        for (int i = -1; i <= 1; i++) {
            double d = Math.hypot(p - i * 18, q - 294);
            if (d <= 4.6) {
                for (int y = 71; y <= 81; y++) {
                    // Ribs fall every 4 courses (Y74 and Y78), and the outer shell beyond radius
                    // 3.6 carries a light band at Y76.
                    b.set(x, y, z, (y - 70) % 4 == 0 ? KM.RIB : y == 76 && d > 3.6 ? KM.LIGHT : KM.PLATE);
                }
                // 21.16 is 4.6 squared, so the cap is a sphere cap squashed to 0.7. At the tank
                // axis, round(4.6·0.7) = 3, filling Y82..Y84.
                col(b, x, z, 82, 81 + (int) Math.round(Math.sqrt(21.159999999999997 - d * d) * 0.7), KM.PLATE);
            } else if (p == i * 18 && q < 290) {
                // A pipe runs along each tank's p for q 285..289: a conduit on a rib.
                b.set(x, 72, z, KM.CONDUIT);
                b.set(x, 71, z, KM.RIB);
            }
        }
        // The yard's mast stands at (48, 296) and rises to Y166.
        mast(b, x, z, p - 48, q - 296, 166);
    }

    // ---- the archive ----

    /** Orbiting spheres: {orbit radius, angle, sphere radius, height offset}. */
    static final double[][] WORLDS = {{10.0, 0.6, 1.7, 1.0}, {15.0, 2.4, 2.4, -2.0}, {20.0, 4.1, 3.1, 2.0},
            {25.0, 5.4, 2.2, -1.0}, {30.0, 1.5, 3.6, 3.0}, {35.0, 3.3, 2.6, 0.0}};
    static final short[] WORLD_BLOCK = {KM.id("magma_block"), KM.id("prismarine_bricks"), KM.MOSS,
            KM.id("red_sandstone"), KM.AMETHYST, KM.id("packed_ice")};
    static final short[] SAMPLES = {KM.id("grass_block"), KM.id("netherrack"), KM.id("end_stone"), KM.id("sculk"),
            KM.id("warped_nylium"), KM.id("crimson_nylium"), KM.id("snow_block"), KM.id("sand")};
    static final int ARB_Q = 232;
    static final int SIDE_P = 44;
    static final int SIDE_Q = 266;

    /** A round domed hall: outer wall with windows, shelves and sample cases, a raised ring
     *  deck, and a core sphere circled by smaller spheres. */
    static void archive(ChronoBuf b, int x, int z, int p, int q, int k, double r, double a) {
        // The mast at (42, 286), rising to Y158, is drawn before the radius test, so it is built
        // even outside the hall.
        mast(b, x, z, p - 42, q - 286, 158);
        // rc is the distance from the hall centre (0, 236).
        double rc = Math.hypot(p, q - 236);
        if (rc > 51.5) return;
        // ad is how far the caller's r lies from 200. Wherever it is within 10.5, the wall is cut
        // for the ring way.
        double ad = Math.abs(r - 200.0);
        // g counts the bearing in sixteenths of a turn (π/8). f is the position within a sector
        // and si the sector number; the outer 7% at each end of a sector counts as a pillar.
        double g = Math.atan2(q - 236, p) / 0.39269908169872414;   // sixteen sectors
        double f = g - Math.floor(g);
        int si = (int) Math.floor(g);
        boolean pil = f < 0.07 || f > 0.93;
        boolean way = ad <= 10.5;
        boolean door = Math.abs(p) <= 3;
        // The outermost band, 48.5 to 51.5 from the centre, is the wall. Beyond 50.5 there is only
        // a foot course at Y71 and the eaves at Y90–Y91.
        if (rc > 48.5) {
            if (rc > 50.5) {
                if (!way && !door) b.set(x, 71, z, KM.PLATE);
                col(b, x, z, 90, 91, KM.PLATE);
                return;
            }
            // outer wall
            for (int y = 71; y <= 91; y++) {
                // On the way, the wall keeps only Y77–Y78 and Y84–Y91, leaving passages at Y71–Y76
                // and Y79–Y83. Elsewhere it is whole.
                if (!way || y > 76 && (y < 79 || y > 83)) {
                    // Materials in order: the door is open to Y76, and pillars and Y71 are ribs.
                    // Y90–Y91 are plate with a light mid-sector, and Y80–Y86 are glazed across the
                    // middle half of each sector.
                    short m = door && y <= 76 ? KM.AIR
                            : !pil && y != 71
                            ? y >= 90 ? f > 0.44 && f < 0.56 ? KM.LIGHT : KM.PLATE
                            : y >= 80 && y <= 86 && f > 0.25 && f < 0.75 ? KM.GLASS : KM.PLATE : KM.RIB;
                    b.set(x, y, z, m);
                }
            }
            // A light sits over the door at Y77.
            if (door) b.set(x, 77, z, KM.LIGHT);
            return;
        }
        // dome
        double hh = 32.0 * Math.sqrt(Math.max(0.0, 1.0 - rc * rc / 2401.0));
        double o = Math.min(49.0, rc + 1.0);
        double h2 = 32.0 * Math.sqrt(Math.max(0.0, 1.0 - o * o / 2401.0));
        int top = 91 + (int) Math.round(hh);
        // lo uses the height one block farther out, so the shell fills down to meet the next ring,
        // and the interior below it is cleared.
        int lo = Math.min(top, 92 + (int) Math.round(h2));
        col(b, x, z, 71, lo - 1, KM.AIR);
        // Pillar lines become dome ribs only beyond radius 6, so the apex stays glass, with a
        // light at its very top.
        shell(b, x, z, lo, top, pil && rc > 6.0);
        if (rc < 1.5) b.set(x, top, z, KM.LIGHT);
        // floor rings
        short fl = KM.FDARK;
        // Glow rings at radius 12, 24 and 36 take priority. Otherwise the floor is a relic centre,
        // a rare hashed light, plain floor beyond 44.5, or dark floor elsewhere.
        if (!(Math.abs(rc - 12.0) < 0.6) && !(Math.abs(rc - 24.0) < 0.6) && !(Math.abs(rc - 36.0) < 0.6)) {
            if (rc < 2.6) {
                fl = KM.RELIC;
            } else if (KM.h(x, z, 91L) < 0.03) {
                fl = KM.LIGHT;
            } else if (rc > 44.5) {
                fl = KM.FLOOR;
            }
        } else {
            fl = KM.GLOW;
        }
        b.set(x, 70, z, fl);
        // raised decks at Y78
        boolean ringDeck = ad <= 12.5 && rc < 38.0;
        boolean wallDeck = rc >= 38.0;
        if (ringDeck || wallDeck) {
            // a is the caller's angle value, and floor(a·200) mod 10 spaces lamps along the way's
            // centreline. A second set of lamps sits mid-sector on the gallery, between radius 42
            // and 43.
            boolean lamp = ad < 0.8 && Math.floorMod((int) Math.floor(a * 200.0), 10) == 0
                    || rc >= 42.0 && rc < 43.0 && f > 0.42 && f < 0.58;
            b.set(x, 78, z, lamp ? KM.LIGHT : ad < 0.8 && rc < 38.0 ? KM.GLOW : KM.FLOOR);
            // Glass rails at Y79 mark the deck edges: the outer block of the way deck, and the
            // gallery's inner lip away from the way.
            if (ringDeck && ad > 11.5 || wallDeck && rc < 39.0 && ad > 12.5) {
                b.set(x, 79, z, KM.GLASS);
            }
            // Rib supports stand under the decks: in the way's 10.5..11.5 band every 12 steps of
            // a·200, and under the gallery lip on each pillar line.
            if (ringDeck && ad > 10.5 && ad <= 11.5 && Math.floorMod((int) Math.floor(a * 200.0), 12) == 0
                    || wallDeck && rc < 39.5 && pil) {
                col(b, x, z, 71, 77, KM.RIB);
            }
        }
        // shelves and sample cases along the wall
        boolean clear = ad <= 12.5 || Math.abs(p) <= 5;
        // Lower shelves (Y71–Y75) line the wall near each sector edge. Sample cases stand at
        // radius 47 in each sector's middle, with the sample chosen by sector number mod 8.
        if (rc > 44.5 && (f < 0.2 || f > 0.8) && !clear) {
            col(b, x, z, 71, 75, KM.SHELF);
        } else if (rc > 46.5 && rc <= 47.5 && f > 0.4 && f < 0.6 && !clear) {
            b.set(x, 71, z, KM.RIB);
            b.set(x, 72, z, SAMPLES[Math.floorMod(si, SAMPLES.length)]);
            b.set(x, 73, z, KM.GLASS);
        }
        // Upper shelves (Y79–Y81) stand on the gallery, off the way.
        if (rc > 46.5 && (f < 0.25 || f > 0.75) && ad > 12.5) {
            col(b, x, z, 79, 81, KM.SHELF);
        }
        // tables and inner sample cases
        if (Math.floorMod(si, 2) == 0 && rc >= 28.5 && rc < 31.5 && f > 0.3 && f < 0.7 && ad > 13.5) {
            // Even sectors get a table of top slabs at radius 28.5..31.5, with a candle (si mod 4
            // = 0) or a cluster at its centre, plus a bench slab at radius 26. Odd sectors get a
            // sample case at radius 20, shifted by 3 in SAMPLES.
            b.set(x, 71, z, KM.SLAB_TOP);
            if (rc >= 29.5 && rc < 30.5 && f > 0.44 && f < 0.56) {
                b.set(x, 71, z, KM.RIB);
                b.set(x, 72, z, Math.floorMod(si, 4) == 0 ? KM.CANDLE : KM.CLUSTER);
            }
        } else if (Math.floorMod(si, 2) == 0 && rc >= 26.0 && rc < 27.0 && f > 0.42 && f < 0.58 && ad > 13.5) {
            b.set(x, 71, z, KM.SLAB);
        } else if (Math.floorMod(si, 2) != 0 && rc >= 19.5 && rc < 20.5 && f > 0.4 && f < 0.6) {
            b.set(x, 71, z, KM.RIB);
            b.set(x, 72, z, SAMPLES[Math.floorMod(si + 3, SAMPLES.length)]);
            b.set(x, 73, z, KM.GLASS);
        }
        // core sphere with its orbiting spheres
        int sy = 100;
        // A pedestal sits under the core: a core block on the axis and a rib ring out to radius
        // 2.6.
        if (rc < 2.6) b.set(x, 71, z, rc < 1.0 ? KM.CORE : KM.RIB);
        // The core sphere sits at Y100 with radius 4.6, spanning Y95..Y105 at its axis. A light
        // column from Y99 to Y101 then replaces its middle.
        ball(b, x, z, p, q, 0.0, sy, 236.0, 4.6, KM.CORE);
        if (rc < 1.5) col(b, x, z, sy - 1, sy + 1, KM.LIGHT);
        // Each WORLDS entry sits at bearing w[1] on an orbit of radius w[0] about the core. The
        // first, radius 10 at 0.6 rad, centres near p 8.3, q 241.6, Y101, with radius 1.7. A
        // one-block glass ring marks each orbit at the sphere's height, and WORLD_BLOCK gives the
        // material by the same index.
        for (int i = 0; i < WORLDS.length; i++) {
            double[] w = WORLDS[i];
            if (Math.abs(rc - w[0]) < 0.5) b.set(x, sy + (int) w[3], z, KM.GLASS);   // orbit ring
            ball(b, x, z, p, q, Math.cos(w[1]) * w[0], sy + w[3], 236.0 + Math.sin(w[1]) * w[0], w[2], WORLD_BLOCK[i]);
        }
    }

    // ---- the arboretum ----

    /** Height of the arboretum's main dome and its two side domes. */
    static int arbTop(int p, int q) {
        // The main dome is centred on (0, 232) with radius 46 and rise 4 + 34. The side domes sit
        // at (±44, 266) with radius 24 and rise 3 + 20, and overlaps take the higher value. The
        // main centre reaches Y108, each side centre Y93, and the main rim still stands at Y74.
        double r1 = Math.hypot(p, q - 232);
        double r2 = Math.hypot(Math.abs(p) - 44, q - 266);
        double t = 0.0;
        if (r1 <= 46.0) t = 4.0 + 34.0 * Math.sqrt(1.0 - r1 * r1 / 2116.0);
        if (r2 <= 24.0) t = Math.max(t, 3.0 + 20.0 * Math.sqrt(1.0 - r2 * r2 / 576.0));
        return 70 + (int) Math.round(t);
    }

    /** Per garden sector: {trunk, leaves, ground}. */
    static final String[][] SPECIES = {{"cherry_log[axis=y]", "cherry_leaves[persistent=true]", "moss_block"},
            {"mushroom_stem", "red_mushroom_block", "mycelium"},
            {"jungle_log[axis=y]", "jungle_leaves[persistent=true]", "podzol"}, {"cactus", "cactus", "sand"},
            {"birch_log[axis=y]", "flowering_azalea_leaves[persistent=true]", "moss_block"},
            {"crimson_stem[axis=y]", "nether_wart_block", "crimson_nylium"},
            {"warped_stem[axis=y]", "warped_wart_block", "warped_nylium"},
            {"spruce_log[axis=y]", "spruce_leaves[persistent=true]", "snow_block"}};
    /** Per garden sector: ground cover. */
    static final String[] UNDER = {"pink_petals[flower_amount=3]", "brown_mushroom", "fern", "dead_bush", "oxeye_daisy",
            "crimson_roots", "warped_roots", "snow"};
    /**
     * Equals the q of the heart's core centre, which heart and coreHall write as the literal 238.
     */
    static final int CORE_Q = 238;

    /**
     * Builds one column of the arboretum: the living block and the mast first, then the domes,
     * then one of three gardens. The domes fill from Y71 up to the shell with air, overwriting
     * earlier blocks in their footprint, and the gardens then lay their floors and plantings.
     */
    static void arboretum(ChronoBuf b, int x, int z, int p, int q, int k, double r, double a) {
        habitat(b, x, z, p, q, k);
        mast(b, x, z, p, q - 296, 150);
        int top = arbTop(p, q);
        if (top <= 70) return;
        // near is again the lowest neighbouring height. If any neighbour lies outside every dome
        // (reading 70), the column is on the rim and becomes wall.
        int near = Math.min(Math.min(arbTop(p - 1, q), arbTop(p + 1, q)), Math.min(arbTop(p, q - 1), arbTop(p, q + 1)));
        boolean rim = near <= 70;
        double ad = Math.abs(r - 200.0);
        double r1 = Math.hypot(p, q - 232);
        double r2 = Math.hypot(Math.abs(p) - 44, q - 266);
        // Where the main dome overlaps a side dome, columns within 40 of the main centre belong to
        // the main dome and the rest to the side dome.
        boolean main = r1 <= 46.0 && (r2 > 24.0 || r1 < 40.0);
        // g counts the bearing around the owning dome's centre in twelfths of a turn (π/6). Ribs
        // fall within 0.05 of a whole unit on the main dome and within 0.09 on the side domes.
        double g = (main ? Math.atan2(q - 232, p) : Math.atan2(q - 266, Math.abs(p) - 44)) / 0.5235987755982988;
        boolean rib = Math.abs(g - Math.round(g)) < (main ? 0.05 : 0.09);
        if (rim) {
            // outer wall with the ring way and the doors cut through
            boolean way = ad <= 10.5;
            // Doors are 5 wide on p = 0 at the north and south ends (q < 190 or q > 276). The ring
            // way is cut as in archive.
            boolean door = Math.abs(p) <= 2 && (q < 190 || q > 276);
            for (int y = 71; y <= top; y++) {
                if (!way || y > 76 && (y < 79 || y > 83)) {
                    if (door && y <= 75) {
                        b.set(x, y, z, KM.AIR);
                    } else {
                        // The rim wall is rib at Y71–Y72 with a light band at Y73, then glass
                        // between ribs up to the dome height.
                        b.set(x, y, z, y <= 72 ? KM.RIB : y == 73 ? KM.LIGHT : rib ? KM.RIB : KM.GLASS);
                    }
                }
            }
            b.set(x, 70, z, KM.FDARK);
            return;
        }
        int lo = Math.min(top, near + 1);
        col(b, x, z, 71, lo - 1, KM.AIR);
        shell(b, x, z, lo, top, rib);
        // ring walkway at Y78
        if (ad <= 12.5 && main) {
            // On the main dome the ring way gets a floor at Y78, with lamps every 10 steps of
            // a·200 on its centreline. Its outer block carries a glass rail, and rib supports
            // stand every 12 steps.
            b.set(x, 78, z, ad < 0.8 && Math.floorMod((int) Math.floor(a * 200.0), 10) == 0 ? KM.LIGHT : KM.FLOOR);
            if (ad > 11.5) {
                b.set(x, 79, z, KM.GLASS);
            } else if (ad > 10.5 && Math.floorMod((int) Math.floor(a * 200.0), 12) == 0) {
                col(b, x, z, 71, 77, KM.RIB);
            }
        }
        if (main) {
            garden(b, x, z, p, q, r1, ad, top);
        } else if (p > 0) {
            // The side domes take offsets from their centres at (±44, 266): the east one is the
            // grow house, the west one the water garden.
            growHouse(b, x, z, p - 44, q - 266, top);
        } else {
            waterGarden(b, x, z, p + 44, q - 266, r2);
        }
    }

    /** The main dome: a pond and a central tree, a ring path, eight planted sectors. */
    static void garden(ChronoBuf b, int x, int z, int p, int q, double r1, double ad, int top) {
        // ang is the bearing about the main centre. sec splits it into eight 45-degree sectors,
        // which choose the ground, the tree species and the ground cover.
        double ang = Math.atan2(q - 232, p);
        int sec = Math.floorMod((int) Math.floor(ang / 0.7853981633974483), 8);
        // The paths are the ring at radius 31 (±1.6) and a cross along p = 0 and q = 232, each
        // three wide.
        boolean path = Math.abs(r1 - 31.0) <= 1.6 || Math.abs(p) <= 1 || Math.abs(q - 232) <= 1;
        // The pond fills radius 3..9.5 except the cross path's south arm (|p| <= 1, q < 232). That
        // arm falls through to the path floor.
        if (r1 < 9.5 && r1 >= 3.0 && (Math.abs(p) > 1 || q >= 232)) {
            // pond around the tree
            b.set(x, 70, z, KM.WATER);
            // Two water layers lie over a dark bed at Y68, with hashed sea pickles at Y69 and lily
            // pads at Y71.
            b.set(x, 69, z, KM.h(x, z, 101L) < 0.08 ? KM.PICKLE : KM.WATER);
            b.set(x, 68, z, KM.FDARK);
            if (KM.h(x, z, 102L) < 0.1) b.set(x, 71, z, KM.LILY);
        } else if (r1 < 3.0) {
            b.set(x, 70, z, KM.MOSS);
        } else {
            // Path columns return here, so nothing is planted on them.
            if (path) {
                b.set(x, 70, z, Math.abs(r1 - 31.0) < 0.6 ? KM.GLOW : KM.FLOOR);
                return;
            }
            b.set(x, 70, z, KM.id(SPECIES[sec][2]));
        }
        // central tree
        if (r1 <= 1.6) col(b, x, z, 71, 89, KM.LOG);
        // The central tree has a trunk of radius 1.6 from Y71 to Y89. Its crown is centred at Y92,
        // reaching 6 up and down at the axis (Y86..Y98) and thinning out to radius 10.
        if (r1 <= 10.0) {
            int h = (int) Math.round(6.0 * Math.sqrt(1.0 - r1 * r1 / 100.0));
            for (int y = 92 - h; y <= 92 + h; y++) {
                // KM.h3 hashes the block position, mixing a few shroom blocks and blossom into the
                // leaves.
                double l = KM.h3(x, y, z, 103L);
                b.set(x, y, z, l < 0.04 ? KM.SHROOM : l < 0.4 ? KM.BLOOM : KM.LEAF);
            }
        }
        // Past this point, only columns beyond radius 11 get markers, lamps, trees and cover.
        if (r1 < 11.0) return;
        // one marker per sector
        if (Math.abs(r1 - 27.0) < 0.71
                && Math.abs(ang / 0.7853981633974483 - Math.floor(ang / 0.7853981633974483) - 0.5) < 0.02) {
            // Each sector gets one marker, at radius 27 on its middle bearing.
            b.set(x, 71, z, KM.RIB);
            b.set(x, 72, z, KM.RELIC);
            return;
        }
        // lamp posts along the outer path
        if (Math.abs(r1 - 34.0) < 0.71 && Math.floorMod((int) Math.floor(ang * 34.0), 14) == 0) {
            // floor(ang·34) is close to arc length in blocks at radius 34, so a lamp post stands
            // about every 14 blocks along the outer path.
            col(b, x, z, 71, 72, KM.RIB);
            b.set(x, 73, z, KM.LIGHT);
            return;
        }
        // trees scattered on an 8-block grid, kept off the paths and side domes
        for (int gp = Math.floorDiv(p - 4, 8); gp <= Math.floorDiv(p + 4, 8); gp++) {
            // Trees sit on an 8-block grid, at most one per cell, at a hashed offset of 2..6
            // inside the cell. The loops visit every cell overlapping p ± 4 and q ± 4, so a column
            // also draws parts of trees planted in neighbouring cells.
            for (int gq = Math.floorDiv(q - 4, 8); gq <= Math.floorDiv(q + 4, 8); gq++) {
                // A cell holds a tree only when its seed-104 hash is at most 0.6. These hashes are
                // keyed by cell, not column, so all columns agree on where each tree stands and
                // how tall it is.
                if (!(KM.h(gp, gq, 104L) > 0.6)) {
                    int tp = gp * 8 + 2 + (int) (KM.h(gp, gq, 105L) * 5.0);
                    int tq = gq * 8 + 2 + (int) (KM.h(gp, gq, 106L) * 5.0);
                    double tr = Math.hypot(tp, tq - 232);
                    // Trees are kept between radius 14 and 41, at least 5 from the path ring at
                    // 31, 5 from the cross paths, and more than 28 from a side dome centre. They
                    // also avoid the ring way, where the distance from the plan origin lies within
                    // 16 of 200. A tree at radius 20 passes the path test; one at 34 fails it.
                    if (!(tr < 14.0) && !(tr > 41.0) && !(Math.abs(tr - 31.0) < 5.0) && Math.abs(tp) >= 5
                            && Math.abs(tq - 232) >= 5 && !(Math.abs(Math.hypot(tp, tq) - 200.0) < 16.0)
                            && !(Math.hypot(Math.abs(tp) - 44, tq - 266) < 28.0)) {
                        // The species comes from the tree's own sector and the height (3..6) from
                        // a hash. arbTop at the tree's position caps the crown under the dome.
                        int ts = Math.floorMod((int) Math.floor(Math.atan2(tq - 232, tp) / 0.7853981633974483), 8);
                        specimen(b, x, z, p - tp, q - tq, ts, 3 + (int) (KM.h(gp, gq, 107L) * 4.0), arbTop(tp, tq));
                    }
                }
            }
        }
        // Ground cover goes only where Y71 is still air after everything above, subject to the
        // seed-108 hash and staying off the ring way.
        if (b.get(x, 71, z) == KM.AIR && KM.h(x, z, 108L) < 0.14 && ad > 12.5) {
            b.set(x, 71, z, KM.id(UNDER[sec]));
        }
    }

    /** One tree of the given sector's species, shaped by the sector. */
    static void specimen(ChronoBuf b, int x, int z, int dp, int dq, int sec, int height, int top) {
        // dp and dq are offsets from the trunk, and d is the horizontal distance from it.
        double d = Math.hypot(dp, dq);
        short trunk = KM.id(SPECIES[sec][0]);
        short leaf = KM.id(SPECIES[sec][1]);
        // Sector 3 (cactus) is only a trunk of at most 3 blocks, with no crown.
        if (sec == 3) {
            if (d == 0.0) col(b, x, z, 71, 70 + Math.min(3, height - 1), trunk);
            return;
        }
        // cy is the crown centre: two above the tree height, but at least 5 below the dome
        // overhead. For example, height 5 under a dome top of 100 puts it at Y77.
        int cy = Math.min(70 + height + 2, top - 5);
        if (sec == 1) {
            // flat mushroom cap
            if (d <= 3.2) {
                // Sector 1 has a flat mushroom cap of radius 3.2 at cy, its rim turned down one
                // block beyond 2.4.
                b.set(x, cy, z, leaf);
                if (d > 2.4) b.set(x, cy - 1, z, leaf);
            }
        } else if (sec == 7) {
            // cone
            for (int y = 73; y <= cy + 2; y++) {
                // Sector 7 is a cone whose radius shrinks 0.55 per block up to a tip at cy + 2.
                // The axis column gets leaves only above cy, where the trunk ends.
                double rr = (cy + 2.6 - y) * 0.55;
                if (d <= rr && (d > 0.0 || y > cy)) b.set(x, y, z, leaf);
            }
        } else if (d <= 3.1) {
            // The other sectors get an ellipsoid crown of radius 3.1 (9.61 = 3.1²) squashed to
            // 0.8. Sectors 5 and 6 mix in a few shroom blocks by hash.
            int h = (int) Math.round(Math.sqrt(9.610000000000001 - d * d) * 0.8);
            for (int y = cy - h; y <= cy + h; y++) {
                b.set(x, y, z, sec != 5 && sec != 6 || !(KM.h3(x, y, z, 109L) < 0.08) ? leaf : KM.SHROOM);
            }
        }
        // The trunk is drawn last, from Y71 to cy − 1, over any crown blocks on the axis.
        if (d == 0.0) col(b, x, z, 71, cy - 1, trunk);
    }

    /** The east side dome: planting rows every 4 blocks with a water channel down the middle. */
    static void growHouse(ChronoBuf b, int x, int z, int hp, int hq, int top) {
        // hp and hq are offsets from the east dome centre. Rows repeat every 4 blocks of hp with
        // row 0 as a walkway, and the channel along hq = 0 takes precedence over both.
        int row = Math.floorMod(hp, 4);
        if (hq == 0) {
            b.set(x, 70, z, KM.WATER);
            b.set(x, 69, z, KM.FDARK);
        } else if (row == 0) {
            b.set(x, 70, z, Math.floorMod(hq, 3) == 0 ? KM.GLOW : KM.FLOOR);
        } else {
            b.set(x, 70, z, KM.MOSS);
            // Each 4-block strip grows one kind, cycling through five by floorDiv(hp, 4) mod 5;
            // kind 4 picks flowers by hq. Row 2 is always planted, and rows 1 and 3 follow the
            // seed-111 hash.
            int kind = Math.floorMod(Math.floorDiv(hp, 4), 5);
            if (row == 2 || KM.h(x, z, 111L) < 0.6) {
                b.set(x, 71, z,
                        kind == 0 ? KM.BERRY
                        : kind == 1 ? KM.AZALEA
                        : kind == 2 ? KM.TORCHFLOWER
                        : kind == 3 ? KM.FERN : KM.FLOWERS[Math.floorMod(hq, KM.FLOWERS.length)]);
            }
            // On row 2, where hq mod 6 = 3, a light at Y77 hangs on a chain from the dome. Domes
            // no higher than Y79 get none.
            if (row == 2 && Math.floorMod(hq, 6) == 3 && top > 79) {
                b.set(x, 77, z, KM.LIGHT);
                col(b, x, z, 78, top - 1, KM.CHAIN);
            }
        }
    }

    /** The west side dome: a pond around a small tree, a ring path and a planted border. */
    static void waterGarden(ChronoBuf b, int x, int z, int hp, int hq, double r2) {
        // The garden is built in rings about the west dome centre: a moss island with a trunk from
        // Y71 to Y75 inside 3.4, the pond out to 13, and a path out to 15.5 with a glow ring at
        // 14.2. A planted border lies beyond.
        if (r2 < 3.4) {
            b.set(x, 70, z, KM.MOSS);
            if (hp == 0 && hq == 0) col(b, x, z, 71, 75, KM.LOG);
        } else if (r2 < 13.0) {
            b.set(x, 70, z, KM.WATER);
            b.set(x, 69, z, KM.h(x, z, 121L) < 0.1 ? KM.PICKLE : KM.WATER);
            b.set(x, 68, z, KM.FDARK);
            if (KM.h(x, z, 122L) < 0.12) b.set(x, 71, z, KM.LILY);
        } else if (r2 < 15.5) {
            b.set(x, 70, z, Math.abs(r2 - 14.2) < 0.6 ? KM.GLOW : KM.FLOOR);
        } else {
            b.set(x, 70, z, KM.MOSS);
            // g and f give the position within each 45-degree sector. Bench slabs sit at radius 17
            // across its middle, lamp posts at radius 20 at its start, and hashed flowers
            // elsewhere.
            double g = Math.atan2(hq, hp) / 0.7853981633974483;
            double f = g - Math.floor(g);
            if (r2 >= 17.0 && r2 < 18.0 && f > 0.3 && f < 0.7) {
                b.set(x, 71, z, KM.SLAB);
            } else if (r2 >= 19.5 && r2 < 20.5 && f < 0.08) {
                col(b, x, z, 71, 72, KM.RIB);
                b.set(x, 73, z, KM.LIGHT);
            } else if (KM.h(x, z, 123L) < 0.12) {
                b.set(x, 71, z, KM.FLOWERS[(x + z) & 3]);
            }
        }
        // the tree's crown
        if (r2 <= 5.0) {
            // The crown has radius 5, centred at Y77 and 0.6 of a sphere tall, so it spans
            // Y74..Y80 at the axis. Below Y76 the axis stays trunk.
            int h = (int) Math.round(Math.sqrt(25.0 - r2 * r2) * 0.6);
            for (int y = 77 - h; y <= 77 + h; y++) {
                if (hp != 0 || hq != 0 || y > 75) {
                    b.set(x, y, z, KM.h3(x, y, z, 124L) < 0.06 ? KM.SHROOM : KM.LEAF);
                }
            }
        }
    }

    /**
     * The two-storey living block: a central stair hall, a corridor through the middle and
     * furnished rooms on both floors either side of it.
     */
    static void habitat(ChronoBuf b, int x, int z, int p, int q, int k) {
        // The block spans |p| <= 24 and q 160..184. Its outermost lines are walls, and the rest
        // holds two storeys: ground Y71–Y75, floor Y76, upper Y77–Y81, and a roof plate at Y82.
        if (Math.abs(p) > 24 || q < 160 || q > 184) return;
        int ap = Math.abs(p);
        b.set(x, 70, z, KM.FLOOR);
        if (ap != 24 && q != 160 && q != 184) {
            col(b, x, z, 71, 75, KM.AIR);
            b.set(x, 76, z, KM.FLOOR);
            col(b, x, z, 77, 81, KM.AIR);
            b.set(x, 82, z, KM.PLATE);
            // The corridor runs along p through the middle, at q 172..175.
            boolean corridor = q >= 172 && q <= 175;
            if (ap < 5) {
                // central hall with the stair to the upper floor
                if (p != -3 && p != -2 || q < 177 || q > 182) {
                    // The stair occupies p = −3 and −2 for q 177..182. The test is negated:
                    // columns off the stair only get the glass rail at p = −1 beside it on the
                    // upper floor, and the else arm builds the steps.
                    if (p == -1 && q >= 177 && q <= 182) b.set(x, 77, z, KM.GLASS);
                } else {
                    // j runs 1..6, so the steps climb from Y71 to Y76, the upper floor, with ribs
                    // below and headroom cleared to Y81.
                    int j = q - 176;
                    col(b, x, z, 71, 70 + j - 1, KM.RIB);
                    b.set(x, 70 + j, z, KM.stairs(ConstructPlan.Q_POS[k]));
                    col(b, x, z, 70 + j + 1, 81, KM.AIR);
                }
                // Two points on the hall axis get lights in both the ground-floor ceiling (Y76)
                // and the roof (Y82).
                if (p == 0 && (q == 166 || q == 174)) {
                    b.set(x, 76, z, KM.LIGHT);
                    b.set(x, 82, z, KM.LIGHT);
                }
                if (p == 3 && q == 164) {
                    b.set(x, 71, z, KM.RIB);
                    b.set(x, 72, z, KM.RELIC);
                } else if (p == 3 && (q == 168 || q == 180)) {
                    // 168 and 180 are both multiples of 4, so both plants are POTTED[0].
                    b.set(x, 71, z, KM.POTTED[q % 4]);
                }
                return;
            }
            if (corridor) {
                // Carpet runs down the corridor's middle two rows on both floors, and lights sit
                // every 6 blocks of |p| in both ceilings.
                if (q == 173 || q == 174) {
                    b.set(x, 71, z, KM.CARPET);
                    b.set(x, 77, z, KM.CARPET);
                }
                if (q == 173 && ap % 6 == 0) {
                    b.set(x, 76, z, KM.LIGHT);
                    b.set(x, 82, z, KM.LIGHT);
                }
                return;
            }
            boolean south = q < 172;
            // Rooms lie between partitions at |p| = 5 and 14 and the corridor walls at q = 171 and
            // 176; this branch furnishes their interiors.
            if (ap != 5 && ap != 14 && q != 171 && q != 176) {
                // room furniture, on both floors
                int rp = ap - (ap < 14 ? 6 : 15);
                int wide = ap < 14 ? 8 : 9;
                // rq counts in from the outer wall: q − 161 gives 0..9 in the south rooms (deep
                // 10), and 183 − q gives 0..6 in the north rooms (deep 7).
                int rq = south ? q - 161 : 183 - q;
                int deep = south ? 10 : 7;
                for (int f = 0; f < 2; f++) {
                    int fy = 70 + f * 6;
                    // hr is keyed by room and floor rather than by column, so every column of one
                    // room on one floor sees the same value, and the furniture choices agree.
                    double hr = KM.h(ap < 14 ? 1L : 2L, (south ? 10 : 20) + f * 100 + (p > 0 ? 1000 : 0), 131L);
                    String head = south ? ConstructPlan.Q_NEG[k] : ConstructPlan.Q_POS[k];
                    // Each room gets a bed at rp = 1 (head at rq 0, foot at rq 1) and a barrel, or
                    // a shelf with a pot, in the corner. The far side has a table holding cake, a
                    // candle or a plant by hr, plus a seat slab beside it. An optional shelf and a
                    // middle carpet complete it.
                    if (rp == 1 && rq == 0) {
                        b.set(x, fy + 1, z, KM.bed(head, true));
                    } else if (rp == 1 && rq == 1) {
                        b.set(x, fy + 1, z, KM.bed(head, false));
                    } else if (rp == 0 && rq == 0) {
                        b.set(x, fy + 1, z, hr < 0.5 ? KM.BARREL : KM.SHELF);
                        if (hr >= 0.5) b.set(x, fy + 2, z, KM.POT);
                    } else if (rp == wide - 1 && rq <= 1) {
                        b.set(x, fy + 1, z, KM.SLAB_TOP);
                        if (rq == 0) {
                            b.set(x, fy + 2, z,
                                    hr < 0.3 ? KM.CAKE : hr < 0.7 ? KM.CANDLE : KM.POTTED[(int) (hr * 40.0) % 4]);
                        }
                    } else if (rp == wide - 2 && rq == 1) {
                        b.set(x, fy + 1, z, KM.SLAB);
                    } else if (rp == wide - 1 && rq == deep - 2 && hr > 0.4) {
                        col(b, x, z, fy + 1, fy + 2, KM.SHELF);
                    } else if (rp >= 2 && rp <= wide - 3 && rq >= 3 && rq <= deep - 3) {
                        b.set(x, fy + 1, z, hr < 0.5 ? KM.CARPET : KM.CARPET_W);
                    }
                    // A ceiling light sits at the room's middle at fy + 6: Y76 for the ground
                    // floor, Y82 for the upper.
                    if (rp == wide / 2 && rq == deep / 2) b.set(x, fy + 6, z, KM.LIGHT);
                }
                return;
            }
            // partitions, with doorways onto the corridor
            boolean doorway = (q == 171 || q == 176) && (ap == 10 || ap == 19);
            for (int f = 0; f < 2; f++) {
                col(b, x, z, 70 + f * 6 + 1, 70 + f * 6 + 5, KM.PLATE);
                if (doorway) col(b, x, z, 70 + f * 6 + 1, 70 + f * 6 + 2, KM.AIR);
            }
            return;
        }
        // outer walls with windows on both floors
        int along = ap == 24 ? q : p;
        int m = Math.floorMod(along, 8);
        for (int y = 71; y <= 82; y++) {
            boolean win = (y >= 72 && y <= 74 || y >= 78 && y <= 80) && m >= 3 && m <= 5;
            b.set(x, y, z,
                    m == 0 ? KM.RIB
                    : y == 82 ? m == 4 ? KM.LIGHT : KM.PLATE : win ? KM.GLASS : y == 76 ? KM.PANEL : KM.PLATE);
        }
        b.set(x, 83, z, KM.RIB);
        // Doors 5 wide open to Y74 under a light, at both ends on p = 0.
        if (ap <= 2 && q == 160 || ap <= 2 && q == 184) {
            col(b, x, z, 71, 74, KM.AIR);
            b.set(x, 75, z, KM.LIGHT);
        }
    }

    // ---- the heart ----

    /** The heart: an entry room, the core hall, the hangar, and the stepped roof with its
     *  dome and spire over the core. */
    static void heart(ChronoBuf b, int x, int z, int p, int q, int k) {
        int ap = Math.abs(p);
        // entry room
        int s = box(b, x, z, p, q, -24, 24, 160, 186, 79, KM.FLOOR, 73, 77);
        if (s == 1 && ap <= 3 && q == 160) {
            col(b, x, z, 71, 75, KM.AIR);
            b.set(x, 76, z, KM.LIGHT);
        } else if (s == 2) {
            // Inside stand a console row along q = 185, benches at |p| = 22 broken every third q,
            // a pedestal at (0, 172) with a core block under glass, and a glow ring of radius 6
            // around it.
            if (ap >= 8 && ap <= 20 && q == 185) {
                b.set(x, 71, z, KM.FDARK);
                col(b, x, z, 72, 74, ap % 2 == 0 ? KM.CONDUIT : KM.PANEL);
            } else if (ap == 22 && q >= 164 && q <= 180 && q % 3 != 0) {
                b.set(x, 71, z, KM.SLAB);
            } else if (Math.hypot(p, q - 172) < 1.6) {
                b.set(x, 71, z, KM.RIB);
                if (p == 0 && q == 172) {
                    b.set(x, 72, z, KM.CORE);
                    b.set(x, 73, z, KM.GLASS);
                }
            } else if (Math.abs(Math.hypot(p, q - 172) - 6.0) < 0.6) {
                b.set(x, 70, z, KM.GLOW);
            }
        }
        // passages between the rooms
        if (ap <= 6 && q >= 186 && q <= 189 || ap <= 6 && q >= 211 && q <= 214) {
            // Passages 13 wide join the rooms at q 186..189, open to Y76, and at q 211..214, open
            // to Y75.
            col(b, x, z, 71, q < 200 ? 76 : 75, KM.AIR);
            b.set(x, 70, z, ap == 6 ? KM.GLOW : KM.FLOOR);
        }
        // The hangar box is built before the core hall, so at their shared wall q = 262 the core
        // hall's wall, with its 9-wide door, is what remains.
        s = box(b, x, z, p, q, -42, 42, 262, 300, 87, KM.FDARK, 74, 82);
        if (s != 0) hangar(b, x, z, p, q, k, s);
        // The core hall spans q 214..262, with its ceiling plate at Y108 and windows from Y78 to
        // Y100.
        s = box(b, x, z, p, q, -42, 42, 214, 262, 107, KM.FLOOR, 78, 100);
        if (s == 1) {
            if (ap <= 4 && q == 262 || ap <= 6 && q == 214) {
                col(b, x, z, 71, 76, KM.AIR);
                b.set(x, 77, z, KM.LIGHT);
            }
        } else if (s == 2) {
            coreHall(b, x, z, p, q, k);
        }
        // stepped roof over the core
        double rc = Math.hypot(p, q - 238);
        // A stepped roof sits over the core at (0, 238). The first tier, Y109..Y111, reaches
        // radius 20.5, and the second, Y112..Y115, sits inside 14.5. Each has a rib edge and a lit
        // top course, and grates ring the first tier on a diagonal 4-grid.
        if (rc < 20.5) {
            int roof = 108;
            col(b, x, z, roof + 1, roof + 3, rc > 19.4 ? KM.RIB : KM.PLATE);
            b.set(x, roof + 3, z,
                    rc > 19.4 ? KM.LIGHT : rc > 14.5 && Math.floorMod(p + q, 4) == 0 ? KM.GRATE : KM.PLATE);
            if (rc < 14.5) {
                col(b, x, z, roof + 4, roof + 7, rc > 13.4 ? KM.RIB : KM.PLATE);
                b.set(x, roof + 7, z, rc > 13.4 ? KM.LIGHT : KM.PLATE);
            }
            if (rc < 9.5) {
                // Inside radius 9.5 (90.25 = 9.5²), a dome squashed to 0.8 rises from Y116. At the
                // axis round(7.6) = 8, so the top is Y124. A core column fills the dome within
                // radius 3.5.
                int top = roof + 8 + (int) Math.round(Math.sqrt(90.25 - rc * rc) * 0.8);
                double o = Math.min(9.5, rc + 1.0);
                int lo = Math.min(top, roof + 9 + (int) Math.round(Math.sqrt(90.25 - o * o) * 0.8));
                double an = Math.atan2(q - 238, p) / (Math.PI / 4);
                shell(b, x, z, Math.max(roof + 8, lo), top, Math.abs(an - Math.round(an)) < 0.07);
                if (rc < 3.5) col(b, x, z, roof + 8, top - 1, KM.CORE);
            }
            // spire
            if (rc < 1.3) {
                // The spire rises from Y124 to Y188 within radius 1.3. It is lit where (y − 70) is
                // a multiple of 8 and capped with core blocks at Y187–Y188.
                for (int y = roof + 16; y <= 188; y++) {
                    b.set(x, y, z, y >= 187 ? KM.CORE : (y - 70) % 8 == 0 ? KM.LIGHT : KM.RIB);
                }
            }
        }
    }

    /** The core hall: a sunken pit around the core column, a raised walkway ring with bridges
     *  and wall walks, a stair up to it, and consoles. */
    static void coreHall(ChronoBuf b, int x, int z, int p, int q, int k) {
        int ap = Math.abs(p);
        // dq and rc locate the column relative to the core axis at (0, 238); roof is the box's
        // ceiling level.
        int dq = q - 238;
        int roof = 108;
        double rc = Math.hypot(p, dq);
        // The pit, radius 16, sinks to a dark floor at Y57. Its outer ring (15..16) is a panel
        // wall from Y58 to Y69, lit at Y58, Y62 and Y66, with a rib lip at Y70. Inside the ring
        // the floor is removed.
        if (rc < 16.0) {
            // the pit
            b.set(x, 57, z, KM.FDARK);
            if (rc >= 15.0) {
                for (int y = 58; y <= 69; y++) {
                    b.set(x, y, z, (y - 70) % 4 == 0 ? KM.LIGHT : KM.PANEL);
                }
                b.set(x, 70, z, KM.RIB);
            } else {
                col(b, x, z, 58, 70, KM.AIR);
            }
            // In the pit, the core column fills Y58..Y107 within radius 3.5, with a rib at Y108. A
            // glass tube at radius 5..6 rises the full height. At 6..8.5, markers repeat every 10
            // blocks from Y66, alternating light and rib by quarter-radian sectors.
            if (rc < 3.5) {
                col(b, x, z, 58, roof - 1, KM.CORE);
                b.set(x, roof, z, KM.RIB);
            } else if (rc >= 5.0 && rc < 6.0) {
                col(b, x, z, 58, roof - 1, KM.GLASS);
            } else if (rc >= 6.0 && rc < 8.5) {
                boolean lit = Math.floorMod((int) Math.floor(Math.atan2(dq, p) * 4.0), 2) == 0;
                for (int y = 66; y <= roof - 1; y += 10) {
                    b.set(x, y, z, lit ? KM.LIGHT : KM.RIB);
                }
            }
        } else if (rc < 17.0) {
            b.set(x, 71, z, KM.GLASS);   // pit rail
        } else if (Math.abs(rc - 19.0) < 0.6 || Math.abs(rc - 30.0) < 0.6 || ap == 34 && q > 218 && q < 258) {
            b.set(x, 70, z, KM.GLOW);
        }
        // Four conduit pillars at (±9, 238 ± 9) run from the pit floor to the ceiling.
        if (ap == 9 && Math.abs(dq) == 9) col(b, x, z, 58, roof - 1, KM.CONDUIT);
        // walkway ring, bridges and wall walks at Y82
        boolean bridge = (ap <= 1 || Math.abs(dq) <= 1) && rc >= 9.0;
        boolean wallWalk = ap >= 38 || q <= 217 || q >= 259;
        if (rc >= 9.0 && rc < 13.0 || bridge || wallWalk) {
            b.set(x, 82, z, KM.GRATE);
            // Glass rails at Y83 mark the open edges: the ring's outer edge away from the bridges,
            // the inner edge of the wall walks, and the bridge sides between the ring and the
            // walls.
            boolean edge = rc >= 12.0 && rc < 13.0 && !bridge
                    || wallWalk && !bridge && (ap == 38 && q > 217 && q < 259 || (q == 217 || q == 259) && ap < 38)
                    || bridge && !wallWalk && rc >= 13.0 && (ap == 1 && Math.abs(dq) > 1 || Math.abs(dq) == 1 && ap > 1);
            if (edge) b.set(x, 83, z, KM.GLASS);
            // Lights hang at Y81 under the ring's inner edge, where p + q is a multiple of 3.
            if (rc >= 9.0 && rc < 10.0 && Math.floorMod(p + q, 3) == 0) b.set(x, 81, z, KM.LIGHT);
        }
        // stair up to the wall walk
        if (p != 39 && p != 40 || q < 222 || q > 233) {
            if (p == 38 && q >= 222 && q <= 232) b.set(x, 83, z, KM.GLASS);
        } else {
            // The stair at p 39–40 climbs with j = q − 221, from Y71 at q = 222 to Y82 at q = 233,
            // meeting the walkway. Beside it, p = 38 gets a glass rail.
            int j = q - 221;
            col(b, x, z, 71, 70 + j - 1, KM.RIB);
            b.set(x, 70 + j, z, KM.stairs(ConstructPlan.Q_POS[k]));
            col(b, x, z, 70 + j + 1, 85, KM.AIR);
        }
        // Wall niches stand at |p| = 41 for q 238..256, three on and three off. Each is a dark
        // column with a core block at Y74 and a light at Y77.
        if (ap == 41 && q >= 238 && q <= 256 && Math.floorMod(q, 6) < 3) {
            col(b, x, z, 71, 76, KM.FDARK);
            b.set(x, 74, z, KM.CORE);
            b.set(x, 77, z, KM.LIGHT);
        }
        // consoles on the south side
        if (rc >= 24.0 && rc < 25.5 && dq < -8 && ap > 3) {
            // Consoles stand on an arc of radius 24..25.5 south of the pit (dq < −8), with
            // conduits on every third p. Stool slabs sit at radius 27 where p mod 5 = 2.
            b.set(x, 71, z, KM.PANEL);
            if (Math.floorMod(p, 3) == 0) b.set(x, 72, z, KM.CONDUIT);
        } else if (rc >= 27.0 && rc < 28.0 && dq < -8 && Math.floorMod(p, 5) == 2) {
            b.set(x, 71, z, KM.SLAB);
        }
        // A chest at (−40, 216) faces by k.
        if (p == -40 && q == 216) b.chest(x, 71, z, ConstructPlan.Q_POS[k]);
    }

    /** The hangar: a wide door in the north wall and two ellipsoid craft on landing pads. */
    static void hangar(ChronoBuf b, int x, int z, int p, int q, int k, int s) {
        int ap = Math.abs(p);
        // Wall columns get only the door: 37 wide (|p| <= 18) in the north wall at q = 300, open
        // to Y83 and framed by light columns at |p| = 19.
        if (s == 1) {
            if (q == 300 && ap <= 18) {
                col(b, x, z, 71, 83, KM.AIR);
                b.set(x, 70, z, KM.GLOW);
            } else if (q == 300 && ap == 19) {
                col(b, x, z, 71, 84, KM.LIGHT);
            }
            return;
        }
        // Folding p into |p| − 20 places one craft on each side at p = ±20, both centred on q =
        // 280. A glow ring of radius 12 circles each pad.
        int dp = ap - 20;
        int dq = q - 280;
        double pad = Math.hypot(dp, dq);
        if (Math.abs(pad - 12.0) < 0.6) b.set(x, 70, z, KM.GLOW);
        // craft hull
        for (int y = 72; y <= 78; y++) {
            double dy = y - 75;
            // The hull is an ellipsoid centred at Y75 with semi-axes of 4.5 across (20.25 = 4.5²),
            // about 2.7 high (7.3) and 8.5 long (72.25 = 8.5²). Cells with val <= 0.5 are hollow;
            // the rest form the skin.
            double val = dp * dp / 20.25 + dy * dy / 7.3 + dq * dq / 72.25;
            if (val <= 1.0) {
                // Skin material: the +q end past 7.2 is lit and the −q end is a core block. Glass
                // covers the upper half toward +q, a rib belt runs at Y75 beyond |dp| 3, and plate
                // fills the rest.
                short m = val <= 0.5 ? KM.AIR
                        : dq > 7.2 ? KM.LIGHT
                        : dq < -7.2 ? KM.CORE
                        : dq > 2 && dy > 0.5 ? KM.GLASS : dy == 0.0 && Math.abs(dp) > 3 ? KM.RIB : KM.PLATE;
                b.set(x, y, z, m);
            }
        }
        // landing struts
        if (Math.abs(dp) == 3 && Math.abs(dq) == 5) col(b, x, z, 71, 72, KM.RIB);
        // Four struts per craft, at dp ±3 and dq ±5, stand at Y71–Y72. Along the side walls (|p|
        // >= 37), barrels stack by hash.
        if (ap >= 37 && q >= 266 && q <= 296 && KM.h(x, z, 141L) < 0.35) {
            col(b, x, z, 71, 71 + (int) (KM.h(x, z, 142L) * 3.0), KM.BARREL);
        }
        // Two pillars of radius 2.6 stand at (±9, 266.5): plate with a conduit band at Y74.
        if (Math.hypot(ap - 9, q - 266.5) <= 2.6) {
            for (int y = 71; y <= 77; y++) {
                b.set(x, y, z, y == 74 ? KM.CONDUIT : KM.PLATE);
            }
        }
        // A floor light sits at (0, 298), just inside the door, and a chest at (40, 264) faces by
        // k.
        if (p == 0 && q == 298) b.set(x, 70, z, KM.LIGHT);
        if (p == 40 && q == 264) b.chest(x, 71, z, ConstructPlan.P_NEG[k]);
    }
}
