/*
 * Runs a comms call on the client, from noticing that a new call has been posted to drawing it on
 * the HUD and reporting its end. Each tick, `tick` compares `StoryState.callSerial` with the last
 * serial it consumed. On a change, `begin` copies the speaker, noise level and lines into static
 * fields, and `tick` then times the typing and advancing of each line, with holding sneak as a way
 * to fast-forward. `render` reads the same static state each frame to slide the window in or out,
 * draw the speaker's face and type the current line. It distorts the face and text by how clear
 * the link is at that moment. `finish` plays the close sound, stops the looping static
 * `StaticSound` and, when connected with a nonzero call id, sends `StoryNet.CallDone` to the
 * server.
 */
package com.melmelix.quantum.story.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.CutsceneSkipClient;
import com.melmelix.client.DialogueColours;
import com.melmelix.quantum.story.StoryNet;
import com.melmelix.quantum.story.StoryRegistry;
import com.melmelix.quantum.story.StoryState;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Comms call overlay: a stone-backed window that slides in with the speaker's
 * portrait, types each line of the call and advances on its own or while sneak is
 * held. A noisy link glitches the portrait and text and hisses, and its clarity
 * climbs as each line plays.
 */
public final class CommsHud implements LayeredDraw.Layer {

    /**
     * Pixel size of the fallback portrait texture. `PORTRAIT_H` also sets the slot size.
     */
    private static final int PORTRAIT_W = 48;
    private static final int PORTRAIT_H = 56;
    /**
     * Ticks the window takes to slide in. Typing of the first line is held back by the same
     * amount.
     */
    private static final int SLIDE = 10;
    /**
     * Ticks the slide-out lasts after a call ends; `active()` stays true for this long.
     */
    private static final int OUT = 8;

    /**
     * Holding sneak advances a line fast — but not instantly.
     * Hold it this many consecutive ticks (first press counts) and it notches ahead.
     */
    private static final int HOLD_NEXT = 6;

    /** Window height. */
    private static final int WIN_H = 66;

    /** Portrait slot size inside the window. */
    private static final int SLOT = PORTRAIT_H - 4;
    /**
     * Inner padding between the window rim, the portrait slot and the text column.
     */
    private static final int PAD = 7;

    /** Per-speaker head skins. */
    static final Map<String, ResourceLocation> SKINS = Map.of(
            "banner", MelmeLixMod.id("textures/entity/cast/kolkata_banner.png"));
    /**
     * Vanilla stone texture tiled at 16px behind the dark wash in `window`.
     */
    private static final ResourceLocation STONE =
            ResourceLocation.withDefaultNamespace("textures/block/deepslate_tiles.png");

    /**
     * Characters that `glitch` substitutes for letters on a noisy link.
     */
    private static final String GLITCH = "#%&@$?!/\\|=+*~<>^";
    /**
     * Shared by the text glitch, face tearing, speckles and alpha flicker; it is drawn from every
     * frame, so the distortion changes frame to frame.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Last call serial consumed. Starting at -1 makes the first tick start a call unless the
     * serial is itself -1.
     */
    private static int seenSerial = -1;
    /**
     * Call id echoed back in `CallDone`; zero means nothing is sent.
     */
    private static int id;
    private static String speaker = "";

    /**
     * Link quality: 0 is clean and silent, 2 gets the lowest rising floor and loudest hiss, and
     * any other nonzero value takes the milder branch in `clear` and the hiss level.
     */
    private static int noise;

    /**
     * Private copy of the call's lines, each passed through `Language` before display, so it may
     * hold translation keys.
     */
    private static List<String> lines = List.of();
    private static int line;
    /** Tick the current line began typing. */

    private static int lineAt;
    /**
     * Tick the call began; it drives the slide-in.
     */
    private static int startAt;
    /**
     * Tick the call ended, or -1 while a call runs or before any call.
     */
    private static int endAt = -1;
    private static boolean active;

    /** Consecutive ticks sneak had been held — gates the held-advance. */
    private static int sneakHeld;

    /**
     * Sneak was held at the instant this call began, so that press doesn't count: a
     * call that interrupts walking with a held sneak shouldn't eat a line before the
     * player has read anything. They have to release and press again to go fast.
     */
    private static boolean sneakStale;
    /**
     * The running static loop, or null when the link is clean or no call is active.
     */
    private static StaticSound hiss;

    /**
     * Also covers the slide-out. For example, with `endAt` 100 it stays true through tick 107.
     */
    public static boolean active() {
        return active || (endAt >= 0 && StoryClient.ticks - endAt < OUT);
    }

    /**
     * Marks the current serial as seen, so a call already posted is not replayed after the reset.
     */
    static void reset() {
        active = false;
        endAt = -1;
        lines = List.of();
        seenSerial = StoryState.callSerial;
        stopHiss();
    }

    /**
     * Order matters: a new serial is picked up first, then sneak fast-forward, then the timed
     * advance, and last the hiss level.
     */
    static void tick(Minecraft mc) {
        if (StoryState.callSerial != seenSerial) {
            seenSerial = StoryState.callSerial;
            begin(mc);
        }
        // Clearing the counter here means a hold during an idle stretch never carries into the
        // next call.
        if (!active) {
            sneakHeld = 0;
            return;
        }
        int now = StoryClient.ticks;

        // Never let held sneak advance while the player is interacting — an open
        // screen, or mid-vote on CutsceneSkipClient.
        // Require a fresh press: releasing sneak resets the gate.
        boolean held = CutsceneSkipClient.down(mc.options.keyShift);
        // Releasing sneak clears the stale flag, so only a press made after the call began can
        // fast-forward.
        if (!held) {
            sneakStale = false;
        }
        boolean sneak = held && !sneakStale
                && mc.screen == null
                && !CutsceneSkipClient.voting();
        if (sneak) {
            // Instant reveal for *this* line; the press itself never advances — one has
            // to actually be held.
            if (now - lineAt < typeTicks(line)) {
                lineAt = now - typeTicks(line);
            }
            // The hold must last `HOLD_NEXT` consecutive ticks, so the sixth tick advances, and
            // the counter restarts so each further line needs six more.
            if (++sneakHeld >= HOLD_NEXT) {
                sneakHeld = 0;
                // On the last line, a hold ends the call instead of moving past the list.
                if (line + 1 >= lines.size()) {
                    finish(mc);
                    return;
                }
                line++;
                // Open fully typed: this path fast-forwards, the reader skips animation.
                lineAt = now - typeTicks(line);
            }
        } else {
            sneakHeld = 0;
        }

        // A line stays up for its typing time plus its read time. For 40 characters that is 20 +
        // max(40, min(200, 68)) = 88 ticks after `lineAt`.
        if (now - lineAt >= lineTicks(line) + typeTicks(line)) {
            if (line + 1 >= lines.size()) {
                finish(mc);
                return;
            }
            line++;
            lineAt = now;
        }
        if (hiss != null) {
            // Hiss fades as clarity rises: with noise 1 and clarity 0.6 the target is 0.25 × 0.4 =
            // 0.1. `StaticSound` eases toward it rather than jumping.
            hiss.target = noise == 0 ? 0 : (noise == 2 ? 0.55f : 0.25f) * (1 - clear(now));
        }
    }

    private static void begin(Minecraft mc) {
        // An empty line list ends a running call at once, without the close sound or a `CallDone`
        // packet.
        if (StoryState.callLines.isEmpty()) {
            if (active) {
                active = false;
                endAt = StoryClient.ticks;
                stopHiss();
            }
            return;
        }
        id = StoryState.callId;
        speaker = StoryState.callSpeaker;
        noise = StoryState.callNoise;
        // Copied so that later changes to `StoryState.callLines` cannot shift lines under a
        // running call.
        lines = new ArrayList<>(StoryState.callLines);
        line = 0;
        sneakHeld = 0;
        // A sneak already held at this moment is ignored until it is released.
        sneakStale = CutsceneSkipClient.down(mc.options.keyShift);
        startAt = StoryClient.ticks;
        // Typing waits until the slide-in has finished.
        lineAt = startAt + SLIDE;
        endAt = -1;
        active = true;
        mc.getSoundManager().play(SimpleSoundInstance.forUI(StoryRegistry.COMMS_OPEN.get(), 1.0F, 0.9F));
        // Stops any earlier loop before a new one starts, so two static sounds never overlap.
        stopHiss();
        if (noise > 0) {
            hiss = new StaticSound();
            mc.getSoundManager().play(hiss);
        }
    }

    private static void finish(Minecraft mc) {
        active = false;
        endAt = StoryClient.ticks;
        stopHiss();
        mc.getSoundManager().play(SimpleSoundInstance.forUI(StoryRegistry.COMMS_CLOSE.get(), 1.0F, 0.8F));
        // Without a connection or with id zero, the call closes locally only.
        if (mc.getConnection() != null && id != 0) {
            PacketDistributor.sendToServer(new StoryNet.CallDone(id));
        }
    }

    /**
     * Only flags the sound; `StaticSound.tick` stops itself on the sound manager's next tick.
     */
    private static void stopHiss() {
        if (hiss != null) {
            hiss.done = true;
            hiss = null;
        }
    }

    /**
     * An out-of-range index gives an empty line, which yields 0 typing ticks and the 40-tick
     * minimum read time.
     */
    private static String text(int i) {
        return (i < 0 || i >= lines.size())
                ? ""
                : Language.getInstance().getOrDefault(lines.get(i));
    }

    /**
     * Two characters per tick, rounded up: 45 characters take 23 ticks.
     */
    private static int typeTicks(int i) {
        return Mth.ceil(text(i).length() / 2f);
    }

    /**
     * 28 ticks plus one per character, held between 40 and 200. For example, 5 characters give 40
     * and 300 characters give 200.
     */
    private static int lineTicks(int i) {
        return Math.max(40, Math.min(200, 28 + Math.round(text(i).length() * 1.0f)));
    }

    /**
     * Before `lineAt`, as during the slide-in, `k` clamps to 0 and clarity sits at the floor.
     */
    private static float clear(int now) {
        if (noise == 0) {
            return 1f;
        }
        // Clarity climbs from a floor toward 1 over the line; a noisier link starts
        // lower but its floor rises with each line.
        float span = typeTicks(line) + lineTicks(line) * (noise == 2 ? 0.55f : 0.3f);
        float k = Mth.clamp((now - lineAt) / Math.max(1f, span), 0f, 1f);
        // With noise 2 the floor is 0.25, 0.55, 0.85 and then 1 from the fourth line on, so later
        // lines come through clean. Other noise levels keep a fixed floor of 0.6.
        float floor = noise == 2 ? Math.min(1f, 0.25f + 0.3f * line) : 0.6f;
        return Mth.clamp(floor + (1f - floor) * k, 0f, 1f);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (!active() || mc.player == null || mc.options.hideGui || mc.screen != null) {
            return;
        }
        // Motion uses the partial tick for smoothness, while clarity is sampled on whole ticks to
        // match `tick`.
        float pt = delta.getGameTimeDeltaPartialTick(false);
        float now = StoryClient.ticks + pt;
        // Slide runs 0→1 while the call is active and 1→0 over `OUT` ticks after it ends.
        float slide = active
                ? Mth.clamp((now - startAt) / (float) SLIDE, 0, 1)
                : 1f - Mth.clamp((now - endAt) / (float) OUT, 0, 1);
        // For example, a linear 0.5 becomes 0.875, so the window decelerates into place.
        slide = 1f - (1f - slide) * (1f - slide) * (1f - slide); // ease-out-cubic
        if (slide <= 0.01f) {
            return;
        }
        Font font = mc.font;
        int w = g.guiWidth();
        int h = g.guiHeight();
        // Text box width is half the screen less the portrait and margin, held between 150 and
        // 236. A GUI width of 480 gives 170, so `panelW` is 236.
        int boxW = Math.min(236, Math.max(150, w / 2 - PORTRAIT_W - 22));
        int panelW = SLOT + PAD * 2 + boxW;
        // At slide 0 the window sits 4px past the left edge, fully hidden. At slide 1 it rests at
        // x = 8.
        int x0 = Math.round(8 - (panelW + 12) * (1f - slide));
        int y0 = Math.max(18, Math.round(h * 0.16f));

        // Brass trim palette.
        int trim = DialogueColours.trim(0xB8892E);
        int nameC = DialogueColours.name(0xE8C468);
        int textC = DialogueColours.text(0xEDE6DA);
        boolean bad = noise > 0 && clear(StoryClient.ticks) < 0.999f;
        int a = 255;
        // Random dimming frames: with noise 2 and clarity 0.25 the chance is 0.08 × 0.75 × 2 =
        // 0.12 per frame.
        if (bad && RANDOM.nextFloat() < 0.08f * (1f - clear(StoryClient.ticks)) * noise) {
            a = 112;
        }
        window(g, x0, y0, panelW, WIN_H, trim, a);

        // Portrait slot — a dark well with a trim bevel.
        int sx = x0 + PAD;
        int sy = y0 + PAD;
        slot(g, sx, sy, SLOT, trim, a);
        // An empty speaker falls back to the "banner" skin. A speaker with no skin entry falls
        // through to a flat portrait texture instead.
        ResourceLocation skin = SKINS.get(speaker.isEmpty() ? "banner" : speaker);
        if (skin != null) {
            // The 48px face is centred in the 52px slot, 2px in from each side.
            head(g, skin, sx + (SLOT - 48) / 2, sy + (SLOT - 48) / 2, 48, now, clear(StoryClient.ticks), a);
        } else {
            portrait(g, sx + (SLOT - PORTRAIT_W) / 2, sy + (SLOT - 48) / 2,
                    clear(StoryClient.ticks), a, 48);
        }

        // Name plate + signal rule.
        int bx = sx + SLOT + PAD;
        // Uses the raw speaker string, without the "banner" fallback used for the face.
        Component who = Component.translatable("comms.melmelix.who." + speaker);
        g.drawString(font, who, bx, y0 + 8, scaleAlpha(255, a) | nameC, true);
        // Bars track clarity in quarters, with at least one bar shown. Clarity 0.6 rounds to 2
        // bars.
        int bars = noise == 0 ? 4 : Math.max(1, Math.round(clear(StoryClient.ticks) * 4));
        int brx = x0 + panelW - 28;
        for (int i = 0; i < 4; i++) { // stepped signal bars
            int bh = 2 + i * 2;
            int col = i < bars ? scaleAlpha(255, a) | nameC : scaleAlpha(112, a) | 0x505050;
            // Each bar is drawn as a dark block, then its lit or grey fill one pixel narrower and
            // shorter, leaving a shadow edge.
            g.fill(brx + i * 5, y0 + 15 - bh, brx + 3 + i * 5, y0 + 15, scaleAlpha(255, a));
            g.fill(brx + i * 5, y0 + 15 - bh, brx + 3 + i * 5 - 1, y0 + 15 - 1, col);
        }
        // Two one-pixel rows, dark above and light below, form an engraved rule under the name.
        g.fill(bx, y0 + 19, x0 + panelW - PAD - 2, y0 + 20, scaleAlpha(160, a) | dark(trim, 0.45f));
        g.fill(bx, y0 + 20, x0 + panelW - PAD - 2, y0 + 21, scaleAlpha(96, a) | light(trim, 0.25f));

        if (active) { // text only while the call runs, not during the slide-out
            String str = text(line);
            // Reveals two characters per elapsed tick, matching `typeTicks`. A negative elapsed
            // time reveals nothing.
            int shown = Mth.clamp((int) ((now - lineAt) * 2f), 0, str.length());
            String vis = glitch(str.substring(0, Math.max(0, shown)), clear(StoryClient.ticks));
            // Wrapped to the box width; only the first four rows fit, and any rows past them are
            // dropped.
            List<FormattedCharSequence> rows = font.split(Component.literal(vis), boxW - 10);
            int ty = y0 + 25;
            for (int i = 0; i < rows.size() && i < 4; i++) {
                g.drawString(font, rows.get(i), bx, ty, scaleAlpha(255, a) | textC, true);
                ty += 10;
            }
            // Skip hint, scaled down and muted in the bottom corner.
            Component hint = Component.translatable("hud.melmelix.comms.skip",
                    mc.options.keyShift.getTranslatedKeyMessage());
            // Pushing and popping the pose keeps the 0.75 scale off later drawing. The translate
            // right-aligns the text by its scaled width.
            g.pose().pushPose();
            g.pose().translate(x0 + panelW - 6 - font.width(hint) * 0.75f, y0 + WIN_H - 10f, 0f);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, hint, 0, 0, scaleAlpha(192, a) | 0x8A8580, false);
            g.pose().popPose();
        }
    }

    /**
     * Framed window: a dark rim, tiled deepslate under a dark wash, and a bevelled
     * trim border.
     */
    static void window(GuiGraphics g, int x, int y, int w, int h, int trim, int alpha) {
        // The rim skips the four corner pixels, which rounds the outline.
        int rim = scaleAlpha(255, alpha);
        g.fill(x + 1, y, x + w - 1, y + 1, rim);
        g.fill(x + 1, y + h - 1, x + w - 1, y + h, rim);
        g.fill(x, y + 1, x + 1, y + h - 1, rim);
        g.fill(x + w - 1, y + 1, x + w, y + h - 1, rim);
        // Stone tiled at its natural 16px size.
        int ix = x + 3;
        int iy = y + 3;
        int iw = w - 6;
        int ih = h - 6;
        RenderSystem.enableBlend();
        // Tints the stone blits by the window alpha; the colour is reset afterwards so later fills
        // are not tinted.
        g.setColor(1f, 1f, 1f, alpha / 255f);
        for (int ty = 0; ty < ih; ty += 16) {
            for (int tx = 0; tx < iw; tx += 16) {
                // Edge tiles are cropped with `min` so the stone never spills past the inner area.
                g.blit(STONE, ix + tx, iy + ty, 0, 0,
                        Math.min(16, iw - tx), Math.min(16, ih - ty), 16, 16);
            }
        }
        g.setColor(1f, 1f, 1f, 1f);
        // A translucent dark wash over the stone keeps the text readable.
        g.fill(ix, iy, ix + iw, iy + ih, scaleAlpha(200, alpha) | 0x100C14);

        // Light trim on the top and left edges and dark trim on the bottom and right make the
        // frame look raised.
        int hi = scaleAlpha(255, alpha) | light(trim, 0.35f);
        int mid = scaleAlpha(255, alpha) | trim;
        int lo = scaleAlpha(255, alpha) | dark(trim, 0.5f);
        g.fill(x + 1, y + 1, x + w - 2, y + 2, hi);
        g.fill(x + 1, y + 2, x + 2, y + h - 2, hi);
        g.fill(x + 2, y + 2, x + w - 3, y + 3, mid);
        g.fill(x + 2, y + 3, x + 3, y + h - 3, mid);
        g.fill(x + 2, y + h - 2, x + w - 1, y + h - 1, lo);
        g.fill(x + w - 2, y + 1, x + w - 1, y + h - 2, lo);
        g.fill(x + 3, y + h - 3, x + w - 2, y + h - 2, mid);
        g.fill(x + w - 3, y + 2, x + w - 2, y + h - 3, mid);
    }

    static void slot(GuiGraphics g, int x, int y, int s, int trim, int alpha) {
        // Dark top and left edges with light bottom and right edges make the slot look sunk in.
        // Two gradients then fill its halves.
        g.fill(x, y, x + s, y + 1, scaleAlpha(255, alpha) | 0x050407);
        g.fill(x, y, x + 1, y + s, scaleAlpha(255, alpha) | 0x050407);
        g.fill(x + 1, y + s - 1, x + s, y + s, scaleAlpha(255, alpha) | light(trim, 0.2f));
        g.fill(x + s - 1, y + 1, x + s, y + s, scaleAlpha(255, alpha) | light(trim, 0.2f));
        g.fillGradient(x + 1, y + 1, x + s - 1, y + s / 2, scaleAlpha(255, alpha) | 0x0C1A1E, scaleAlpha(255, alpha) | 0x16323A);
        g.fillGradient(x + 1, y + s / 2, x + s - 1, y + s - 1, scaleAlpha(255, alpha) | 0x16323A, scaleAlpha(255, alpha) | 0x0A1418);
    }

    /**
     * The live face: the face and hat layers blitted from the skin PNG, a mouth that
     * opens and closes while the line types, periodic blinks, and on a rough link the
     * face torn in row slices with speckle noise and a rolling bright bar.
     */
    private static void head(GuiGraphics g, ResourceLocation skin, int x, int y, int size,
                             float now, float clear, int alpha) {
        // The mouth keeps moving for two ticks after typing ends.
        boolean talking = active && now - lineAt < typeTicks(line) + 2;
        float t = now * 0.05f;
        float yaw = 24f + Mth.sin(t * 0.9f) * 5f;
        float pitch = 10f + Mth.sin(t * 0.63f + 1.3f) * 2.5f + (talking ? Mth.sin(now * 0.55f) * 2.2f : 0f);
        float bob = talking ? Math.abs(Mth.sin(now * 0.55f)) * 1.2f : 0;
        // Cycles shut, edge, open, changing every two ticks.
        int mouth = talking ? (int) (now * 0.5f) % 3 : 0; // 0 shut, 1 edge, 2 open
        int blinkT = (int) now % 74;
        // A blink covers the first 3 ticks of each 74-tick cycle. On every third cycle an idle
        // speaker adds a second blink at ticks 37–38.
        boolean blink = blinkT < 3 || (!talking && blinkT >= 37 && blinkT < 39 && ((int) now / 74) % 3 == 1);

        float scale = size * 0.315f;
        float cx = x + size / 2f;
        float cy = y + size / 2f + 1.5f - bob;
        float rough = noise == 0 ? 0 : 1 - clear; // 0 clean, 1 fully broken
        // Flushes pending draws before the scissor and colour changes below.
        g.flush();

        if (rough <= 0.02f) {
            face(g, skin, x, Math.round(y - bob), size, mouth, blink, alpha);
        } else {
            // Signal break: the face blitted in row slices torn sideways, noise sown
            // across it, and a rolling dropout bar.
            for (int row = 0; row < size; row += 4) {
                // Each 4-row band is shifted sideways by up to 6 × rough pixels, with a chance of
                // 0.6 × rough.
                int off = RANDOM.nextFloat() < rough * 0.6f
                        ? Math.round((RANDOM.nextFloat() * 2 - 1) * 6 * rough) : 0;
                // The scissor limits each whole-face blit to one band, so the bands can tear
                // independently.
                g.enableScissor(x, y + row, x + size, y + Math.min(size, row + 4));
                face(g, skin, x + off, Math.round(y - bob), size, mouth, blink, alpha);
                g.disableScissor();
            }
            // Up to 110 grey speckles at full roughness, fewer as the link clears.
            int n = Math.round(110 * rough);
            for (int i = 0; i < n; i++) {
                int px = x + RANDOM.nextInt(size);
                int py = y + RANDOM.nextInt(size);
                int v = 120 + RANDOM.nextInt(135);
                g.fill(px, py, px + 1, py + 1, scaleAlpha(192, alpha) | (v << 16) | (v << 8) | v);
            }
            // The bar moves 3px per tick over `size + 10` positions. For a size of 48 it runs from
            // -5 to 52 and then wraps.
            int bar = (StoryClient.ticks * 3) % (size + 10) - 5;
            if (bar > -3 && bar < size) {
                g.fill(x, y + Math.max(0, bar), x + size, y + Math.min(size, bar + 3),
                        scaleAlpha(Math.round(80 * rough), alpha) | 0xFFFFFF);
            }
        }
        // Scanlines: it's a screen you're looking at, not a face in the room.
        for (int row = 1; row < size; row += 2) {
            g.fill(x, y + row, x + size, y + row + 1, scaleAlpha(34, alpha));
        }
    }

    private static void face(GuiGraphics g, ResourceLocation skin, int x, int y, int size,
                             int mouth, boolean blink, int alpha) {
        RenderSystem.enableBlend();
        g.setColor(1f, 1f, 1f, alpha / 255f);
        // Base face, then the hat layer over it.
        g.blit(skin, x, y, size, size, 8.0f, 8.0f, 8, 8, 64, 64);
        g.blit(skin, x, y, size, size, 40.0f, 8.0f, 8, 8, 64, 64);
        g.setColor(1f, 1f, 1f, 1f);
        // Screen pixels per skin pixel. The mouth sits on skin row 6 and the lids on row 4.
        float px = size / 8f;
        if (mouth > 0) {
            int w = mouth == 2 ? 4 : 2;
            int x0 = Math.round(x + (8 - w) / 2f * px);
            g.fill(x0, Math.round(y + 6f * px), Math.round(x0 + w * px),
                    Math.round(y + (6f + (mouth == 2 ? 1.2f : 0.6f)) * px), scaleAlpha(224, alpha) | 0x2A1410);
        }
        if (blink) {
            int lid = scaleAlpha(176, alpha);
            g.fill(Math.round(x + 1f * px), Math.round(y + 4f * px), Math.round(x + 3f * px), Math.round(y + 5f * px), lid);
            g.fill(Math.round(x + 5f * px), Math.round(y + 4f * px), Math.round(x + 7f * px), Math.round(y + 5f * px), lid);
        }
    }

    /**
     * Moves each channel toward 255 by `k`: channel 100 with `k` 0.5 becomes 177.
     */
    static int light(int rgb, float k) {
        int r = (rgb >> 16) & 0xFF;
        int gg = (rgb >> 8) & 0xFF;
        int bb = rgb & 0xFF;
        return ((int) (r + (255 - r) * k) << 16) | ((int) (gg + (255 - gg) * k) << 8) | (int) (bb + (255 - bb) * k);
    }

    /**
     * Scales each channel toward 0: channel 200 with `k` 0.5 becomes 100.
     */
    static int dark(int rgb, float k) {
        int r = (rgb >> 16) & 0xFF;
        int gg = (rgb >> 8) & 0xFF;
        int bb = rgb & 0xFF;
        return ((int) (r * (1 - k)) << 16) | ((int) (gg * (1 - k)) << 8) | (int) (bb * (1 - k));
    }

    private static void portrait(GuiGraphics g, int x, int y, float clear, int alpha, int maxH) {
        // Caps the drawn height; the caller passes 48, so the bottom 8 rows of the 56-row texture
        // are cut.
        int ph = Math.min(PORTRAIT_H, maxH);
        ResourceLocation tex = MelmeLixMod.id("textures/gui/comms/"
                + (speaker.isEmpty() ? "banner" : speaker) + ".png");
        float rough = noise == 0 ? 0 : 1 - clear;
        if (rough <= 0.02f) {
            g.blit(tex, x, y, 0, 0, PORTRAIT_W, ph, PORTRAIT_W, PORTRAIT_H);
        } else {
            for (int row = 0; row < ph; row += 4) {
                int off = RANDOM.nextFloat() < rough * 0.6f
                        ? Math.round((RANDOM.nextFloat() * 2 - 1) * 6 * rough) : 0;
                // The band height shrinks at the bottom so no band reads past `ph`.
                int hh = Math.min(4, ph - row);
                // Shifting the source and destination in opposite ways and trimming the width by
                // the offset keeps each torn band inside the texture.
                int sx = Math.max(0, -off);
                int dx = Math.max(0, off);
                int ww = PORTRAIT_W - Math.abs(off);
                g.blit(tex, x + dx, y + row, sx, row, ww, hh, PORTRAIT_W, PORTRAIT_H);
            }
            int n = Math.round(90 * rough);
            for (int i = 0; i < n; i++) {
                int sx = x + RANDOM.nextInt(PORTRAIT_W);
                int sy = y + RANDOM.nextInt(ph);
                int v = 120 + RANDOM.nextInt(135);
                g.fill(sx, sy, sx + 1, sy + 1, scaleAlpha(192, alpha) | (v << 16) | (v << 8) | v);
            }
        }
        for (int row = 1; row < ph; row += 2) {
            g.fill(x, y + row, x + PORTRAIT_W, y + row + 1, scaleAlpha(40, alpha));
        }
    }

    private static String glitch(String s, float clear) {
        if (clear >= 0.999f || s.isEmpty()) {
            return s;
        }
        // Per-character swap chance. At clarity 0.25 it is 0.75 × 0.55 ≈ 0.41.
        float p = (1f - clear) * 0.55f;
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Spaces are never replaced, so word breaks and wrapping survive the glitch.
            b.append(ch != ' ' && RANDOM.nextFloat() < p
                    ? GLITCH.charAt(RANDOM.nextInt(GLITCH.length()))
                    : ch);
        }
        return b.toString();
    }

    private static int scaleAlpha(int max, int alpha) {
        // Scales `max` by `alpha` and moves it into the top byte. For example, 192 and 112 give 84
        // << 24.
        return max * alpha / 255 << 24;
    }

    /** Looping transmission static, held at a level the HUD sets each tick. */
    static final class StaticSound extends AbstractTickableSoundInstance {
        /**
         * Set by `CommsHud.tick` each tick; values below zero are treated as zero.
         */
        float target = 0.4f;
        /**
         * Once set, the next tick stops the sound.
         */
        boolean done;

        StaticSound() {
            super(StoryRegistry.COMMS_STATIC.get(), SoundSource.MASTER, SoundInstance.createUnseededRandom());
            looping = true;
            delay = 0;
            volume = 0.4f;
            // A relative sound with no attenuation plays at the same level wherever the player
            // stands.
            relative = true;
            attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public void tick() {
            if (done) {
                stop();
                return;
            }
            // Moves 20% of the remaining gap each tick, so 0.4 heading to 0 becomes 0.32 and then
            // 0.256.
            volume += (Math.max(0, target) - volume) * 0.2f;
            if (volume < 0.01f) {
                volume = 0; // snap — a level *approaching* zero would hiss forever
            }
        }

        @Override
        public boolean canStartSilent() {
            // Lets the loop start and keep running at zero volume, so it can rise again later.
            return true;
        }
    }
}
