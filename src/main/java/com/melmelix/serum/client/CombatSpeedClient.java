package com.melmelix.serum.client;

import com.melmelix.serum.CombatSpeed;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The combat-speed governor's HUD readout and input.
 *
 * <p>Hold shift and scroll to set the serum combat speed percentage, which is sent to the
 * server. A small percentage badge sits in the ability slot's top-right corner, and a larger
 * stepped meter appears above the slot for a moment after each scroll, then fades out.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CombatSpeedClient {

    private CombatSpeedClient() {}

    /** Client-displayed percentage, clamped by {@link CombatSpeed#clamp}. */
    private static int pct = 100;

    /** {@code tickCount} at the last scroll; drives the transient meter. */
    private static int shownAt = -1000;

    private static final int SHOW = 30, FADE = 12; // fully visible, fade out

    /** The current percentage (100 until first set). */
    public static int percent() {
        return pct;
    }

    /** Binds the client-side setter so updates from {@link CombatSpeed} land in {@link #pct}. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            CombatSpeed.client = value -> {
                // Server-sent values are clamped on arrival, so the display never shows an
                // out-of-range percentage.
                pct = CombatSpeed.clamp(value);
            };
        }
    }

    /** Scroll while sneaking → step the percentage and tell the server. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScroll(InputEvent.MouseScrollingEvent event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Scrolling is ignored while a screen is open or with no player, so menus keep their own
        // scrolling.
        if (player == null || mc.screen != null || event.getScrollDeltaY() == 0) return;
        if (!mc.options.keyShift.isDown()) return;
        if (!SerumClient.active(player)) return; // only while the serum is active
        event.setCanceled(true); // don't also scroll the hotbar
        // Steps are a fixed 10 regardless of scroll magnitude, so a fast wheel still moves one
        // step per event.
        int step = event.getScrollDeltaY() > 0 ? 10 : -10;
        int next = CombatSpeed.clamp(pct + step);
        shownAt = player.tickCount; // show the meter even if the value didn't change
        // A packet is sent only on a real change, so scrolling at a clamped bound sends nothing.
        if (next != pct) {
            pct = next;
            PacketDistributor.sendToServer(new CombatSpeed.SetPayload(pct));
        }
    }

    /**
     * Draws the governor readout at the ability slot: a half-size percentage badge in the
     * slot's top-right corner, plus the transient stepped meter above it after a scroll.
     */
    static void drawBadge(GuiGraphics g, LocalPlayer player, int x, int y, int size, float time) {
        Font font = Minecraft.getInstance().font;

        // 1. The permanent badge — one colour at 100%, another below.
        String small = pct + "%";
        g.pose().pushPose();
        // The x offset halves the text width because the text is drawn at half scale, putting its
        // right edge at the slot's corner; z 200 keeps it above the icon.
        g.pose().translate(x + size - 1 - font.width(small) * 0.5f, y + 1.5f, 200);
        g.pose().scale(0.5f, 0.5f, 1f);
        g.drawString(font, small, 0, 0, pct >= 100 ? 0xFF7FF0FF : 0xFFFFD27F, true);
        g.pose().popPose();

        // 2. The transient meter on scroll — above the slot for a moment, then fades out.
        float age = time - shownAt;
        // Outside the window of SHOW + FADE ticks (42) the meter isn't drawn; a negative age means
        // tickCount has reset since the last scroll.
        if (age < 0 || age > SHOW + FADE) return;
        // Fade stays at 1 for 30 ticks, then drops linearly; at age 36 it is 1 - 6/12 = 0.5, so
        // alpha is 127.
        float fade = age <= SHOW ? 1f : 1f - (age - SHOW) / FADE;
        int alpha = Mth.clamp((int) (fade * 255), 0, 255);
        // Below alpha 8 the meter would be nearly invisible, so the draw is skipped.
        if (alpha < 8) return;

        Component label = Component.translatable("hud.melmelix.serum.combat_speed", pct);
        int tw = font.width(label);
        int cent = x + size / 2;
        int mx = cent - tw / 2;
        int my = y - 16;
        // The backdrop peaks at alpha 0x88 and scales with the fade; at alpha 255 it is 0x88, at
        // 127 it is 0x43.
        g.fill(mx - 3, my - 2, cent + tw / 2 + 3, my + 12, alpha * 0x88 / 255 << 24);
        int dial0 = cent - 15;
        for (int i = 0; i < 10; i++) {
            // One segment per 10 percent, so 70% lights seven of the ten segments.
            int col = i < pct / 10 ? 0x7FF0FF : 0x2A3A48; // lit segment / dark
            g.fill(dial0 + i * 3, my + 9, dial0 + i * 3 + 2, my + 11, alpha << 24 | col);
        }
        g.drawString(font, label, mx, my - 1, alpha << 24 | 0xFFFFFF, true);
    }
}
