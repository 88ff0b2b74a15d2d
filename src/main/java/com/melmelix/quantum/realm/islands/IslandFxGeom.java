package com.melmelix.quantum.realm.islands;

/**
 * Pure geometry for the islands' fall and arc effects, emitted as quads into
 * a {@link Sink}. No Minecraft types.
 */
public final class IslandFxGeom {

    private IslandFxGeom() {}

    /** Buffer sink; four vertices per quad. */
    public interface Sink {
        /** Starts a quad group of the given texture index. */
        void begin(int tex, boolean emissive);

        void v(double x, double y, double z, float u, float v,
               float r, float g, float b, float a);
    }

    /** Camera position and its world-space right and up axes. */
    public static final class Eye {
        public double x, y, z;
        /** World-space camera right and up axes. */
        public double rx, ry, rz, ux, uy, uz;
    }

    /** Texture indices into {@link #TEX}. */
    public static final int T_FALL = 0;
    public static final int T_ARC = 1;
    public static final int T_GLOW = 2;
    public static final int T_EMBER = 3;
    public static final String[] TEX = {"fall", "arc", "glow", "ember"};

    private static final int MAX_SEG = 48;

    /** Deterministic hash into [0, 1); identical on every platform. */
    private static double hash(long index, long seed) {
        // Index and seed are mixed with two odd 64-bit multipliers and then xor-shift avalanched.
        // Only integer arithmetic is used until the final division, which is why the result is
        // identical on every platform.
        long h = index * 0x9E3779B97F4A7C15L ^ seed * 0xC2B2AE3D27D4EB4FL;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The top 53 bits become the mantissa over 2^53, so the result is in [0, 1) and never
        // reaches 1.
        return (h >>> 11) / (double) (1L << 53);
    }

    /**
     * Segment count for a fall of the given length: coarser segments beyond
     * a distance of 96, clamped to 4..16 when low, else 4..MAX_SEG.
     */
    public static int segments(double len, double dist, boolean low) {
        // For example, len 40 at distance 50 gives ceil(40/3) = 14 segments; beyond distance 96 it
        // gives ceil(40/6) = 7.
        int n = (int) Math.ceil(len / (dist > 96.0 ? 6.0 : 3.0));
        n = Math.max(4, Math.min(low ? 16 : MAX_SEG, n));
        return n;
    }

    /**
     * The shared centerline: summed sines plus, for the second strand, a
     * spiral, with phases taken from the seed and time. Entries 0..n go
     * top to bottom into PX/PY/PZ.
     */
    private static final double[] PX = new double[MAX_SEG + 1];
    private static final double[] PY = new double[MAX_SEG + 1];
    private static final double[] PZ = new double[MAX_SEG + 1];

    /**
     * Fills PX/PY/PZ[0..n], so n must not exceed MAX_SEG; callers should take n from segments().
     * The arrays are shared static scratch, so a later path() or arc() overwrites them and drawing
     * is single-threaded only.
     */
    private static void path(double x, double top, double z, double bottom,
                             double width, long seed, double t, int n, int strand) {
        double len = top - bottom;
        double ph = hash(1, seed) * Math.PI * 2;
        double sway = Math.min(0.9, len * 0.02) * (0.6 + 0.8 * hash(2, seed));
        for (int k = 0; k <= n; k++) {
            double q = k / (double) n; // 0 at top, 1 at bottom
            double y = top - len * q;
            // Sway is pinned near the top and eased toward the bottom.
            double pin = Math.min(1.0, q * 6.0) * Math.min(1.0, (1.0 - q) * 4.0 + 0.25);
            double a = y * 0.11 + ph - t * 0.021;
            double b = y * 0.29 + ph * 1.3 + t * 0.034;
            double sx = sway * pin * (Math.sin(a) + 0.25 * Math.sin(b));
            double sz = sway * pin * (Math.cos(a * 0.8 + 1.0) + 0.25 * Math.cos(b * 1.1));
            if (strand == 1) {
                // The second strand spirals around the first.
                double s = y * 0.3 + ph * 2.0 + t * 0.05;
                double rr = width * (0.55 + 0.15 * Math.sin(y * 0.2 + ph));
                // The spiral radius also grows from 0 over the first eighth, so both strands leave
                // the top at the same point.
                sx += Math.cos(s) * rr * Math.min(1.0, q * 8.0);
                sz += Math.sin(s) * rr * Math.min(1.0, q * 8.0);
            }
            PX[k] = x + sx;
            PY[k] = y;
            PZ[k] = z + sz;
        }
    }

    /**
     * One ribbon edge: path point k pushed by off along the direction
     * perpendicular to both the path tangent and the view ray. The tangent
     * comes from the path itself, so adjacent strips share edge vertices.
     */
    private static void edge(Sink sink, Eye e, int k, int n, double off,
                             float u, float v, float r, float g, float b, float a) {
        // Neighbour indices are clamped to 0..n, so the end points use a one-sided tangent while
        // inner points use a central difference over two segments.
        int k0 = Math.max(0, k - 1), k1 = Math.min(n, k + 1);
        double tx = PX[k1] - PX[k0], ty = PY[k1] - PY[k0], tz = PZ[k1] - PZ[k0];
        double vx = PX[k] - e.x, vy = PY[k] - e.y, vz = PZ[k] - e.z;
        double cx = ty * vz - tz * vy, cy = tz * vx - tx * vz, cz = tx * vy - ty * vx;
        double l = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // The cross product vanishes when the tangent is parallel to the view ray, such as a
        // vertical fall seen straight from above or below; world X is then used as the offset
        // direction so the division never hits zero.
        if (l < 1.0e-6) {
            cx = 1;
            cy = 0;
            cz = 0;
            l = 1;
        }
        sink.v(PX[k] + cx / l * off, PY[k] + cy / l * off, PZ[k] + cz / l * off, u, v, r, g, b, a);
    }

    /** A billboard quad of half-size h centered at (cx,cy,cz). */
    private static void board(Sink sink, Eye e, double cx, double cy, double cz, double h,
                              float u0, float v0, float u1, float v1,
                              float r, float g, float b, float a) {
        sink.v(cx - e.rx * h - e.ux * h, cy - e.ry * h - e.uy * h, cz - e.rz * h - e.uz * h, u0, v1, r, g, b, a);
        sink.v(cx + e.rx * h - e.ux * h, cy + e.ry * h - e.uy * h, cz + e.rz * h - e.uz * h, u1, v1, r, g, b, a);
        sink.v(cx + e.rx * h + e.ux * h, cy + e.ry * h + e.uy * h, cz + e.rz * h + e.uz * h, u1, v0, r, g, b, a);
        sink.v(cx - e.rx * h + e.ux * h, cy - e.ry * h + e.uy * h, cz - e.rz * h + e.uz * h, u0, v0, r, g, b, a);
    }

    /**
     * A fall from top to bottom: an optional soft glow halo, a glow disc at
     * the foot when landed, a glow board at the top and two scrolling
     * strands. When landed, also tongues and a glow board at the foot and
     * embers. Fade scales all alpha.
     */
    public static void fall(Sink sink, Eye e, double x, double top, double z,
                            double bottom, boolean landed, double width, long seed,
                            double t, float fade, int n, boolean soft, int embers) {
        double len = top - bottom;
        // Falls shorter than 1.5 or almost fully faded emit nothing, not even a begin().
        if (len < 1.5 || fade <= 0.01f) return;
        double ph = hash(3, seed) * 40;
        // Slow brightness flicker.
        float c = (float) (0.90 + 0.10 * Math.sin(t * 0.37 + ph) * Math.sin(t * 0.23 + ph * 1.7));

        if (soft) {
            // Soft glow halo around the fall.
            sink.begin(T_GLOW, true);
            path(x, top, z, bottom, width, seed, t, n, 0);
            double gw = width * 2.3;
            float ga = 0.20f * fade * c;
            for (int k = 0; k < n; k++) {
                edge(sink, e, k, n, -gw, 0, 0.5f, 1, 0.62f, 0.28f, ga);
                edge(sink, e, k, n, gw, 1, 0.5f, 1, 0.62f, 0.28f, ga);
                edge(sink, e, k + 1, n, gw, 1, 0.5f, 1, 0.62f, 0.28f, ga);
                edge(sink, e, k + 1, n, -gw, 0, 0.5f, 1, 0.62f, 0.28f, ga);
            }
        }

        // Landing pad behind the strands.
        sink.begin(T_GLOW, false);
        if (landed) {
            double gr = width * 2.6 * (0.94 + 0.06 * Math.sin(t * 0.31 + ph));
            double gy = bottom + 0.06;
            float ga = 0.85f * fade * c;
            sink.v(x - gr, gy, z - gr, 0, 0, 1, 1, 1, ga);
            sink.v(x - gr, gy, z + gr, 0, 1, 1, 1, 1, ga);
            sink.v(x + gr, gy, z + gr, 1, 1, 1, 1, 1, ga);
            sink.v(x + gr, gy, z - gr, 1, 0, 1, 1, 1, ga);
        }

        // Glow where the fall leaves the top.
        board(sink, e, x, top - 0.2, z, width * 1.5, 0, 0, 1, 1, 1, 1, 1, 0.7f * fade * c);

        // Two strands: the main curtain, then a thin strand spiralling
        // around it. The texture scrolls down over time; an unlanded fall
        // fades out toward its bottom.
        sink.begin(T_FALL, false);
        for (int strand = 0; strand < 2; strand++) {
            double wd = strand == 0 ? width * 0.5 : width * 0.26;
            path(x, top, z, bottom, width, seed, t, n, strand);
            double rep = len / (wd * 16.0);
            double scroll = t * (strand == 0 ? 0.031 : 0.022) / wd + ph;
            // Only the fractional part is kept so v stays small as t grows, which avoids float
            // precision loss.
            scroll -= Math.floor(scroll);
            float u0 = strand == 0 ? 0.0f : 0.5f;
            float u1 = u0 + 0.5f;
            for (int k = 0; k < n; k++) {
                double q0 = k / (double) n, q1 = (k + 1) / (double) n;
                float v0 = (float) (q0 * rep - scroll), v1 = (float) (q1 * rep - scroll);
                double w0 = wd * spread(q0, landed), w1 = wd * spread(q1, landed);
                // An unlanded fall keeps full alpha down to two thirds of its length, then fades
                // to 0 at the bottom.
                float a0 = fade * (landed ? 1f : (float) Math.min(1.0, (1.0 - q0) * 3.0));
                float a1 = fade * (landed ? 1f : (float) Math.min(1.0, (1.0 - q1) * 3.0));
                edge(sink, e, k, n, -w0, u0, v0, c, c, c, a0);
                edge(sink, e, k, n, w0, u1, v0, c, c, c, a0);
                edge(sink, e, k + 1, n, w1, u1, v1, c, c, c, a1);
                edge(sink, e, k + 1, n, -w1, u0, v1, c, c, c, a1);
            }
        }

        if (!landed) return;

        // Tongues rising around the foot, each pulsing on its own beat.
        int tongues = n >= 12 ? 6 : 4;
        for (int i = 0; i < tongues; i++) {
            double a = Math.PI * 2 * i / tongues + ph;
            double beat = 0.5 + 0.5 * Math.sin(t * 0.33 + i * 1.9 + ph);
            double h = width * (0.9 + 0.9 * beat);
            double r0 = width * 0.45, r1 = r0 + width * (0.5 + 0.4 * beat);
            double hw = width * 0.22;
            double ca = Math.cos(a), sa = Math.sin(a);
            double run = t * 0.020;
            float v0 = (float) (i * 0.17 + 1.0 - (run - Math.floor(run)));
            float v1 = v0 + 0.11f;
            sink.v(x + ca * r0 - sa * hw, bottom, z + sa * r0 + ca * hw, 0.5f, v1, c, c, c, fade);
            sink.v(x + ca * r0 + sa * hw, bottom, z + sa * r0 - ca * hw, 1f, v1, c, c, c, fade);
            sink.v(x + ca * r1 + sa * hw * 0.4, bottom + h, z + sa * r1 - ca * hw * 0.4, 1f, v0, c, c, c, fade * 0.7f);
            sink.v(x + ca * r1 - sa * hw * 0.4, bottom + h, z + sa * r1 + ca * hw * 0.4, 0.5f, v0, c, c, c, fade * 0.7f);
        }

        // Glow at the foot, then embers.
        sink.begin(T_GLOW, false);
        board(sink, e, x, bottom + width * 0.5, z, width * 1.1, 0, 0, 1, 1, 1, 1, 1, 0.8f * fade * c);

        if (embers > 0) {
            sink.begin(T_EMBER, false);
            for (int i = 0; i < embers; i++) {
                double period = 26 + hash(10 + i, seed) * 30;
                // Each ember has its own period of 26..56 and phase. The correction for a negative
                // remainder keeps tau in [0, 1) when t is negative.
                double tau = (t / period + hash(40 + i, seed)) % 1.0;
                if (tau < 0) tau += 1;
                double a = hash(70 + i, seed) * Math.PI * 2;
                // Thrown outward from the foot on a parabolic rise.
                double out = width * (0.4 + (1.2 + 2.2 * hash(100 + i, seed)) * tau);
                // 4·tau·(1−tau) peaks at 1 when tau is 0.5, so the peak height is 2..6.5 above the
                // foot.
                double up = (2.0 + 4.5 * hash(130 + i, seed)) * 4 * tau * (1 - tau);
                boolean drip = i % 4 == 3; // every fourth ember drips down the fall instead
                double ex = x + Math.cos(a) * (drip ? width * 0.7 : out);
                double ez = z + Math.sin(a) * (drip ? width * 0.7 : out);
                double ey = drip ? top - (top - bottom) * tau : bottom + 0.15 + up;
                float u0 = i % 2 == 0 ? 0.0f : 0.5f;
                // Alpha rises over the first sixth of the cycle and falls over the last third, so
                // an ember never pops in or out.
                float ea = fade * (float) Math.min(1.0, Math.min(tau * 6.0, (1.0 - tau) * 3.0));
                double sz = 0.11 + 0.07 * hash(160 + i, seed);
                board(sink, e, ex, ey, ez, sz, u0, 0, u0 + 0.5f, 1, 1, 1, 1, ea);
            }
        }
    }

    /**
     * Strand width factor along the fall: wider at the top and, when
     * landed, flaring at the bottom.
     */
    private static double spread(double q, boolean landed) {
        // For example, q = 0 gives 1.45; q = 1 gives 1.8 when landed and 1.0 otherwise.
        return 1.0 + 0.45 * Math.pow(1.0 - q, 8.0) + (landed ? 0.8 * Math.pow(q, 10.0) : 0.0);
    }

    /** Arc lifetime in ticks. */
    public static final int ARC_TICKS = 11;

    /**
     * A lightning arc from A to B: a jagged ribbon whose shape changes every
     * two ticks, with glow boards at both ends. Brightness steps over the
     * arc's lifetime and fades out over the last ticks.
     */
    public static void arc(Sink sink, Eye e, double ax, double ay, double az,
                           double bx, double by, double bz, long seed, double age,
                           float fade, boolean low) {
        if (age < 0 || age >= ARC_TICKS) return;
        // Bright for ages 0–1, dimmed to half for 2–3, 0.95 for 4–6, then a linear fade to 0 at
        // age 11. For example, age 9 gives 0.5.
        float flick = age < 2 ? 1f : age < 4 ? 0.5f : age < 7 ? 0.95f
                : (float) Math.max(0.0, 1.0 - (age - 7.0) / 4.0);
        float al = fade * flick;
        if (al <= 0.01f) return;

        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 2.0) return;
        // For example, len 22 gives 10 segments, which lies within 6..28, or 6..12 when low; 28
        // keeps n within MAX_SEG.
        int n = Math.max(6, Math.min(low ? 12 : 28, (int) (len / 2.2)));
        // A fresh jag every two ticks.
        long jag = seed * 31 + (long) (age / 2.0);

        // Bolt frame: two perpendiculars to the flight direction.
        double hx = -dz, hz = dx;
        double hl = Math.sqrt(hx * hx + hz * hz);
        if (hl < 1.0e-3) {
            hx = 1;
            hz = 0;
            hl = 1;
        }
        hx /= hl;
        hz /= hl;
        // This is the cross product of the direction and the horizontal axis, giving a second
        // perpendicular. It is nonzero whenever len is at least 2, so the division is defined.
        double wx = dy * hz, wy = dz * hx - dx * hz, wz = -dy * hx;
        double wl = Math.sqrt(wx * wx + wy * wy + wz * wz);
        wx /= wl;
        wy /= wl;
        wz /= wl;

        // bow lies in [-0.3, 0.7) times 12% of len, so most arcs bulge upward.
        double bow = len * 0.12 * (hash(5, seed) - 0.3);
        double amp = Math.min(2.2, len * 0.06);
        for (int k = 0; k <= n; k++) {
            double q = k / (double) n;
            double env = Math.sin(q * Math.PI); // zero at both ends
            double j1 = (hash(k * 2L, jag) - 0.5) * 2 * amp * env;
            double j2 = (hash(k * 2L + 1, jag) - 0.5) * 2 * amp * env;
            PX[k] = ax + dx * q + hx * j1 + wx * j2;
            PY[k] = ay + dy * q + wy * j2 + bow * env;
            PZ[k] = az + dz * q + hz * j1 + wz * j2;
        }

        sink.begin(T_ARC, false);
        // The same two-tick step selects one of four texture rows, each a quarter of v in height.
        // Masking with 3 keeps the row in 0..3 even for a negative seed.
        int frame = (int) ((seed + (long) (age / 2.0)) & 3);
        float v0 = frame * 0.25f, v1 = v0 + 0.25f;
        double hw = 0.55;
        double rep = len / (hw * 2.0 * 4.0);
        for (int k = 0; k < n; k++) {
            float u0 = (float) (k * rep / n), u1 = (float) ((k + 1) * rep / n);
            edge(sink, e, k, n, -hw, u0, v0, 1, 1, 1, al);
            edge(sink, e, k, n, hw, u0, v1, 1, 1, 1, al);
            edge(sink, e, k + 1, n, hw, u1, v1, 1, 1, 1, al);
            edge(sink, e, k + 1, n, -hw, u1, v0, 1, 1, 1, al);
        }

        sink.begin(T_GLOW, false); // glow at both ends
        board(sink, e, ax, ay, az, 1.6, 0, 0, 1, 1, 1, 1, 1, al * 0.9f);
        board(sink, e, bx, by, bz, 1.6, 0, 0, 1, 1, 1, 1, 1, al * 0.9f);
    }
}
