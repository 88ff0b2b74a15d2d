package com.melmelix.space.station.gen;

/** Axis-aligned swept clipping of a moving box against a solid voxel set.
 *  A body blocked head-on simply stops; it is never deflected or pushed. */
public final class HullClip {
    /** What counts as blocking. */
    public static boolean blocks(SMat m) {
        // A looser set than SMat.solid(): ladders, trapdoors, chains, carpets, lanterns and rods
        // all block here.
        return m != SMat.NONE && m != SMat.AIR && m != SMat.FIELD && m != SMat.WATER
                && m != SMat.BUTTON;
    }

    /** solid(x, y, z) queries over block coordinates. */
    public interface Solid { boolean solid(int x, int y, int z); }

    /** Solid test backed by a planned grid. */
    public static Solid of(StationPlan.Grid g) {
        return (x, y, z) -> blocks(g.mat(x, y, z));
    }

    public static final double EPS = 1e-7;

    /**
     * Clip a box's motion against the solids: each axis stops at the first
     * blocking layer. The box passed in is not modified.
     *
     * @return the motion actually taken {dx, dy, dz}
     */
    public static double[] clip(Solid s, double[] box, double dx, double dy, double dz) {
        // Work on a copy so each axis sees the box already moved by the axes clipped before it.
        double[] b = box.clone();
        // vertical first
        if (dy != 0) { dy = axis(s, 1, b, dy); b[1] += dy; b[4] += dy; }
        // then the horizontal axes, the larger component first
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0) { dz = axis(s, 2, b, dz); b[2] += dz; b[5] += dz; }
        if (dx != 0) { dx = axis(s, 0, b, dx); b[0] += dx; b[3] += dx; }
        // The box is not moved after the last axis because nothing reads it again.
        if (!zFirst && dz != 0) { dz = axis(s, 2, b, dz); }
        return new double[] { dx, dy, dz };
    }

    /** How far the face along axis `fa` can travel by `d` before it reaches
     *  a block layer holding any solid cell of the box's cross-section. */
    static double axis(Solid s, int fa, double[] b, double d) {
        int u = fa == 0 ? 1 : 0;
        int v = fa == 2 ? 1 : 2;
        // EPS pulls the span inward, so a face lying exactly on a grid line does not pull in the
        // neighbouring column. A box from 2.0 to 3.0 covers cell 2 only.
        int u0 = (int) Math.floor(b[u] + EPS), u1 = (int) Math.floor(b[u + 3] - EPS);
        int v0 = (int) Math.floor(b[v] + EPS), v1 = (int) Math.floor(b[v + 3] - EPS);
        if (d > 0) {
            double edge = b[fa + 3];
            // include the plane the face already touches (float jitter tolerated)…
            int c0 = (int) Math.ceil(edge - EPS);
            // …and every plane it is about to cross
            int c1 = (int) Math.floor(edge + d);
            // c - edge < d skips a plane the motion only reaches exactly, so a move of exactly the
            // gap is taken in full.
            for (int c = c0; c <= c1 && c - edge < d; c++) {
                if (layer(s, fa, c, u, u0, u1, v, v0, v1)) {
                    double room = c - edge;
                    // Snap a near-zero gap to 0 and never return a negative step, so a slightly
                    // overlapping box stops rather than being pulled back.
                    return Math.abs(room) < EPS ? 0 : Math.max(0, room);
                }
            }
        } else {
            double edge = b[fa];
            // The layer below the face is cell floor(edge) - 1; its top plane is c + 1.
            int c0 = (int) Math.floor(edge + EPS) - 1;
            int c1 = (int) Math.floor(edge + d);
            for (int c = c0; c >= c1 && c + 1 - edge > d; c--) {
                if (layer(s, fa, c, u, u0, u1, v, v0, v1)) {
                    double room = c + 1 - edge;
                    return Math.abs(room) < EPS ? 0 : Math.min(0, room);
                }
            }
        }
        // No solid layer in range: the whole motion is allowed.
        return d;
    }

    /** Does any cell of the cross-section span in layer c hold a solid? */
    private static boolean layer(Solid s, int fa, int c, int u, int u0, int u1, int v, int v0, int v1) {
        int[] p = new int[3];
        p[fa] = c;
        for (int i = u0; i <= u1; i++) {
            p[u] = i;
            for (int j = v0; j <= v1; j++) {
                p[v] = j;
                if (s.solid(p[0], p[1], p[2])) return true;
            }
        }
        return false;
    }

    /** Does a solid voxel sit directly under the box's base? */
    public static boolean standing(Solid s, double[] box) {
        // Probe 0.02 below the base. If that lands in the same cell as the base, the base sits
        // above a cell boundary rather than on it, and the body counts as airborne.
        int fy = (int) Math.floor(box[1] - 0.02);
        if (fy >= (int) Math.floor(box[1] + EPS)) return false;   // not touching the floor
        int x0 = (int) Math.floor(box[0] + EPS), x1 = (int) Math.floor(box[3] - EPS);
        int z0 = (int) Math.floor(box[2] + EPS), z1 = (int) Math.floor(box[5] - EPS);
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++)
                if (s.solid(x, fy, z)) return true;
        return false;
    }

    /** Does any solid voxel overlap the box shrunk by `in` on every side? */
    public static boolean inside(Solid s, double[] box, double in) {
        // Unlike clip, the inset here is `in` with no EPS, so an inset of 0 counts cells that only
        // touch the box.
        int x0 = (int) Math.floor(box[0] + in), x1 = (int) Math.floor(box[3] - in);
        int y0 = (int) Math.floor(box[1] + in), y1 = (int) Math.floor(box[4] - in);
        int z0 = (int) Math.floor(box[2] + in), z1 = (int) Math.floor(box[5] - in);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (s.solid(x, y, z)) return true;
        return false;
    }

    private HullClip() {}
}
