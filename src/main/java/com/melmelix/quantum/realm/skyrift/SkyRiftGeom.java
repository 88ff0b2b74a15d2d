package com.melmelix.quantum.realm.skyrift;

/**
 * Sky Rifts: pure geometry for the storm rifts. Everything is built in a rift-local frame
 * around the rift centre: a ring of cloud puffs, a pit of swirl layers and plasma, and, on a
 * lightning beat, a flashing tendril ribbon that wanders across the mouth. Puffs are sorted
 * far to near from the eye and emitted as quads to a {@link Sink}.
 */
public final class SkyRiftGeom {

    private SkyRiftGeom() {}

    /** Vertex sink: position relative to the eye (already scaled), texture coordinates, colour and a light flag. */
    public interface Sink {
        void v(double x, double y, double z, float u, float v, float r, float g, float b, float a, boolean light);
    }

    /**
     * UV rectangles are {u0, v0, u1, v1}; each edge sits this far inside its cell so bilinear
     * sampling never bleeds into the neighbouring cell of the atlas.
     */
    private static final float texelInset = 0.0014648438F;
    private static final float[] SWIRL_A = {0.0014648438F, 0.0014648438F, 0.49853516F, 0.49853516F};
    private static final float[] SWIRL_B = {0.50146484F, 0.0014648438F, 0.99853516F, 0.49853516F};
    private static final float[] PLASMA_A = {0.0014648438F, 0.75146484F, 0.24853516F, 0.99853516F};
    private static final float[] PLASMA_B = {0.25146484F, 0.75146484F, 0.49853516F, 0.99853516F};
    private static final float[] GLOW = {0.50146484F, 0.75146484F, 0.74853516F, 0.99853516F};
    private static final float[] BOLT = {0.75146484F, 0.75146484F, 0.99853516F, 0.81103516F};
    private static final float[] SPARK = {0.75146484F, 0.87646484F, 0.87353516F, 0.99853516F};
    private static final float[][] CLOUD = {
            {0.0014648438F, 0.50146484F, 0.24853516F, 0.74853516F},
            {0.25146484F, 0.50146484F, 0.49853516F, 0.74853516F},
            {0.50146484F, 0.50146484F, 0.74853516F, 0.74853516F},
            {0.75146484F, 0.50146484F, 0.99853516F, 0.74853516F},
    };

    /** Time units per lightning beat. */
    public static final int BOLT_TICKS = 7;

    /**
     * Mouth spin per unit of time: kind 2 turns slowest, kind 1 faster, any other kind fastest;
     * the seed's lowest bit picks the direction.
     */
    public static double spin(SkyRifts.Rift r) {
        return (r.kind == 2 ? 0.0011 : r.kind == 1 ? 0.0024 : 0.0036) * ((r.seed & 1L) == 0 ? 1 : -1);
    }

    /** Deterministic lightning schedule: whether the given beat strikes; kind 2 rifts strike more often. */
    public static boolean boltAt(SkyRifts.Rift r, long beat) {
        // The beat is masked to 27 bits so the cast to int stays non-negative; the schedule
        // therefore repeats every 2^27 beats.
        return hash(r.seed, (int) (beat & 0x7FFFFFF), 77) < (r.kind == 2 ? 0.13 : 0.085);
    }

    /**
     * Detail level from apparent size: 0 close, 1 mid, 2 far. {@code low} clamps to level >= 1.
     */
    public static int lod(double screenRadius, double distance, boolean low) {
        // Distance is clamped to at least 1 so a very near eye cannot divide by zero or blow the
        // ratio up. For example, radius 10 at distance 100 gives 0.1, which is level 1.
        double s = screenRadius / Math.max(1.0, distance);
        int lod = s > 0.11 ? 0 : s > 0.035 ? 1 : 2;
        return low ? Math.max(1, lod) : lod;
    }

    /**
     * Per-call state shared by the emitters: n, u and v are the rift basis, e is the eye in
     * rift-local coordinates. This makes the class single-threaded; draw must not be re-entered or
     * run from two threads at once.
     */
    private static double nx, ny, nz, ux, uy, uz, vx, vy, vz, ex, ey, ez, scale;
    private static float fade;
    private static Sink sink;

    /**
     * Maps (seed, index, channel) to a repeatable double in [0, 1): the top 53 bits of a mixed
     * 64-bit value divided by 2^53, so the result is never 1.0. A different k gives an independent
     * stream for the same index.
     */
    static double hash(long seed, int i, int k) {
        long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL + k * 1609587929392839161L;
        h ^= h >>> 31; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 29; h *= 0x94D049BB133111EBL; h ^= h >>> 32;
        return (h >>> 11) / (double) (1L << 53);
    }

    /**
     * Fixed capacity for the sortable puffs; add silently drops anything beyond this. Level 0
     * queues 32 + 10 + 9 + 5 + 16 + 1 = 73.
     */
    private static final int MAX = 96;
    private static final double[] PX = new double[MAX], PY = new double[MAX], PZ = new double[MAX];
    private static final double[] SIZE = new double[MAX], ROT = new double[MAX], KEY = new double[MAX];
    private static final float[][] COL = new float[MAX][4];
    private static final float[][] UV = new float[MAX][];
    private static final boolean[] FLAT = new boolean[MAX], LIGHT = new boolean[MAX];
    private static final int[] ORDER = new int[MAX];
    private static int count;

    private static void add(double px, double py, double pz, double size, double rot,
                            float[] uv, float r, float g, float b, float a, boolean flat, boolean lit) {
        // Nearly transparent puffs are never queued, so they take neither a slot nor a sort step.
        if (count >= MAX || a <= 0.004f) return;
        int i = count++;
        // Converts rift-local (u, v, n) coordinates into the world-aligned offset from the rift
        // centre.
        PX[i] = ux * px + vx * py + nx * pz;
        PY[i] = uy * px + vy * py + ny * pz;
        PZ[i] = uz * px + vz * py + nz * pz;
        SIZE[i] = size; ROT[i] = rot; UV[i] = uv;
        COL[i][0] = r; COL[i][1] = g; COL[i][2] = b; COL[i][3] = a; FLAT[i] = flat; LIGHT[i] = lit;
    }

    private static float mix(float from, float to, double at) { return (float) (from + (to - from) * at); }

    /** A billboard lying in the rift plane. */
    private static void flat(int i) {
        double cs = Math.cos(ROT[i]) * SIZE[i], sn = Math.sin(ROT[i]) * SIZE[i];
        float[] uv = UV[i];
        float[] c = COL[i];
        for (int k = 0; k < 4; k++) {
            // Corners go (-1,-1), (1,-1), (1,1), (-1,1), a consistent winding; each corner is
            // rotated by rot and scaled by size.
            double a = (k == 0 || k == 3) ? -1 : 1, b = k < 2 ? -1 : 1;
            double qa = a * cs - b * sn, qb = a * sn + b * cs;
            sink.v((PX[i] + ux * qa + vx * qb - ex) * scale, (PY[i] + uy * qa + vy * qb - ey) * scale,
                    (PZ[i] + uz * qa + vz * qb - ez) * scale, a < 0 ? uv[0] : uv[2], b < 0 ? uv[3] : uv[1],
                    c[0], c[1], c[2], c[3] * fade, LIGHT[i]);
        }
    }

    /** A billboard whose plane faces the eye, rolled by {@code rot}. */
    private static void board(double px, double py, double pz, double size, double rot, float[] uv,
                              float r, float g, float b, float a, boolean lit) {
        double fx = ex - px, fy = ey - py, fz = ez - pz;
        double fl = Math.sqrt(fx * fx + fy * fy + fz * fz);
        // An eye sitting on the billboard centre has no facing direction, so nothing is emitted.
        if (fl < 1e-6) return;
        fx /= fl; fy /= fl; fz /= fl;
        // The right vector is horizontal (up x facing). Looking straight up or down it
        // degenerates, so world x is used instead.
        double rx = fz, ry = 0, rz = -fx;
        double rl = Math.sqrt(rx * rx + rz * rz);
        if (rl < 1e-3) { rx = 1; rz = 0; rl = 1; }
        rx /= rl; rz /= rl;
        double upx = fy * rz - fz * ry, upy = fz * rx - fx * rz, upz = fx * ry - fy * rx;
        double cs = Math.cos(rot) * size, sn = Math.sin(rot) * size;
        for (int k = 0; k < 4; k++) {
            double a1 = (k == 0 || k == 3) ? -1 : 1, b1 = k < 2 ? -1 : 1;
            double qa = a1 * cs - b1 * sn, qb = a1 * sn + b1 * cs;
            sink.v((px + rx * qa + upx * qb - ex) * scale, (py + ry * qa + upy * qb - ey) * scale,
                    (pz + rz * qa + upz * qb - ez) * scale, a1 < 0 ? uv[0] : uv[2], b1 < 0 ? uv[3] : uv[1],
                    r, g, b, a * fade, lit);
        }
    }

    /** A flat ribbon stripe from a to b, turned toward the eye, {@code w} units to each side. */
    private static void ribbon(double ax, double ay, double az, double bx, double by, double bz,
                               double w, float r, float g, float b, float a, boolean lit) {
        double dx = bx - ax, dy = by - ay, dz = bz - az;
        double mx = (ax + bx) * 0.5 - ex, my = (ay + by) * 0.5 - ey, mz = (az + bz) * 0.5 - ez;
        double sx = dy * mz - dz * my, sy = dz * mx - dx * mz, sz = dx * my - dy * mx;
        double sl = Math.sqrt(sx * sx + sy * sy + sz * sz);
        // When the segment points at the eye there is no side direction and the stripe is skipped.
        if (sl < 1e-9) return;
        sx *= w / sl; sy *= w / sl; sz *= w / sl;
        float al = a * fade;
        sink.v((ax - sx - ex) * scale, (ay - sy - ey) * scale, (az - sz - ez) * scale, BOLT[0], BOLT[3], r, g, b, al, lit);
        sink.v((bx - sx - ex) * scale, (by - sy - ey) * scale, (bz - sz - ez) * scale, BOLT[2], BOLT[3], r, g, b, al, lit);
        sink.v((bx + sx - ex) * scale, (by + sy - ey) * scale, (bz + sz - ez) * scale, BOLT[2], BOLT[1], r, g, b, al, lit);
        sink.v((ax + sx - ex) * scale, (ay + sy - ey) * scale, (az + sz - ez) * scale, BOLT[0], BOLT[1], r, g, b, al, lit);
    }

    /**
     * Emit the whole rift. Vertex positions go to the sink relative to the eye and multiplied by
     * {@code scale}; {@code alpha} fades the whole rift together. {@code noAdd} skips the wide
     * glow billboards and clears the light flag on the pupil, the bolt and the sparks.
     */
    public static void draw(Sink to, SkyRifts.Rift rift, double eyeX, double eyeY, double eyeZ,
                            double time, double scale, float alpha, int lod, boolean noAdd) {
        if (alpha <= 0.004f) return;
        sink = to; SkyRiftGeom.scale = scale; fade = alpha;
        double r = rift.r; long seed = rift.seed;
        nx = rift.nx; ny = rift.ny; nz = rift.nz;
        // Rift-local basis: u horizontal and perpendicular to n, v = n x u.
        ux = nz; uy = 0; uz = -nx;
        double ul = Math.sqrt(ux * ux + uz * uz);
        if (ul < 1e-3) { ux = 1; uz = 0; ul = 1; }
        ux /= ul; uz /= ul;
        vx = ny * uz - nz * uy; vy = nz * ux - nx * uz; vz = nx * uy - ny * ux;
        ex = eyeX - rift.x; ey = eyeY - rift.y; ez = eyeZ - rift.z;
        double dist = Math.sqrt(ex * ex + ey * ey + ez * ez);
        // Cosine between the rift normal and the direction to the eye: 1 means seen head-on from
        // the front, negative means from behind.
        double facing = dist < 1e-6 ? 1 : (ex * nx + ey * ny + ez * nz) / dist;
        double phi = time * spin(rift);
        boolean great = rift.kind == 2;
        float hue = rift.hue;

        // Floor, not truncation, so negative times still fall in the right beat and sq stays in
        // [0, 1).
        long beat = (long) Math.floor(time / BOLT_TICKS);
        double sq = time / BOLT_TICKS - beat;
        boolean struck = boltAt(rift, beat);
        // A flash with a brief afterglow: full until 16% of the beat, 0.2 until 30%, then a linear
        // fall to 0 at 75%. For example, sq = 0.525 gives 0.5.
        float strobe = !struck ? 0f : sq < 0.16 ? 1f : sq < 0.30 ? 0.2f : sq < 0.75 ? (float) (1 - (sq - 0.30) / 0.45) : 0f;
        float lit = 1f + 0.45f * strobe;

        // Wide glow around the mouth.
        if (!noAdd) {
            // Drawn before the sorted puffs, so it always sits behind them.
            board(0, 0, 0, r * 2.7, 0, GLOW, mix(0.42f, 0.62f, hue), 0.22f, mix(0.70f, 0.52f, hue), 0.34f + 0.20f * strobe, true);
        }

        // The queue is reset on every call; puffs from an earlier rift are never kept.
        count = 0;
        // Puff counts per detail level (see lod()).
        int n1 = lod == 0 ? 32 : lod == 1 ? 18 : 9, n2 = lod == 0 ? 10 : lod == 1 ? 5 : 0, n3 = lod == 0 ? 9 : lod == 1 ? 5 : 3,
                n4 = lod == 0 ? 16 : lod == 1 ? 8 : 4;
        double fat = lod == 0 ? 1.0 : lod == 1 ? 1.22 : 1.55;

        // -- The rift: a stormy ring of cloud around a glowing hole.
        for (int i = 0; i < n1; i++) {
            double th = Math.PI * 2 * (i + 0.7 * hash(seed, i, 1)) / n1 + phi * 0.6;
            double out = hash(seed, i, 2);
            // At level 2 fat is 1.55, so rho grows by a factor of 1.385 to keep the ring's
            // apparent width with fewer puffs.
            double rho = (1.04 + 0.42 * out) * (1 + (fat - 1) * 0.7);      // outer bias; low LOD inflates instead of thinning
            double d = (hash(seed, i, 3) - 0.56) * 0.66;                   // depth scatter: a 3-D pile
            double size = (0.44 + 0.24 * hash(seed, i, 4)) * fat * (1 + 0.05 * Math.sin(time * 0.02 + i * 1.7));
            double shade = (0.92 + 0.1 * hash(seed, i, 5)) * (1 + 0.1 * strobe);
            float cr = out < 0.4 ? mix(0.98f, 1.0f, out / 0.4) : mix(1.0f, 0.72f, (out - 0.4) / 0.6);
            float cg = out < 0.4 ? mix(0.66f, 0.68f, out / 0.4) : mix(0.68f, 0.40f, (out - 0.4) / 0.6);
            float cb = out < 0.4 ? mix(0.80f, 0.36f, out / 0.4) : mix(0.36f, 0.27f, (out - 0.4) / 0.6);
            // The & 3 keeps the cloud index in 0..3, since the hash is below 1.
            add(Math.cos(th) * rho * r, Math.sin(th) * rho * r, d * r, size * r, hash(seed, i, 6) * 6.283 + phi * 0.4,
                    CLOUD[(int) (hash(seed, i, 7) * 4) & 3], (float) Math.min(1, cr * shade), (float) Math.min(1, cg * shade),
                    (float) Math.min(1, cb * shade), great ? 0.92f : 0.88f, false, false);
        }
        // Faint wisps outside the ring.
        for (int i = 0; i < n2; i++) {
            double th = Math.PI * 2 * (i + hash(seed, i, 11)) / n2 + phi * 0.3;
            double rho = 1.30 + 0.62 * hash(seed, i, 12);
            double d = -0.50 + 0.60 * hash(seed, i, 13);
            add(Math.cos(th) * rho * r, Math.sin(th) * rho * r, d * r, (0.80 + 0.45 * hash(seed, i, 14)) * r,
                    hash(seed, i, 15) * 6.283, CLOUD[(int) (hash(seed, i, 16) * 4) & 3],
                    0.86f, 0.56f, 0.46f, 0.26f + 0.20f * (float) hash(seed, i, 17), false, false);
        }
        // Dark puffs lining the pit.
        for (int i = 0; i < n3; i++) {              // deeper toward the centre: the eye reads as a pit, not a flat coin
            double th = hash(seed, i, 21) * 6.283 + phi * 0.5;
            // The square root spreads the puffs evenly over the disc area rather than bunching
            // them at the centre.
            double rho = 0.85 * Math.sqrt((i + 0.5) / n3);
            add(Math.cos(th) * rho * r, Math.sin(th) * rho * r, (-0.72 - 0.50 * (1 - rho)) * r, 0.86 * fat * r,
                    hash(seed, i, 22) * 6.283, CLOUD[(int) (hash(seed, i, 23) * 4) & 3],
                    0.68f - 0.12f * (float) hash(seed, i, 24), 0.44f, 0.40f, 0.95f, false, false);
        }
        // Concentric swirl layers receding into the pit, alternately counter-rolling, whiter deeper in.
        for (int k = 0; k < 5; k++) {
            if (lod == 1 && (k & 1) == 1) continue;            // mid detail: skip the odd layers
            if (lod == 2 && k != 0 && k != 3) continue;        // far detail: only layers 0 and 3
            double t = k / 4.0;
            float cr = mix(mix(0.50f, 0.74f, hue), 1.0f, t);
            float cg = mix(0.24f, 0.86f, t * t);
            float cb = mix(mix(0.90f, 0.74f, hue), 1.0f, t);
            add(0, 0, (-0.10 - 0.20 * k) * r, (1.04 - 0.15 * k) * r,
                    phi * (1 + 0.8 * k) * ((k & 1) == 0 ? 1 : -1.4) + k * 1.3, (k & 1) == 0 ? SWIRL_A : SWIRL_B,
                    Math.min(1f, cr * lit), Math.min(1f, cg * lit), Math.min(1f, cb * lit), k == 0 ? 0.80f : 0.90f, true, false);
        }
        // Plasma inside the mouth, spinning faster than the ring.
        for (int i = 0; i < n4; i++) {
            double th = hash(seed, i, 31) * 6.283 + phi * (1.6 + 1.2 * hash(seed, i, 32));
            double rho = 0.10 + 0.62 * hash(seed, i, 33);
            double d = 0.16 - 0.62 * hash(seed, i, 34);
            double k = hash(seed, i, 35);
            add(Math.cos(th) * rho * r, Math.sin(th) * rho * r, d * r, (0.36 + 0.26 * hash(seed, i, 36)) * fat * r,
                    hash(seed, i, 37) * 6.283 - phi * 2, (i & 1) == 0 ? PLASMA_A : PLASMA_B,
                    Math.min(1f, mix(mix(0.62f, 1.0f, hue), 1.0f, k * 0.4) * lit), Math.min(1f, mix(0.42f, 0.70f, k * 0.6) * lit),
                    Math.min(1f, mix(mix(1.0f, 0.90f, hue), 1.0f, k * 0.4) * lit), 0.85f, false, false);
        }
        // The pupil: a small bright core at the bottom of the pit.
        add(0, 0, -0.92 * r, 0.56 * r, 0, GLOW, 1, 0.90f, 1, 0.95f, false, !noAdd);

        // Painter's order: far to near by distance from the eye.
        for (int i = 0; i < count; i++) {
            double dx = PX[i] - ex, dy = PY[i] - ey, dz = PZ[i] - ez;
            KEY[i] = dx * dx + dy * dy + dz * dz;
            ORDER[i] = i;
        }
        // Insertion sort by descending squared distance, so the farthest puff is drawn first; at
        // most 96 entries, which keeps it cheap.
        for (int i = 1; i < count; i++) {
            int o = ORDER[i]; double key = KEY[o]; int j = i - 1;
            for (; j >= 0 && KEY[ORDER[j]] < key; j--) ORDER[j + 1] = ORDER[j];
            ORDER[j + 1] = o;
        }
        for (int q = 0; q < count; q++) {
            int i = ORDER[q];
            if (FLAT[i]) {
                flat(i);
                continue;
            }
            // Close up, fade puffs whose centres come near the eye.
            float near = (float) Math.min(1, Math.sqrt(KEY[i]) / (SIZE[i] * 0.9));
            board(PX[i], PY[i], PZ[i], SIZE[i], ROT[i], UV[i], COL[i][0], COL[i][1], COL[i][2], COL[i][3] * near * near, LIGHT[i]);
        }

        // -- Lightning: a jagged bolt across the mouth with a forked branch, and a glow at its middle.
        if (strobe > 0.05f && facing > -0.15) {
            // Each half of a beat gets its own shape index, so the bolt reshapes when the flash
            // drops to its afterglow.
            int shape = (int) (beat & 0xFFFFFF) * 2 + (sq < 0.30 ? 0 : 1);
            double a0 = hash(seed, shape, 41) * 6.283;
            double a1 = a0 + (hash(seed, shape, 42) - 0.5) * 2.4;
            double r0 = 0.06 + 0.20 * hash(seed, shape, 43);
            double r1 = 0.55 + 0.30 * hash(seed, shape, 44);
            double depth = (-0.08 - 0.20 * hash(seed, shape, 45)) * r;
            // Width never falls below a fraction of distance, so the bolt stays visible from far
            // away.
            double width = Math.max(r * 0.032, dist * 0.0034);

            if (lod < 2) {
                int seg = lod == 0 ? 9 : 6;
                double lx = 0, ly = 0, lz = 0, mxp = 0, myp = 0, mzp = 0;
                for (int i = 0; i <= seg; i++) {
                    double t = (double) i / seg;
                    double ang = a0 + (a1 - a0) * t;
                    double rho = (r0 + (r1 - r0) * t) * r;
                    // The endpoints are pinned; only the interior points are jittered sideways.
                    double jit = (i == 0 || i == seg) ? 0 : (hash(seed, shape * 16 + i, 46) - 0.5) * 0.26 * r;
                    double pa = Math.cos(ang) * rho - Math.sin(ang) * jit;
                    double pb = Math.sin(ang) * rho + Math.cos(ang) * jit;
                    double px = ux * pa + vx * pb + nx * depth, py = uy * pa + vy * pb + ny * depth, pz = uz * pa + vz * pb + nz * depth;
                    if (i > 0) ribbon(lx, ly, lz, px, py, pz, width, 0.95f, 0.86f, 1, strobe, !noAdd);
                    // With seg 9, integer division makes the branch start at point 4.
                    if (i == seg / 2) { mxp = px; myp = py; mzp = pz; }
                    lx = px; ly = py; lz = pz;
                }
                double fa = a0 + (a1 - a0) * 0.5 + (hash(seed, shape, 47) - 0.5) * 1.6;
                double fr = (0.30 + 0.30 * hash(seed, shape, 48)) * r;
                double qx = mxp + (ux * Math.cos(fa) + vx * Math.sin(fa)) * fr;
                double qy = myp + (uy * Math.cos(fa) + vy * Math.sin(fa)) * fr;
                double qz = mzp + (uz * Math.cos(fa) + vz * Math.sin(fa)) * fr;
                double hx = (mxp + qx) * 0.5 + (hash(seed, shape, 49) - 0.5) * 0.14 * r * ux;
                double hy = (myp + qy) * 0.5 + (hash(seed, shape, 50) - 0.5) * 0.14 * r;
                double hz = (mzp + qz) * 0.5;
                ribbon(mxp, myp, mzp, hx, hy, hz, width * 0.7, 0.90f, 0.80f, 1, strobe * 0.8f, !noAdd);
                ribbon(hx, hy, hz, qx, qy, qz, width * 0.7, 0.90f, 0.80f, 1, strobe * 0.8f, !noAdd);
            }

            // The glow is drawn even at far detail, where the bolt itself is skipped.
            if (!noAdd) {
                // Glow at the middle of the bolt's arc.
                double pa = Math.cos((a0 + a1) * 0.5) * (r0 + r1) * 0.5 * r, pb = Math.sin((a0 + a1) * 0.5) * (r0 + r1) * 0.5 * r;
                board(ux * pa + vx * pb + nx * depth, uy * pa + vy * pb + ny * depth, uz * pa + vz * pb + nz * depth,
                        r * 0.70, 0, GLOW, 0.90f, 0.70f, 1, 0.55f * strobe, true);
            }
        }

        if (!noAdd && facing > 0) {
            // Seen from the front: a bright glow just behind the centre...
            board(-nx * 0.3 * r, -ny * 0.3 * r, -nz * 0.3 * r, r * 0.62, 0, GLOW,
                    1, 0.86f, 1, (float) (0.5 * Math.min(1, facing * 2)), true);
            // ...and a wider tinted one just in front of it.
            board(nx * 0.1 * r, ny * 0.1 * r, nz * 0.1 * r, r * 1.5, 0, GLOW,
                    mix(0.70f, 1.00f, hue), 0.40f, mix(1.00f, 0.80f, hue), (float) (0.20 * Math.min(1, facing * 2)), true);
        }

        // -- Twinkling sparks about the mouth (none at far detail).
        int sparks = lod == 0 ? 9 : lod == 1 ? 4 : 0;
        for (int i = 0; i < sparks; i++) {
            double tw = Math.sin(time * (0.05 + 0.05 * hash(seed, i, 61)) + hash(seed, i, 62) * 6.283);
            if (tw <= 0) continue;
            double th = hash(seed, i, 63) * 6.283 + phi * 0.2;
            double rho = (0.90 + 1.0 * hash(seed, i, 64)) * r;
            double d = (hash(seed, i, 65) - 0.4) * 1.2 * r;
            double pa = Math.cos(th) * rho, pb = Math.sin(th) * rho;
            board(ux * pa + vx * pb + nx * d, uy * pa + vy * pb + ny * d, uz * pa + vz * pb + nz * d,
                    Math.max(r * 0.06, dist * 0.006), 0, SPARK, 1, 0.95f, 0.90f, (float) (tw * tw * tw), !noAdd);
        }
        // Drops the sink reference so it is not held between calls.
        sink = null;
    }
}
