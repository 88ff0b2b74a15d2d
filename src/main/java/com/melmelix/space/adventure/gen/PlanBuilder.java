/*
 * Accumulates one site's plan: block states keyed by packed position, loot crates, entity spawns
 * and an anchor, which build() turns into a SitePlan. A later set at a position replaces the
 * earlier state; setting AIR records a cell that has() treats as empty and build() drops.
 */
package com.melmelix.space.adventure.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** Collects generated blocks/containers/spawns for one site. */
final class PlanBuilder {
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

    final Map<Long, BlockState> cells = new HashMap<>();
    final List<SitePlan.Crate> crates = new ArrayList<>();
    final List<SitePlan.Spawn> spawns = new ArrayList<>();
    BlockPos anchor;

    void set(int x, int y, int z, BlockState s) {
        // Writes outside y -120..1015 are dropped without error.
        if (y < -120 || y > 1015) return; // outside the allowed height range
        cells.put(BlockPos.asLong(x, y, z), s);
    }

    void set(int x, int y, int z, Supplier<? extends Block> b) {
        set(x, y, z, b.get().defaultBlockState());
    }

    BlockState get(int x, int y, int z) {
        return cells.get(BlockPos.asLong(x, y, z));
    }

    boolean has(int x, int y, int z) {
        BlockState s = get(x, y, z);
        return s != null && !s.isAir();
    }

    void remove(int x, int y, int z) {
        cells.remove(BlockPos.asLong(x, y, z));
    }

    void crate(int x, int y, int z, BlockState state, ResourceKey<LootTable> table) {
        set(x, y, z, state);
        crates.add(new SitePlan.Crate(new BlockPos(x, y, z), table));
    }

    void spawn(double x, double y, double z, int kind, float yaw) {
        spawns.add(new SitePlan.Spawn(x, y, z, kind, yaw));
    }

    SitePlan build() {
        cells.values().removeIf(BlockBehaviour.BlockStateBase::isAir);
        // Drops crates whose cell was removed or ended up air.
        crates.removeIf(c -> !cells.containsKey(c.pos().asLong()));
        if (anchor == null || !cells.containsKey(anchor.asLong())) {
            // Falls back to whichever cell the map iterates first, or the origin when nothing was
            // placed.
            anchor = cells.isEmpty() ? BlockPos.ZERO : BlockPos.of(cells.keySet().iterator().next());
        }
        return SitePlan.of(cells, crates, spawns, anchor);
    }
}
