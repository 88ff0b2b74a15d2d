package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.network.ClashGamePayload;
import com.melmelix.network.ComboKeyPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The beam-clash minigame HUD: a tug-of-war bar between you and your rival,
 * plus the current prompt.
 *
 * <p><b>Mash</b> (phase 0): a single key; every press of it pulls the bar your way.
 * <p><b>Combo</b> (phase 1): a sequence of up to four keys shown as tiles, with
 * pips marking the rival's progress through their own sequence.
 * <p>Phase 2 shows the outcome.
 *
 * <p>Presses are sent to the server; while mashing, the pull is also predicted
 * locally so it shows at once.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ClashHud implements LayeredDraw.Layer {
    /**
     * Side of one key tile and the space between tiles, in GUI pixels; BAR is the half-width of
     * the tug bar, so the bar spans 182 px centred on the screen.
     */
    private static final int SIZE = 20;
    private static final int GAP = 6;
    private static final int BAR = 91;
    /**
     * Minimum wall-clock spacing between sent presses: at 50 ms at most about 20 presses per
     * second reach the server, however fast the key repeats.
     */
    private static final long MIN_GAP_MS = 50;

    private /* synced */ static boolean on;
    private /* synced */ static int phase;
    private /* synced */ static int mashKey;
    private /* synced */ static int keys;
    private /* synced */ static int len;
    private /* synced */ static int index;
    private /* synced */ static int rival;
    private /* synced */ static int left;
    private /* synced */ static int phaseLen = 1;
    /**
     * Pull multiplier from the server; it scales the predicted mash pull and is shown when it
     * differs from 1.
     */
    private static float edge = 1.0F;
    /** Wall-clock time a press was last sent (rate cap). */
    private static long lastSendMs;

    /** Game time of the last payload. */
    private static long recvAt;

    /** Game time the prompt last changed (title pop animation); game time the match opened (entrance). */
    private static long phaseAt;
    private static long openedAt;

    /** Game time of your last press (drives the press pulse). */
    private static long pressAt = -1000;
    /**
     * Start far in the past so no miss shake or landed sink plays before the first event.
     */
    private static long fumbleAt = -1000;
    private static long landedAt = -1000;
    /**
     * Tile index to shake on a miss; -1 means none. Always clamped to 0..3 when set.
     */
    private static int missIndex = -1;
    private static final float MISS_TICKS = 10;

    /** Locked window before input goes live, in ticks as of the last payload.
     *  goAt/goMs record when it opened (game time and wall time); for GRACE_MS
     *  after that a wrong combo key is not sent. */
    private static int gap;
    private static long goAt = -1000;
    private static long goMs;
    private static final long GRACE_MS = 150;

    /** Registers the clash HUD layer on the mod bus. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            // On top of all other layers.
            event.registerAboveAll(MelmeLixMod.id("beam_clash"), new ClashHud());
        }
    }

    /**
     * Applies one server snapshot. An inactive payload only hides the HUD; the rest of the state
     * is left as it was, so the next active payload counts as a fresh opening.
     */
    public static void receive(ClashGamePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level, time reads as 0, so all the tick stamps below are relative to that.
        long now = mc.level == null ? 0 : mc.level.getGameTime();
        if (!payload.active()) {
            on = false;
            return;
        }
        if (!on) openedAt = now;
        // A prompt is fresh on opening, on a phase change, or when a new locked window starts
        // after the previous one has fully run out (not on the outcome phase).
        boolean fresh = !on || payload.phase() != phase
                || (payload.gap() > 0 && gapLeft(now) <= 0 && payload.phase() != 2);
        // Captured before the fields are overwritten: true only while an earlier window was still
        // counting and the go has not yet fired for it.
        boolean inGap = on && gap > 0 && goAt < recvAt;
        // On a miss within the same phase, remember which combo key was being pressed.
        int prevIndex = on && payload.phase() == phase && payload.event() == 3 ? index : 0;
        on = true;
        phase = payload.phase();
        mashKey = payload.mashKey();
        keys = payload.keys();
        len = payload.len();
        index = payload.index();
        rival = payload.rival();
        left = payload.left();
        // Clamped to at least 1 because the timer divides by it.
        phaseLen = Math.max(1, payload.phaseLen());
        edge = payload.edge();
        recvAt = now;

        // If the locked window was still counting down and this payload ends it,
        // open input now.
        gap = Math.max(0, payload.gap());
        // Skipped on a fresh prompt so the go tone does not double with the new-prompt tone.
        if (inGap && gap == 0 && !fresh) go(mc, now);

        // A tone marks a new prompt.
        if (fresh && now - phaseAt > 2) {
            phaseAt = now;
            if (mc.player != null) mc.player.playSound(phase == 1 ? SoundEvents.NOTE_BLOCK_BELL.value() : SoundEvents.NOTE_BLOCK_PLING.value(), 0.7F, phase == 1 ? 1.4F : 1.0F);
        }
        switch (payload.event()) {
            case 1 -> {
                landedAt = now;
                ClashCamera.punch(1.0F, true);
            }
            case 3 -> {
                fumbleAt = now;
                // Clamped to 0..3 to match the at-most-four tiles drawn.
                missIndex = Math.max(0, Math.min(3, prevIndex));
                if (mc.player != null) mc.player.playSound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.8F, 0.6F);
            }
            case 2 -> ClashCamera.punch(1.0F, true);
        }
    }

    /**
     * Opens input: goMs starts the wrong-key grace and phaseAt restarts the title pop.
     */
    private static void go(Minecraft mc, long now) {
        goAt = now;
        goMs = Util.getMillis();
        phaseAt = now;
        if (mc.player != null) mc.player.playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 0.8F, phase == 1 ? 1.8F : 1.5F);
    }

    /** Locked-window ticks still open, smoothly decaying between snapshots. */
    private static float gapLeft(float now) {
        // Example: gap 40 received at tick 100, now 110.5 gives 29.5 ticks left.
        return gap <= 0 ? 0 : Math.max(0, gap - (now - recvAt));
    }

    public static boolean active() {
        return on;
    }

    /** Brief press pulse intensity, so an accepted press still reads on the sprite. */
    public static float pressPulse(float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (!on || mc.level == null) return 0;
        float age = mc.level.getGameTime() - pressAt + partial;
        // Linear fade over 7 ticks: 1 at the press, 0.5 at 3.5 ticks, 0 after.
        return age < 0 || age > 7 ? 0 : 1 - age / 7F;
    }

    private static int keyAt(int i) {
        // Two bits per key, key i at bits 2i..2i+1, so each key is 0..3. Example: keys = 0b11_01
        // gives key0 = 1, key1 = 3.
        return (keys >> (i * 2)) & 3;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            on = false;
            return;
        }
        long now = mc.level.getGameTime();
        // Safety net: drop the overlay once the duel is gone and payloads stop arriving.
        if (on && ClientDuels.duelRival(mc.player) == null && now - recvAt > 20) on = false;
        // The locked window ran out locally before a payload ended it; open it here.
        if (on && gap > 0 && gapLeft(now) <= 0 && goAt < recvAt) go(mc, now);
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // Ignored while any screen is open, so typing in chat never sends presses.
        if (!on || phase == 2 || mc.screen != null || mc.player == null || mc.level == null) return;

        if (event.getAction() != GLFW.GLFW_PRESS) return;
        int k = ClientDuels.comboIndex(event.getKey(), event.getScanCode());
        if (k < 0) return;
        // Only the mash key counts while mashing, and a combo press past the last
        // key is ignored; neither is sent.
        if (phase == 0 && k != mashKey) return;
        if (phase == 1 && index >= len) return;
        // Checked before the rate cap so locked presses do not use up the send slot.
        if (gapLeft(mc.level.getGameTime()) > 0) return; // still locked
        // Right after the go, a wrong combo key is dropped for a short grace; the
        // rate cap keeps a held key from flooding the server.
        if (phase == 1 && Util.getMillis() - goMs < GRACE_MS && k != keyAt(index)) return;
        long ms = Util.getMillis();
        if (ms - lastSendMs < MIN_GAP_MS) return;
        lastSendMs = ms;
        PacketDistributor.sendToServer(new ComboKeyPayload(k));
        // Local prediction only while mashing; combo progress waits for the server.
        if (phase == 0) ClientDuels.predict(mc.player, 0.015000001F * edge);
        pressAt = mc.level.getGameTime();
        // Combo clicks rise in pitch with each key reached; mash clicks get a small random pitch.
        mc.player.playSound(SoundEvents.UI_BUTTON_CLICK.value(), 0.4F, phase == 1 ? 1.2F + 0.15F * index : 1.5F + mc.level.random.nextFloat() * 0.2F);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth();
        int h = g.guiHeight();
        // The brief camera flash, the impact in the clash itself.
        float flash = ClashCamera.flashAlpha(partial);
        if (flash > 0.01F) {
            // Alpha comes from the flash level over white; 0.5 gives alpha 127.
            g.fill(0, 0, w, h, ((int) (flash * 255) << 24) | 0x00FFFFFF);
        }
        if (!on || mc.options.hideGui) return;
        Font font = mc.font;
        float now = mc.level.getGameTime() + partial;
        long tick = mc.level.getGameTime();
        // Eased entrance: slides up 10px over the first five ticks of the match.
        float in = Mth.clamp((tick - openedAt + partial) / 5F, 0, 1);
        int drop = Math.round((1F - in) * 10);
        int cx = w / 2;
        int my = h - 70 + drop;

        // The tug bar: your colour from the left up to the orb, the rival's from
        // the orb to the right.
        float mine = ClientDuels.clashProgress(mc.player, partial);
        // Progress -1..1 maps to the bar's ends; 0.5 puts the orb 45 px right of centre.
        int orbX = cx + Math.round(Mth.clamp(mine, -1, 1) * BAR);
        g.fill(cx - BAR - 1, my - 1, cx + BAR + 1, my + 7, 0xFF000000);
        g.fill(cx - BAR, my, orbX, my + 6, 0xFF2F8CFF);
        g.fill(cx - BAR, my, orbX, my + 2, 0xFF8CC8FF);
        g.fill(orbX, my, cx + BAR, my + 6, 0xFFD8402C);
        g.fill(orbX, my, cx + BAR, my + 2, 0xFFFF9A7A);
        g.fill(cx, my - 2, cx + 1, my + 8, 0x90FFFFFF); // center line
        // Pulsing contest point at the front where the beams meet.
        int glow = 3 + Math.round(1.5F + 1.5F * Mth.sin(now * 0.8F));
        g.fill(orbX - glow - 1, my + 3 - glow - 1, orbX + glow + 2, my + 3 + glow + 2, 0x60FFFFFF);
        g.fill(orbX - 3, my, orbX + 4, my + 7, 0xFFFFFFFF);

        // Your label on the left, the rival's name (clipped to 16 chars) on the right.
        Component you = Component.translatable("hud.melmelix.clash.you").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
        g.drawString(font, you, cx - BAR, my - 10, 0xFFFFFFFF, true);
        Entity rivalE = ClientDuels.duelRival(mc.player);
        if (rivalE != null) {
            String name = rivalE.getName().getString();
            if (name.length() > 16) name = name.substring(0, 16);
            g.drawString(font, name, cx + BAR - font.width(name), my - 10, 0xFFFF8A70, true);
        }
        // The edge multiplier, shown only when it differs from 1: green above 1,
        // red below.
        if (Math.abs(edge - 1) > 0.01F && phase != 2) {
            Component e = Component.translatable("hud.melmelix.clash.edge", String.format("%.2f", edge)).withStyle(edge > 1 ? ChatFormatting.GREEN : ChatFormatting.RED);
            g.drawString(font, e, cx - font.width(e) / 2, my + 10, 0xFFFFFFFF, true);
        }

        int ky = my - 48;
        float since = tick - recvAt + partial;
        // Fraction of the phase still open, counting down locally between snapshots. Example: left
        // 60, 15 ticks since, phaseLen 90 gives 0.5.
        float timer = Mth.clamp((left - since) / phaseLen, 0, 1);

        if (phase == 2) {
            // Outcome reads by who holds the bar: at or past centre counts as your push.
            Component title = Component.translatable(mine >= 0 ? "hud.melmelix.clash.push" : "hud.melmelix.clash.pushed").withStyle(mine >= 0 ? ChatFormatting.GOLD : ChatFormatting.RED, ChatFormatting.BOLD);
            g.drawString(font, title, cx - font.width(title) / 2, my - 22, 0xFFFFFFFF, true);
            return;
        }

        // While the locked window is open, show a countdown instead of the prompt.
        float ready = gapLeft(now);
        Component title = Component.translatable(phase == 0 ? "hud.melmelix.clash.mash" : "hud.melmelix.clash.combo").withStyle(ready > 0 ? ChatFormatting.GRAY : ChatFormatting.GOLD, ChatFormatting.BOLD);
        if (ready > 0) {
            Component get = Component.translatable("hud.melmelix.clash.ready").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD);
            g.drawString(font, get, cx - font.width(get) / 2, ky - 26, 0xFFFFFFFF, true);
            g.drawString(font, title, cx - font.width(title) / 2, ky - 13, 0xFFFFFFFF, true);
            // Ticks shown as seconds at 20 ticks per second: 30 ticks shows "1.5".
            String count = String.format("%.1f", ready / 20F);
            g.drawString(font, count, cx - font.width(count) / 2, ky + 4, 0xFFAAAAAA, true);
            return;
        }

        // Prompt title, scaling in on each new prompt.
        float pop = Mth.clamp((tick - phaseAt + partial) / 4F, 0, 1);
        g.pose().pushPose();
        // Title starts at 1.5x and settles to 1x over 4 ticks.
        float s = 1F + 0.5F * (1F - pop);
        g.pose().translate(cx, ky - 9, 0);
        g.pose().scale(s, s, 1F);
        g.drawString(font, title, -font.width(title) / 2, -4, 0xFFFFFFFF, true);
        g.pose().popPose();

        if (phase == 0) {
            // One big key: pressed-down on impact, blinking while live.
            float pulse = pressPulse(partial);
            int x = cx - SIZE / 2;
            int y = ky + (pulse > 0.6F ? 1 : 0);
            boolean blink = (int) (now / 3F) % 2 == 0;
            ComboHud.tile(g, font, x, y, mashKey, pulse > 0.6F ? 1 : 0, true, blink);
            // Timer strip, draining as the window closes.
            timerBar(g, cx, ky + SIZE + 4, 60, timer);
            return;
        }

        // Combo phase: a row of tiles; the current one is raised and blinks, done
        // ones sink, a missed one shakes.
        float missAge = tick - fumbleAt + partial;
        boolean missed = missAge < MISS_TICKS && missIndex >= 0;
        boolean landed = tick - landedAt + partial < 8;
        // Tile count clamped to 1..4, so a zero or oversized len still draws a sane row.
        int n = Math.max(1, Math.min(4, len));
        int total = n * SIZE + (n - 1) * GAP;
        int x0 = cx - total / 2;
        for (int i = 0; i < n; i++) {
            int x = x0 + i * (SIZE + GAP);
            // A landed sequence shows every tile as done for 8 ticks.
            boolean hit = i < index || landed;
            boolean miss = missed && i == missIndex;
            boolean next = !landed && !miss && i == index;
            // Shake decays to 0 over MISS_TICKS, peaking at about 2.5 px.
            int shake = miss ? Math.round(Mth.sin(missAge * 2.6F) * 2.5F * (1 - missAge / MISS_TICKS)) : 0;
            int y = ky + (hit ? 1 : next ? -2 : 0);
            ComboHud.tile(g, font, x + shake, y, keyAt(i), hit ? 1 : miss ? 2 : 0, next, next && (int) (now / 4F) % 2 == 0);
            // Pips under the tiles light up as the rival gets through their sequence.
            int px = x + SIZE / 2 - 2;
            int py = ky + SIZE + 4;
            g.fill(px - 1, py - 1, px + 5, py + 5, 0xFF000000);
            g.fill(px, py, px + 4, py + 4, i < rival ? 0xFFD03030 : 0xFF3A3A3A);
        }
        // Timer runs under the whole sequence so the row reads as one unit.
        timerBar(g, cx, ky + SIZE + 11, total, timer);

    }

    private static void timerBar(GuiGraphics g, int cx, int y, int width, float k) {
        int half = width / 2;
        g.fill(cx - half - 1, y - 1, cx + half + 1, y + 2, 0xC0000000);
        // Fill stays centred and shrinks toward the middle; it turns red at or below 35% left.
        int fillW = Math.round(width * k);
        int color = k > 0.35F ? 0xFFF2B531 : 0xFFE04030;
        g.fill(cx - fillW / 2, y, cx - fillW / 2 + fillW, y + 1, color);
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        on = false;
    }
}
