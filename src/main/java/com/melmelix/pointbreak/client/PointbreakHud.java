/*
 * Draws a heads-up layer with two parts: a stealth eye with a suspicion bar, shown while client
 * state flag 4 is on, and a pull bar shown while the client is struggling. Render frames ease the
 * eye and shownStrain fields toward the values in PointbreakClientState. The Input subscriber uses
 * the same struggling test on each client tick. It counts clicks into presses, sends them through
 * PointbreakNetwork every second tick, and zeroes movement input. Setup registers the layer on the
 * mod bus.
 */
package com.melmelix.pointbreak.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.pointbreak.PointbreakClientState;
import com.melmelix.pointbreak.PointbreakNetwork;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/** Heads-up display for the stealth eye and, while struggling, the pull-bar. */
public final class PointbreakHud implements LayeredDraw.Layer {

    /**
     * Clicks counted since the last send; cleared after each send and on every tick spent outside
     * a struggle.
     */
    private static int presses;
    /**
     * Tick countdown to the next send; starting at 0, the first struggling tick sends at once
     * because the decrement makes it -1.
     */
    private static int sendIn;
    private static float shownStrain;
    /**
     * Eased a fixed fraction per rendered frame, so its speed follows the frame rate rather than
     * game ticks.
     */
    private static float eye; // opening of the eye 0..1

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        // Added to tickCount so animation time moves smoothly between ticks.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        if (PointbreakClientState.on(4)) {
            stealth(g, mc.font, mc.player.tickCount + partial);
        }
        if (struggling()) struggle(g, mc, mc.player.tickCount + partial);
    }

    // --- stealth ---
    private static void stealth(GuiGraphics g, Font font, float t) {
        int w = g.guiWidth(), cx = w / 2, top = 8;
        boolean alarm = PointbreakClientState.alarmed;
        final float s = alarm ? 1f : PointbreakClientState.suspicion;
        // Closes 15% of the gap each frame: with eye 0 and s 1, it reads 0.15, then 0.2775.
        eye += (s - eye) * 0.15f;
        int col = alarm ? 0xFF_E0_35_2B
            : s > 0.66f ? 0xFF_E0_35_2B : s > 0.25f ? 0xFF_F0_A0_30 : 0xFF_E8_E8_E8;
        // t/4 flips parity every 4 ticks, giving an 8-tick flash cycle.
        if (alarm && ((int) (t / 4) % 2 == 0)) col = 0xFF_FF_6A_5A; // flashes while the alarm is up
        int hw = 11;
        // Lid height ranges 1 to 5 pixels; eye 0.5 gives round(3) = 3.
        int open = Math.round(1 + eye * 4);
        for (int x = -hw; x <= hw; x++) {
            // Parabola from 1 at the centre to 0 at x = ±11, where both lids meet on row top+5; at
            // x = 5, k ≈ 0.79, and with open 5 that gives h = 4.
            float k = 1 - (x * x) / (float) (hw * hw);
            int h = Math.round(k * open);
            g.fill(cx + x, top + 5 - h, cx + x + 1, top + 5 - h + 1, col);
            g.fill(cx + x, top + 5 + h, cx + x + 1, top + 5 + h + 1, col);
        }
        if (eye > 0.2f) {
            // Half-size of the square pupil: 1 draws 3×3, 2 draws 5×5.
            int pr = eye > 0.6f ? 2 : 1;
            g.fill(cx - pr, top + 5 - pr, cx + pr + 1, top + 5 + pr + 1, col);
        }
        int bw = 52, by = top + 14;
        g.fill(cx - bw / 2 - 1, by - 1, cx + bw / 2 + 1, by + 3, 0xA0_00_00_00);
        // The clamp keeps the fill within the 52-pixel track; s 0.5 fills 26 pixels.
        int fill = Math.round(bw * Mth.clamp(s, 0, 1));
        if (fill > 0) g.fill(cx - bw / 2, by, cx - bw / 2 + fill, by + 2, col);
        Component label = Component.translatable(alarm
            ? "hud.melmelix.pointbreak.alarm" : s > 0.02f
                ? "hud.melmelix.pointbreak.suspicious" : "hud.melmelix.pointbreak.unseen");
        // Keeps the lid colour's RGB but forces alpha to 0xC0 so the text is slightly translucent.
        g.drawCenteredString(font, label, cx, by + 6, (col & 0xFF_FF_FF) | 0xC0_00_00_00);
    }

    static boolean struggling() {
        return PointbreakClientState.struggleTicks > 0;
    }


    private static void struggle(GuiGraphics g, Minecraft mc, float t) {
        int w = g.guiWidth(), h = g.guiHeight();
        float s = PointbreakClientState.strain;
        // With shownStrain 0 and strain 1, the bar shows 0.25, then 0.4375.
        shownStrain += (s - shownStrain) * 0.25f; // the bar slews, it does not jump
        float v = shownStrain;
        int bw = 180, bh = 8;
        // trembling as the line draws tighter
        int jx = Math.round(Mth.sin(t * 2.7f) * v * 3), jy = Math.round(Mth.cos(t * 3.3f) * v * 2);
        int x0 = w / 2 - bw / 2 + jx, y0 = h - 74 + jy;
        g.drawCenteredString(mc.font, Component.translatable("hud.melmelix.pointbreak.heave"),
            w / 2 + jx, y0 - 22, 0xFF_F4_D0_60);
        // the control, named by the player's own binds rather than assumed defaults
        Component keys = Component.translatable("hud.melmelix.pointbreak.keys",
            mc.options.keyUse.getTranslatedKeyMessage(), mc.options.keyAttack.getTranslatedKeyMessage());
        g.drawCenteredString(mc.font, keys, w / 2 + jx, y0 - 11, 0xFF_D8_D8_D8);
        // Dark backing plate, then a lighter top edge and a darker bottom edge framing the track.
        g.fill(x0 - 2, y0 - 2, x0 + bw + 2, y0 + bh + 2, 0xC0_10_10_14);
        g.fill(x0 - 2, y0 - 2, x0 + bw + 2, y0 - 1, 0xFF_5A_5A_66);
        g.fill(x0 - 2, y0 + bh + 1, x0 + bw + 2, y0 + bh + 2, 0xFF_1A_1A_20);
        int fill = Math.round(bw * Mth.clamp(v, 0, 1));
        if (fill > 0) {
            g.fill(x0, y0, x0 + fill, y0 + bh, 0xFF_C8_90_2A);   // bar body
            g.fill(x0, y0, x0 + fill, y0 + 2, 0xFF_F4_D0_60);        // highlight across the top
            g.fill(x0, y0 + bh - 2, x0 + fill, y0 + bh, 0xFF_8A_5A_1A);
            // The glint advances 7 px per tick and wraps within the filled width.
            int spark = x0 + (int) ((t * 7f) % Math.max(1, fill));
            g.fill(spark, y0 + 1, spark + 2, y0 + bh - 1, 0xFF_E8_F4_FF); // a glint running along the bar
        }
        // cracks across the bar once the strain passes 0.6
        if (v > 0.6f) {
            // One crack per 0.05 of strain above 0.6; v = 0.8 gives 4.
            int n = (int) ((v - 0.6f) * 20);
            for (int i = 0; i < n; i++) {
                // Steps of 37 px wrap within the inner 156 px, keeping cracks 12 px from each end;
                // dy cycles -1, 0, 1 to stagger the lower segment.
                int cx = x0 + 12 + (i * 37) % (bw - 24), dy = (i % 3) - 1;
                g.fill(cx, y0 - 3, cx + 1, y0 + 2, 0xFF_2A_2A_30);
                g.fill(cx + 1, y0 + 2 + dy, cx + 2, y0 + bh + 3, 0xFF_2A_2A_30);
            }
        }
    }

    /** Clicks are read on the client tick and reported at a capped rate; the buttons are eaten. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Input {

        private Input() {
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Pre event) {
            Minecraft mc = Minecraft.getInstance();
            // Clearing here keeps clicks made before a struggle from being sent once it starts.
            if (mc.player == null || !struggling()) {
                presses = 0;
                return;
            }
            // Both mouse buttons count.
            while (mc.options.keyAttack.consumeClick()) presses++;
            while (mc.options.keyUse.consumeClick()) presses++;
            // Sent with each count so the server also sees a button held without new clicks.
            boolean holding = mc.options.keyUse.isDown() || mc.options.keyAttack.isDown();
            if (--sendIn <= 0) {
                sendIn = 2; // report every other tick, at most 20 presses at a time
                // Anything beyond 20 is dropped, because presses is zeroed right after the send.
                PointbreakNetwork.sendPull(Math.min(20, presses), holding);
                presses = 0;
            }
        }

        @SubscribeEvent
        public static void onInput(MovementInputUpdateEvent event) {
            // Only the local player's movement is cleared, and only during a struggle.
            if (!struggling() || event.getEntity() != Minecraft.getInstance().player) return;
            net.minecraft.client.player.Input in = event.getInput();
            in.forwardImpulse = 0f;
            in.leftImpulse = 0f;
            in.up = false;
            in.down = false;
            in.left = false;
            in.right = false;
            in.jumping = false;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // Registered above all other layers, so both readouts draw over the rest of the HUD.
            event.registerAboveAll(
                MelmeLixMod.id("pointbreak_hud"), new PointbreakHud());
        }
    }
}
