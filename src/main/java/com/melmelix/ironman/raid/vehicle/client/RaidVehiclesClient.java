/*
 * Hooks the raid vehicles into the client on the mod event bus, only on the client side. During
 * renderer registration it binds four raid entity types to their renderer constructors, and during
 * client setup it installs the jet engine sound as the fighter jet's client tick callback.
 */
package com.melmelix.ironman.raid.vehicle.client;

import com.melmelix.ironman.raid.vehicle.FighterJet;
import com.melmelix.ironman.raid.vehicle.RaidVehicles;

import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RaidVehiclesClient {
    /**
     * There are no instances, only static event handlers.
     */
    private RaidVehiclesClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The entity types are read with get() inside the event, after they have been registered.
        event.registerEntityRenderer(RaidVehicles.RAID_TANK.get(), RaidTankRenderer::new);
        event.registerEntityRenderer(RaidVehicles.FIGHTER_JET.get(), FighterJetRenderer::new);
        // Bare tracer streaks, no model bound (see RaidRoundRenderer).
        event.registerEntityRenderer(RaidVehicles.RAID_ROUND.get(), RaidRoundRenderer::new);
        event.registerEntityRenderer(RaidVehicles.RAID_MISSILE.get(), RaidMissileRenderer::new);
    }

    /**
     * enqueueWork runs the assignment on the main thread. The static FighterJet.clientTick field
     * is set once and shared by every jet.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The jet engine sound runs as a client-tick callback on the entity.
        event.enqueueWork(() -> FighterJet.clientTick = JetEngineSound::tick);
    }
}
