package com.melmelix.mischief.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.mischief.MischiefClientState;
import com.melmelix.mischief.accel.MischiefRegistry;
import com.melmelix.mischief.nyc.NycCity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client wiring for the Mischief: the accelerator renderer, the HUD layer,
 * and the per-tick HUD and sky updates.
 */
public final class MischiefClient {

    private MischiefClient() {
    }

    /** Client-only registration on the mod bus: renderers and the HUD layer. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(
                    MischiefRegistry.ACCELERATOR_BE.get(), AcceleratorRenderer::new);
        }

        /** The HUD is added below the chat layer, so chat stays on top. */
        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            event.registerBelow(VanillaGuiLayers.CHAT,
                    MelmeLixMod.id("mischief_hud"), new MischiefHud());
        }
    }

    /** Game-bus client events: per-tick updates and logout cleanup. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Ticks {

        private Ticks() {
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft mc = Minecraft.getInstance();
            // No world or player between sessions and on menus, so neither HUD nor sky updates run
            // there.
            if (mc.level == null || mc.player == null) {
                return;
            }
            // The HUD ticks even while the game is paused; the sky does not.
            MischiefHud.tick();
            if (mc.isPaused()) {
                return;
            }
            // PortalSky is ticked first, so MischiefSky and the ambience read this tick's storm
            // value; the storm only builds while the player is in the city.
            PortalSky.tick(NycCity.here(mc.player));
            MischiefSky.update();
        }

        /** Nothing of this world's client state may carry into the next. */
        @SubscribeEvent
        public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clears both states on leaving the server, so a new world or server starts with no
            // storm and a fresh HUD.
            MischiefClientState.reset();
            PortalSky.reset();
        }
    }
}
