/*
 * Hooks Chapter 6 into the client. At mod setup it registers a renderer for each of four chapter
 * entity types, the GressilModel and AbigorModel layer definitions, a burn layer on player
 * renderers and a GUI overlay. A separate game-bus subscriber wipes the look, burn and scene state
 * held in Ch6Net when the local player logs out, so none of it carries over into the next world or
 * server.
 */
package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.flashback.hellfire.ch6.Ch6Net;
import com.melmelix.flashback.hellfire.ch6.Ch6Registry;

import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** Client wiring for Chapter 6 — entity renderers, model layers, the player burn layer and GUI overlay. */
public final class Ch6Client {

    private Ch6Client() {}

    /**
     * Listens on the mod bus and only on the physical client, so none of these registrations run
     * on a dedicated server.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(Ch6Registry.BOSS.get(), Ch6BossRenderer::new);
            event.registerEntityRenderer(Ch6Registry.PROP.get(), Ch6PropRenderer::new);
            event.registerEntityRenderer(Ch6Registry.FX.get(), Ch6FxRenderer::new);
            event.registerEntityRenderer(Ch6Registry.CAST.get(), CastRenderer::new);
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            // Layer definitions must be registered here so renderers can bake these layers when
            // they are constructed.
            event.registerLayerDefinition(GressilModel.LAYER, GressilModel::createLayer);
            event.registerLayerDefinition(AbigorModel.LAYER, AbigorModel::createLayer);
        }

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Runs once per player skin model, so both the default and slim player renderers
            // receive the layer.
            for (PlayerSkin.Model skin : event.getSkins()) {
                // The instanceof check skips any skin renderer that is not a PlayerRenderer
                // instead of failing on a cast.
                if (event.getSkin(skin) instanceof PlayerRenderer pr) {
                    pr.addLayer(new BurnLayer(pr)); // burn layer on every player skin renderer
                }
            }
        }

        @SubscribeEvent
        public static void gui(RegisterGuiLayersEvent event) {
            // Registered below all other GUI layers, so every other overlay draws on top of it.
            event.registerBelowAll(MelmeLixMod.id("hf_ch6_burn"), new BurnOverlay());
        }
    }

    /** Game-bus client hooks: clear the client-side chapter state when the local player logs out. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Game {
        private Game() {}
        /**
         * Runs each time the local player leaves a world or server, clearing both maps and
         * resetting the scene.
         */
        @SubscribeEvent
        public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
            Ch6Net.LOOKS.clear();
            Ch6Net.BURNS.clear();
            Ch6Net.resetScene();
        }
    }
}
