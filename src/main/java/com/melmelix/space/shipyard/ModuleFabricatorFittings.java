/*
 * Server tick handler that gives each workshop station holding a player one fixed module
 * fabricator next to its factory computer. It works on one tick in every hundred, maps each player
 * in the station level to a station, and calls ensure once per station. ensure checks six spots
 * along the axis to the computer's side for an existing fabricator, and only if none is found does
 * it place one in the first spot with room and a floor.
 */
package com.melmelix.space.shipyard;

import com.melmelix.space.factory.FactoryComputerBlock;
import com.melmelix.space.station.Station;
import com.melmelix.space.station.Stations;
import com.melmelix.space.station.Upgrade;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Every 100 ticks, places one module fabricator beside the factory computer of each
 *  workshop station that a player is standing in, if none is there yet. */
@EventBusSubscriber(modid = "melmelix")
public final class ModuleFabricatorFittings {

    /**
     * A static counter that is not saved, so its phase starts again from zero whenever the server
     * restarts.
     */
    private static int clock;
    private ModuleFabricatorFittings() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Passes only when the counter modulo 100 equals 37, for example on ticks 37, 137 and 237.
        if (++clock % 100 != 37) return;
        ServerLevel level = event.getServer().getLevel(Stations.LEVEL);
        if (level == null || level.players().isEmpty()) return;
        Stations reg = Stations.get(event.getServer());
        // seen.add returns false for a station already handled, so two players in one station
        // trigger ensure only once.
        Set<Integer> seen = new HashSet<>();
        for (ServerPlayer player : level.players()) {
            // Stations are found from the player's x and z only.
            Station station = reg.atPos(player.getX(), player.getZ());
            if (station != null && seen.add(station.id())
                    && station.has(Upgrade.WORKSHOP)) ensure(level, station);
        }
    }

    /** Place a fixed fabricator two to four blocks to either side of the factory computer,
     *  unless one already stands there. */
    public static void ensure(ServerLevel level, Station station) {
        BlockPos computerPos = station.abs(station.layout().factoryComputer());
        // An unloaded computer is skipped and is tried again on the next hundred-tick cycle.
        if (!level.isLoaded(computerPos)) return;
        BlockState computer = level.getBlockState(computerPos);
        Direction facing = computer.hasProperty(FactoryComputerBlock.FACING)
            ? computer.getValue(FactoryComputerBlock.FACING) : Direction.SOUTH;
        // The side is clockwise from the computer's facing, so the search runs across that facing.
        // Facing north gives east, and the spots are checked in the order +2, -2, +3, -3, +4, -4.
        Direction side = facing.getClockWise();
        // Stop when one of ours is already present; other blocks don't count.
        for (int d = 2; d <= 4; d++) {
            for (int s : new int[] {1, -1}) {
                BlockPos p = computerPos.relative(side, d * s);
                if (level.getBlockState(p).getBlock() instanceof ModuleFabricatorBlock) return;
            }
        }
        // If no spot qualifies, nothing is placed this time, and the search repeats on a later
        // cycle.
        for (int d = 2; d <= 4; d++) {
            for (int s : new int[] {1, -1}) {
                BlockPos p = computerPos.relative(side, d * s);
                if (!level.isLoaded(p)) continue;
                // The spot needs air on itself and on the block above, plus a sturdy upward face
                // on the block below.
                if (level.getBlockState(p).isAir()
                        && level.getBlockState(p.above()).isAir()
                        && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) {
                    // Flag 3 notifies neighbours and syncs clients. The fabricator copies the
                    // computer's facing and is marked FIXED, and the return right after keeps it
                    // to one placement per call.
                    level.setBlock(p, ShipyardRegistry.MODULE_FABRICATOR.get().defaultBlockState()
                        .setValue(ModuleFabricatorBlock.FACING, facing)
                        .setValue(ModuleFabricatorBlock.FIXED, true), 3);
                    return;
                }
            }
        }
    }
}
