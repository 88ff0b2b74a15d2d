package com.melmelix.world.wakanda.region.gen;

/**
 * A local building frame: (u, height, v) offsets from an origin, rotated into world space by
 * a direction index.
 */
public final class Frame {
    public final Out o;
    /** World position of the local origin. */
    public final int x, y, z;
    /** Rotation of the frame, 0 to 3. */
    public final int dir;

    public Frame(Out o, int x, int y, int z, int dir) {
        // The direction is masked to 0..3, so negative values and values above 3 wrap around; for
        // example -1 becomes 3.
        this.o = o; this.x = x; this.y = y; this.z = z; this.dir = dir & 3;
    }

    public int wx(int u, int v) { return x + B.rx(dir, u, v); }
    public int wz(int u, int v) { return z + B.rz(dir, u, v); }
    /** Rotate a local direction index into a world direction index. */
    public int d(int d) { return (dir + d) & 3; }
    public void set(int u, int yy, int v, Blk b) { o.set(wx(u, v), y + yy, wz(u, v), b); }

    /**
     * The corners may be given in any order, since each axis is normalised to min..max inclusive.
     */
    public void fill(int u0, int y0, int v0, int u1, int y1, int v1, Blk b) {
        int au = Math.min(u0, u1), bu = Math.max(u0, u1);
        int av = Math.min(v0, v1), bv = Math.max(v0, v1);
        for (int u = au; u <= bu; u++) for (int v = av; v <= bv; v++)
            for (int yy = Math.min(y0, y1); yy <= Math.max(y0, y1); yy++) set(u, yy, v, b);
    }

    /** The four side walls of a box. */
    public void walls(int u0, int y0, int v0, int u1, int y1, int v1, Blk b) {
        // Each edge column is filled by two of these calls; the overlap writes the same block
        // twice.
        fill(u0, y0, v0, u1, y1, v0, b);
        fill(u0, y0, v1, u1, y1, v1, b);
        fill(u0, y0, v0, u0, y1, v1, b);
        fill(u1, y0, v0, u1, y1, v1, b);
    }

    public Blk stairs(String block, int d) { return Blk.stairs(block, d(d)); }
    public Blk stairsTop(String block, int d) { return Blk.stairsTop(block, d(d)); }
    public Blk facing(String block, int d) { return Blk.facing(block, d(d)); }

    /** Log with its axis along the frame's across (u) direction. */
    public Blk logU(String block) { return Blk.log(block, (dir & 1) == 0 ? 'x' : 'z'); }
    /** Log with its axis along the frame's depth (v) direction. */
    public Blk logV(String block) { return Blk.log(block, (dir & 1) == 0 ? 'z' : 'x'); }
    /** Yaw (degrees) of a local direction, for standing entities. */
    public float yaw(int d) {
        // Yaw 180 means world direction 0, and each step adds 90 degrees going round 0, 1, 2, 3.
        return switch (d(d)) {
            case 0 -> 180f;
            case 1 -> 270f;
            case 2 -> 0f;
            default -> 90f;
        };
    }
}
