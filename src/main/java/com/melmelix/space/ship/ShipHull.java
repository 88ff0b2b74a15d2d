package com.melmelix.space.ship;

import com.melmelix.space.ship.interior.InteriorTransfer;
import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Real-shape hull collision. Each tier's baked binary mesh is turned into a top-down
 * height-grid at first use; for every mover except the ships themselves, the collision
 * shape list is augmented with voxel columns of nearby <i>parked</i> hulls in their
 * current yaw, and vanilla's own resolver does the rest. Tier T1 has no grid.
 */
public final class ShipHull {
    /** Grid cell size, in blocks. */
    static final float CELL = 0.5f;
    /** Cell budget for one mover query; hulls whose query exceeds it are skipped. */
    private static final int MAX_CELLS = 6000;

    /**
     * Concurrent set so collisions() can drop removed ships while iterating.
     */
    private static final Set<SpaceshipEntity> PARKED = ConcurrentHashMap.newKeySet();
    /**
     * Only accessed inside synchronized (GRIDS).
     */
    private static final Map<ShipTier, Grid> GRIDS = new EnumMap<>(ShipTier.class);

    private ShipHull() {}

    /** A top-down height-grid of one hull's surfaces in the hull's own frame,
     *  origin at the mesh bounds' min corner. */
    record Grid(float x0, float z0, int w, int d, float[] lo, float[] hi, float reach) {
        /** Cell index covering a hull-frame point, or -1 outside the grid. */
        int idx(double mx, double mz) {
            int i = Mth.floor((mx - x0) / CELL), k = Mth.floor((mz - z0) / CELL);
            // Row-major index, k rows of width w.
            return (i < 0 || k < 0 || i >= w || k >= d) ? -1 : k * w + i;
        }
    }

    // ---- liveness ----

    static void track(SpaceshipEntity ship, boolean parked) {
        // Tiers without a grid are never tracked as parked.
        if (parked && !ship.isRemoved() && grid(ship.tier()) != null) PARKED.add(ship);
        else PARKED.remove(ship);
    }

    // ---- grids ----

    /** The tier's grid, baked from its mesh on first use; null (cached) when the
     *  tier has no mesh or it failed to read. */
    static Grid grid(ShipTier tier) {
        if (tier == ShipTier.T1) return null;
        synchronized (GRIDS) {
            // containsKey rather than get, so a cached null is not reloaded on every call.
            if (GRIDS.containsKey(tier)) return GRIDS.get(tier);
            Grid g = null;
            try { g = load(tier); }
            catch (Exception ex) {
                LogUtils.getLogger().warn("ship hull {} unreadable: {}", tier.id(), ex.toString());
            }
            GRIDS.put(tier, g);
            return g;
        }
    }

    private static Grid load(ShipTier tier) throws IOException {
        String path = "/assets/melmelix/ships/" + tier.id() + ".mesh";
        try (InputStream raw = ShipHull.class.getResourceAsStream(path)) {
            if (raw == null) throw new IOException("missing " + path);
            DataInputStream in = new DataInputStream(raw);
            // The mesh needs the magic value and format version 1.
            if (in.readInt() != 0x53484950 || in.readInt() != 1) throw new IOException("bad header");
            in.readInt(); in.readInt(); // two header fields the grid doesn't need
            int n = in.readInt();
            // Bounds the quad count before allocating its arrays.
            if (n < 0 || n > 100_000) throw new IOException("bad quad count");
            byte[] layer = new byte[n];
            // 23 floats per quad; the four corners start at offset 3, five floats apart, with x,
            // y, z first.
            float[] data = new float[n * 23];
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
            for (int q = 0; q < n; q++) {
                layer[q] = in.readByte(); in.readByte(); // pad
                for (int k = 0; k < 23; k++) data[q * 23 + k] = in.readFloat();
                // Bounds use only layers 0 to 3, the same layers rasterised below.
                if (layer[q] <= 3) for (int c = 0; c < 4; c++) { // layers 0..3 only
                    minX = Math.min(minX, data[q * 23 + 3 + c * 5]); maxX = Math.max(maxX, data[q * 23 + 3 + c * 5]);
                    minZ = Math.min(minZ, data[q * 23 + 5 + c * 5]); maxZ = Math.max(maxZ, data[q * 23 + 5 + c * 5]);
                }
            }
            // One extra cell per axis so the max edge lands inside, e.g. a 10-block span gives 21
            // cells.
            int w = Mth.ceil((maxX - minX) / CELL) + 1, d = Mth.ceil((maxZ - minZ) / CELL) + 1;
            float[] lo = new float[w * d], hi = new float[w * d];
            Arrays.fill(lo, Float.MAX_VALUE); Arrays.fill(hi, -Float.MAX_VALUE);
            Grid g = new Grid(minX, minZ, w, d, lo, hi,
                    (float) Math.hypot(Math.max(-minX, maxX), Math.max(-minZ, maxZ)) + 1f);

            for (int q = 0; q < n; q++) {
                if (layer[q] > 3) continue; // higher layers don't collide
                // Sample the bilinear patch densely enough that every cell a quad
                // touches gets hit.
                int o = q * 23 + 3;
                float e1 = dist(data, o, 0, 1), e2 = dist(data, o, 1, 2);
                // Step at most 0.4 of a cell along each edge, at least two samples, e.g. a 2-block
                // edge gets 11.
                int su = Math.max(2, Mth.ceil(e1 / (CELL * 0.4f)) + 1), sv = Math.max(2, Mth.ceil(e2 / (CELL * 0.4f)) + 1);
                for (int a = 0; a < su; a++) for (int b = 0; b < sv; b++) {
                    float u = a / (float) (su - 1), v = b / (float) (sv - 1);
                    float x = bil(data, o, 0, u, v), y = bil(data, o, 1, u, v), z = bil(data, o, 2, u, v);
                    int i = g.idx(x, z);
                    if (i >= 0) { lo[i] = Math.min(lo[i], y); hi[i] = Math.max(hi[i], y); }
                }
            }
            if (InteriorTransfer.small(tier)) {
                // Open a doorway strip in front of the door so feet can pass through
                // the hull face; the 0.25 margin keeps the strip just inside the door line.
                double hw = 1.5, door = -5.25, reach = 3.9;
                for (int k = 0; k < d; k++) for (int i = 0; i < w; i++) {
                    float cx = minX + (i + 0.5f) * CELL, cz = minZ + (k + 0.5f) * CELL;
                    if (Math.abs(cx) < hw && cz < door + 0.25 && cz > door - reach)
                        lo[k * w + i] = Float.MAX_VALUE; // cell emptiness IS the opening
                }
            } else if (tier.interior()) {
                // Open the stern doorway: centre cells within in0 of the hull's min z.
                double hw = 2.1, in0 = 3.5;
                for (int k = 0; k < d; k++) for (int i = 0; i < w; i++) {
                    float cx = minX + (i + 0.5f) * CELL, cz = minZ + (k + 0.5f) * CELL;
                    if (Math.abs(cx) < hw && cz < minZ + in0) lo[k * w + i] = Float.MAX_VALUE;
                }
            }
            // A flat cell becomes a column 0.25 thick so it still blocks.
            for (int i = 0; i < lo.length; i++) // clamp degenerate cells to a thin column
                if (hi[i] - lo[i] < 0.25f && lo[i] != Float.MAX_VALUE) hi[i] = lo[i] + 0.25f;
            return g;
        }
    }

    private static float dist(float[] d, int o, int c0, int c1) {
        float dx = d[o + c1 * 5] - d[o + c0 * 5], dy = d[o + c1 * 5 + 1] - d[o + c0 * 5 + 1], dz = d[o + c1 * 5 + 2] - d[o + c0 * 5 + 2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Bilinear quad interpolation, corners in order (u,v) = (0,0),(1,0),(1,1),(0,1). */
    private static float bil(float[] d, int o, int k, float u, float v) {
        float c0 = d[o + k], c1 = d[o + 5 + k], c2 = d[o + 10 + k], c3 = d[o + 15 + k];
        float top = c0 + (c1 - c0) * u, bot = c3 + (c2 - c3) * u;
        return top + (bot - top) * v;
    }

    // ---- the collision hook ----

    /** Parked hulls' voxel columns appended to a mover's collision list, or the list as-is. */
    public static List<VoxelShape> collisions(Entity mover, AABB area, List<VoxelShape> shapes) {
        if (PARKED.isEmpty()) return shapes;
        // Ships and no-physics movers skip hull collision.
        if (mover instanceof SpaceshipEntity || mover.noPhysics) return shapes;
        List<VoxelShape> extra = null;
        for (SpaceshipEntity ship : PARKED) {
            if (ship.isRemoved()) { PARKED.remove(ship); continue; }
            if (ship.level() != mover.level()) continue;
            // Passengers of the ship are excluded so the hull doesn't shove its own riders.
            if (mover.getVehicle() == ship || mover.isPassengerOfSameVehicle(ship)) continue;
            Grid g = grid(ship.tier());
            if (g == null) continue;
            Vec3 p = ship.position();
            // Reach box and height test cull ships far from the mover.
            if (area.minX > p.x + g.reach || area.maxX < p.x - g.reach
                    || area.minZ > p.z + g.reach || area.maxZ < p.z - g.reach
                    || area.minY > p.y + ship.tier().size().height() + 1 || area.maxY < p.y - 1) continue;
            Quaternionf inv = SpaceshipEntity.rotation(ship.getYRot(), 0, 0).conjugate(); // world → hull frame
            int x0 = Mth.floor(area.minX / CELL), x1 = Mth.floor(area.maxX / CELL);
            int z0 = Mth.floor(area.minZ / CELL), z1 = Mth.floor(area.maxZ / CELL);
            // Long product so a huge area can't overflow before the budget check.
            if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > MAX_CELLS) continue; // over budget
            Vector3f v = new Vector3f();
            for (int cx = x0; cx <= x1; cx++) for (int cz = z0; cz <= z1; cz++) {
                // World centre of the cell → hull frame, for column sampling.
                double wx = (cx + 0.5) * CELL, wz = (cz + 0.5) * CELL;
                double mx, mz;
                v.set((float) (wx - p.x), 0, (float) (wz - p.z)); inv.transform(v);
                // Hull-frame z is flipped relative to world z, matching how idx is queried in
                // clear().
                mx = v.x; mz = -v.z;
                int i = g.idx(mx, mz);
                if (i < 0 || g.lo[i] == Float.MAX_VALUE) continue;
                double y0 = p.y + g.lo[i], y1 = p.y + g.hi[i];
                if (y1 < area.minY || y0 > area.maxY) continue;
                // A world-axis box covering the cell overshoots rotated walls slightly.
                if (extra == null) extra = new ArrayList<>(shapes);
                extra.add(Shapes.create(cx * CELL, y0, cz * CELL, (cx + 1) * CELL, y1, (cz + 1) * CELL));
            }
        }
        return extra != null ? extra : shapes;
    }

    /** True when no hull column of {@code ship} intersects the world-space {@code box},
     *  sampled at a 3×3 grid of points over the box's XZ footprint; always true without a grid. */
    static boolean clear(SpaceshipEntity ship, AABB box) {
        Grid g = grid(ship.tier());
        if (g == null) return true;
        Quaternionf inv = SpaceshipEntity.rotation(ship.getYRot(), 0, 0).conjugate();
        Vec3 p = ship.position();
        Vector3f v = new Vector3f();
        // Steps of half the span give a 3×3 grid; the 0.001 slack keeps the max edge under float
        // rounding. A zero-width box never advances x and loops forever.
        for (double x = box.minX; x <= box.maxX + 0.001; x += (box.maxX - box.minX) / 2)
            for (double z = box.minZ; z <= box.maxZ + 0.001; z += (box.maxZ - box.minZ) / 2) {
                v.set((float) (x - p.x), 0, (float) (z - p.z)); inv.transform(v);
                int i = g.idx(v.x, -v.z);
                if (i >= 0 && g.lo[i] != Float.MAX_VALUE
                        && p.y + g.lo[i] < box.maxY && p.y + g.hi[i] > box.minY) return false;
            }
        return true;
    }
}
