package com.melmelix.ironman.bench.client;

import com.melmelix.ironman.bench.BenchClear;
import com.melmelix.ironman.bench.BenchSet;
import com.melmelix.ironman.bench.BenchSets;
import com.melmelix.ironman.bench.BenchStep;
import com.melmelix.ironman.bench.StepType;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Click picking on the bench. Pieces are treated as rotated bounding boxes; a click is
 * attributed by which piece's projected screen polygon lies under the pointer, with the
 * distance to the projected centre as a tie-break.
 */
public final class BenchPick {

    static {
        // BenchStep must not import the client renderer (it is also loaded on the server).
        BenchStep.footprints = BenchPick::half;
    }

    /**
     * Empty on purpose: calling it forces class loading, which runs the static block that installs
     * the footprint hook.
     */
    public static void install() {
    }

    private BenchPick() {}

    // Half extents of a flat item icon and of a block icon.
    private static final float ITEM_HALF = 0.09F;
    private static final float BLOCK_HALF = 0.06F;

    /** True if this stack renders as a 3D block in the GUI. */
    static boolean block(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        return !stack.isEmpty() && mc.level != null
                && mc.getItemRenderer().getModel(stack, mc.level, null, 0).isGui3d();
    }

    /** Box of a target: {minX,minY,minZ,maxX,maxY,maxZ} relative to the part's own origin.
     *  Piece parts use the look's size or the model bounds; icon targets use an item or
     *  block box grown with the stacked count. */
    static float[] box(BenchSet set, BenchStep.Target t) {
        // With no target, a flat item-sized box is used so callers always get a six-element array.
        if (t == null) return new float[] { -ITEM_HALF, 0, -ITEM_HALF, ITEM_HALF, 0.03F, ITEM_HALF };
        String look = set == null ? null : set.look;
        if (t.piece != null) {
            float[] sz = BenchLooks.pieceSize(look, t.piece);
            BenchModels.Piece m = BenchModels.piece(look, t.piece);
            BenchLooks.PieceOverride o = BenchLooks.override(look, t.piece);
            // An explicit size wins when there is no model, or when the look overrides the piece.
            if (sz != null && (m == null || o != null))
                return new float[] { -sz[0], 0, -sz[1], sz[0], sz.length > 2 ? sz[2] : Math.min(sz[0], sz[1]), sz[1] };
            // A model with no cubes has no bounds, so it falls through to the default small box.
            if (m != null && m.cubes().length > 0)
                // model bounds, with the floor never above the part's origin
                return new float[] {
                        m.minX(), Math.min(0F, m.minY()), m.minZ(),
                        m.maxX(), m.maxY(), m.maxZ() };
            return new float[] { -0.074F, 0, -0.074F, 0.074F, 0.06F, 0.074F };
        }
        if (t.icon.isEmpty())
            return new float[] { -0.074F, 0, -0.074F, 0.074F, 0.06F, 0.074F };
        // The count is clamped to 1..6, so a zero or negative count draws one icon and large
        // stacks stop growing at six. For example, count 3 as a block gives height 0.363 and a min
        // Z of -0.084.
        int n = Math.max(1, Math.min(6, t.count));
        if (block(t.icon))
            // stacked block icons: height grows per block, the box widens a little for a stack
            return new float[] { -BLOCK_HALF, 0, -BLOCK_HALF - 0.012F * Math.min(2, n - 1),
                    BLOCK_HALF + (n > 1 ? 0.02F : 0), 0.121F * n, BLOCK_HALF };
        // Stacked flat icons: height grows per icon, slightly wider for a stack.
        return new float[] { -ITEM_HALF, 0, -ITEM_HALF, ITEM_HALF + (n > 1 ? 0.012F : 0),
                0.02F + 0.0141F * n, ITEM_HALF };
    }

    /** Ground-plane half extents of a rotated piece, for PLACE and INSERT steps only;
     *  null for any other slot, step type, icon target or a step without an owning set. */
    private static float[] half(BenchStep st, int slot) {
        if (slot < 0 || slot >= st.targets.size()
                || (st.type != StepType.PLACE && st.type != StepType.INSERT)) return null;
        BenchStep.Target t = st.targets.get(slot);
        if (t.piece == null) return null;
        BenchSet set = owner(st);
        if (set == null) return null;
        float[] b = box(set, t);
        // The box may be off-centre, so the larger side is taken to get a symmetric half extent.
        float hx = Math.max(-b[0], b[3]);
        float hz = Math.max(-b[2], b[5]);
        // INSERT targets are treated as unrotated here, matching the waiting pose used in audit.
        float a = (st.type == StepType.INSERT ? 0F : t.rot) * Mth.DEG_TO_RAD;
        // The absolute values give the half extents of the axis-aligned box around the rotated
        // one. At 45 degrees, hx = hz = 0.1 gives about 0.141 on each axis.
        float co = Math.abs(Mth.cos(a)), si = Math.abs(Mth.sin(a));
        return new float[] { hx * co + hz * si, hx * si + hz * co };
    }

    /** The set owning this step. */
    private static BenchSet owner(BenchStep st) {
        // This is a linear scan over every step of every set. Matching uses contains, so it relies
        // on the step's equals, and the first set found wins.
        for (BenchSet set : BenchSets.all()) if (set.steps.contains(st)) return set;
        return null;
    }

    /** Screen projections of the eight corners of the part's box at (x, y, z), rotated rotDeg degrees. */
    private static float[][] corners(float x, float y, float z, float rotDeg, float[] b) {
        float a = rotDeg * Mth.DEG_TO_RAD;
        float co = Mth.cos(a), si = Mth.sin(a);
        float[][] out = new float[8][];
        int i = 0;
        for (int ix = 0; ix < 2; ix++) for (int iy = 0; iy < 2; iy++) for (int iz = 0; iz < 2; iz++) {
            float lx = ix == 0 ? b[0] : b[3], ly = iy == 0 ? b[1] : b[4], lz = iz == 0 ? b[2] : b[5];
            // This rotation about Y must match the one in centre, or picking and the tie-break
            // disagree.
            float wx = x + lx * co + lz * si;
            float wz = z - lx * si + lz * co;
            out[i++] = BenchCam.project(wx, y + ly, wz);
        }
        return out;
    }

    /** Is (mx,my) on screen within the convex hull of the part's projected box, allowing margin? */
    static boolean over(double mx, double my, float x, float y, float z, float rotDeg, float[] b, float margin) {
        float[][] p = corners(x, y, z, rotDeg, b);
        for (float[] q : p) if (q == null) return false; // a corner did not project
        // gift-wrap the projected corners, starting from the leftmost one
        int start = 0;
        // The leftmost corner, with ties broken by the smallest y, is always on the hull, so the
        // wrap can start there.
        for (int i = 1; i < 8; i++) if (p[i][0] < p[start][0] || (p[i][0] == p[start][0] && p[i][1] < p[start][1])) start = i;
        int cur = start;
        // Eight corners give at most eight hull edges. The guard stops the loop even if
        // floating-point ties keep it from returning to start.
        for (int guard = 0; guard < 9; guard++) {
            int next = cur == 0 ? 1 : 0;
            for (int i = 0; i < 8; i++) {
                if (i == cur) continue;
                float cross = (p[next][0] - p[cur][0]) * (p[i][1] - p[cur][1]) - (p[next][1] - p[cur][1]) * (p[i][0] - p[cur][0]);
                // For collinear points the farther one is taken, so the edge skips middle points
                // and cannot loop between them.
                if (cross < 0 || (cross == 0 && dist2(p[cur], p[i]) > dist2(p[cur], p[next]))) next = i;
            }
            float ex = p[next][0] - p[cur][0], ey = p[next][1] - p[cur][1];
            float len = Mth.sqrt(ex * ex + ey * ey);
            // Edges of near-zero length, where projected corners coincide, are skipped to avoid
            // dividing by zero.
            if (len > 0.0001F) {
                // signed distance of the point from this hull edge
                float side = (ex * ((float) my - p[cur][1]) - ey * ((float) mx - p[cur][0])) / len;
                // A point up to margin pixels outside any edge still counts as over. The sign
                // assumes the wrap runs in the orientation chosen by the cross < 0 test.
                if (side < -margin) return false;
            }
            cur = next;
            if (cur == start) break;
        }
        return true;
    }

    private static float dist2(float[] a, float[] b) {
        return (a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]);
    }

    /** Screen position of the centre of the part's rotated box. */
    static float[] centre(float x, float y, float z, float rotDeg, float[] b) {
        float a = rotDeg * Mth.DEG_TO_RAD;
        float co = Mth.cos(a), si = Mth.sin(a);
        float lx = (b[0] + b[3]) * 0.5F, lz = (b[2] + b[5]) * 0.5F;
        return BenchCam.project(x + lx * co + lz * si, y + (b[1] + b[4]) * 0.5F, z - lx * si + lz * co);
    }

    /** Anchor {centre x, topmost projected corner y, centre y}, or null if a corner does not project. */
    static float[] anchor(float x, float y, float z, float rotDeg, float[] b) {
        float[][] p = corners(x, y, z, rotDeg, b);
        float top = Float.MAX_VALUE;
        for (float[] q : p) { if (q == null) return null; top = Math.min(top, q[1]); }
        float[] c = centre(x, y, z, rotDeg, b);
        return c == null ? null : new float[] { c[0], top, c[1] };
    }

    /** Distance from the cursor to the part's projected centre (tie-break when polygons overlap). */
    static float away(double mx, double my, float x, float y, float z, float rotDeg, float[] b) {
        float[] c = centre(x, y, z, rotDeg, b);
        // A box that does not project gets a huge distance, so it loses every tie-break.
        return c == null ? 1_000_000F : (float) Math.hypot(mx - c[0], my - c[1]);
    }

    // Sets and kinds already audited, keyed "id#kind".
    private static final Set<String> AUDITED = new HashSet<>();

    /** Logs clearance problems of every PLACE/INSERT target once per set and kind. */
    static void audit(BenchSet set, int kind) {
        // add returns false for a key already seen, so each set and kind pair is audited at most
        // once per client session.
        if (set == null || !AUDITED.add(set.id + "#" + kind)) return;
        for (int si = 0; si < set.steps.size(); si++) {
            BenchStep st = set.steps.get(si);
            if (st.type != StepType.PLACE && st.type != StepType.INSERT) continue;
            for (int k = 0; k < st.targets.size(); k++) {
                BenchStep.Target t = st.targets.get(k);
                float[] b = box(set, t);
                // checked both where the target is laid and where it waits (at y=0)
                float[] w = st.type == StepType.INSERT
                        ? new float[] { t.x2, t.z2 } : st.waitAt(k, kind);
                report(set, si, k, "laid", kind, t.x, st.height + t.lift, t.z, t.rot, b);
                // The waiting check puts the box on the floor at y = 0.
                report(set, si, k, "waiting", kind, w[0], 0, w[1], st.type == StepType.INSERT ? 0F : t.rot, b);
            }
        }
    }

    private static void report(BenchSet set, int si, int k, String state, int kind,
                               float x, float y, float z, float rot, float[] b) {
        // world-aligned bounds of the rotated box
        float a = rot * Mth.DEG_TO_RAD, co = Math.abs(Mth.cos(a)), sn = Math.abs(Mth.sin(a));
        float hx = Math.max(-b[0], b[3]);
        float hz = Math.max(-b[2], b[5]);
        float ex = hx * co + hz * sn, ez = hx * sn + hz * co;
        // The box is grown to world-aligned bounds here, the same way as in half, before the
        // blocks are checked.
        String problem = BenchClear.problemBlocks(kind,
                x - ex, y + b[1], z - ez, x + ex, y + b[4], z + ez);
        if (problem != null)
            LogUtils.getLogger().warn("Infinity Bound bench clearance: {} step {} slot {} ({}): {}",
                    set.id, si, k, state, problem);
    }
}
