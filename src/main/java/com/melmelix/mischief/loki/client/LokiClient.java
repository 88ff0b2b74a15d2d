package com.melmelix.mischief.loki.client;

import com.melmelix.mischief.loki.LokiRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Client side of Loki's hex: while it lasts the local player's movement
 * input is mirrored and a blue vignette is drawn at the screen edges.
 * Also registers Loki's renderers and layer definitions.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class LokiClient {

    private static int hex, hexMax;

    private LokiClient() {}

    /** Starts (or ends, with 0) the hex for the given number of ticks. */
    public static void hex(int ticks) {
        Minecraft mc = Minecraft.getInstance();
        // Cast sound only when a new hex starts.
        if (ticks > 0 && hex <= 0) {
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.ILLUSIONER_CAST_SPELL, 0.7f, 0.8f));
        }
        hex = Math.max(0, ticks);
        // Kept at 1 or more so the fade maths always has a positive length.
        hexMax = Math.max(1, hex);
    }

    /** Counts the hex down each client tick; chimes when it runs out. */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // The chime plays only on the tick that ends the hex, not when it is cleared by hex(0).
        if (hex > 0 && --hex == 0) {
            Minecraft mc = Minecraft.getInstance();
            mc.getSoundManager().play(SimpleSoundInstance.forUI(
                    SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.8f));
        }
        Minecraft mc = Minecraft.getInstance();
        if (hex > 0 && (mc.player == null || !mc.player.isAlive())) {
            // Applied without the chime, so a death does not sound like a normal ending.
            hex = 0; // cleared when the player is gone or dead
        }
    }

    /**
     * While hexed, the local player's movement input is inverted:
     * forward/back and left/right are swapped.
     */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent event) {
        // Other players' input events are left untouched.
        if (hex <= 0 || event.getEntity() != Minecraft.getInstance().player) {
            return;
        }
        Input in = event.getInput();
        // Both the analog impulses and the key flags are swapped so that every reader of the input
        // sees the mirror.
        in.forwardImpulse = -in.forwardImpulse;
        in.leftImpulse = -in.leftImpulse;
        boolean f = in.up;
        in.up = in.down;
        in.down = f;
        boolean l = in.left;
        in.left = in.right;
        in.right = l;
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        if (hex <= 0) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int w = g.guiWidth(), h = g.guiHeight();
        // Fades in at the start of the hex and out over its last 15 ticks.
        float fade = Math.min(1f, hex / 15f) * Math.min(1f, (hexMax - hex) / 6f + 0.3f);
        float breath = 0.75f + 0.25f * Mth.sin((mc.player != null ? mc.player.tickCount : 0) * 0.3f);
        // Rings: transparent at center, blue-violet at the rim.
        int ring = Math.max(12, h / 6);
        for (int i = 0; i < 8; i++) {
            // Alpha falls from the outer ring inward, and ring 0 sits at the screen edge.
            float t = fade * breath * 0.5f * (1f - i / 8f);
            int c = ((int) (t * 255) << 24) | 0x2A5BD8;
            // Integer division: for h = 480, ring = 80 and every strip is 10 pixels.
            int inset = i * (ring / 8) ;
            int o = inset;
            // Top, bottom, then the two sides (thin strips).
            g.fill(0, o, w, o + ring / 8, c);
            g.fill(0, h - o - ring / 8, w, h - o, c);
            g.fill(o, 0, o + ring / 8, h, c);
            g.fill(w - o - ring / 8, 0, w - o, h, c);
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Renderers {
        private Renderers() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(LokiRegistry.LOKI.get(), LokiBossRenderer::new);
            event.registerEntityRenderer(LokiRegistry.SHOT.get(), LokiShotRenderer::new);
            event.registerEntityRenderer(LokiRegistry.POD.get(), LokiPodRenderer::new);
        }

        @SubscribeEvent
        public static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
            event.registerLayerDefinition(LokiArtModels.STAFF, LokiArtModels::staff);
            event.registerLayerDefinition(LokiArtModels.CAPE, LokiArtModels::cape);
            event.registerLayerDefinition(LokiArtModels.POD, LokiArtModels::pod);
        }
    }
}
