/*
 * Builds translucent effect geometry in world space and hands it to a caller-supplied Sink one
 * quad at a time, as four xyz positions and four RGBA colours. The effects are light shafts for
 * two rooms, camera-facing glow discs, fading floor pools and step washes, and moving arc glyphs.
 * Each public method is independent and keeps no state between calls; time drives the pulsing and
 * rotation, and the eye position orients shafts and discs. Shafts, pools and arcs place vertices
 * through put, while discs write positions directly.
 */
package com.melmelix.latveria;

public final class DoomstadtFxPlan {

    private DoomstadtFxPlan() {}

    // Each row: x min, x max, y min, y max, x drift, downward slope, reach, strength.
    private static final float[][] SHAFTS = {
        {-2.8F, 2.8F, 19.0F, 35.0F, -0.03F, 0.62F, 34.0F, 1.00F},
        {-3.0F, 3.0F,  8.0F, 19.0F, 0.03F,  0.34F, 30.0F, 0.85F},
        {-6.8F, -5.2F, 5.0F, 28.0F, -0.06F, 0.46F, 30.0F, 0.80F},
        { 5.2F, 6.8F,  5.0F, 28.0F, 0.06F,  0.46F, 30.0F, 0.80F},
        {-6.6F, -5.4F, 20.0F, 30.0F, 0.16F,  0.70F, 26.0F, 0.42F},
        { 5.4F, 6.6F,  20.0F, 30.0F, -0.16F, 0.70F, 26.0F, 0.42F},
    };
    /**
     * This counts only the throne-room table; the grand-hall table has four rows.
     */
    public static final int SHAFT_COUNT = SHAFTS.length;

    public static final int THRONE_ROOM = 0;
    public static final int GRAND_HALL = 1;

    private static final float[][] GH_SHAFTS = {
        {49.4F, 56.6F, -6.0F, 15.0F, -0.10F, 0.80F, 60.0F, 0.95F},
        {61.4F, 68.6F, -6.0F, 15.0F, -0.08F, 0.82F, 60.0F, 0.90F},
        {73.4F, 80.6F, -6.0F, 15.0F, -0.12F, 0.84F, 60.0F, 0.85F},
        {37.4F, 44.6F, -4.0F, 15.0F, -0.06F, 0.76F, 56.0F, 0.45F},
    };

    private static final float[] NEAR = {1.00F, 0.96F, 0.72F};
    private static final float[] MID  = {0.62F, 0.92F, 0.42F};
    private static final float[] FAR  = {0.20F, 0.56F, 0.34F};

    /**
     * Fills the RGBA at out[at..at+3] for a point a fraction t along a shaft, blending NEAR to MID
     * over t 0..0.35 and MID to FAR over 0.35..1. At t = 0.175, k = 0.5 and red = 1.00 + (0.62 -
     * 1.00) * 0.5 = 0.81. Alpha is 0.205 at t = 0 and 0 at t = 1, scaled by strength and by edge.
     */
    private static void colourAlong(final float t, final float strength, final float edge,
            final float[] out, final int at) {
        final float[] a = t < 0.35F ? NEAR : MID;
        final float[] b = t < 0.35F ? MID  : FAR;
        final float k = t < 0.35F ? t / 0.35F : (t - 0.35F) / 0.65F;
        for (int c = 0; c < 3; c++) out[at + c] = a[c] + (b[c] - a[c]) * k;
        final float alpha = (float) (0.170 * Math.pow(1.0F - t, 1.5) + 0.035 * (1.0F - t));
        out[at + 3] = alpha * strength * edge;
    }

    /**
     * The same pair always gives the same value, so each ray keeps its position, size and strength
     * from frame to frame. Overflowing multiplications wrap as Java int arithmetic does.
     */
    private static float hash(final int a, final int b) {
        int n = a * 374761393 + b * 668265263;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xFFFF) / 65535.0F;
    }

    private static final int SEGMENTS = 7;

    // Receives one quad: four vertex positions (xyz) and four vertex colours (rgba).
    public interface Sink {
        void quad(float[] xyz12, float[] rgba16);
    }

    public static void shafts(final Sink sink, final double time, final boolean low,
            final double ex, final double ey, final double ez) {
        shafts(sink, time, low, ex, ey, ez, THRONE_ROOM);
    }

    /**
     * Each row yields several rays, each ray up to SEGMENTS pieces, and each piece two quads, one
     * per side of the centre line. Rays start on the row's rectangle in the plane z = z0 and move
     * one unit in -z per unit of distance while dropping by the row's slope.
     */
    public static void shafts(final Sink sink, final double time, final boolean low,
            final double ex, final double ey, final double ez, final int room) {
        // Both arrays are reused for every quad, so a Sink that keeps the data must copy it before
        // returning.
        final float[] xyz = new float[12];
        final float[] rgba = new float[16];
        // Any room other than GRAND_HALL selects the throne-room table; rows before index
        // primaries are the main shafts.
        final float[][] set = room == GRAND_HALL ? GH_SHAFTS : SHAFTS;
        final int primaries = room == GRAND_HALL ? 3 : 4;
        final float z0 = room == GRAND_HALL ? 16.0F : 31.0F;
        for (int si = 0; si < set.length; si++) {
            // Low quality drops the secondary rows and gives each kept row three rays.
            if (low && si >= primaries) continue;
            final float[] s = set[si];
            final int rays = low ? 3 : (si >= primaries ? 4 : 7);
            // Brightness swings within 6 percent, with each row's phase offset by 1.7 radians so
            // rows do not pulse together.
            final float breathe = 1.0F + 0.060F * (float) Math.sin(time * 0.21 + si * 1.7);
            for (int i = 0; i < rays; i++) {
                // Ray i stays inside its own slice of the row's width, 20 to 80 percent across it.
                // With rays = 7, i = 0 and a hash of 0.5, u = (0 + 0.2 + 0.3) / 7, about 0.071.
                final float u = (i + 0.20F + 0.60F * hash(si, i)) / rays;
                final float v = 0.12F + 0.76F * hash(si + 17, i * 3 + 1);
                final float ox = s[0] + (s[1] - s[0]) * u;
                final float oy = s[2] + (s[3] - s[2]) * v;
                final float dx = s[4] + (u - 0.5F) * 0.20F;
                final float dy = -(s[5] + (0.5F - v) * 0.10F);
                final float reach = s[6] * (0.62F + 0.5F * hash(si + 5, i + 9));
                final float width = Math.max(1.1F, (s[1] - s[0]) / rays * (1.6F + 2.0F * hash(si + 3, i)));
                final float strength = s[7] * breathe * (0.65F + 0.6F * hash(si + 11, i * 7));
                for (int k = 0; k < SEGMENTS; k++) {
                    final float t0 = k / (float) SEGMENTS;
                    final float t1 = (k + 1) / (float) SEGMENTS;
                    final float d0 = reach * t0, d1 = reach * t1;
                    final float ax = ox + dx * d0, ay = oy + dy * d0, az = z0 - d0;
                    final float bx = ox + dx * d1, by = oy + dy * d1, bz = z0 - d1;
                    // Once a piece starts more than 0.6 below surfaceY, the rest of that ray is
                    // dropped.
                    if (ay < DoomstadtLayout.surfaceY(ax, az) - 0.6F) break;
                    float vx = (float) (ex - ax), vy = (float) (ey - ay), vz = (float) (ez - az);
                    final float rx = bx - ax, ry = by - ay, rz = bz - az;
                    // Widen the ray perpendicular to both its direction and the view direction.
                    final float cx = ry * vz - rz * vy;
                    final float cy = rz * vx - rx * vz;
                    final float cz = rx * vy - ry * vx;
                    float len = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
                    // This skips a piece seen nearly end-on, where the ray points almost at the
                    // eye and the cross product has no usable direction.
                    if (len < 1.0e-4F) continue;
                    // Dividing by len turns c into a unit vector, and the half-width grows 5
                    // percent per unit of distance. For width 2, it is 1.0 at the start and 2 *
                    // 1.5 * 0.5 = 1.5 at distance 10.
                    final float w0 = width * (1.0F + 0.05F * d0) * 0.5F / len;
                    final float w1 = width * (1.0F + 0.05F * d1) * 0.5F / len;
                    for (int side = -1; side <= 1; side += 2) {
                        put(xyz, 0, ax, ay, az);
                        put(xyz, 3, ax + cx * w0 * side, ay + cy * w0 * side, az + cz * w0 * side);
                        put(xyz, 6, bx + cx * w1 * side, by + cy * w1 * side, bz + cz * w1 * side);
                        put(xyz, 9, bx, by, bz);
                        // Centre vertices get edge 1 and outer vertices edge 0, so alpha fades to
                        // nothing across each half-width.
                        colourAlong(t0, strength, 1.0F, rgba, 0);
                        colourAlong(t0, strength, 0.0F, rgba, 4);
                        colourAlong(t1, strength, 0.0F, rgba, 8);
                        colourAlong(t1, strength, 1.0F, rgba, 12);
                        sink.quad(xyz, rgba);
                    }
                }
            }
        }
    }

    /**
     * Raises y to no less than one unit below DoomstadtLayout.surfaceY at the same x and z.
     */
    private static void put(final float[] xyz, final int at, final float x, final float y, final float z) {
        xyz[at] = x;
        xyz[at + 1] = Math.max(y, (float) DoomstadtLayout.surfaceY(x, z) - 1.0F);
        xyz[at + 2] = z;
    }

    public static final int HALO_DISCS = 3;
    public static final int SWEEPS = 5;
    public static final int PULSE_SEGMENTS = 3;

    public static void halo(final Sink sink, final double time, final double ex, final double ey, final double ez) {
        final float cx = 0.5F, cz = -7.5F;
        final float[][] discs = {
            {18.5F, 6.5F, 0.15F},
            {14.0F, 8.5F, 0.11F},
            {11.5F, 4.5F, 0.13F},
        };
        discs(sink, time, ex, ey, ez, cx, cz, discs, new float[]{1.00F, 0.88F, 0.58F});
    }

    public static void portalGlow(final Sink sink, final double time,
            final double ex, final double ey, final double ez) {
        final float x = 24.0F, z = -24.5F, y = -4.0F;
        discs(sink, time, ex, ey, ez, x, z, new float[][] {
            {y + 7.0F, 7.5F,  0.16F},
            {y + 11.0F, 10.0F, 0.07F},
        }, new float[] {0.86F, 1.00F, 0.62F});
    }

    /**
     * One lamp sits on each side, at x = -7.5 and 8.5 with z = 18.5, each with a bright core of
     * radius 1.3 inside a faint halo of radius 3.2.
     */
    public static void lampGlows(final Sink sink, final double time,
            final double ex, final double ey, final double ez) {
        for (int s = -1; s <= 1; s += 2) {
            final float x = s * 8 + 0.5F, z = 18.5F;
            discs(sink, time, ex, ey, ez, x, z, new float[][] {
                {7.95F, 1.3F, 0.70F},
                {8.0F,  3.2F, 0.16F},
            }, new float[] {1.00F, 0.82F, 0.52F});
        }
    }

    // Draws camera-facing discs: each row is height, radius and centre alpha.
    private static void discs(final Sink sink, final double time,
            final double ex, final double ey, final double ez,
            final float cx, final float cz, final float[][] discs, final float[] tint) {
        final float[] xyz = new float[12];
        final float[] rgba = new float[16];
        final float breathe = 1.0F + 0.05F * (float) Math.sin(time * 0.9);
        for (final float[] d : discs) {
            final float y = d[0];
            // This is the unit vector from the disc centre to the eye; a disc within one unit of
            // the eye is skipped.
            float vx = (float) (ex - cx), vy = (float) (ey - y), vz = (float) (ez - cz);
            float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (len < 1.0F) continue;
            vx /= len; vy /= len; vz /= len;
            // a is horizontal and perpendicular to the view, and b is the view crossed with a.
            // Together they span a plane facing the eye, so each disc turns toward the viewer.
            // Looking straight up or down falls back to the x axis.
            float ax = vz, ay = 0.0F, az = -vx;
            float al = (float) Math.sqrt(ax * ax + az * az);
            if (al < 0.001F) { ax = 1.0F; az = 0.0F; al = 1.0F; }
            ax /= al; az /= al;
            final float bx = vy * az - vz * ay;
            final float by = vz * ax - vx * az;
            final float bz = vx * ay - vy * ax;
            // The disc is a fan of 14 wedges; each quad repeats the centre in its first two
            // vertices, so it draws as a triangle.
            final int seg = 14;
            for (int i = 0; i < seg; i++) {
                final double a0 = i * Math.PI * 2.0 / seg;
                final double a1 = (i + 1) * Math.PI * 2.0 / seg;
                final float c0 = (float) Math.cos(a0) * d[1], s0 = (float) Math.sin(a0) * d[1];
                final float c1 = (float) Math.cos(a1) * d[1], s1 = (float) Math.sin(a1) * d[1];
                xyz[0] = cx; xyz[1] = y; xyz[2] = cz;
                xyz[3] = cx; xyz[4] = y; xyz[5] = cz;
                xyz[6] = cx + ax * c0 + bx * s0; xyz[7] = y + ay * c0 + by * s0; xyz[8] = cz + az * c0 + bz * s0;
                xyz[9] = cx + ax * c1 + bx * s1; xyz[10] = y + ay * c1 + by * s1; xyz[11] = cz + az * c1 + bz * s1;
                final float[] centre = {tint[0], tint[1], tint[2], d[2] * breathe};
                final float[] rim = {tint[0] * 0.85F, tint[1] * 0.90F, tint[2] * 0.70F, 0.0F};
                System.arraycopy(centre, 0, rgba, 0, 4);
                System.arraycopy(centre, 0, rgba, 4, 4);
                System.arraycopy(rim, 0, rgba, 8, 4);
                System.arraycopy(rim, 0, rgba, 12, 4);
                sink.quad(xyz, rgba);
            }
        }
    }

    /**
     * Lays three faint pools on the floor at y 1.012 and a wash on each of eight dais steps. Each
     * patch is a grid of quads whose vertex alpha is 0 on its outer border and 1 inside.
     */
    public static void pools(final Sink sink) {
        final float[][] pools = {
            {-5.5F, 1.4F, 0.50F, 0.86F, 0.40F, 0.070F},
            {0.5F,  3.2F, 0.98F, 0.94F, 0.66F, 0.120F},
            {6.5F,  1.4F, 0.50F, 0.86F, 0.40F, 0.070F},
        };
        final float[] xyz = new float[12];
        final float[] rgba = new float[16];
        final float y = 1.012F;
        final float z1 = 18.96F, z0 = z1 - 6.0F;
        final float[] zs = {z0, z0 + 1.6F, z1 - 1.6F, z1};
        final float[] za = {0F, 1F, 1F, 0F};
        for (final float[] p : pools) {
            // The x breaks sit 45 percent of the half-width from the centre, so the middle pool
            // gives -2.7, -0.94, 1.94 and 3.7.
            final float[] xs = {p[0] - p[1], p[0] - p[1] * 0.45F, p[0] + p[1] * 0.45F, p[0] + p[1]};
            final float[] xa = {0F, 1F, 1F, 0F};
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++) {
                    put(xyz, 0, xs[i], y, zs[j]);
                    put(xyz, 3, xs[i + 1], y, zs[j]);
                    put(xyz, 6, xs[i + 1], y, zs[j + 1]);
                    put(xyz, 9, xs[i], y, zs[j + 1]);
                    // Vertex alpha is the x weight times the z weight, so of the 3 by 3 cells only
                    // the middle one has full alpha at all four corners.
                    final float[] al = {xa[i] * za[j], xa[i + 1] * za[j], xa[i + 1] * za[j + 1], xa[i] * za[j + 1]};
                    for (int c = 0; c < 4; c++) {
                        rgba[c * 4] = p[2]; rgba[c * 4 + 1] = p[3]; rgba[c * 4 + 2] = p[4];
                        rgba[c * 4 + 3] = p[5] * al[c];
                    }
                    sink.quad(xyz, rgba);
                }
        }
        // Step out lies at height 5 - out * 0.5 and z 27 - out, so step 1 is at y 4.512 and step 8
        // at 1.012. Its alpha falls from 0.09375 on step 1 to 0.05 on step 8.
        for (int out = 1; out <= 8; out++) {
            final float h = DoomstadtLayout.daisStepHalf(out);
            final float ty = 5.0F - out * 0.5F + 0.012F;
            final float tz0 = 27 - out + 0.02F, tz1 = tz0 + 0.96F;
            final float a = 0.050F + 0.050F * (1.0F - out / 8.0F);
            final float[] xs = {-h, -h * 0.4F + 0.2F, h * 0.4F + 0.8F, h + 1.0F};
            final float[] xa = {0F, 1F, 1F, 0F};
            for (int i = 0; i < 3; i++) {
                put(xyz, 0, xs[i], ty, tz0);
                put(xyz, 3, xs[i + 1], ty, tz0);
                put(xyz, 6, xs[i + 1], ty, tz1);
                put(xyz, 9, xs[i], ty, tz1);
                final float[] al = {xa[i], xa[i + 1], xa[i + 1], xa[i]};
                for (int c = 0; c < 4; c++) {
                    rgba[c * 4] = 0.98F; rgba[c * 4 + 1] = 0.94F; rgba[c * 4 + 2] = 0.66F;
                    rgba[c * 4 + 3] = a * al[c];
                }
                sink.quad(xyz, rgba);
            }
        }
    }

    public static void glyphs(final Sink sink, final double time, final boolean low) {
        final float ro = 6.0F, rm = 4.0F, ri = 2.0F;
        final float[] radius = {ro, ro, ro, ro, ro};
        final float[] speed = {0.050F, -0.034F, 0.062F, -0.045F, 0.085F};
        final float[] phase = {0.0F, 2.6F, 1.1F, 4.3F, 0.4F};
        final float[][] colour = {
            {0.42F, 0.95F, 0.52F}, {0.36F, 0.90F, 0.50F},
            {0.86F, 0.78F, 0.38F}, {0.80F, 0.74F, 0.36F}, {0.28F, 0.80F, 0.46F},
        };
        final int n = low ? 3 : 5;
        for (int i = 0; i < n; i++) {
            final double a = phase[i] + time * speed[i];
            final float len = 0.42F + 0.08F * i;
            // The span runs opposite to the arc's motion, and arc fades from its start, so the
            // bright head leads and the tail trails.
            arc(sink, radius[i], (float) a, len * Math.signum(speed[i]) * -1.0F,
                    colour[i], 0.26F);
        }
        // A short pulse during the first 3 seconds of every 14-second cycle.
        final double cycle = time % 14.0;
        if (cycle < 3.0 && !low) {
            final float k = (float) Math.sin(cycle / 3.0 * Math.PI);
            // round counts completed cycles, so the pulse positions jump to new angles each cycle
            // and stay fixed within it.
            final long round = (long) (time / 14.0);
            for (int i = 0; i < 3; i++) {
                final float a = (float) ((round * 2.399963 + i * 2.1) % (Math.PI * 2));
                // Each position gets two arcs over the same 0.36-radian span drawn from opposite
                // ends, so that span is brightest at both ends.
                arc(sink, ro, a, 0.36F, colour[0], 0.30F * k);
                arc(sink, ro, a + 0.36F, -0.36F, colour[0], 0.30F * k);
            }
        }
    }

    private static void arc(final Sink sink, final float r, final float a, final float len,
            final float[] c, final float alpha) {
        final float[] xyz = new float[12];
        final float[] rgba = new float[16];
        final int steps = 8;
        final float y = 1.018F, half = 0.34F, cx = 0.5F, cz = 12.5F;
        for (int k = 0; k < steps; k++) {
            final float t0 = k / (float) steps, t1 = (k + 1) / (float) steps;
            final float a0 = a + len * t0, a1 = a + len * t1;
            // Alpha along the arc falls as (1 - t)^2: 1 at a, 0.25 halfway and 0 at the far end.
            final float w0 = (1.0F - t0) * (1.0F - t0), w1 = (1.0F - t1) * (1.0F - t1);
            final float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            final float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            // Two bands are drawn per step, r - 0.34 to r and r to r + 0.34. Alpha is 1 on radius
            // r and 0 on each outer edge, giving a 0.68-wide stroke that peaks on the ring line.
            for (int side = 0; side < 2; side++) {
                final float ra = side == 0 ? r - half : r;
                final float rb = side == 0 ? r : r + half;
                final float ea = side == 0 ? 0F : 1F;
                final float eb = side == 0 ? 1F : 0F;
                put(xyz, 0, cx + c0 * ra, y, cz + s0 * ra);
                put(xyz, 3, cx + c0 * rb, y, cz + s0 * rb);
                put(xyz, 6, cx + c1 * rb, y, cz + s1 * rb);
                put(xyz, 9, cx + c1 * ra, y, cz + s1 * ra);
                final float[] al = {w0 * ea, w0 * eb, w1 * eb, w1 * ea};
                for (int q = 0; q < 4; q++) {
                    rgba[q * 4] = c[0]; rgba[q * 4 + 1] = c[1]; rgba[q * 4 + 2] = c[2];
                    rgba[q * 4 + 3] = alpha * al[q];
                }
                sink.quad(xyz, rgba);
            }
        }
    }
}
