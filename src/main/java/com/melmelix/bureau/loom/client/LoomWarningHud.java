package com.melmelix.bureau.loom.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.bureau.Bureau;
import com.melmelix.bureau.loom.LoomAtomize;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The Loom's warning overlay: a pulsing vignette and a mirrored pair of corner icons, faded
 * in while {@link LoomAtomize#warning} holds for the player.
 */
public final class LoomWarningHud implements LayeredDraw.Layer {

    static final ResourceLocation ICON = MelmeLixMod.id("textures/gui/loom/warn_icon.png");
    static final ResourceLocation VIGNETTE = MelmeLixMod.id("textures/gui/loom/warn_vignette.png");

    /** Square intrinsic size of {@link #ICON} — the blit stretches to the configured size. */
    static final int ICON_TEX = 32;
    static final int ICON_SIZE = 24;
    static final int MARGIN = 8;

    /** Eased 0..1 visibility. */
    private float level;
    private long lastNanos;

    /** Whether — and how urgently — this player should be warned right now, 0..1. */
    static float strength(LocalPlayer p) {
        if (p == null || p.isCreative() || p.isSpectator()
                || !Bureau.isLevel(p.level())
                || !LoomAtomize.warning(p.getX(), p.getY(), p.getZ())) {
            return 0f;
        }
        // scale with approach depth past MID_Z, floor at 15%
        float depth = (float) ((p.getZ() - LoomAtomize.MID_Z) / 48.0);
        return Mth.clamp(1f - depth, 0.15f, 1f);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // With no player or level the fade resets, so the overlay starts from zero again on
            // the next world.
            level = 0f;
            return;
        }
        long now = System.nanoTime();
        // clamped so a long gap between frames doesn't jump the fade
        float dt = lastNanos == 0 ? 0f : Math.min(0.25f, (now - lastNanos) / 1e9f);
        lastNanos = now;

        float want = strength(mc.player);
        // The fade closes about 4 × dt of the remaining gap each frame, which takes roughly a
        // quarter second per e-fold at steady frame rates.
        level += (want - level) * Math.min(1f, dt * 4f); // eased fade in and out
        // The fade still advances while the GUI is hidden, so it is already at the right level
        // when the GUI returns.
        if (level < 0.01f || mc.options.hideGui) {
            return;
        }

        // t cycles through 0..30 ticks, so one pulse lasts 30 ticks.
        float t = (mc.level.getGameTime() % 30L) + delta.getGameTimeDeltaPartialTick(true);
        float pulse = 0.5f + 0.5f * Mth.cos(t / 30f * (float) (2.0 * Math.PI)); // 0..1, ~1.5s period
        int w = g.guiWidth();
        int h = g.guiHeight();

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // vignette: full-screen
        float va = level * (0.32f + 0.38f * want) * (0.7f + 0.3f * pulse);
        g.setColor(1f, 1f, 1f, Mth.clamp(va, 0f, 0.85f));
        g.blit(VIGNETTE, 0, 0, w, h, 0f, 0f, 256, 256, 256, 256);

        // corner icons, mirrored pair in the top corners
        float ia = level * (0.55f + 0.45f * pulse);
        g.setColor(1f, 1f, 1f, Mth.clamp(ia, 0f, 1f));
        int s = ICON_SIZE + Math.round(2f * pulse * level); // breathe with the pulse
        // For example, s = 26 gives off = 1, so a growing icon expands evenly around its resting
        // square.
        int off = (s - ICON_SIZE) / 2; // keep the corner anchors steady while breathing
        g.blit(ICON, MARGIN - off, MARGIN - off, s, s, 0f, 0f, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);
        // The right icon is placed from the fixed ICON_SIZE rather than s, so its resting right
        // edge stays MARGIN from the screen edge.
        g.blit(ICON, w - MARGIN - ICON_SIZE - off, MARGIN - off, s, s, 0f, 0f, ICON_TEX, ICON_TEX, ICON_TEX, ICON_TEX);

        // The colour is reset, because the GuiGraphics tint would otherwise carry into later
        // layers.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS,
                    MelmeLixMod.id("loom_warning"), new LoomWarningHud());
        }
    }
}
