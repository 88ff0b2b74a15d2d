/*
 * Runs the client side of the finale's quick-time event: it keeps the last QTE state, counts
 * player input while struggling, sends presses back, and draws the full-screen overlay. FinaleNet
 * passes each message to accept, which stamps its arrival time. The overlay stays live only while
 * messages keep arriving within 1.5 seconds of each other. The key and mouse handlers add to
 * static counters, which onTick drains into at most one Mash packet per tick. Render reads the
 * same static fields: mode 1 shows the mash prompt and meter bar, and mode 2 shows a darker drag
 * scene without a prompt.
 */
package com.melmelix.flashback.hellfire.finale.client;

import com.melmelix.flashback.hellfire.finale.FinaleNet;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class FinaleHud implements LayeredDraw.Layer {

    /**
     * Last received mode: 0 means no overlay, 1 struggling, 2 drag.
     */
    private static int mode;
    private static float meter;
    private static float air;
    /**
     * Eased copy of meter used by the bar, so the bar glides rather than jumps.
     */
    private static float shownMeter;
    /**
     * Wall-clock milliseconds of the last accepted message, used by the 1.5 s liveness check.
     */
    private static long at;
    /**
     * Presses not yet sent to the server.
     */
    private static int presses;
    /**
     * Number of keys and buttons currently down.
     */
    private static int held;
    /**
     * Ticks of press feedback left; each press sets it to 4.
     */
    private static int punch;
    /**
     * Ticks since the last trickle press from a held input.
     */
    private static int holdTick;

    static void accept(FinaleNet.Qte m) {
        // On entering a new nonzero mode the bar snaps to the received meter and unsent presses
        // are dropped; repeat messages in the same mode only move the target, so shownMeter keeps
        // easing.
        if (m.mode() != 0 && mode != m.mode()) {
            shownMeter = m.meter();
            presses = 0;
        }
        mode = m.mode();
        meter = m.meter();
        air = m.air();
        at = System.currentTimeMillis();
    }

    private static boolean active() {
        // e.g. a message stamped at 10 000 ms keeps the overlay live until 11 499 ms, so it
        // expires by itself when messages stop.
        return mode != 0 && System.currentTimeMillis() - at < 1500;
    }

    private static boolean struggling() {
        return mode == 1 && active();
    }

    /** The current mode only while a finale overlay is live, otherwise 0. */
    static int lensMode() {
        return active() ? mode : 0;
    }

    /** Clamped air level. */
    static float lensAir() {
        return Mth.clamp(air, 0f, 1f);
    }

    /** Clamped meter. */
    static float lensMeter() {
        return Mth.clamp(meter, 0f, 1f);
    }

    /** Punch pulse, 1 down to 0 over 4 ticks. */
    static float lensPunch() {
        // punch counts down once per tick in onTick, so this yields 1, 0.75, 0.5, 0.25, 0.
        return punch / 4f;
    }

    /** Deterministic per-index noise (golden-ratio hash) - the same mote every frame. */
    private static float mote(int i, int salt) {
        int h = i * 0x9e3779b9 + salt * 0x85ebca6b;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        // Keeps the low 16 bits, giving a value in 0..1 that is fixed for each index and salt
        // pair.
        return (h & 0xffff) / 65535f;
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        // Input counts only while struggling with no screen open, so typing in chat or a menu
        // feeds nothing.
        if (!struggling() || Minecraft.getInstance().screen != null) return;
        int k = event.getKey();
        // keep ESC and the function keys out of the press count
        if (k == 256 || (k >= 290 && k <= 314)) return;
        // Action 1 is a press and 0 a release; repeat events (2) are ignored, so a held key adds
        // presses only through the trickle in onTick.
        if (event.getAction() == 1) {
            presses++;
            punch = 4;
            // held is shared by keyboard and mouse handlers; releases floor it at zero.
            held++;
        } else if (event.getAction() == 0) held = Math.max(0, held - 1);
    }

    @SubscribeEvent
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        if (!struggling() || Minecraft.getInstance().screen != null) return;
        if (event.getAction() == 1) {
            presses++;
            punch = 4;
            held++;
        } else if (event.getAction() == 0) held = Math.max(0, held - 1);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        // Expiry clears the input state so stale presses are never sent when the next QTE starts.
        if (!active()) {
            mode = 0;
            held = 0;
            presses = 0;
            return;
        }
        if (punch > 0) punch--;
        // Closes 35% of the remaining gap each tick: with meter 1 and shown 0 it goes 0.35,
        // 0.5775, then about 0.725.
        shownMeter += (meter - shownMeter) * 0.35f;
        // Outside mode 1 input is discarded each tick, while the easing and punch countdown above
        // still run.
        if (mode != 1) {
            held = 0;
            presses = 0;
            return;
        }

        // a held key feeds the meter at a steady trickle
        if (held > 0 && ++holdTick >= 5) {
            holdTick = 0;
            presses++;
        }

        // batch feeds: at most one packet a tick
        if (presses > 0 && Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new FinaleNet.Mash(presses), new CustomPacketPayload[0]);
            presses = 0;
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing mode stops the overlay at once rather than after the 1.5 s window; onTick then
        // resets the counters.
        mode = 0;
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Seconds, wrapping every 100 s so floats keep precision for the sine animations.
        float time = (System.currentTimeMillis() % 100000) / 1000f;

        // ---------------------------------------------------------------
        // the SEA: darkness rises with the lack of air and PULSES with it
        // ---------------------------------------------------------------
        float drown = Mth.clamp(1f - air, 0f, 1f);
        boolean drag = mode == 2;
        // In drag mode the meter sets how deep the scene is; otherwise depth is fixed at 1.
        float deep = drag ? Mth.clamp(meter, 0f, 1f) : 1f;
        // a heartbeat whose tempo climbs as air runs out
        float rate = air > 0.5f ? 5.2f : air > 0.25f ? 7.9f : 12.6f;
        // Raising the clipped sine to the sixth power turns it into short spikes, one per beat.
        float beatK = (float) Math.pow(Math.max(0f, Mth.sin(time * rate)), 6.0);
        float dark = drag
                ? 0.10f + 0.34f * deep + 0.10f * Mth.sin(time * 17f) * deep
                : 0.12f + 0.24f * drown + 0.08f * beatK - 0.12f * (punch / 4f);
        // e.g. air 0, a beat peak and no punch give dark 0.44 and alpha 112; alpha is capped at
        // 150 so the world stays visible.
        g.fill(0, 0, w, h, (Mth.clamp((int) (dark * 255), 0, 150) << 24) | 0x020d0e);
        // motes: slow downward drift while calm, fast upward streaks while dragged
        int motes = drag ? 46 : 26;
        for (int i = 0; i < motes; i++) {
            float sp = drag ? 1.6f + 2.2f * mote(i, 3) : 0.03f + 0.05f * mote(i, 3);
            // Each mote's vertical fraction wraps into 0..1; the next line corrects the negative
            // remainder Java's % returns when motes move upward.
            float fy = (mote(i, 1) + time * sp * (drag ? -1f : 1f)) % 1f;
            fy = fy < 0 ? fy + 1f : fy;
            float fx = mote(i, 2) + 0.012f * Mth.sin(time * (0.8f + mote(i, 4)) + i);
            int px = (int) (fx * w);
            int py = (int) (fy * h);
            // long streaks while dragged
            int len = drag ? 6 + (int) (18f * mote(i, 5)) : 1 + (i & 1);
            int size = drag ? 1 + (i & 1) : 1 + (i % 3 == 0 ? 1 : 0);
            int a = drag ? 70 + (int) (90f * mote(i, 6)) : 40 + (int) (50f * mote(i, 6));
            // pale teal while dragged, dim green otherwise
            g.fill(px, py, px + size, py + len, (a << 24) | (drag ? 0xa8d8d0 : 0x6e8a78));
        }
        // concentric dark bands close in from the edges
        int bands = drag ? 9 : 7;
        for (int i = 0; i < bands; i++) {
            // Outer bands are darkest: k falls from 1 at the edge to 1/bands inward, and is
            // squared in the alpha.
            float k = (float) (bands - i) / bands;
            int a = Mth.clamp((int) (k * k * (60f + 150f * drown + (drag ? 110f * deep : 0f))), 0, 230);
            // Less air pulls the bands toward the edges: full air spaces them 20 pixels apart, no
            // air 6.
            int inset = (int) (i * (6f + 14f * (1f - drown)));
            int col = (a << 24) | 0x31418;
            g.fill(0, inset, w, inset + 8, col);
            g.fill(0, h - inset - 8, w, h - inset, col);
            g.fill(inset, 0, inset + 8, h, col);
            g.fill(w - inset - 8, 0, w - inset, h, col);
        }
        // the drag has no prompt or meter bar
        if (drag) return;

        int cx = w / 2;
        int cy = h * 5 / 8;

        // a pulsing key plate that shrinks on every press
        float beat = punch > 0 ? 0.86f : 1.0f + 0.08f * Mth.sin(time * 9f);
        // The plate shows the key bound to jump, though onKey counts any key except those filtered
        // out, and any mouse button.
        String key = mc.options.keyJump.getTranslatedKeyMessage().getString().toUpperCase(Locale.ROOT);
        int kw = Math.max(46, font.width(key) + 22);
        int kh = 24;
        g.pose().pushPose();
        g.pose().translate(cx, cy - 34, 0);
        g.pose().scale(beat, beat, 1f);
        g.fill(-kw / 2 - 2, -kh / 2 - 2, kw / 2 + 2, kh / 2 + 4, 0xFF0a0a0c);
        g.fill(-kw / 2, -kh / 2, kw / 2, kh / 2, punch > 0 ? 0xFFffe9a0 : 0xFFe8e4dc);
        g.fill(-kw / 2, kh / 2 - 3, kw / 2, kh / 2, 0xFFaaa498);
        g.drawString(font, key, -font.width(key) / 2, -4, 0xFF16161a, false);
        g.pose().popPose();

        // MASH, flashing between two colours
        Component mash = Component.translatable("message.melmelix.hellfire.fin.qte.mash");
        g.pose().pushPose();
        g.pose().translate(cx, cy - 8, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.drawString(font, mash, -font.width(mash) / 2, 0,
                (int) (time * 6f) % 2 == 0 ? 0xFFfff2c0 : 0xFFff9a30, true);
        g.pose().popPose();

        // hint line and the meter bar
        Component any = Component.translatable("message.melmelix.hellfire.fin.qte.any");
        g.drawString(font, any, cx - font.width(any) / 2, cy + 30, 0xFFb8c8c8, true);

        int mw = Math.min(220, w - 60);
        int mh = 10;
        int mx = cx - mw / 2;
        int my = cy + 12;
        g.fill(mx - 2, my - 2, mx + mw + 2, my + mh + 2, 0xFF050608);
        g.fill(mx, my, mx + mw, my + mh, 0xFF1a2a2e);
        // e.g. mw 220 and shownMeter 0.5 give fill 110, drawn as 2-pixel strips whose green rises
        // from 110 to 170 by that point.
        int fill = (int) (mw * Mth.clamp(shownMeter, 0f, 1f));
        for (int x = 0; x < fill; x += 2) {
            float f = (float) x / mw;
            int r = 255;
            int gr = (int) (110 + 120 * f);
            int b = (int) (30 + 60 * f * f);
            g.fill(mx + x, my, mx + Math.min(fill, x + 2), my + mh, 0xFF000000 | (r << 16) | (gr << 8) | b);
        }
        g.fill(mx, my, mx + fill, my + 2, 0x60FFFFFF);
        // Three dark ticks mark the quarters, at 55, 110 and 165 pixels on a 220-wide bar.
        for (int i = 1; i < 4; i++) g.fill(mx + mw * i / 4, my, mx + mw * i / 4 + 1, my + mh, 0x80000000);
    }

}
