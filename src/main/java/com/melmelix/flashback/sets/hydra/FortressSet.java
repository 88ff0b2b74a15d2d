package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.FlashbackSet;
import com.melmelix.flashback.sets.hydra.plan.FortressPlan;

import net.minecraft.world.level.block.state.BlockState;

/** Fortress Set, built from {@link FortressPlan}. */
public final class FortressSet implements FlashbackSet {

    public static final FortressSet INSTANCE = new FortressSet();

    private FortressSet() {}

    @Override
    public int minY() {
        return FortressPlan.INSTANCE.minY();
    }

    @Override
    public int maxY() {
        return FortressPlan.INSTANCE.maxY();
    }

    @Override
    public BlockState at(int lx, int y, int lz) {
        return HydraBlocks.at(FortressPlan.INSTANCE, lx, y, lz);
    }

    @Override
    public boolean inPlay(int lx, int lz, int playRadius) {
        // Fixed bounds; the play radius is ignored.
        return lx >= -240 && lx <= 255 && lz >= -470 && lz <= 185;
    }

    /**
     * Open or shut one cell door (both halves). Returns the door's lower
     * block, or null when the index is out of range.
     */
    public static net.minecraft.core.BlockPos cellDoor(
            net.minecraft.server.level.ServerLevel level, int slot, int index, boolean open) {
        // An index outside CELL_DOORS returns null before any world access, so callers must check
        // for null.
        if (index < 0 || index >= HydraSpots.CELL_DOORS.length) return null;
        net.minecraft.core.BlockPos lower = net.minecraft.core.BlockPos.containing(
                com.melmelix.flashback.FlashbackLayout.world(
                        com.melmelix.flashback.FlashbackLayout.Area.FORTRESS, slot,
                        HydraSpots.CELL_DOORS[index].x,
                        HydraSpots.CELL_DOORS[index].y, HydraSpots.CELL_DOORS[index].z));
        // The door block and the one above it are each handled, so both halves end up matching.
        for (net.minecraft.core.BlockPos p : new net.minecraft.core.BlockPos[]{lower, lower.above()}) {
            net.minecraft.world.level.block.state.BlockState s = level.getBlockState(p);
            // Blocks without an OPEN property are left alone, and a block already in the wanted
            // state is not written again.
            if (s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN)
                    && s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN) != open) {
                // Flag 2 sends the change to clients but does not update neighbouring blocks.
                level.setBlock(p, s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN, open), 2);
            }
        }
        return lower;
    }

    /**
     * While {@code on}, the sol lamps flicker on a waveform driven by game
     * time; otherwise each lamp is put back to its state in the plan. Only
     * loaded positions are touched.
     */
    public static void flicker(net.minecraft.server.level.ServerLevel level, int slot,
                               long gameTime, boolean on) {
        net.minecraft.core.BlockPos.MutableBlockPos pos = new net.minecraft.core.BlockPos.MutableBlockPos();
        for (int i = 0; i < FortressPlan.SOL_LAMPS.length; i++) {
            // Every lamp sits at x 10 and y 53; only its z comes from SOL_LAMPS.
            int lx = 10, ly = 53, lz = FortressPlan.SOL_LAMPS[i];
            boolean built = com.melmelix.flashback.sets.hydra.plan.M.top(
                    FortressPlan.INSTANCE.cell(lx, ly, lz));
            boolean lit;
            if (!on) {
                lit = built;
            } else {
                int h = com.melmelix.flashback.sets.hydra.plan.M.hash(
                        (int) (gameTime / 3), i, slot, 77) % 100;
                // With h between 0 and 99, a lamp built lit stays on 88 times in 100, and a dark
                // one lights 4 times in 100.
                lit = built ? h >= 12 : h < 4;   // lit lamps mostly stay lit, dark ones rarely flash on
            }
            pos.set(com.melmelix.flashback.FlashbackLayout.originX(
                    com.melmelix.flashback.FlashbackLayout.Area.FORTRESS) + lx,
                    ly,
                    com.melmelix.flashback.FlashbackLayout.originZ(slot) + lz);
            // Unloaded positions are skipped, so lamps there stay unchanged until a later call
            // with them loaded.
            if (!level.isLoaded(pos)) continue;
            net.minecraft.world.level.block.state.BlockState s = level.getBlockState(pos);
            if (s.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT)
                    && s.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT) != lit) {
                // Flags 16 and 2 combined: clients get the change and neighbour shape updates are
                // skipped.
                level.setBlock(pos, s.setValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LIT, lit), 18);
            }
        }
    }
}
