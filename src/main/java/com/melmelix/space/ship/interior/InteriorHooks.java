/*
 * Hooks ship-interior behaviour into two other systems once common setup runs. The work is queued
 * with enqueueWork rather than run in the event handler itself. It adds one listener that
 * refreshes a ship's stations after a refit, and one that clears all faults of a docked ship being
 * serviced, ignoring the pilot.
 */
package com.melmelix.space.ship.interior;

import com.melmelix.space.flight.Docking;
import com.melmelix.space.ship.SpaceshipEntity;
import com.melmelix.space.shipyard.ShipyardHooks;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class InteriorHooks {

    private InteriorHooks() {}

    @SubscribeEvent
    public static void setup(FMLCommonSetupEvent event) {
        event.enqueueWork(() -> {
            ShipyardHooks.REFITTED.add((Consumer<SpaceshipEntity>) ShipStations::refresh);
            Docking.SERVICES.add((BiConsumer<SpaceshipEntity, ServerPlayer>) (ship, pilot) -> ShipFaults.clearAll(ship));
        });
    }
}
