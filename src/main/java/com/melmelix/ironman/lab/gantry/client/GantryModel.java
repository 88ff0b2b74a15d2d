/*
 * Builds the gantry as boxes in one fixed walk, emit, which pushes transforms on the sink's
 * PoseStack and hands each box to a Sink tagged with a material, a build stage, a per-stage part
 * index and a bone segment. The plinth, deck, posts and hoses stay in the root segment. Support
 * arms, hatch leaves and the joints of the three big arms get their own segments. Joint angles
 * come from a scripted Pose, from a time-driven sine sway, or fall back to their static values.
 * Running the same walk once against a counting sink gives the parts per stage, which shown scales
 * by placements.
 */
package com.melmelix.ironman.lab.gantry.client;

import com.melmelix.ironman.lab.gantry.GantryDesign;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.util.Mth;

/**
 * One source for the gantry's geometry. Each part is emitted <em>once</em>, tagged with the
 * {@link GantryDesign} stage it belongs to. The same emitter sizes each stage
 * ({@link #partCounts()}) and feeds any {@link Sink} that builds the mesh. Pose is a direct
 * argument: an optional idle sway, or exact values from a scripted {@link Pose}.
 */
public final class GantryModel {
    /** Material indices passed to {@link Sink#box}. */
    public static final int PAINT = 0;
    public static final int PAINT_SHADE = 1;
    public static final int STEEL = 2;
    public static final int DARK = 3;
    public static final int CHROME = 4;
    public static final int HOSE = 5;
    public static final int TILE = 6;
    public static final int FRAME = 7;
    public static final int HAZARD = 8;
    public static final int LAMP = 9;
    public static final int PANEL = 10;
    public static final int SCREEN = 11;
    public static final int RIB = 12;
    public static final int BOLT = 13;
    public static final int TRAY = 14;
    public static final int PANEL_SIDE = 15;

    private GantryModel() {}

    /** Segment 0 is the root; 1..18 are the three big arms' six joints each
     *  {turret, shoulder, forearm, head, jaw L/R}; 19..30 are the six support arms' two joints each;
     *  31..36 the three hatches' two leaves each. */
    public static final int ROOT = 0, SEGMENTS = 37, HATCHES = 3;
    /**
     * Example: arm 2, joint 5 is 1 + 12 + 5 = 18, the last big-arm id; support(5, 1) = 19 + 10 + 1
     * = 30 and hatch(2, 1) = 31 + 4 + 1 = 36 = SEGMENTS - 1.
     */
    public static int arm(int arm, int joint) { return 1 + arm * 6 + joint; }
    public static int support(int i, int joint) { return 19 + i * 2 + joint; }
    public static int hatch(int h, int leaf) { return 31 + h * 2 + leaf; }

    /** Beacon points in root space. */
    public static final float[][] BEACONS = {
            {-1.20f, 1.86f, -1.15f}, {1.20f, 1.86f, -1.15f},
            {-1.25f, 1.26f, 0.55f}, {1.25f, 1.26f, 0.55f},
    };

    /** Screen quad {x0, y0, x1, y1, z} on the console. */
    public static final float[] SCREEN_FACE = {1.14f, 1.0450001f, 1.36f, 1.245f, 1.13f};

    /**
     * DECK is the top face of the deck tiles; emit uses it as the floor height for posts, fixtures
     * and the centre lamp ring.
     */
    public static final float WIDTH = 5.0f, HEIGHT = 3.4f, DECK = 0.375f;

    private static final float PLINTH = 0.305f;     // top of the substructure under the deck tiles
    /**
     * Tiles are 0.94 wide on a 0.96 pitch, leaving 0.02 gaps, so the 3x3 grid spans -1.43..1.43.
     */
    private static final float TILE_HALF = 0.47f, TILE_PITCH = 0.96f;
    private static final float HAZARD_Z = 1.29f;    // front edge where the hazard strips start
    private static final float DOOR = 0.03f;        // hatch leaf thickness

    /** The hatch tiles as {gridX, gridZ, alongZ}: alongZ = 1 when the leaves slide along z. */
    private static final int[][] HATCH_TILES = {{-1, 0, 1}, {1, 0, 1}, {0, -1, 0}};
    /**
     * HATCH_HALF is the half-width of each square opening; HATCH_SLIDE is how far each leaf moves
     * when hatchOpen is 1.
     */
    public static final float HATCH_HALF = 0.28f, HATCH_SLIDE = 0.30f;

    /**
     * Linear search over the three hatch tiles: the hatch index for grid cell (i, j), or -1 for a
     * plain tile.
     */
    private static int hatchAt(int i, int j) {
        for (int h = 0; h < HATCHES; h++) if (HATCH_TILES[h][0] == i && HATCH_TILES[h][1] == j) return h;
        return -1;
    }

    /**
     * Pose source for the emitter: per big arm the turret swivel, shoulder lean, forearm bend,
     * head yaw and jaw opening, plus optional support-arm and hatch offsets.
     */
    public interface Pose {
        /**
         * swivel and head are used as the whole angle in degrees; lean and bend are added to the
         * arm's static angles in ARMS.
         */
        float swivel(int arm);
        float lean(int arm);
        float bend(int arm);
        float head(int arm);
        /**
         * Added to a 0.04 base gap per jaw side and clamped at -0.04, so the gap never goes below
         * zero; only the two-jaw arms read it.
         */
        float jaw(int arm);
        /** Extra base yaw (degrees) for support arm {@code i}. */
        default float supportYaw(int i) { return 0f; }
        /** Extra elbow yaw (degrees) for support arm {@code i}. */
        default float supportElbow(int i) { return 0f; }
        /** How far hatch {@code h}'s leaves have parted, 0 shut .. 1 fully open. */
        default float hatchOpen(int h) { return 0f; }
    }

    /** Where parts go: a counting sink during layout, the mesh builder at runtime. */
    public abstract static class Sink {
        /**
         * Coordinates passed to box are local to the top of this stack; the emitter pushes and
         * pops transforms here and never transforms coordinates itself.
         */
        public final PoseStack pose;
        /**
         * One running counter per stage, zeroed at the start of each emit so part indices restart
         * at 0 and match between the counting pass and later passes.
         */
        private final int[] counters = new int[GantryDesign.STAGES.length];
        /** Stage and per-stage running index of the part currently being emitted. */
        protected int stage, part, segment;
        protected Sink(PoseStack pose) { this.pose = pose; }
        void reset() { Arrays.fill(counters, 0); }
        /**
         * Starts a new part of the given stage; every box until the next call belongs to it.
         */
        final void part(int stage) { this.stage = stage; this.part = counters[stage]++; }
        /**
         * Records the segment for the following boxes and notifies subclasses before any box of
         * that segment arrives.
         */
        final void seg(int id) { this.segment = id; onSegment(id); }
        protected void onSegment(int id) {}
        public abstract void box(int materialIndex, float x0, float y0, float z0, float x1, float y1, float z1);
    }

    /** Number of parts per stage, measured once with a counting sink. */
    public static int[] partCounts() {
        // Measured on the first call with t = 0, no sway and no pose. Every branch in emit depends
        // only on indices and constants, not on pose values, so the cached counts hold for any
        // pose.
        if (partCounts == null) {
            int[] max = new int[GantryDesign.STAGES.length];
            GantryModel.Sink count = new GantryModel.Sink(new PoseStack()) {
                @Override
                public void box(int materialIndex, float x0, float y0, float z0, float x1, float y1, float z1) {
                    // part is 0-based, so part + 1 is the count so far; the maximum equals the
                    // stage's final counter.
                    max[stage] = Math.max(max[stage], part + 1);
                }
            };
            emit(count, 0, false);
            partCounts = max;
        }
        return partCounts;
    }

    private static int[] partCounts;

    /**
     * Parts of stage {@code s} shown after {@code placed} placements, scaled to the stage's
     * part count; all of them once the stage is complete.
     */
    public static int shown(int s, int placed) {
        int in = GantryDesign.inStage(s, placed);
        int count = GantryDesign.STAGES[s].count();
        // Example: 12 parts, design count 5, 2 placements in the stage: ceil(24 / 5.0) = ceil(4.8)
        // = 5 parts. Zero placements give 0. A complete stage returns Integer.MAX_VALUE, so every
        // part index falls below it.
        return in >= count ? Integer.MAX_VALUE : (int) Math.ceil((double) (partCounts()[s] * in) / count);
    }

    // {x, z, yawDeg} of each big arm's turret.
    private static final float[][] TURRETS = {
            {-2.0f, 0.0f, 90f}, {2.0f, 0.0f, -90f}, {0.0f, -2.0f, 0f},
    };
    /** Big arm: {lean, upper arm length, bend, forearm length}. */
    private static final float[][] ARMS = {
            {12f, 1.3f, 98f, 1.2f}, {12f, 1.3f, 98f, 1.2f}, {6f, 2.25f, 128f, 1.55f},
    };
    /**
     * Height of the shoulder pin above the turret floor, where the upper arm pivots.
     */
    private static final float SHOULDER = 0.81f;
    /** Perimeter posts as {postX, postZ, topY}. */
    private static final float[][] POSTS = {
            {-1.20f, -1.15f, 1.75f}, {1.20f, -1.15f, 1.75f}, {-1.25f, 0.55f, 1.15f}, {1.25f, 0.55f, 1.15f},
    };
    /** The six support arms as {postIndex, bracketHeight above the deck}. */
    private static final float[][] SUPPORTS = {{0, 0.70f}, {1, 0.70f}, {0, 1.30f}, {1, 1.30f}, {2, 0.60f}, {3, 0.60f}};

    /**
     * Unscripted emission: sway on gives the idle motion, off gives the rest pose.
     */
    public static void emit(Sink s, float t, boolean sway) {
        emit(s, t, sway, null);
    }

    public static void emit(Sink s, float t, boolean sway, Pose scripted) {
        s.reset();
        // A scripted pose replaces the sway entirely: k becomes 0, so every sine term drops out
        // and only the scripted offsets remain.
        if (scripted != null) {
            sway = false;
        }
        PoseStack pose = s.pose;
        float k = sway ? 1.0f : 0.0f;
        float p = DECK;
        float pl = PLINTH;
        s.seg(ROOT);
        // plinth corners
        float[][] corners = {{-1.0f, -1.0f}, {1.0f, -1.0f}, {-1.0f, 1.0f}, {1.0f, 1.0f}};
        // Four 0.32-square corner blocks at x and z in -1.5..-1.18 or 1.18..1.5, one stage-0 part
        // each.
        for (float[] c : corners) {
            s.part(0);
            float x0 = c[0] > 0.0f ? 1.18f : -1.5f;
            float z0 = c[1] > 0.0f ? 1.18f : -1.5f;
            plinth(s, FRAME, x0, 0.0f, z0, x0 + 0.32f, pl, z0 + 0.32f);
        }
        // plinth sides, two halves each; the core fill comes with the last piece
        for (int side = 0; side < 4; side++) {
            for (int half = 0; half < 2; half++) {
                s.part(0);
                float a = half == 0 ? -1.18f : 0.0f;
                float b = half == 0 ? 0.0f : 1.18f;
                switch (side) {
                    case 0:
                        plinth(s, FRAME, a, 0.0f, 1.18f, b, pl, 1.48f);
                        break;
                    case 1:
                        plinth(s, FRAME, a, 0.0f, -1.48f, b, pl, -1.18f);
                        break;
                    case 2:
                        plinth(s, FRAME, 1.18f, 0.0f, a, 1.48f, pl, b);
                        break;
                    default:
                        plinth(s, FRAME, -1.48f, 0.0f, a, -1.18f, pl, b);
                        break;
                }
                // The dark core fill between the sides joins the eighth side piece, so it appears
                // with the last plinth part.
                if (side == 3 && half == 1) {
                    plinth(s, DARK, -1.18f, 0.0f, -1.18f, 1.18f, pl, 1.18f);
                }
            }
        }
        // deck tiles with their fixtures
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                s.part(1);
                float cx = i * TILE_PITCH;
                float cz = j * TILE_PITCH;
                int h = hatchAt(i, j);
                if (h >= 0) {
                    // Without a scripted pose the hatches stay shut.
                    hatchTile(s, h, cx, cz, pl, p, scripted == null ? 0.0f : scripted.hatchOpen(h));
                } else {
                    // Front-row tiles stop at z = 1.28, just short of HAZARD_Z, so they don't
                    // overlap the hazard strips.
                    s.box(TILE, cx - TILE_HALF, pl, cz - TILE_HALF, cx + TILE_HALF, p, j == 1 ? 1.28f : cz + TILE_HALF);
                }
                if (i == 0 && j == 0) {
                    s.box(DARK, -0.36f, p, -0.36f, 0.36f, p + 0.03f, 0.36f);
                    s.box(STEEL, -0.3f, p + 0.03f, -0.3f, 0.3f, p + 0.04f, 0.3f);
                }
                if (i == -1 && j == -1) {
                    s.box(DARK, -0.98f, p, -1.42f, -0.46f, p + 0.06f, -1.02f);
                    s.box(STEEL, -0.98f, p + 0.06f, -1.42f, -0.92f, p + 0.3f, -1.02f);
                    s.box(STEEL, -0.52f, p + 0.06f, -1.42f, -0.46f, p + 0.3f, -1.02f);
                    s.box(TRAY, -0.92f, p + 0.06f, -1.38f, -0.52f, p + 0.13f, -1.04f);
                    s.box(PAINT, -0.92f, p + 0.06f, -1.42f, -0.52f, p + 0.36f, -1.38f);
                    s.box(LAMP, -0.97f, p + 0.3f, -1.1f, -0.93f, p + 0.33f, -1.03f);
                    s.box(LAMP, -0.51f, p + 0.3f, -1.1f, -0.47f, p + 0.33f, -1.03f);
                }
                if (i == 1 && j == 1) {
                    s.box(DARK, 1.2f, p, 1.0f, 1.3f, p + 0.62f, 1.1f);
                    s.box(PANEL, 1.1f, p + 0.62f, 0.98f, 1.4f, p + 0.92f, 1.12f);
                    // SCREEN_FACE lies on this box's front face z = 1.13, inset 0.01 in x and 0.02
                    // in y (p + 0.65 = 1.025 against 1.045), so the two must change together.
                    s.box(SCREEN, 1.13f, p + 0.65f, 1.12f, 1.37f, p + 0.89f, 1.13f);
                }
            }
        }
        // hazard strips along the front edge
        for (int i = 0; i < 3; i++) {
            s.part(1);
            // Three strips one unit wide covering x -1.5..1.5 from HAZARD_Z to z = 1.5.
            s.box(HAZARD, -1.5f + i, pl, HAZARD_Z, -0.5f + i, p, 1.5f);
        }
        // posts with their support brackets
        for (int n = 0; n < POSTS.length; n++) {
            float[] post = POSTS[n];
            // Each post has three stage-3 parts: its base, the pole with its brackets, and the cap
            // with its lamp.
            s.part(3);
            s.box(DARK, post[0] - 0.09f, p, post[1] - 0.09f, post[0] + 0.09f, p + 0.12f, post[1] + 0.09f);
            s.part(3);
            float from = p + 0.12f;
            // Brackets split the pole: each piece runs from the last bracket's top to 0.05 below
            // the next. SUPPORTS must list a post's brackets bottom to top, or a piece gets an
            // inverted range and pole draws nothing.
            for (int i = 0; i < SUPPORTS.length; i++) {
                if ((int) SUPPORTS[i][0] == n) {
                    float y = p + SUPPORTS[i][1];
                    pole(s, post, from, y - 0.05f);
                    pose.pushPose();
                    pose.translate(post[0], y, post[1]);
                    // The bracket uses the same yaw as supportArm's base and the arm's base
                    // segment, so it turns with the arm.
                    pose.mulPose(Axis.YP.rotationDegrees(supportYaw(i, t, k)
                            + (scripted == null ? 0.0f : scripted.supportYaw(i))));
                    s.seg(support(i, 0));
                    s.box(DARK, -0.07f, -0.05f, -0.07f, 0.07f, 0.05f, 0.07f);
                    pose.popPose();
                    // Back to the root segment so the next pole piece stays static.
                    s.seg(ROOT);
                    from = y + 0.05f;
                }
            }
            pole(s, post, from, post[2]);
            s.part(3);
            s.box(DARK, post[0] - 0.07f, post[2], post[1] - 0.07f, post[0] + 0.07f, post[2] + 0.08f, post[1] + 0.07f);
            // BEACONS hold this lamp's centre, post top + 0.11, for example 1.75 + 0.11 = 1.86, so
            // the two must change together.
            s.box(LAMP, post[0] - 0.035f, post[2] + 0.08f, post[1] - 0.035f, post[0] + 0.035f, post[2] + 0.14f,
                    post[1] + 0.035f);
        }
        // Support arms come after all posts, so their stage-8 parts follow the brackets in the
        // walk.
        for (int i = 0; i < SUPPORTS.length; i++) {
            float[] post = POSTS[(int) SUPPORTS[i][0]];
            supportArm(s, post[0], p + SUPPORTS[i][1], post[1], i, t, k, scripted);
        }
        s.seg(ROOT);
        // floor hoses
        for (int side = -1; side <= 1; side += 2) {
            s.part(10);
            float xa = side * 1.94f;
            float xb = side * 2.06f;
            s.box(HOSE, Math.min(xa, xb), 0.0f, -2.06f, Math.max(xa, xb), 0.06f, -0.45f);
            // Each hose is an L: a run along z at x = ±2 and a run across the back (z
            // -2.06..-1.94) toward the centre; min and max keep x0 < x1 for both signs.
            s.box(HOSE, Math.min(xa, side * 0.45f), 0.0f, -2.06f, Math.max(xa, side * 0.45f), 0.06f, -1.94f);
        }
        // lamp ring around the centre plate
        s.part(11);
        s.box(LAMP, -0.42f, p, -0.42f, 0.42f, p + 0.02f, -0.38f);
        s.box(LAMP, -0.42f, p, 0.38f, 0.42f, p + 0.02f, 0.42f);
        s.box(LAMP, -0.42f, p, -0.38f, -0.38f, p + 0.02f, 0.38f);
        s.box(LAMP, 0.38f, p, -0.38f, 0.42f, p + 0.02f, 0.38f);
        // Big arms come last; each restores the pose stack and resets the segment to ROOT.
        for (int a = 0; a < 3; a++) {
            bigArm(s, a, t, k, scripted);
        }
    }

    /**
     * Four frame strips around a 0.56-square opening, a dark pit below it, and two steel leaves
     * under the tile top that part in opposite directions.
     */
    private static void hatchTile(Sink s, int h, float cx, float cz, float pl, float p, float open) {
        float o = HATCH_HALF;
        float t = TILE_HALF;
        // tile frame around the opening
        s.box(TILE, cx - t, pl, cz - t, cx - o, p, cz + t);
        s.box(TILE, cx + o, pl, cz - t, cx + t, p, cz + t);
        s.box(TILE, cx - o, pl, cz - t, cx + o, p, cz - o);
        s.box(TILE, cx - o, pl, cz + o, cx + o, p, cz + t);
        // The pit stops DOOR below the plinth top, leaving room for the leaves.
        s.box(DARK, cx - o, 0.0f, cz - o, cx + o, pl - DOOR, cz + o);
        boolean alongZ = HATCH_TILES[h][2] == 1;
        // Example: open = 1 moves each leaf 0.30, so the d = 1 leaf spans cz + 0.30..cz + 0.58,
        // the end of the track cut in cuts().
        float slide = open * HATCH_SLIDE;
        for (int d = 0; d < 2; d++) {
            float dir = d == 0 ? -1.0f : 1.0f;
            s.pose.pushPose();
            // d = 0 slides toward negative, d = 1 toward positive along the slide axis.
            s.pose.translate(alongZ ? 0.0f : dir * slide, 0.0f, alongZ ? dir * slide : 0.0f);
            s.seg(hatch(h, d));
            if (alongZ) {
                // Leaves are inset 0.01 across the slide axis and meet at the tile centre when
                // shut.
                s.box(STEEL, cx - o + 0.01f, pl - DOOR, d == 0 ? cz - o : cz, cx + o - 0.01f, pl, d == 0 ? cz : cz + o);
            } else {
                s.box(STEEL, d == 0 ? cx - o : cx, pl - DOOR, cz - o + 0.01f, d == 0 ? cx : cx + o, pl, cz + o - 0.01f);
            }
            s.pose.popPose();
            s.seg(ROOT);
        }
    }

    /** Volumes cut out of the plinth: per hatch its pit and the track its leaves slide in. */
    private static float[][] cuts() {
        float pl = PLINTH;
        float o = HATCH_HALF;
        // reach is HATCH_HALF + HATCH_SLIDE (0.28 + 0.30), the far edge of a fully open leaf.
        float reach = 0.58000004f;
        float[][] out = new float[6][];
        for (int h = 0; h < 3; h++) {
            float cx = HATCH_TILES[h][0] * TILE_PITCH;
            float cz = HATCH_TILES[h][1] * TILE_PITCH;
            boolean alongZ = HATCH_TILES[h][2] == 1;
            // Even slots hold the pit, full plinth height over the opening; odd slots hold the
            // DOOR-thick track under the plinth top.
            out[h * 2] = new float[]{cx - o, 0.0f, cz - o, cx + o, pl, cz + o};
            out[h * 2 + 1] = alongZ ? new float[]{cx - o, pl - DOOR, cz - reach, cx + o, pl, cz + reach}
                    : new float[]{cx - reach, pl - DOOR, cz - o, cx + reach, pl, cz + o};
        }
        return out;
    }

    /**
     * Built at class initialisation in declaration order, after HATCH_TILES, which cuts() reads.
     */
    private static final float[][] CUTS = cuts();

    /** Emits a plinth box with the hatch cuts removed. */
    private static void plinth(Sink s, int mat, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Each cut in turn is subtracted from every piece left by the earlier cuts, so one box may
        // end up as several smaller boxes or as none.
        List<float[]> pieces = new ArrayList<>();
        pieces.add(new float[]{x0, y0, z0, x1, y1, z1});
        for (float[] c : CUTS) {
            List<float[]> next = new ArrayList<>();
            for (float[] b : pieces) {
                subtract(b, c, next);
            }
            pieces = next;
        }
        for (float[] b : pieces) {
            s.box(mat, b[0], b[1], b[2], b[3], b[4], b[5]);
        }
    }

    /** Adds to {@code out} the pieces of box {@code b} that lie outside box {@code c}. */
    private static void subtract(float[] b, float[] c, List<float[]> out) {
        for (int i = 0; i < 3; i++) {
            // Touching counts as outside: if the boxes don't strictly overlap on some axis, b is
            // kept whole.
            if (c[i] >= b[i + 3] || c[i + 3] <= b[i]) {
                out.add(b);
                return;
            }
        }
        // Works on a copy, so b stays as it was passed.
        float[] rest = b.clone();
        // Per axis, slices off the part of rest below the cut and the part above it, then narrows
        // rest to the cut's span; the final rest, inside c, is dropped. Example: b with x 0..2, c
        // with x 1..3 covering b on y and z: only x 0..1 is added.
        for (int i = 0; i < 3; i++) {
            if (c[i] > rest[i]) {
                float[] lo = rest.clone();
                lo[i + 3] = c[i];
                out.add(lo);
                rest[i] = c[i];
            }
            if (c[i + 3] < rest[i + 3]) {
                float[] hi = rest.clone();
                hi[i] = c[i + 3];
                out.add(hi);
                rest[i + 3] = c[i + 3];
            }
        }
    }

    private static void pole(Sink s, float[] post, float y0, float y1) {
        // Skips empty or inverted ranges, such as a bracket placed right at the post base.
        if (y1 > y0) {
            s.box(CHROME, post[0] - 0.045f, y0, post[1] - 0.045f, post[0] + 0.045f, y1, post[1] + 0.045f);
        }
    }

    /** Base yaw of support arm {@code i}: facing the centre, splayed, with optional sway. */
    private static float supportYaw(int i, float t, float k) {
        float[] post = POSTS[(int) SUPPORTS[i][0]];
        // atan2(-x, -z) turns the arm's +z toward the origin. Example: post 0 at (-1.20, -1.15)
        // gives about 46.2°, plus 18 for even-indexed arms gives 64.2° at rest. Both arms on post
        // 0 (i = 0 and 2) splay the same way. Sway adds up to ±6°.
        float yaw = (float) Math.toDegrees(Math.atan2(-post[0], -post[1]));
        return yaw + 18.0f * (i % 2 == 0 ? 1 : -1) + k * Mth.sin(t * 0.04f + i * 1.7f) * 6.0f;
    }

    /**
     * Emits one big arm as nested transforms: turret placement, swivel, shoulder lean, forearm
     * bend, head yaw, then jaw offsets or claw fingers, with each joint's boxes in that joint's
     * segment.
     */
    private static void bigArm(Sink s, int a, float t, float k, Pose p) {
        PoseStack pose = s.pose;
        float[] tur = TURRETS[a];
        float[] arm = ARMS[a];
        // The per-arm phase (0, 2.1, 4.2) shifts every sway sine so the three arms move out of
        // step.
        float ph = a * 2.1f;
        pose.pushPose();
        pose.translate(tur[0], 0.0f, tur[1]);
        pose.mulPose(Axis.YP.rotationDegrees(tur[2]));
        // The turret base is emitted before the swivel and stays in the root segment.
        s.seg(ROOT);
        // turret base
        s.part(2);
        s.box(DARK, -0.45f, 0.0f, -0.45f, 0.45f, 0.12f, 0.45f);
        for (int bx = -1; bx <= 1; bx += 2) {
            for (int bz = -1; bz <= 1; bz += 2) {
                s.box(BOLT, bx * 0.39f - 0.03f, 0.12f, bz * 0.39f - 0.03f, bx * 0.39f + 0.03f, 0.145f, bz * 0.39f + 0.03f);
            }
        }
        s.part(2);
        s.box(STEEL, -0.34f, 0.12f, -0.34f, 0.34f, 0.28f, 0.34f);
        s.box(STEEL, -0.34f, 0.36f, -0.34f, 0.34f, 0.42f, 0.34f);
        s.part(2);
        s.box(HAZARD, -0.35f, 0.28f, -0.35f, 0.35f, 0.36f, 0.35f);
        s.part(9);
        s.box(PANEL, -0.2f, 0.12f, -0.53f, 0.2f, 0.5f, -0.37f);
        s.part(11);
        s.box(LAMP, -0.06f, 0.5f, -0.48f, 0.06f, 0.6f, -0.4f);
        // swivel
        pose.mulPose(Axis.YP.rotationDegrees(p != null ? p.swivel(a) : k * Mth.sin(t * 0.02f + ph) * 4.0f));
        s.seg(arm(a, 0));
        s.part(2);
        s.box(PAINT_SHADE, -0.3f, 0.42f, -0.3f, 0.3f, 0.56f, 0.3f);
        float pin = SHOULDER;
        s.box(PAINT, -0.3f, 0.56f, -0.2f, -0.22f, pin + 0.17f, 0.2f);
        s.box(PAINT, 0.22f, 0.56f, -0.2f, 0.3f, pin + 0.17f, 0.2f);
        s.box(DARK, -0.33f, pin - 0.12f, -0.12f, -0.3f, pin + 0.12f, 0.12f);
        s.box(DARK, 0.3f, pin - 0.12f, -0.12f, 0.33f, pin + 0.12f, 0.12f);
        s.box(BOLT, -0.345f, pin - 0.06f, -0.06f, -0.33f, pin + 0.06f, 0.06f);
        s.box(BOLT, 0.33f, pin - 0.06f, -0.06f, 0.345f, pin + 0.06f, 0.06f);
        s.part(9);
        s.box(PANEL, 0.3f, 0.56f, -0.12f, 0.4f, pin - 0.13f, 0.12f);
        // A scripted lean is an offset on the static tilt arm[0], not the whole angle.
        float lean = arm[0] + (p != null ? p.lean(a) : k * Mth.sin(t * 0.035f + ph) * 2.0f);
        float l1 = arm[1];
        float l2 = arm[3];
        // upper arm
        pose.translate(0.0f, pin, 0.0f);
        // Pivots at the shoulder pin; the negative angle about x tilts the arm by lean.
        pose.mulPose(Axis.XP.rotationDegrees(-lean));
        s.seg(arm(a, 1));
        s.part(4);
        s.box(PAINT, -0.22f, -0.18f, -0.15f, -0.1f, l1 + 0.18f, 0.15f);
        s.part(4);
        s.box(PAINT, 0.1f, -0.18f, -0.15f, 0.22f, l1 + 0.18f, 0.15f);
        s.part(4);
        s.box(DARK, -0.1f, 0.22f, -0.08f, 0.1f, l1 - 0.5f, 0.08f);
        s.part(4);
        s.box(PAINT_SHADE, -0.27f, l1 - 0.18f, -0.18f, -0.22f, l1 + 0.18f, 0.18f);
        s.box(PAINT_SHADE, 0.22f, l1 - 0.18f, -0.18f, 0.27f, l1 + 0.18f, 0.18f);
        s.box(BOLT, -0.285f, l1 - 0.07f, -0.07f, -0.27f, l1 + 0.07f, 0.07f);
        s.box(BOLT, 0.27f, l1 - 0.07f, -0.07f, 0.285f, l1 + 0.07f, 0.07f);
        s.box(RIB, -0.26f, 0.32f, -0.05f, -0.22f, l1 - 0.22f, 0.05f);
        // hydraulic ram(s)
        float ramTop = l1 - 0.5f;
        // Example: arm 0 (l1 = 1.3) gives ramTop 0.8 and barrelTop min(0.715, 0.65) = 0.65; arm 2
        // (l1 = 2.25) gives ramTop 1.75 and barrelTop min(1.2375, 1.6) = 1.2375.
        float barrelTop = Math.min(l1 * 0.55f, ramTop - 0.15f);
        s.part(5);
        s.box(STEEL, -0.055f, 0.25f, 0.15f, 0.055f, barrelTop, 0.26f);
        s.part(5);
        s.box(CHROME, -0.028f, barrelTop, 0.177f, 0.028f, ramTop, 0.233f);
        // Only the third arm gets a second ram, mirrored on the -z side.
        if (a == 2) {
            s.part(5);
            s.box(STEEL, -0.055f, 0.25f, -0.26f, 0.055f, barrelTop, -0.15f);
            s.part(5);
            s.box(CHROME, -0.028f, barrelTop, -0.233f, 0.028f, ramTop, -0.177f);
        }
        s.part(10);
        s.box(HOSE, 0.22f, 0.25f, -0.035f, 0.29f, l1 - 0.2f, 0.035f);
        // forearm
        float bend = arm[2] + arm[0] + (p != null ? p.bend(a) : k * Mth.sin(t * 0.027f + ph * 1.3f) * 3.0f);
        pose.pushPose();
        pose.translate(0.0f, l1, 0.0f);
        pose.mulPose(Axis.XP.rotationDegrees(bend));
        s.seg(arm(a, 2));
        s.part(6);
        s.box(PAINT, -0.1f, -0.42f, -0.17f, 0.1f, -0.14f, 0.17f);
        s.part(6);
        s.box(PAINT, -0.1f, -0.14f, -0.15f, 0.1f, l2 - 0.18f, 0.15f);
        s.part(6);
        s.box(PAINT_SHADE, -0.11f, 0.35f, -0.08f, -0.1f, l2 - 0.4f, 0.08f);
        s.box(PAINT_SHADE, 0.1f, 0.35f, -0.08f, 0.11f, l2 - 0.4f, 0.08f);
        s.part(6);
        s.box(PAINT, -0.18f, l2 - 0.18f, -0.18f, 0.18f, l2 + 0.1f, 0.18f);
        s.box(HAZARD, -0.1f, l2 - 0.36f, 0.15f, 0.1f, l2 - 0.2f, 0.16f);
        s.part(10);
        s.box(HOSE, 0.0f, 0.2f, -0.21f, 0.06f, l2 - 0.25f, -0.15f);
        // head
        pose.translate(0.0f, l2 + 0.1f, 0.0f);
        pose.mulPose(Axis.YP.rotationDegrees(p != null ? p.head(a) : k * Mth.sin(t * 0.05f + ph) * 10.0f));
        s.seg(arm(a, 3));
        if (a < 2) {
            // two-jaw gripper
            s.part(7);
            s.box(DARK, -0.14f, 0.0f, -0.14f, 0.14f, 0.15f, 0.14f);
            s.box(STEEL, -0.15f, 0.15f, -0.15f, 0.15f, 0.18f, 0.15f);
            s.box(CHROME, -0.02f, 0.18f, -0.02f, 0.02f, 0.4f, 0.02f);
            float open = 0.04f
                    + (p != null ? Math.max(-0.04f, p.jaw(a)) : k * (Mth.sin(t * 0.04f + ph) * 0.5f + 0.5f) * 0.05f);
            s.part(7);
            pose.pushPose();
            // The left jaw moves by -open along z, the right jaw by +open.
            pose.translate(0.0f, 0.0f, -open);
            s.seg(arm(a, 4));
            s.box(STEEL, -0.04f, 0.18f, -0.13f, 0.04f, 0.36f, -0.08f);
            s.box(DARK, -0.04f, 0.36f, -0.13f, 0.04f, 0.4f, -0.03f);
            pose.popPose();
            s.part(7);
            pose.pushPose();
            pose.translate(0.0f, 0.0f, open);
            s.seg(arm(a, 5));
            s.box(STEEL, -0.04f, 0.18f, 0.08f, 0.04f, 0.36f, 0.13f);
            s.box(DARK, -0.04f, 0.36f, 0.03f, 0.04f, 0.4f, 0.13f);
            pose.popPose();
        } else {
            // three-finger claw
            s.part(7);
            s.box(DARK, -0.14f, 0.0f, -0.14f, 0.14f, 0.12f, 0.14f);
            s.box(CHROME, -0.05f, 0.12f, -0.05f, 0.05f, 0.17f, 0.05f);
            s.part(7);
            // The fingers stay in the head segment, so this arm emits nothing in arm(2, 4) or
            // arm(2, 5) and never reads jaw(2).
            for (int f = 0; f < 3; f++) {
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(f * 120.0f));
                s.box(STEEL, -0.025f, 0.12f, 0.07f, 0.025f, 0.34f, 0.11f);
                s.box(DARK, -0.025f, 0.34f, 0.03f, 0.025f, 0.4f, 0.11f);
                pose.popPose();
            }
        }
        // Pops the forearm push, then the turret push; the shoulder transforms were applied on the
        // turret push and go with it.
        pose.popPose();
        pose.popPose();
        s.seg(ROOT);
    }

    /**
     * Emits support arm i as one stage-8 part: a rod from the post bracket, then a hinged elbow
     * link, in the arm's base and elbow segments.
     */
    private static void supportArm(Sink s, float x, float y, float z, int i, float t, float k, Pose p) {
        PoseStack pose = s.pose;
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(supportYaw(i, t, k) + (p == null ? 0.0f : p.supportYaw(i))));
        s.seg(support(i, 0));
        s.part(8);
        s.box(PAINT, -0.04f, -0.04f, 0.07f, 0.04f, 0.04f, 0.42f);
        // elbow
        pose.translate(0.0f, 0.0f, 0.38f);
        // The elbow hinge sits 0.38 along the rod. Its yaw is -36° for even arms and +36° for odd
        // ones, against the base splay, plus up to ±8° of sway and the scripted elbow offset.
        pose.mulPose(Axis.YP.rotationDegrees(-36.0f * (i % 2 == 0 ? 1 : -1) + k * Mth.sin(t * 0.05f + i) * 8.0f
                + (p == null ? 0.0f : p.supportElbow(i))));
        s.seg(support(i, 1));
        s.box(DARK, -0.04f, 0.04f, -0.04f, 0.04f, 0.07f, 0.04f);
        s.box(PAINT, -0.04f, 0.07f, -0.04f, 0.04f, 0.15f, 0.28f);
        s.box(DARK, -0.08f, 0.06f, 0.28f, 0.08f, 0.16f, 0.32f);
        // One pop undoes the base and elbow transforms together.
        pose.popPose();
        s.seg(ROOT);
    }
}
