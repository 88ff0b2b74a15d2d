/*
 * Holds one settlement as a flat byte array over a box plus a list of world-positioned markers.
 * The box is in local coordinates: u = x − site.x, v = z − site.z, with y absolute. Recipes paint
 * a Builder through set/fill/disc/ring/clear and mark. build() then hands over the byte array
 * without copying it, so any later painting of the builder also changes the built plan. The plan
 * maps world coordinates back to local ones: touches lets callers skip chunks, and forChunk
 * streams a chunk's blocks to a Sink.
 */
package com.melmelix.space.civ.gen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The read-only blueprint of one settlement: a dense block volume centred on
 * the site anchor plus its markers. {@link #at} is a bounds-checked array read;
 * {@link #forChunk} visits the blocks inside one chunk.
 */
public final class CivPlan {

    public enum Type { NPC, PUFFNUT, CHEST, PAD, ENTRY }

    public record Marker(Type type, int x, int y, int z, int data) {
    }

    @FunctionalInterface
    public interface Sink {
        void put(int x, int y, int z, CivMat mat);
    }

    public final CivSite site;
    /**
     * u0..u1 and v0..v1 are inclusive local offsets from the site anchor; nu, ny and nv are the
     * box's extents.
     */
    final int u0, u1, y0, y1, v0, v1, nu, ny, nv;
    /**
     * Cell (u,y,v) lives at ((u−u0)·nv + (v−v0))·ny + (y−y0), so y varies fastest.
     */
    final byte[] mats; // 0 = unset, else ordinal + 1
    final List<Marker> markers;
    /**
     * Inclusive world-space bounds of the box; minY and maxY are just y0 and y1.
     */
    public final int minX, maxX, minY, maxY, minZ, maxZ;

    CivPlan(Builder b) {
        this.site = b.site;
        this.u0 = b.u0;
        this.u1 = b.u1;
        this.y0 = b.y0;
        this.y1 = b.y1;
        this.v0 = b.v0;
        this.v1 = b.v1;
        this.nu = b.nu;
        this.ny = b.ny;
        this.nv = b.nv;
        this.mats = b.mats;
        // Markers are copied, so later mark() calls on the builder stay out of this plan. mats, by
        // contrast, is shared.
        this.markers = Collections.unmodifiableList(new ArrayList<>(b.markers));
        this.minX = site.x() + u0;
        this.maxX = site.x() + u1;
        this.minZ = site.z() + v0;
        this.maxZ = site.z() + v1;
        this.minY = y0;
        this.maxY = y1;
    }

    public List<Marker> markers() {
        return markers;
    }

    /**
     * Returns a new mutable list on each call, in insertion order.
     */
    public List<Marker> markers(Type type) {
        List<Marker> out = new ArrayList<>();
        for (Marker m : markers)
            if (m.type == type)
                out.add(m);
        return out;
    }

    /**
     * Returns null both outside the box and for unset cells, but returns AIR for cells that were
     * cleared. Example: with the site at x=100 and r=24, x=130 gives u=30 > 24, so null.
     */
    public CivMat at(int x, int y, int z) {
        int u = x - site.x(), v = z - site.z();
        if (u < u0 || u > u1 || v < v0 || v > v1 || y < y0 || y > y1)
            return null;
        // The mask is needed because byte is signed: codes above 127 would otherwise read as
        // negative.
        int m = mats[((u - u0) * nv + (v - v0)) * ny + (y - y0)] & 0xFF;
        return m == 0 ? null : CivMat.of(m - 1);
    }

    public boolean touches(int chunkX, int chunkZ) {
        // A chunk covers x0..x0+15 inclusive, and the shift also works for negative chunks
        // (chunkX=-1 gives -16..-1).
        int x0 = chunkX << 4, z0 = chunkZ << 4;
        return x0 + 15 >= minX && x0 <= maxX && z0 + 15 >= minZ && z0 <= maxZ;
    }

    public void forChunk(int chunkX, int chunkZ, Sink out) {
        // Clamps to the overlap of chunk and box. With no overlap, ax > bx or az > bz and the
        // loops do nothing, so calling touches first is optional.
        int ax = Math.max(minX, chunkX << 4), bx = Math.min(maxX, (chunkX << 4) + 15);
        int az = Math.max(minZ, chunkZ << 4), bz = Math.min(maxZ, (chunkZ << 4) + 15);
        // y is the outer loop, so the sink gets blocks bottom layer first. Unset cells are
        // skipped, but AIR cells are passed on.
        for (int y = y0; y <= y1; y++)
            for (int x = ax; x <= bx; x++)
                for (int z = az; z <= bz; z++) {
                    CivMat m = at(x, y, z);
                    if (m != null)
                        out.put(x, y, z, m);
                }
    }

    /**
     * Counts every set cell, AIR included.
     */
    public int count() {
        int n = 0;
        for (byte b : mats)
            if (b != 0)
                n++;
        return n;
    }

    /** Mutable builder; recipes paint into this via the primitives below. */
    public static final class Builder {
        final CivSite site;
        final int u0, u1, y0, y1, v0, v1, nu, ny, nv;
        final byte[] mats;
        final List<Marker> markers = new ArrayList<>();
        private final long seed;
        private long rnd;

        /**
         * The box is 2r+1 wide in u and v and spans y0..y1 inclusive. For example, r=24 with y
         * 60..100 gives 49·41·49 = 98,441 bytes. If y1 < y0 − 1, ny is negative and the array
         * allocation throws.
         */
        public Builder(CivSite site, int r, int y0, int y1) {
            this.site = site;
            this.u0 = -r;
            this.u1 = r;
            this.v0 = -r;
            this.v1 = r;
            this.y0 = y0;
            this.y1 = y1;
            this.nu = u1 - u0 + 1;
            this.ny = y1 - y0 + 1;
            this.nv = v1 - v0 + 1;
            this.mats = new byte[nu * ny * nv];
            // next() restarts from the seed for every new builder, so the same site id and the
            // same call order always give the same plan.
            this.seed = site.seed();
            this.rnd = seed;
        }

        public CivSite site() {
            return site;
        }

        /** Deterministic hash in [0,1) of two ints and the site seed. */
        public double hash(int kx, int kz) {
            // Stateless, unlike next(): it mixes the seed with both keys and keeps the low 24
            // bits. Dividing by 2^24 gives [0,1); for example, low bits 0x800000 give 0.5.
            long h = seed ^ (kx * -7046029254386353131L) ^ (kz * -4417276706812531889L);
            h ^= h >>> 29;
            h *= -4658895280553007687L;
            h ^= h >>> 32;
            return (h & 0xFFFFFFL) / 16777216.0;
        }

        /** Sequential pseudo-random value in [0,1). */
        public double next() {
            // A 64-bit linear congruential step. It uses bits 24–47 because the low bits of a
            // power-of-two-modulus LCG repeat with short periods. Every earlier call shifts the
            // later values.
            rnd = rnd * 6364136223846793005L + 1442695040888963407L;
            return ((rnd >>> 24) & 0xFFFFFFL) / 16777216.0;
        }

        /**
         * Returns -1 for out-of-box cells, so set drops those writes silently and get returns
         * null.
         */
        private int idx(int u, int y, int v) {
            if (u < u0 || u > u1 || v < v0 || v > v1 || y < y0 || y > y1)
                return -1;
            return ((u - u0) * nv + (v - v0)) * ny + (y - y0);
        }

        public void set(int u, int y, int v, CivMat m) {
            int i = idx(u, y, v);
            if (i >= 0)
                mats[i] = (byte) (m.ordinal() + 1);
        }

        public CivMat get(int u, int y, int v) {
            int i = idx(u, y, v);
            return i < 0 || mats[i] == 0 ? null : CivMat.of((mats[i] & 0xFF) - 1);
        }

        public boolean empty(int u, int y, int v) {
            CivMat m = get(u, y, v);
            return m == null || m == CivMat.AIR;
        }

        /**
         * Bounds are inclusive and may come in either order; fill(3,1,…) covers u 1..3.
         */
        public void fill(int ua, int ub, int ya, int yb, int va, int vb, CivMat m) {
            for (int u = Math.min(ua, ub); u <= Math.max(ua, ub); u++)
                for (int y = Math.min(ya, yb); y <= Math.max(ya, yb); y++)
                    for (int v = Math.min(va, vb); v <= Math.max(va, vb); v++)
                        set(u, y, v, m);
        }

        /**
         * The 0.3 slack rounds out the edge. For r=2 at (0,0): (1,2) at 2.24 is inside, (2,2) at
         * 2.83 is not.
         */
        public void disc(double cu, double cv, double r, int y, CivMat m) {
            for (int u = (int) Math.floor(cu - r); u <= (int) Math.ceil(cu + r); u++)
                for (int v = (int) Math.floor(cv - r); v <= (int) Math.ceil(cv + r); v++)
                    if (Math.hypot(u - cu, v - cv) <= r + 0.3)
                        set(u, y, v, m);
        }

        /** Hollow ring one block thick. */
        public void ring(double cu, double cv, double r, int y, CivMat m) {
            // Scans one cell past the disc and keeps cells with r−0.7 < d ≤ r+0.3, a band one unit
            // wide. For r=3: (3,0) at 3.0 is kept, (2,2) at 2.83 is kept, and (2,1) at 2.24 is
            // dropped.
            for (int u = (int) Math.floor(cu - r) - 1; u <= (int) Math.ceil(cu + r) + 1; u++)
                for (int v = (int) Math.floor(cv - r) - 1; v <= (int) Math.ceil(cv + r) + 1; v++) {
                    double d = Math.hypot(u - cu, v - cv);
                    if (d <= r + 0.3 && d > r - 0.7)
                        set(u, y, v, m);
                }
        }

        /**
         * Writes AIR rather than unsetting cells, so cleared cells are still sent to forChunk
         * sinks and counted by count().
         */
        public void clear(double cu, double cv, double r, int ya, int yb) {
            for (int y = ya; y <= yb; y++)
                disc(cu, cv, r, y, CivMat.AIR);
        }

        public void mark(Type t, int u, int y, int v, int data) {
            // Stores world x and z, not local u and v, so readers of the plan need no site offset.
            markers.add(new Marker(t, site.x() + u, y, site.z() + v, data));
        }

        public CivPlan build() {
            return new CivPlan(this);
        }
    }
}
