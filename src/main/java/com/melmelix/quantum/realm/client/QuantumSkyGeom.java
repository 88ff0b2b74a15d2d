package com.melmelix.quantum.realm.client;

import com.melmelix.quantum.realm.QuantumRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Geometry of the Quantum Realm sky, emitted as textured, coloured quads into a
 * {@link Sink}.
 *
 * <p>The back layer ({@link #back}) sits on a dome of radius {@link #R} around the
 * camera: stars, nebulas, vortices, sparkles, the horizon glow and the great
 * vortex. The front layer ({@link #front}) is placed in world space, scaled by
 * {@link #S}: the ceiling sheets, floating rock, hanging ceiling rock and the
 * luminous falls. Every region has its own {@link Look}; the weights passed in
 * blend them.
 */
public final class QuantumSkyGeom {
    public static final float R = 60.0f;
    public static final float S = 0.03125f;

    private QuantumSkyGeom() {}

    // ── Element kinds (one bound texture each) ───────────────────────────────
    public static final int T_NONE = -1;
    public static final int T_NEBULA = 0;
    public static final int T_STARS = 1;
    public static final int T_VORTEX = 2;
    public static final int T_FIRE = 3;
    public static final int T_ROCK = 4;
    public static final int T_CEIL = 5;
    public static final int T_SPARK = 6;
    public static final int T_CRYSTAL = 7;
    public static final int T_GLOW = 8;

    public static final String[] TEX = {"nebula", "stars", "vortex", "fire", "rock", "ceiling", "sparkle", "crystal",
            "glow"};

    /** Receives quads: {@code begin} selects the texture kind and blending, {@code v} emits one vertex. */
    public interface Sink {
        void begin(int texKind, boolean additive);
        void v(float x, float y, float z, float u, float v, float r, float g, float b, float a);
    }

    // ── Per-world look ───────────────────────────────────────────────────────
    /** One resolved look. All colours are 0..1 RGB. */
    public static final class Look {
        /** Rock base colour. */
        public final float[] rock = {0.52f, 0.40f, 0.44f};
        /** Warm light on the rock's lower and shaded faces. */
        public final float[] warm = {1.0f, 0.56f, 0.24f};
        /** Cool light on the rock's upper faces. */
        public final float[] cool = {0.42f, 0.4f, 0.95f};
        /** Distance haze, derived from the profile's horizon. */
        public final float[] haze = new float[3];
        /** Fall colour; white unless a world overrides it below. */
        public final float[] fire = {1.0f, 1.0f, 1.0f};
        /** Nebula colours. */
        public final float[] nebA = new float[3]; public final float[] nebB = new float[3];
        /** Deep sky colour, derived from the profile's zenith. */
        public final float[] deep = new float[3];
        /** Glow colour. */
        public final float[] glow = {1.0f, 0.46f, 0.16f};
        /** Ceiling colour + sparkle colour. */
        public final float[] ceil = {1.0f, 1.0f, 1.0f};
        public final float[] spark = {1.0f, 0.8f, 0.42f};
        /** Crystal colour. */
        public final float[] crystal = {0.55f, 0.78f, 1.0f};

        /** Amount knobs (star brightness, ceiling brightness, sparkle count,
         *  island share, column share, glow amount, crystals, nebula amount,
         *  animation speed). */
        public float stars = 0.9f, ceilAlpha = 0.95f, sparkle = 0.25f,
                     islands = 0.8f, columns = 0.8f, glowAmt = 0.55f,
                     crystals = 0.45f, nebula = 1.0f, flow = 1.0f;

        /** Background vortices as {@code azimuth, elevation, size, pale} groups
         *  (pale &gt; 0.5 uses the pale colours instead of vortA/vortB). */
        public float[] vort = new float[0];
        /** Vortex colours. */
        public final float[] vortA = new float[3];
        public final float[] vortB = new float[3];

        /**
         * The order of cols must be the same in every Look, because add pairs entries by index.
         */
        private final float[][] cols = {rock, warm, cool, haze, fire, nebA, nebB, deep, glow, ceil, spark, crystal, vortA, vortB};

        /**
         * The vort array is not reset or blended, so the blended look's vortex list is never
         * filled. Each region's vortices are drawn from its own look instead.
         */
        void zero() { for (float[] c : cols) { c[0] = 0; c[1] = 0; c[2] = 0; } flow = 0; nebula = 0; crystals = 0; glowAmt = 0; columns = 0; islands = 0; sparkle = 0; ceilAlpha = 0; stars = 0; }
        void add(Look o, float k) {
            for (int i = 0; i < cols.length; i++) for (int j = 0; j < 3; j++) cols[i][j] += o.cols[i][j] * k;
            stars += o.stars * k; ceilAlpha += o.ceilAlpha * k; sparkle += o.sparkle * k;
            islands += o.islands * k; columns += o.columns * k; glowAmt += o.glowAmt * k;
            crystals += o.crystals * k; nebula += o.nebula * k; flow += o.flow * k;
        }
    }

    private static final Look[] LOOKS = new Look[QuantumRegion.ALL.length];

    private static void set(float[] c, double r, double g, double b) { c[0] = (float) r; c[1] = (float) g; c[2] = (float) b; }

    /**
     * Builds a look once per region and caches it until invalidate is called. The build depends
     * only on the region, so it gives the same result every time.
     */
    public static Look look(QuantumRegion region) {
        Look l = LOOKS[region.ordinal()];
        if (l != null) return l;
        l = new Look();
        QuantumSkyProfiles.Profile p = QuantumSkyProfiles.of(region);
        // The seed depends on the region's ordinal, so reordering QuantumRegion changes every
        // region's default seeded vortex.
        int seed = 4100 + region.ordinal() * 61;

        // ── Sky: the world's profile carries it ──────────────────────────
        System.arraycopy(p.nebulaA, 0, l.nebA, 0, 3);
        System.arraycopy(p.nebulaB, 0, l.nebB, 0, 3);
        set(l.deep,  0.10 + p.zenith[0] * 1.5, 0.12 + p.zenith[1] * 1.5, 0.42 + p.zenith[2] * 1.5);
        set(l.haze,  p.horizon[0] * 0.95 + 0.02, p.horizon[1] * 0.95 + 0.01, p.horizon[2] * 0.95 + 0.02);

        // ── Vortices: default colours and one seeded vortex ──────────────
        set(l.vortA, 0.5 + 0.5 * p.nebulaB[0], 0.5 + 0.5 * p.nebulaB[1], 0.5 + 0.5 * p.nebulaB[2]);
        System.arraycopy(p.nebulaB, 0, l.vortB, 0, 3);
        // The default is one vortex: azimuth in 0..2π, elevation 0.38..0.78 rad and size
        // 0.24..0.34. The pale flag is 0.
        l.vort = new float[]{
            (float) (hash(1, seed) * Math.PI * 2), (float) (0.38 + 0.4 * hash(2, seed)),
                (float) (0.24 + 0.1 * hash(3, seed)), 0f,
        };

        // ── Per region overrides ─────────────────────────────────────────
        switch (region) {
            case GILDED_GROVE:     set(l.vortA, 1.0, 0.62, 0.22); set(l.vortB, 0.95, 0.22, 0.10); set(l.rock, 0.66, 0.48, 0.40);
                                   // vort holds groups of four: azimuth, elevation, size, pale. A
                                   // length that is not a multiple of four loses its trailing
                                   // values.
                                   l.vort = new float[]{-2.2f, 0.46f, 0.40f, 0f, 0.90f, 0.74f, 0.19f, 1f}; l.sparkle = 1.0f; l.glowAmt = 0.75f; l.islands = 0.72f; break;
            case FLOATING_MESAS:   set(l.vortA, 1.0, 0.62, 0.88); set(l.vortB, 0.72, 0.22, 0.86);
                                   l.vort = new float[]{2.30f, 0.52f, 0.40f, 0f, 0.75f, 0.66f, 0.22f, 1f}; l.islands = 1.0f; l.columns = 1.0f; l.crystals = 0.8f; l.sparkle = 0.2f; break;
            case TIDAL_EXPANSE:    set(l.vortA, 0.72, 1.0, 0.98); set(l.vortB, 0.12, 0.62, 0.78); set(l.rock, 0.42, 0.50, 0.56); set(l.cool, 0.25, 0.75, 0.90);
                                   l.vort = new float[]{5.30f, 0.62f, 0.34f, 0f, 2.60f, 0.90f, 0.22f, 1f}; l.islands = 0.5f; l.columns = 0.55f; break;
            case AMBER_HOLLOWS:    set(l.vortA, 1.0, 0.55, 0.20); set(l.vortB, 0.90, 0.16, 0.14); set(l.rock, 0.68, 0.44, 0.40);
                                   l.vort = new float[]{0.80f, 0.62f, 0.42f, 0f}; l.sparkle = 1.0f; l.glowAmt = 0.80f; l.ceilAlpha = 1.0f; break;
            case VIOLET_CANYON:    set(l.vortA, 1.0, 0.60, 0.95); set(l.vortB, 0.80, 0.25, 0.80);
                                   l.vort = new float[]{2.45f, 0.34f, 0.34f, 0f}; l.crystals = 0.9f; break;
            case STILL_HOUR:  l.flow = 0f; set(l.fire, 0.92, 0.95, 1.0); set(l.glow, 0.7, 0.72, 0.85); set(l.warm, 0.8, 0.80, 0.9); l.glowAmt = 0.35f; break;
            case LATTICE_VOID:     set(l.fire, 0.6, 1.0, 0.72); set(l.glow, 0.25, 0.9, 0.5); set(l.warm, 0.4, 1.0, 0.6); set(l.cool, 0.2, 0.7, 0.5);
                                   set(l.rock, 0.40, 0.52, 0.46); set(l.crystal, 0.5, 1.0, 0.7); l.islands = 0.5f; break;
            case GRAVEWELL:  l.stars = 0.5f; l.columns = 0.4f; l.glowAmt = 0.3f; l.islands = 0.55f; break;
            case PROBABILITY_SEA:  set(l.cool, 0.25, 0.75, 0.9); set(l.rock, 0.42, 0.50, 0.56); l.islands = 0.45f; l.columns = 0.6f; break;
            case AMBER_TENDRILS:
            case SCARLET_WASTES:
            case BLOOD_CANYON:
            case BURNING_BADLANDS:
            case INFERNAL_DEPTHS: set(l.vortA, 1.0, 0.50, 0.20); set(l.vortB, 0.85, 0.12, 0.08); set(l.rock, 0.62, 0.40, 0.36);
                                   set(l.glow, 1.0, 0.36, 0.10); l.glowAmt = 0.8f; l.sparkle = 0.5f; break;
            case QUICKSTEP_FLATS:     l.sparkle = 0.9f; l.flow = 2.2f; break;
            default: break;
        }
        LOOKS[region.ordinal()] = l;
        return l;
    }

    /** Drops all cached looks so they are resolved again on next use. */
    public static void invalidate() { java.util.Arrays.fill(LOOKS, null); }

    // ── Blend ────────────────────────────────────────────────────────────────
    private static final Look BLEND = new Look();

    /** Blends the looks by region weight; returns null when the total weight is too small. */
    static Look blend(float[] w) {
        float sum = 0; QuantumRegion[] all = QuantumRegion.ALL;
        for (int i = 0; i < all.length && i < w.length; i++)
            if (all[i] != QuantumRegion.CHRONOPOLIS && w[i] > 0) sum += w[i];
        // Returns null if the regions other than CHRONOPOLIS together weigh under 0.02. Callers
        // treat null as "draw no sky".
        if (sum < 0.02f) return null;
        // CHRONOPOLIS contributes no sky.
        BLEND.zero();
        for (int i = 0; i < all.length && i < w.length; i++) {
            // The !(w > 0) form also skips NaN weights, matching the sum loop above.
            if (all[i] == QuantumRegion.CHRONOPOLIS || !(w[i] > 0)) continue;
            // Weights are normalised by sum, so the blended look is a convex mix of the region
            // looks. The same BLEND instance is reused, so each call overwrites the previous
            // result.
            BLEND.add(look(all[i]), w[i] / sum);
        }
        return BLEND;
    }

    // ── Hashing: 24-bit results in [0, 1] ──────────────────────────────────
    static double hash(int i, int seed) {
        // Mixes i and the seed with two odd 64-bit multipliers, then applies xor-shift and
        // multiply rounds. The result keeps 24 bits, so the value lies in [0, 1] inclusive.
        long h = (long) i * 7146057691288625177L ^ (long) seed * -7046029254386353131L;
        h ^= h >>> 31; h *= -4658895280553007687L; h ^= h >>> 29;
        return ((h >>> 11) & 0xFFFFFFL) / 16777215.0;
    }

    private static double hash(int x, int z, int k) {
        long h = (long) x * -7046029254386353131L + (long) z * -4417276706812531889L + (long) k * 1609587929392839161L;
        h ^= h >>> 32; h *= -4658895280553007687L; h ^= h >>> 29; h *= -7723592293110705685L; h ^= h >>> 32;
        return ((h >>> 11) & 0xFFFFFFL) / 16777215.0;
    }

    private static double clamp01(double v) { return v < 0 ? 0 : (v > 1 ? 1 : v); }
    private static float mix(float a, float b, double k) { return (float) (a + (b - a) * k); }

    // ── Value noise on a lattice that wraps every {@code wrap} cells ─────
    private static double vnoise(double x, double y, int wrap, int seed) {
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        double fx = x - x0, fy = y - y0;
        // Smoothstep easing (3f² − 2f³) gives the noise a zero slope at each lattice cell.
        fx = fx * fx * (3 - 2 * fx); fy = fy * fy * (3 - 2 * fy);
        // Lattice corners wrap modulo wrap, so the noise repeats every wrap units of input.
        int xa = Math.floorMod(x0, wrap), xb = Math.floorMod(x0 + 1, wrap);
        int ya = Math.floorMod(y0, wrap), yb = Math.floorMod(y0 + 1, wrap);
        double a = hash(xa, ya, seed), b = hash(xb, ya, seed), c = hash(xa, yb, seed), d = hash(xb, yb, seed);
        return a + (b - a) * fx + (c - a) * fy + (a - b - c + d) * fx * fy;
    }

    // ── The ceiling ──────────────────────────────────────────────────────
    public static final double VIEW = 2800.0;
    public static final double CEIL_Y = 880.0;
    public static final double FLOOR_Y = 36.0;
    /** Horizontal repeat of the ceiling pattern. */
    public static final double CEIL_PERIOD = 3072.0;
    public static final double GREAT_Y = 560.0;
    public static final double GREAT_R = 307.0;

    /** Domain-warped ceiling noise, tiling every {@link #CEIL_PERIOD}, centred on zero. */
    public static double ceilingMask(double x, double z) {
        // Each octave's scale is the same as its wrap count (4, 5, 10, 20, 40 per period). That
        // makes the whole mask tile exactly every CEIL_PERIOD.
        double u = x / CEIL_PERIOD, v = z / CEIL_PERIOD;
        double wx = vnoise(u * 4 + 7.3, v * 4, 4, 91) - 0.5,
               wz = vnoise(u * 4, v * 4 + 3.1, 4, 92) - 0.5;
        // The warp offset is at most ±0.045 of a period, which keeps the features from lining up
        // with the lattice.
        u += wx * 0.09; v += wz * 0.09;
        double n = 0.50 * vnoise(u * 5, v * 5, 5, 81) + 0.27 * vnoise(u * 10, v * 10, 10, 82)
                 + 0.15 * vnoise(u * 20, v * 20, 20, 83) + 0.08 * vnoise(u * 40, v * 40, 40, 84);
        // The octave weights add up to 1.0, so n lies in 0..1 and the result lies in −0.5..0.5.
        return n - 0.5;
    }

    // ── Geometry helpers ─────────────────────────────────────────────────
    /** Unit direction for (azimuth, elevation): x=sin az cos el,
     *  y=sin el, z=-cos az cos el. */
    static void dir(double az, double el, double[] out) {
        out[0] = Math.cos(el) * Math.sin(az); out[1] = Math.sin(el); out[2] = -Math.cos(el) * Math.cos(az);
    }
    private static final double[] dirBuf = new double[3];

    /** A quad on the dome about a direction, kept upright. */
    private static void sprite(Sink s, double az, double el, double half, double rot,
            double squash, float u0, float v0, float u1, float v1,
            float r, float g, float b, float a, double radius) {
        if (a <= 0.004f) return;
        dir(az, el, dirBuf);
        // Right axis is horizontal; up axis is forced to point upward.
        double rx = Math.cos(az), rz = Math.sin(az);
        // up is the cross product of the view direction and the horizontal right axis. Its sign is
        // flipped below so that sprites never appear upside down.
        double ux = dirBuf[1] * rz, uy = dirBuf[2] * rx - dirBuf[0] * rz, uz = -dirBuf[1] * rx;
        if (uy < 0) { ux = -ux; uy = -uy; uz = -uz; }
        double cs = Math.cos(rot) * half, sn = Math.sin(rot) * half;
        for (int k = 0; k < 4; k++) {
            double ax = (k == 0 || k == 3) ? -1 : 1, ay = (k < 2) ? -1 : 1;
            // Rotates the corner offsets by rot. squash then shortens only the vertical axis.
            double px = ax * cs - ay * sn, py = (ax * sn + ay * cs) * squash;
            s.v((float) ((dirBuf[0] + rx * px + ux * py) * radius),
                     (float) ((dirBuf[1] + uy * py) * radius),
                     (float) ((dirBuf[2] + rz * px + uz * py) * radius),
                     (k == 0 || k == 3) ? u0 : u1, (k < 2) ? v1 : v0, r, g, b, a);
        }
    }

    /** A camera-facing quad about a world-space point (front layer). */
    private static void board(Sink s, double px, double py, double pz, double half,
                              float u0, float v0, float u1, float v1, float r, float g, float b, float a) {
        // The right axis is horizontal and perpendicular to the direction of the point. Up is
        // perpendicular to both the right axis and the view ray.
        double h = Math.sqrt(px * px + pz * pz);
        double rx, rz;
        if (h < 0.001) {
            // Directly overhead: take a fixed axis.
            rx = 1; rz = 0;
        } else {
            rx = pz / h; rz = -px / h;
        }
        double len = Math.sqrt(h * h + py * py);
        double ux = -py * rz, uy = px * rz - pz * rx, uz = py * rx;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 1e-6 || len < 1e-6) return;
        // A negative length flips the up vector so that it points upward.
        if (uy < 0) ul = -ul;
        ux = ux / ul * half; uy = uy / ul * half; uz = uz / ul * half;
        rx *= half; rz *= half;
        // These vertices are scaled by S (0.03125, which is 1/32) to map world units into
        // front-layer space.
        s.v((float) (( px - rx - ux) * 0.03125), (float) ((py - uy) * 0.03125), (float) (( pz - rz - uz) * 0.03125), u0, v1, r, g, b, a);
        s.v((float) (( px + rx - ux) * 0.03125), (float) ((py - uy) * 0.03125), (float) (( pz + rz - uz) * 0.03125), u1, v1, r, g, b, a);
        s.v((float) (( px + rx + ux) * 0.03125), (float) ((py + uy) * 0.03125), (float) (( pz + rz + uz) * 0.03125), u1, v0, r, g, b, a);
        s.v((float) (( px - rx + ux) * 0.03125), (float) ((py + uy) * 0.03125), (float) (( pz - rz + uz) * 0.03125), u0, v0, r, g, b, a);
    }

    // ── Back elements ────────────────────────────────────────────────────
    /** The star field: the six faces of a cube around the camera. */
    private static void stars(Sink s, float alpha) {
        if (alpha <= 0.01f) return;
        s.begin(T_STARS, false);
        float h = 54f; // inside the dome radius
        for (int f = 0; f < 6; f++) for (int k = 0; k < 4; k++) {
            float a = (k == 0 || k == 3) ? -h : h, b = (k < 2) ? -h : h;
            float x = (f == 0) ? h : (f == 1) ? -h : a;
            float y = (f == 2) ? h : (f == 3) ? -h : b;
            float z = (f == 4) ? h : (f == 5) ? -h : (f < 2 ? a : b);
            // Upper corners bright, lower corners faint.
            float fade = (y > 0) ? 1f : 0.15f;
            s.v(x, y, z, f * 0.37f + (a + h) / (2 * h) * 3.0f, f * 0.61f + (b + h) / (2 * h) * 3.0f,
                    1, 1, 1, alpha * fade);
        }
    }

    /** Nebula sprites in the world's sky colours plus dark dust clumps. */
    private static void nebula(Sink s, Look l, int seed, float t, float w, boolean low) {
        s.begin(T_NEBULA, false);
        int n = low ? 22 : 44;
        double drift = t * 0.000012 * l.flow;
        for (int i = 0; i < n; i++) {
            // Every fourth sprite (i % 4 == 3) is a dark dust clump rather than a nebula.
            boolean dust = (i % 4 == 3);
            double az = hash(i, seed + 1) * Math.PI * 2 + drift * (1 + i % 3);
            double e = hash(i, seed + 2);
            double el = dust ? (0.20 + e * 1.2) : (0.02 + e * 1.45);
            double half = dust ? 0.34 + 0.40 * hash(i, seed + 3) : 0.26 + 0.42 * hash(i, seed + 3);
            double pick = hash(i, seed + 4);
            float[] c = (pick < 0.36) ? l.nebA : (pick < 0.72 ? l.nebB : l.deep);
            float r = c[0], g = c[1], b = c[2];
            float a = (float) (0.42 + 0.38 * hash(i, seed + 5));
            if (dust) { r = l.deep[0] * 0.05f; g = l.deep[1] * 0.04f; b = l.deep[2] * 0.07f; a = (float) (0.62 + 0.30 * hash(i, seed + 5)); }
            // Low sprites are tinted toward the glow colour, up to 75% at the horizon.
            if (!dust && el < 0.32 && pick > 0.30) {
                // The tint rises from 0 at elevation 0.32 rad to 0.75 at the horizon.
                double k = 0.75 * (1.0 - el / 0.32);
                r = mix(r, l.glow[0], k); g = mix(g, l.glow[1], k); b = mix(b, l.glow[2], k);
            }
            // Atlas pick: cells 0-5 nebula, 6-7 dust.
            int cell = dust ? 6 + (int) (hash(i, seed + 6) * 2) : (int) (hash(i, seed + 6) * 6);
            // The atlas is 4×2 cells. Cell 6 falls in the second row at u = 0.5.
            float u0 = (cell % 4) * 0.25f, v0 = (cell / 4) * 0.5f;
            sprite(s, az, el, half, hash(i, seed + 7) * Math.PI * 2, dust ? 0.6 : 0.8,
                    u0, v0, u0 + 0.25f, v0 + 0.5f, r, g, b, a * w * l.nebula, R);
        }
    }

    // ── Back vortices ────────────────────────────────────────────────────
    /** One vortex: dark backing, two counter-rotating swirl layers, a bright core and an optional halo. */
    private static void vortexAt(Sink s, double az, double el, double size, double tilt, float[] ca, float[] cb,
            double spin, float w, boolean noAdd) {
        s.begin(T_GLOW, false);
        sprite(s, az, el, size * 1.15, 0, 0.82, 0f, 0f, 1f, 1f, cb[0] * 0.1f, cb[1] * 0.06f, cb[2] * 0.14f,
                0.72f * w, R);
        s.begin(T_VORTEX, false);
        sprite(s, az, el, size * 1.25, tilt + spin, 0.82, 0f, 0f, 0.5f, 1f, cb[0], cb[1], cb[2], 0.95f * w, R);
        sprite(s, az, el, size * 0.78, tilt - spin * 1.7, 0.82, 0.5f, 0f, 1f, 1f, ca[0], ca[1], ca[2], w, R);
        s.begin(T_GLOW, !noAdd);
        sprite(s, az, el, size * 0.42, 0, 0.82, 0f, 0f, 1f, 1f, mix(ca[0], 1f, 0.75),
                mix(ca[1], 1f, 0.75), mix(ca[2], 1f, 0.75), (noAdd ? 0.85f : 0.7f) * w, R);
        if (!noAdd) {
            sprite(s, az, el, size * 2.3, 0, 0.9, 0f, 0f, 1f, 1f, ca[0], ca[1], ca[2], 0.22f * w, R);
        }
    }

    /** Colours for vortices flagged pale. */
    private static final float[] PALE = {0.80f, 0.86f, 1.00f};
    public static boolean paintedVortices = false;
    private static final float HORIZON_GLOW = 0.50f;

    /** The world's vortices; drawn only while {@link #paintedVortices} is set. */
    private static void vortices(Sink s, Look l, float t, float w, boolean noAdd) {
        if (!paintedVortices) return;
        for (int i = 0; i + 3 < l.vort.length; i += 4) {
            boolean pale = l.vort[i + 3] > 0.5f;
            // The first vortex turns forward and the later ones turn backwards at 1.3 times the
            // speed.
            double spin = t * 0.0016 * l.flow * (i == 0 ? 1.0 : -1.3);
            vortexAt(s, l.vort[i], l.vort[i + 1], l.vort[i + 2], i * 0.9,
               pale ? PALE : l.vortA, pale ? l.cool : l.vortB,
                    spin, w, noAdd);
        }
    }

    /** Twinkling sparkles; the count scales with {@code sparkle}. */
    private static void sparkles(Sink s, Look l, int seed, float t, float w, boolean low, boolean noAdd) {
        // The count rounds to nearest. For example, sparkle = 0.25 at full detail gives (int)(5 +
        // 0.5) = 5 sparkles, and an amount below 0.025 gives none.
        int n = (int) ((low ? 9 : 20) * l.sparkle + 0.5f);
        if (n <= 0) return;
        s.begin(T_SPARK, !noAdd);
        for (int i = 0; i < n; i++) {
            double tw = 0.65 + 0.35 * Math.sin(t * 0.045 * l.flow * (0.5 + hash(i, seed + 21)) + i * 1.7);
            // The product of two hashes pushes sparkles toward low elevations.
            double el = 0.06 + hash(i, seed + 22) * hash(i, seed + 23) * 1.3;
            sprite(s, hash(i, seed + 24) * Math.PI * 2, el, 0.2 + 0.3 * hash(i, seed + 25),
                    i * 2.4 + t * 0.0007 * l.flow * (i % 2 == 0 ? 1 : -1), 0.5 + 0.5 * hash(i, seed + 26), 0f, 0f,
                    1f, 1f, l.spark[0], l.spark[1], l.spark[2], (float) (0.72 * tw) * w, 54.0);
        }
    }

    /** The dome horizon colour shifted toward the blended glow colour. */
    public static void horizonColour(float[] w, float[] domeHorizon, float[] out) {
        Look b = blend(w);
        float k = b == null ? 0f : 0.5f * b.glowAmt * (1f - Math.min(1f, w[QuantumRegion.CHRONOPOLIS.ordinal()]));
        for (int i = 0; i < 3; i++) {
            out[i] = b == null ? domeHorizon[i] : mix(domeHorizon[i], b.glow[i], k);
        }
    }

    private static void horizonGlow(Sink s, Look l, float t, float alpha) {
        float g = l.glowAmt * alpha;
        if (g <= 0.01f) return;
        s.begin(T_NONE, false);
        int seg = 24; // Four bands around the horizon, fading upward.
        double[] els = {-0.50, -0.03, 0.10, 0.26, 0.52};
        float[] al = {0.50f, 0.50f, 0.36f, 0.16f, 0.00f};
        double[] p = new double[3];
        for (int j = 0; j + 1 < els.length; j++)
            for (int i = 0; i < seg; i++)
                for (int k = 0; k < 4; k++) {
                    int ii = (k == 0 || k == 3) ? i : i + 1, jj = (k < 2) ? j : j + 1;
                    double az = Math.PI * 2 * ii / seg, var = 0.86;
                    dir(az, els[jj], p);
                    // The lower two rings use the pure glow colour. Above them the colour moves
                    // toward haze, reaching 50% at the top ring.
                    double heat = jj < 2 ? 1.0 : 1.0 - (jj - 1) / 6.0;
                    s.v((float) (p[0] * 70), (float) (p[1] * 70), (float) (p[2] * 70), 0f, 0f,
                            mix(l.haze[0], l.glow[0], heat), mix(l.haze[1], l.glow[1], heat), mix(l.haze[2], l.glow[2], heat),
                            (float) (al[jj] * g * (jj >= 2 ? var : 1)));
                }
    }

    // ── The great vortex above the world origin ──────────────────────────
    private static final float[] GREAT_A = {0.55f, 1.0f, 1.0f};
    private static final float[] GREAT_B = {0.85f, 0.35f, 0.95f};

    /** A horizontal vortex at height {@link #GREAT_Y} over the origin, fading out with horizontal distance. */
    public static void greatVortex(Sink s, double cx, double cy, double cz, double spin, float w, boolean noAdd) {
        double dx = -cx, dy = GREAT_Y - cy, dz = -cz;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // Skipped beyond 2600 units horizontally or when the camera is within 20 of the vortex
        // height. Past 1400 the vortex fades linearly to zero at 2600.
        if (flat > 2600 || dy < 20 || w <= 0.01f) return;
        float fade = (float) clamp01(1 - (flat - 1400) / 1200) * w;
        for (int layer = 0; layer < 3; layer++) {
            double half = GREAT_R * (layer == 0 ? 1.7 : layer == 1 ? 1.9 : 1.2);
            double rot = layer == 2 ? -spin * 1.7 : spin;
            float[] c = layer == 2 ? GREAT_A : GREAT_B;
            // Layer 2 draws without calling begin, so it reuses the vortex texture that layer 1
            // bound.
            if (layer == 0) {
                s.begin(T_GLOW, false);
            } else if (layer == 1) {
                s.begin(T_VORTEX, false);
            }
            double cs = Math.cos(rot) * half, sn = Math.sin(rot) * half;
            for (int k = 0; k < 4; k++) {
                double ax = (k == 0 || k == 3) ? -1 : 1, az = (k < 2) ? -1 : 1;
                // Layer 0 uses the whole glow texture. Layers 1 and 2 use the left and right
                // halves of the vortex texture.
                float u = layer == 0 ? (ax < 0 ? 0 : 1) : (layer == 1 ? 0f : 0.5f) + (ax < 0 ? 0f : 0.5f);
                float k0 = layer == 0 ? 0.08f : 1f;
                s.v((float) ((dx + ax * cs - az * sn) * 0.03125), (float) (dy * 0.03125),
                        (float) ((dz + ax * sn + az * cs) * 0.03125), u, az < 0 ? 0f : 1f, c[0] * k0,
                        c[1] * k0, c[2] * k0, (layer == 0 ? 0.75f : 1f) * fade);
            }
        }
        s.begin(T_GLOW, !noAdd);
        board(s, dx, dy, dz, 214.89999999999998, 0f, 0f, 1f, 1f, 0.85f, 1f, 1f, 0.7f * fade);
    }

    /** The back layer for the blended regions. */
    public static void back(Sink s, float[] w, double cx, double cy, double cz, float t, double spin, boolean low,
            boolean noAdd) {
        Look b = blend(w);
        if (b == null) return;
        QuantumRegion[] all = QuantumRegion.ALL;
        // rest is 1 minus the CHRONOPOLIS weight, clamped to 0..1. The stars, horizon glow and
        // great vortex fade out as that region takes over.
        float rest = 1f - Math.min(1f, w[QuantumRegion.CHRONOPOLIS.ordinal()]);
        stars(s, b.stars * rest);
        for (int i = 0; i < all.length && i < w.length; i++) {
            if (w[i] < 0.02f || all[i] == QuantumRegion.CHRONOPOLIS) continue;
            // Remaps weights from the 0.02 cutoff to 1 and boosts them by 25%, capped at 1. For
            // example, w = 0.5 gives min(1, 0.49 * 1.25) ≈ 0.61, and w reaches full strength at
            // about 0.82.
            float wt = Math.min(1f, (w[i] - 0.02f) / 0.98f * 1.25f);
            Look l = look(all[i]);
            int seed = 9000 + i * 137;
            nebula(s, l, seed, t, wt, low);
            vortices(s, l, t, wt, noAdd);
            sparkles(s, l, seed, t, wt, low, noAdd);
        }
        horizonGlow(s, b, t, rest);
        greatVortex(s, cx, cy, cz, spin, rest, noAdd);
    }

    // ── Front: the ceiling sheets ────────────────────────────────────────
    private static void ceiling(Sink s, Look l, double cx, double cy, double cz, float alpha, boolean low) {
        float top = l.ceilAlpha * alpha;
        double dy = CEIL_Y - cy;
        // Skipped when the ceiling is less than 40 above the camera.
        if (top <= 0.01f || dy < 40) return;
        s.begin(T_CEIL, false);
        // A dimmer, offset sheet 300 above the main one; skipped in low mode.
        for (int sheet = low ? 1 : 0; sheet < 2; sheet++)
            ceilingSheet(s, l, cx, cz, dy + (sheet == 0 ? 300 : 0), sheet == 0 ? 0.37f : 0f,
                    sheet == 0 ? 0.5f : 1f, top, low);
    }

    /** A ring-mesh disc around the camera, textured in world space and faded toward its rim. */
    private static void ceilingSheet(Sink s, Look l, double cx, double cz, double dy, float shift, float shade,
            float top, boolean low) {
        int seg = low ? 20 : 32;
        double reach = low ? 2240.0 : 2688.0;
        double[] radii = low ? CEIL_RINGS_LOW : CEIL_RINGS;
        // Wraps the camera position into one period so texture coordinates stay small, keeping
        // float precision.
        double ox = cx - Math.floor(cx / CEIL_PERIOD) * CEIL_PERIOD;
        double oz = cz - Math.floor(cz / CEIL_PERIOD) * CEIL_PERIOD;
        for (int j = 0; j + 1 < radii.length; j++)
            for (int i = 0; i < seg; i++)
                for (int k = 0; k < 4; k++) {
                    int ii = (k == 0 || k == 3) ? i : i + 1;
                    double d = radii[k < 2 ? j : j + 1] * reach;
                    // ii % seg closes the ring, so the last side shares its angle with the first
                    // side.
                    double ang = Math.PI * 2 * (ii % seg) / seg;
                    double x = Math.cos(ang) * d, z = Math.sin(ang) * d;
                    // Full opacity out to 55% of reach, then a smoothstep fade to zero at the rim.
                    double fade = clamp01((1.0 - d / reach) / 0.45);
                    double hz = clamp01(d / reach) * 0.6;
                    fade = fade * fade * (3.0 - 2.0 * fade);
                    s.v((float) (x * 0.03125), (float) (dy * 0.03125), (float) (z * 0.03125),
                            (float) ((ox + x) / CEIL_PERIOD) + shift, (float) ((oz + z) / CEIL_PERIOD) + shift * 1.7f,
                            mix(l.ceil[0], l.haze[0] * 2f, hz) * shade, mix(l.ceil[1], l.haze[1] * 2f, hz) * shade,
                            mix(l.ceil[2], l.haze[2] * 2f, hz) * shade, (float) (top * fade));
                }
    }

    private static final double[] CEIL_RINGS = {0.0, 0.08, 0.18, 0.3, 0.42, 0.55, 0.64, 0.72, 0.8, 0.87, 0.94, 1.0};
    private static final double[] CEIL_RINGS_LOW = {0.0, 0.12, 0.3, 0.5, 0.65, 0.8, 0.9, 1.0};
    public static final double FAR_ROCK = 1000.0;
    private static final int CELL = 352;

    // ── Front: islands ───────────────────────────────────────────────────
    /** One object of a cell: a rock mesh or a luminous fall. */
    private static final class Obj {
        boolean fall;           // luminous fall instead of a rock
        double x, y, z;         // rock origin / fall top
        boolean adrift;         // floating island
        float pick;             // drawn while the islands/columns amount exceeds this
        float[] quads;          // local-space quads, built once
        float width;            // fall width
        float phase, sway;      // fall motion
    }

    /** Per-cell objects; everything derives from the cell key, so the cache may be cleared at any time. */
    private static final HashMap<Long, Obj[]> CELLS = new HashMap<>();

    /** Quad builder: 23 floats per quad, four (x, y, z, u, v) vertices then the face normal. */
    private static final class Mesh {
        float[] verts = new float[1472];
        int count;       // used floats

        /** Appends a quad whose normal points away from (ox, oy, oz); a degenerate quad is dropped and false returned. */
        boolean quad(double[] a, double[] b, double[] c, double[] d,
                     double ox, double oy, double oz) {
            // Grows the array before writing when the next 23 floats would not fit. One doubling
            // is always enough, because the array is never shorter than 23.
            if (count + 23 > verts.length)
                verts = java.util.Arrays.copyOf(verts, verts.length * 2);
            for (double[] p : new double[][]{a, b, c, d}) {
                verts[count++] = (float) p[0]; verts[count++] = (float) p[1];
                verts[count++] = (float) p[2]; verts[count++] = (float) p[3];
                verts[count++] = (float) p[4];
            }
            // Face normal from the cross product of the diagonals.
            double ux = c[0] - a[0], uy = c[1] - a[1], uz = c[2] - a[2];
            double vx = d[0] - b[0], vy = d[1] - b[1], vz = d[2] - b[2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // For a degenerate quad, rolls back only the 20 vertex floats that were already
            // written. The 3 normal floats have not been written yet, so count returns to where it
            // was before this quad.
            if (nl < 1e-9) { count -= 20; return false; }
            double fx = (a[0] + b[0] + c[0] + d[0]) * 0.25 - ox;
            double fy = (a[1] + b[1] + c[1] + d[1]) * 0.25 - oy;
            double fz = (a[2] + b[2] + c[2] + d[2]) * 0.25 - oz;
            double dot = nx * fx + ny * fy + nz * fz;
            // The normal's sign is chosen so it points away from (ox, oy, oz). That is why the
            // vertex winding order does not matter here.
            double s = dot < 0 ? -1 / nl : 1 / nl;
            verts[count++] = (float) (nx * s); verts[count++] = (float) (ny * s);
            verts[count++] = (float) (nz * s);
            return true;
        }

        /** Surface of revolution through rings (ys[j], rs[j]) with m jittered
         *  sides; {@code cap} fans the first ring to its centre. */
        void lathe(double cx, double cy, double cz, double[] ys, double[] rs, int m,
                   int seed, boolean cap) {
            int rings = ys.length;
            double[][][] p = new double[rings][m + 1][];
            // Repeats the texture about once per 36 units of the first ring's radius, and at least
            // once. For example, rs[0] = 90 gives urep = 3 (the value 2.5 rounds to 3).
            int urep = Math.max(1, (int) Math.round(rs[0] / 36.0)); // texture repeats around the ring
            // The v scale matches the u scale on the first ring's circumference. The radius is
            // floored at 4, so tiny rings cannot blow up the scale.
            double vscale = urep / (Math.PI * 2 * Math.max(4, rs[0]));
            for (int j = 0; j < rings; j++) {
                for (int i = 0; i < m; i++) {
                    // Jitters each side's azimuth by up to a quarter of a step either way.
                    // Neighbouring vertices can therefore never swap order.
                    double az = Math.PI * 2 * (i + 0.5 * (hash(j * 17 + i, seed + 1) - 0.5)) / m;
                    double r = rs[j] * (0.76 + 0.48 * hash(j * 17 + i, seed + 2)),
                           y = ys[j] + (j == 0 && cap ? 0
                             : (hash(j * 17 + i, seed + 3) - 0.5) * 0.3 * Math.abs(ys[rings - 1] - ys[0]) / rings);
                    p[j][i] = new double[]{cx + Math.cos(az) * r, cy + y, cz + Math.sin(az) * r,
                                            i * (double) urep / m, (ys[0] - y) * vscale};
                }
                // The extra copy at index m closes the ring. Its u is set to urep, not 0, so the
                // texture does not run backwards across the last side.
                p[j][m] = p[j][0].clone();      // azimuth seam
                p[j][m][3] = urep;
            }
            for (int j = 0; j + 1 < rings; j++) {
                double ym = cy + (ys[j] + ys[j + 1]) / 2;
                for (int i = 0; i < m; i++)
                    quad(p[j][i], p[j][i + 1], p[j + 1][i + 1], p[j + 1][i], cx, ym, cz);
            }
            if (cap) { // fan to the centre, planar texture mapping
                double[] c = {cx, cy + ys[0], cz, 0.5, 0.5};
                for (int i = 0; i < m; i++) {
                    double[] a = p[0][i].clone(), b = p[0][i + 1].clone();
                    a[3] = 0.5 + (a[0] - cx) * vscale; a[4] = 0.5 + (a[2] - cz) * vscale;
                    b[3] = 0.5 + (b[0] - cx) * vscale; b[4] = 0.5 + (b[2] - cz) * vscale;
                    // Cap faces straight up.
                    if (quad(c, a, b, c, cx, cy + ys[0] - 10, cz)) {
                        // Overwrites the normal just written, so the cap points straight up (0, 1,
                        // 0) whatever its jittered shape. This only happens when the quad was
                        // kept, since count is not advanced otherwise.
                        verts[count - 3] = 0; verts[count - 2] = 1; verts[count - 1] = 0;
                    }
                }
            }
        }

        float[] done() { return java.util.Arrays.copyOf(verts, count); }
    }

    /** Resolves one cell: at most a floating rock, two ceiling rocks and one fall. */
    private static Obj[] cell(int ix, int iz) {
        // Packs both cell indices into one key: ix goes in the high 32 bits and iz in the low 32.
        // The mask stops a negative iz from sign-extending over ix.
        long key = ((long) ix << 32) | (iz & 0xFFFFFFFFL);
        Obj[] out = CELLS.get(key);
        if (out != null) return out;
        // Clears the whole cache once it grows past 1400 cells. Every object is rebuilt from its
        // cell key alone, so cells that are dropped come back identical.
        if (CELLS.size() > 1400) CELLS.clear();
        java.util.ArrayList<Obj> list = new java.util.ArrayList<>(4);
        double bx = ix * (double) CELL, bz = iz * (double) CELL;

        // Floating rock.
        if (hash(ix, iz, 1) < 0.62) {
            Obj o = new Obj();
            o.x = bx + hash(ix, iz, 2) * CELL;
            o.z = bz + hash(ix, iz, 3) * CELL;
            o.y = 190 + 540 * Math.pow(hash(ix, iz, 4), 1.25);
            o.pick = (float) hash(ix, iz, 5);
            o.adrift = true;
            double kind = hash(ix, iz, 7), big = hash(ix, iz, 8), r;
            double[] ys, rs;
            if (kind < 0.45) { // tapering mass
                r = 34 + 120 * big * big; double t = r * (0.7 + 0.7 * hash(ix, iz, 9));
                ys = new double[]{0, -.07 * t, -.28 * t, -.52 * t, -.78 * t, -t};
                rs = new double[]{r, r * 1.03, r * .8, r * .52, r * .24, r * .04};
            } else if (kind < 0.72) { // flat table
                r = 50 + 130 * big * big; double t = r * (0.16 + 0.14 * hash(ix, iz, 9));
                ys = new double[]{0, -.2 * t, -.6 * t, -t};
                rs = new double[]{r, r * 1.05, r * .74, r * .22};
            } else {            // spire: thin, long, taper hard
                r = 12 + 22 * big; double t = 130 + 260 * hash(ix, iz, 9);
                ys = new double[]{0, -.1 * t, -.3 * t, -.55 * t, -.8 * t, -t};
                rs = new double[]{r * .7, r * 1.25, r * 1.1, r * .75, r * .4, r * .06};
                // Spires are lifted by 40% of their length. Their tips hang below the origin and
                // would otherwise sit too low.
                o.y += t * 0.4;
            }
            Mesh mesh = new Mesh(); int seed = (int) (hash(ix, iz, 10) * 1e6);
            mesh.lathe(0, 0, 0, ys, rs, r > 60 ? 9 : 7, seed, true);
            if (r > 44) {       // one to three small peaks on top of larger rocks
                int n = 1 + (int) (hash(ix, iz, 11) * 3);
                for (int k = 0; k < n; k++) {
                    double az = hash(k, seed + 31) * Math.PI * 2, t = r * 0.55 * hash(k, seed + 32),
                           sr = r * (0.12 + 0.16 * hash(k, seed + 33));
                    mesh.lathe(Math.cos(az) * t, 0, Math.sin(az) * t,
                               new double[]{sr * 1.3, sr * 0.8, -sr * 0.2},
                               new double[]{sr * 0.25, sr * 0.85, sr}, 5, seed + 40 + k, true);
                }
            }
            o.quads = mesh.done();
            list.add(o);
        }
        // Rock hanging from the ceiling, only where the ceiling mask is solid enough.
        for (int k = 0; k < 2; k++) {
            double x = bx + hash(ix, iz, 31 + k * 10) * CELL,
                   z = bz + hash(ix, iz, 32 + k * 10) * CELL;
            if (hash(ix, iz, 33 + k * 10) < 0.42 && ceilingMask(x, z) > 0.03) {
                Obj o = new Obj();
                o.x = x; o.z = z; o.y = CEIL_Y;
                o.pick = (float) hash(ix, iz, 34 + k * 10) * 0.9f;
                double t = 110 + 330 * hash(ix, iz, 35 + k * 10), r = 22 + 40 * hash(ix, iz, 36 + k * 10);
                Mesh mesh = new Mesh();
                mesh.lathe(0, 0, 0, new double[]{8, -.15 * t, -.4 * t, -.65 * t, -.85 * t, -t},
                           new double[]{r * 1.5, r, r * .66, r * .42, r * .22, r * .04},
                           7, (int) (hash(ix, iz, 37 + k * 10) * 1e6), false);
                o.quads = mesh.done();
                list.add(o);
            }
        }
        // At most one fall per cell, dropping from a point under the ceiling.
        if (hash(ix, iz, 51) < 0.27) {
            for (int tries = 0; tries < 3; tries++) {
                double x = bx + hash(ix, iz, 52 + tries * 3) * CELL,
                       z = bz + hash(ix, iz, 53 + tries * 3) * CELL;
                if (ceilingMask(x, z) > 0.015) {
                    Obj o = new Obj();
                    o.fall = true; o.x = x; o.z = z; o.y = CEIL_Y;
                    o.pick = (float) hash(ix, iz, 61);
                    o.width = (float) (22 + 38 * hash(ix, iz, 62) * hash(ix, iz, 63));
                    o.phase = (float) (hash(ix, iz, 64) * 40);
                    o.sway = (float) (10 + 28 * hash(ix, iz, 65));
                    list.add(o);
                    break;
                }
            }
        }
        out = list.toArray(new Obj[0]);
        CELLS.put(key, out);
        return out;
    }

    private static Obj[] seen = new Obj[256];
    private static long[] order = new long[256];

    private static final int FALL_SEG = 14;
    private static final double[] FX = new double[FALL_SEG + 1],
                                   FY = new double[FALL_SEG + 1],
                                   FZ = new double[FALL_SEG + 1];

    /** The front layer: ceiling sheets, then rocks and falls drawn far to near. */
    public static void front(Sink s, float[] w, double cx, double cy, double cz,
                             float t, double near, boolean low, boolean noAdd) {
        Look l = blend(w);
        float alpha = 1f - Math.min(1f, w[QuantumRegion.CHRONOPOLIS.ordinal()]);
        if (l == null || alpha <= 0.02f) return;

        ceiling(s, l, cx, cy, cz, alpha, low);

        double view = low ? 1700.0 : VIEW;
        int c0x = (int) Math.floor((cx - view) / CELL), c1x = (int) Math.floor((cx + view) / CELL),
            c0z = (int) Math.floor((cz - view) / CELL), c1z = (int) Math.floor((cz + view) / CELL);
        // Gather candidates within view distance.
        int n = 0;
        for (int ix = c0x; ix <= c1x; ix++)
            for (int iz = c0z; iz <= c1z; iz++)
                for (Obj o : cell(ix, iz)) {
                    // Low mode skips floating islands.
                    if (o.pick >= (o.fall ? l.columns : l.islands)) continue;
                    if (low && o.adrift) continue;
                    double dx = o.x - cx, dz = o.z - cz, d2 = dx * dx + dz * dz;
                    if (d2 > view * view) continue;
                    if (n == seen.length) { seen = java.util.Arrays.copyOf(seen, n * 2);
                        order = java.util.Arrays.copyOf(order, n * 2); }
                    // Falls are sorted by horizontal distance only, because their height spans the
                    // whole drop.
                    double dy = o.fall ? 0 : o.y - cy;
                    seen[n] = o;
                    // Distance in the high bits, index into `seen` in the low 20 bits.
                    order[n] = ((long) Math.sqrt(d2 + dy * dy) << 20) | n;
                    n++;
                }
        java.util.Arrays.sort(order, 0, n);
        // Walks the sorted order from the far end, so the farthest object is drawn first and
        // nearer ones blend over it.
        for (int i = n - 1; i >= 0; i--) {
            Obj o = seen[(int) (order[i] & 0xFFFFF)];
            double dx = o.x - cx, dy = o.y - cy, dz = o.z - cz;
            double flat = Math.sqrt(dx * dx + dz * dz);
            double d = o.fall ? flat : Math.sqrt(flat * flat + dy * dy);
            // Floating islands start fading in only beyond at least FAR_ROCK (1000), even when
            // near is smaller.
            double from = o.adrift ? Math.max(near, FAR_ROCK) : near;
            // Fade out at the view edge, in past the near distance, and by the world's amount.
            float fade = (float) (clamp01((view - flat) / (view * 0.16))
                    * clamp01((d - from) / (o.adrift ? 320 : 140))
                    * clamp01(((o.fall ? l.columns : l.islands) - o.pick) * 7)) * alpha;
            if (fade <= 0.01f) continue;
            if (o.fall) fall(s, l, o, dx, dz, cy, flat, view, t, fade, noAdd);
            else rock(s, l, o, dx, dy, dz, d, view, fade);
        }
    }

    private static void rock(Sink s, Look l, Obj o, double dx, double dy, double dz,
                             double d, double view, float fade) {
        s.begin(T_ROCK, false);
        // Distant rock takes on the haze colour.
        double hz = Math.pow(clamp01((d - 260.0) / (view - 260.0)), 0.75) * 0.86;
        float[] q = o.quads;
        for (int i = 0; i < q.length; i += 23) {
            float nx = q[i+20], ny = q[i+21], nz = q[i+22]; // outward, unit
            // Skips back faces, meaning faces whose outward normal has a non-negative dot product
            // with the vector from the camera to the face.
            if (nx * (dx + q[i]) + ny * (dy + q[i+1]) + nz * (dz + q[i+2]) >= 0) continue; // back face
            float up = Math.max(0, ny), dn = Math.max(0, -ny);
            float side = 0.5f + 0.5f * (nx * 0.6f + nz * 0.8f);
            float cl = 0.10f + 0.62f * up + 0.16f * side,   // cool light amount
                  wl =  0.04f + 0.80f * dn + 0.18f * (1 - side) * (1 - up); // warm light amount
            float r = mix(l.rock[0] * (0.07f + l.cool[0] * cl + l.warm[0] * wl), l.haze[0], hz),
                  g = mix(l.rock[1] * (0.07f + l.cool[1] * cl + l.warm[1] * wl), l.haze[1], hz),
                  b = mix(l.rock[2] * (0.07f + l.cool[2] * cl + l.warm[2] * wl), l.haze[2], hz);
            for (int k = 0; k < 4; k++) {
                int v = i + k * 5;
                s.v((float) ((dx + q[v]) * 0.03125), (float) ((dy + q[v+1]) * 0.03125),
                         (float) ((dz + q[v+2]) * 0.03125), q[v+3], q[v+4], r, g, b, fade);
            }
        }
    }

    // ── Front: luminous falls ────────────────────────────────────────────
    /** A fall: an optional soft glow, two scrolling strands and glow boards at both ends. */
    private static void fall(Sink s, Look l, Obj o, double dx, double dz, double cy,
                             double flat, double view, float t, float fade, boolean noAdd) {
        double far = clamp01((flat - 300.0) / (view - 300.0));
        // Flicker: a product of two sines, about ±10%.
        float flick = (float) (0.9 + 0.1 * Math.sin(t * 0.21 * l.flow + o.phase)
                                    * Math.sin(t * 0.13 * l.flow + o.phase * 1.7));
        float fr = l.fire[0] * flick, fg = l.fire[1] * flick * (float) (1 - 0.22 * far),
              fb = l.fire[2] * flick * (float) (1 - 0.40 * far);
        double tt = t * l.flow, len = 844.0;
        double width = o.width * (1 + far * 0.8);
        float glowA = (float) (0.30 * (1 - far * 0.5)) * fade * flick;

        if (!noAdd) {
            s.begin(T_NONE, true);
            // path fills the shared FX/FY/FZ buffers, so it must run before each edge or board
            // that reads them.
            path(o, dx, dz, cy, tt, 0, 1);
            double gw = width * 5.5;
            // Glow fades from the centre line out to gw on both sides.
            for (int k = 0; k < FALL_SEG; k++)
                for (int side = -1; side <= 1; side += 2) {
                    edge(s, k, 0, 0, 0, l.glow, glowA);
                    edge(s, k + 1, 0, 0, 0, l.glow, glowA);
                    edge(s, k + 1, side * gw, 0, 0, l.glow, 0);
                    edge(s, k, side * gw, 0, 0, l.glow, 0);
                }
        }
        s.begin(T_FIRE, false);
        for (int strand = 0; strand < 2; strand++) {
            double wd = strand == 0 ? width : width * 0.55;
            path(o, dx, dz, cy, tt, strand, strand == 0 ? 1 : 1.9);
            // The texture repeats about once per 8 strand widths along the 844-unit drop.
            double rep = len / (wd * 8);
            double scroll = tt * (strand == 0 ? 0.011 : 0.017) + o.phase;
            float u0 = strand == 0 ? 0f : 0.5f, u1 = u0 + 0.5f;
            for (int k = 0; k < FALL_SEG; k++) {
                float v0 = (float) (k * rep / FALL_SEG - scroll),
                      v1 = (float) ((k + 1) * rep / FALL_SEG - scroll);
                double w0 = wd * spread(k), w1 = wd * spread(k + 1);
                float fa = strand == 0 ? fade : fade * 0.75f;
                edge(s, k, -w0, u0, v0, fr, fg, fb, fa);
                edge(s, k, w0, u1, v0, fr, fg, fb, fa);
                edge(s, k + 1, w1, u1, v1, fr, fg, fb, fa);
                edge(s, k + 1, -w1, u0, v1, fr, fg, fb, fa);
            }
        }

        // Glow at the bottom and the top of the fall.
        if (!noAdd) {
            s.begin(T_GLOW, true);
            path(o, dx, dz, cy, tt, 0, 1);
            board(s, FX[FALL_SEG], FY[FALL_SEG]   + width * 2.0, FZ[FALL_SEG],
                     width * 5.5, 0f, 0f, 1f, 1f,
                     l.glow[0], l.glow[1], l.glow[2], 0.42f * fade * flick);
            board(s, FX[FALL_SEG], FY[FALL_SEG]   + width,       FZ[FALL_SEG],
                     width * 2.2, 0f, 0f, 1f, 1f,
                     1f, 0.92f, 0.70f, 0.50f * fade * flick);
            board(s, FX[0], FY[0] - width, FZ[0],
                     width * 6.0, 0f, 0f, 1f, 1f,
                     l.glow[0], l.glow[1], l.glow[2], 0.40f * fade * flick);
        }
    }

    private static double spread(int k) {
        double q = k / (double) FALL_SEG;     // wider at the top and at the bottom
        // At both ends the width grows: 1.5 at the top (q = 0) and 1.9 at the bottom (q = 1),
        // staying close to 1 through the middle.
        return 1 + 0.5 * Math.pow(1 - q, 6) + 0.9 * Math.pow(q, 8);
    }

    /** Fills FX/FY/FZ with the swaying centre line of a fall, from the ceiling down 844 units. */
    private static void path(Obj o, double dx, double dz, double cy, double tt,
                             int strand, double wind) {
        for (int k = 0; k <= FALL_SEG; k++) {
            double q = k / (double) FALL_SEG, y = CEIL_Y - 844.0 * q;
            // pin is zero at the ceiling and reaches full sway by 20% of the way down. Toward the
            // bottom it drops to 0.35.
            double pin = Math.min(1, q * 5) * Math.min(1, (1 - q) * 3 + 0.35);
            double a = q * 4.6 * wind + o.phase + strand * 2.1 - tt * 0.006 * wind,
                   b = q * 11.0 + o.phase * 1.3 + tt * 0.011;
            double amp = o.sway * pin * (strand == 0 ? 1 : 0.55);
            FX[k] = dx + amp * (Math.sin(a) + 0.2 * Math.sin(b)) + (strand == 0 ? 0 : o.width * 0.6 * Math.sin(a * 2.3));
            FY[k] = y - cy;
            FZ[k] = dz + amp * (Math.cos(a * 0.8 + 1) + 0.2 * Math.cos(b * 1.1)) + (strand == 0 ? 0 : o.width * 0.6 * Math.cos(a * 2.3));
        }
    }

    /** One vertex offset sideways from path point k, perpendicular to the horizontal view direction. */
    private static void edge(Sink s, int k, double off, float u, float v, float r, float g, float b, float a) {
        double h = Math.sqrt(FX[k] * FX[k] + FZ[k] * FZ[k]);
        // When the point is straight overhead or straight below, the offset falls back to the
        // fixed x axis.
        double rx = h < 1e-3 ? 1 : FZ[k] / h, rz = h < 1e-3 ? 0 : -FX[k] / h;
        s.v((float) ((FX[k] + rx * off) * 0.03125), (float) (FY[k] * 0.03125),
                 (float) ((FZ[k] + rz * off) * 0.03125), u, v, r, g, b, a);
    }
    private static void edge(Sink s, int k, double off, float u, float v, float[] c, float a) {
        edge(s, k, off, u, v, c[0], c[1], c[2], a);
    }
}
