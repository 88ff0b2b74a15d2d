package com.melmelix.space.adventure.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

/** Baked site geometry: blocks grouped per chunk, plus the loot crates
 *  and mob spawns that fall into each of those chunks. */
public final class SitePlan {

    public static final int SENTRY  = 0;
    public static final int TROOPER = 1;

    /**
     * Keys are ChunkPos.asLong(cx, cz). A chunk with no cells has no entry, so part() returns null
     * for it.
     */
    public final Map<Long, Part> parts;   // chunk → geometry (absent = empty)
    public final BlockPos anchor;
    public final AABB bounds;
    public final int blocks;

    /** Parallel arrays of packed positions and states, sized exactly. */
    public static final class Part {
        public final long[] pos;
        public final BlockState[] state;
        public final List<Crate>  crates = new ArrayList<>();
        public final List<Spawn>  spawns = new ArrayList<>();

        Part(int n) { pos = new long[n]; state = new BlockState[n]; }
    }
    public record Crate(BlockPos pos, ResourceKey<LootTable> table) {}
    /** kind = SENTRY | TROOPER. */
    public record Spawn(double x, double y, double z, int kind, float yaw) {}

    SitePlan(Map<Long, Part> parts, BlockPos anchor, AABB bounds, int blocks) {
        this.parts = parts;
        this.anchor = anchor;
        this.bounds = bounds;
        this.blocks = blocks;
    }

    /** The geometry overlapping chunk (cx, cz), or null. */
    public Part part(int cx, int cz) {
        return parts.get(ChunkPos.asLong(cx, cz));
    }

    /** Group by chunk and attach crates and spawns to the chunk they fall in.
     *  Two passes over the cells: count per chunk, then fill exact arrays. */
    static SitePlan of(Map<Long, BlockState> cells, List<Crate> crates,
                      List<Spawn> spawns, BlockPos anchor) {
        Map<Long, Integer> count = new HashMap<>();
        // Start each min at Double.MAX_VALUE and each max at its negative, so the first cell sets
        // all six. With no cells they stay as they are, which is why the bounds fall back to the
        // anchor below.
        double x0 = Double.MAX_VALUE, y0 = x0, z0 = x0, x1 = -x0, y1 = -x0, z1 = -x0;
        for (long p : cells.keySet()) {
            int x = BlockPos.getX(p), y = BlockPos.getY(p), z = BlockPos.getZ(p);
            // x >> 4 is a floor division by 16, so negatives land in the right chunk: x = -1 gives
            // chunk -1, not 0.
            count.merge(ChunkPos.asLong(x >> 4, z >> 4), 1, Integer::sum);
            x0 = Math.min(x0, x); y0 = Math.min(y0, y); z0 = Math.min(z0, z);
            // Max edges take +1 so the box covers the whole far block. A single cell at (3, 5, 7)
            // gives the box 3..4, 5..6, 7..8.
            x1 = Math.max(x1, x + 1); y1 = Math.max(y1, y + 1); z1 = Math.max(z1, z + 1);
        }
        Map<Long, Part> parts = new HashMap<>();
        Map<Long, int[]> fill = new HashMap<>();
        count.forEach((chunk, size) -> {
            parts.put(chunk, new Part(size));
            fill.put(chunk, new int[1]);
        });
        for (var e : cells.entrySet()) {
            long p = e.getKey();
            long k = ChunkPos.asLong(BlockPos.getX(p) >> 4, BlockPos.getZ(p) >> 4);
            Part part = parts.get(k);
            // Every key comes from the counting pass, so the Part exists and i stays below its
            // size. Each chunk's arrays end up exactly full.
            int i = fill.get(k)[0]++;
            part.pos[i] = p;
            part.state[i] = e.getValue();
        }
        for (Crate c : crates) {
            Part part = parts.get(ChunkPos.asLong(c.pos().getX() >> 4, c.pos().getZ() >> 4));
            // Crates and spawns outside every chunk that holds a cell are dropped without notice.
            if (part != null) part.crates.add(c);
        }
        for (Spawn s : spawns) {
            Part part = parts.get(ChunkPos.asLong(
                    (int) Math.floor(s.x()) >> 4, (int) Math.floor(s.z()) >> 4));
            if (part != null) part.spawns.add(s);
        }
        AABB box = cells.isEmpty() ? new AABB(anchor)
                : new AABB(x0, y0, z0, x1, y1, z1);
        // blocks counts the cells, not the crates or spawns.
        return new SitePlan(parts, anchor, box, cells.size());
    }
}
