/*
 * Records, per dimension, blocks that vanish and blocks placed over an original, so they can later
 * be looked up near a point. removed and put store the first state seen at each cell in 16x16x16
 * sections, with one byte per cell indexing a palette of up to 255 states. raised keeps one
 * pending record per position, holding its original and its latest placement. Both maps keep the
 * entries touched longest ago at their front, so trimming from the front drops the stalest first.
 * sections and raisedAround read only entries inside the RestoreLog.WINDOW tick window, and the
 * unload and stopping handlers discard a dimension's data or all of it.
 */
package com.melmelix.ability.stone.time;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.world.RealmGuard;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Per-dimension record of removed blocks, kept in sparse 16x16x16 sections with a
 * small palette each, and of blocks placed over an original. Entries older than
 * {@link RestoreLog#WINDOW} ticks are dropped, oldest first, and both stores are
 * bounded in size.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RestoreBulk {
    /**
     * One chunk section of removed blocks: a cell holds 0 when empty or palette index plus one,
     * count is the number of non-zero cells, and last is the game time of the latest write, used
     * for expiry and ordering.
     */
    static final class Section {
        final long key;
        /**
         * 4096 is 16*16*16, so there is one byte per cell, laid out as described at index.
         */
        final byte[] cells = new byte[4096];
        final List<BlockState> palette = new ArrayList<>();
        int count;
        long last;

        Section(long key) { this.key = key; }

        int sx() { return BlockPos.getX(key); }
        int sy() { return BlockPos.getY(key); }
        int sz() { return BlockPos.getZ(key); }

        BlockState state(int index) {
            // The mask reads the byte as unsigned, so a stored 255 (byte -1) maps to palette slot
            // 254.
            int v = cells[index] & 255;
            return v == 0 ? null : palette.get(v - 1);
        }

        void clear(int index) {
            // Decrements only for a set cell, so count stays equal to the number of non-zero
            // cells, which expire and the queries treat as empty at zero.
            if (cells[index] != 0) {
                cells[index] = 0;
                count--;
            }
        }

        static int index(int x, int y, int z) {
            // y takes the high bits, then z, then x; for block (17, 35, -1) this gives 3*256 +
            // 15*16 + 1 = 1009.
            return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
        }

        BlockPos pos(int index) {
            // Inverse of index: 1009 gives x = 1, y = 1009 >> 8 = 3, z = (1009 >> 4) & 15 = 15,
            // each OR'd onto the section origin, whose low four bits are zero even for negative
            // sections.
            return new BlockPos((sx() << 4) | (index & 15), (sy() << 4) | (index >> 8),
                    (sz() << 4) | ((index >> 4) & 15));
        }
    }

    /**
     * A block placed over an original: original is what to put back, placed and time track the
     * latest placement, and done marks it handled so trimming and queries skip it.
     */
    static final class Raised {
        final long pos;
        final BlockState original;
        BlockState placed;
        long time;
        boolean done;

        Raised(long pos, BlockState original, BlockState placed, long time) {
            this.pos = pos;
            this.original = original;
            this.placed = placed;
            this.time = time;
        }
    }

    public static final int MAX_SECTIONS = 2048;
    public static final int MAX_PALETTE = 255;
    public static final int MAX_RAISED = 32768;
    /**
     * Insertion order doubles as recency order, because put re-inserts a section each tick it is
     * written.
     */
    private static final Map<ResourceKey<Level>, LinkedHashMap<Long, Section>> SECTIONS
            = new HashMap<>();
    private static final Map<ResourceKey<Level>, LinkedHashMap<Long, Raised>> RAISED
            = new HashMap<>();

    private RestoreBulk() {}

    private static boolean keepable(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || state.getBlock() instanceof BaseFireBlock
                || state.hasBlockEntity() || state.getBlock() instanceof BedBlock
                || RealmGuard.modDimension(level.dimension()) || Mirage.isMirageBlock(level, pos)) {
            return false;
        }
        // A liquid is kept only as a source; otherwise blocks with negative destroy speed are
        // refused.
        if (state.getBlock() instanceof LiquidBlock) return state.getFluidState().isSource();
        return state.getDestroySpeed(level, pos) >= 0f;
    }

    static void removed(ServerLevel level, BlockPos pos, BlockState state) {
        if (!keepable(level, pos, state)) return;
        put(level, pos, state);
        // The other half of a two-block block is read from the world and stored only if it is the
        // same block with the opposite half; storing it twice is harmless because put keeps a
        // cell's first state.
        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            BlockPos other = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
            BlockState o = level.getBlockState(other);
            if (o.getBlock() == state.getBlock() && o.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    && o.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)
                    != state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                put(level, other, o);
            }
        }
    }

    private static void put(ServerLevel level, BlockPos pos, BlockState state) {
        long now = level.getGameTime();
        LinkedHashMap<Long, Section> map = SECTIONS.computeIfAbsent(level.dimension(),
                k -> new LinkedHashMap<>());
        // The shift floors, so x = -1 falls in section -1, not 0.
        long key = BlockPos.asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
        Section s = map.get(key);
        // A section idle longer than the window is discarded and restarted, so stale cells never
        // mix with new ones.
        if (s != null && now - s.last > RestoreLog.WINDOW) {
            map.remove(key);
            s = null;
        }
        if (s == null) {
            // Trimming runs only when a section is created, before it is inserted.
            expire(map, now);
            s = new Section(key);
            map.put(key, s);
        } else if (s.last != now) {
            map.remove(key);
            map.put(key, s);
        }
        // last is refreshed even when the cell write below is refused.
        s.last = now;

        int i = Section.index(pos.getX(), pos.getY(), pos.getZ());
        if (s.cells[i] != 0) return; // the first recorded state of a cell is kept
        int p = s.palette.indexOf(state);
        if (p < 0) {
            // With the palette full, a new state is dropped, though the section still counts as
            // touched.
            if (s.palette.size() >= MAX_PALETTE) return;
            s.palette.add(state);
            p = s.palette.size() - 1;
        }
        s.cells[i] = (byte) (p + 1);
        s.count++;
    }

    private static void expire(LinkedHashMap<Long, Section> map, long now) {
        Iterator<Section> it = map.values().iterator();
        while (it.hasNext()) {
            Section s = it.next();
            // While the map is full this removes the oldest, leaving at most MAX_SECTIONS - 1
            // before put adds one; stale or empty sections behind a live one stay until they reach
            // the front.
            if (map.size() >= MAX_SECTIONS || now - s.last > RestoreLog.WINDOW || s.count <= 0) it.remove();
            else break;
        }
    }

    static void raised(ServerLevel level, BlockPos pos, BlockState original, BlockState placed) {
        if (RealmGuard.modDimension(level.dimension()) || placed == null || placed.isAir()
                || Mirage.isMirageBlock(level, pos)) return;
        long now = level.getGameTime();
        LinkedHashMap<Long, Raised> map = RAISED.computeIfAbsent(level.dimension(), k -> new LinkedHashMap<>());
        Raised r = map.get(pos.asLong());
        // A pending record within the window keeps its first original, so repeated placements
        // still restore the block that was there first.
        if (r != null && !r.done && now - r.time <= RestoreLog.WINDOW) {
            // Still pending: keep the first original and update the placement.
            r.placed = placed;
            r.time = now;
            return;
        }
        BlockState was = original;
        // Originals that cannot be restored as a single state become air; && binds tighter than
        // ||, so only a flowing liquid is replaced, not a source.
        if (was == null || was.hasBlockEntity() || was.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                || was.getBlock() instanceof BaseFireBlock || was.getBlock() instanceof BedBlock
                || was.getBlock() instanceof LiquidBlock && !was.getFluidState().isSource())
            was = Blocks.AIR.defaultBlockState();
        Iterator<Raised> it = map.values().iterator();
        while (it.hasNext()) {
            Raised o = it.next();
            // Same front-first trim as expire, over the oldest placements.
            if (map.size() >= MAX_RAISED || now - o.time > RestoreLog.WINDOW || o.done) it.remove();
            else break;
        }
        // Removing first makes the new record go to the end, since put on an existing key keeps
        // its old position.
        map.remove(pos.asLong());
        map.put(pos.asLong(), new Raised(pos.asLong(), was, placed, now));
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            SECTIONS.remove(level.dimension());
            RAISED.remove(level.dimension());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SECTIONS.clear();
        RAISED.clear();
    }

    /**
     * Recent sections touching the sphere, plus connected neighbours within the
     * horizontal reach; sorted bottom-up, then by horizontal distance.
     */
    static List<Section> sections(ServerLevel level, BlockPos centre, double radius, double reach) {
        // Seeds with live sections whose box lies within radius of centre, then walks all 26
        // neighbours breadth-first, adding live ones within the horizontal reach; seen stops any
        // section being queued twice.
        LinkedHashMap<Long, Section> map = SECTIONS.get(level.dimension());
        List<Section> out = new ArrayList<>();
        if (map == null || map.isEmpty()) return out;
        long now = level.getGameTime();
        double reach2 = reach * reach;
        Set<Long> seen = new HashSet<>();
        ArrayDeque<Section> open = new ArrayDeque<>();
        for (Section s : map.values()) {
            if (s.count > 0 && now - s.last <= RestoreLog.WINDOW
                    && boxDist2(s, centre) <= radius * radius) {
                seen.add(s.key);
                open.add(s);
            }
        }
        while (!open.isEmpty()) {
            Section s = open.poll();
            out.add(s);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) {
                        // The zero offset is the section itself, already in seen.
                        long k = BlockPos.asLong(s.sx() + dx, s.sy() + dy, s.sz() + dz);
                        if (seen.contains(k)) continue;
                        Section n = map.get(k);
                        if (n == null || n.count <= 0 || now - n.last > RestoreLog.WINDOW
                                || flatDist2(n, centre) > reach2) continue;
                        seen.add(k);
                        open.add(n);
                    }
        }
        // Lower sections come first, ties broken by horizontal distance to the section's box.
        out.sort((a, b) -> a.sy() != b.sy() ? Integer.compare(a.sy(), b.sy())
                : Double.compare(flatDist2(a, centre), flatDist2(b, centre)));
        return out;
    }

    /** Pending placements within the radius or inside one of the given sections, top-down. */
    static List<Raised> raisedAround(ServerLevel level, BlockPos centre, double radius,
                                     List<Section> sections) {
        LinkedHashMap<Long, Raised> map = RAISED.get(level.dimension());
        List<Raised> out = new ArrayList<>();
        if (map == null || map.isEmpty()) return out;
        Set<Long> keys = new HashSet<>();
        // A placement also counts when its block lies in one of the sections returned by sections,
        // even outside the radius.
        for (Section s : sections) keys.add(s.key);
        long now = level.getGameTime();
        double r2 = radius * radius;
        for (Raised r : map.values()) {
            if (r.done || now - r.time > RestoreLog.WINDOW) continue;
            int x = BlockPos.getX(r.pos), y = BlockPos.getY(r.pos), z = BlockPos.getZ(r.pos);
            double dx = x - centre.getX(), dy = y - centre.getY(), dz = z - centre.getZ();
            if (dx * dx + dy * dy + dz * dz <= r2
                    || keys.contains(BlockPos.asLong(x >> 4, y >> 4, z >> 4))) out.add(r);
        }
        // Highest placements first.
        out.sort((a, b) -> Integer.compare(BlockPos.getY(b.pos), BlockPos.getY(a.pos)));
        return out;
    }

    private static double boxDist2(Section s, BlockPos c) {
        // Squared distance from c to the nearest point of the section box; zero when c is inside.
        double dx = axis(c.getX(), s.sx()), dy = axis(c.getY(), s.sy()), dz = axis(c.getZ(), s.sz());
        return dx * dx + dy * dy + dz * dz;
    }

    private static double flatDist2(Section s, BlockPos c) {
        double dx = axis(c.getX(), s.sx()), dz = axis(c.getZ(), s.sz());
        return dx * dx + dz * dz;
    }

    private static double axis(int v, int section) {
        int lo = section << 4, hi = lo + 15;
        // Section 2 spans 32..47: v = 50 gives 3, v = 30 gives 2, v = 40 gives 0.
        return v < lo ? lo - v : v > hi ? v - hi : 0;
    }
}
