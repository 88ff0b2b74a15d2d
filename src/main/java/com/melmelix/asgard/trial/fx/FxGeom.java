package com.melmelix.asgard.trial.fx;

/**
 * Pure, deterministic VFX math for the trial boss arena — no Minecraft classes, so every builder is
 * unit-testable with a plain sink. Builders emit UV-mapped quads: U runs angularly/lengthwise, V along
 * the effect's own axis, so animated UVs scroll with time.
 *
 * <p>Animation model: {@code t} is a double of continuous game-time. Noise is a hash sampled at
 * integer lattice points; effects that flicker quantize {@code t} into steps before hashing.
 */
public final class FxGeom {
    private FxGeom() {
    }

    public interface Sink {
        void v(double x, double y, double z, float u, float v, int color, float alpha);
    }

    // --- noise ---------------------------------------------------------

    public static float hash(int seed, int i, int t) {
        // Precedence: >>> 0 binds tighter than +, so it applies only to t * 0x7FFFFFFF and is a
        // no-op there; the integer products wrap by design. Keep the mixing constants unchanged,
        // because any change reshapes every bolt, grid and crystal that depends on a seed.
        int h = seed * 374761393 + i * 668265263 + t * 0x7FFFFFFF >>> 0;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Only the low 16 bits are kept, giving values in [0, 1] in steps of 1/65535. Both 0 and 1
        // can come out, so callers see a closed range.
        return (h & 0xFFFF) / 65535.0f;
    }

    /** Hash noise in [-1,1]. */
    public static float snoise(int seed, int i, int t) {
        return hash(seed, i, t) * 2f - 1f;
    }

    public static int mix(int c0, int c1, float f) {
        // f is clamped, so callers may pass overshooting factors such as f * 1.3 in funnel.
        // Anything at or past 1 gives pure c1.
        f = Math.max(0f, Math.min(1f, f));
        // Only the low 24 RGB bits are read and returned, so any alpha byte in c0 or c1 is
        // dropped. With f = 0.5, 0xFF0000 and 0x0000FF give 0x7F007F because the int cast
        // truncates.
        int r = (int) (((c0 >> 16) & 0xFF) * (1 - f) + ((c1 >> 16) & 0xFF) * f);
        int g = (int) (((c0 >> 8) & 0xFF) * (1 - f) + ((c1 >> 8) & 0xFF) * f);
        int b = (int) ((c0 & 0xFF) * (1 - f) + (c1 & 0xFF) * f);
        return (r << 16) | (g << 8) | b;
    }

    // --- primitives ----------------------------------------------------

    private static void quad(Sink s, double[] a, double[] b, double[] c, double[] d,
                             float u0, float v0, float u1, float v1, int c0, int c1, float al0, float al1) {
        // The vertex order a, b, c, d walks the quad's perimeter. a and b carry the v0 row with c0
        // and al0, c and d the v1 row with c1 and al1, so colour and alpha interpolate along V
        // only.
        s.v(a[0], a[1], a[2], u0, v0, c0, al0);
        s.v(b[0], b[1], b[2], u1, v0, c0, al0);
        s.v(c[0], c[1], c[2], u1, v1, c1, al1);
        s.v(d[0], d[1], d[2], u0, v1, c1, al1);
    }

    private static double[] p(double x, double y, double z) {
        return new double[]{x, y, z};
    }

    /** Funnel radius profile: eases r0→r1 with exponent 1.45, so cones/tornadoes can widen or taper. */
    public static double funnelR(double r0, double r1, double f) {
        // The exponent is above 1, so the radius changes slowly near the base and fast near the
        // top. For example, f = 0.5 gives about 37% of the way from r0 to r1.
        return r0 + (r1 - r0) * Math.pow(f, 1.45);
    }

    /** Lateral drift of the axis at height fraction f: squared so the base stays planted, amount scaled by m. */
    public static double[] funnelSway(double m, double f, double t, int seed) {
        // The second term has no m or f² factor but still scales with f, so at f = 0 both offsets
        // are 0. That keeps the base fixed regardless of m.
        double sx = Math.sin(t * 0.045 + seed) * 0.08 * m * f * f + Math.sin(t * 0.11 + f * 5 + seed) * 0.35 * f;
        double sz = Math.cos(t * 0.037 + seed * 1.7) * 0.08 * m * f * f + Math.cos(t * 0.09 + f * 4 - seed) * 0.35 * f;
        return new double[]{sx, sz};
    }

    /**
     * Tapered cylinder/cone along +Y from y; wall quads scroll UV by t * speed, U wraps angularly.
     * Widening r0→r1 gives a cone, r0>r1 a beam; swirl rotates the rings over time.
     */
    public static void funnel(Sink s, double x, double y, double z, double h, double r0, double r1,
                              double t, int seed, int segs, int rings, double twist, double swirl,
                              int c0, int c1, float alpha, float uRep, float vRep, float speed) {
        // Rings are stitched pairwise: each quad joins the previous ring to this one, so the loop
        // emits rings × segs quads. rings = 0 would divide by zero when computing f.
        double[][] prev = null;
        double[] prevF = null;
        for (int j = 0; j <= rings; j++) {
            double f = (double) j / rings;
            double r = funnelR(r0, r1, f) * (1.0 + 0.08 * Math.sin(t * 0.35 + f * 9 + seed));
            double[] sw = funnelSway(h, f, t, seed);
            double cy = y + h * f;
            // The ring holds segs + 1 points, and the last repeats angle 0 plus 2π. U can then run
            // to uRep at the seam without wrapping back to 0 inside one quad.
            double[][] ring = new double[segs + 1][];
            for (int i = 0; i <= segs; i++) {
                double ang = (Math.PI * 2 * i) / segs + twist * f + t * swirl;
                ring[i] = p(x + sw[0] + Math.cos(ang) * r, cy, z + sw[1] + Math.sin(ang) * r);
            }
            if (prev != null) {
                // f0 is the previous ring's height fraction. It is kept in a one-element array
                // only to carry it across loop iterations.
                float f0 = (float) prevF[0], f1 = (float) f;
                float fade0 = fadeTop(f0), fade1 = fadeTop(f1);
                // With the 1.3 factor, colour reaches c1 at f ≈ 0.77, and mix clamps everything
                // above that.
                int col0 = mix(c0, c1, f0 * 1.3f), col1 = mix(c0, c1, f1 * 1.3f);
                for (int i = 0; i < segs; i++) {
                    // V scrolls by the full sc while U drifts at 0.35 × sc, so the texture slides
                    // mostly along the axis with a slight diagonal creep.
                    float sc = (float) t * speed;
                    float u0 = (float) i / segs * uRep + sc * 0.35f, u1 = (float) (i + 1) / segs * uRep + sc * 0.35f;
                    float v0 = f0 * vRep - sc, v1 = f1 * vRep - sc;
                    quad(s, prev[i], prev[i + 1], ring[i + 1], ring[i],
                            u0, v0, u1, v1, col0, col1, alpha * fade0, alpha * fade1);
                }
            }
            prev = ring;
            prevF = new double[]{f};
        }
    }

    private static float fadeTop(float f) {
        // The fade-in starts at 0.25 at the base and reaches 1 at f = 0.125. The fade-out falls
        // linearly from 1 at f = 0.6 to 0 at f = 1, so the top edge is always fully transparent.
        float in = Math.min(1f, f * 6f + 0.25f), out = f < 0.6f ? 1f : Math.max(0f, 1f - (f - 0.6f) / 0.4f);
        return in * out;
    }

    /** Vertical billboard quads strip on a spiralling path (filaments/tentacles); U scrolls along length. */
    public static void ribbon(Sink s, double x, double y, double z, double h, double r0, double r1,
                              double t, int seed, int steps, double turns, double off0, double w,
                              double swirl, int color, float alpha, float speed) {
        double[] pa = null, pb = null;
        for (int k = 0; k <= steps; k++) {
            double f = (double) k / steps;
            // The radius sits 6% plus 0.15 units outside the funnel wall so the ribbon wraps
            // around the funnel instead of sinking into it.
            double r = funnelR(r0, r1, f) * 1.06 + 0.15;
            double[] sw = funnelSway(h, f, t, seed);
            double ang = off0 + f * turns * Math.PI * 2 + t * swirl;
            double cx = x + sw[0] + Math.cos(ang) * r, cz = z + sw[1] + Math.sin(ang) * r, cy = y + h * f;
            double[] qa = p(cx, cy - w * 0.5, cz), qb = p(cx, cy + w * 0.5, cz);
            // The first sample only seeds pa and pb. Each later sample emits one quad, so steps
            // samples give steps quads.
            if (pa != null) {
                float fade = fadeTop((float) f) * (0.75f + 0.25f * (float) Math.sin(f * 40 + t * 0.6));
                // U covers 6 texture repeats over the whole ribbon length and scrolls backward
                // with time.
                float u0 = (float) (k - 1) / steps * 6f - (float) t * speed, u1 = (float) k / steps * 6f - (float) t * speed;
                quad(s, pa, qa, qb, pb, u0, 0f, u1, 1f, color, color, alpha * fade, alpha * fade);
            }
            pa = qa;
            pb = qb;
        }
    }

    /**
     * Jagged lightning from a to b: the straight chord is split, each interior joint displaced
     * perpendicular by snoise sampled at a STEP-quantized time (flashing, not slithering), rendered
     * as a 2-ribbon cross-strip. {@code forks} spawns short branches at random interior joints.
     */
    public static void bolt(Sink s, double x0, double y0, double z0, double x1, double y1, double z1,
                            double t, int seed, double w, double jag, int color, float alpha, int forks) {
        // Integer step keys the noise, so the shape holds still for 2 time units and then jumps.
        // Jitter in t within a step does not change the bolt.
        int step = (int) Math.floor(t * 0.5); // new shape every 2 time units
        int n = 8;
        double[][] pts = new double[n + 1][];
        double dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Near-zero-length bolts are skipped because the basis below divides by len, and then by
        // vl.
        if (len < 1e-3) return;
        // Perpendicular basis
        double ux, uy, uz;
        // For a chord within about 25° of vertical, the horizontal perpendicular would degenerate,
        // so X is used instead. In that case u is not exactly perpendicular to the chord, but v =
        // dir × u still is.
        if (Math.abs(dy) > len * 0.9) { ux = 1; uy = 0; uz = 0; }
        else { ux = -dz / len; uy = 0; uz = dx / len; }
        // v = dir × u
        double vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        double vl = Math.sqrt(vx * vx + vy * vy + vz * vz); vx /= vl; vy /= vl; vz /= vl;
        for (int i = 0; i <= n; i++) {
            double f = (double) i / n;
            // The end joints are fixed to a and b. Interior displacement peaks mid-chord through
            // sin(f·π) and scales with len × 0.12 × jag.
            double amp = (i == 0 || i == n) ? 0 : jag * len * 0.12 * Math.sin(f * Math.PI);
            double o1 = snoise(seed, i, step) * amp, o2 = snoise(seed + 77, i, step) * amp;
            pts[i] = p(x0 + dx * f + ux * o1 + vx * o2, y0 + dy * f + uy * o1 + vy * o2, z0 + dz * f + uz * o1 + vz * o2);
        }
        polyline(s, pts, w, color, alpha, ux, uy, uz, vx, vy, vz);
        for (int k = 0; k < forks; k++) {
            // at falls in [2, n − 2] (2 to 6 for n = 8), so forks never start at the endpoints or
            // at their immediate neighbours.
            int at = 2 + (int) (hash(seed, k + 500, step) * (n - 4));
            double fl = len * 0.18;
            double[] q = pts[at];
            // Fork offsets use the main bolt's u-axis bias so branches lean to one side. Each fork
            // is a 3-point polyline of half width.
            double fx = q[0] + (snoise(seed, k + 900, step) * 0.8 + ux * 0.4) * fl;
            double fy = q[1] + snoise(seed, k + 901, step) * fl * 0.7;
            double fz = q[2] + (snoise(seed, k + 902, step) * 0.8 + uz * 0.4) * fl;
            double[][] fk = { q, p((q[0] + fx) * 0.5 + snoise(seed, k, step) * 0.3, (q[1] + fy) * 0.5, (q[2] + fz) * 0.5 + snoise(seed, k + 1, step) * 0.3), p(fx, fy, fz) };
            polyline(s, fk, w * 0.5, color, alpha * 0.7f, ux, uy, uz, vx, vy, vz);
        }
    }

    private static void polyline(Sink s, double[][] pts, double w, int color, float alpha,
                                 double ux, double uy, double uz, double vx, double vy, double vz) {
        for (int i = 0; i + 1 < pts.length; i++) {
            double[] q0 = pts[i], q1 = pts[i + 1];
            // U runs 0→1 across the whole polyline, not per segment.
            float u0 = (float) i / (pts.length - 1), u1 = (float) (i + 1) / (pts.length - 1);
            // two cross-strips (u and v extents) so the bolt reads from every angle
            quad(s, p(q0[0] - ux * w, q0[1] - uy * w, q0[2] - uz * w), p(q1[0] - ux * w, q1[1] - uy * w, q1[2] - uz * w),
                    p(q1[0] + ux * w, q1[1] + uy * w, q1[2] + uz * w), p(q0[0] + ux * w, q0[1] + uy * w, q0[2] + uz * w),
                    u0, 0, u1, 1, color, color, alpha, alpha);
            quad(s, p(q0[0] - vx * w, q0[1] - vy * w, q0[2] - vz * w), p(q1[0] - vx * w, q1[1] - vy * w, q1[2] - vz * w),
                    p(q1[0] + vx * w, q1[1] + vy * w, q1[2] + vz * w), p(q0[0] + vx * w, q0[1] + vy * w, q0[2] + vz * w),
                    u0, 0, u1, 1, color, color, alpha, alpha);
        }
    }

    /**
     * Discharge ring: a noisy ring of points around (x,y,z) at radius ~r, joined by upright strokes
     * from the ground, with a flat flash band under them. Points shift and flicker per time step,
     * and some segments throw short bolts outward or inward.
     */
    public static void boltRing(Sink s, double x, double y, double z, double r, double h,
                                double t, int seed, int segs, int color, float alpha) {
        int step = (int) Math.floor(t * 0.5);
        double[][] pts = new double[segs + 1][];
        for (int i = 0; i <= segs; i++) {
            // Point segs reuses index 0 (k = i % segs), which closes the ring exactly. Noise is
            // keyed by k, so the seam point matches.
            int k = i % segs;
            double ang = (Math.PI * 2 * k) / segs;
            double rr = r + snoise(seed, k, step) * 1.1;
            // even points stay low; odd points rise up to h
            double yy = y + (k % 2 == 0 ? 0.12 + 0.2 * hash(seed + 1, k, step) : 0.5 + hash(seed + 3, k, step) * h);
            pts[i] = p(x + Math.cos(ang) * rr, yy, z + Math.sin(ang) * rr);
        }
        for (int i = 0; i < segs; i++) {
            double[] q0 = pts[i], q1 = pts[i + 1];
            // The outward normal is taken at the segment's mid-angle, not from the jittered
            // endpoints.
            double ang = (Math.PI * 2 * (i + 0.5)) / segs;
            double nx = Math.cos(ang), nz = Math.sin(ang); // outward direction of this segment
            float flick = 0.55f + 0.45f * hash(seed + 7, i, step);
            // gradient stroke: coloured at the ground, white at the top points.
            float u0 = i * 0.5f, u1 = u0 + 0.5f;
            // The bottom edge sits at a fixed y + 0.05 directly below each point, so the strokes
            // form a fence from the ground up to the noisy ring. Its V1 row uses white.
            quad(s, p(q0[0], y + 0.05, q0[2]), p(q1[0], y + 0.05, q1[2]), q1, q0, u0, 0, u1, 1,
                    color, 0xFFFFFF, alpha * flick, alpha * flick);
            // flat flash band on the ground under the segment
            double w = 0.5;
            quad(s, p(q0[0] - nx * w, y + 0.06, q0[2] - nz * w), p(q1[0] - nx * w, y + 0.06, q1[2] - nz * w),
                    p(q1[0] + nx * w, y + 0.06, q1[2] + nz * w), p(q0[0] + nx * w, y + 0.06, q0[2] + nz * w),
                    u0, 0, u1, 1, color, color, alpha * 0.7f * flick, alpha * 0.7f * flick);
            // occasional lesser bolts outward and inward
            if (i % 5 == step % 5 && segs >= 16) {
                double len = 1.5 + 2.5 * hash(seed + 9, i, step);
                // The seed is offset by 300 + i, or 600 + i for the inward bolts, so side bolts
                // don't share noise with the ring or with each other.
                bolt(s, q0[0], q0[1], q0[2], q0[0] + nx * len, y + 0.2 + hash(seed + 4, i, step) * 1.2, q0[2] + nz * len,
                        t, seed + 300 + i, 0.09, 1.6, color, alpha * 0.9f, 1);
            }
            if (i % 7 == step % 7 && segs >= 16) {
                double len = 1.0 + 1.5 * hash(seed + 11, i, step);
                bolt(s, q1[0], q1[1], q1[2], q1[0] - nx * len, y + 0.15, q1[2] - nz * len,
                        t, seed + 600 + i, 0.07, 1.4, color, alpha * 0.6f, 0);
            }
        }
    }

    public static void ring(Sink s, double x, double y, double z, double r0, double r1, int segs,
                            int color, float a0, float a1, float uRep, float scroll) {
        for (int i = 0; i < segs; i++) {
            // r0 is the V0 edge and r1 the V1 edge. a0 and a1 therefore set alpha at the inner and
            // outer radius, and either radius may be larger.
            double t0 = (Math.PI * 2 * i) / segs, t1 = (Math.PI * 2 * (i + 1)) / segs;
            float u0 = (float) i / segs * uRep + scroll, u1 = (float) (i + 1) / segs * uRep + scroll;
            quad(s, p(x + Math.cos(t0) * r0, y, z + Math.sin(t0) * r0), p(x + Math.cos(t1) * r0, y, z + Math.sin(t1) * r0),
                    p(x + Math.cos(t1) * r1, y, z + Math.sin(t1) * r1), p(x + Math.cos(t0) * r1, y, z + Math.sin(t0) * r1),
                    u0, 0, u1, 1, color, color, a0, a1);
        }
    }

    /** Upright cylinder wedges with V scrolled down (energy columns). */
    public static void column(Sink s, double x, double y, double z, double r, double h, int segs,
                              int color, float a0, float a1, float uRep, float vRep, float scroll, double spin) {
        for (int i = 0; i < segs; i++) {
            double t0 = (Math.PI * 2 * i) / segs + spin, t1 = (Math.PI * 2 * (i + 1)) / segs + spin;
            float u0 = (float) i / segs * uRep, u1 = (float) (i + 1) / segs * uRep;
            // V runs from −scroll to vRep − scroll, so increasing scroll moves the texture upward
            // relative to the geometry, and the texture itself appears to flow down.
            quad(s, p(x + Math.cos(t0) * r, y, z + Math.sin(t0) * r), p(x + Math.cos(t1) * r, y, z + Math.sin(t1) * r),
                    p(x + Math.cos(t1) * r, y + h, z + Math.sin(t1) * r), p(x + Math.cos(t0) * r, y + h, z + Math.sin(t0) * r),
                    u0, -scroll, u1, vRep - scroll, color, color, a0, a1);
        }
    }

    /** Crystal spike: an upright faceted trunk at (x,y,z) with leaning prongs around it. */
    public static void spire(Sink s, double x, double y, double z, double h, double r, int seed,
                             int color, float alpha) {
        crystal(s, x, y, z, h, r, 0, 0, seed, color, alpha);
        // three branch prongs off the trunk, deterministic from seed
        for (int k = 0; k < 3; k++) {
            // The prong angles are spread 120° apart and offset by seed, so the same seed always
            // gives the same spire.
            double ang = seed * 1.3 + k * Math.PI * 2 / 3;
            double lean = 0.35 + 0.15 * hash(seed, k, 0);
            crystal(s, x + Math.cos(ang) * r * 0.8, y, z + Math.sin(ang) * r * 0.8,
                    h * (0.35 + 0.15 * hash(seed, k, 1)), r * 0.45, Math.cos(ang) * lean, Math.sin(ang) * lean,
                    seed + k + 1, color, alpha * 0.9f);
        }
    }

    private static void crystal(Sink s, double x, double y, double z, double h, double r, double lx, double lz,
                                int seed, int color, float alpha) {
        // Very short crystals are skipped, which also drops the tiny prongs of small spires.
        if (h < 0.05) return;
        int n = 6;
        double tipY = y + h, tipX = x + lx * h, tipZ = z + lz * h;
        double midY = y + h * 0.62, midX = x + lx * h * 0.62, midZ = z + lz * h * 0.62;
        for (int i = 0; i < n; i++) {
            // seed is added as a raw radian offset, rotating the facets per crystal.
            double t0 = (Math.PI * 2 * i) / n + seed, t1 = (Math.PI * 2 * (i + 1)) / n + seed;
            // hash slot 7 gives each base vertex a radius jitter of 0.85 to 1.15 × r. The mid ring
            // is a fixed 1.05 × r, so crystals bulge before tapering to the tip.
            double rb = r * (0.85 + 0.3 * hash(seed, i, 7));
            double[] b0 = p(x + Math.cos(t0) * rb, y, z + Math.sin(t0) * rb), b1 = p(x + Math.cos(t1) * rb, y, z + Math.sin(t1) * rb);
            double[] m0 = p(midX + Math.cos(t0) * r * 1.05, midY, midZ + Math.sin(t0) * r * 1.05), m1 = p(midX + Math.cos(t1) * r * 1.05, midY, midZ + Math.sin(t1) * r * 1.05);
            double[] tip = p(tipX, tipY, tipZ);
            float lit = 0.55f + 0.45f * (float) Math.max(0, Math.cos(t0 + 0.5)); // facet shading
            quad(s, b0, b1, m1, m0, 0, 0, 1, 1, color, color, alpha * lit, alpha * lit);
            // The tip quad repeats the tip point, making a triangle. Its top alpha is 1.2 × lit
            // and may exceed the base alpha.
            quad(s, m0, m1, tip, tip, 0, 0, 1, 1, color, 0xFFFFFF, alpha * lit, alpha * lit * 1.2f);
        }
    }

    /**
     * Gate: a vertical disc at anchor (x,y,z) facing yaw, spinning via UV scroll, with a hot inner
     * colour and lightning crawling around the rim.
     */
    public static void portal(Sink s, double x, double y, double z, double yaw, double r,
                              double t, int seed, int segs, int color, int rim, float alpha) {
        // Local frame in the ring plane (plane containing Y).
        double rx = Math.cos(yaw), rz = Math.sin(yaw);
        for (int i = 0; i < segs; i++) {
            double t0 = (Math.PI * 2 * i) / segs, t1 = (Math.PI * 2 * (i + 1)) / segs;
            float u0 = (float) i / segs * 2f + (float) t * 0.03f, u1 = (float) (i + 1) / segs * 2f + (float) t * 0.03f;
            // three radial bands of quads from the centre out to r
            for (int band = 0; band < 3; band++) {
                // Band 0 starts at radius 0, so its inner edge collapses to the centre point and
                // its quads are triangles.
                double ra = r * band / 3.0, rb = r * (band + 1) / 3.0;
                double wob = 0.06 * Math.sin(t * 0.3 + i);
                // The disc is spanned by (cos yaw, 0, sin yaw) horizontally and world Y
                // vertically, so yaw turns it about the vertical axis.
                double[] p0 = p(x + rx * Math.cos(t0) * ra, y + Math.sin(t0) * ra, z + rz * Math.cos(t0) * ra);
                double[] p1 = p(x + rx * Math.cos(t1) * ra, y + Math.sin(t1) * ra, z + rz * Math.cos(t1) * ra);
                double[] p2 = p(x + rx * Math.cos(t1) * rb * (1 + wob), y + Math.sin(t1) * rb * (1 + wob), z + rz * Math.cos(t1) * rb * (1 + wob));
                double[] p3 = p(x + rx * Math.cos(t0) * rb * (1 + wob), y + Math.sin(t0) * rb * (1 + wob), z + rz * Math.cos(t0) * rb * (1 + wob));
                float va = band / 3f * 2f - (float) t * 0.06f, vb = (band + 1) / 3f * 2f - (float) t * 0.06f;
                int ca = band == 0 ? rim : color, cb = band == 2 ? mix(color, 0, 0.35f) : color; // bright inner edge, dark outer
                // Inner-band alpha is 1.3 × alpha and can exceed 1 when alpha > 0.77.
                float aa = band == 0 ? alpha * 1.3f : alpha, ab = band == 2 ? alpha * 0.5f : alpha;
                quad(s, p0, p1, p2, p3, u0, va, u1, vb, ca, cb, aa, ab);
            }
        }
        // lightning crawling the rim
        int step = (int) Math.floor(t * 0.5);
        // Rim bolts span two segments each. With odd segs the last bolt overshoots to angle 2π +
        // 2π/segs, so rim coverage overlaps.
        for (int i = 0; i < segs; i += 2) {
            double t0 = (Math.PI * 2 * i) / segs, t1 = (Math.PI * 2 * (i + 2)) / segs;
            double rr0 = r * (1.02 + 0.12 * hash(seed, i, step)), rr1 = r * (1.02 + 0.12 * hash(seed, i + 2, step));
            bolt(s, x + rx * Math.cos(t0) * rr0, y + Math.sin(t0) * rr0, z + rz * Math.cos(t0) * rr0,
                    x + rx * Math.cos(t1) * rr1, y + Math.sin(t1) * rr1, z + rz * Math.cos(t1) * rr1,
                    t, seed + i, 0.09, 1.2, color, alpha, 0);
        }
    }

    /** Shell sphere (plasma globe / shield): lon×lat grid with UV scroll. */
    public static void orb(Sink s, double x, double y, double z, double r, double t,
                           int lon, int lat, int color, int dark, float alpha) {
        for (int j = 0; j < lat; j++) {
            double ph0 = -Math.PI / 2 + (Math.PI * j) / lat, ph1 = -Math.PI / 2 + (Math.PI * (j + 1)) / lat;
            for (int i = 0; i < lon; i++) {
                // Longitude rotates with t at 0.12 rad per unit while U also scrolls, so the
                // surface visibly spins.
                double th0 = (Math.PI * 2 * i) / lon + t * 0.12, th1 = (Math.PI * 2 * (i + 1)) / lon + t * 0.12;
                double[] p0 = p(x + r * Math.cos(ph0) * Math.cos(th0), y + r * Math.sin(ph0), z + r * Math.cos(ph0) * Math.sin(th0));
                double[] p1 = p(x + r * Math.cos(ph0) * Math.cos(th1), y + r * Math.sin(ph0), z + r * Math.cos(ph0) * Math.sin(th1));
                double[] p2 = p(x + r * Math.cos(ph1) * Math.cos(th1), y + r * Math.sin(ph1), z + r * Math.cos(ph1) * Math.sin(th1));
                double[] p3 = p(x + r * Math.cos(ph1) * Math.cos(th0), y + r * Math.sin(ph1), z + r * Math.cos(ph1) * Math.sin(th0));
                float u0 = (float) i / lon * 2f + (float) t * 0.02f, u1 = (float) (i + 1) / lon * 2f + (float) t * 0.02f;
                float v0 = (float) j / lat - (float) t * 0.04f, v1 = (float) (j + 1) / lat - (float) t * 0.04f;
                // Colour darkens toward the poles through |sin φ| of the lower latitude edge, so
                // each quad is flat-coloured.
                int c = mix(color, dark, (float) Math.abs(Math.sin(ph0)));
                quad(s, p0, p1, p2, p3, u0, v0, u1, v1, c, c, alpha, alpha);
            }
        }
    }

    /**
     * Ground damage grid: a lattice of flat strips over a disc of radius R. Strips whose parity matches
     * {@code live} are hot — brighter, wider and whiter as {@code charge} runs 0→1 — the rest stay dim.
     */
    public static void grid(Sink s, double x, double y, double z, double R, double spacing,
                            double t, int live, float charge, int rgb, float a) {
        // n covers ±R, so strips reach past the disc edge when R is not a multiple of spacing.
        // Those strips get half = 0 and are skipped.
        int n = (int) Math.ceil(R / spacing);
        // one set of strips per axis; parity is (k + axis) mod 2
        for (int axis = 0; axis < 2; axis++) {
            for (int k = -n; k <= n; k++) {
                double off = k * spacing;
                double half = Math.sqrt(Math.max(0, R * R - off * off));
                // Chords shorter than a 1-unit span are skipped so no sliver strips appear at the
                // rim.
                if (half < 0.5) continue;
                // (k + axis) & 1 is 0 or 1, so live must be 0 or 1, or no strip is ever hot.
                // Negative k works because & 1 on two's complement still yields the parity.
                boolean alive = ((k + axis) & 1) == live;
                float br = alive ? a * (0.25f + 0.75f * charge) : a * 0.18f;
                double w = alive ? 0.16 + 0.30 * charge : 0.12; // half-thickness
                int c = alive ? mix(rgb, 0xFFFFFF, charge * 0.30f) : rgb;
                float sc = (float) t * 0.05f; // U scroll over time
                if (axis == 0) {
                    quad(s, p(x + off - w, y, z - half), p(x + off - w, y, z + half),
                            p(x + off + w, y, z + half), p(x + off + w, y, z - half),
                            -sc, 0f, (float) (half * 0.5) - sc, 1f, c, c, br, br);
                } else {
                    quad(s, p(x - half, y, z + off - w), p(x + half, y, z + off - w),
                            p(x + half, y, z + off + w), p(x - half, y, z + off + w),
                            sc, 0f, (float) (half * 0.5) + sc, 1f, c, c, br, br);
                }
            }
        }
    }

    /**
     * Arena cage: {@code n} posts on a circle of radius R, each throwing a vertical forked bolt of
     * height h, optionally arced to the next post, plus a faint ring on the ground.
     */
    public static void cage(Sink s, double x, double y, double z, double R, double h, int n,
                            double t, int seed, int rgb, float a, boolean arcs) {
        for (int k = 0; k < n; k++) {
            // Every post uses the same t · 0.004 turn, so spacing between posts is kept.
            double ang = (Math.PI * 2 * k) / n + t * 0.004; // the whole field turns slowly
            double px = x + Math.cos(ang) * R, pz = z + Math.sin(ang) * R;
            // vertical strike from each post
            bolt(s, px, y, pz, px + snoise(seed, k, (int) (t * 0.5)) * 1.5, y + h,
                    pz + snoise(seed + 1, k, (int) (t * 0.5)) * 1.5, t, seed + k * 13, 0.16, 0.5, rgb, a, 2);
            // an arc between this post and the next
            if (arcs) {
                double ang1 = (Math.PI * 2 * (k + 1)) / n + t * 0.004;
                double qx = x + Math.cos(ang1) * R, qz = z + Math.sin(ang1) * R;
                // Arc height changes every 4 time units. With h < 3 the range is inverted and the
                // arc drops toward the ground.
                double yy = y + 1.5 + hash(seed, k, (int) (t * 0.25)) * (h - 3.0);
                bolt(s, px, yy, pz, qx, yy, qz, t, seed + 400 + k, 0.08, 1.0, rgb, a * 0.8f, 1);
            }
        }
        // faint ring on the ground under the posts
        ring(s, x, y + 0.05, z, R - 1.2, R + 1.2, n * 4, rgb, a * 0.5f, 0f, 8f, (float) (t * 0.01));
    }

    /**
     * A river of lightning: a flat ribbon running outward from radius r0 to len along direction
     * {@code ang}, with noisy width and lateral offset, a pulsing alpha and slow V scroll, plus a
     * faint upright membrane along its midline.
     */
    public static void river(Sink s, double x, double y, double z, double ang, double r0, double len,
                             double w, double t, int seed, int rgb, float a) {
        // Segments are about 1.5 units long. If len ≤ r0, n ≤ 0 and nothing is drawn.
        int n = (int) Math.ceil((len - r0) / 1.5);
        double dx = Math.cos(ang), dz = Math.sin(ang);
        double nx = -dz, nz = dx; // cross axis
        for (int i = 0; i < n; i++) {
            double ra = r0 + (len - r0) * i / n, rb = r0 + (len - r0) * (i + 1) / n;
            // Width and offset are sampled at integer time 0, so the river's shape is fixed per
            // seed and only alpha and V animate.
            double wa = w * (0.6 + 0.8 * hash(seed, i, 0)), wb = w * (0.6 + 0.8 * hash(seed, i + 1, 0));
            double oa = snoise(seed + 9, i, 0) * w * 0.6, ob = snoise(seed + 9, i + 1, 0) * w * 0.6;
            float pulse = 0.75f + 0.25f * (float) Math.sin(t * 0.15 - i * 0.8);
            float v0 = i * 0.75f - (float) t * 0.01f, v1 = (i + 1) * 0.75f - (float) t * 0.01f; // slow plasma drift
            quad(s, p(x + dx * ra + nx * (oa - wa), y, z + dz * ra + nz * (oa - wa)),
                    p(x + dx * ra + nx * (oa + wa), y, z + dz * ra + nz * (oa + wa)),
                    p(x + dx * rb + nx * (ob + wb), y, z + dz * rb + nz * (ob + wb)),
                    p(x + dx * rb + nx * (ob - wb), y, z + dz * rb + nz * (ob - wb)),
                    0f, v0, 1f, v1, rgb, rgb, a * pulse, a * pulse);
            // faint upright membrane along the midline, fading upward
            quad(s, p(x + dx * ra + nx * oa, y, z + dz * ra + nz * oa), p(x + dx * rb + nx * ob, y, z + dz * rb + nz * ob),
                    p(x + dx * rb + nx * ob, y + 1.4, z + dz * rb + nz * ob), p(x + dx * ra + nx * oa, y + 1.4, z + dz * ra + nz * oa),
                    0f, v0, 1f, v1, rgb, rgb, a * 0.35f * pulse, 0f);
        }
    }

    /**
     * Detonation (nova / slam shockwave): an expanding ground ring plus {@code shards} tumbling debris
     * shards that rise and fall over the blast and fade. {@code u} runs 0..1 across the blast.
     */
    public static void nova(Sink s, double x, double y, double z, double R, float u, int seed,
                            int shards, int rgb, float a) {
        // Ease-out: r = R·(1 − (1 − u)²). For example, u = 0.5 gives 0.75 R.
        double r = R * (1 - (1 - u) * (1 - u)); // decelerating front
        float fade = 1f - u;
        for (int i = 0; i < shards; i++) {
            double ang = (Math.PI * 2 * i) / shards + hash(seed, i, 0) * 0.4;
            double rr = r * (0.7 + 0.5 * hash(seed, i, 1));
            // Shards rise and fall once over the blast: sin(u·π) peaks at u = 0.5 and returns to 0
            // at u = 1.
            double hy = y + 0.3 + Math.sin(u * Math.PI) * (1.5 + 3.0 * hash(seed, i, 2));
            double sz = 1.0 + 1.3 * hash(seed, i, 3);           // shard size
            double spin = u * 12.0 * (hash(seed, i, 4) - 0.5);  // tumbling debris
            double cx = x + Math.cos(ang) * rr, cz = z + Math.sin(ang) * rr;
            double ex = Math.cos(ang + spin) * sz, ez = Math.sin(ang + spin) * sz;
            // The last two vertices coincide, so each shard is a triangle.
            quad(s, p(cx - ex, hy - sz, cz - ez), p(cx + ex, hy - sz * 0.3, cz + ez),
                    p(cx, hy + sz * 1.3, cz), p(cx, hy + sz * 1.3, cz),
                    0f, 0f, 1f, 1f, rgb, 0xFFFFFF, a * fade, a * fade);
        }
        // The inner radius is clamped at 0 so the early ring is a disc. Alpha goes from 0 inside
        // to a × fade outside, which gives a bright leading edge.
        ring(s, x, y + 0.05, z, Math.max(0, r - 1.5), r + 1.0, 48, rgb, 0f, a * fade, 1f, 0f);
    }
}
