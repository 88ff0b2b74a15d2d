package com.melmelix.quantum.trap.client;

/**
 * The penning trap's solid parts, in block units around the core block's bottom centre: the
 * chamber column stands at the origin, the two tanks at x = ±2 and the cabinet behind at -z.
 * Materials index TrapRenderer.MAT_TEX / MAT_RGB.
 */
final class TrapShape {

    private TrapShape() {}

    /** Boxes: {x0, y0, z0, x1, y1, z1, material}. */
    static final float[][] BOXES = {
            // Base plate, with a hazard stripe along the front edge.
            {-2.5f, 0.00f, -1.50f, 2.5f, 0.25f, 1.00f, 1},
            {-2.5f, 0.25f, 0.90f, 2.5f, 0.30f, 1.00f, 10},
            // Chamber pedestal and its cold plate.
            {-0.60f, 0.25f, -0.60f, 0.60f, 1.00f, 0.60f, 0},
            {-0.50f, 1.00f, -0.50f, 0.50f, 1.10f, 0.50f, 12},
            // Top cap and the cold head above it.
            {-0.55f, 2.90f, -0.55f, 0.55f, 3.10f, 0.55f, 0},
            {-0.30f, 3.10f, -0.30f, 0.30f, 3.35f, 0.30f, 5},
            {-0.18f, 3.35f, -0.18f, 0.18f, 3.55f, 0.18f, 6},
            // Cabinet, its front panel and the warning lamp.
            {-0.80f, 0.25f, -1.55f, 0.80f, 1.30f, -1.00f, 2},
            {-0.70f, 0.45f, -1.56f, 0.70f, 1.05f, -1.55f, 9},
            {-0.10f, 1.30f, -1.35f, 0.10f, 1.40f, -1.15f, 7},
            // Tank stands and caps.
            {-2.45f, 0.25f, -0.45f, -1.55f, 0.92f, 0.45f, 1},
            {1.55f, 0.25f, -0.45f, 2.45f, 0.92f, 0.45f, 1},
            {-2.42f, 1.68f, -0.42f, -1.58f, 1.78f, 0.42f, 0},
            {1.58f, 1.68f, -0.42f, 2.42f, 1.78f, 0.42f, 0},
    };

    /** Cylinders: {axis (0 x, 1 y, 2 z), x, y, z, radius, from, to, material, segments}. */
    static final float[][] CYLS = {
            // Magnet coils around the chamber, and the copper band between them.
            {1, 0f, 0f, 0f, 0.52f, 1.35f, 1.65f, 3, 16},
            {1, 0f, 0f, 0f, 0.52f, 2.35f, 2.65f, 3, 16},
            {1, 0f, 0f, 0f, 0.48f, 1.92f, 2.08f, 4, 16},
            // Feed lines from the tanks to the chamber.
            {0, 0f, 1.05f, 0f, 0.06f, -1.60f, -0.60f, 11, 8},
            {0, 0f, 1.05f, 0f, 0.06f, 0.60f, 1.60f, 11, 8},
            // The vacuum port's collar behind the cabinet.
            {2, 0f, 0.74f, 0f, 0.125f, -1.88f, -1.69f, 12, 12},
    };
}
