package com.melmelix.client.cape;

/**
 * A cape, cloak or hood as a grid of points (cols across, rows down) simulated with Verlet steps
 * and distance constraints, once a client tick.
 *
 * <p>Points live in the frame of the bone they hang from (the body, or the head for a hood), in
 * model units: blocks, y down, +z towards the back. When the bone moves, every point is carried
 * through the world (old frame to world to new frame), so the cloth keeps its inertia and trails
 * behind the wearer. Gravity, wind, the floor and the seat wall act in world space and are turned
 * into the bone frame each tick. The top row hangs from the collar; the torso and legs push the
 * cloth out, inflated by the armour worn.
 *
 * <p>{@link #ox}/{@link #x} hold last tick's and this tick's positions, so a draw can blend them
 * by the partial tick through {@link #frame}.
 */
public final class Cloth {

    /** One pixel in model units. */
    private static final double PX = 1.0 / 16.0;
    /** World gravity, blocks per tick squared. */
    private static final double GRAVITY = 0.04;
    /** Share of the velocity kept each tick. */
    private static final double DAMPING = 0.94;
    /** Constraint passes per tick. */
    private static final int ITERATIONS = 12;

    /** Bone indices in the parts arrays: head, body. */
    private static final int HEAD = 0, BODY = 1;

    /**
     * The shape of one garment: its grid, its size in pixels, how far it wraps round the body
     * (0 = flat at the back; radians to each side otherwise), its bone and its cloth thickness.
     */
    public static final class Pattern {
        final int cols, rows;
        final float width, length, wrap;
        final int bone;
        final float thickness;
        final float inside;
        final boolean hood;

        Pattern(int cols, int rows, float width, float length, float wrap, int bone,
                float thickness, float inside, boolean hood) {
            this.cols = cols;
            this.rows = rows;
            this.width = width;
            this.length = length;
            this.wrap = wrap;
            this.bone = bone;
            this.thickness = thickness;
            this.inside = inside;
            this.hood = hood;
        }

        /** Cloth thickness in model pixels (0 = a single sheet). */
        public float thickness() {
            return thickness;
        }

        /** How much the inner face is darkened at a grid point (1 = not at all). */
        public float inside(int i, int j) {
            return inside;
        }

        /** Texture u of a column. */
        public float u(int i) {
            return i / (float) (cols - 1);
        }

        /** Texture v of a row. */
        public float v(int j) {
            return j / (float) (rows - 1);
        }
    }

    /** A plain cape at the back; length scales its drop (1 = to the backs of the knees). */
    public static Pattern cape(float length) {
        return new Pattern(7, 10, 10f, 16f * length, 0f, BODY, 1f, 0.8f, false);
    }

    /** A long cloak wrapping round the shoulders and sides. */
    public static Pattern cloak() {
        return new Pattern(11, 11, 10f, 20f, 2.3f, BODY, 1f, 0.75f, false);
    }

    /** The hooded cape's body: wrapping a little less than the cloak. */
    public static Pattern hoodedCape() {
        return new Pattern(11, 11, 10f, 19f, 2.0f, BODY, 1f, 0.75f, false);
    }

    /** The Collector's fur cloak: wide, thick, its lining barely darker. */
    public static Pattern furCloak() {
        return new Pattern(11, 10, 11f, 19f, 2.1f, BODY, 2f, 0.9f, false);
    }

    /** The thunder cape: long and flat at the back. */
    public static Pattern thunderCape() {
        return new Pattern(7, 11, 11f, 20f, 0f, BODY, 1f, 0.8f, false);
    }

    /** The Conqueror's cape: longest and heaviest. */
    public static Pattern conquerorCape() {
        return new Pattern(7, 12, 12f, 22f, 0f, BODY, 1.5f, 0.7f, false);
    }

    /** A hood hung from the head, round its back and sides. */
    public static Pattern hood() {
        return new Pattern(9, 5, 9f, 9f, 1.9f, HEAD, 1f, 0.6f, true);
    }

    /** Doom's cape: long, heavy, wrapping over his shoulders to the clasps at his chest. */
    public static Pattern doomCape() {
        return new Pattern(11, 12, 11f, 22f, 2.2f, BODY, 1.5f, 0.7f, false);
    }

    /** Doom's hood, fitted over his helm. */
    public static Pattern doomHood() {
        return new Pattern(9, 5, 10f, 10f, 2.0f, HEAD, 1.5f, 0.6f, true);
    }

    /**
     * A 4x4 transform (column-major, as {@code Matrix4f.get} gives it) from a frame to the world.
     */
    public static final class Xf {
        /** Column-major entries: m[col * 4 + row]. */
        final double[] m;

        private Xf(double[] m) {
            this.m = m;
        }

        public static Xf of(float[] a) {
            double[] m = new double[16];
            for (int k = 0; k < 16; k++) m[k] = a[k];
            return new Xf(m);
        }

        /** The point (x, y, z) of the frame in the world, into out. */
        public void pos(double x, double y, double z, double[] out) {
            out[0] = m[0] * x + m[4] * y + m[8] * z + m[12];
            out[1] = m[1] * x + m[5] * y + m[9] * z + m[13];
            out[2] = m[2] * x + m[6] * y + m[10] * z + m[14];
        }

        /** The direction (x, y, z) of the frame in the world (not normalized). */
        public double[] dir(double x, double y, double z) {
            return new double[]{
                    m[0] * x + m[4] * y + m[8] * z,
                    m[1] * x + m[5] * y + m[9] * z,
                    m[2] * x + m[6] * y + m[10] * z};
        }

        /** This frame followed by a bone's offset (pixels) and rotation (Z, then Y, then X). */
        Xf bone(float[] part) {
            double[] t = new double[16];
            double cx = Math.cos(part[3]), sx = Math.sin(part[3]);
            double cy = Math.cos(part[4]), sy = Math.sin(part[4]);
            double cz = Math.cos(part[5]), sz = Math.sin(part[5]);
            // R = Rz * Ry * Rx, column-major.
            t[0] = cz * cy;
            t[1] = sz * cy;
            t[2] = -sy;
            t[4] = cz * sy * sx - sz * cx;
            t[5] = sz * sy * sx + cz * cx;
            t[6] = cy * sx;
            t[8] = cz * sy * cx + sz * sx;
            t[9] = sz * sy * cx - cz * sx;
            t[10] = cy * cx;
            t[12] = part[0] * PX;
            t[13] = part[1] * PX;
            t[14] = part[2] * PX;
            t[15] = 1;
            return new Xf(mul(m, t));
        }

        private static double[] mul(double[] a, double[] b) {
            double[] r = new double[16];
            for (int c = 0; c < 4; c++)
                for (int row = 0; row < 4; row++)
                    r[c * 4 + row] = a[row] * b[c * 4] + a[4 + row] * b[c * 4 + 1]
                            + a[8 + row] * b[c * 4 + 2] + a[12 + row] * b[c * 4 + 3];
            return r;
        }

        /** The inverse of an affine transform (scale, rotation and translation). */
        Xf inverse() {
            double a = m[0], b = m[4], c = m[8], d = m[1], e = m[5], f = m[9], g = m[2], h = m[6], k = m[10];
            double det = a * (e * k - f * h) - b * (d * k - f * g) + c * (d * h - e * g);
            if (Math.abs(det) < 1e-12) det = 1e-12;
            double[] r = new double[16];
            r[0] = (e * k - f * h) / det;
            r[4] = (c * h - b * k) / det;
            r[8] = (b * f - c * e) / det;
            r[1] = (f * g - d * k) / det;
            r[5] = (a * k - c * g) / det;
            r[9] = (c * d - a * f) / det;
            r[2] = (d * h - e * g) / det;
            r[6] = (b * g - a * h) / det;
            r[10] = (a * e - b * d) / det;
            r[12] = -(r[0] * m[12] + r[4] * m[13] + r[8] * m[14]);
            r[13] = -(r[1] * m[12] + r[5] * m[13] + r[9] * m[14]);
            r[14] = -(r[2] * m[12] + r[6] * m[13] + r[10] * m[14]);
            r[15] = 1;
            return new Xf(r);
        }
    }

    public final Pattern pattern;
    public final int cols, rows, n;
    /** This tick's positions in the bone frame. */
    public final double[] x, y, z;
    /** Last tick's positions, in the same frame. */
    public final double[] ox, oy, oz;
    /** Rest lengths across and down. */
    private final double restAcross, restDown;

    /** Armour fit in pixels: head, chest, legs. */
    private float headFit, chestFit, legsFit;
    /** How far the middle of the collar dips, in pixels. */
    private float dip;
    /** The seat wall, in world space: normal x, z and offset. */
    private double wallX, wallZ, wallOffset = Double.POSITIVE_INFINITY;

    /** Clasped: the collar's ends are held at the clasp points. */
    public boolean clasped;
    private final double[] clasp = new double[6];
    /** Fitted: the hood is shaped to a given head (radius, top, depth, drop, in pixels). */
    public boolean hoodFitted;
    private float hoodRadius = 4.6f, hoodTop = 0.6f, hoodDepth = 0.4f, hoodDrop = 0f;

    /** The frame the points were last carried in; null before the first tick. */
    private Xf last;
    private int lastPose = -1;
    private int age;

    public Cloth(Pattern pattern) {
        this.pattern = pattern;
        this.cols = pattern.cols;
        this.rows = pattern.rows;
        this.n = cols * rows;
        this.x = new double[n];
        this.y = new double[n];
        this.z = new double[n];
        this.ox = new double[n];
        this.oy = new double[n];
        this.oz = new double[n];
        double across = pattern.wrap > 0 ? pattern.wrap * 2 * 4.5 / (cols - 1) : pattern.width / (cols - 1);
        this.restAcross = across * PX;
        this.restDown = pattern.length / (rows - 1) * PX;
        rest(0, 0);
    }

    public int idx(int i, int j) {
        return j * cols + i;
    }

    /** Armour fit per region, in pixels: head, chest, legs. */
    public void armour(float head, float chest, float legs) {
        this.headFit = head;
        this.chestFit = chest;
        this.legsFit = legs;
    }

    /** How far the middle of the collar dips, in pixels. */
    public void collarDip(float dip) {
        this.dip = dip;
    }

    /** A vertical wall in world space the cloth stays in front of: nx*X + nz*Z <= offset. */
    public void wall(double nx, double nz, double offset) {
        this.wallX = nx;
        this.wallZ = nz;
        this.wallOffset = offset;
    }

    /**
     * Holds the collar's two ends at clasp points (pixels): the right one at (x, y, z) facing
     * (nx, ny, nz), the left one mirrored.
     */
    public void claspAt(float x, float y, float z, float nx, float ny, float nz) {
        clasp[0] = x * PX;
        clasp[1] = y * PX;
        clasp[2] = z * PX;
        double l = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (l < 1e-9) l = 1;
        clasp[3] = nx / l;
        clasp[4] = ny / l;
        clasp[5] = nz / l;
        clasped = true;
    }

    /** A clasp point and its outward normal in the bone frame; right or left. */
    public void clasp(boolean right, double[] pos, double[] nrm) {
        double side = right ? 1 : -1;
        if (clasped) {
            pos[0] = clasp[0] * side;
            pos[1] = clasp[1];
            pos[2] = clasp[2];
            nrm[0] = clasp[3] * side;
            nrm[1] = clasp[4];
            nrm[2] = clasp[5];
        } else {
            int k = idx(right ? 0 : cols - 1, 0);
            pos[0] = x[k];
            pos[1] = y[k];
            pos[2] = z[k];
            nrm[0] = 0;
            nrm[1] = 0;
            nrm[2] = 1;
        }
    }

    /** Shapes the hood to a head: its radius, how far it rises over the top, its depth, its drop (pixels). */
    public void hoodFit(float radius, float top, float depth, float drop) {
        this.hoodRadius = radius;
        this.hoodTop = top;
        this.hoodDepth = depth;
        this.hoodDrop = drop;
        this.hoodFitted = true;
        rest(0, 0);
        last = null;
    }

    /** The drawing frame: the world frame followed by this cloth's bone. */
    public Xf frame(Xf world, float[][] parts) {
        return world.bone(parts[pattern.bone]);
    }

    /** The rest position of grid point (i, j), with the sides opened by openL/openR, into out. */
    private void restPoint(int i, int j, float openL, float openR, double[] out) {
        double t = i / (double) (cols - 1) - 0.5;
        if (pattern.hood) {
            // Round the back of the head from one cheek to the other, rows from the crown down.
            double a = t * 2 * pattern.wrap;
            double r = (hoodRadius + headFit) * PX;
            double down = j / (double) (rows - 1);
            double top = -(8 + hoodTop) * PX;
            out[0] = Math.sin(a) * r;
            out[1] = top + down * (pattern.length + hoodDrop) * PX;
            out[2] = Math.cos(a) * r * (1 - 0.3 * hoodDepth * (1 - down)) - 0.5 * PX;
            return;
        }
        double down = j * restDown;
        double collarY = 0;
        if (pattern.wrap > 0) {
            // Round the shoulders: the back at angle 0, wrapping forward by wrap on each side.
            double a = t * 2 * pattern.wrap;
            // The sides open outward with the raised arms (left is +x in model space).
            double open = a > 0 ? openL : openR;
            a += Math.signum(a) * open * 0.6 * Math.abs(t) * 2;
            double rx = (4.6 + chestFit) * PX + down * 0.08, rz = (2.6 + chestFit) * PX + down * 0.1;
            out[0] = Math.sin(a) * rx;
            out[2] = Math.cos(a) * rz;
        } else {
            out[0] = t * pattern.width * PX * (1 + 0.25 * j / (double) (rows - 1));
            out[2] = (2.3 + chestFit) * PX + down * 0.05;
        }
        // The middle of the collar dips; the ends stay at the shoulders.
        collarY += dip * PX * Math.cos(t * Math.PI);
        out[1] = collarY + down;
    }

    private void rest(float openL, float openR) {
        double[] p = new double[3];
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                restPoint(i, j, openL, openR, p);
                int k = idx(i, j);
                x[k] = ox[k] = p[0];
                y[k] = oy[k] = p[1];
                z[k] = oz[k] = p[2];
            }
        }
        // Clasped ends sit at their clasps.
        if (clasped) {
            double[] pos = new double[3], nrm = new double[3];
            for (int s = 0; s < 2; s++) {
                clasp(s == 0, pos, nrm);
                int k = idx(s == 0 ? 0 : cols - 1, 0);
                x[k] = ox[k] = pos[0];
                y[k] = oy[k] = pos[1];
                z[k] = oz[k] = pos[2];
            }
        }
    }

    /** Holds the rest pose without simulating (low performance), the sides opened by the arms. */
    public void holdRest(float openL, float openR) {
        rest(openL, openR);
        last = null;
    }

    /**
     * One simulation step. model is the wearer's model frame this tick and parts its posed bones;
     * the wind (blocks per tick), flutter, floor height and wall are in world space; openL/openR
     * open a wrapping cloak's sides; a new pose key starts the cloth from rest.
     */
    public void tick(Xf model, float[][] parts, double wx, double wy, double wz, double flutter,
                     double floor, float openL, float openR, int pose) {
        Xf now = frame(model, parts);
        Xf toLocal = now.inverse();
        if (last == null || pose != lastPose) {
            rest(openL, openR);
            last = now;
            lastPose = pose;
            return;
        }
        age++;
        double[] w = new double[3];
        // Carry every point (and its previous place) through the world from the old frame into the
        // new one, so the cloth trails behind the moving bone.
        for (int k = 0; k < n; k++) {
            last.pos(x[k], y[k], z[k], w);
            toLocal.pos(w[0], w[1], w[2], w);
            double nx = w[0], ny = w[1], nz = w[2];
            last.pos(ox[k], oy[k], oz[k], w);
            toLocal.pos(w[0], w[1], w[2], w);
            ox[k] = w[0];
            oy[k] = w[1];
            oz[k] = w[2];
            x[k] = nx;
            y[k] = ny;
            z[k] = nz;
        }
        last = now;

        // World forces in the bone frame.
        double[] g = toLocal.dir(wx, wy - GRAVITY, wz);
        double[] rest = new double[3];
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                int k = idx(i, j);
                double vx = (x[k] - ox[k]) * DAMPING, vy = (y[k] - oy[k]) * DAMPING, vz = (z[k] - oz[k]) * DAMPING;
                ox[k] = x[k];
                oy[k] = y[k];
                oz[k] = z[k];
                // Flutter: a ripple out of the cloth's plane, travelling down the rows.
                double ripple = flutter * Math.sin(age * 0.9 + j * 0.8 + i * 0.5);
                // The lower the row, the freer; the rest shape pulls the upper rows back a little.
                double stiff = pattern.hood ? 0.5 : 0.06 * (1 - j / (double) rows);
                restPoint(i, j, openL, openR, rest);
                x[k] += vx + g[0] + (rest[0] - x[k]) * stiff;
                y[k] += vy + g[1] + (rest[1] - y[k]) * stiff;
                z[k] += vz + g[2] + ripple + (rest[2] - z[k]) * stiff;
            }
        }

        for (int it = 0; it < ITERATIONS; it++) {
            pin(openL, openR);
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < cols; i++) {
                    if (i + 1 < cols) link(idx(i, j), idx(i + 1, j), restAcross);
                    if (j + 1 < rows) link(idx(i, j), idx(i, j + 1), restDown);
                }
            }
            collide(toLocal, now, floor);
        }
        pin(openL, openR);
    }

    /** The collar row (all of a hood but its hem) held at rest; clasped ends at their clasps. */
    private void pin(float openL, float openR) {
        double[] p = new double[3];
        int pinned = pattern.hood ? rows - 1 : 1;
        for (int j = 0; j < pinned; j++) {
            for (int i = 0; i < cols; i++) {
                restPoint(i, j, openL, openR, p);
                int k = idx(i, j);
                x[k] = p[0];
                y[k] = p[1];
                z[k] = p[2];
            }
        }
        if (clasped) {
            double[] nrm = new double[3];
            for (int s = 0; s < 2; s++) {
                clasp(s == 0, p, nrm);
                int k = idx(s == 0 ? 0 : cols - 1, 0);
                x[k] = p[0];
                y[k] = p[1];
                z[k] = p[2];
            }
        }
    }

    /** Pulls two points to their rest distance, each moving half the error (the collar row stays). */
    private void link(int a, int b, double restLen) {
        double dx = x[b] - x[a], dy = y[b] - y[a], dz = z[b] - z[a];
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (d < 1e-9) return;
        double diff = (d - restLen) / d;
        boolean fixA = fixed(a), fixB = fixed(b);
        if (fixA && fixB) return;
        double ka = fixA ? 0 : fixB ? 1 : 0.5, kb = fixB ? 0 : fixA ? 1 : 0.5;
        x[a] += dx * diff * ka;
        y[a] += dy * diff * ka;
        z[a] += dz * diff * ka;
        x[b] -= dx * diff * kb;
        y[b] -= dy * diff * kb;
        z[b] -= dz * diff * kb;
    }

    private boolean fixed(int k) {
        int j = k / cols;
        return pattern.hood ? j < rows - 1 : j == 0;
    }

    /** Keeps the cloth out of the torso and legs, above the floor and in front of the wall. */
    private void collide(Xf toLocal, Xf now, double floor) {
        double[] w = new double[3];
        for (int k = 0; k < n; k++) {
            if (fixed(k)) continue;
            if (pattern.bone == BODY) {
                // The torso (12 px tall) and the legs below it, as boxes inflated by the armour.
                double hx, hz;
                if (y[k] < 12 * PX) {
                    hx = (4 + chestFit + 0.5) * PX;
                    hz = (2 + chestFit + 0.5) * PX;
                } else {
                    hx = (4 + legsFit + 0.4) * PX;
                    hz = (2 + legsFit + 0.4) * PX;
                }
                if (y[k] > 0 && y[k] < 24 * PX && Math.abs(x[k]) < hx && Math.abs(z[k]) < hz) {
                    // Out on the side the point rests on, so a point pushed deep never comes out
                    // through the far side: behind (or before) the body, or beside it.
                    restPoint(k % cols, k / cols, 0, 0, w);
                    if (Math.abs(w[0]) < hx) z[k] = w[2] >= 0 ? hz : -hz;
                    else x[k] = Math.copySign(hx, w[0]);
                }
            }
            if (floor == Double.NEGATIVE_INFINITY && wallOffset == Double.POSITIVE_INFINITY) continue;
            now.pos(x[k], y[k], z[k], w);
            boolean moved = false;
            if (w[1] < floor + 0.02) {
                w[1] = floor + 0.02;
                moved = true;
            }
            double over = wallX * w[0] + wallZ * w[2] - wallOffset;
            if (over > 0) {
                w[0] -= wallX * over;
                w[2] -= wallZ * over;
                moved = true;
            }
            if (moved) {
                toLocal.pos(w[0], w[1], w[2], w);
                x[k] = w[0];
                y[k] = w[1];
                z[k] = w[2];
            }
        }
    }
}
