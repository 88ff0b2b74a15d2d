package com.melmelix.flashback.hellfire;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A procedural city skyline.
 * <p>
 * Two pure-math phases:
 * <ol>
 *   <li>{@link #make()} lays out up to 340 towers on a golden-angle spiral
 *       (r grows with sqrt(n) for uniform density), dropping any that come
 *       within 5m of an earlier one.</li>
 *   <li>{@link #build(double,double,double)} emits flat-color quads for a viewer:
 *       only faces turned toward the viewer and only roofs the viewer sits above,
 *       towers sorted far to near. Faces far away are mixed toward {@link #HAZE},
 *       so the city dissolves into the mist.</li>
 * </ol>
 * Towers are near-black slabs with sparse warm/cool-lit windows; the tallest
 * carry a red beacon. Vertices are viewer-relative offsets scaled by {@link #K}.
 */
public final class SkylinePlan {
    /** Scale from world units to mesh units. */
    public static final float K = 0.075f;
    /** Floats per vertex: x, y, z, r, g, b. */
    public static final int STRIDE = 6;

    // Layout frame (meters).
    static final double CX = 0.0;
    static final double CZ = 30.0;
    static final double R0 = 345.0;
    static final double R1 = 1160.0;
    static final double DOWNTOWN = Math.toRadians(38.0);

    /** Distance-fog target color. */
    public static final float[] HAZE = new float[]{0.07f, 0.08f, 0.14f};

    public record Tower(double x0, double x1, double z0, double z1, double top,
                        float[] rgb, int seed, int lit) {}

    public static final List<Tower> TOWERS = make();

    private SkylinePlan() {}

    /** Small avalanche integer hash for deterministic texture. */
    static int hash(int key, int salt) {
        // Two odd multipliers spread the key and salt, then xor-shifts and a multiply mix the high
        // bits into the low ones, so nearby indices give unrelated bit fields.
        int h = key * 73856093 ^ salt * 19349663;
        h ^= h >>> 13;
        h *= 0x5BD1E995;
        return h ^ (h >>> 15);
    }

    private static List<Tower> make() {
        List<Tower> out = new ArrayList<>();
        final int n = 340;
        double ground = 64; // ground level
        for (int i = 0; i < n; i++) {
            int h = hash(i * 7 + 1, 0xFD1);
            // Vogel's model: golden-angle spiral, r = sqrt(fill) -> uniform disc.
            double a = i * 2.399963 + (((h & 0xFF) / 255.0) - 0.5) * 0.20;
            double u = (i + 0.5) / n;
            // Radius runs from R0 at the first tower to R1 at the last, with plus or minus 20 m of
            // jitter; sqrt keeps the area per tower even.
            double r = R0 + (R1 - R0) * Math.sqrt(u) + (((h >>> 8 & 0xFF) / 255.0) - 0.5) * 40.0;
            double x = CX + Math.sin(a) * r;
            double z = CZ - Math.cos(a) * r;
            double w = 16 + (h >>> 16) % 30;
            double d = 16 + (h >>> 21) % 30;
            // Downtown: a Gaussian on the bearing toward DOWNTOWN adds height there;
            // heights are per-tower random and also grow toward the edge.
            double da = Math.atan2(Math.sin(a - DOWNTOWN), Math.cos(a - DOWNTOWN));
            double dt = Math.exp(-da * da / (2 * 0.42 * 0.42));
            // This is 36..105 base, plus 0.07 m per meter past R0, plus up to 239 more at the
            // downtown bearing. Example: r = 745 with dt = 0 gives 36..105 + 28.
            double height = 36 + (h >>> 3) % 70 + (r - R0) * 0.07 + dt * (90 + (h >>> 11) % 150);
            if (dt > 0.4 && ((h >>> 25) % 3 == 0)) { // downtown spires: tall AND slim
                w *= 0.8; d *= 0.8; height += 40;
            }
            double x0 = x - w / 2.0, x1 = x + w / 2.0, z0 = z - d / 2.0, z1 = z + d / 2.0;
            boolean clash = false;
            for (Tower t : out) { // 5m minimum spacing
                // Each footprint grows by 5 m on every side for the test; towers placed earlier
                // win, so the final count is at most 340.
                if (x0 < t.x1 + 5 && x1 > t.x0 - 5 && z0 < t.z1 + 5 && z1 > t.z0 - 5) { clash = true; break; }
            }
            if (clash) continue;
            // Dark slabs: a third neutral gray, the rest with a faint blue cast.
            float k = 0.85f + ((h >>> 5 & 0x1F) / 31.0f) * 0.35f;
            float[] rgb = (h >>> 29) % 3 == 0
                    ? new float[]{0.050f * k, 0.046f * k, 0.050f * k}
                    : new float[]{0.040f * k, 0.046f * k, 0.064f * k};
            // The lit value is 16..33, a window-lit percentage tested in face().
            out.add(new Tower(x0, x1, z0, z1, ground + height, rgb, h, 16 + (h >>> 13) % 18));
        }
        return out;
    }

    /** Vertices (scaled offsets from the viewer, fog applied) for a viewer at the given point. */
    public static float[] build(double ex, double ey, double ez) {
        // Painter's order: towers far to near by center distance.
        Integer[] order = new Integer[TOWERS.size()];
        double[] dist = new double[order.length];
        for (int i = 0; i < order.length; i++) {
            Tower t = TOWERS.get(i);
            order[i] = i;
            double dx = (t.x0 + t.x1) / 2 - ex, dz = (t.z0 + t.z1) / 2 - ez;
            dist[i] = Math.sqrt(dx * dx + dz * dz);
        }
        // Sorting sorts the indices by distance in descending order; dist is indexed by tower, not
        // by sorted position.
        Arrays.sort(order, (p, q) -> Double.compare(dist[q], dist[p]));

        Mesh m = new Mesh(ex, ey, ez);
        double ground = 64;
        for (int i : order) {
            Tower t = TOWERS.get(i);
            // Fog grows linearly from 0.28 at the viewer and caps at 0.86 at about 870 m.
            float fog = (float) Math.min(0.86, 0.28 + dist[i] / 1500.0);
            // Roof: only when the viewer sits above it.
            if (ey > t.top) {
                float[] c = haze(t.rgb, 1.2f, fog);
                m.quad(t.x0, t.top, t.z0,  t.x1, t.top, t.z0,
                        t.x1, t.top, t.z1,  t.x0, t.top, t.z1, c);
            }
            // Outward faces facing the viewer (0 -z, 2 +z, 3 -x, 1 +x).
            if (ez < t.z0) face(m, t, 0, ground, fog);
            if (ez > t.z1) face(m, t, 2, ground, fog);
            if (ex < t.x0) face(m, t, 3, ground, fog);
            if (ex > t.x1) face(m, t, 1, ground, fog);
        }
        return m.data();
    }

    private static void face(Mesh m, Tower t, int f, double ground, float fog) {
        float shade = (f == 0 || f == 2) ? 1.0f : 0.82f; // x-facing sides slightly darker
        float[] c = haze(t.rgb, shade, fog);
        // Local axis u runs along the face, in [0, len].
        double len = (f == 0 || f == 2) ? t.x1 - t.x0 : t.z1 - t.z0;
        wall(m, t, f, 0, ground, len, t.top, 0, c);
        // Windows: 6m grid cells on the wall band; the hash decides lit-ness and
        // color (warm street, cool office, sodium).
        int cols = (int) Math.floor(len / 6.0);
        // The bottom 8 m are left unwindowed; a tower shorter than that gets rows <= 0, which
        // means no windows.
        int rows = (int) Math.floor((t.top - ground - 8.0) / 6.0);
        // Leftover length is split evenly so the window grid sits centred on the face.
        double pad = (len - cols * 6.0) / 2.0;
        float wf = fog * 0.62f; // windows take less fog than walls
        for (int r = 0; r < rows; r++) {
            for (int col = 0; col < cols; col++) {
                int h = hash(t.seed + f * 131, r * 97 + col);
                // The low 7 bits are mapped to 0..99; the window is lit when that value is below
                // lit, so lit is roughly the lit percentage.
                if ((h & 0x7F) * 100 / 128 >= t.lit) continue;
                int kind = h >>> 8 & 7;
                float[] lc = kind < 5 ? new float[]{1.0f, 0.80f, 0.46f} // warm street
                        : kind < 7 ? new float[]{0.74f, 0.84f, 1.0f}   // cool office
                                   : new float[]{1.0f, 0.62f, 0.36f};  // sodium sting
                float b = 0.62f + ((h >>> 12 & 0xF) / 15.0f) * 0.38f;
                float[] cc = mixTo(new float[]{lc[0] * b, lc[1] * b, lc[2] * b}, wf);
                double u0 = pad + col * 6.0 + 1.5;
                double y0 = ground + 6.0 + r * 6.0 + 1.75;
                // A 3 x 2.5 window inside its 6 m cell sits 0.35 out from the wall, so it is not
                // coplanar with it and does not flicker.
                wall(m, t, f, u0, y0, u0 + 3.0, y0 + 2.5, 0.35, cc);
            }
        }
        // Red beacon on towers more than 190 above ground.
        if (t.top - ground > 190) {
            double mid = len / 2.0;
            wall(m, t, f, mid - 1.2, t.top - 1.5, mid + 1.2, t.top + 0.5, 0.4,
                    mixTo(new float[]{0.95f, 0.16f, 0.10f}, wf));
        }
    }

    /** One rectangle on an outward face. u runs along the face; out is the
     *  outward offset from it. */
    private static void wall(Mesh m, Tower t, int f, double u0, double y0, double u1, double y1,
                             double out, float[] c) {
        switch (f) {
            // Face 0 runs u from x1 toward x0 and face 1 from z1 toward z0, so u goes the same way
            // around the tower on every face and the winding stays consistent.
            case 0 -> { double z = t.z0 - out; m.quad(t.x1 - u0, y0, z,  t.x1 - u1, y0, z,
                    t.x1 - u1, y1, z,  t.x1 - u0, y1, z, c); }
            case 2 -> { double z = t.z1 + out; m.quad(t.x0 + u0, y0, z,  t.x0 + u1, y0, z,
                    t.x0 + u1, y1, z,  t.x0 + u0, y1, z, c); }
            case 3 -> { double x = t.x0 - out; m.quad(x, y0, t.z0 + u0,  x, y0, t.z0 + u1,
                    x, y1, t.z0 + u1,  x, y1, t.z0 + u0, c); }
            default -> { double x = t.x1 + out; m.quad(x, y0, t.z1 - u0,  x, y0, t.z1 - u1,
                    x, y1, t.z1 - u1,  x, y1, t.z1 - u0, c); }
        }
    }

    private static float[] haze(float[] rgb, float shade, float fog) {
        return mixTo(new float[]{rgb[0] * shade, rgb[1] * shade, rgb[2] * shade}, fog);
    }

    private static float[] mixTo(float[] c, float f) {
        return new float[]{c[0] + (HAZE[0] - c[0]) * f, c[1] + (HAZE[1] - c[1]) * f, c[2] + (HAZE[2] - c[2]) * f};
    }

    /** Quad accumulator: positions relative to the viewer, scaled by K, followed
     *  by color. */
    static final class Mesh {
        final double ex, ey, ez;
        float[] d = new float[65536];
        int n;

        Mesh(double ex, double ey, double ez) { this.ex = ex; this.ey = ey; this.ez = ez; }

        void quad(double x0, double y0, double z0, double x1, double y1, double z1,
                  double x2, double y2, double z2, double x3, double y3, double z3, float[] c) {
            corner(x0, y0, z0, c); corner(x1, y1, z1, c);
            corner(x2, y2, z2, c); corner(x3, y3, z3, c);
        }

        void corner(double x, double y, double z, float[] c) {
            // Doubling the capacity keeps appends amortised constant; the check runs per vertex,
            // before its six floats are written.
            if (n + STRIDE > d.length) d = Arrays.copyOf(d, d.length * 2);
            d[n++] = (float) ((x - ex) * K);
            d[n++] = (float) ((y - ey) * K);
            d[n++] = (float) ((z - ez) * K);
            d[n++] = c[0]; d[n++] = c[1]; d[n++] = c[2];
        }

        float[] data() { return Arrays.copyOf(d, n); }
    }
}
