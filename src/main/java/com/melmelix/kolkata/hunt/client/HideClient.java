package com.melmelix.kolkata.hunt.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.hunt.HideNetwork;
import com.melmelix.kolkata.hunt.HideSpotBlock;
import com.melmelix.kolkata.hunt.HuntRegistry;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.Input;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The client's part of hiding: the overlay, the locked controls, and the lean out of the hiding spot.
 *
 * <p>The overlay darkens the screen from the edges, fading in over the first ticks of a hide.
 * Leaning is interpolated between the previous tick and this one, and eased before it is handed
 * to {@link HideSpotBlock#peekOffset}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HideClient implements LayeredDraw.Layer {

    private static int kind = -1;
    private static int facing;
    /** Tick the hide was entered on, for fading the overlay in. */
    private static int since;
    private static int clock;
    private static boolean peekSent;
    private static float lean, leanPrev;

    /** Ticks to lean fully out. */
    private static final float LEAN_OUT = 9.0F;
    /** Ticks to lean fully back in. */
    private static final float LEAN_IN = 6.0F;

    /** The client-side mirror of the server state; {@code -1} when not hiding. */
    public static void hidden(int k, int f) {
        // The start tick is only taken on the change from not hiding to hiding, so a repeated
        // update during a hide does not restart the fade.
        if (k >= 0 && kind < 0) since = clock;
        kind = k;
        facing = f;
        // Leaving the hide clears the peek and drops the lean at once rather than easing it back
        // in.
        if (k < 0) {
            peekSent = false;
            lean = leanPrev = 0f;
        }
    }

    public static boolean isHidden() {
        // Without a player, for example on the title screen, the mirrored state is ignored.
        return kind >= 0 && Minecraft.getInstance().player != null;
    }

    public static boolean isPeeking() {
        return isHidden() && peekSent;
    }

    /**
     * The camera offset for this frame, or null when there is no peek.
     * The lean is eased with a smoothstep curve.
     */
    public static Vec3 cameraPeek(float partial) {
        if (!isHidden()) return null;
        // k runs from 0 to 1; below 0.001 the offset would be too small to see, so no peek is
        // reported.
        float k = Mth.lerp(partial, leanPrev, lean);
        if (k <= 0.001f) return null;
        // Smoothstep: 3k² − 2k³, so k = 0.5 gives 0.5 and k = 0.25 gives about 0.156, starting and
        // ending with zero slope.
        float e = k * k * (3f - 2f * k);
        return HideSpotBlock.peekOffset(kind, facing, e);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock counts every client tick, hiding or not, so since and clock stay comparable.
        clock++;
        Minecraft mc = Minecraft.getInstance();
        // leanPrev is saved before any change so that rendering can interpolate across this tick.
        leanPrev = lean;
        if (!isHidden()) {
            lean = 0f;
            peekSent = false;
            return;
        }
        // Jump key, with no screen open, and not during the first ticks of the hide.
        boolean want = mc.screen == null
                && mc.options.keyJump.isDown()
                && clock - since > 6;
        // The packet is sent only when the wanted peek changes, not every tick.
        if (want != peekSent) {
            peekSent = want;
            HideNetwork.sendPeek(want);
        }
        // Leaning out takes 9 ticks and back in 6; each is clamped to the range 0 to 1.
        lean = want ? Math.min(1f, lean + 1f / LEAN_OUT) : Math.max(0f, lean - 1f / LEAN_IN);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // A fresh connection starts unhidden, whatever the server last sent.
        kind = -1;
        peekSent = false;
        leanPrev = lean = 0f;
    }

    /**
     * Movement is locked while hiding: the movement impulses are zeroed and the movement keys released.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onInput(MovementInputUpdateEvent event) {
        // LOW priority lets most other handlers run first, so these zeroed values win over them.
        if (!isHidden()) return;
        Input in = event.getInput();
        in.forwardImpulse = 0f;
        in.leftImpulse = 0f;
        in.up = in.down = in.left = in.right = false;
        // Jumping is cleared here, but the jump key itself is still read for the peek in
        // onClientTick.
        in.jumping = false;
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!isHidden()) return;
        // Each band covers a sixth of the width at the sides and a fifth of the height at the top
        // and bottom.
        int w = g.guiWidth(), h = g.guiHeight();
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float t = clock + pt;
        // Fading in over six ticks; leaning out lightens the overlay.
        float in = Math.min(1f, (t - since) / 6f) * (1f - 0.6f * Mth.lerp(pt, leanPrev, lean));

        int base = 0x050608;
        int a = (int) (in * 150);
        int edge = argb(a, base);
        int transparent = argb(0, base);

        // Darkening from the edges inwards, not a flat curtain.
        int bw = w / 6, bh = h / 5;
        g.fillGradient(0, 0, w, bh, edge, transparent);
        g.fillGradient(0, h - bh, w, h, transparent, edge);
        hGradient(g, 0, 0, bw, h, a, 0);
        hGradient(g, w - bw, 0, w, h, 0, a);

        // A faint pulsing full-screen shade.
        float breath = 0.5f + 0.5f * (float) Math.sin(t * 0.09f);
        // The shade's alpha swings between 18 and 34 times the fade, with a period of about 70
        // ticks (2π / 0.09).
        g.fill(0, 0, w, h, argb((int) (in * (18 + 16 * breath)), 0));

        // The hint line, centred near the bottom.
        Font font = mc.font;
        Component hint = Component.translatable("hunt.melmelix.hidden_peek_hint",
                mc.options.keyJump.getTranslatedKeyMessage(),
                mc.options.keyShift.getTranslatedKeyMessage());
        int hw = font.width(hint);
        // The hint fades in with the overlay and drops to 35% while peeking.
        float a2 = Math.min(1f, (t - since) / 6f) * (peekSent ? 0.35f : 1f);
        // Dimmed while peeking.
        g.drawString(font, hint, w / 2 - hw / 2, h - 34, argb((int) (a2 * 170), 0xC8D0D8), false);
    }

    /** A horizontal alpha ramp drawn as vertical strips about four pixels wide. */
    private static void hGradient(GuiGraphics g, int x0, int y0, int x1, int y1, int aFrom, int aTo) {
        // At least one strip is drawn, so a band narrower than four pixels is still filled.
        int n = Math.max(1, (x1 - x0) / 4);
        for (int i = 0; i < n; i++) {
            // Each strip samples the alpha at its middle; with n = 4 that is at 0.125, 0.375,
            // 0.625 and 0.875.
            float k = (i + 0.5f) / n;
            int a = Math.round(Mth.lerp(k, aFrom, aTo));
            // Edges come from integer division of the full span, so the strips tile the band with
            // no gaps when the width is not a multiple of n.
            int xa = x0 + (x1 - x0) * i / n, xb = x0 + (x1 - x0) * (i + 1) / n;
            g.fill(xa, y0, xb, y1, argb(a, 0x050608));
        }
    }

    /**
     * Alpha is clamped to 0–255 and the colour is assumed to carry no alpha bits of its own.
     */
    private static int argb(int a, int rgb) {
        return (Math.max(0, Math.min(255, a)) << 24) | rgb;
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // Below chat, so chat messages stay readable over the darkening.
            event.registerBelow(VanillaGuiLayers.CHAT,
                    MelmeLixMod.id("kolkata_hide"), new HideClient());
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(
                    HuntRegistry.THROWN_BATON.get(),
                    ThrownBatonRenderer::new);
        }
    }
}
