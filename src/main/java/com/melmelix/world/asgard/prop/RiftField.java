package com.melmelix.world.asgard.prop;

/**
 * Procedural field for the rift slab's membrane: a row-staircase mask plus three braided,
 * animated layers whose brightness is mapped onto a supplied palette colour.
 *
 * <p>Coordinates: {@code y} is the vertical axis in blocks (rows span -5.5 .. +5.5), {@code z} is
 * the transverse axis in blocks. The layers are meant to be drawn at the three {@code DEPTH[]} planes.
 */
public final class RiftField {

    /** Number of rows in the staircase; see {@link #rowBottom}. */
    public static final int ROWS = 11;
    /** Transverse half-width of the widest rows, before the 0.5 margin. */
    public static final int HW = 3;
    /**
     * The layer index into DEPTH, ARMS, TWIST, SPEED and WEIGHT must stay below this. Those arrays
     * all need exactly this many entries.
     */
    public static final int LAYERS = 3;

    /** Depth offsets of the three membrane layers. */
    public static final float[] DEPTH = {-0.46f, -0.27f, -0.06f};

    // Per-layer weave: arm count (higher = tighter filigree), twist (radial warp of the spiral),
    // spin speed, and weight into the brightness sum.
    private static final float[] ARMS = {3.0f, 2.0f, 5.0f};
    private static final float[] TWIST = {3.2f, -2.1f, 4.6f};
    private static final float[] SPEED = {0.045f, -0.03f, 0.075f};
    private static final float[] WEIGHT = {1.0f, 0.55f, 0.45f};

    private RiftField() {}

    /** Transverse half-extent of a 1-based row: rows above 8 narrow by one per row. */
    public static float halfWidth(int ky) {
        // For example, rows 1..8 give 3.5, row 9 gives 2.5, row 10 gives 1.5 and row 11 gives 0.5,
        // the narrow peak.
        int open = ky <= 8 ? HW : HW - (ky - 8);
        return open + 0.5f;
    }

    /** Bottom of a 1-based row in block y. */
    public static float rowBottom(int ky) {
        // For example, row 1 starts at -5.5 and row 11 at 4.5, so the 11 rows fill -5.5..5.5.
        return (ky - 1) - 5.5f;
    }

    /**
     * Solid mask: signed distance to the nearest edge of the row staircase (side, floor or roof),
     * positive inside.
     */
    public static float inside(float y, float z) {
        float az = Math.abs(z);
        float bottom = -5.5f;
        float top = bottom;
        for (int ky = 1; ky <= ROWS; ky++) {
            // The roof is the top of the highest row still wide enough for this z. For example,
            // |z| = 2 is covered up to row 9, so the roof is at 4.5 - 1 = 3.5. The small epsilon
            // keeps a point exactly on an edge inside.
            if (az <= halfWidth(ky) + 1e-4f) top = (ky - 1) - 5.5f + 1f;
        }
        // Clamping to 1..ROWS lets points above or below the slab still measure against the
        // nearest row instead of indexing past it.
        int ky = Math.max(1, Math.min(ROWS, (int) Math.floor(y - bottom) + 1));
        float side = halfWidth(ky) - az;
        float roof = top - y;
        float floor = y - bottom;
        // Outside the shape the result is negative. A point beyond every row's width gets a roof
        // of -5.5 and reads as outside.
        return Math.min(side, Math.min(floor, roof));
    }

    /**
     * Membrane colour and alpha for one depth layer: a twisted spiral band raised to the fourth
     * power for contrast, a churn term of crossed sines, a pulsing core, a flickering rim near the
     * mask edge, and a mapping of the total brightness onto the palette colour.
     *
     * @param c         palette rgb (0..1)
     * @param out       rgba result, alpha scaled so dark field is nearly transparent
     */
    public static void sample(float y, float z, int layer, float time, float[] c, float[] out) {
        // The centre sits 0.4 above mid-height, and each axis is scaled by its half-extent so that
        // r is about 1 at the slab edge.
        float ey = (y - 0.4f) / 5.5f;
        float ez = z / 3.5f;
        float r = (float) Math.sqrt(ey * ey + ez * ez);
        float th = (float) Math.atan2(ey, ez);
        // Spiral phase: angle plus the per-layer radial twist, spun over time.
        float ph = th + TWIST[layer] * r - time * SPEED[layer];
        float waver = 1.3f * (float) Math.sin(r * 7.0f - time * 0.09f + layer * 2.1f);
        float band = 0.5f + 0.5f * (float) Math.sin(ARMS[layer] * ph + waver);
        // The fourth power turns a mid value of 0.5 into 0.0625, so only the crests stay bright.
        band = band * band * band * band; // firm filigree
        float churn = 0.5f + 0.5f * (float) (
                Math.sin(ey * 7.3f + time * 0.11f + Math.sin(ez * 5.1f - time * 0.07f) * 1.4f)
                        * Math.sin(ez * 6.7f - time * 0.09f + layer * 2.0f));
        float core = (float) Math.exp(-r * r * 9.0f) * (0.85f + 0.15f * (float) Math.sin(time * 0.21f));
        float d = inside(y, z);
        float flick = 0.6f + 0.4f * (float) Math.sin(y * 9.1f + z * 7.7f + time * 0.6f + layer);
        // The rim is brightest at the mask edge (d = 0) and falls to about 1% by d = 1. Outside
        // the mask, d is clamped to 0, so the rim stays at full strength there.
        float rim = (float) Math.exp(-Math.max(0f, d) * 4.5f) * flick;

        // The back layer gets a base brightness from the churn, so even its darkest trough stays
        // faintly lit.
        float i = layer == 0 ? 0.16f + 0.22f * churn : 0f;
        i += (0.7f * band * (0.55f + 0.45f * churn) + 0.75f * core + 0.55f * rim) * WEIGHT[layer];

        float cr;
        float cg;
        float cb;
        // Below 0.45 the colour rises from 35% of the palette to the full palette colour. Above
        // it, the colour blends toward white, reaching at most 80% white once i is 1.05 or more.
        if (i < 0.45f) {
            float t = i / 0.45f;
            cr = lerp(c[0] * 0.35f, c[0], t);
            cg = lerp(c[1] * 0.35f, c[1], t);
            cb = lerp(c[2] * 0.35f, c[2], t);
        } else {
            float t = Math.min(1f, (i - 0.45f) / 0.6f);
            cr = lerp(c[0], 1f, t * t * 0.8f);
            cg = lerp(c[1], 1f, t * t * 0.8f);
            cb = lerp(c[2], 1f, t * t * 0.8f);
        }
        out[0] = cr;
        out[1] = cg;
        out[2] = cb;
        // The back layer is always faintly present; the others stay transparent where dark.
        out[3] = Math.min(1f, (layer == 0 ? 0.3f : 0f) + i * 0.75f);
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
