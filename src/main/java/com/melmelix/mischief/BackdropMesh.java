package com.melmelix.mischief;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The distant-city mesh: the backdrop boxes and the ground surfaces, pre-shaded and written into one vertex array.
 *
 * <p>Vertices are stored relative to the camera position the mesh was built for, and that position
 * {@code (camX, camY, camZ)} is kept with the mesh. Colours already include the face tone and the depth fog.</p>
 */
public final class BackdropMesh {
    private BackdropMesh() {
    }

    /** Floats per vertex: px, py, pz (camera-relative), r, g, b (pre-shaded). */
    public static final int STRIDE = 6;

    /** A built mesh: the vertices plus the camera position they were made relative to. */
    public record Mesh(float[] data, int corners, double camX, double camY, double camZ) {
    }

    /**
     * Build the mesh around a camera. Boxes beyond the draw range are skipped; the rest are emitted far to near.
     */
    public static Mesh build(double cx, double cy, double cz, float hazeNear, float hazeFar, float[] fog) {
        // The ground goes in first, so it always precedes every box in the array; the boxes then
        // follow far to near.
        Builder b = new Builder(cx, cy, cz, hazeNear, hazeFar, fog);
        ground(b);

        // A copy, so the set boxes appended below never change the list that Backdrop.boxes()
        // returned.
        List<Backdrop.Box> boxes = new ArrayList<>(Backdrop.boxes());
        double near2 = 240.0 * 240.0;
        for (Backdrop.Box bx : Backdrop.setBoxes()) {
            // Distance from the camera to the box footprint on the XZ plane, zero when the camera
            // stands over it; e.g. camera x 10 with box x 0..4 gives dx 6.
            double dx = Math.max(Math.max(bx.x0() - cx, cx - bx.x1()), 0.0);
            double dz = Math.max(Math.max(bx.z0() - cz, cz - bx.z1()), 0.0);
            if (dx * dx + dz * dz > near2) boxes.add(bx); // set boxes only count when further than 240 blocks
        }
        double[] key = new double[boxes.size()];
        Integer[] order = new Integer[boxes.size()];
        int n = 0;
        // This is 7200 squared, the largest footprint distance a box may have and still be drawn.
        double far2 = 5.184E07;
        for (int i = 0; i < boxes.size(); i++) {
            Backdrop.Box bx = boxes.get(i);
            double dx = Math.max(Math.max(bx.x0() - cx, cx - bx.x1()), 0.0);
            double dz = Math.max(Math.max(bx.z0() - cz, cz - bx.z1()), 0.0);
            double d2 = dx * dx + dz * dz;
            // Skipped boxes keep a key of 0 and never enter order, so only the first n entries of
            // order are filled.
            if (d2 > far2) continue;
            double ex = bx.cx() - cx, ez = bx.cz() - cz;
            // The sort uses the distance to the box centre, not to the footprint edge, so two
            // boxes the camera sees at the same edge distance still sort by their size and
            // position.
            key[i] = ex * ex + ez * ez;
            order[n++] = i;
        }
        Integer[] sorted = Arrays.copyOf(order, n);
        // Comparing key[c] to key[a] sorts the keys in descending order, which makes the farthest
        // box come first.
        Arrays.sort(sorted, (a, c) -> Double.compare(key[c], key[a]));
        for (Integer i : sorted) box(b, boxes.get(i));
        return new Mesh(b.out(), b.corners, cx, cy, cz);
    }

    // ── flat surface tones ──

    public static final float[] WATER_RGB = {0.28f, 0.40f, 0.48f};
    public static final float[] STREET_RGB = {0.42f, 0.42f, 0.43f};
    public static final float[] PARK_RGB = {0.30f, 0.44f, 0.25f};
    public static final float[] LAND_RGB = {0.47f, 0.47f, 0.43f};

    // Building-face shading.
    private static final float TOP = 1.0f;
    private static final float NORTH = 0.62f; // -Z
    private static final float SOUTH = 0.92f; // +Z
    private static final float WEST = 0.84f;  // -X
    private static final float EAST = 0.70f;  // +X

    private static void ground(Builder b) {
        // These must match the setCx in quadStrip, which sets the piece size around the same x
        // centre.
        double setCx = -178.5, setCz = 28;
        double xFar = 5200.0;
        double zN = setCz - 7200.0;
        double zS = setCz + 7200.0;
        double w = 62.0, g = 64.0;
        // Pass 0: water, pass 1: land and streets, pass 2: park.
        for (int pass = 0; pass < 3; pass++) groundPass(b, pass, setCx, setCz, xFar, zN, zS, w, g);
    }

    private static void groundPass(Builder b, int pass, double setCx, double setCz, double xFar, double zN, double zS, double w, double g) {
        // The last row is clipped to zS, so the loop ends exactly at zS even when the span is not
        // a whole number of steps.
        for (double z = zN; z < zS; ) {
            double near = Math.abs(z - setCz);
            // E.g. a row 2000 blocks from setCz is 128 deep; within 1400 it is 48, and past 3000
            // it is 320.
            double dz = near < 1400 ? 48 : near < 3000 ? 128 : 320;      // finer rows near the set centre
            double z1 = Math.min(zS, z + dz), zm = (z + z1) * 0.5;
            if (pass == 0) {
                strip(b, setCx - xFar, setCx + xFar, z, z1, w, WATER_RGB);
            } else if (pass == 2) {
                // park strip, emitted a hair above the ground
                if (zm >= -12000 && zm <= 6000 && parkRow(zm))
                    strip(b, parkSpan()[0], parkSpan()[1], z, z1, g + 0.6, PARK_RGB);
            } else {
                // The shore x can be different at z and at z1, so the land edge follows the shore
                // as a trapezoid and not as a rectangle.
                strip(b, setCx - xFar, Backdrop.jerseyShore(z), Backdrop.jerseyShore(z1), z, z1, g, LAND_RGB);
                quadStrip(b, Backdrop.queensShore(z), Backdrop.queensShore(z1), setCx + xFar, setCx + xFar, z, z1, g, LAND_RGB);
                double[] r0 = Backdrop.roosevelt(z), r1 = Backdrop.roosevelt(z1);
                // The island is drawn only for rows where both ends return a span; a null at
                // either edge leaves that row empty.
                if (r0 != null && r1 != null) quad(b, r0[0], z, r1[0], z1, r1[1], z1, r0[1], z, g, LAND_RGB);
                if (zm >= -12000 && zm <= 6000) {
                    double a0 = Backdrop.westShore(z), a1 = Backdrop.westShore(z1);
                    double e0 = Backdrop.eastShore(z), e1 = Backdrop.eastShore(z1);
                    // Streets are emitted only where the east shore lies past the west shore at
                    // both row edges.
                    if (e0 > a0 && e1 > a1) quadStrip(b, a0, a1, e0, e1, z, z1, g, STREET_RGB);
                }
            }
            z = z1;
        }
    }

    private static boolean parkRow(double z) {
        double[] p = parkSpan();
        return Backdrop.park((p[0] + p[1]) * 0.5, z);
    }

    /** {west, east} x-edges of the park, inset from the avenues around it. */
    private static double[] parkSpan() {
        int i6 = 6;
        // The span runs from 11 blocks inside avenue index 4 to 11 blocks inside avenue index 7.
        return new double[]{Backdrop.avenueX(i6 - 2) + 11, Backdrop.avenueX(i6 + 1) - 11};
    }

    // ── emit ──

    private static void strip(Builder b, double x0, double x1, double z0, double z1, double y, float[] rgb) {
        quadStrip(b, x0, x0, x1, x1, z0, z1, y, rgb);
    }

    private static void strip(Builder b, double x0, double x1n, double x1s, double z0, double z1, double y, float[] rgb) {
        quadStrip(b, x0, x0, x1n, x1s, z0, z1, y, rgb);
    }

    /** A ground slab whose near edge spans (a0,e0) and far edge spans (a1,e1); split along x into pieces. */
    private static void quadStrip(Builder b, double a0, double a1, double e0, double e1, double z0, double z1, double y, float[] rgb) {
        // A slab that has no positive width at either edge makes no vertices. A slab that has
        // width at only one edge still goes through, and its other edge comes out inverted.
        if (e0 <= a0 && e1 <= a1) return;
        double width = Math.max(e0 - a0, e1 - a1);
        // Smaller pieces near the set centre, larger ones further out.
        double setCx = -178.5;
        double mid = (a0 + e0) * 0.5 - setCx;
        // E.g. a 1000-wide slab near the centre gives ceil(1000/160) = 7 pieces. The count is held
        // to 1..64, so very wide far slabs are split into pieces larger than 640.
        int pieces = (int) Math.ceil(width / (Math.abs(mid) < 2500 ? 160 : 640));
        pieces = Math.max(1, Math.min(64, pieces));
        for (int k = 0; k < pieces; k++) {
            double t0 = (double) k / pieces, t1 = (double) (k + 1) / pieces;
            quad(b, a0 + (e0 - a0) * t0, z0, a1 + (e1 - a1) * t0, z1, a1 + (e1 - a1) * t1, z1, a0 + (e0 - a0) * t1, z0, y, rgb);
        }
    }

    /**
     * Four corners make one quad, with no index buffer. Quads from quadStrip wind z0, z1, z1, z0.
     */
    private static void quad(Builder b, double x0, double z0, double x1, double z1, double x2, double z2, double x3, double z3, double y, float[] rgb) {
        b.addVertex(x0, y, z0, rgb, 1.0f);
        b.addVertex(x1, y, z1, rgb, 1.0f);
        b.addVertex(x2, y, z2, rgb, 1.0f);
        b.addVertex(x3, y, z3, rgb, 1.0f);
    }

    /** A box: only the faces turned towards the camera, each with its own shade. */
    private static void box(Builder b, Backdrop.Box bx) {
        float[] c = Backdrop.COLOUR[bx.mat()];
        // Brightness jitter per box in 0.92..1.08, when hash is in 0..1, so neighbouring boxes
        // with the same material still differ.
        float jit = 0.92f + 0.16f * (float) Backdrop.hash(bx.seed(), 3, 17);
        float[] rgb = {c[0] * jit, c[1] * jit, c[2] * jit};
        double x0 = bx.x0(), x1 = bx.x1(), z0 = bx.z0(), z1 = bx.z1(), y0 = bx.y0(), y1 = bx.y1();
        double cx = b.cx, cy = b.cy, cz = b.cz;
        boolean glass = bx.mat() == 0 || bx.mat() == 1 || bx.mat() == 2; // materials 0..2 get a bluish upper tone
        float[] top = glass ? mix(rgb, new float[]{0.70f, 0.80f, 0.92f}, 0.35f) : rgb;
        boolean screens = Backdrop.screens(bx);
        // At most one X face and one Z face are emitted. A camera inside the footprint on an axis
        // gets no face on that axis.
        if (cx < x0) side(b, x0, z1, x0, z0, y0, y1, rgb, top, WEST, screens, bx);
        else if (cx > x1) side(b, x1, z0, x1, z1, y0, y1, rgb, top, EAST, screens, bx);
        if (cz < z0) side(b, x0, z0, x1, z0, y0, y1, rgb, top, NORTH, screens, bx);
        else if (cz > z1) side(b, x1, z1, x0, z1, y0, y1, rgb, top, SOUTH, screens, bx);
        // The roof is emitted only when the camera is above it, at 95% of the base tone.
        if (cy > y1) { // top
            float[] t = scale(rgb, TOP * 0.95f);
            b.addVertex(x0, y1, z0, t, 1.0f);
            b.addVertex(x0, y1, z1, t, 1.0f);
            b.addVertex(x1, y1, z1, t, 1.0f);
            b.addVertex(x1, y1, z0, t, 1.0f);
        }
    }

    private static void side(Builder b, double ax, double az, double bx, double bz, double y0, double y1, float[] rgb, float[] top, float light, boolean screens, Backdrop.Box box) {
        // The lower edge gets 78% of the face light, so each face darkens toward the ground.
        float[] lo = scale(rgb, light * 0.78f), hi = scale(top, light);
        // The screen band: a lit strip with reduced haze, starting 4 blocks up and reaching 18 blocks higher.
        if (screens && y1 - y0 > 12) {
            double sy = Math.min(y1, y0 + 4 + 18);
            // The index depends on the box seed and the face position, so two faces of one box can
            // get different colours. This assumes hash returns a value below 1.
            float[] lit = SCREEN_RGB[(int) (Backdrop.hash(box.seed(), (int) (ax + bz), 5) * SCREEN_RGB.length)];
            b.addVertex(ax, y0, az, lo, 1.0f);
            b.addVertex(bx, y0, bz, lo, 1.0f);
            b.addVertex(bx, y0 + 4, bz, lo, 1.0f);
            b.addVertex(ax, y0 + 4, az, lo, 1.0f);
            b.addVertex(ax, y0 + 4, az, lit, 0.0f);
            b.addVertex(bx, y0 + 4, bz, lit, 0.0f);
            b.addVertex(bx, sy, bz, lit, 0.0f);
            b.addVertex(ax, sy, az, lit, 0.0f);
            // Above the band the face starts again from the band's top with a slightly brighter
            // base, 85% in place of 78%.
            y0 = sy;
            lo = scale(rgb, light * 0.85f);
        }
        b.addVertex(ax, y0, az, lo, 1.0f);
        b.addVertex(bx, y0, bz, lo, 1.0f);
        b.addVertex(bx, y1, bz, hi, 1.0f);
        b.addVertex(ax, y1, az, hi, 1.0f);
    }

    /** Screen colours, one picked per face. */
    static final float[][] SCREEN_RGB = {
            {1.00f, 0.35f, 0.30f}, {1.00f, 0.85f, 0.30f}, {0.35f, 0.85f, 1.00f},
            {0.95f, 0.40f, 0.90f}, {0.50f, 1.00f, 0.45f}, {1.00f, 0.60f, 0.20f}, {0.92f, 0.95f, 1.00f}};

    private static float[] scale(float[] c, float k) {
        return new float[]{c[0] * k, c[1] * k, c[2] * k};
    }

    private static float[] mix(float[] a, float[] b, float t) {
        return new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /** Growable vertex accumulator that applies the per-vertex depth fog as it writes (Y distance counts for half). */
    private static final class Builder {
        final double cx, cy, cz;
        final float near, far;
        final float[] fog;
        /**
         * The starting room is 16384 vertices; the array doubles whenever a vertex would not fit.
         */
        float[] data = new float[16384 * STRIDE];
        int corners;

        Builder(double cx, double cy, double cz, float near, float far, float[] fog) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.near = near;
            this.far = far;
            this.fog = fog;
        }

        void addVertex(double x, double y, double z, float[] rgb, float haze) {
            if ((corners + 1) * STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
            double dx = x - cx, dy = y - cy, dz = z - cz;
            // Vertical distance is halved, so tall faces fog less than the same horizontal
            // distance would.
            double d = Math.sqrt(dx * dx + dz * dz + dy * dy * 0.25);
            // There is no fog within the near distance. Past it, fog rises as 1 -
            // e^(-(d-near)/far); e.g. at d = near + far, h ≈ 0.63.
            float h = (float) (1.0 - Math.exp(-Math.max(0.0, d - near) / far));
            // A haze below 0.5 (the screen band) keeps only 55% of the fog, so screens stay bright
            // in the distance.
            h *= (haze > 0.5f ? 1.0f : 0.55f);
            int o = corners * STRIDE;
            data[o] = (float) dx;
            data[o + 1] = (float) dy;
            data[o + 2] = (float) dz;
            // The result is clamped to 1 and never floored; the fog colours and base tones are all
            // non-negative.
            data[o + 3] = Math.min(1.0f, rgb[0] + (fog[0] - rgb[0]) * h);
            data[o + 4] = Math.min(1.0f, rgb[1] + (fog[1] - rgb[1]) * h);
            data[o + 5] = Math.min(1.0f, rgb[2] + (fog[2] - rgb[2]) * h);
            corners++;
        }

        float[] out() {
            // Trimmed to the vertices written, so the Mesh data length is always corners * STRIDE.
            return Arrays.copyOf(data, corners * STRIDE);
        }
    }
}
