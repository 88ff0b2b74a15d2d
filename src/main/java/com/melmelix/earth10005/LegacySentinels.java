package com.melmelix.earth10005;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Legacy Intelligences: eight broken robot bodies standing on a ring
 * around the hub, each facing inward.
 *
 * <p>A column carries one or two sentinel indices (see {@link #at}). Every
 * body is a set of plane-local capsule {@linkplain Seg segments} built by
 * {@link #robot}, each tagged with a part that picks its material. Four body
 * classes repeat around the ring, each with its own lean.
 *
 * <p>Stateless and pure: {@link #at} is a function of block coordinates only.
 */
final class LegacySentinels {

    private LegacySentinels() {}

    private static final int GROUND = 64;      // cloister floor
    private static final long SEED = 218119079L;
    private static final int SENTINELS = 8;
    // Radius of the ring the sentinels stand on, around the hub.
    private static final int RING_R = 52;
    private static final double[] SX = new double[SENTINELS];
    private static final double[] SZ = new double[SENTINELS];
    private static final double[] FX = new double[SENTINELS]; // unit toward hub (robot front)
    private static final double[] FZ = new double[SENTINELS];
    static { for (int i = 0; i < SENTINELS; i++) {
        // The half-step offset puts the sentinels between the axes rather than on them. For i=0,
        // a=π/8, giving SX≈19.9 and SZ≈48.0 at radius 52; the eight stand 45° apart.
        double a = Math.PI * 2 * (i + 0.5) / SENTINELS;
        SX[i] = Math.sin(a) * RING_R; SZ[i] = Math.cos(a) * RING_R;
        // The front is the negated radial unit, so w grows toward the hub at the origin.
        // sentinel() depends on FX/FZ being unit length, so u and w stay in blocks.
        FX[i] = -Math.sin(a); FZ[i] = -Math.cos(a);
    } }

    // ── Palette ────────────────────────────────────────────────────────────
    private static final BlockState HULL        = Blocks.POLISHED_DEEPSLATE.defaultBlockState();  // the old plate — dominant by design
    private static final BlockState HULL_TILE   = Blocks.DEEPSLATE_TILES.defaultBlockState();     // coverplate panels
    private static final BlockState HULL_CRACK  = Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();  // fractured plate
    private static final BlockState JOINT       = Blocks.POLISHED_BASALT.defaultBlockState();      // ribbing, articulations
    private static final BlockState DEAD        = Blocks.BLACK_CONCRETE.defaultBlockState();      // eye-lenses offline
    private static final BlockState TUFF        = Blocks.TUFF.defaultBlockState();       // grime and dents
    private static final BlockState IRON_BARS   = Blocks.IRON_BARS.defaultBlockState();    // antennae, exhaust stubs
    private static final BlockState GLOW        = Blocks.LIME_STAINED_GLASS.defaultBlockState();   // pulse — a crack of green life
    private static final BlockState DIM_LIGHT   = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 5);
    // Mineral wear: gunmetal in blackstone, bronze as exposed/weathered copper.
    private static final BlockState GUNMETAL    = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
    private static final BlockState BRONZE      = Blocks.WAXED_EXPOSED_COPPER.defaultBlockState();
    private static final BlockState BRONZE_DARK = Blocks.WAXED_EXPOSED_CUT_COPPER.defaultBlockState();
    private static final BlockState BRONZE_OLD  = Blocks.WAXED_WEATHERED_CUT_COPPER.defaultBlockState();

    /**
     * This must cover the tallest body after lean. Anything above v = 54 is never sampled and
     * would be cut off flat.
     */
    private static final int SENTINEL_TOP = 54;   // highest body height v a sentinel reaches

    // Part tags carried by segments.
    private static final int P_HULL = 1, P_JOINT = 2, P_DEAD = 3, P_TRIM = 4,
                             P_BARS = 5, P_GLOW = 6, P_PLATE = 7, P_LIGHT = 8;

    // ── Shapes ──────────────────────────────────────────────────────────

    /** Plane-local capsule: centerline from (av,aw) to (bv,bw) in the robot's
     *  up/out plane (v up, w out toward the facing), half-width hu across u
     *  centered on uc, half-depth hd thick, extended by ext past both ends.
     *  A zero-length segment is a square of half-size hd around its point. */
    private record Seg(double uc, double av, double aw, double bv, double bw,
                       double hu, double hd, double ext, int part) {
        boolean contains(double u, double v, double w) {
            if (Math.abs(u - uc) > hu) return false;
            double lv = bv - av, lw = bw - aw;
            double len = Math.sqrt(lv * lv + lw * lw);
            double mv = (av + bv) * 0.5, mw = (aw + bw) * 0.5;
            double qv = v - mv, qw = w - mw;
            // With no direction to measure along, a point segment is an axis-aligned square of
            // half-size hd. ext is ignored in this case.
            if (len < 1.0e-6) return Math.abs(qv) <= hd && Math.abs(qw) <= hd;
            // Project the offset onto the centerline and its normal. ext lengthens the capsule
            // only along the centerline, never across it.
            double along = (qv * lv + qw * lw) / len;
            double across = (-qv * lw + qw * lv) / len;
            return Math.abs(along) <= len * 0.5 + ext && Math.abs(across) <= hd;
        }
    }

    /** Point in a body's up/out plane: height up, depth out toward the facing. */
    private record PlanePoint(double height, double depth) {
        PlanePoint add(double dv, double dw) { return new PlanePoint(height + dv, depth + dw); }
        PlanePoint along(double[] d, double len) { return new PlanePoint(height + d[0] * len, depth + d[1] * len); }
    }

    /**
     * Returns a (v, w) direction: 0° points straight up and positive angles tip it out toward the
     * facing. deg(90) is {0, 1}.
     */
    private static double[] deg(double a) { double r = Math.toRadians(a); return new double[]{Math.cos(r), Math.sin(r)}; }

    // ── Body generators ─────────────────────────────────────────────────

    /** Robot builder. legs {knee v, knee w, ankle v, ankle w} per side;
     *  slouch is the torso pitch in degrees, hang the head's extra pitch.
     *  noLeftArm replaces the left arm with a shoulder stub and two bars. */
    private static Seg[] robot(double hip, double[][] legs, double slouch, double hang, boolean noLeftArm) {
        List<Seg> s = new ArrayList<>();
        // Legs: thigh, shin, knee plate and joint, foot with toe plate.
        for (int side = 0; side < 2; side++) {
            double uc = side == 0 ? 5.0 : -5.0;
            double[] l = legs[side];
            PlanePoint hipP = new PlanePoint(hip, 0), knee = new PlanePoint(l[0], l[1]), ankle = new PlanePoint(l[2], l[3]);
            s.add(seg(uc, hipP, knee, 2.7, 2.9, 0.6, P_HULL));
            s.add(seg(uc, knee, ankle, 2.4, 2.7, 0.4, P_HULL));
            s.add(seg(uc, knee.add(0, 1.8), knee.add(-2, 2.4), 3.2, 1.6, 0.3, P_PLATE));
            s.add(seg(uc, knee, knee, 3.1, 1.6, 0.0, P_JOINT));
            // The foot is kept at v ≥ 1.5 even for a low ankle, so its square never sinks below
            // the sampled range. Sampling starts at lv = 0.5.
            double footV = Math.max(1.5, ankle.height() - 1.5);
            s.add(seg(uc, new PlanePoint(footV, ankle.depth() - 2.5), new PlanePoint(footV, ankle.depth() + 6), 3.2, 1.6, 0.0, P_HULL));
            s.add(seg(uc, new PlanePoint(footV + 0.6, ankle.depth() + 5.5), new PlanePoint(footV + 0.6, ankle.depth() + 6.5), 3.3, 1.0, 0.0, P_PLATE));
        }
        // Pelvis/waist.
        s.add(seg(0, new PlanePoint(hip - 1.5, -0.5), new PlanePoint(hip + 2.5, -0.5), 7.6, 4.0, 0.0, P_HULL));
        s.add(seg(0, new PlanePoint(hip + 2.5, 0), new PlanePoint(hip + 4.0, 0), 5.0, 3.4, 0.0, P_JOINT));
        // Torso: shell, chest plate, power core, back pack with exhausts.
        double[] t = deg(slouch), n = {-t[1], t[0]};
        PlanePoint waist = new PlanePoint(hip + 3.5, 0), top = waist.along(t, 17);
        s.add(seg(0, waist, waist.along(t, 9), 8.5, 6.0, 0.0, P_HULL));
        s.add(seg(0, waist.along(t, 8), top, 10.5, 6.6, 0.0, P_HULL));
        s.add(seg(0, waist.along(t, 9).along(n, 6.6), top.along(t, -1.5).along(n, 6.6), 7.5, 0.7, 0.0, P_PLATE));
        PlanePoint core = waist.along(t, 11.5).along(n, 7.1);
        s.add(seg(0, core.along(t, -1.4), core.along(t, 1.4), 1.6, 0.6, 0.0, P_GLOW));
        s.add(seg(0, core.along(n, -1.0), core.along(n, -1.0), 0.6, 0.5, 0.0, P_LIGHT));
        s.add(seg(0, core.along(t, -2.2), core.along(t, 2.2), 2.5, 0.5, 0.0, P_TRIM));
        PlanePoint pack = waist.along(t, 9.5).along(n, -8.0);
        s.add(seg(0, pack.along(t, -5.5), pack.along(t, 5.5), 6.5, 2.2, 0.0, P_HULL));
        for (double sp : new double[]{-4.0, 4.0})
            s.add(seg(sp, pack.along(t, 5.5), pack.along(t, 10.0), 0.6, 0.6, 0.0, P_BARS));
        // Arms: shoulder pad, upper arm, elbow, forearm, hand with palm light.
        PlanePoint shoulder = top.along(t, -2);
        for (int side = 0; side < 2; side++) {
            double uc = side == 0 ? 12.0 : -12.0;
            // Side 1 is u = -12, which this builder calls the left arm.
            if (side == 1 && noLeftArm) {
                s.add(seg(-11.0, shoulder.along(t, -1.5), shoulder.along(t, 1.5), 2.2, 2.4, 0.0, P_JOINT));
                s.add(seg(-11.0, shoulder, shoulder.add(-7, 0.5), 0.5, 0.5, 0.0, P_BARS));
                s.add(seg(-10.0, shoulder, shoulder.add(-5, -0.8), 0.5, 0.5, 0.0, P_BARS));
                continue;
            }
            s.add(seg(uc, shoulder.along(t, -2.5), shoulder.along(t, 3.0), 4.5, 6.0, 0.0, P_PLATE));
            s.add(seg(uc, shoulder.along(t, 3.0), shoulder.along(t, 3.6), 3.8, 5.2, 0.0, P_TRIM));
            PlanePoint elbow = shoulder.add(-12.5, 1.5), wrist = elbow.add(-11, 2), knuckles = wrist.add(-4, 0.6);
            s.add(seg(uc, shoulder, elbow, 2.7, 2.7, 0.3, P_HULL));
            s.add(seg(uc, elbow, elbow, 3.2, 1.8, 0.0, P_JOINT));
            s.add(seg(uc, elbow.add(-1, 0), wrist, 3.5, 3.7, 0.2, P_HULL));
            s.add(seg(uc, elbow.add(-3, 0), elbow.add(-7, 0), 3.7, 3.9, 0.0, P_PLATE));
            s.add(seg(uc, wrist, knuckles, 3.0, 2.8, 0.0, P_HULL));
            // Offset 3 from the arm axis toward the body's centerline, on either side.
            double fwd = side == 0 ? uc - 3.0 : uc + 3.0;
            s.add(seg(fwd, wrist.add(-1, 0), wrist.add(-3, 0), 0.5, 1.2, 0.0, P_GLOW));
            s.add(seg(side == 0 ? fwd + 1.0 : fwd - 1.0, wrist.add(-2, 0), wrist.add(-2, 0), 0.5, 0.5, 0.0, P_LIGHT));
        }
        // Head: neck, skull, dead visor with a glowing slit, plates and side fins.
        double[] h = deg(slouch + hang), fw = {-h[1], h[0]};
        PlanePoint neck = top.along(n, 1.5);
        PlanePoint head = neck.along(h, 2.5).along(fw, 3.5);
        s.add(seg(0, top.along(t, -1), head.along(h, -2.5), 1.8, 1.8, 0.0, P_JOINT));
        s.add(seg(0, head.along(h, -3.6), head.along(h, 3.6), 4.2, 4.3, 0.0, P_HULL));
        s.add(seg(0, head.along(h, 4.2), head.along(h, 4.2), 3.0, 3.2, 0.0, P_HULL));
        s.add(seg(0, head.along(h, 0.2).along(fw, 4.3), head.along(h, 1.4).along(fw, 4.3), 3.4, 0.5, 0.0, P_DEAD));
        s.add(seg(0, head.along(h, 0.6).along(fw, 4.45), head.along(h, 1.0).along(fw, 4.45), 2.6, 0.35, 0.0, P_GLOW));
        s.add(seg(0, head.along(h, 0.8).along(fw, 3.3), head.along(h, 0.8).along(fw, 3.3), 0.6, 0.5, 0.0, P_LIGHT));
        s.add(seg(0, head.along(h, -3.8).along(fw, 2.6), head.along(h, -1.6).along(fw, 2.6), 3.3, 2.0, 0.0, P_PLATE));
        s.add(seg(0, head.along(h, 4.6).along(fw, -3.0), head.along(h, 4.6).along(fw, 3.2), 0.7, 0.8, 0.0, P_TRIM));
        for (double sp : new double[]{-4.6, 4.6})
            s.add(seg(sp, head.along(h, -1), head.along(h, 2), 0.6, 2.2, 0.0, P_TRIM));
        return s.toArray(new Seg[0]);
    }

    private static Seg seg(double uc, PlanePoint a, PlanePoint b, double hu, double hd, double ext, int part) {
        return new Seg(uc, a.height(), a.depth(), b.height(), b.depth(), hu, hd, ext, part);
    }

    /**
     * Indexed by g % 4, so sentinels i and i+4 share a body class and differ only by lean and
     * noise seed.
     */
    private static final Seg[][] BODIES = {
        robot(26, new double[][]{{15.0, 1.8, 3.2, 0.0}, {15.0, 1.8, 3.2, 0.0}}, 28.0, 55.0, false),
        robot(16, new double[][]{{3.0, -1.0, 2.5, -12.0}, {15.5, 10.0, 3.2, 10.0}}, 34.0, 40.0, false),
        robot(26, new double[][]{{15.0, 1.0, 3.2, -0.5}, {15.0, 2.4, 3.2, 0.5}}, 22.0, 60.0, true),  // one-armed
        robot(9.5, new double[][]{{3.0, 11.0, 2.4, -1.0}, {3.0, 11.0, 2.4, -1.0}}, 42.0, 35.0, false),
    };

    // Per-sentinel lean in radians.
    private static final double[] LEAN =
        {0.0, 0.0, 0.16, 0.0, -0.06, 0.0, 0.0, 0.08};

    // ── Rasterizer ──────────────────────────────────────────────────────

    private static double hash3(int x, int y, int z, long seed) {
        // Spreading y by a large odd multiplier keeps neighbouring (x, y) pairs from folding onto
        // the same hash input.
        return RealmNoise.hash(x * 31L + y * 2654435761L, z, seed);
    }

    /**
     * A negative s0 means the column carries no sentinel. s1 is tried only when s0 yields nothing,
     * so s0 wins where two bodies overlap.
     */
    static BlockState at(int s0, int s1, int x, int y, int z) {
        if (s0 < 0) return null;
        int g = s0;
        BlockState st = sentinel(g, x, y, z);
        if (st == null && s1 >= 0) { g = s1; st = sentinel(g, x, y, z); }
        return st;
    }

    private static BlockState sentinel(int g, int x, int y, int z) {
        // Floor at 64 means sampled y runs 65..119, which is v 0..54.
        int v = y - (GROUND + 1);                  // body height, starting one block above the floor
        if (v < 0 || v > SENTINEL_TOP) return null;
        // Measure from block centers, so a block is filled when its center lies inside a segment.
        double dx = x + 0.5 - SX[g], dz = z + 0.5 - SZ[g];
        // u = across the facing, w = out (facing), v = up
        double w = dx * FX[g] + dz * FZ[g];
        // u is w rotated a quarter turn, giving a right-handed across axis. Together u and w are
        // the world offset rotated into the body's frame.
        double u = dx * FZ[g] - dz * FX[g];

        // The body's lean rotates the silhouette in the u/v plane.
        Seg[] body = BODIES[g % BODIES.length];
        double lean = LEAN[g % LEAN.length];
        // Without lean the only change is sampling at the block's vertical center. A nonzero lean
        // rotates (u, v) about the foot line, tilting the whole body sideways.
        double lu = u, lv = v + 0.5;
        if (lean != 0) {
            double c = Math.cos(lean), sn = Math.sin(lean);
            lu = u * c + (v + 0.5) * sn;
            lv = -u * sn + (v + 0.5) * c;
        }
        int part = 0;
        // A later containing segment overwrites an earlier one, so list order in robot() decides
        // armor overlaps.
        for (Seg sg : body) if (sg.contains(lu, lv, w)) {
            part = sg.part();
            // Accents end the scan at the first hit, so no later hull or plate segment can cover
            // an eye, core or palm light.
            if (part == P_GLOW || part == P_DEAD || part == P_LIGHT) break; // accents never lose to armor overlap
        }
        if (part == 0) return null;

        // The seed is offset per sentinel, so bodies sharing a class still get different wear
        // patterns.
        double pick = hash3(x, y, z, SEED + 90 + g);
        if (part == P_HULL || part == P_PLATE) {
            // Hull and plate only: 2.5% of blocks become holes. Another 4.5% become exposed
            // internals, split evenly between joint and chain by a second independent hash.
            if (pick < 0.025) return null;       // scattered holes in the plate
            if (pick < 0.07)  return hash3(x, y, z, SEED + 95 + g) < 0.5
                ? JOINT : Blocks.CHAIN.defaultBlockState();
        }
        // Sampling on coordinates sheared by y makes grime patches slant down the body instead of
        // forming vertical columns.
        double grime = RealmNoise.fbm(x + y * 0.7, z - y * 0.7, 5.0, 2, SEED + 100 + g);
        return switch (part) {
            case P_DEAD -> DEAD;
            case P_JOINT -> pick < 0.7 ? JOINT : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
            case P_TRIM -> pick < 0.85 ? BRONZE : BRONZE_OLD;
            case P_BARS -> IRON_BARS;
            case P_GLOW -> GLOW;
            case P_LIGHT -> DIM_LIGHT;
            case P_PLATE -> grime > 0.68
                ? (pick < 0.6 ? TUFF : BRONZE_DARK)   // heavily grimed
                : (pick < 0.5 ? BRONZE : BRONZE_DARK);
            // Hull: grime patches, thicker near the feet, over mixed plate.
            default -> grime > 0.66 ? (pick < 0.5 ? Blocks.MUD_BRICKS.defaultBlockState() : TUFF)
                : (v < 6 && grime > 0.5) ? (pick < 0.5 ? Blocks.MUD_BRICKS.defaultBlockState() : TUFF)
                : pick < 0.18 ? HULL_TILE : pick < 0.27 ? HULL_CRACK : pick < 0.40 ? GUNMETAL : HULL;
        };
    }
}
