package com.melmelix.kolkata.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.ClientCinematic;
import com.melmelix.kolkata.HuntNetwork;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.CameraType;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client half of the Kolkata hunt.
 *
 * It owns four things: (1) the hunt HUD — the hide countdown and the objective
 * tracker with its pips; (2) the struggle QTE meter, with the local player's
 * jump/attack presses taken over while they are the one pressing (only when no
 * screen is open); (3) the camera fall; (4) the blackout.
 *
 * All state here is set from the server's packets; this class only shows it.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HuntHud implements LayeredDraw.Layer {

    private static final int QTE_HALF = 110;
    /** Minimum time between two sent presses */
    private static final long MIN_GAP_MS = 60L;
    /** Local bar nudge per press, shown before the server's value arrives */
    private static final float PRESS_NUDGE = 0.02F;
    private static final float FALL_ROLL = 78F;
    private static final float FALL_SAG = 22F;

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void registerGuiLayers(RegisterGuiLayersEvent event) {
            event.registerAboveAll(MelmeLixMod.id("kolkata_hunt"), new HuntHud());
        }
    }

    // ---- replicated state -------------------------------------------------

    /** Local client tick counter */
    private static int clock;

    /** 0 none, 1 hide countdown, 2 hits, 3 lab, 4 vault, 5 corridor */
    private static int hudMode = 0;
    private static int hudA;
    private static int hudB;
    private static int hudAt;
    private static int lastBeat = -1;

    private static boolean qOn;
    private static boolean qMine;
    private static float qBar;
    private static float qShown;
    private static float qShownLast;
    private static float qArcs;
    private static int qLeft;
    private static int qAt;
    private static int qOpenedAt;
    private static int pressAt = -100;
    private static String qWho = "";
    private static long lastSendMs;

    /** 0 none, 1 falling, 2 cut to black */
    private static int bMode = 0;
    private static int bTicks = 1;
    private static int bAt;

    /** Camera mode from before the struggle took it */
    private static CameraType savedCamera;

    public static void hud(int mode, int a, int b) {
        // A new countdown clears lastBeat so its first second beats even when it has the same
        // number as the last one heard. Repeated mode 1 packets keep lastBeat so the beat does not
        // play twice.
        if (mode == 1 && hudMode != 1) lastBeat = -1;
        hudMode = mode; hudA = a; hudB = b; hudAt = clock;
    }

    public static void qte(boolean on, boolean mine, float bar, float arcs, int left, String who) {
        // Only on the opening packet: the shown bar and the opening time start at the server's
        // value, so the meter does not slide in from an old value.
        if (on && !qOn) { qOpenedAt = clock; qShownLast = bar; qShown = bar; }
        qOn = on; qMine = mine; qBar = Mth.clamp(bar, 0F, 1F);
        qArcs = Mth.clamp(arcs, 0F, 1F); qLeft = left; qAt = clock;
        qWho = who == null ? "" : who;
    }

    public static void blackout(int mode, int ticks) {
        if (mode == 1 && bMode != 1) bAt = clock;
        // With bAt set back by the full duration, fall() returns 1 straight away, and the camera
        // angle and FOV jump to their end pose with no animation.
        if (mode == 2 && bMode == 0) {
            // Cut arrived without a fall: start it already finished
            bAt = clock - Math.max(1, ticks);
        }
        // Kept at least 1 so fall() never divides by zero, including ticks of 0 or below.
        bMode = mode; bTicks = Math.max(1, ticks);
    }

    public static int hudMode() { return hudMode; }
    public static boolean struggleOn() { return qOn; }
    public static String struggler() { return qWho; }
    public static float struggleBar() { return qShown; }
    /** Smooth age of the struggle in ticks */
    public static float struggleAge(float partial) { return clock - qOpenedAt + partial; }
    /** Struggle running with at most 280 ticks left */
    public static boolean struggleLive() { return qOn && qLeft <= 280; }
    public static boolean pressing() { return qOn && qMine; }

    // ---- clock + camera ---------------------------------------------------

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clock++;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        qShownLast = qShown;
        if (qOn) {
            // Ease the shown bar towards the server's value
            qShown += (qBar - qShown) * 0.35F;
            // Nothing but the server's updates keeps qOn true, so a lost closing packet ends the
            // struggle locally after 60 ticks (about three seconds). pressing() becomes false and
            // the camera is put back on the next tick.
            if (clock - qAt > 60) qOn = false; // No update for 60 ticks — drop the struggle
        }
        thirdPerson(mc);

        if (hudMode == 1) {
            // Heartbeat once per second of the countdown, louder in the last five
            int left = hudA - (clock - hudAt);
            // Rounds up to whole seconds: left 41 gives sec 3, left 40 gives 2, left 1 gives 1.
            // The beat plays on each change of sec, and once more when the countdown restarts
            // because hud() resets lastBeat.
            int sec = (left + 19) / 20;
            if (left > 0 && sec != lastBeat) {
                lastBeat = sec;
                boolean last = sec <= 5;
                mc.player.playSound(SoundEvents.WARDEN_HEARTBEAT,
                        last ? 1F : 0.6F, last ? 1.25F : 0.95F);
            }
        }
    }

    /** Third person while pressing, then the previous camera mode back */
    private static void thirdPerson(Minecraft mc) {
        if (pressing()) {
            // Saved only once, so the camera mode from before the struggle is kept and not
            // overwritten by the third-person mode set here.
            if (savedCamera == null) savedCamera = mc.options.getCameraType();
            // Set only when it differs, so the post-effect refresh in setCamera does not run every
            // tick.
            if (mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
                setCamera(mc, CameraType.THIRD_PERSON_BACK);
            }
        } else if (savedCamera != null) {
            setCamera(mc, savedCamera);
            savedCamera = null;
        }
    }

    private static void setCamera(Minecraft mc, CameraType type) {
        boolean wasFirst = mc.options.getCameraType().isFirstPerson();
        mc.options.setCameraType(type);
        // Switching between first and third person refreshes the entity post effect
        if (wasFirst != type.isFirstPerson()) {
            // The entity post effect is looked up only when the view passes between first and
            // third person. Passing null in third person clears it.
            mc.gameRenderer.checkEntityPostEffect(type.isFirstPerson() ? mc.getCameraEntity() : null);
        }
    }

    // ---- struggle input ----------------------------------------------------

    private static boolean is(KeyMapping m, InputConstants.Type type, int value) {
        try {
            // The binding is read back from its saved string, so a key rebound to a mouse button,
            // or the reverse, is matched by its type and code. Any failure to parse counts as no
            // match.
            InputConstants.Key k = InputConstants.getKey(m.saveString());
            return k.getType() == type && k.getValue() == value;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        // Presses are taken only while this player is pressing and no screen is open, and only on
        // the first down event. Key repeat and release are ignored.
        if (!pressing() || mc.screen != null || event.getAction() != InputConstants.PRESS) return;
        if (is(mc.options.keyJump, InputConstants.Type.KEYSYM, event.getKey())
                || is(mc.options.keyAttack, InputConstants.Type.KEYSYM, event.getKey())) {
            press(mc);
        }
    }

    /**
     * HIGHEST priority lets the click be cancelled before lower-priority listeners see it, so it
     * does not also count as an attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouse(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        if (!pressing() || mc.screen != null || event.getAction() != InputConstants.PRESS) return;
        if (is(mc.options.keyAttack, InputConstants.Type.MOUSE, event.getButton())
                || is(mc.options.keyJump, InputConstants.Type.MOUSE, event.getButton())) {
            // The click counts as a press only, not as a normal attack
            event.setCanceled(true);
            press(mc);
        }
    }

    /** No attack, use or pick-block interactions while pressing */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        if (pressing()) {
            // Without this the hand would still swing for the cancelled interaction.
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static void press(Minecraft mc) {
        long ms = Util.getMillis();
        // Input closer together than MIN_GAP_MS is dropped before sending, so one packet goes out
        // at most every 60 ms whatever the click rate.
        if (ms - lastSendMs < MIN_GAP_MS) return;
        lastSendMs = ms;
        HuntNetwork.sendPress();
        pressAt = clock;
        // Only the shown value moves. qBar stays at the server's value, and the easing in
        // onClientTick pulls the shown bar back to it.
        qShown = Math.min(1F, qShown + PRESS_NUDGE);
        // Local feedback right away; the server's value follows with its next update
        if (mc.player != null) {
            mc.player.playSound(SoundEvents.BEACON_POWER_SELECT, 0.25F,
                    1.6F + qShown * 0.4F);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        hudMode = 0;
        qOn = false;
        // The camera is set back directly rather than through setCamera, because the session is
        // ending. Without this the next world would start in third person.
        if (savedCamera != null) {
            Minecraft.getInstance().options.setCameraType(savedCamera);
            savedCamera = null;
        }
        bMode = 0;
    }

    // ---- the fall ----------------------------------------------------------

    /** 0 → 1 linearly over the fall; 0 with no blackout */
    private static float fall(float partial) {
        if (bMode == 0) return 0F;
        // Example: bTicks 40 and 10 ticks since bAt gives 0.25. The value stays at 1 after the
        // fall and while the screen is cut to black.
        return Mth.clamp((clock - bAt + partial) / (float) bTicks, 0F, 1F);
    }

    @SubscribeEvent
    public static void onAngles(ViewportEvent.ComputeCameraAngles event) {
        float partial = (float) event.getPartialTick();
        float k = fall(partial);
        if (k > 0F) {
            float s = clock + partial;
            float sway = Mth.sin(s * 0.11F) * 6F * (1F - k);
            // Smoothstep gives 0 at 0, 0.5 at 0.5 and 1 at 1. Squaring it again in the roll holds
            // most of the roll back for the end of the fall.
            float over = k * k * (3F - 2F * k); // Smoothstep
            event.setRoll(event.getRoll() + sway + FALL_ROLL * over * over);
            event.setPitch(event.getPitch() + FALL_SAG * over + Mth.sin(s * 0.07F) * 2F * (1F - k));
        }
        if (pressing()) {
            // Shake grows with the arcs, plus a short jolt after each press
            float s = clock + partial;
            // Linear from 1 right after a press down to 0 after four ticks. The HUD flash uses
            // five ticks.
            float jolt = Math.max(0F, 1F - (clock - pressAt + partial) / 4F);
            float amp = 0.25F + qArcs * 0.9F + jolt * 0.8F;
            event.setRoll(event.getRoll() + Mth.sin(s * 3.1F) * amp);
            event.setPitch(event.getPitch() + Mth.sin(s * 2.3F + 0.7F) * amp * 0.6F);
        }
    }

    /** Scales the current FOV rather than setting it, so other FOV changes stay */
    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        float k = fall((float) event.getPartialTick());
        // Example: at k 1 the FOV is multiplied by 0.82. A field of 70 becomes 57.4.
        if (k > 0F) event.setFOV(event.getFOV() * (1D - 0.18D * k));
    }

    // ---- drawing -----------------------------------------------------------

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Passing false gives the partial tick without pause handling, so the animations keep
        // their motion when paused.
        float partial = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth(), h = g.guiHeight();
        Font font = mc.font;

        if (bMode != 0) {
            blackoutLayer(g, w, h, partial);
            // The blackout comes first, so a struggle or the hunt HUD never draws over it.
            return; // Nothing else is drawn during the blackout
        }
        if (qOn) {
            struggle(g, font, w, h, partial);
            return; // The struggle replaces the rest of the hunt HUD
        }
        // hideGui hides only the hunt HUD. The blackout and the struggle still draw when it is on.
        if (mc.options.hideGui) return;

        switch (hudMode) {
            case 1 -> hide(g, font, w, h, partial);
            case 2, 3, 4, 5 -> {
                // The tracker stays hidden while a cinematic plays
                if (!ClientCinematic.active()) tracker(g, font, w, partial);
            }
            default -> {}
        }
    }

    /** Hide countdown: title, seconds, a hint line and a draining bar */
    private static void hide(GuiGraphics g, Font font, int w, int h, float partial) {
        float t = clock - hudAt + partial;
        float left = Math.max(0F, hudA - t);
        if (left <= 0F) return;
        int sec = (int) Math.ceil(left / 20F);
        // Fraction of the current second still left; drives the pulse on each second
        float inSec = (left % 20F) / 20F;
        boolean last = sec <= 5;
        float pop = 1F + 0.25F * inSec * inSec;
        float appear = Mth.clamp(t / 6F, 0F, 1F);
        int alpha = Math.round(255F * appear);
        // Red edge pulsing with the seconds, stronger in the last five
        int edge = Math.round((last ? 0.45F : 0.25F) * inSec * 255F);
        vignette(g, w, h, 0xB01010, edge, 0.22F);

        Component title = Component.translatable("hud.melmelix.hunt.hide").withStyle(ChatFormatting.BOLD);
        g.pose().pushPose();
        g.pose().translate(w / 2F, h * 0.22F, 0);
        float ts = 3F * pop * (0.6F + 0.4F * appear);
        g.pose().scale(ts, ts, 1F);
        g.drawString(font, title, -font.width(title) / 2, -4,
                (alpha << 24) | (last ? 0xFF3030 : 0xE84040), true);
        g.pose().popPose();
        // Seconds left, popping on each second
        String n = String.valueOf(sec);
        g.pose().pushPose();
        g.pose().translate(w / 2F, h * 0.22F + 34, 0);
        float ns = 2.2F * (1F + 0.35F * inSec * inSec);
        g.pose().scale(ns, ns, 1F);
        g.drawString(font, n, -font.width(n) / 2, -4,
                (alpha << 24) | (last ? 0xFFD0D0 : 0xF0F0F0), true);
        g.pose().popPose();
        Component sub = Component.translatable("hud.melmelix.hunt.hide_sub");
        g.drawString(font, sub, w / 2 - font.width(sub) / 2, Math.round(h * 0.22F + 56),
                (alpha << 24) | 0xBBBBBB, true);
        // Draining bar: time left out of hudB
        float k = hudB <= 0 ? 0F : left / hudB;
        int half = 60, y = Math.round(h * 0.22F + 70);
        g.fill(w / 2 - half - 1, y - 1, w / 2 + half + 1, y + 2, 0xA0000000);
        // The fill is centred, so it drains from both ends towards the middle.
        int fw = Math.round(2 * half * k);
        g.fill(w / 2 - fw / 2, y, w / 2 - fw / 2 + fw, y + 1, last ? 0xFFE03030 : 0xFFE0E0E0);
    }

    /** Objective tracker at the top of the screen */
    private static void tracker(GuiGraphics g, Font font, int w, float partial) {
        int cx = w / 2, y = 8;
        float in = Mth.clamp((clock - hudAt + partial) / 8F, 0F, 1F);
        int alpha = Math.round(220F * in);
        // Skips the first frames of the fade-in, when the box would hardly show.
        if (alpha < 8) return;

        if (hudMode == 4) {
            Component line = hudB > 0
                    ? Component.translatable("hud.melmelix.hunt.vault", hudA, hudB)
                    : Component.translatable("hud.melmelix.hunt.run");
            int lw = font.width(line);
            g.fill(cx - lw / 2 - 6, y - 3, cx + lw / 2 + 6, y + 11, (alpha / 2) << 24);
            g.drawString(font, line, cx - lw / 2, y, (alpha << 24) | 0xFF5A4A, true);
            return;
        }

        boolean lab = hudMode == 3;
        // Mode 3 has 2 pips and mode 2 has 4. In mode 5 the server gives the count in hudB, with
        // at least one pip.
        int pips = hudMode == 3 ? 2
                : hudMode == 5 ? Math.max(1, hudB) : 4;
        int done = Mth.clamp(hudA, 0, pips);
        Component line;
        if (hudMode == 5) {
            line = done < pips
                    ? Component.translatable("hud.melmelix.hunt.corridor", done, pips)
                    : Component.translatable("hud.melmelix.hunt.corridor_stuck");
        } else if (lab) {
            line = Component.translatable("hud.melmelix.hunt.lab", done, pips);
        } else if (done < 4) {
            line = Component.translatable("hud.melmelix.hunt.hits", done, pips);
        } else if ((hudB & 2) == 0) {
            line = Component.translatable("hud.melmelix.hunt.gloves_room");
        } else {
            line = Component.translatable("hud.melmelix.hunt.gloves");
        }

        int size = 7, gap = 4;
        int total = pips * size + (pips - 1) * gap;
        int lw = font.width(line);
        // The box takes the width of the pips or of the text, whichever is wider, plus 6 on each
        // side.
        int boxHalf = Math.max(total, lw) / 2 + 6;
        g.fill(cx - boxHalf, y - 3, cx + boxHalf, y + size + 16, (alpha / 2) << 24);
        int x0 = cx - total / 2;
        for (int i = 0; i < pips; i++) {
            int x = x0 + i * (size + gap);
            boolean hit = i < done;
            // Dark outline behind each pip
            g.fill(x - 1, y - 1, x + size + 1, y + size + 1, alpha << 24);
            g.fill(x, y, x + size, y + size, (alpha << 24) | (hit ? 0xF2A531 : 0x3A3A3A));
            if (hit) g.fill(x, y, x + size, y + 2, (alpha << 24) | 0xFFE08A);
        }
        g.drawString(font, line, cx - lw / 2, y + size + 5, (alpha << 24) | 0xE8E0D0, true);
    }

    /** The struggle meter, its timer and prompt */
    private static void struggle(GuiGraphics g, Font font, int w, int h, float partial) {
        // Lerps between the last two ticks' values, so the bar moves smoothly between ticks.
        float bar = Mth.lerp(partial, qShownLast, qShown);
        float s = clock + partial;
        float open = Mth.clamp((clock - qOpenedAt + partial) / 6F, 0F, 1F);
        float jolt = Math.max(0F, 1F - (clock - pressAt + partial) / 5F);

        // Blue edges that grow with the arcs and each press
        vignette(g, w, h, 0x3AA8FF, Math.round((0.12F + 0.45F * qArcs + 0.20F * jolt) * 255F),
                0.18F + 0.10F * qArcs);
        if (bar < 0.30F) {
            // Pulsing red edges while the bar is low
            float danger = ((0.30F - bar) / 0.30F) * (0.6F + 0.4F * Mth.sin(s * 0.5F));
            vignette(g, w, h, 0xC01818, Math.round(danger * 200F), 0.25F);
        }
        if (qMine && jolt > 0F) {
            // Brief screen flash after a press
            g.fill(0, 0, w, h, (Math.round(jolt * 40F) << 24) | 0xBFE6FF);
        }

        int cx = w / 2;
        // Starts 20 pixels low and rises to 78% of the height over six ticks.
        int y = Math.round(h * 0.78F) + Math.round((1F - open) * 20F); // Rises in rather than popping
        // The bar shakes harder the fuller it is
        int shake = Math.round((Mth.sin(s * 2.7F) * 0.6F + Mth.sin(s * 4.3F) * 0.4F)
                * (1F + bar * 3F));
        int bx = cx + shake;
        int by = y + Math.round(Mth.sin(s * 3.3F) * (0.5F + bar * 1F));
        g.fill(bx - QTE_HALF - 2, by - 2, bx + QTE_HALF + 2, by + 12, 0xF0000000);
        g.fill(bx - QTE_HALF, by, bx + QTE_HALF, by + 10, 0xFF1A1E26);
        int fw = Math.round(2 * QTE_HALF * bar);
        int x0 = bx - QTE_HALF;
        // Filled part: outer band, inner band, and a bright top line
        g.fill(x0, by, x0 + fw, by + 10, 0xFF1F7CFF);
        g.fill(x0, by + 2, x0 + fw, by + 8, 0xFF5BB8FF);
        g.fill(x0, by, x0 + fw, by + 2, 0xFFE6F6FF);
        for (int i = 0; i < 5; i++) {
            float r = Mth.sin(s * (1.7F + i * 0.9F) + i * 2.1F);
            int sx = x0 + fw + Math.round(r * 3F);
            // Each spark gets its own offset and loops down through 8 rows inside the 10-pixel
            // bar.
            int sy = by + 1 + Math.round(((i * 2.1F + s * 1.3F) % 8F));
            int len = 2 + Math.round((0.5F + 0.5F * r) * (3F + 6F * bar));
            g.fill(sx, sy, sx + len, sy + 1, 0xE0DFF4FF);         // sparks at the fill's edge
        }
        // Quarter ticks
        for (int q = 1; q < 4; q++) {
            // Example: with QTE_HALF 110, the marks sit 55, 110 and 165 pixels in from the left.
            int mx = x0 + q * 2 * QTE_HALF / 4;
            g.fill(mx, by, mx + 1, by + 10, 0x60FFFFFF);
        }
        // Time left, as a centred underline
        float timer = Mth.clamp(qLeft / 280F, 0F, 1F);
        int tw = Math.round(2 * QTE_HALF * timer);
        g.fill(bx - tw / 2, by + 14, bx - tw / 2 + tw, by + 15, timer > 0.3F ? 0xFFF2B531 : 0xFFE04030);

        if (qMine) {
            Component title = Component.translatable("hud.melmelix.hunt.qte")
                    .withStyle(ChatFormatting.BOLD);
            float pop = 1F + 0.3F * jolt;
            g.pose().pushPose();
            g.pose().translate(cx, by - 22, 0);
            g.pose().scale(1.8F * pop, 1.8F * pop, 1F);
            g.drawString(font, title, -font.width(title) / 2, -4, 0xFFBFE6FF, true);
            g.pose().popPose();

            // Switches every three ticks, giving about 3.3 blinks a second.
            boolean blink = ((int) (s / 3F)) % 2 == 0;
            Component keys = Component.translatable("hud.melmelix.hunt.qte_keys",
                    Minecraft.getInstance().options.keyJump.getTranslatedKeyMessage(),
                    Minecraft.getInstance().options.keyAttack.getTranslatedKeyMessage());
            g.drawString(font, keys, cx - font.width(keys) / 2, by + 19,
                    blink ? 0xFFFFFFFF : 0xFF9FB6C8, true);
        } else {
            Component who = Component.translatable("hud.melmelix.hunt.qte_watch", qWho);
            g.drawString(font, who, cx - font.width(who) / 2, by - 13, 0xFFBFE6FF, true);
        }
    }

    // ---- blackout ----------------------------------------------------------

    private static void blackoutLayer(GuiGraphics g, int w, int h, float partial) {
        float k = fall(partial);
        // Once the cut or the fall is complete, the screen is solid black and no effects are
        // drawn.
        if (bMode == 2 || k >= 1F) {
            g.fill(0, 0, w, h, 0xFF000000);
            return;
        }
        float s = clock + partial;
        // Sickly green tint that fades in quickly and out over the fall
        int tint = Math.round(Mth.clamp(0.35F * (1F - k), 0F, 1F)
                * Math.min(1F, k * 6F) * 255F);
        g.fill(0, 0, w, h, (tint << 24) | 0x9AA830);
        // Dark edges closing in, with a slight wobble
        vignette(g, w, h, 0x000000, Math.round(Math.min(1F, 0.5F + k) * 255F),
                0.15F + 0.50F * k + 0.04F * Mth.sin(s * 0.3F));
        // Full-screen darkening, with blinks past the middle of the fall
        float dim = k * k;
        if (k > 0.55F) {
            float blink = Mth.sin((k - 0.55F) * 22F);
            // Past 0.55 the sine makes short blinks to at least 60% black. Between blinks the
            // darkening goes back to k².
            if (blink > 0.6F) dim = Math.max(dim, 0.6F + 0.4F * ((blink - 0.6F) / 0.4F));
        }
        g.fill(0, 0, w, h, Math.round(Mth.clamp(dim, 0F, 1F) * 255F) << 24);
    }

    /** Edge vignette built from rectangular bands of falling alpha — GuiGraphics has rect fills only */
    private static void vignette(GuiGraphics g, int w, int h, int rgb, int alpha, float reach) {
        if (alpha <= 0) return;
        int bands = 10;
        // Depth is at most half the shorter side, so the bands from opposite edges never overlap.
        // It is at least 4 pixels.
        int depth = Math.max(4, Math.round(Math.min(w, h) * Mth.clamp(reach, 0F, 0.5F)));
        int step = Math.max(1, depth / bands);
        for (int i = 0; i < bands; i++) {
            float f = 1F - i / (float) bands;
            // The strongest band, at the edge, is capped at 120 of 255 alpha. Band i is scaled by
            // (1 - i/10)², so band 5 gets a quarter of that.
            int a = Math.round(Mth.clamp(alpha / 255F, 0F, 1F) * f * f * 120F);
            if (a <= 0) continue;
            int c = (a << 24) | (rgb & 0xFFFFFF);
            int o = i * step;
            // Top and bottom strips cover the full width. The side strips sit between them, so the
            // corners are not painted twice.
            g.fill(o, o, w - o, o + step, c);
            g.fill(o, h - o - step, w - o, h - o, c);
            g.fill(o, o + step, o + step, h - o - step, c);
            g.fill(w - o - step, o + step, w - o, h - o - step, c);
        }
    }
}
