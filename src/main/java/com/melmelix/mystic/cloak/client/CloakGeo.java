package com.melmelix.mystic.cloak.client;

/**
 * The cloak's shape tables, in model pixels: the cloth's rest lengths down each span and across
 * each row, the drivers and body poses of the animation states, the sheet's texture coordinates
 * and the rigid parts' quads. The cloth is 13 spans across (12 gaps) and 11 rows down.
 */
final class CloakGeo {

    private CloakGeo() {}

    /** Rows down a span. */
    static final int ROWS = 11;
    /** Spans across. */
    static final int SPANS = 13;

    /** Rest length from row j - 1 to row j; SEG[0] is the anchor row. The whole drop is 21.631. */
    static final float[] SEG = new float[ROWS];

    /**
     * Rest width between span i and span i + 1 at row j, at {@code i * 11 + j}: the anchor
     * spacing at the collar, widening toward the hem.
     */
    static final float[] WID = new float[(SPANS - 1) * ROWS];

    /** Anchor spacing at the collar, and the gap at the hem. */
    private static final float TOP_GAP = 1.36f, HEM_GAP = 1.7f;

    static {
        for (int j = 1; j < ROWS; j++) SEG[j] = 21.631f / (ROWS - 1);
        for (int i = 0; i < SPANS - 1; i++)
            for (int j = 0; j < ROWS; j++)
                WID[i * ROWS + j] = TOP_GAP + (HEM_GAP - TOP_GAP) * j / (ROWS - 1f);
    }

    /**
     * Cloth drivers per animation state (CloakAnim's IDLE..LAND), seven each: gravity, wing,
     * canopy, lift, rise, flutter and life.
     */
    static final float[] DRIVE = {
        1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.10f, 1.0f,  // idle
        0.7f, 0.2f, 0.1f, 0.1f, 0.1f, 0.30f, 1.0f,  // hover
        0.5f, 0.3f, 0.2f, 0.2f, 0.3f, 0.40f, 1.0f,  // ascend
        0.4f, 0.5f, 0.3f, 0.3f, 0.1f, 0.60f, 1.0f,  // flight
        0.3f, 0.4f, 0.2f, 0.4f, 0.0f, 0.90f, 1.0f,  // fast
        0.4f, 0.8f, 0.4f, 0.3f, 0.0f, 0.40f, 1.0f,  // glide
        0.6f, 0.6f, 0.8f, 0.2f, 0.0f, 0.50f, 1.0f,  // brake
        1.0f, 0.2f, 0.3f, 0.0f, 0.0f, 0.20f, 1.0f   // land
    };

    /**
     * The wearer's body pose per animation state, nine each: body tilt (degrees), right arm x and
     * z, left arm x and z, right and left leg x, the legs' spread and the head's counter weight.
     * The idle row is never used: idle is the model's own pose.
     */
    static final float[] POSE = {
          0f,  0.00f, 0.00f,  0.00f,  0.00f,  0.00f,  0.00f, 0.00f, 0.0f,  // idle
          5f, -0.15f, 0.25f, -0.15f, -0.25f,  0.10f, -0.05f, 0.05f, 0.5f,  // hover
          0f, -0.30f, 0.35f, -0.30f, -0.35f,  0.15f,  0.05f, 0.08f, 0.3f,  // ascend
         60f, -0.20f, 0.15f, -0.20f, -0.15f,  0.10f,  0.05f, 0.03f, 0.8f,  // flight
         80f,  0.30f, 0.10f,  0.30f, -0.10f,  0.05f,  0.05f, 0.02f, 0.9f,  // fast
         40f, -0.10f, 1.20f, -0.10f, -1.20f,  0.10f,  0.05f, 0.05f, 0.7f,  // glide
        -20f, -1.00f, 0.60f, -1.00f, -0.60f, -0.40f, -0.20f, 0.10f, 0.4f,  // brake
         -5f, -0.40f, 0.40f, -0.40f, -0.40f, -0.30f, -0.30f, 0.12f, 0.2f   // land
    };

    /** Texture u of each span across the sheet. */
    static final float[] LINE_U = new float[SPANS];
    /** Texture v of each row down the sheet. */
    static final float[] ROW_V = new float[ROWS];

    static {
        for (int i = 0; i < SPANS; i++) LINE_U[i] = i / (SPANS - 1f);
        for (int j = 0; j < ROWS; j++) ROW_V[j] = j / (ROWS - 1f);
    }

    /**
     * The rigid parts (collar, yoke, shoulders, clasp), 24 floats a quad: four corners of
     * x, y, z, u, v, then the normal and the group (0 to 4). The mesh is art the cloak's model
     * supplies; none is built in here.
     */
    static final float[] QUADS = new float[0];
}
