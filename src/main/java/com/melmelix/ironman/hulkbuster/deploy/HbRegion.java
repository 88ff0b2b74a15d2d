package com.melmelix.ironman.hulkbuster.deploy;

/**
 * The regions of the packed armor: the bones each draws, its torso set, the pod centre and
 * size, its order, the fan direction into which the cell opens (normalised, pod-local), and the
 * angle of its slot around the torso.
 */
public enum HbRegion {
    /**
     * Bones 0 and 1 are drawn by the torso-head pod and bone 1 again by the back pod, each
     * restricted by its torso set.
     */
    TORSO_HEAD(new int[]{0, 1}, HbRegion.T_FRONT, 0, 3.256f, 0.135f, 1.94f, 2.36f, 1.37f, 3,
            0f, 1f, 0.25f, 180f),
    BACK(new int[]{1}, HbRegion.T_BACK, 0, 3.183f, 0.676f, 1.94f, 2.04f, 0.820f, 2, 0f, 0.55f, 1f, 180f),
    R_ARM(new int[]{2, 3}, HbRegion.T_ALL, 1.417f, 2.82f, 0.221f, 1.09f, 2.64f, 1.18f, 0, 1f, 0.4f, 0.15f, 118f),
    L_ARM(new int[]{4, 5}, HbRegion.T_ALL, -1.417f, 2.82f, 0.221f, 1.09f, 2.64f, 1.18f, 0, -1f, 0.4f, 0.15f, -118f),
    R_LEG(new int[]{6, 7}, HbRegion.T_ALL, 0.594f, 1.274f, 0.003f, 1.08f, 2.55f, 1.65f, 1, 0.8f, 0.1f, 0.55f, 60f),
    L_LEG(new int[]{8, 9}, HbRegion.T_ALL, -0.594f, 1.274f, 0.003f, 1.08f, 2.55f, 1.65f, 1, -0.8f, 0.1f, 0.55f, -60f);

    /** Values for {@link #torso}. */
    public static final int T_ALL = 0, T_FRONT = 1, T_BACK = 2;

    /** Z offset for the back shape. */
    public static final float BACK_Z = 7.2f;

    /** Pod surface halo (blocks). */
    public static final float PAD = 0.1f;

    /** Scale a region's height is packed to. */
    public static final float PACKED = 0.72f;

    /** Formation slots lie on a ring of this radius (blocks). */
    public static final float SLOT_R = 1.95f;

    /** Height of a packed pod's base above the feet once it rests in its slot (blocks). */
    public static final float SLOT_Y = 0.35f;

    public final int[] bones;
    public final int torso;
    public final float cx, cy, cz, sx, sy, sz;
    public final int order;
    public final float fanX, fanY, fanZ;
    public final float slotDeg;

    HbRegion(int[] bones, int torso, float cx, float cy, float cz,
             float sx, float sy, float sz, int order,
             float fanX, float fanY, float fanZ, float slotDeg) {
        this.bones = bones;
        this.torso = torso;
        this.cx = cx; this.cy = cy; this.cz = cz;
        this.sx = sx; this.sy = sy; this.sz = sz;
        this.order = order;
        // Fans are normalised here, so table values need only give a direction; an all-zero fan
        // would divide by zero.
        float n = (float) Math.sqrt(fanX * fanX + fanY * fanY + fanZ * fanZ);
        this.fanX = fanX / n; this.fanY = fanY / n; this.fanZ = fanZ / n;
        this.slotDeg = slotDeg;
    }

    public static HbRegion of(int i) {
        HbRegion[] all = values();
        // Out-of-range indices fall back to TORSO_HEAD instead of failing.
        return i >= 0 && i < all.length ? all[i] : TORSO_HEAD;
    }

    public boolean draws(int bone) {
        for (int b : bones) if (b == bone) return true;
        return false;
    }

    /** Packed package height (blocks): the compressed cell plus its halo. */
    public float packedHeight() { return (sy + PAD * 2) * PACKED; }

    /** The slot centre in pod-local space, relative to the player's feet. */
    public float[] slot() {
        float a = (float) Math.toRadians(slotDeg);
        // The pod rests with its centre half its packed height above the slot base.
        float y = SLOT_Y + packedHeight() * 0.5f;
        // The back is stacked on top of the torso package in the same slot.
        if (this == BACK) y = SLOT_Y + TORSO_HEAD.packedHeight() + 0.12f + packedHeight() * 0.5f;
        // Angle 0 is at -Z, turning toward +X; slotDeg 180 puts the torso and back at +Z.
        return new float[]{(float) Math.sin(a) * SLOT_R, y, -(float) Math.cos(a) * SLOT_R};
    }

    /** Yaw of a pod resting in its slot. */
    public float slotYaw() { return 180f - slotDeg; }
}
