package com.melmelix.mischief.chitauri.client;

/**
 * The leviathan's pieces as boxes in blocks, for {@link LeviathanRenderer}. Each box is
 * [scale mode, pivot xyz, rotation xyz (deg), min xyz, max xyz, six face tiles, joint, glow]:
 * scale mode 0 keeps size and pivot, 1 tapers width and pivot by the segment radius, 2 tapers
 * only the pivot; +z points toward the head. Faces are top, bottom, front, back, left, right;
 * tiles index the 4-wide grid of 16 px cells (0 hull, 1 plate, 2 belly, 3 fin, 4 glow, 5 eye,
 * 6 teeth). Joints 1 and 2 swing the mandibles, 3 lifts the upper jaw, 4 shows only with the
 * maw open; glow 1 draws in the glow pass.
 */
public final class LeviathanShape {

    private LeviathanShape() {}

    /** Skull, jaws, mandibles, eyes and the lit maw. */
    public static final float[][] HEAD = {
            // skull
            {0, 0, 0, 0, 0, 0, 0, -2.6f, -1.8f, -1.5f, 2.6f, 2.0f, 2.5f, 1, 2, 0, 0, 0, 0, 0, 0},
            // upper jaw, lifting as the maw opens
            {0, 0, 0.4f, 2.5f, 0, 0, 0, -2.2f, -0.2f, 0, 2.2f, 0.8f, 3.5f, 1, 6, 0, 0, 0, 0, 3, 0},
            // lower jaw
            {0, 0, -0.6f, 2.5f, 0, 0, 0, -2.0f, -0.9f, 0, 2.0f, 0.1f, 3.2f, 0, 2, 0, 0, 0, 0, 0, 0},
            // mandibles, swinging out
            {0, 2.2f, -0.8f, 2.2f, 0, 0, 0, -0.3f, -0.3f, 0, 0.3f, 0.3f, 2.5f, 6, 6, 6, 6, 6, 6, 1, 0},
            {0, -2.2f, -0.8f, 2.2f, 0, 0, 0, -0.3f, -0.3f, 0, 0.3f, 0.3f, 2.5f, 6, 6, 6, 6, 6, 6, 2, 0},
            // the lit throat, seen only with the maw open
            {0, 0, -0.1f, 2.5f, 0, 0, 0, -1.6f, -0.5f, 0.5f, 1.6f, 0.3f, 3.0f, 4, 4, 4, 4, 4, 4, 4, 1},
            // eyes
            {0, 1.9f, 1.0f, 1.8f, 0, 0, 0, -0.3f, -0.3f, -0.3f, 0.3f, 0.3f, 0.3f, 5, 5, 5, 5, 5, 5, 0, 1},
            {0, -1.9f, 1.0f, 1.8f, 0, 0, 0, -0.3f, -0.3f, -0.3f, 0.3f, 0.3f, 0.3f, 5, 5, 5, 5, 5, 5, 0, 1},
    };

    /** A hull segment: the hull, a dorsal plate and two lit seams along the flanks. */
    public static final float[][] BODY = {
            {1, 0, 0, 0, 0, 0, 0, -0.9f, -0.8f, -1.7f, 0.9f, 0.9f, 1.7f, 1, 2, 0, 0, 0, 0, 0, 0},
            {2, 0, 0.9f, 0, 0, 0, 0, -0.4f, 0, -1.2f, 0.4f, 0.5f, 1.2f, 1, 1, 1, 1, 1, 1, 0, 0},
            {2, 0.91f, 0, 0, 0, 0, 0, 0, -0.1f, -1.5f, 0.05f, 0.1f, 1.5f, 4, 4, 4, 4, 4, 4, 0, 1},
            {2, -0.91f, 0, 0, 0, 0, 0, -0.05f, -0.1f, -1.5f, 0, 0.1f, 1.5f, 4, 4, 4, 4, 4, 4, 0, 1},
    };

    /** The last segment: a tapering hull and an upright tail fin. */
    public static final float[][] TAIL = {
            {1, 0, 0, 0, 0, 0, 0, -0.8f, -0.7f, -3.0f, 0.8f, 0.7f, 1.5f, 1, 2, 0, 0, 0, 0, 0, 0},
            {2, 0, 0, -3.0f, 0, 0, 0, -0.2f, -1.5f, -2.5f, 0.2f, 1.5f, 0, 3, 3, 3, 3, 3, 3, 0, 0},
    };

    /** A weak point: a lit grille on top of the segment. */
    public static final float[][] VENT = {
            {2, 0, 0.9f, 0, 0, 0, 0, -0.6f, 0, -0.8f, 0.6f, 0.3f, 0.8f, 4, 4, 4, 4, 4, 4, 0, 1},
    };

    /** A pair of big side fins, swept up. */
    public static final float[][] FIN_BIG = {
            {2, 1.0f, 0, 0, 0, 0, 30, 0, -0.1f, -1.2f, 3.5f, 0.1f, 1.2f, 3, 3, 3, 3, 3, 3, 0, 0},
            {2, -1.0f, 0, 0, 0, 0, -30, -3.5f, -0.1f, -1.2f, 0, 0.1f, 1.2f, 3, 3, 3, 3, 3, 3, 0, 0},
    };

    /** A pair of small side fins. */
    public static final float[][] FIN_SMALL = {
            {2, 1.0f, 0, 0, 0, 0, 20, 0, -0.08f, -0.8f, 2.0f, 0.08f, 0.8f, 3, 3, 3, 3, 3, 3, 0, 0},
            {2, -1.0f, 0, 0, 0, 0, -20, -2.0f, -0.08f, -0.8f, 0, 0.08f, 0.8f, 3, 3, 3, 3, 3, 3, 0, 0},
    };
}
