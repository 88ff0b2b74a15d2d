package com.melmelix.cinema.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.cinema.CinemaState;
import com.melmelix.client.LowPerf;

import java.util.function.UnaryOperator;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * The cinema look: a coloured fade veil, rolling letterbox bars, typed or
 * card-style titles, and the camera shake.
 *
 * <p>Fade, title and shake requests are picked up from {@link CinemaState} by
 * their serials on the client tick; bars step once per tick and are drawn
 * lerped across the partial tick. The shake is added to the camera angles.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class CinemaOverlay implements LayeredDraw.Layer {

    public static final ResourceLocation FONT = MelmeLixMod.id("title");

    private static int clock;

    // ── fade
    private static int seenFade = -1;
    private static int fadeStart, fadeOut, fadeHold, fadeIn;
    private static int fadeRgb;
    /** Whether a fade is running; cleared once its out, hold and in have all passed. */
    private static boolean fading;

    // ── title card
    private static int seenTitle = -1;
    private static int titleStart, titleTicks;
    private static String title = "", subtitle = "";
    /** Card titles show their full text and fade in and out instead of typing. */
    private static boolean titleCard;
    private static final int CARD_IN = 10, CARD_OUT = 20;

    // ── shake
    private static int seenShake = -1;
    private static int shakeStart, shakeTicks;
    private static float shakeStrength;

    // ── letterbox
    private static float bars, barsLast;

    /** Ticks per revealed character. */
    private static final float TYPE_RATE = 1.6f;
    private static final int TITLE_FADE = 20;

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock counts client ticks and is the shared time base for fade, title and shake;
        // each start stamp is read against it, plus the partial tick.
        clock++;

        // A new serial means a new request, even when its values match the last one; the starting
        // value of -1 makes sure a nonzero first serial is picked up.
        if (CinemaState.fadeSerial != seenFade) {
            seenFade = CinemaState.fadeSerial;
            fadeOut = CinemaState.fadeOut;
            fadeHold = CinemaState.fadeHold;
            fadeIn = CinemaState.fadeIn;
            fadeRgb = CinemaState.fadeRgb;
            fadeStart = clock;
            // If all three lengths are zero, no fade runs at all, so a zero request clears any
            // veil at once.
            fading = fadeOut + fadeHold + fadeIn > 0;
        }
        // The check uses strict greater-than, so the veil stays for one tick past the sum. For
        // example, with out 10, hold 20 and in 10 it clears at tick 41, by which point fadeAlpha
        // has already reached 0.
        if (fading && clock - fadeStart > fadeOut + fadeHold + fadeIn) fading = false;

        if (CinemaState.titleSerial != seenTitle) {
            seenTitle = CinemaState.titleSerial;
            // The text is flattened to plain strings once per request, so substring and length
            // work on characters rather than components.
            title = CinemaState.title.getString();
            subtitle = CinemaState.subtitle.getString();
            titleTicks = CinemaState.titleTicks;
            titleCard = CinemaState.titleCard;
            titleStart = clock;
        }

        if (CinemaState.shakeSerial != seenShake) {
            seenShake = CinemaState.shakeSerial;
            shakeStart = clock;
            shakeTicks = CinemaState.shakeTicks;
            shakeStrength = CinemaState.shakeStrength;
        }

        barsLast = bars;
        // Bars move 0.12 per tick and are clamped to the 0 to 1 range, so a full roll in or out
        // takes about 9 ticks.
        bars = Mth.clamp(bars + (SceneCamClient.letterbox() ? 0.12f : -0.12f), 0f, 1f);
    }

    /**
     * Alpha of the fade veil at {@code partial}: ramps up over the fade-out,
     * holds fully opaque, then ramps down over the fade-in; 0 when no fade is
     * running. A zero-length ramp jumps straight to its end value.
     */
    public static float fadeAlpha(float partial) {
        if (!fading) return 0f;
        final float t = (clock - fadeStart) + partial;
        // A zero-length fade-out is fully opaque straight away, and the division by fadeOut is
        // never reached.
        if (t < fadeOut) return fadeOut <= 0 ? 1f : Mth.clamp(t / fadeOut, 0f, 1f);
        if (t < fadeOut + fadeHold) return 1f;
        // From here on t is past the hold. A zero-length fade-in drops straight to clear.
        return fadeIn <= 0 ? 0f : Mth.clamp(1f - (t - fadeOut - fadeHold) / fadeIn, 0f, 1f);
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        final Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        final float partial = delta.getGameTimeDeltaPartialTick(false);
        final int w = g.guiWidth(), h = g.guiHeight();

        // Letterbox.
        final float b = Mth.lerp(partial, barsLast, bars);
        if (b > 0f) {
            // Each bar reaches at most a ninth of the screen height at full strength. For example,
            // at h=270 and b=1 each bar is 30 pixels tall; smooth() eases the start and the end of
            // the roll.
            final int bar = Math.round((h / 9f) * smooth(b));
            g.fill(0, 0, w, bar, 0xFF000000);
            g.fill(0, h - bar, w, h, 0xFF000000);
        }

        // Fade veil over the whole screen.
        final float a = fadeAlpha(partial);
        if (a > 0f) {
            // The veil's alpha comes from the fade, and only the low 24 bits of fadeRgb are used,
            // so any alpha bits stored in it are dropped.
            final int alpha = Math.round(a * 255f) << 24;
            g.fill(0, 0, w, h, alpha | (fadeRgb & 0xFFFFFF));
        }
        drawTitle(g, mc.font, w, h, partial);
    }

    private static void drawTitle(GuiGraphics g, Font font, int w, int h, float partial) {
        // Nothing is drawn when the length is zero or both strings are empty, which also skips the
        // font measuring below.
        if (titleTicks <= 0 || (title.isEmpty() && subtitle.isEmpty())) return;
        final float t = (clock - titleStart) + partial;
        if (t > titleTicks) return;

        // Fades out over the last ticks of the title.
        float fade = Mth.clamp((titleTicks - t) / CARD_OUT, 0f, 1f);
        // Typewriter: which characters are showing right now.
        int shownTitle = Math.min(title.length(), (int) (t / TYPE_RATE));
        // The subtitle starts typing 10 ticks after the last title character. For example, a
        // 10-character title finishes at tick 16 and the subtitle starts at tick 26.
        final float subT = t - title.length() * TYPE_RATE - 10;
        int shownSub = subT <= 0 ? 0 : Math.min(subtitle.length(), (int) (subT / TYPE_RATE));

        if (titleCard) {
            // Not typed: the whole card fades in and out.
            fade = Math.min(Mth.clamp(t / CARD_IN, 0f, 1f),
                    Mth.clamp((titleTicks - t) / CARD_OUT, 0f, 1f));
            shownTitle = title.length();
            // On a card, the subtitle appears whole after 6 ticks.
            shownSub = t < 6 ? 0 : subtitle.length();
        }

        // Lower left of the screen.
        final int x = Math.round(w * 0.07f);
        final int y = Math.round(h * 0.70f);
        final int alpha = Math.max(8, Math.round(fade * 255f)); // a small floor keeps the text from vanishing early
        // On a card, nothing is drawn when almost transparent, so the alpha floor of 8 does not
        // leave a faint card on screen before it fades in or after it fades out.
        if (titleCard && fade <= 0.03f) return;

        // Scaled to the full text so it fits the room left on screen and the reveal never reflows.
        final float room = Math.max(40, w - x - 8);
        // The scale is capped at 1.6 and otherwise shrinks to fit the room. Max(1, …) avoids
        // dividing by zero on an empty string.
        final float titleScale = Math.min(1.6f, room / Math.max(1,
                font.width(Component.literal(title).withStyle(s -> s.withFont(FONT)))));
        final float subScale = Math.min(1.1f, room / Math.max(1,
                font.width(Component.literal(subtitle).withStyle(s -> s.withFont(FONT)))));

        if (shownTitle > 0) {
            final Component line = Component.literal(title.substring(0, shownTitle))
                    .withStyle(s -> s.withFont(FONT));
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(titleScale, titleScale, 1f);
            g.drawString(font, line, 0, 0, (alpha << 24) | 0xEDE6D6, true);
            g.pose().popPose();
        }
        if (shownSub > 0) {
            final Component line = Component.literal(subtitle.substring(0, shownSub))
                    .withStyle(s -> s.withFont(FONT));
            g.pose().pushPose();
            g.pose().translate(x + 1, y + 22, 0);
            g.pose().scale(subScale, subScale, 1f);
            g.drawString(font, line, 0, 0, (alpha << 24) | 0xC9BC9C, true);
            g.pose().popPose();
        }
    }

    /**
     * This is the smoothstep curve, 3k² − 2k³: it maps 0 to 0 and 1 to 1 with zero slope at both
     * ends.
     */
    private static float smooth(float k) {
        return k * k * (3f - 2f * k);
    }

    /**
     * Adds the shake to the camera angles while the camera is computed, so only
     * the view turns; the camera position is left alone.
     */
    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        final float[] s = shake((float) event.getPartialTick());
        if (s == null) return;
        // The returned order is yaw, pitch, roll, so index 1 goes to pitch and index 0 to yaw. The
        // last three entries are not used here.
        event.setPitch(event.getPitch() + s[1]);
        event.setYaw(event.getYaw() + s[0]);
        event.setRoll(event.getRoll() + s[2]);
    }

    /**
     * Shake offsets at {@code partial}: yaw, pitch and roll in degrees followed
     * by three smaller offsets, or null while still. The shake eases out over
     * its last ten ticks, and is cut by 40% in low-performance mode.
     */
    public static float[] shake(float partial) {
        if (shakeTicks <= 0 || shakeStrength <= 0f) return null;
        final float t = (clock - shakeStart) + partial;
        if (t > shakeTicks) return null;

        // The strength scale k is 1 until the last 10 ticks, then falls linearly to 0 at the end.
        final float k = Mth.clamp((shakeTicks - t) / 10f, 0f, 1f);
        float amp = shakeStrength * k * 2.4f;
        if (LowPerf.on()) amp *= 0.6f;

        // The sine phase runs on the global clock rather than the shake start, so back-to-back
        // shakes carry on without a jump.
        final float s = clock + partial;
        final float j = amp * 0.035f;
        return new float[]{
                (Mth.sin(s * 2.9f + 0.4f) * 0.5f + Mth.sin(s * 4.1f) * 0.3f) * amp,
                (Mth.sin(s * 2.3f) * 0.6f + Mth.sin(s * 3.7f + 1.3f) * 0.4f) * amp,
                Mth.sin(s * 1.9f + 2.2f) * 0.45f * amp,
                (Mth.sin(s * 3.3f + 0.9f) * 0.6f + Mth.sin(s * 5.3f) * 0.4f) * j,
                (Mth.sin(s * 4.7f + 2.0f) * 0.7f + Mth.sin(s * 2.1f) * 0.3f) * j,
                (Mth.sin(s * 3.9f + 4.1f) * 0.6f + Mth.sin(s * 6.1f + 1.0f) * 0.4f) * j
        };
    }
}
