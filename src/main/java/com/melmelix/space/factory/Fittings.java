package com.melmelix.space.factory;

import com.melmelix.space.station.Station;
import com.melmelix.space.station.StationLayout;
import com.melmelix.space.station.Upgrade;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/**
 * Places the factory fixtures of a station, driven by its {@link StationLayout}.
 *
 * <p>A fixture is only written onto air or onto its own block; a spot taken by another block is skipped.
 * Placed positions are recorded on the persisted {@link FactoryData.State}, so any recorded position the
 * current layout no longer wants is cleared again (if it still holds a fixture) once it is loaded.
 */
public final class Fittings {

    /**
     * Fixed fixture positions from before layouts existed. They are added to the record once so that they
     * are cleared like any other position the layout no longer wants.
     */
    private static final int[][] LEGACY = {
        {-27, -16, 5}, {-27, -16, -2},
        {0, -16, 5}
    };
    /** The old fixed hangar opening, cleared once the same way. */
    private static final int[] LEGACY_MOUTH = {-10, -15, 16,  10, -6, 16}; // x0 y0 z0, x1 y1 z1 (inclusive)

    private Fittings() {
    }

    /** The fixture blocks we want placed, at absolute positions. */
    static Map<BlockPos, BlockState> wanted(Station s) {
        StationLayout layout = s.layout();
        Map<BlockPos, BlockState> out = new HashMap<>();

        if (layout.has(Upgrade.WORKSHOP)) {
            out.put(s.abs(layout.factoryPad()), Factory.BUILDING_STATION.get().defaultBlockState());
            out.put(s.abs(layout.factoryComputer()),
                    Factory.FACTORY_COMPUTER.get().defaultBlockState().setValue(FactoryComputerBlock.FACING, computerFacing(layout)));
        }
        if (layout.has(Upgrade.HANGAR)) {
            for (BlockPos b : HangarBays.of(s)) {
                out.put(s.abs(b), Factory.DOCKING_CLAMP.get().defaultBlockState());
            }
            // Holo airlock fields fill the hangar mouth, and the shipyard mouth as well when there is a shipyard.
            BlockState field = Factory.HOLO_AIRLOCK.get().defaultBlockState();
            // With a shipyard both mouths are filled; where they overlap, the later put simply
            // overwrites the same field state.
            List<AABB> mouths = layout.has(Upgrade.SHIPYARD)
                    ? List.of(layout.hangarMouth(), layout.shipyardMouth())
                    : List.of(layout.hangarMouth());
            for (AABB m : mouths) {
                // Mouth boxes are treated as half-open: floor of the min is included and floor of
                // the max is excluded, so a box from 0 to 3 on x fills x = 0, 1, 2.
                for (int x = (int) Math.floor(m.minX); x < (int) Math.floor(m.maxX); x++)
                    for (int y = (int) Math.floor(m.minY); y < (int) Math.floor(m.maxY); y++)
                        for (int z = (int) Math.floor(m.minZ); z < (int) Math.floor(m.maxZ); z++) {
                            out.put(s.abs(new BlockPos(x, y, z)), field);
                        }
            }
        }
        return out;
    }

    /** The computer faces the pad. */
    static Direction computerFacing(StationLayout l) {
        BlockPos c = l.factoryComputer();
        BlockPos p = l.factoryPad();
        int dx = p.getX() - c.getX();
        int dz = p.getZ() - c.getZ();
        // A computer sitting on the pad has no direction to face, so south is used as a fixed
        // fallback.
        if (dx == 0 && dz == 0) return Direction.SOUTH;
        // Ties between the x and z distance go to the z axis, so a pad at dx = 2, dz = -2 makes
        // the computer face north.
        return Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Place (and reconcile) the fittings for this station. */
    public static void ensure(ServerLevel level, Station s) {
        FactoryData data = FactoryData.get(level.getServer());
        Map<BlockPos, BlockState> want = wanted(s);
        // A station that needs no fittings only reads an existing record; none is created for it.
        FactoryData.State st = want.isEmpty() ? data.peek(s.id()) : data.of(s.id());
        boolean changed = false;

        if (st != null) {
            // Retire anything we placed before: the legacy spots the first time, then any recorded position the
            // layout does not want now. The block is only removed while it is still a fixture; positions in
            // unloaded chunks stay recorded until they are loaded.
            if (!st.legacyChecked) {
                // Legacy offsets are relative and go through abs, so each station gets its own
                // copies of the old spots.
                for (int[] c : LEGACY) st.fittings.add(s.abs(new BlockPos(c[0], c[1], c[2])).asLong());
                // Unlike layout mouths, the legacy mouth bounds are inclusive on both ends and
                // fixed at one z, giving 21 by 10 positions.
                for (int x = LEGACY_MOUTH[0]; x <= LEGACY_MOUTH[3]; x++)
                    for (int y = LEGACY_MOUTH[1]; y <= LEGACY_MOUTH[4]; y++)
                        st.fittings.add(s.abs(new BlockPos(x, y, LEGACY_MOUTH[2])).asLong());
                // Setting the flag before the sweep means the legacy positions are added only
                // once; the sweep below retires them like any stale entry.
                st.legacyChecked = true;
                changed = true;
            }
            Iterator<Long> it = st.fittings.iterator();
            while (it.hasNext()) {
                BlockPos p = BlockPos.of(it.next());
                // Skipping unloaded positions keeps them in the record, so they are retried on a
                // later call instead of being forgotten.
                if (want.containsKey(p) || !level.isLoaded(p)) continue;   // still wanted or not loaded; keep recorded
                BlockState now = level.getBlockState(p);
                if (now.is(Factory.BUILDING_STATION.get()) || now.is(Factory.DOCKING_CLAMP.get())
                        || now.is(Factory.FACTORY_COMPUTER.get()) || now.is(Factory.HOLO_AIRLOCK.get())) {
                    // Only fixture blocks are cleared; a player block now at the spot is left, but
                    // the entry is still dropped.
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                it.remove();
                changed = true;
            }
        }

        // Place what the layout wants and record each position that is in place.
        for (Map.Entry<BlockPos, BlockState> e : want.entrySet()) {
            // A position is recorded only when the fixture is actually in place, so blocked or
            // unloaded spots are never later cleared as ours.
            if (put(level, e.getKey(), e.getValue()) && st != null) {
                if (st.fittings.add(e.getKey().asLong())) changed = true;
            }
        }

        if (changed) data.setDirty();
    }

    /** Write a fixture on a clear slot. Returns whether it is in place. */
    private static boolean put(ServerLevel level, BlockPos pos, BlockState state) {
        if (!level.isLoaded(pos)) return false;
        BlockState now = level.getBlockState(pos);
        // Identity comparison works because block states are shared instances; a fixture of the
        // same block in a different state falls through and is rewritten.
        if (now == state) return true;                                  // already in place
        // Air or the same block with other properties may be overwritten; anything else is left
        // untouched.
        if (!now.isAir() && !now.is(state.getBlock())) {
            return false;   // occupied by another block - leave it
        }
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        return true;
    }
}
