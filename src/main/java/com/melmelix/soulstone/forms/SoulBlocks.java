package com.melmelix.soulstone.forms;

import com.melmelix.bossfight.BossGriefing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Anything a soul form does to the terrain is remembered and put back: by deadline,
 * or at once when the form is cleaned up. Blocks it cannot replace are not touched.
 */
public final class SoulBlocks {

    /**
     * Keyed by BlockPos.asLong(); holds the state first seen at each spot, so a re-place never
     * overwrites the true original.
     */
    private final Map<Long, BlockState> was = new LinkedHashMap<>();
    private final Map<Long, BlockState> placed = new HashMap<>();
    private final Map<Long, Integer> until = new HashMap<>();

    public static BlockState soulBlock(RandomSource r, boolean top) {
        if (top) {
            return r.nextInt(3) == 0
                    ? Blocks.SHROOMLIGHT.defaultBlockState()
                    : Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
        }
        return r.nextInt(3) == 0
                ? Blocks.ORANGE_STAINED_GLASS.defaultBlockState()
                : Blocks.ORANGE_CONCRETE.defaultBlockState();
    }

    /** Place a block at a spot, to be reverted once `untilTick` is reached. */
    public boolean place(ServerLevel level, BlockPos pos, BlockState to, int untilTick) {
        // Skips the bottom layer and the top two layers of the build range, so nothing is placed
        // at the world's edges.
        if (pos.getY() <= level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight() - 1) return false;
        if (!BossGriefing.allowed(level)) return false;
        BlockState now = level.getBlockState(pos);
        long key = pos.asLong();
        // A spot already holding our own block may be overwritten even though that block is solid;
        // only fresh spots must be replaceable and free of block entities.
        if (now != placed.get(key)
                && (!now.canBeReplaced() || now.hasBlockEntity())) {
            return false; // too solid to touch
        }
        if (!was.containsKey(key)) was.put(key, now);
        placed.put(key, to);
        // A later place at the same spot pushes the deadline to the new tick, so overlapping domes
        // keep the block until the latest one expires.
        until.put(key, untilTick);
        level.setBlock(pos, to, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        return true;
    }

    /** Restore whatever has run past its deadline. */
    public void tick(ServerLevel level, int now) {
        if (until.isEmpty()) return;
        // Keys are collected first because restore removes from until, which would break the
        // iteration below.
        List<Long> due = new ArrayList<>();
        for (var e : until.entrySet()) {
            if (now >= e.getValue()) due.add(e.getKey());
        }
        for (long k : due) restore(level, k);
    }

    public void restoreAll(ServerLevel level) {
        // Copies the keys because restore removes entries from was while this loop runs.
        for (long k : new ArrayList<>(was.keySet())) restore(level, k);
    }

    private void restore(ServerLevel level, long key) {
        BlockPos pos = BlockPos.of(key);
        // A spot in an unloaded chunk keeps its entries, so a later pass can still restore it.
        if (!level.isLoaded(pos)) return;
        BlockState mine = placed.remove(key);
        BlockState old = was.remove(key);
        until.remove(key);
        if (old == null || mine == null) return;
        BlockState now = level.getBlockState(pos);
        // Compared by identity with the exact state placed; any change by others leaves the spot
        // alone.
        if (now == mine) { // only undo our own work — a broken pillar stays broken
            level.setBlock(pos, old, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    public boolean isEmpty() { return was.isEmpty(); }
}
