package com.melmelix.quantum.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.story.StoryRegistry;
import com.melmelix.quantum.story.StoryState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Client-side hooks for the story presentation: the shared client tick clock,
 * per-tick updates of the HUD elements, state reset on logout, and registration
 * of GUI layers, renderers and item properties. The clock only advances while
 * a level is loaded and the game is not paused.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class StoryClient {

    /** Client tick counter, advanced only while a level is loaded and unpaused. */
    static int ticks;

    private StoryClient() {}

    public static int ticks() { return ticks; }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Pausing or having no level stops the clock and every HUD update, so animations driven by
        // ticks freeze instead of jumping ahead.
        if (mc.level == null || mc.isPaused()) return;
        // The int counter only grows within a session and is never reset here, not even on logout.
        ticks++;
        CommsHud.tick(mc);
        FootageOverlay.tick(mc);
        LocatorHud.tick(mc);
        TrackerWrist.tick(mc);
    }

    /** Clears story and HUD state when leaving a world. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the static story flags, such as scepterGone, so they do not carry into the next
        // world joined on this client.
        StoryState.reset();
        CommsHud.reset();
        FootageOverlay.reset();
    }

    /**
     * Nested class on the mod bus, since registration and setup events fire there rather than on
     * the game bus used by the handlers above.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // Each layer is registered above all others, in this order, so comms draws over the
            // locator and the locator draws over the footage.
            event.registerAboveAll(MelmeLixMod.id("cq_footage"), new FootageOverlay());
            event.registerAboveAll(MelmeLixMod.id("cq_locator"), new LocatorHud());
            event.registerAboveAll(MelmeLixMod.id("cq_comms"), new CommsHud());
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(StoryRegistry.SCEPTER_MOUNT_BE.get(),
                ScepterMountRenderer::new);
        }

        /** Adds the wrist tracker layer to every player skin renderer. */
        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            // Runs once for each skin model, so slim and wide players both get the tracker layer.
            for (PlayerSkin.Model skin : event.getSkins()) {
                var r = event.getSkin(skin);
                // Renderers that are not PlayerRenderer are skipped.
                if (r instanceof PlayerRenderer pr)
                    pr.addLayer(new TrackerWrist.Layer(pr));
            }
        }

        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            // Deferred with enqueueWork because item property registration is not done directly on
            // the parallel setup thread.
            event.enqueueWork(() -> ItemProperties.register(StoryRegistry.SIGNAL_LOCATOR.get(),
                MelmeLixMod.id("angle"),
                (stack, level, entity, seed) -> LocatorHud.angle(entity)));
        }
    }
}
