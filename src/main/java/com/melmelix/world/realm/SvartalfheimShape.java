package com.melmelix.world.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Block-code shape of the Svartalfheim realm: terrain, scattered rock forms and the wrecked ship.
 * Coordinates are world blocks.
 */
public final class SvartalfheimShape {

    private SvartalfheimShape() {}

    // Block codes returned by at().
    public static final byte NONE = 0, AIR = 1, TUFF = 2, BASALT = 3, BLACKSTONE = 4, DEEPSLATE = 5,
            COBBLED_DEEPSLATE = 6, COARSE_DIRT = 7, GRAVEL = 8, SOUL_SOIL = 9,
            DEAD_BUSH = 10, SMOOTH_BASALT = 11, POLISHED_BLACKSTONE = 12, PB_BRICKS = 13,
            CRACKED_PB_BRICKS = 14, DEEPSLATE_TILES = 15, CRACKED_DEEPSLATE_TILES = 16,
            CHISELED_DEEPSLATE = 17, POLISHED_DEEPSLATE = 18, DEEPSLATE_BRICKS = 19,
            IRON_BARS = 20, CHAIN = 21, OCHRE_FROGLIGHT = 22, SHROOMLIGHT = 23,
            RUNE = 24, LECTERN = 25, POLISHED_BASALT = 26;
    public static final int CODES = 27;

    public static final int MIN_Y = 40;      // lowest generated y
    public  static final int MAX_Y = 224;    // highest generated y
    public static final int F = 64;          // base ground level and deck floor height

    // Ship placement: centre-line x, stern world z, and length along ship-frame u (u grows toward -z).
    public static final int XC = -22;
    public static final int Z_STERN = -66;            // world z of ship-frame u = 0
    public static final int LEN = 106;                // hull length in u
    public static final int U_CORRIDOR = 22;          // u where each interior section begins
    public static final int U_HALL = 38;
    public static final int U_BULKHEAD = 70;
    public static final int U_SANCTUM = 73;
    public static final int U_BACK = 94;
    public static final int LX = -22, LZ = -150; // centre of the sanctum rune circle
    public static final int LANDING_X = 52, LANDING_Z = -4; // start of the path to the ship
    /** The dungeon bounding box in world coords: {x0, y0, z0, x1, y1, z1}. */
    public static int[] dungeonBox() {
        return new int[]{-47, 44, -174, 3, 126, -60};
    }

    // Ship roll and hull profile dimensions; path endpoints; mountain ring centre and realm radius.
    private static final double ROLL = Math.toRadians(12.0);
    private static final double CR = Math.cos(ROLL), SR = Math.sin(ROLL);
    private static final double W0 = 19.0, HT0 = 34.0, HB0 = 13.0, SHELL = 3.0;
    private static final double PX0 = 52.5, PZ0 = -3.5;
    private static final double PX1 = -21.5, PZ1 = -62.5;
    private static final double MCX = -10.0, MCZ = -60.0, FAR = 600.0;

    /** Guard spawn points (x,y,z), in mirrored pairs. */
    public static final double[][] GUARDS = {
        {-25.5, 65, -67.5},  {-17.5, 65, -67.5},
        {-25.5, 65, -111.5}, {-17.5, 65, -111.5},
        {-25.5, 65, -127.5}, {-17.5, 65, -127.5},
        {-27.5, 65, -143.5}, {-15.5, 65, -143.5},
        {-28.5, 65, -152.5}, {-14.5, 65, -152.5}};

    /** Facing yaw in degrees for each {@link #GUARDS} entry. */
    public static final float[] GUARD_YAWS = {
        10f, -10f,
        0f, 0f, 0f, 0f,
        15f, -15f, 30f, -30f};

    /** Per-thread cache of the last built column. */
    private static final class Col { long key = Long.MIN_VALUE; final byte[] codes = new byte[MAX_Y - MIN_Y + 1]; int top; }
    private static final ThreadLocal<Col> COL = ThreadLocal.withInitial(Col::new);

    public static byte at(int x, int y, int z) {
        // Anything outside the generated band reads NONE without building a column.
        if (y < MIN_Y || y > MAX_Y) return NONE;
        Col c = column(x, z);
        // Cells above the column's highest written block are treated as empty even if the array
        // still holds older codes. Both at() and build() depend on c.top being exact.
        return y > c.top ? NONE : c.codes[y - MIN_Y];
    }

    /** Terrain height of the column, without rock forms or the ship. */
    public static int groundAt(int x, int z) {
        // Uses a throwaway flag array, so this gives the raw terrain height only, without rock
        // forms or the ship, and leaves the cached column alone.
        return ground(x, z, new boolean[1]);
    }

    private static Col column(int x, int z) {
        // Masking z keeps a negative z from sign-extending over the x half. For example, x = 1, z
        // = -1 gives 0x00000001FFFFFFFF.
        long k = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        Col c = COL.get();
        // Packs x into the high 32 bits and z into the low 32, so every (x, z) pair gets its own
        // key. The initial key Long.MIN_VALUE is x = Integer.MIN_VALUE, z = 0, so that one column
        // is never built on its first lookup.
        if (c.key != k) { build(c, x, z); c.key = k; }
        return c;
    }

    // ── Terrain ──

    private static double smooth(double e0, double e1, double v) {
        // Clamped Hermite step. When e0 > e1 (for example smooth(34, 18, ld)) it falls from 1 to 0
        // as v rises, which the berm and hull fades use. Equal edges divide by zero.
        double t = Math.max(0, Math.min(1, (v - e0) / (e1 - e0)));
        return t * t * (3 - 2 * t);
    }

    /** Distance to the path segment from the landing point to the ship. */
    private static double pathDist(double px, double pz) {
        // dx and dz are the fixed offset PX1 - PX0, PZ1 - PZ0 (−74, −59), so l2 is never zero.
        // Keep them in step with the path endpoints.
        double best = Double.MAX_VALUE, dx = -74, dz = -59, l2 = dx*dx + dz*dz;
        // Projection parameter clamped to [0, 1], so points past either end measure to the nearest
        // endpoint.
        double t = Math.max(0, Math.min(1, ((px-PX0)*dx + (pz-PZ0)*dz) / l2));
        best = Math.min(best, Math.hypot(px - PX0 - dx*t, pz - PZ0 - dz*t));
        return best;
    }

    /** Distance to the cleared areas: the path, the landing point and the ship's footprint. */
    private static double clearDist(double px, double pz) {
        // The path counts as clear within 3.5 blocks and the landing within 10. Negative distances
        // are clamped to 0 below.
        double d = Math.min(pathDist(px, pz) - 3.5, Math.hypot(px - PX0, pz - PZ0) - 10.0);
        double u = Z_STERN - pz + 0.5;          // ship-frame coordinate along the hull
        // Hull slab along u from −4 to LEN and up to 26 blocks either side of the centre line. The
        // +0.5 offsets sample block centres.
        double du = u < -4 ? -4 - u : u > LEN ? u - LEN : 0, dx = Math.max(0, Math.abs(px - XC - 0.5) - 26);
        d = Math.min(d, Math.hypot(du, dx));
        return Math.max(0, d);
    }
    /** 0 in the cleared areas, 1 in remote wild terrain. */
    private static double wild(double px, double pz) {
        return smooth(0, 30, clearDist(px, pz));
    }
    /** Envelope of the mountain ring around the realm centre: 1 on the band, 0 inside and outside it. */
    private static double ring(double px, double pz) {
        // Noise wobbles the radius by ±45, so the band edges are irregular rather than circular.
        double r = Math.hypot(px - MCX, pz - MCZ) + (RealmNoise.value(px, pz, 120, 512) - 0.5) * 90;
        // Rises over radius 230–290 and falls over 360–450. The ring is full strength roughly
        // between 290 and 360 from (MCX, MCZ).
        return smooth(FAR - 370, FAR - 310, r) * (1 - smooth(FAR - 240, FAR - 150, r));
    }

    private static int ground(int x, int z, boolean[] rocky) {
        double px = x + 0.5, pz = z + 0.5;
        // Natural ground varies about ±7 around F − 1.
        double r0 = Math.hypot(px, pz), nat = F - 1 + (RealmNoise.fbm(x, z, 110, 3, 501) - 0.5) * 14;
        // Past FAR only noisy flat ground is produced, with no ridges, outcrops, berm or ring.
        // build() also skips rock forms and the ship there.
        if (r0 > FAR) { rocky[0] = false; return (int) Math.round(nat); }
        double rg = RealmNoise.ridge(x * .7 + z * .3, z - x * .2, 60, 502);
        nat += rg * rg * rg * 5; // broad ridge shoulders
        // w blends from flat F in cleared areas (w = 0) to full natural relief (w = 1).
        double w = wild(px, pz), h = F + (nat - F) * w;
        boolean rock = false;
        // Rocky outcrops in the wild, faded out near the cleared areas.
        double o = RealmNoise.fbm(x, z, 38, 3, 503);
        // Outcrops need both strong noise and mostly wild terrain. For example, o = 0.8, jag = 0.5
        // and w = 1 adds 0.5 × 17 = 8.5 blocks.
        if (o > 0.60 && w > 0.5) {
            double jag = RealmNoise.value(x, z, 4, 504) * .6 + RealmNoise.hash(x >> 1, z >> 1, 505) * .4;
            double add = ((o - .6) / .4) * (8 + 18*jag) * smooth(.5, 1, w);
            // Only a noticeable outcrop turns the surface to rocky materials.
            if (add > 1.5) rock = true;
            h += add;
        }
        // Raised berm flanking the ship's length.
        double u = Z_STERN - pz + 0.5;
        // Berm lies beside the hull between u = 6 and LEN + 6. It is full height between 18 and 34
        // blocks from the centre line and fades at the ends.
        if (u > 6 && u < LEN + 6) {
            double ld = Math.abs(px - XC - 0.5);
            double berm = smooth(34, 18, ld) * smooth(6, 16, u) * smooth(112, 102, u);
            // Uses max rather than addition, so the berm raises low ground without stacking onto
            // outcrops.
            h = Math.max(h, F + berm * (6 + RealmNoise.value(x, z, 7, 506) * 4));
        }
        // Mountain ring: ridged peaks with gaps.
        double env = ring(px, pz);
        if (env > 0) {
            double r1 = RealmNoise.ridge(x, z, 70, 507);
            double r2 = RealmNoise.ridge(x * .8 + z * .6, z * .8 - x * .6, 28, 508);
            double peaks = Math.pow(r1, 2.2) * 125 + r2 * r2 * 40;
            double gap = .10 + .9 * smooth(.3, .6, RealmNoise.value(x, z, 140, 509));
            double jag = RealmNoise.hash(Math.floorDiv(x, 3), Math.floorDiv(z, 3), 510) * 7
                    + RealmNoise.value(x, z, 6, 511) * 6;
            // env scales both the base lift of 12 and the jagged detail, so everything vanishes
            // off the band.
            double m = env * (12 + gap*peaks) + env * jag;
            // Terracing: floor to a multiple of 3 plus a compressed remainder. For example, m = 10
            // becomes 9 + 1 × 0.3 = 9.3.
            m = Math.floor(m / 3) * 3 + (m % 3) * 0.3; // terrace into 3-block steps
            if (m > 6) rock = true;
            h += m;
        }
        rocky[0] = rock;
        // Capped at MAX_Y − 2 so build() can still write the block at h + 1 (a dead bush) inside
        // the array.
        return (int) Math.min(MAX_Y - 2, Math.round(h));
    }

    // ── Rock forms ──

    /** A placed rock form: a curved tilted slab, or a tapered spar when {@code spar} is set. */
    private static final class Obj {
        /**
         * Slab frame: e1 is the length axis (half-extent a), e2 the width axis (half-extent b), e3
         * the normal (half-thickness t, bent by k·s2²). A spar runs along e1 for len × cut from
         * its base centre. A cut below 1 truncates it.
         */
        boolean spar, plain; double cx,cy,cz,e1x,e1y,e1z,e2x,e2y,e2z,e3x,e3y,e3z,a,b,t,k,len,r0,cut=1;
        int x0,x1,z0,z1,y0,y1; long seed;
        boolean coversColumn(int x, int z) { return x >= x0 && x <= x1 && z >= z0 && z <= z1; }
        byte at(int x, int y, int z) {
            double dx = x + .5 - cx, dy = y + .5 - cy, dz = z + .5 - cz;
            double s1 = dx*e1x + dy*e1y + dz*e1z;
            if (spar) {
                if (s1 < 0 || s1 > len*cut) return NONE;
                double px = dx - s1*e1x, py = dy - s1*e1y, pz = dz - s1*e1z;
                // Radius tapers linearly from r0 at the base to 0.45 at the tip.
                double d2 = px*px + py*py + pz*pz, rr = r0*(1 - s1/len) + .45;
                if (d2 > rr*rr) return NONE;
                int band = (int) Math.floor(s1);
                if (band % 7 == 3) return CHISELED_DEEPSLATE; // rib bands
                double n = RealmNoise.hash(band, (long) (Math.atan2(py, px) * 2), seed);
                return n < .6 ? POLISHED_BLACKSTONE : (n < .85 ? BLACKSTONE : POLISHED_BASALT);
            }
            if (Math.abs(s1) > a) return NONE;
            double s2 = dx*e2x + dy*e2y + dz*e2z; if (Math.abs(s2) > b) return NONE;
            double s3 = dx*e3x + dy*e3y + dz*e3z - k*s2*s2; if (Math.abs(s3) > t) return NONE;
            double edge = Math.min(a - Math.abs(s1), b - Math.abs(s2));
            // Edges are eroded randomly within 3 blocks of the rim. The closer to the rim, the
            // likelier a block is removed.
            if (edge < 3 && RealmNoise.hash((long) Math.floor(s1/2), (long) Math.floor(s2/2), seed) < .35 * (3 - edge)) return NONE;
            // Rib bands every 6 blocks, iron-bar fringe along the upper edge.
            double rib = Math.floorMod((int) Math.floor(s1), 6);
            if (rib == 0) return s3 > 0 ? DEEPSLATE_TILES : PB_BRICKS;
            if (edge < 1.2 && Math.abs(s2) > b - 1.2 && Math.floorMod((int) Math.floor(s1), 3) == 1 && s3 > 0)
                return IRON_BARS;
            double n = RealmNoise.hash((long) Math.floor(s1/3), (long) Math.floor(s2/3), seed + 1);
            return n < .55 ? POLISHED_BLACKSTONE : (n < .8 ? BLACKSTONE : (n < .92 ? DEEPSLATE_TILES : CRACKED_DEEPSLATE_TILES));
        }
        /**
         * Axis-aligned box used to limit per-column scans. It is padded by a block (spars by r0 +
         * 1) so no covered block is missed.
         */
        void bounds() {
            if (spar) {
                double ex = e1x*len, ey = e1y*len, ez = e1z*len, pad = r0 + 1;
                x0 = (int) Math.floor(cx + Math.min(0, ex) - pad); x1 = (int) Math.ceil(cx + Math.max(0, ex) + pad);
                z0 = (int) Math.floor(cz + Math.min(0, ez) - pad); z1 = (int) Math.ceil(cz + Math.max(0, ez) + pad);
                y0 = (int) Math.floor(cy + Math.min(0, ey) - pad); y1 = (int) Math.ceil(cy + Math.max(0, ey) + pad);
                return;
            }
            // Worst-case offset along the normal, including the curvature at the slab's widest
            // point.
            double kk = k*b*b + t;
            double rx = Math.abs(e1x)*a + Math.abs(e2x)*b + Math.abs(e3x)*kk + 1;
            double ry = Math.abs(e1y)*a + Math.abs(e2y)*b + Math.abs(e3y)*kk + 1;
            double rz = Math.abs(e1z)*a + Math.abs(e2z)*b + Math.abs(e3z)*kk + 1;
            x0 = (int) Math.floor(cx - rx); x1 = (int) Math.ceil(cx + rx);
            y0 = (int) Math.floor(cy - ry); y1 = (int) Math.ceil(cy + ry);
            z0 = (int) Math.floor(cz - rz); z1 = (int) Math.ceil(cz + rz);
        }
    }

    private static Obj slab(double cx, double cz, double yaw, double tilt, double roll, double a, double b, double k, long seed) {
        boolean[] rk = new boolean[1]; Obj o = new Obj(); o.seed = seed;
        // The slab sits relative to the ground at its centre column. This calls ground(), never
        // build(), so there is no recursion into the column cache.
        double base = ground((int) Math.floor(cx), (int) Math.floor(cz), rk);
        double cy = Math.cos(yaw), sy = Math.sin(yaw), ct = Math.cos(tilt), st = Math.sin(tilt);
        o.e1x = ct*cy; o.e1y = st; o.e1z = ct*sy;
        // Orthogonal frame: horizontal side axis and its normal, rolled about the main axis.
        double[] h = {-sy, 0, cy}, n = cross(o.e1x,o.e1y,o.e1z,h[0],h[1],h[2]);
        double cr = Math.cos(roll), sr = Math.sin(roll);
        o.e2x = h[0]*cr + n[0]*sr; o.e2y = h[1]*cr + n[1]*sr; o.e2z = h[2]*cr + n[2]*sr;
        o.e3x = -h[0]*sr + n[0]*cr; o.e3y = -h[1]*sr + n[1]*cr; o.e3z = -h[2]*sr + n[2]*cr;
        o.a = a; o.b = b; o.t = 1; o.k = k;
        o.cx = cx; o.cz = cz; o.cy = base + a*st*.55 - 2; // sink the slab partly into the ground
        o.bounds(); return o;
    }

    private static Obj spar(double cx, double cz, double yaw, double lean, double len, double r0, long seed) {
        boolean[] rk = new boolean[1]; Obj o = new Obj(); o.spar = true; o.seed = seed; o.cx = cx; o.cz = cz;
        // Spar bases start 4 blocks below the ground so they emerge from the soil.
        o.cy = ground((int) Math.floor(cx), (int) Math.floor(cz), rk) - 4;
        // lean is measured from vertical: lean = 0 points straight up.
        double sl = Math.sin(lean); o.e1x = sl*Math.cos(yaw); o.e1y = Math.cos(lean); o.e1z = sl*Math.sin(yaw);
        o.len = len; o.r0 = r0; o.bounds(); return o;
    }

    private static double[] cross(double px,double py,double pz,double qx,double qy,double qz) {
        return new double[]{py*qz-pz*qy, pz*qx-px*qz, px*qy-py*qx};
    }

    /** Spar with a truncated top; the plain flag makes paint() use plain rock materials. */
    private static Obj spire(double cx, double cz, double yaw, double lean, double len, double r0, long seed) {
        // The seed is negated. Obj.at() still hashes with it, which changes
        // the pattern but not the shape.
        Obj o = spar(cx, cz, yaw, lean, len, r0, seed); o.seed = -seed; o.plain = true;
        o.cut = .62 + RealmNoise.hash(seed, 3, 620) * .20;
        return o;
    }

    // ── Rock forms per 52-block cell, cached per thread ──
    private static final int CELL = 52;
    private static final ThreadLocal<Map<Long, Obj[]>> CELLS = ThreadLocal.withInitial(HashMap::new);

    private static Obj[] cell(int ci, int cj) {
        long key = ((long) ci << 32) ^ (cj & 0xFFFFFFFFL);
        Map<Long, Obj[]> cache = CELLS.get();
        Obj[] got = cache.get(key); if (got != null) return got;
        // Crude bound on per-thread memory. The whole cache is dropped once it passes 4096 cells.
        if (cache.size() > 4096) cache.clear();
        List<Obj> list = new ArrayList<>(3);
        // Integer.MIN_VALUE is a reserved key for the fixed forms near the ship. Ordinary cell
        // indices from floorDiv(x, 52) can never reach it.
        if (ci == Integer.MIN_VALUE) { // fixed set around the ship
            list.addAll(Arrays.asList(nearShip()));
        } else {
        // One candidate point per cell, jittered anywhere inside it.
        double hx = ci * CELL + RealmNoise.hash(ci, cj, 601) * CELL, hz = cj * CELL + RealmNoise.hash(ci, cj, 602) * CELL;
        double rr = Math.hypot(hx, hz); long seed = ci * 7919L + cj * 104729L;
        // Forms are placed only inside radius 560, at least 34 blocks from cleared areas, and off
        // the main mountain band.
        if (rr < 560 && clearDist(hx, hz) > 34 && ring(hx, hz) < .4) {
            double roll = RealmNoise.hash(ci, cj, 603), yaw = RealmNoise.hash(ci, cj, 604) * Math.PI * 2;
            // Roughly 36% of cells get a slab, 20% a lone spar, 30% a spire and the rest nothing.
            if (roll < .36) { // slab, sometimes with a spar
                list.add(slab(hx, hz, yaw, Math.toRadians(20 + RealmNoise.hash(ci,cj,605)*45),
                        (RealmNoise.hash(ci,cj,606)-.5)*1.2, 10 + RealmNoise.hash(ci,cj,607)*12,
                        4 + RealmNoise.hash(ci,cj,608)*5, .04, seed));
                if (RealmNoise.hash(ci,cj,609) < .6) list.add(spar(hx + Math.cos(yaw)*10, hz + Math.sin(yaw)*10,
                        yaw + 1.2, Math.toRadians(25+RealmNoise.hash(ci,cj,610)*25), 22+RealmNoise.hash(ci,cj,611)*18, 1.6, seed + 5));
            } else if (roll < .56) { // lone spar
                list.add(spar(hx, hz, yaw, Math.toRadians(15+RealmNoise.hash(ci,cj,612)*30),
                        28+RealmNoise.hash(ci,cj,613)*26, 1.8+RealmNoise.hash(ci,cj,614)*.8, seed + 7));
            } else if (roll < .86) list.add(spire(hx, hz, yaw, Math.toRadians(4+RealmNoise.hash(ci,cj,615)*14),
                    22+RealmNoise.hash(ci,cj,616)*34, 3.0+RealmNoise.hash(ci,cj,617)*3.5, seed + 9));
        }
        }
        Obj[] out = list.toArray(new Obj[0]); cache.put(key, out); return out;
    }

    /** Fixed rock forms around the ship. */
    private static Obj[] nearShip() {
        // These are built once per thread on first use and then cached under the reserved key.
        return new Obj[] {
            slab(-62, -96, Math.toRadians(95), Math.toRadians(38), .5, 16, 7, .05, 701),
            slab(20, -136, Math.toRadians(70), Math.toRadians(50), -.4, 18, 8, .05, 702),
            slab(-52, -40, Math.toRadians(20), Math.toRadians(28), .3, 12, 6, .04, 703),
            spar(8, -118, Math.toRadians(-60), Math.toRadians(30), 34, 1.8, 704),
            spar(-54, -64, Math.toRadians(200), Math.toRadians(35), 30, 1.6, 705),
            spar(14, -100, Math.toRadians(-20), Math.toRadians(22), 40, 2.0, 706),
            spar(-60, -162, Math.toRadians(160), Math.toRadians(26), 44, 2.2, 707),
            spar(64, -44, Math.toRadians(-40), Math.toRadians(28), 30, 1.6, 708),
            spire(34, 22, .4, Math.toRadians(8), 30, 4.2, 709),
            spire(-58, 30, 2.0, Math.toRadians(12), 40, 5.0, 710)};
    }

    // ── Ship hull profile along u ──
    private static double axisC(double u) { double c = 4.5 - .03 * u; if (u > 80) c -= (u-80)*(u-80)*.012; return c; }
    private static double profW(double u) {
        if (u < 0 || u > LEN) return 0;
        // Quarter-ellipse rounding at the broken stern: the factor is 0.75 at u = 0 and 1 at u =
        // 6.
        double f = u < 6 ? .75 + .25*Math.sqrt(Math.max(0, 1 - Math.pow((6-u)/6, 2))) : 1;
        // Bow taper over the last 18 blocks down to 12% width at u = LEN. profT and profB use
        // gentler factors.
        if (u > LEN - 18) f *= 1 - Math.pow((u - (LEN-18)) / 18, 1.3) * .88; // taper toward u = LEN
        return W0 * f;
    }
    private static double profT(double u) {
        double f = u < 6 ? .75 + .25*Math.sqrt(Math.max(0, 1 - Math.pow((6-u)/6, 2))) : 1;
        if (u > LEN - 18) f *= 1 - Math.pow((u - (LEN-18)) / 18, 1.3) * .55;
        return HT0 * f;
    }
    private static double profB(double u) {
        double f = u < 6 ? .75 + .25*Math.sqrt(Math.max(0, 1 - Math.pow((6-u)/6, 2))) : 1;
        if (u > LEN - 18) f *= 1 - Math.pow((u - (LEN-18)) / 18, 1.3) * .80;
        return HB0 * f;
    }

    /** Hull cross-section inset by d in the ship's own axes (v=beam, w=rise, u=along):
     *  a tapered top above w=0 and an elliptical keel below. */
    private static boolean section(double v, double w, double u, double d) {
        double W = profW(u) - d, T = profT(u) - d, B = profB(u) - d;
        // A negative d (ribs) enlarges the section. An inset that swallows any dimension yields no
        // interior.
        if (W <= 0 || T <= 0 || B <= 0) return false;
        // The top half narrows as w rises, reaching zero width at height T.
        if (w >= 0) return w <= T && Math.abs(v) <= W * Math.pow(1 - w / T, .75);
        return (v/W)*(v/W) + (w/B)*(w/B) <= 1;
    }

    /** Whether the column lies within the ship's footprint. */
    private static boolean shipColumn(int x, int z) {
        int u = Z_STERN - z;
        // The footprint is wider than the hull so the 12° roll, fin and stern fragments are
        // included.
        if (u < -4 || u > LEN + 1 || Math.abs(x - XC) > 31) return false;
        return true;
    }

    /** Ragged opening in the hull near u = 0. */
    private static boolean breach(int x, int y, int z) {
        double u = Z_STERN - z + 0.5;
        if (u < -4 || u > 14 || y <= F) return false;
        double ax = Math.abs(x + .5 - XC - .5), n = RealmNoise.value(y * 1.0, u, 3, 801) * 2.5;
        double half = 7.5 + n - Math.max(0, y - F - 8) * .9, top = F + 11 + RealmNoise.value(x, u, 3, 802) * 3 - ax * .25;
        return ax <= half && y <= top;
    }

    private static byte ship(int x, int y, int z) {
        double u = Z_STERN - z + 0.5; if (u < 0 || u > LEN) return NONE;
        double dx = x + .5 - XC - 0.5, dy = y + .5 - F - axisC(u);
        // Rotates by the roll so the hull is tested in its own frame. axisC sinks the axis toward
        // the bow.
        double v = dx * CR + dy * SR, w = -dx * SR + dy * CR; // ship-local frame through the roll
        int ui = (int) Math.floor(u);
        // Broken-off end at u = 0; only the lower keel reaches past it.
        if (u < 1 + 6 * RealmNoise.value(v * 1.3, w, 4, 810) && (y > F || Math.abs(dx) >= 9)) return NONE;
        boolean ribU = ui >= 12 && Math.floorMod(ui, 7) == 0;
        // Ribs every 7 u (from 12) bulge 0.9 outward.
        boolean outer = section(v, w, u, ribU ? -0.9 : 0);
        if (!outer) {
            // Dorsal fin along the top of the hull.
            double T = profT(u);
            double finH = (8 + 7 * RealmNoise.value(u, 0, 14, 803)) * (u > 8 && u < 96 ? 1 : 0)
                    * (RealmNoise.hash(ui / 9, 0, 804) < .25 ? .3 : 1);
            if (w > T - 2 && w < T + finH && Math.abs(v) <= 1.3 - (w - T) * .06)
                return (int) Math.floor(w) % 5 == 0 ? DEEPSLATE_TILES : POLISHED_BLACKSTONE;
            return NONE;
        }
        boolean inner = section(v, w, u, SHELL);
        boolean interiorRoom = inner && y > F && ui < U_BACK;
        // Breach carves through the shell. Inside only the first 14 u is opened, so interior rooms
        // are kept.
        if (breach(x, y, z) && (!inner || ui < 14)) return AIR;
        // Deck and everything under it inside the hull are solid. Rooms exist only above the deck
        // before U_BACK.
        if (inner && (interiorRoom || y <= F)) {
            if (y < F) return DEEPSLATE;
            if (y == F) return floor(x, z, ui);
            return room(x, y, z, u, ui, v, w);
        }
        // Holes torn in the upper hull.
        if (y > F + 18 && !section(v, w, u, 1) && RealmNoise.fbm(u, Math.atan2(w, v) * 30, 9, 2, 805) > .68
                && ui > 16 && ui < 88) return AIR;
        if (ribU) return PB_BRICKS;
        boolean surface = !section(v, w, u, 1);
        if (surface && Math.abs(w - 4) < .6 && Math.floorMod(ui, 5) <= 2 && ui > 12 && ui < 96)
            return OCHRE_FROGLIGHT;
        if (surface && Math.abs(w - 13) < .6 && Math.floorMod(ui, 7) >= 2 && Math.floorMod(ui, 7) <= 4)
            return IRON_BARS;
        if (!surface && section(v, w, u, 2)
                && (y == F + 3 || y == F + 9) && Math.floorMod(ui, 6) == 3 && ui > 1 && ui < U_BACK)
            return OCHRE_FROGLIGHT;
        int panel = (int) Math.floor(w / 5);
        double n = RealmNoise.hash(ui / 7, panel, 806), c = RealmNoise.hash(x, y * 31 + z, 807);
        if (n < .45) return c < .15 ? CRACKED_DEEPSLATE_TILES : DEEPSLATE_TILES;
        if (n < .8) return PB_BRICKS;
        return c < .2 ? CRACKED_PB_BRICKS : BLACKSTONE;
    }

    private static boolean isRune(int dx, int dz) {
        double d = Math.hypot(dx, dz);
        if (Math.abs(d - 4) < .5 || Math.abs(d - 7) < .5) return true;
        double a = Math.toDegrees(Math.atan2(dz, dx)) + 180;
        return d > 4.6 && d < 6.6 && Math.abs(a - Math.round(a / 45) * 45) < 6 && (int) Math.round(d) % 2 == 1;
    }

    /** Deck floor: rune circle in the sanctum, a centre runner and tiles elsewhere. */
    private static byte floor(int x, int z, int ui) {
        int adx = Math.abs(x - XC);
        if (ui >= U_SANCTUM && ui < U_BACK) {
            double d = Math.hypot(x - LX, z - LZ);
            if (isRune(x - LX, z - LZ)) return RUNE;
            if (d <= 7.5) return POLISHED_BLACKSTONE;
            if (Math.abs(d - 9.5) < .5 && Math.floorMod((int) Math.round(Math.toDegrees(Math.atan2(z - LZ, x - LX))), 45) < 8)
                return SHROOMLIGHT;
            return PB_BRICKS;
        }
        if (adx <= 1) return POLISHED_BLACKSTONE; // centre runner
        if (ui >= U_HALL && ui < U_BULKHEAD && adx == 5 && Math.floorMod(ui, 8) == 4) return SHROOMLIGHT;
        if (ui < 8 && RealmNoise.hash(x, z, 808) < .3) return CRACKED_DEEPSLATE_TILES;
        return RealmNoise.hash(x, z, 809) < .12 ? CRACKED_DEEPSLATE_TILES : DEEPSLATE_TILES;
    }

    /** Interior above the deck, by section along u. */
    private static byte room(int x, int y, int z, double u, int ui, double v, double w) {
        int ax = Math.abs(x - XC);
        int h = y - F;
        // Sections are chosen by ui against the U_* thresholds in increasing order, so the
        // thresholds must stay ascending.
        if (ui < U_CORRIDOR) {
            if (ui < 6 && h >= 9 && (x - XC == -3 || x - XC == 4) && h <= 13) return CHAIN;
            if (ui == 16 && ax == 9 && h == 5) return SHROOMLIGHT;
            return AIR;
        }
        if (ui < U_HALL) { // corridor cut through solid stone
            boolean open = ax <= 3 && h <= 6 - (ax == 3 ? 1 : 0);
            if (open) return AIR;
            if (ax == 4 && h == 4 && Math.floorMod(ui, 4) == 0) return OCHRE_FROGLIGHT;
            if (ax <= 1 && h == 7 && Math.floorMod(ui, 6) == 1) return SHROOMLIGHT;
            if (ax <= 5 && h <= 8) return Math.floorMod(ui, 4) == 0 ? CHISELED_DEEPSLATE : PB_BRICKS;
            return Math.floorMod(ui, 5) == 0 ? POLISHED_DEEPSLATE : DEEPSLATE_BRICKS;
        }
        if (ui < U_BULKHEAD) { // pillared hall
            int rel = x - XC;
            boolean pillarU = Math.floorMod(ui - U_HALL, 8) >= 4 && Math.floorMod(ui - U_HALL, 8) <= 5 && ui > 40;
            boolean pillarX = (rel >= 7 && rel <= 8) || (rel >= -8 && rel <= -7);
            if (pillarU && pillarX) {
                if (h != 5 && h != 12) return h % 4 == 0 ? CHISELED_DEEPSLATE : POLISHED_BLACKSTONE;
                return OCHRE_FROGLIGHT;
            }
            if (pillarU && !section(v, w, u, 5.2) && h > 8) return PB_BRICKS; // ceiling arches
            return AIR;
        }
        if (ui < U_SANCTUM) { // bulkhead with a rune-framed doorway
            if (ax <= 3 && h <= 7) return AIR;
            if (ax <= 4 && h <= 8) return RUNE;
            return PB_BRICKS;
        }
        // Sanctum: lectern on a plinth at the rune circle's centre.
        int dx = x - LX, dz = z - LZ;
        if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1 && h <= 3) {
            if (h == 3) return dx == 0 && dz == 0 ? LECTERN : AIR;
            if (h == 2 && (dx == 0 || dz == 0) && (dx != 0 || dz != 0)) return RUNE;
            return Math.abs(dx) == 1 && Math.abs(dz) == 1 ? CHISELED_DEEPSLATE : PB_BRICKS;
        }
        if (ui == 93 && Math.abs(dx) <= 6 && h <= 14) // back wall with a rune glyph
            return (Math.abs(dx) == 3 && h >= 2 && h <= 10) || (dx == 0 && h >= 4 && h <= 13)
                    || (h == 11 && Math.abs(dx) <= 4) ? RUNE : POLISHED_BLACKSTONE;
        // Lamp posts at beam 9–10 on two rows of the sanctum.
        if ((ax != 9 && ax != 10) || (dz != 7 && dz != -6) || h > 3) return AIR;
        return h == 3 ? SHROOMLIGHT : PB_BRICKS;
    }

    // ── Column assembly ──
    private static int paint(byte[] out, Obj[] objs, int x, int z) {
        // Stays Integer.MIN_VALUE when nothing is painted, so max() with the terrain height
        // ignores it.
        int top = Integer.MIN_VALUE;
        for (Obj o : objs) {
            if (!o.coversColumn(x, z)) continue;
            int lo = Math.max(MIN_Y, o.y0), hi = Math.min(MAX_Y, o.y1);
            for (int y = lo; y <= hi; y++) {
                byte m = o.at(x, y, z);
                if (m != NONE) {
                    // The plain flag marks spires, which are repainted in natural rock tones.
                    if (o.plain) {
                        double n = RealmNoise.hash(x * 3 + y, z, 902);
                        m = n < .4 ? BLACKSTONE : (n < .7 ? BASALT : (n < .88 ? DEEPSLATE : TUFF));
                    }
                    out[y - MIN_Y] = m;
                    top = Math.max(top, y);
                }
            }
        }
        return top;
    }

    private static byte rockFill(int x, int y, int z, int h) {
        double n = RealmNoise.hash(x * 3 + y, z, 903);
        if (y >= h - 3) return n < .5 ? TUFF : (n < .8 ? DEEPSLATE : BLACKSTONE);
        return n < .6 ? DEEPSLATE : (n < .85 ? TUFF : BLACKSTONE);
    }

    private static byte surface(int x, int h, int z, boolean rocky, double r0) {
        double n = RealmNoise.hash(x, z, 904);
        if (rocky) return n < .35 ? BLACKSTONE : (n < .6 ? BASALT : (n < .8 ? DEEPSLATE : TUFF));
        // Gravel and coarse dirt along the path.
        if (r0 <= FAR && pathDist(x + .5, z + .5) < 3.5) return n < .4 ? GRAVEL : (n < .75 ? COARSE_DIRT : TUFF);
        double p = RealmNoise.value(x, z, 24, 905), q = RealmNoise.value(x, z, 13, 906);
        if (q > .78) return SOUL_SOIL;
        if (p < .35) return n < .8 ? COARSE_DIRT : GRAVEL;
        if (p < .60) return n < .5 ? GRAVEL : (n < .85 ? COARSE_DIRT : TUFF);
        if (p < .80) return n < .7 ? TUFF : COARSE_DIRT;
        return n < .6 ? BASALT : (n < .85 ? SMOOTH_BASALT : BLACKSTONE);
    }

    private static boolean nearFixed(int x, int z) {
        for (Obj o : cell(Integer.MIN_VALUE, 0)) if (o.coversColumn(x, z)) return true;
        return false;
    }

    /** Builds the cached column: terrain, placed rock forms, then the ship. */
    private static void build(Col c, int x, int z) {
        byte[] out = c.codes; Arrays.fill(out, NONE);
        boolean[] rk = new boolean[1]; int h = ground(x, z, rk); boolean rocky = rk[0];
        double px = x + .5, pz = z + .5, r0 = Math.hypot(px, pz);
        int top = h;

        // rockFill overwrites rock forms only because it runs first. Rock forms, then the ship,
        // are painted over it in that order.
        for (int y = MIN_Y; y <= h; y++) out[y - MIN_Y] = rockFill(x, y, z, h);
        out[h - MIN_Y] = surface(x, h, z, rocky, r0);
        if (out[h - MIN_Y] == COARSE_DIRT && RealmNoise.hash(x, z, 901) < .025 && h < MAX_Y) {
            out[h + 1 - MIN_Y] = DEAD_BUSH; top = h + 1;   // sparse dead bushes on coarse dirt
        }

        // Rock forms from the surrounding cells, plus the fixed set near the ship.
        if (r0 <= FAR) {
            int ci = Math.floorDiv(x, CELL), cj = Math.floorDiv(z, CELL);
            for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++)
                top = Math.max(top, paint(out, cell(ci + i, cj + j), x, z));
            // Only columns inside some fixed form's box are painted with the fixed set.
            if (nearFixed(x, z))
                top = Math.max(top, paint(out, cell(Integer.MIN_VALUE, 0), x, z));
            // The ship overrides terrain and rock forms.
            if (shipColumn(x, z)) {
                int yHi = Math.min(MAX_Y, F + 60);
                // Starts 4 above MIN_Y. Ship blocks below that are never written.
                for (int y = MIN_Y + 4; y <= yHi; y++) {
                    byte s = ship(x, y, z); if (s != NONE) { out[y - MIN_Y] = s; top = Math.max(top, y); }
                }
                // Removes a bush that the ship would otherwise keep standing inside an empty ship
                // cell.
                if (h + 1 <= MAX_Y && out[h + 1 - MIN_Y] == DEAD_BUSH && ship(x, h + 1, z) != NONE)
                    out[h + 1 - MIN_Y] = AIR;
            }
        }
        // A bush left on anything other than coarse dirt, for example after a rock form repainted
        // the surface, is dropped.
        if (h + 1 <= MAX_Y && out[h + 1 - MIN_Y] == DEAD_BUSH && out[h - MIN_Y] != COARSE_DIRT)
            out[h + 1 - MIN_Y] = NONE;

        c.top = Math.min(MAX_Y, top);
    }
}
