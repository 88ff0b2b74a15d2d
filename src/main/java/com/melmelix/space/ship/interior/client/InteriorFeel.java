package com.melmelix.space.ship.interior.client;

import com.melmelix.space.ship.interior.InteriorNetwork;
import com.melmelix.space.ship.interior.InteriorSounds;
import com.melmelix.space.ship.interior.ShipStations;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class InteriorFeel {

    /** Share of the bank applied as camera roll. */
    private static final float LEAN = 0.10f;
    /** Max buffet amplitude at a full hit, degrees. */
    private static final float SHAKE_DEG = 2.4f;

    // HUD plate size in gui pixels.
    private static final int PLATE_W = 172;
    private static final int PLATE_H = 22;

    private static float bank, bankO;   // degrees; from yaw rate
    private static float bankWant;
    private static float shake, shakeO; // 0..1 buffet strength
    private static float speed;         // smoothed 0..1 speed level
    private static float burn;          // smoothed 0..1 burn level
    private static float alarm, alarmO; // 0..1 red-alert blend
    private static float plate, plateO; // 0..1 hud plate presence

    private static long viewAt;
    private static int clock;

    private static Loop hum, klaxon;
    private static int humAt = -1000, klaxonAt = -1000;

    private InteriorFeel() {}

    /** Whether the client is currently in a ship interior level. */
    private static boolean here() { return InteriorSkyEffects.here(Minecraft.getInstance().level); }

    /** Partial-tick camera bank — read on the render path. */
    static float bank(float partial) { return Mth.lerp(partial, bankO, bank); }

    /** Derives the bank target from the yaw change between two view snapshots. */
    static void view(InteriorNetwork.View prev, InteriorNetwork.View v) {
        long now = Util.getMillis();
        // Only consecutive snapshots of the same non-aircraft kind give a bank.
        boolean ff = prev != null && v != null && prev.kind() != 2
                && v.kind() == prev.kind();
        if (ff) {
            // Elapsed time is turned into ticks (50 ms each) and clamped to 1..6, so a burst or
            // long gap between snapshots can't inflate or zero the turn rate.
            float dt = Mth.clamp((now - viewAt) / 50f, 1f, 6f);
            // Wrapping keeps the yaw change within -180..180, so crossing the 180/-180 seam counts
            // as a small turn rather than a near-full one.
            float dyaw = Mth.wrapDegrees(v.yaw() - prev.yaw());
            float turn = dyaw / dt;                          // deg / tick
            // With flag 16 set, the snapshot still resets timing but gives no bank.
            if (v.flag(16)) turn = 0;
            // Yaw rate -> bank target, capped at 25 degrees either way.
            bankWant = Mth.clamp(-turn * 5f, -25f, 25f);
        } else {
            bankWant = 0f;
        }
        // Stored even when no bank was derived, so the next pair measures from this snapshot.
        viewAt = now;
    }

    /** A hit on the ship: camera shake and a hull clunk. */
    static void alert(InteriorNetwork.Alert info) {
        if (!here()) return;
        float k = Mth.clamp(info.strength(), 0f, 1f);
        // A shield deflection shakes less and clunks at a higher pitch.
        shake = Math.max(shake, info.shield() ? k * 0.6f : k);
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(
                InteriorSounds.HULL_HIT.get(), info.shield() ? 1.35f : 0.9f + 0.2f * (1f - k),
                0.35f + 0.65f * k));
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post ev) {
        Minecraft mc = Minecraft.getInstance();
        bankO = bank;
        shakeO = shake;
        alarmO = alarm;
        plateO = plate;
        // Old values are copied before the pause check so a paused frame interpolates to a still
        // image rather than jumping.
        if (mc.isPaused()) return;
        clock++;

        InteriorNetwork.View v = here() ? InteriorSkyEffects.latest() : null;
        // A view older than 1.5 s, or of kind 2, counts as lost, which releases the bank, sound
        // and HUD levels.
        boolean live = v != null && v.kind() != 2 && Util.getMillis() - viewAt < 1500;
        if (!live) bankWant = 0f;
        // Each tick closes 20% of the gap to the target; the snap to zero keeps it from creeping
        // forever.
        bank += (bankWant - bank) * 0.20f;
        if (Math.abs(bank) < 0.01f) bank = 0f;
        // Shake decays by 12% per tick and snaps to zero below 0.01.
        shake = shake < 0.01f ? 0f : shake * 0.88f;

        boolean engines = live && v.flag(8);
        boolean acc = live && v.kind() == 0;
        // Speed is normalised against 9 for kind 0 and 2.4 otherwise, capped at 1.
        float level = live ? (float) Math.min(1.0, v.speed() / (acc ? 9.0 : 2.4)) : 0f;
        speed += (level - speed) * 0.10f;
        burn += ((live && v.flag(4) ? 1f : 0f) - burn) * 0.12f;

        boolean red = live && v.flag(1);
        // Alert rises faster than it falls: about 13 ticks to full, 20 to clear.
        alarm += (red ? 0.08f : -0.05f);
        alarm = Mth.clamp(alarm, 0f, 1f);
        // The plate shows unless flag 16 is set, and always during red alert.
        boolean plated = live && (!v.flag(16) || red);
        plate += (plated ? 0.10f : -0.07f);
        plate = Mth.clamp(plate, 0f, 1f);

        sounds(mc, engines, red);
    }

    private static void sounds(Minecraft mc, boolean engines, boolean red) {
        SoundManager sm = mc.getSoundManager();
        boolean here = here();
        // Engine hum, only while powered.
        float want = here && engines ? 0.16f + 0.30f * speed + 0.12f * burn : 0f;
        if (hum != null) {
            hum.want = want;
            hum.wantPitch = 0.9f + 0.16f * speed + 0.06f * burn;
            // Dropped once it stops itself, so the start check below can make a fresh one.
            if (hum.isStopped()) hum = null;
        }
        // A new loop starts when none exists, or when the old one has gone silent for over 60
        // ticks; the 20-tick gap stops restarts every tick if play keeps failing.
        if (want > 0f && (hum == null || (clock - humAt > 60 && !sm.isActive(hum)))
                && clock - humAt > 20) {
            hum = new Loop(InteriorSounds.HUM.get(), SoundSource.AMBIENT);
            hum.want = want;
            humAt = clock;
            sm.play(hum);
        }
        float kw = here && red ? 0.32f : 0f;
        if (klaxon != null) {
            klaxon.want = kw;
            if (klaxon.isStopped()) klaxon = null;
        }
        if (kw > 0f && (klaxon == null || (clock - klaxonAt > 60 && !sm.isActive(klaxon)))
                && clock - klaxonAt > 20) {
            klaxon = new Loop(InteriorSounds.KLAXON.get(), SoundSource.AMBIENT);
            klaxon.want = kw;
            klaxonAt = clock;
            sm.play(klaxon);
        }
    }

    /** Loop whose volume eases to a want instead of clicking off. */
    private static final class Loop extends AbstractTickableSoundInstance {
        float want;
        float wantPitch = 1f;
        private int quiet;

        Loop(SoundEvent event, SoundSource source) {
            super(event, source, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            // Starts near silence and eases up in tick(), avoiding a click at start.
            this.volume = 0.01f;
        }

        @Override
        public void tick() {
            volume += (want - volume) * 0.15f;
            pitch += (wantPitch - pitch) * 0.10f;
            // Counts ticks at near-zero volume with no demand; past 10 the loop stops itself.
            quiet = want <= 0f && volume < 0.01f ? quiet + 1 : 0;
            if (quiet > 10) stop();
            // Volume never reaches 0, so the loop keeps going until it stops itself.
            volume = Math.max(0.005f, volume);
        }
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles ev) {
        if (!here()) return;
        // The screen-effect slider scales the roll; at zero every camera effect is off.
        float fx = Minecraft.getInstance().options.screenEffectScale().get().floatValue();
        if (fx <= 0f) return;
        float pt = (float) ev.getPartialTick();
        float roll = bank(pt) * LEAN;
        float b = Mth.lerp(pt, shakeO, shake);
        if (b > 0.001f) {
            // Layered out-of-phase sines: buffet, not a spring. Smoothstepped so a graze
            // barely registers and only a real hit throws the seat around.
            float t = (clock + pt) * 1.9f;
            // Smoothstep on strength: 0.3 gives about 0.22 of SHAKE_DEG, 1 gives all of it.
            float amp = b * b * (3f - 2f * b) * SHAKE_DEG;
            roll += Mth.sin(t * 1.31f + 0.7f) * amp;
            ev.setPitch(ev.getPitch() + Mth.sin(t * 1.77f) * Mth.cos(t * 0.63f) * amp * 0.6f);
            ev.setYaw(ev.getYaw() + Mth.sin(t * 1.13f + 2.1f) * amp * 0.45f);
        }
        // The slider scales only the roll; pitch and yaw shake above ignore it.
        if (roll != 0f) ev.setRoll(ev.getRoll() + roll * fx);
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Pre ev) {
        Minecraft mc = Minecraft.getInstance();
        if (!here() || mc.options.hideGui) return;
        float pt = ev.getPartialTick().getGameTimeDeltaPartialTick(false);
        GuiGraphics g = ev.getGuiGraphics();
        int gw = g.guiWidth(), gh = g.guiHeight();

        // Red-alert wash pulsing at the top and bottom edges.
        float a = Mth.lerp(pt, alarmO, alarm);
        if (a > 0.01f) {
            float beat = 0.5f + 0.5f * Mth.sin((clock + pt) * Mth.TWO_PI / 25f);
            // Alpha pulses between about 38a and 84a with a 25-tick beat.
            int aa = (int) (a * (38f + 46f * beat * beat));
            int band = Math.max(18, gh / 7);
            // The end colour has alpha zero, so each band fades toward the screen middle.
            g.fillGradient(0, 0, gw, band, aa << 24 | 0xD0201A, 0xD0201A & 0x00FFFFFF);
            g.fillGradient(0, gh - band, gw, gh, 0xD0201A & 0x00FFFFFF, aa << 24 | 0xD0201A);
        }

        // HUD plate: hull and shield bars, speed, and a status line below.
        float show = Mth.lerp(pt, plateO, plate);
        InteriorNetwork.View v = InteriorSkyEffects.latest();
        // Kind 2 views never get a plate, matching the tick logic that treats them as not live.
        if (show <= 0.02f || v == null || v.kind() == 2) return;
        show = show * show * (3f - 2f * show);
        int aa2 = (int) (show * 255f);
        // The plate strength is smoothstepped first, and below alpha 12 nothing is drawn.
        if (aa2 < 12) return; // too faint to be worth drawing
        int px = (gw - PLATE_W) / 2;                 // centred at the top of the screen
        int py = 4 - (int) ((1f - show) * 10f);       // slides in from above
        Font font = mc.font;
        g.fill(px, py, px + PLATE_W, py + PLATE_H, (int) (show * 150f) << 24 | 0xA1118);
        g.fill(px, py, px + PLATE_W, py + 1, aa2 << 24 | (a > 0.3f ? 0xE0503C : 0x3FC8D8));

        bar(g, font, px + 6, py + 5, "gui.melmelix.ship_interior.hull", v.hull(),
                v.hull() < 0.35f ? 0xE0503C : v.hull() < 0.65f ? 0xF0B040 : 0x6FE08C, aa2);
        // A negative shield value means no shield, so its bar is skipped.
        if (v.shield() >= 0f) {
            bar(g, font, px + 62, py + 5, "gui.melmelix.ship_interior.shield", v.shield(),
                    0x5FD8FF, aa2);
        }
        Component spd = Component.translatable("gui.melmelix.ship_interior.speed",
                String.format(Locale.ROOT, "%.1f", v.speed() * 20.0));
        // Speed value right-aligned, its label above it.
        g.drawString(font, spd, px + PLATE_W - 6 - font.width(spd), py + 12, aa2 << 24 | 0xDDEEF6, false);
        g.drawString(font, Component.translatable("gui.melmelix.ship_interior.speed_label"),
                px + 118, py + 3, aa2 << 24 | 0x8FB0C8, false);

        Component line = line(v);
        if (line != null) {
            int tw = font.width(line);
            int lx = (gw - tw) / 2;
            int ly = py + PLATE_H + 2;
            g.fill(lx - 5, ly - 2, lx + tw + 5, ly + 10, (int) (show * 150f) << 24 | 0xA1118);
            g.drawString(font, line, lx, ly, aa2 << 24 | (v.flag(1) ? 0xFF7A60 : 0x9FC4D4), false);
        }
    }

    /** The status line under the plate: bay faults first, rotating every 40 ticks, then
     *  hull critical, then combat, otherwise none. */
    private static Component line(InteriorNetwork.View v) {
        int faults = v.faults();
        if (faults != 0) {
            var bays = ShipStations.Bay.values();
            // Cycles through the set fault bits, showing a new one every 40 ticks.
            int pick = (clock / 40) % Integer.bitCount(faults);
            for (var b : bays) {
                // Each bay's bit is its ordinal, so only bays with their bit set are counted down.
                if ((faults & (1 << b.ordinal())) == 0) continue;
                if (pick-- == 0) return Component.translatable(
                        "gui.melmelix.ship_interior.bay_out", Component.translatable(b.langKey()));
            }
        }
        if (v.flag(1)) return Component.translatable("gui.melmelix.ship_interior.hull_critical");
        return v.flag(2) ? Component.translatable("gui.melmelix.ship_interior.combat") : null;
    }

    private static void bar(GuiGraphics g, Font font, int x, int y, String key, float value, int rgb, int ea) {
        // Label above a thin 50px bar.
        Component lab = Component.translatable(key);
        g.drawString(font, lab, x, y - 2, ea << 24 | 0x8FB0C8, false);
        int bx = x, by = y + 8, bw = 50;
        // The track is drawn at three fifths of the plate alpha.
        g.fill(bx, by, bx + bw, by + 4, ea * 3 / 5 << 24 | 0x1A2630);
        // The fill sits one pixel inside the 50px track, so a full value fills 48 pixels.
        int fill = Math.round(Mth.clamp(value, 0f, 1f) * (bw - 2));
        if (fill > 0) g.fill(bx + 1, by + 1, bx + 1 + fill, by + 3, ea << 24 | rgb);
    }
}
