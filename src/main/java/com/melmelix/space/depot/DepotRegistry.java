/*
 * Owns the deferred block register for the depot terminal and pump, and supplies RefuelPoints with
 * each depot's pad and radius. register must receive the mod event bus. It attaches the blocks,
 * installs points as a provider and runs EuropaOutpost.init, which fixes the outpost floor that
 * EuropaOutpost.pad reads. points picks the depot by the level's world and returns at most one
 * point.
 */
package com.melmelix.space.depot;

import com.melmelix.space.fuel.RefuelPoints;
import com.melmelix.space.mars.MarsSettlement;
import com.melmelix.space.titan.TitanCity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the depot blocks (terminal and pump) and the refuel points of the Mars, Titan and
 * Europa depots.
 */
public final class DepotRegistry {

    /**
     * A static holder that is never instantiated.
     */
    private DepotRegistry() {}

    /**
     * Blocks register under the "melmelix" namespace, for example melmelix:fuel_pump.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melmelix");

    // unbreakable, lootless fixtures
    public static final DeferredBlock<DepotTerminalBlock> TERMINAL = BLOCKS.register("fuel_depot_terminal",
            () -> new DepotTerminalBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .strength(-1.0f, 3_600_000.0f).noLootTable()
                    .sound(SoundType.COPPER)
                    .lightLevel(state -> 7)
                    .noOcclusion()));

    /**
     * Matches the terminal (hardness -1, huge resistance, no loot) but glows at light level 4
     * instead of 7.
     */
    public static final DeferredBlock<FuelPumpBlock> PUMP = BLOCKS.register("fuel_pump",
            () -> new FuelPumpBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_YELLOW)
                    .strength(-1.0f, 3_600_000.0f).noLootTable()
                    .sound(SoundType.METAL)
                    .lightLevel(state -> 4)
                    .noOcclusion()));

    // refuel radius around each depot's landing pad
    public static final double MARS_RADIUS = 12.0;
    public static final double TITAN_RADIUS = 13.0;
    public static final double EUROPA_RADIUS = 10.0;

    /**
     * The provider reads pad positions only when asked, so registering it before the Europa floor
     * is computed is harmless as long as init finishes before a Europa query.
     */
    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        RefuelPoints.register(DepotRegistry::points);
        EuropaOutpost.init(); // idempotent
    }

    /**
     * Checks Mars, then Titan, then Europa, and the first match wins. Each point sits at the
     * bottom centre of the pad, so a pad at (0,64,0) becomes (0.5,64,0.5).
     */
    static List<RefuelPoints.Point> points(ServerLevel level) {
        if (MarsSettlement.isMars(level)) {
            BlockPos pad = MarsSettlement.landingPad();
            return List.of(new RefuelPoints.Point(Component.translatable("refuel.melmelix.mars_depot"),
                    Vec3.atBottomCenterOf(pad), MARS_RADIUS));
        }
        if (TitanCity.isTitan(level)) {
            BlockPos pad = TitanCity.landingPad();
            return List.of(new RefuelPoints.Point(Component.translatable("refuel.melmelix.titan_depot"),
                    Vec3.atBottomCenterOf(pad), TITAN_RADIUS));
        }
        if (EuropaOutpost.isEuropa(level)) {
            return List.of(new RefuelPoints.Point(Component.translatable("refuel.melmelix.europa_outpost"),
                    Vec3.atBottomCenterOf(EuropaOutpost.pad()), EUROPA_RADIUS));
        }
        // Any other level has no refuel points.
        return List.of();
    }
}
