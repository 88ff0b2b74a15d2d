/*
 * Mirrors the goggles' server state on the client and draws it. state() stores a flag word and a
 * charge level. onClientTick advances a tick clock, forwards key presses and extrapolates charge
 * between updates. Two GUI layers read those fields each frame: the filter tints the scene only
 * while the goggles are worn and switched on, and the battery layer shows a glyph, charge cells
 * and a label while they are worn. Logging out clears the flags and refills the charge, so a new
 * session starts with nothing shown.
 */
package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.kolkata.HuntGoggles;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * Client-only: the hunting-goggles screen filter and the equip/battery bar,
 * driven by a small state word ({@link #state}) received from
 * {@link HuntGoggles}.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix")
public final class GogglesClient {

    private GogglesClient() {
    }

    /**
     * Defaults to H. Clicks are drained in onClientTick, and the bound key's name is passed to the
     * on/off label.
     */
    public static final KeyMapping KEY = new KeyMapping(
            "key.melmelix.hunt_goggles",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.melmelix");

    /**
     * Subscribed on the mod bus, unlike the outer class, because key-mapping and GUI-layer
     * registration events are fired there.
     */
    @EventBusSubscriber(value = Dist.CLIENT, modid = "melmelix",
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void registerKeys(RegisterKeyMappingsEvent event) {
            event.register(KEY);
        }

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // Registered below every layer so the tint covers the world but not the HUD; the
            // battery layer goes above every layer so nothing hides it.
            event.registerBelowAll(
                    MelmeLixMod.id("kolkata_goggles_filter"), GogglesClient::filter);
            event.registerAboveAll(
                    MelmeLixMod.id("kolkata_goggles_battery"), GogglesClient::battery);
        }
    }

    // State word: 1 = worn, 2 = switched on, 4 = dead/recharging, 8 = flickering.
    private static int flags;
    /**
     * Charge runs from 0 to 1. chargeLast keeps the previous tick's value so battery() can
     * interpolate within a tick.
     */
    private static float charge = 1f;
    private static float chargeLast = 1f;
    // Animation anchors, in client ticks.
    private static int clock;
    /**
     * Starting at -100 puts the first frame's age near 100 ticks, far past the 6-tick flash, so no
     * flash shows until a real switch-on.
     */
    private static int onAt = -100;

    /**
     * Snaps both charge fields to the clamped server value, so the bar jumps instead of easing;
     * for example, 1.3 becomes 1.0. onAt moves only on an off-to-on transition, so repeated
     * updates while lit don't restart the flash.
     */
    public static void state(int f, float c) {
        boolean wasOn = lit();
        flags = f;
        charge = chargeLast = Mth.clamp(c, 0f, 1f);
        if (!wasOn && lit()) onAt = clock;
    }

    private static boolean shown() {
        return (flags & 1) != 0;
    }

    /** Whether the local player wears the goggles. */
    public static boolean worn() {
        return shown();
    }

    /** Goggles worn but not switched on. */
    public static boolean darkUnaided() {
        return shown() && !lit();
    }

    /**
     * Needs both the worn bit and the on bit; an on bit without the worn bit counts as off.
     */
    private static boolean lit() {
        return shown() && (flags & 2) != 0;
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock advances even with no player, so onAt and the animations keep one shared time
        // base.
        clock++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // The toggle key only does something while the goggles are worn.
        while (KEY.consumeClick()) {
            // Every queued click is consumed, so presses made while not worn are discarded rather
            // than firing later.
            if (shown()) HuntGoggles.sendToggle();
        }

        // Predict the charge locally between server updates.
        chargeLast = charge;
        if (shown()) {
            // Flickering (bit 8) freezes the charge. Otherwise it drains while on and refills
            // while off, the dead state included. At 0.002 per tick, full to empty takes 500
            // ticks; at 0.0013333333, empty to full takes 750.
            boolean on = (flags & 2) != 0 && (flags & 8) == 0;
            if (on) charge = Math.max(0f, charge - 0.002f);
            else if ((flags & 8) == 0)
                charge = Math.min(1f, charge + 0.0013333333f);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        flags = 0;
        charge = chargeLast = 1f;
    }

    // ---------------------------------------------------------------------
    // The filter
    // ---------------------------------------------------------------------

    private static void filter(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!lit() || mc.player == null) return;
        float pt = delta.getGameTimeDeltaPartialTick(true);
        // Animation age in ticks since the goggles were switched on.
        float age = clock - onAt + pt;
        int w = g.guiWidth();
        int h = g.guiHeight();

        // Flush pending GUI draws, then draw directly over the frame.
        g.flush();
        Matrix4f m = g.pose().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // Multiply the scene by a green tint.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.DST_COLOR, GlStateManager.DestFactor.ZERO,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        quad(m, 0, 0, w, h, 120, 255, 130, 255);
        // Restored before the overlays; otherwise they would multiply too.
        RenderSystem.defaultBlendFunc();

        // Switch-on bloom: a screen flash that fades out over six ticks.
        float flash = age < 6f ? 1f - age / 6f : 0f;
        // Alpha rests near 18 and peaks near 145 at switch-on. With the example age above it is
        // about 92.
        quad(m, 0, 0, w, h, 60, 255, 80, Math.round(255 * (0.07f + 0.50f * flash)));

        // One slow scan band drifting down the screen.
        float band = ((clock + pt) * 1.6f) % (h + 40f) - 20f;
        quad(m, 0, Math.round(band), w, Math.round(band) + 14, 140, 255, 140, 14);

        // Grain (fewer specks in low-performance mode) and edge vignette.
        boolean low = LowPerf.on();
        grain(m, w, h, low ? 500 : 1600);
        vignette(m, w, h);

        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /** Per-frame speckle: random light-green or dark specks at low alpha. */
    private static void grain(Matrix4f m, int w, int h, int count) {
        // Seeded from nanoTime, so the speck pattern changes every frame.
        RandomSource r = RandomSource.create(System.nanoTime());
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < count; i++) {
            float x = r.nextFloat() * w;
            float y = r.nextFloat() * h;
            // Speck sides run from 0.6 to 1.5 px.
            float s = 0.6f + r.nextFloat() * 0.9f;
            boolean hi = r.nextBoolean();
            // Light specks are (200,255,200) at alpha 34–63; dark specks are (0,10,0) at alpha
            // 40–79.
            int c = hi ? 200 : 0;
            int a = hi ? 34 + r.nextInt(30) : 40 + r.nextInt(40);
            int gc = hi ? 255 : 10;
            buf.addVertex(m, x, y + s, 0f).setColor(c, gc, c, a);
            buf.addVertex(m, x + s, y + s, 0f).setColor(c, gc, c, a);
            buf.addVertex(m, x + s, y, 0f).setColor(c, gc, c, a);
            buf.addVertex(m, x, y, 0f).setColor(c, gc, c, a);
        }
        // All specks go out in one draw.
        MeshDraw.draw(buf);
    }

    /** Elliptic vignette, clear at the centre and dark towards the edges. */
    private static void vignette(Matrix4f m, int w, int h) {
        float cx = w / 2f;
        float cy = h / 2f;
        // The radii exceed half the screen, so ring 1.0 lies just past the edges. A corner sits at
        // about 1.106 on the normalised ellipse, inside the outer band, so its alpha is about 222.
        float rx = w * 0.62f;
        float ry = h * 0.66f;
        // Rings: centre-open, edges dark + green-tinted.
        float[] rings = {0.55f, 0.80f, 1.0f, 1.6f};
        // These entries are used as the alpha at each ring; the colour is fixed at (0,8,0).
        int[] rgb =   {  0,   120,  215,  255};
        int seg = 48;
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // Four rings give three bands. Each band has 48 segments of two triangles, 288 triangles
        // in all.
        for (int k = 0; k + 1 < rings.length; k++) {
            for (int i = 0; i < seg; i++) {
                float a0 = i * Mth.TWO_PI / seg;
                float a1 = (i + 1) * Mth.TWO_PI / seg;
                float ix0 = cx + Mth.cos(a0) * rx * rings[k];
                float iy0 = cy + Mth.sin(a0) * ry * rings[k];
                float ix1 = cx + Mth.cos(a1) * rx * rings[k];
                float iy1 = cy + Mth.sin(a1) * ry * rings[k];
                float ox0 = cx + Mth.cos(a0) * rx * rings[k + 1];
                float oy0 = cy + Mth.sin(a0) * ry * rings[k + 1];
                float ox1 = cx + Mth.cos(a1) * rx * rings[k + 1];
                float oy1 = cy + Mth.sin(a1) * ry * rings[k + 1];
                // Alpha shades from the inner ring's value to the outer ring's across each
                // segment.
                int ai = rgb[k], ao = rgb[k + 1];
                buf.addVertex(m, ix0, iy0, 0f).setColor(0, 8, 0, ai);
                buf.addVertex(m, ox0, oy0, 0f).setColor(0, 8, 0, ao);
                buf.addVertex(m, ox1, oy1, 0f).setColor(0, 8, 0, ao);
                buf.addVertex(m, ix0, iy0, 0f).setColor(0, 8, 0, ai);
                buf.addVertex(m, ox1, oy1, 0f).setColor(0, 8, 0, ao);
                buf.addVertex(m, ix1, iy1, 0f).setColor(0, 8, 0, ai);
            }
        }
        MeshDraw.draw(buf);
    }

    /** Solid rectangle. */
    private static void quad(Matrix4f m, int x0, int y0, int x1, int y1,
                             int r, int g, int b, int a) {
        // Zero or negative alpha draws nothing; values above 255 are capped.
        if (a <= 0) return;
        BufferBuilder buf = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        buf.addVertex(m, x0, y1, 0f).setColor(r, g, b, Math.min(255, a));
        buf.addVertex(m, x1, y1, 0f).setColor(r, g, b, Math.min(255, a));
        buf.addVertex(m, x1, y0, 0f).setColor(r, g, b, Math.min(255, a));
        buf.addVertex(m, x0, y0, 0f).setColor(r, g, b, Math.min(255, a));
        MeshDraw.draw(buf);
    }

    // ---------------------------------------------------------------------
    // The battery / equip indicator (bottom-left, out of the crosshair)
    // ---------------------------------------------------------------------

    private static void battery(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden when the player hides the GUI.
        if (!shown() || mc.player == null || mc.options.hideGui) return;
        float pt = delta.getGameTimeDeltaPartialTick(true);
        // Interpolates between the last two ticks so the bar moves smoothly within a tick.
        float c = Mth.clamp(Mth.lerp(pt, chargeLast, charge), 0f, 1f);
        boolean dead = (flags & 4) != 0;
        boolean on = lit();
        boolean flicker = (flags & 8) != 0;
        Font font = mc.font;
        int x = 8;
        int y = g.guiHeight() - 44;
        int cells = 10;
        int cellW = 6;
        int gap = 1;
        // 10 cells of 6 px with 1 px gaps give 69 px.
        int barW = cells * (cellW + gap) - gap;

        // With x=8 the backdrop spans x 5 to 105 and is 24 px tall; 0x99 alpha is about 60%.
        g.fill(x - 3, y - 3, x + 24 + barW + 4, y + 21, 0x99000000);

        // The little goggle glyph: two rings and a bridge, lens colour =
        // state. Green on, dim off, red when dead.
        int lens = on ? 0xFF6CFF5A : (dead ? 0xFF7A2A20 : 0xFF3A5A38);
        ring(g, x + 5, y + 6, lens);
        ring(g, x + 15, y + 6, lens);
        g.fill(x + 9, y + 5, x + 11, y + 7, lens);

        int bx = x + 24;
        // Example: c=0.34 rounds 3.4 to 3 filled cells, drawn amber.
        int filled = Math.round(c * cells);
        // Toggles every 5 ticks.
        boolean blink = clock / 5 % 2 == 0;
        for (int i = 0; i < cells; i++) {
            int col;
            if (i < filled) {
                // Below 25% the cells are red, pulsing between bright and dim while on and staying
                // bright while off. From 25% to under 50% they are amber, otherwise green. The
                // dead state overrides all of these with brown.
                col = c < 0.25f ? (blink || !on ? 0xFFE04030 : 0xFF702018)
                        : c < 0.5f ? 0xFFE0B030 : 0xFF5CE04A;
                if (dead) col = 0xFF8A6A30;
            } else col = 0xFF1E2A1E;
            g.fill(bx + i * (cellW + gap), y + 2, bx + i * (cellW + gap) + cellW,
                    y + 10, col);
        }
        // Recharging outranks dying, which outranks on/off. Only the on/off texts get the key name
        // as an argument.
        Component label = dead
                ? Component.translatable("hud.melmelix.goggles.recharging")
                : flicker
                ? Component.translatable("hud.melmelix.goggles.dying")
                : Component.translatable(on ? "hud.melmelix.goggles.on"
                : "hud.melmelix.goggles.off", KEY.getTranslatedKeyMessage());
        int lc = dead ? 0xFFE0A040 : (flicker ? 0xFFE04030
                : (on ? 0xFF8CFF7A : 0xFFB0B8B0));
        g.drawString(font, label, bx, y + 12, lc, true);
    }

    /**
     * Draws the four 1-px edges of an 8×8 outline, leaving the corner pixels empty.
     */
    private static void ring(GuiGraphics g, int cx, int cy, int col) {
        g.fill(cx - 3, cy - 4, cx + 3, cy - 3, col);
        g.fill(cx - 3, cy + 3, cx + 3, cy + 4, col);
        g.fill(cx - 4, cy - 3, cx - 3, cy + 3, col);
        g.fill(cx + 3, cy - 3, cx + 4, cy + 3, col);
    }
}
