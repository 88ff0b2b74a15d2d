package com.melmelix.bureau.loom;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Host-independent geometry for the Throughloom: luminous filaments drawn off the
 * Loom's mane, wound down through the waist and cabled out along a trailing tail.
 *
 * <p>Part coordinates along a filament:
 * <ul>
 *   <li>[0,1] drawn from the mane, untwisting as it goes;</li>
 *   <li>[1,2] through the Loom: wound in toward the axis, then back out to the cable radius;</li>
 *   <li>[2,3] the cabled tail, astern.</li>
 * </ul>
 *
 * <p>Everything here is a pure function of a seed and time.
 */
public final class LoomGeometry {

    private LoomGeometry() {}

    public static final float HALF_LEN = 150f;
    public static final float WHEEL_R = 108f;
    public static final float WAIST_R = 26f;

    public static final float IN_R0 = 62f;          // draw radius range in the cylinder
    public static final float IN_R1 = 92f;
    public static final float WOUND_R0 = 3.2f;      // wound radius range near the axis
    public static final float WOUND_R1 = 7f;
    public static final float CABLE_R0 = 46f;       // radius range inside the cable bundle
    public static final float CABLE_R1 = 63f;

    public static final float TURNS_IN = 1.1f;      // turns while winding in
    public static final float TURNS_OUT = 1.4f;     // turns while winding back out
    public static final float CABLE_PITCH = 700f;   // cable length per full turn astern

    // ---- The mane's own colours — the palette these filaments are born from. ----
    public static final float[][] PALETTE = {
            {1.00f, 0.80f, 0.42f},   // wheat — most common
            {1.00f, 0.96f, 0.86f},   // lace cream
            {0.42f, 0.94f, 0.90f},   // aqua
            {0.68f, 0.48f, 1.00f},   // lavender
            {1.00f, 0.52f, 0.22f},   // ember
            {1.00f, 0.50f, 0.78f},   // rose pink — rare
            {0.55f, 0.95f, 0.45f},   // green — rare
            {0.40f, 0.60f, 1.00f},   // blue — rare
    };
    // Per-100 shares of PALETTE, most common first. Sums to 100.
    private static final int[] WEIGHTS = {22, 16, 14, 13, 11, 9, 8, 7};
    public static final float[] REFINED = {1.00f, 0.90f, 0.68f}; // worked gold — the tail's colour

    static int pickColour(Random rng) {
        // n is in 0..99 and WEIGHTS sums to 100, so the loop always returns. For example, n = 40
        // goes 18, then 2, then -12, which gives index 2. The final return 0 is reached only if
        // the weights sum to less than 100.
        int n = rng.nextInt(100);
        for (int i = 0; i < WEIGHTS.length; i++) {
            n -= WEIGHTS[i];
            if (n < 0) return i;
        }
        return 0;
    }

    public static final int LOCKS = 30;       // the mane's locks filaments are drawn from
    public static final int GROUPS = 8;       // draw groups segments are spread over
    public static final int STRAND_EVERY = 2; // every n-th filament continues into the tail

    /** Tube looks passed from emit to segment. */
    public static final int MANE = 0;
    public static final int BRAID = 1;
    public static final int CABLE = 2;

    public static final class Filament {
        /** Born colour and brightness multiplier. */
        public final float r, g, b, bright;
        final float maneLen, maneY, maneZ;     // straight run from a point on the lock
        final float theta0;                    // the angle it leaves the axis at
        final float inR, woundR;               // where it is drawn; where it winds up
        final float breathe;                   // gentle radial pulse
        final float cableLen, cableR, cablePhi; // where it stands in the cable bundle
        final float swayA1, swayA2, swayA3;    // three crossed sways — never a single sine
        final float swayP1, swayP2, swayP3;
        final float twist;                     // partial turns untwisted along the mane (signed)
        final float wavePhase, waveAmp;        // the lock's wave carrying it astern
        public final boolean strand;           // continues on into the tail

        /**
         * Every field comes from rng in a fixed draw order. Reordering or adding a draw changes
         * every filament for every seed.
         */
        Filament(int index, Random rng) {
            this.index = index;
            int pick = pickColour(rng);
            float[] c = PALETTE[pick];
            float wobble = 0.90f + rng.nextFloat() * 0.20f; // ± a shade of its own
            r = Math.min(1f, c[0] * wobble);
            g = Math.min(1f, c[1] * wobble);
            b = Math.min(1f, c[2] * wobble);
            bright = 0.75f + rng.nextFloat() * 0.50f;
            // Which lock it left. Seeded per lock, so every filament off one lock
            // shares the same wave.
            Random lock = new Random(4293L * (rng.nextInt(LOCKS) + 1));
            float lrho = 90f + 460f * lock.nextFloat();
            float lphi = (float) (lock.nextDouble() * 2 * Math.PI);
            float llen = 2100f + lock.nextFloat() * 1200f;
            wavePhase = lock.nextFloat() * 6.3f;
            waveAmp = 60f + lock.nextFloat() * 90f;
            // Each filament scatters around its lock's point.
            maneLen = llen + rng.nextFloat() * 260;
            maneY = (float) (lrho * Math.sin(lphi) * 1.0 + 40 + rng.nextGaussian() * 45);
            maneZ = (float) (lrho * Math.cos(lphi) * 0.8 + rng.nextGaussian() * 35);
            theta0 = (float) (rng.nextDouble() * 2 * Math.PI);
            inR = IN_R0 + rng.nextFloat() * (IN_R1 - IN_R0);
            woundR = WOUND_R0 + rng.nextFloat() * (WOUND_R1 - WOUND_R0);
            breathe = rng.nextFloat() * 1.5f;
            swayA1 = 18 + rng.nextFloat() * 30;
            swayA2 = 8 + rng.nextFloat() * 18;
            swayA3 = 3 + rng.nextFloat() * 8;
            swayP1 = rng.nextFloat() * 6.3f;
            swayP2 = rng.nextFloat() * 6.3f;
            swayP3 = rng.nextFloat() * 6.3f;
            // The result is Gaussian and can be negative, which reverses the untwist direction.
            twist = 1.2f + (float) rng.nextGaussian() * 0.5f;
            cableLen = 2600 + rng.nextFloat() * 120;
            // The square root biases the radius toward CABLE_R1. For example, a draw of 0.25 gives
            // 46 + 17·0.5 = 54.5.
            cableR = CABLE_R0 + (CABLE_R1 - CABLE_R0) * (float) Math.sqrt(rng.nextFloat());
            cablePhi = (float) (rng.nextDouble() * 2 * Math.PI);
            // With STRAND_EVERY = 2, even indices continue into the tail, so a count of 1 gives
            // one strand.
            strand = (index % STRAND_EVERY) == 0;
        }

        public final int index;
    }

    /**
     * Quad consumer: four corners, a draw group, colour and alpha.
     */
    public interface Quads {
        void quad(int group, float[] a, float[] b, float[] c, float[] d,
                  float r, float g, float bl, float alpha);
    }

    /**
     * Builds a seed's filaments — identical on every side.
     */
    public static List<Filament> filaments(long seed, int count) {
        List<Filament> out = new ArrayList<>(count);
        // Each filament's Random depends only on seed and index, so the same seed and count give
        // the same list wherever it is built.
        for (int i = 0; i < count; i++) out.add(new Filament(i, new Random(seed * 7919L + i * 104729L)));
        return out;
    }

    private static float smooth(float t) {
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    // ---- The tail's cabling: slow waves along the tail, ramping in over the first
    // 500 units, with a quadratic sag in y. ----
    static float cableWaveY(float x, float rtA) {
        // The sag grows with x². At x = 2600 it lowers the tail by about 81 units.
        return (float) (Math.sin(x * 0.0029 + rtA * 0.05) * 55
                + Math.sin(x * 0.0071 - rtA * 0.03) * 14)
                * Math.min(1f, x / 500f)
                - 0.000012f * x * x;
    }

    static float cableWaveZ(float x, float rtA) {
        return (float) (Math.sin(x * 0.0021 + 1.7 + rtA * 0.04) * 40)
                * Math.min(1f, x / 500f);
    }

    /**
     * The filament's position at {@code part} along its path, at time {@code rtA}.
     */
    public static void pos(Filament f, float part, float rtA, float[] out) {
        if (part < 1f) {
            // Mane: off the lock, untwisting and easing in to the draw radius.
            float s = (float) Math.pow(part, 2.2);
            // At part 1 this reaches x = -152, and the Loom part starts at x = -HALF_LEN.
            float x = -152f - f.maneLen * (1f - part);
            float iy = f.inR * (float) Math.sin(f.theta0);
            float iz = f.inR * (float) Math.cos(f.theta0);
            float tw = f.twist * (1f - s);
            float cy = f.maneY * (float) Math.cos(tw) - f.maneZ * (float) Math.sin(tw);
            float cz = f.maneY * (float) Math.sin(tw) + f.maneZ * (float) Math.cos(tw);
            // At part 1, s = 1 and tw = 0, so (y, z) lands on inR at theta0. That is where the
            // Loom part starts at u = 0, and leash = 0 there removes every wobble and sway term.
            float y = cy + (iy - cy) * s;
            float z = cz + (iz - cz) * s;
            float leash = 1f - s;   // wobble shrinks as the cord straightens
            float wob = (float) Math.sin(part * 4.5f + f.wavePhase + rtA * 0.08f)
                    * f.waveAmp * leash * Math.min(1f, part * 2.5f);
            y += wob;
            out[0] = x;
            out[1] = y + (float) Math.sin(part * 7.1f + f.swayP1 + rtA * 0.13f) * f.swayA1 * leash * 0.8f
                    + (float) Math.sin(part * 13.3f + f.swayP2 - rtA * 0.09f) * f.swayA2 * leash * 0.4f
                    + (float) Math.sin(part * 29f + f.swayP3 + rtA * 0.21f) * f.swayA3 * leash;
            out[2] = z + (float) Math.sin(part * 13.3f + f.swayP2 - rtA * 0.09f) * f.swayA2 * leash * 0.7f
                    - (float) Math.sin(part * 7.1f + f.swayP1 + rtA * 0.13f) * f.swayA1 * leash * 0.3f
                    + wob * 0.2f
                    + (float) Math.sin(part * 29f + f.swayP3 + rtA * 0.21f) * f.swayA3 * leash * 0.6f;
        } else if (part < 2f) {
            float u = part - 1f;
            float x = -HALF_LEN + (HALF_LEN * 2f) * u;
            float r, th;
            if (u < 0.5f) {             // winding in toward the axis
                float v = u * 2f, k = smooth(v);
                // At v = 1 smooth gives 1, so r reaches exactly woundR. The winding-out branch
                // starts from woundR at v = 0 because pow(0, 2.4) is 0.
                r = f.inR + (f.woundR - f.inR) * (float) Math.pow(k, 1.35);
                th = f.theta0 + TURNS_IN * 2f * (float) Math.PI * (float) Math.pow(v, 1.8);
            } else {                    // winding back out to the cable radius
                float v = (u - 0.5f) * 2f;
                r = f.woundR + (f.cableR - f.woundR) * (float) Math.pow(v, 2.4)
                        + f.breathe * 0.3f * (float) Math.sin(v * 9 + f.index + rtA * 0.3f);
                // The literal 1.1 repeats TURNS_IN, so at v = 0 this angle equals the winding-in
                // angle at v = 1, which is 2π·1.1. Change both together or the path kinks at part
                // 1.5.
                th = f.theta0 + 2f * (float) Math.PI * (1.1f + TURNS_OUT * v);
            }
            out[0] = x;
            out[1] = r * (float) Math.sin(th);
            out[2] = r * (float) Math.cos(th);
        } else {
            float x = (part - 2f) * f.cableLen;
            // Starts at the angle the winding ended on: 2π · (TURNS_IN + TURNS_OUT).
            float th = f.theta0 + 15.707964f + (float) (2 * Math.PI) * x / CABLE_PITCH;
            float r = f.cableR + f.breathe * 0.4f * (float) Math.sin(x * 0.02f + f.index + rtA * 0.3f);
            out[0] = HALF_LEN + x;
            out[1] = r * (float) Math.sin(th) + cableWaveY(x, rtA);
            out[2] = r * (float) Math.cos(th) + cableWaveZ(x, rtA);
        }
    }

    /**
     * Filament light: a steep rise along the mane, a steady hold through the Loom,
     * and a linear fade astern.
     */
    public static float glow(float part) {
        // The glow is 0.06 at part 0 and reaches 1 at part 1. At part 3 it is 0.90 - 0.55 = 0.35.
        if (part < 1f) return 0.06f + 0.94f * (float) Math.pow(part, 3.5);
        if (part < 2f) return 0.95f;
        float u = part - 2f;
        return 0.90f - 0.55f * u;
    }

    /**
     * Segment length at {@code part}, scaled by {@code stepK}: long where the path is
     * straight, short where it winds.
     */
    public static float step(float part, float stepK) {
        float s;
        // These are world-unit lengths before stepK. They are shorter where the path bends more:
        // 80 early on the mane, 7 in the outward winding.
        if (part < 1f) s = part < 0.5f ? 80 : part < 0.8f ? 36 : 18;
        else if (part < 2f) s = part < 1.5f ? 10 : 7;
        else s = part < 2.1f ? 16 : 40;
        return s * stepK;
    }

    /**
     * Length of the part containing {@code part}, used to turn segment lengths into
     * part increments.
     */
    static float partLen(Filament f, float part) {
        if (part < 1f) return f.maneLen;
        // This is a fixed nominal length used only to size part steps in the Loom. It is about 1.8
        // times the 300-unit x span.
        if (part < 2f) return 540f;
        return f.cableLen;
    }

    /** The strand colour at {@code part} — its born colour, blending toward
     *  {@link #REFINED} late in the Loom and through the tail. */
    static void colourAt(Filament f, float part, float[] out) {
        // The blend is held to at most 0.85 of the way to REFINED, so the born colour always shows
        // a little.
        float k = part < 1.5f ? 0 : part < 1.95f ? smooth((part - 1.5f) / 0.45f) : 1;
        k *= 0.85f;
        out[0] = f.r + (REFINED[0] - f.r) * k;
        out[1] = f.g + (REFINED[1] - f.g) * k;
        out[2] = f.b + (REFINED[2] - f.b) * k;
    }

    /** Width factor at {@code part}. */
    public static float widthAt(float part) {
        // The width is 1 at the end of the mane, then drops to 0.8. At the end of the Loom part it
        // is 0.85, then it becomes 1.
        if (part < 1f) return 1f + 2f * (1f - part);      // wide out on the mane
        if (part < 1.5f) return 0.8f;
        if (part < 2f) return 0.6f + 0.5f * (part - 1.5f);
        return 1f;
    }

    /**
     * Walks every filament from part 0 to its end (3 for strands, 2 otherwise) and
     * emits its segments to {@code sink}, spreading them over the draw groups.
     */
    public static void emit(List<Filament> fs, float widthK, float stepK, boolean lean, Quads sink) {
        float[] prev = new float[3], cur = new float[3], col = new float[3];
        for (Filament f : fs) {
            int seg = 0;
            float part = 0, end = f.strand ? 3 : 2;
            // Segments are built at time 0 only, so the emitted mesh ignores the rtA-driven
            // motion.
            pos(f, 0, 0, prev);
            while (part < end) {
                float len = step(part, stepK);
                // The step length in world units is turned into a part increment. For example, a
                // mane step of 80 over a maneLen of about 2500 advances part by about 0.032.
                float next = Math.min(end, part + len / partLen(f, part));
                float nb = (float) (Math.floor(part) + 1);
                // Clamping to the next whole part keeps each segment inside one part, so step()
                // and partLen() use that part's values. It also means pos() is evaluated exactly
                // at 1.0 and 2.0.
                if (next > nb) next = nb;   // never cross a part boundary
                pos(f, next, 0, cur);
                float mid = (part + next) * 0.5f;
                float g = glow(mid) * f.bright;
                // Fade in at the mane's start and out at the tail's end.
                float fade = part < 1f ? Math.min(1f, part * 6f)
                        : (next > 2.8f ? Math.max(0f, (3f - mid) / 0.2f) : 1f);
                // Whitening near the end of the mane and through the first half of the Loom.
                float hot = mid < 0.85f ? 0 : mid < 1f ? (mid - 0.85f) * 3f : mid < 1.5f ? 0.45f
                        : Math.max(0f, 0.45f - (mid - 1.5f) * 1.2f);
                colourAt(f, mid, col);
                // With lean set, the CABLE look is never used, so no halo ribbon is emitted.
                int look = !lean && mid > 0.9f && mid < 2.2f ? CABLE
                        : (mid < 0.6f ? MANE : BRAID);
                // Segments are dealt round-robin over the GROUPS groups, restarting at group 0 for
                // each filament.
                segment(sink, seg % GROUPS, prev, cur, widthK * widthAt(mid), look,
                        col[0] + (1 - col[0]) * hot, col[1] + (1 - col[1]) * hot, col[2] + (1 - col[2]) * hot,
                        g * fade);
                seg++;
                part = next;
                prev[0] = cur[0]; prev[1] = cur[1]; prev[2] = cur[2];
            }
        }
    }

    /**
     * Emits crossed ribbon quads between two path points; skipped when the piece is
     * too short or too faint.
     */
    private static void segment(Quads sink, int group, float[] a, float[] b,
                                float W, int look, float r, float g, float bl, float alpha) {
        float dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
        float dl = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length or near-invisible piece is dropped before the divide by dl.
        if (dl < 0.001f || alpha <= 0.002f) return;
        dx /= dl; dy /= dl; dz /= dl;
        // Frame: N1 horizontal and perpendicular to the direction D, N2 = D × N1.
        float n1x = -dz, n1y = 0, n1z = dx;
        float nl = (float) Math.sqrt(n1x * n1x + n1z * n1z);
        // When D is close to vertical, -dz and dx are both near zero, so the x axis stands in for
        // N1.
        if (nl < 0.001f) { n1x = 1; n1y = 0; n1z = 0; } else { n1x /= nl; n1y = 0; n1z /= nl; }
        // D and N1 are unit vectors and perpendicular, so N2 is already unit length.
        float n2x = dy * n1z - dz * n1y, n2y = dz * n1x - dx * n1z, n2z = dx * n1y - dy * n1x;
        float w = 0.5f * W;
        // The ribbon alpha is capped at 1, but the MANE ribbon below multiplies it by 1.3 after
        // the cap.
        float ca = Math.min(1f, alpha * 0.3f);
        if (look == MANE) {
            // A single, wider ribbon.
            cross(sink, group, a, b, n2x, n2y, n2z, w * 1.3f, r, g, bl, ca * 1.3f);
            return;
        }
        cross(sink, group, a, b, n1x, n1y, n1z, w, r, g, bl, ca);
        cross(sink, group, a, b, n2x, n2y, n2z, w, r, g, bl, ca);
        // Cable look adds a faint wide halo ribbon.
        if (look == CABLE) cross(sink, group, a, b, n2x, n2y, n2z, 2.2f * W, r, g, bl, alpha * 0.07f);
    }

    /**
     * One flat quad of half-width {@code w} along the given normal.
     */
    private static void cross(Quads sink, int group, float[] a, float[] b, float nx, float ny, float nz,
                              float w, float r, float g, float bl, float alpha) {
        float[] a1 = {a[0] - nx * w, a[1] - ny * w, a[2] - nz * w};
        float[] a2 = {a[0] + nx * w, a[1] + ny * w, a[2] + nz * w};
        float[] b2 = {b[0] + nx * w, b[1] + ny * w, b[2] + nz * w};
        float[] b1 = {b[0] - nx * w, b[1] - ny * w, b[2] - nz * w};
        sink.quad(group, a1, a2, b2, b1, r, g, bl, alpha);
    }

    // ---- Group pulse: a squared-cosine wave running through the groups with
    // {@code phase}, floored at 0.5. ----
    public static float pulse(int k, double phase) {
        // Java's % keeps the sign of the dividend, so a negative x is wrapped into [0, 1).
        double x = (k / (double) GROUPS - phase) % 1.0;
        if (x < 0) x += 1.0;
        double c = Math.cos(x * Math.PI * 2);
        // Negative lobes are zeroed, so the pulse lies in 0.5..1.3. Group k at x = 0 gets the peak
        // of 1.3.
        c = c < 0 ? 0 : c * c;
        return (float) (0.5 + 0.8 * c);
    }

    // ---- The CABLES: line work over the hull. ----
    public interface Lines { void line(float ax, float ay, float az, float bx, float by, float bz); }

    public static void cables(Lines out) {
        int n = 8;
        int bays = 12;
        // Crossed diagonals over each bay of the hull, one pair per angular sector.
        for (int i = 0; i < bays; i++) {
            // Twelve bays of 25 units cover x from -150 to 150.
            float xa = -150 + i * 25, xb = xa + 25f;
            float ra = LoomShape.profile(xa) + 2f, rb = LoomShape.profile(xb) + 2f;
            for (int k = 0; k < n; k++) {
                double a0 = 2 * Math.PI * k / n;
                double a1 = 2 * Math.PI * (k + 1) / n;
                out.line(xa, (float) (ra * Math.sin(a0)), (float) (ra * Math.cos(a0)),
                        xb, (float) (rb * Math.sin(a1)), (float) (rb * Math.cos(a1)));
                out.line(xa, (float) (ra * Math.sin(a1)), (float) (ra * Math.cos(a1)),
                        xb, (float) (rb * Math.sin(a0)), (float) (rb * Math.cos(a0)));
            }
        }
        // Stays from the two end rims down to the hull at x = -125 and x = 125.
        float rw = 105.5f, xw = -154.5f, r0 = LoomShape.profile(-125f) + 2f;
        float rd = 98f, xd = 151f, r1 = LoomShape.profile(125f) + 2f;
        for (int k = 0; k < 2 * n; k++) {
            double a = 2 * Math.PI * k / (2 * n);
            // The end on the hull is shifted 1.5 sectors round from the rim end, so each stay runs
            // at a slant.
            double a2 = 2 * Math.PI * (k + 1.5) / (2 * n);
            out.line(xw, (float) (rw * Math.sin(a)), (float) (rw * Math.cos(a)),
                    -125f, (float) (r0 * Math.sin(a2)), (float) (r0 * Math.cos(a2)));
            out.line(xd, (float) (rd * Math.sin(a)), (float) (rd * Math.cos(a)),
                    125f, (float) (r1 * Math.sin(a2)), (float) (r1 * Math.cos(a2)));
        }
    }

    // ---- Sparkles: points around the Loom and along the mane and tail, derived from
    // the seed. Each: {x,y,z,size,colour index into PALETTE,twinkle phase}. ----
    public static float[][] sparkles(long seed, int n) {
        // Each generator XORs the seed with its own constant, so sparkles, nebula and stars draw
        // independent streams from one seed.
        Random rng = new Random(seed ^ 0x5EEDL);
        float[][] out = new float[n][6];
        for (int i = 0; i < n; i++) {
            float[] s = out[i];
            // nextInt(3) is nonzero two times in three.
            if (rng.nextInt(3) > 0) {
                // ~2/3: around the Loom itself.
                double th = rng.nextDouble() * 2 * Math.PI;
                float rad = 20 + rng.nextFloat() * 110;
                s[0] = -180 + rng.nextFloat() * 360;
                s[1] = rad * (float) Math.sin(th);
                s[2] = rad * (float) Math.cos(th);
            } else {
                // ~1/3: out along the mane (west) or the tail.
                boolean aft = rng.nextBoolean();
                // The mane-side spread reaches 1400 units past -HALF_LEN, and the tail side
                // reaches 1000 past HALF_LEN.
                s[0] = aft ? -HALF_LEN - rng.nextFloat() * 1400 : HALF_LEN + rng.nextFloat() * 1000;
                s[1] = (float) rng.nextGaussian() * (aft ? 160f : 70f) + (aft ? 40f : 0f);
                s[2] = (float) rng.nextGaussian() * (aft ? 120f : 60f);
            }
            s[3] = 0.25f + rng.nextFloat() * 0.5f;                // size
            // The colour index is stored as a float and uses the same weights as the filaments.
            s[4] = pickColour(rng);                               // colour index
            s[5] = rng.nextFloat() * 6.3f;                        // twinkle phase
        }
        return out;
    }

    // ---- Nebula: big soft puffs of cloud. For each: {x,y,z,size,r,g,b,aMax,phase}. ----
    public static float[][] nebula(long seed, int n) {
        Random rng = new Random(seed ^ 0xFA11L);
        float[][] out = new float[n][9];
        float[][] tint = {{0.75f, 0.42f, 0.16f}, {0.45f, 0.22f, 0.55f}, {0.16f, 0.42f, 0.48f},
                {0.70f, 0.30f, 0.30f}, {0.60f, 0.50f, 0.25f}, {0.25f, 0.30f, 0.60f}};
        for (int i = 0; i < n; i++) {
            float[] s = out[i];
            s[0] = (float) rng.nextGaussian() * 1300;
            s[1] = 20 + (float) rng.nextGaussian() * 300;
            s[2] = -200 - rng.nextFloat() * 700;
            if (rng.nextInt(3) == 0) {                       // ~1/3 spread around in z, kept off x = 0
                s[2] = (float) rng.nextGaussian() * 500;
                // An x of exactly 0 has signum 0 and stays at 0.
                if (Math.abs(s[0]) < 500) s[0] += Math.signum(s[0]) * 500;
            }
            s[3] = 140 + rng.nextFloat() * 320;
            float[] c = tint[rng.nextInt(tint.length)];
            float j = 0.8f + rng.nextFloat() * 0.4f;
            s[4] = c[0] * j; s[5] = c[1] * j; s[6] = c[2] * j;
            // Dim, so overlapping clouds read as haze rather than blobs.
            s[7] = 0.13f + rng.nextFloat() * 0.15f;
            s[8] = rng.nextFloat() * 6.3f;
        }
        return out;
    }

    // ---- Stars: unit directions uniform on the sphere, plus a brightness. ----
    public static float[][] stars(long seed, int n) {
        Random rng = new Random(seed ^ 0x57A5L);
        float[][] out = new float[n][4];
        for (int i = 0; i < n; i++) {
            float[] s = out[i];
            // A uniform z in [-1, 1] with a uniform angle gives directions uniform on the sphere.
            double z = rng.nextDouble() * 2 - 1, a = rng.nextDouble() * 2 * Math.PI;
            double rr = Math.sqrt(1 - z * z);
            s[0] = (float) (rr * Math.cos(a));
            s[1] = (float) z;
            s[2] = (float) (rr * Math.sin(a));
            // The product of two uniforms leans toward dim stars, with brightness in 0.4..1.6.
            s[3] = 0.4f + rng.nextFloat() * rng.nextFloat() * 1.2f;
        }
        return out;
    }
}
