package com.melmelix.world.asgard.gen;

/**
 * One generated structure piece: an {@link #order} and a {@link #box}
 * bounding box, with the voxels described by {@link #at}.
 */
public abstract class Piece {

    public final int order;
    public final Box box;
    int seq;

    protected Piece(int order, Box box) {
        this.order = order;
        this.box = box;
    }

    /**
     * Paint this piece into {@code out}, restricted to its intersection with
     * {@code clip}.
     */
    public void generate(Voxels out, Box clip) {
        Box b = box.intersect(clip);
        // A null intersection means the piece lies wholly outside clip, so nothing is written.
        if (b == null) return;
        for (int x = b.x0(); x <= b.x1(); x++) {
            for (int z = b.z0(); z <= b.z1(); z++) {
                for (int y = b.y0(); y <= b.y1(); y++) {
                    Mat m = at(x, y, z);
                    // A null from at() keeps the voxel already in out, so a piece can be partly
                    // transparent.
                    if (m != null) out.set(x, y, z, m);
                }
            }
        }
    }

    /** Override to describe the piece's own voxels. Return null to leave the voxel untouched. */
    protected abstract Mat at(int x, int y, int z);

    /**
     * A copy of this piece moved vertically by {@code dy}.
     */
    Piece shifted(int dy) {
        // When dy is 0, the same instance is returned rather than a copy.
        if (dy == 0) return this;
        final Piece inner = this;
        return new Piece(order, new Box(box.x0(), box.y0() + dy, box.z0(),
                box.x1(), box.y1() + dy, box.z1())) {
            @Override
            protected Mat at(int x, int y, int z) {
                // The shifted piece keeps order and samples the inner piece dy lower. With dy = 3,
                // a write at y = 10 reads inner y = 7.
                return inner.at(x, y - dy, z);
            }
        };
    }

    /**
     * A ground-following piece: for each covered column it places
     * {@link #surface} blocks from the terrain height up to {@code above}
     * blocks above it.
     */
    abstract static class Surface extends Piece {
        final int above;
        Surface(int order, int x0, int z0, int x1, int z1, int above) {
            // The box spans y 0 to 1023, so the vertical clip comes from the caller's clip box.
            super(order, new Box(x0, 0, z0, x1, 1023, z1));
            this.above = above;
        }
        @Override
        public void generate(Voxels out, Box clip) {
            Box b = box.intersect(clip);
            if (b == null) return;
            for (int x = b.x0(); x <= b.x1(); x++) {
                for (int z = b.z0(); z <= b.z1(); z++) {
                    if (!covers(x, z)) continue;
                    int h = Terrain.heightAt(x, z);
                    // Columns whose height is Integer.MIN_VALUE are skipped entirely.
                    if (h == Integer.MIN_VALUE) continue;
                    // claim only the columns this chunk owns, from the ground up
                    for (int k = 0; k <= above; k++) {
                        int y = h + k;
                        if (y < b.y0() || y > b.y1()) continue;
                        Mat m = surface(x, z, k);
                        if (m != null) out.set(x, y, z, m);
                    }
                }
            }
        }
        /**
         * Surface paints only through generate, so at() always leaves voxels untouched. A shifted
         * Surface therefore paints nothing.
         */
        @Override protected Mat at(int x, int y, int z) { return null; }
        /** The footprint test within the bounding box. */
        protected abstract boolean covers(int x, int z);
        /** {@code k} is the height above the local ground line. */
        protected abstract Mat surface(int x, int z, int k);
    }

    // --- shared helpers ---------------------------------------------------

    protected static double dist(double dx, double dz) {
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * atan2 returns an angle in (-π, π], measured from the +x axis toward +z.
     */
    protected static double angle(double dx, double dz) {
        return Math.atan2(dz, dx);
    }

    protected static double wrap(double a) {
        // Java's % keeps the dividend's sign, so negatives are lifted into [0, 2π). For example,
        // -π/2 becomes 3π/2.
        double t = a % (2 * Math.PI);
        return t < 0 ? t + 2 * Math.PI : t;
    }

    /**
     * For h spread evenly over [0, 1), the split is 30% poppy, 25% dandelion, 25% cornflower and
     * 20% lily.
     */
    protected static Mat flower(double h) {
        if (h < 0.30) return Mat.POPPY;
        if (h < 0.55) return Mat.DANDELION;
        if (h < 0.80) return Mat.CORNFLOWER;
        return Mat.LILY;
    }
}
