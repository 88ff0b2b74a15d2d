package com.melmelix.space.depot;

import com.melmelix.space.titan.TitanCity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Titan's refuel depot — a small copper pavilion east of the city's landing pad. Built lazily:
 * every 100 ticks, if the terminal's spot is loaded, has no terminal yet and a player is within
 * 160 blocks, the pavilion is (re)built.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TitanDepot {

    private TitanDepot() {}

    static final int OFFSET = 11; // blocks east of the landing pad

    public static BlockPos terminal() {
        return TitanCity.landingPad().offset(OFFSET, 0, 2);
    }

    public static BlockPos pump() {
        return TitanCity.landingPad().offset(OFFSET, 0, -2);
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!TitanCity.isTitan(level)) return;
        // Runs once every 100 ticks; the offset 41 staggers it from other periodic work on the
        // same interval.
        if (level.getGameTime() % 100 != 41) return;
        if (level.players().isEmpty()) return;

        BlockPos terminal = terminal();
        if (!level.isLoaded(terminal)) return;
        // The terminal acts as the built marker: if it is broken or missing, the whole pavilion is
        // rebuilt, overwriting anything placed inside it.
        if (level.getBlockState(terminal).is(DepotRegistry.TERMINAL.get())) return; // already built
        if (level.getNearestPlayer(terminal.getX() + 0.5, terminal.getY(), terminal.getZ() + 0.5, 160.0, false) == null) return;

        // Origin is the pavilion's west-middle column; terminal and pump sit 2 blocks south and
        // north of it.
        build(level, TitanCity.landingPad().offset(OFFSET, 0, 0));
    }

    /** Builds the depot — a 4x7, 4-high pavilion with corner posts, a roof with a sea lantern,
     *  two tanks and two grates, then the pump and terminal on its west edge. */
    static void build(ServerLevel level, BlockPos origin) {
        BlockState postBlock = Blocks.WAXED_OXIDIZED_CUT_COPPER.defaultBlockState();
        BlockState floor = Blocks.WAXED_CUT_COPPER.defaultBlockState();
        BlockState tank = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        BlockState brace = Blocks.WAXED_OXIDIZED_COPPER_GRATE.defaultBlockState();
        BlockState air = Blocks.AIR.defaultBlockState();

        for (int dx = 0; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    boolean outerCorner = (dx == 0 || dx == 3) && (dz == -3 || dz == 3);

                    // Every cell not matched below is set to air, clearing terrain inside the
                    // 4x7x4 volume.
                    BlockState state = air;
                    if (dy == 3) {
                        // Roof: perimeter in post copper, interior in cut copper, with the lantern
                        // at dx 1 dz 0.
                        state = dx == 1 && dz == 0 ? Blocks.SEA_LANTERN.defaultBlockState()
                                : dx == 0 || dx == 3 || dz == -3 || dz == 3 ? postBlock : floor;
                    } else if (outerCorner) {
                        state = postBlock;
                    } else if (dx == 2 && (dz == -2 || dz == 2)) {
                        // tank topped with cut copper
                        state = dy == 2 ? floor : tank;
                    } else if (dx == 1 && (dz == -2 || dz == 2) && dy == 1) {
                        state = brace;
                    }
                    level.setBlock(pos, state, 3);
                }
            }
        }

        // pump and terminal on the pavilion's west edge, facing west
        level.setBlock(origin.offset(0, 0, -2), DepotRegistry.PUMP.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.WEST), 3);
        level.setBlock(origin.offset(0, 0, 2), DepotRegistry.TERMINAL.get().defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.WEST), 3);
    }
}
