package com.melmelix.ironman.hulkbuster.anim;

import com.melmelix.ironman.hulkbuster.HulkbusterAction;

public final class HbRig {
    private HbRig() {}

    // ---------------- bone forward-kinematics ----------------
    private static final float[][] PIVOT = {
            {0f, -38.08938f, -0.39201f},   // 0 BODY
            {0f, -36.28146f, 0f},          // 1 CORE
            {-15.19787f, -31.2155f, 3.03957f}, {-7.09234f, 11.1451f, 7.09234f},   // 2,3 ARM_R upper/fore
            {15.19787f, -31.2155f, 3.03957f},  {7.09234f, 11.1451f, 7.09234f},    // 4,5 ARM_L upper/fore
            {-6.33689f, -11.77501f, 3.0714f},  {-3.35841f, 12.49985f, -8.6583f},  // 6,7 LEG_R thigh/shin
            {6.33689f, -11.77501f, 3.0714f},   {3.35841f, 12.49985f, -8.6583f}    // 8,9 LEG_L thigh/shin
    };
    /**
     * Indexed by bone; -1 marks a chain root, so only forearms and shins inherit a parent
     * transform and every chain is at most two bones long.
     */
    private static final int[] PARENT = {-1, -1, -1, 2, -1, 4, -1, 6, -1, 8};
    // fist / palm hand-local points (arms mirror in X)
    public static final float FIST_X = -1.51878f, FIST_Y = 7.79337f, FIST_Z = -6.64889f;
    public static final float PALM_X = -2.000892f, PALM_Y = 15.813423f, PALM_Z = -13.970354f;
    // knee pivot + leg-local box corners
    public static final float KNEE_X = 0.04544f, KNEE_Y = -1.16103f, KNEE_Z = 5.543455f;
    public static final float FOOT_X0 = -8.28595f, FOOT_X1 = 4.10064f, FOOT_Y = 23.27516f,
            FOOT_Z0 = -7.54549f, FOOT_Z1 = 18.82672f;
    public static final float SHOULDER_X = -0.37715f, SHOULDER_Y = -10.99994f, SHOULDER_Z = 0f;
    // fist knuckle face height in bone space
    public static final float KNUCKLE_Y = 12.5f;
    // core point in core-bone space
    public static final float CORE_X = 0f, CORE_Y = 9.20769f, CORE_Z = -4.932759f;
    // height (in blocks) of the pivot the pose's rx rotation turns about
    public static final float HIP = 2.235938f;

    /**
     * Maps a bone-local point through the bone chain, then the pose's rx (about the HIP height)
     * and rz rotations, to a block-space offset.
     */
    public static float[] point(HbPose pose, int bone, float lx, float ly, float lz) {
        float[] v = {lx, ly, lz};
        float[] sh = new float[3];
        // Walks from the bone up to its root, so the child's own rotation and offset are applied
        // before its parent's.
        for (int i = bone; i >= 0; i = PARENT[i]) {
            // Each bone owns six pose slots: three rotations (x, y, z) then three translations.
            int a = i * 6;
            rotZYX(v, pose.p[a], pose.p[a + 1], pose.p[a + 2]);
            if (i == 2 || i == 4) shoulder(pose.p[a + 2], i == 2, sh);   // upper arms turn about the shoulder point
            else sh[0] = sh[1] = sh[2] = 0f;
            v[0] += PIVOT[i][0] + pose.p[a + 3] + sh[0];
            v[1] += PIVOT[i][1] + pose.p[a + 4] + sh[1];
            v[2] += PIVOT[i][2] + pose.p[a + 5] + sh[2];
        }
        // Model units are sixteenths of a block; X and Y are negated and Y is measured down from
        // 1.5 blocks, e.g. v[1] = 0 with pose.y = 0 gives wy = 1.5.
        float wx = -(v[0] + pose.x) / 16f, wy = 1.5f - (v[1] + pose.y) / 16f, wz = (v[2] + pose.z) / 16f;
        // Near-zero angles are skipped to avoid trig work; the result differs by at most a
        // rounding error.
        if (Math.abs(pose.rx) > 1e-5f) {
            // Rotates Y and Z about the HIP height rather than the origin, so the pose leans about
            // that pivot.
            float g = -pose.rx, c = (float) Math.cos(g), s = (float) Math.sin(g), y0 = wy - HIP;
            wy = HIP + y0 * c - wz * s;
            wz = y0 * s + wz * c;
        }
        if (Math.abs(pose.rz) > 1e-5f) {
            float c = (float) Math.cos(pose.rz), s = (float) Math.sin(pose.rz);
            float x0 = wx, y0 = wy;
            wx = x0 * c - y0 * s;
            wy = x0 * s + y0 * c;
        }
        // Swaps axes into world order: model -Z becomes +X and model +X becomes +Z.
        return new float[]{-wz, wy, wx};    // -Z -> +X ; +X -> +Z
    }

    public static float[] fist(HbPose pose, boolean right) {
        return point(pose, right ? 3 : 5, right ? FIST_X : -FIST_X, FIST_Y, FIST_Z);
    }

    /** The palm point of one forearm, in world space. */
    public static float[] palm(HbPose pose, boolean right) {
        return point(pose, right ? 3 : 5, right ? PALM_X : -PALM_X, PALM_Y, PALM_Z);
    }

    /**
     * Unit direction towards the palm from a point 8 units before it along the forearm's Y axis,
     * in world space. Falls back to +X when the two points coincide.
     */
    public static float[] palmDir(HbPose pose, boolean right) {
        // Same point as the palm but 8 units lower on the forearm's Y axis (15.813423 - 8), giving
        // a direction along the forearm.
        float[] f = point(pose, right ? 3 : 5, right ? PALM_X : -PALM_X, 7.813423f, PALM_Z);
        float[] p = palm(pose, right);
        float dx = p[0] - f[0], dy = p[1] - f[1], dz = p[2] - f[2];
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident points would divide by zero, so +X stands in.
        return len < 1e-5f ? new float[]{1, 0, 0} : new float[]{dx / len, dy / len, dz / len};
    }

    /** Palm sampled through an action's keyframe track. Null when the track gives no pose. */
    public static float[] palm(HulkbusterAction a, float ticks, float strength, float pitch, boolean right) {
        HbPose p = HbPoses.sample(a, ticks, strength, pitch, new HbPose());
        return p == null ? null : palm(p, right);
    }

    /** Core point, mapped to a world point. */
    public static float[] core(HbPose p) { return point(p, 1, CORE_X, CORE_Y, CORE_Z); }

    /** Fist world point for one arm sampled through an action's keyframe track; null when the
     *  track gives no pose. */
    public static float[] fist(HulkbusterAction a, float ticks, float strength, boolean right) {
        HbPose p = HbPoses.sample(a, ticks, strength, new HbPose());
        return p == null ? null : fist(p, right);
    }

    /** Midpoint of both fists; null when the track gives no pose. */
    public static float[] grip(HulkbusterAction a, float ticks, float strength) {
        HbPose p = HbPoses.sample(a, ticks, strength, new HbPose());
        if (p == null) return null;
        float[] r = fist(p, true), l = fist(p, false);
        return new float[]{(r[0] + l[0]) * 0.5f, (r[1] + l[1]) * 0.5f, (r[2] + l[2]) * 0.5f};
    }

    /**
     * Shifts each shin so it rotates about the knee point instead of its pivot.
     * Mutates {@code transforms}; returns the lowest foot corner's Y before the shift minus its Y after.
     */
    public static float knees(float[] transforms) {
        // Starts at the lowest float so the first corner always replaces it.
        float dropCaptured = -3.4028235E38f, dropModel = -3.4028235E38f;
        for (int slot = 0; slot < 2; slot++) {
            // Slot 0 is the right leg (thigh 6, shin 7), slot 1 the left; sg mirrors X for the
            // left side.
            int m = slot == 0 ? 6 : 8, s = slot == 0 ? 7 : 9, sg = slot == 0 ? 1 : -1;
            int si = s * 6, mi = m * 6;
            float[] k = {KNEE_X * sg, KNEE_Y, KNEE_Z};
            float[] rk = k.clone();
            rotZYX(rk, transforms[si], transforms[si + 1], transforms[si + 2]);
            // Translation that moves the rotated knee back onto the unrotated knee, so the shin
            // turns about the knee point.
            float tx = k[0] - rk[0], ty = k[1] - rk[1], tz = k[2] - rk[2];
            // Visits the four bottom corners of the foot box: bit 0 picks X, bit 1 picks Z.
            for (int c = 0; c < 4; c++) {
                float[] at = {((c & 1) == 0 ? FOOT_X0 : FOOT_X1) * sg, FOOT_Y,
                        (c & 2) == 0 ? FOOT_Z0 : FOOT_Z1};
                rotZYX(at, transforms[si], transforms[si + 1], transforms[si + 2]);
                at[0] += PIVOT[s][0] + transforms[si + 3];
                at[1] += PIVOT[s][1] + transforms[si + 4];
                at[2] += PIVOT[s][2] + transforms[si + 5];
                float[] moved = {at[0] + tx, at[1] + ty, at[2] + tz};
                rotZYX(at, transforms[mi], transforms[mi + 1], transforms[mi + 2]);
                rotZYX(moved, transforms[mi], transforms[mi + 1], transforms[mi + 2]);
                // Larger Y is lower in model space, so the max tracks the lowest corner.
                dropModel = Math.max(dropModel, at[1] + transforms[mi + 4]);
                dropCaptured = Math.max(dropCaptured, moved[1] + transforms[mi + 4]);
            }
            // Applied only after both corner sets are measured, because the unshifted corners use
            // the original translation.
            transforms[si + 3] += tx; transforms[si + 4] += ty; transforms[si + 5] += tz;
        }
        return dropModel - dropCaptured;
    }

    /**
     * Offset that makes an upper arm's Z rotation turn about its shoulder point; written into {@code out}.
     */
    public static void shoulder(float rz, boolean right, float[] out) {
        float sx = right ? SHOULDER_X : -SHOULDER_X, sy = SHOULDER_Y;   // SHOULDER_Z = 0: out[2] stays 0
        float c = (float) Math.cos(rz), s = (float) Math.sin(rz);
        // Equals shoulder point minus rotated shoulder point, so rotating then adding this keeps
        // the shoulder fixed.
        out[0] = sx - (sx * c - sy * s);
        out[1] = sy - (sx * s + sy * c);
        out[2] = 0f;
    }

    /** Rotates a point in place: X applied first, Z last. */
    private static void rotZYX(float[] v, float x, float y, float z) {
        // Order matters: X, then Y, then Z; point() and knees() both depend on this order.
        if (x != 0f) { float c = (float) Math.cos(x), s = (float) Math.sin(x), y0 = v[1], z0 = v[2]; v[1] = y0 * c - z0 * s; v[2] = y0 * s + z0 * c; }
        if (y != 0f) { float c = (float) Math.cos(y), s = (float) Math.sin(y), x0 = v[0], z0 = v[2]; v[0] = x0 * c + z0 * s; v[2] = -x0 * s + z0 * c; }
        if (z != 0f) { float c = (float) Math.cos(z), s = (float) Math.sin(z), x0 = v[0], y0 = v[1]; v[0] = x0 * c - y0 * s; v[1] = x0 * s + y0 * c; }
    }
}
