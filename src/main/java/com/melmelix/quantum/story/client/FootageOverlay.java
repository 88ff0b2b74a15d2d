package com.melmelix.quantum.story.client;

import com.melmelix.quantum.story.StoryState;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

/**
 * The found-footage overlay: a flickering film look with grain, edge shading, scratches and
 * scanlines, a caption stamped with a running timecode and a blinking record marker, and a
 * subtitle that fades in. A reel sound repeats while it is on.
 */
public final class FootageOverlay implements net.minecraft.client.gui.LayeredDraw.Layer {

    /**
     * One shared generator for grain, flicker, dirt and scratches; none of it needs to repeat
     * between frames.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Starts at -1 so the first tick always reads the story state, whatever serial it holds.
     */
    private static int seen = -1;

    /** When this clip went on, so the picture breathes from the first instant. */
    private static int onAt;

    /** When the current subtitle line came, so it fades in rather than pops. */
    private static int subAt;

    /**
     * Kept apart from the story's own subtitle so a change of line can be noticed and timed.
     */
    private static String lastSub = "";

    static void reset() {
        lastSub = "";
    }

    /**
     * Work happens only when the footage serial moves, so an unchanged state costs one comparison
     * per tick.
     */
    static void tick(net.minecraft.client.Minecraft mc) {
        if (StoryState.footageSerial != seen) {
            seen = StoryState.footageSerial;
            // The start is taken only while unset, so a repeated "on" keeps the clip's timecode
            // and breathing running instead of restarting.
            if (StoryState.footage && onAt <= 0) onAt = StoryClient.ticks;
            if (!StoryState.footage) onAt = 0;
            if (!StoryState.footageSub.equals(lastSub)) {
                lastSub = StoryState.footageSub;
                subAt = StoryClient.ticks;
            }
        }
        // Fires on the tick after the clip starts and every 60 ticks after, so the reel loops
        // every three seconds at 20 ticks a second.
        if (StoryState.footage && (StoryClient.ticks - onAt) % 60 == 1) {
            mc.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                    com.melmelix.quantum.story.StoryRegistry.FOOTAGE_REEL.get(), 1f, 0.35f));
        }
    }

    @Override
    public void render(GuiGraphics g, net.minecraft.client.DeltaTracker delta) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (!StoryState.footage || mc.player == null) return;
        boolean low = com.melmelix.client.LowPerf.on();

        int w = g.guiWidth();
        int h = g.guiHeight();
        // Ticks since the clip began; every animation and the timecode count from here.
        int t = StoryClient.ticks - onAt;
        net.minecraft.client.gui.Font font = mc.font;

        // A faint white wash that breathes over time.
        float breathe = 0.5f + 0.5f * Mth.sin(t * 0.37f) * Mth.sin(t * 0.11f);
        // The breathe value runs 0..1, so the wash alpha runs 0..14 out of 255, never more than a
        // light tint.
        g.fill(0, 0, w, h, (Math.round(breathe * 14) << 24) | 0x00FFFFFF);

        // Occasional dark flicker.
        if (RANDOM.nextFloat() < 0.04f) g.fill(0, 0, w, h, 0x22000000);

        // Darkened bands at both edges.
        for (int i = 0; i < 6; i++) {
            int a = 42 - i * 4;
            int inset = i * Math.max(4, w / 60);
            // Each band inner to the last is 4 alpha lighter, from 42 at the edge down to 22.
            g.fill(inset, 0, inset + Math.max(4, w / 60), h, a << 24);
            g.fill(w - inset - Math.max(4, w / 60), 0, w - inset, h, a << 24);
        }

        // Static.
        int grains = low ? 140 : 320;
        for (int i = 0; i < grains; i++) {
            int x = RANDOM.nextInt(w), y = RANDOM.nextInt(h);
            int v = RANDOM.nextBoolean() ? 0xFFFFFF : 0x000000;
            g.fill(x, y, x + 1, y + 1, ((48 + RANDOM.nextInt(64)) << 24) | v);
        }
        // A speck of dirt.
        if (RANDOM.nextFloat() < 0.35f) {
            int x = RANDOM.nextInt(w), y = RANDOM.nextInt(h);
            int s = 1 + RANDOM.nextInt(3);
            g.fill(x, y, x + s, y + s, 0xB0101010);
        }
        // A scratch or two down the film, not across it.
        if (!low) for (int i = 0; i < 2; i++) {
            if (RANDOM.nextFloat() < 0.6f) {
                // floorMod keeps the wobbling column on screen even when the sine swing or jitter
                // pushes it past either edge.
                int x = Math.floorMod((int) (w * (0.23f + 0.51f * i) + Mth.sin((t + i * 40) * 0.05f) * w * 0.08f)
                        + RANDOM.nextInt(3), w);
                g.fill(x, 0, x + 1, h, 0x50E8E8E8);
            }
        }
        // Interlace.
        for (int y = 0; y < h; y += 3) g.fill(0, y, w, y + 1, 0x14000000);

        String cap = StoryState.footageCaption;
        // A caption key ending ".end" is shown centred as a closing card, without timecode or
        // record marker.
        boolean end = cap.endsWith(".end");

        // The caption and the clock a camera would stamp on it.
        int top = Math.round(h * 0.12f) + 4;
        if (!cap.isEmpty() && !end) {
            var c = net.minecraft.network.chat.Component.translatable(cap);
            g.drawString(font, c, 12, top, 0xFFE8E8E8, true);
            // A timecode ticking forward from the clip's start: 02:17:44:09
            int frames = t * 24 / 20;
            String tc = String.format(java.util.Locale.ROOT, "02:%02d:%02d:%02d",
                    17 + frames / (60 * 24), (frames / 24) % 60, frames % 24);
            g.drawString(font, tc, 12, top + 11, 0xFFBDBDBD, true);
            // The blinking recording marker.
            var rec = net.minecraft.network.chat.Component
                    .translatable("footage.melmelix.pym.rec");
            int rw = font.width(rec);
            // The dot shows for 12 ticks and hides for 12, left of the marker text.
            if ((t / 12) % 2 == 0) g.fill(w - rw - 24, top + 1, w - rw - 18, top + 7, 0xFFE03A30);
            g.drawString(font, rec, w - rw - 12, top, 0xFFE8E8E8, true);
        }
        if (end) {
            var c = net.minecraft.network.chat.Component.translatable(cap);
            g.drawCenteredString(font, c, w / 2, h / 2 - 4, 0xFFF0F0F0);
        }

        // The subtitle, fading in and wrapped to fit the screen.
        String sub = StoryState.footageSub;
        if (!sub.isEmpty()) {
            float age = StoryClient.ticks - subAt;
            // 40 alpha per tick reaches full in about six ticks; the floor of 8 keeps a new line
            // from being invisible.
            int alpha = Mth.clamp(Math.round(age * 40), 8, 255);
            java.util.List<net.minecraft.util.FormattedCharSequence> rows =
                    font.split(net.minecraft.network.chat.Component.translatable(sub), Math.min(360, w - 40));
            // Rows grow upward from the bottom margin, so a longer subtitle climbs rather than
            // runs off screen.
            int y = h - Math.round(h * 0.12f) - 8 - rows.size() * 10;
            for (var row : rows) {
                g.drawCenteredString(font, row, w / 2, y, (alpha << 24) | 0xF2F2F2);
                y += 10;
            }
        }
    }
}
