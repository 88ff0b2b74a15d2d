/*
 * Sets the Cloak's client-side hooks when the client starts up, registers the sentry renderer and
 * clears client state on logout. Flight updates from the server go to CloakControl and
 * CloakRenderer. Block answers go to CloakBlockClient, and escape messages go to
 * CloakEscapeClient.
 */
package com.melmelix.mystic.cloak.client;

import com.melmelix.mystic.cloak.CloakBlock;
import com.melmelix.mystic.cloak.CloakFlight;
import com.melmelix.mystic.cloak.CloakNet;
import com.melmelix.mystic.cloak.CloakRegistry;
import com.melmelix.mystic.cloak.CloakSentry;
import com.melmelix.mystic.cloak.CloakSentryEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client wiring for the Cloak. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CloakClient {

    private CloakClient() {}

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        CloakFlight.client = new CloakFlight.Listener() {

            @Override
            public void state(int entity, int mode, boolean fast, int flags, boolean force) {
                Minecraft mc = Minecraft.getInstance();
                // With no local player, self is false, so every update goes straight to the
                // renderer.
                boolean self = mc.player != null && mc.player.getId() == entity;
                // A forced update for our own player overrides the local flight state.
                if (self && force) {
                    CloakControl.adopt(mode);
                    // Flag bit 2 restarts the catch timer, which brakes a fast fall harder for a
                    // short time after a catch.
                    if ((flags & 2) != 0) CloakControl.caught();
                }
                // Our own player's state is rendered locally unless the server forces it.
                if (!self || force) CloakRenderer.state(entity, mode, flags);
            }

            @Override
            public void react(int entity, int kind, long seed) {
                CloakRenderer.react(entity, kind, seed);
            }

            @Override
            public int localMode(Player p) {
                Minecraft mc = Minecraft.getInstance();
                // Only the local player's mode is known here, so any other player gets -1.
                return p == mc.player ? CloakControl.mode() : -1;
            }
        };

        CloakSentryEntity.clientTick = CloakSentryClient::tick;
        CloakSentryEntity.clientRemoved = CloakSentryClient::removed;
        CloakNet.client = new CloakNet.ClientHooks() {
            @Override public void block(int entity, int state) {
                // States 0 and 3 mark our own pending request as denied, and states 2 and 3 play a
                // reaction on the entity.
                CloakBlockClient.server(entity, state);
            }
            @Override public void escape(int phase, Vec3 dest, Vec3 apex, int ticks) {
                CloakEscapeClient.escape(phase, dest, apex, ticks);
            }
        };

        // Clear all client-side Cloak state on logout.
        NeoForge.EVENT_BUS.addListener(CloakClient::onLogout);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CloakRegistry.CLOAK_SENTRY.get(), CloakSentryRenderer::new);
    }

    /**
     * This is added by hand to the NeoForge game bus in setup, because the class annotation
     * subscribes this class to the mod bus.
     */
    private static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        CloakFlight.clientClear();
        // After this, mode is 0 and sentMode is -1, so the first send in the next session always
        // reaches the server.
        CloakControl.reset();
        CloakRenderer.clear();
        CloakSentryClient.clear();
        CloakSentry.clientClear();
        CloakBlock.clientClear();
        CloakBlockClient.reset();
        CloakEscapeClient.reset();
    }
}
