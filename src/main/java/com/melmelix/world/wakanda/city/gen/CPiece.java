package com.melmelix.world.wakanda.city.gen;

/**
 * One generated structure. A piece is a function from world coordinates to block;
 * {@link #generate(CVox, CBox)} evaluates the inside of its bounding box restricted to
 * the output clip. Evaluation depends on the world position only, so any two chunks
 * evaluate a shared position identically.
 */
public abstract class CPiece {
    public final int order;
    public final CBox box;

    protected CPiece(int order, CBox box) {
        this.order = order;
        this.box = box;
    }

    /** The block this piece claims at the position, or null to leave the sink untouched. */
    protected abstract CMat at(int x, int y, int z);

    /** Evaluate the box intersected with the clip. Subclasses may override. */
    public void generate(CVox out, CBox clip) {
        // A null intersection means the piece does not reach this chunk or height range, so
        // nothing is written.
        CBox b = box.intersect(clip);
        if (b == null) return;
        for (int x = b.x0(); x <= b.x1(); x++)
            for (int z = b.z0(); z <= b.z1(); z++) {
                if (!column(x, z)) continue;
                for (int y = b.y0(); y <= b.y1(); y++) {
                    CMat m = at(x, y, z);
                    // Null leaves whatever the ground pass or an earlier piece wrote, so later
                    // pieces only overwrite where they claim a block.
                    if (m != null) out.set(x, y, z, m);
                }
            }
    }

    /** Cheap column reject; skips whole columns before evaluating any block. */
    protected boolean column(int x, int z) {
        return true;
    }

    protected static double hash(long x, long z, long seed) {
        return CNoise.hash(x, z, seed);
    }

    protected static double hash3(long x, long y, long z, long seed) {
        return CNoise.hash3(x, y, z, seed);
    }

    protected static <T> T pick(T[] a, double r) {
        // The clamp keeps r = 1.0 in range: with a length of 4, (int)(1.0 * 4) = 4 becomes index
        // 3.
        return a[Math.min(a.length - 1, (int) (r * a.length))];
    }

    /** Stair of the given family facing the direction (dx, dz). */
    protected static CMat stair(int dx, int dz, int fam) {
        CMat[][] s = {
                {CMat.STAIR_N, CMat.STAIR_E, CMat.STAIR_S, CMat.STAIR_W},
                {CMat.SSTAIR_N, CMat.SSTAIR_E, CMat.SSTAIR_S, CMat.SSTAIR_W},
                {CMat.MSTAIR_N, CMat.MSTAIR_E, CMat.MSTAIR_S, CMat.MSTAIR_W}};
        // A zero direction falls through to index 3; dz wins over dx when both are non-zero.
        int d = dz < 0 ? 0 : dx > 0 ? 1 : dz > 0 ? 2 : 3;
        return s[fam][d];
    }

    /** Ladder facing its wall. */
    protected static CMat ladder(int dx, int dz) {
        // The ladder faces away from the direction given, so dz < 0 yields the south-facing one.
        if (dz < 0) return CMat.LADDER_S;
        if (dz > 0) return CMat.LADDER_N;
        return dx > 0 ? CMat.LADDER_W : CMat.LADDER_E;
    }
}
