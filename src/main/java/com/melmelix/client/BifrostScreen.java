package com.melmelix.client;

import com.melmelix.ability.HeldAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.SummonBifrostPayload;
import com.melmelix.world.asgard.BifrostDestinations;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;

/**
 * Destination picker for the Bifrost, with a tunnel of light drawn in its panel.
 */
public class BifrostScreen extends DestinationScreen {

    /** Number of streaks in the tunnel. */
    private static final int STREAKS = 220;

    public BifrostScreen() {
        super(Component.translatable("screen.melmelix.bifrost.title"),
                Component.translatable("screen.melmelix.bifrost.open"));
    }

    @Override protected boolean asksForY() { return false; }
    @Override protected int bookmarkKind() { return 0; }

    @Override
    protected boolean offers(ResourceKey<Level> dimension) {
        return BifrostDestinations.allowed(dimension);
    }

    /** Without the summon ability, only the story road is offered. */
    @Override
    protected boolean storyRoad() {
        // With the summon ability, this returns false and the bookmarks are offered instead.
        return !bookmarksAllowed();
    }

    @Override
    protected boolean bookmarksAllowed() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Without a local player, bookmarks are refused.
        return p != null && HeldAbilities.grants(p, GemAbility.SUMMON_BIFROST);
    }

    @Override
    protected void send(ResourceLocation dimension, double x, double y, double z) {
        PacketDistributor.sendToServer(new SummonBifrostPayload(dimension, x, y, z));
    }

    @Override
    protected void drawPanel(GuiGraphics g, int x, int y, int w, int h, int cx, int artCy, float t) {
        // The frame, the bevel and the inset field.
        g.drawManaged(() -> BifrostScreen.drawFrame(g, x, y, w, h));

        // The tunnel, clipped to the inset.
        int ix = x + 4, iy = y + 4, iw = w - 8, ih = h - 8;
        // The scissor keeps the tunnel's spokes and streaks, which reach up to about 234 units
        // from the centre, inside the inset field.
        g.enableScissor(ix, iy, ix + iw, iy + ih);
        BifrostScreen.drawTunnel(g, cx, artCy, t, 1f);
        g.disableScissor();
    }

    /** The panel's frame: shadow, bevel, border and the dark field inside. */
    private static void drawFrame(GuiGraphics g, int x, int y, int w, int h) {
        int shadow = 0xFF2A1A04;
        int frame = 0xFFC9971E;
        int light = 0xFFFFE28A;
        int deep = 0xFF7A4E0C;
        int inner = 0xFFE8BE48;
        int back = 0xFF07060E;
        // The order matters: each fill paints over the last, shadow first and the dark field last.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, shadow);
        g.fill(x, y, x + w, y + h, frame);
        g.fill(x, y, x + w - 1, y + 1, light);
        g.fill(x, y, x + 1, y + h - 1, light);
        g.fill(x + 1, y + h - 1, x + w, y + h, deep);
        g.fill(x + w - 1, y + 1, x + w, y + h, deep);
        g.fill(x + 2, y + 2, x + w - 2, y + 3, inner);
        // These inset bounds must match the scissor rectangle in drawPanel.
        int ix = x + 4, iy = y + 4, iw = w - 8, ih = h - 8;
        g.fill(ix - 1, iy - 1, ix + iw + 1, iy + ih + 1, 0xFF5A3A08);
        g.fill(ix, iy, ix + iw, iy + ih, back);
    }

    /* The streaks' seeds (angle, speed, phase, hue), computed once. */
    private static final float[] STREAK_ANGLE = new float[STREAKS];
    private static final float[] STREAK_SPEED = new float[STREAKS];
    private static final float[] STREAK_PHASE = new float[STREAKS];
    private static final float[] STREAK_HUE = new float[STREAKS];
    static {
        for (int i = 0; i < STREAKS; i++) {
            // Each streak uses its own hash inputs, so the layout is the same on every run.
            STREAK_ANGLE[i] = hash(i * 3 + 1) * 360f;
            STREAK_SPEED[i] = 0.35f + hash(i * 3 + 2) * 0.5f;
            STREAK_PHASE[i] = hash(i * 3 + 3);
            STREAK_HUE[i] = hash(i * 7 + 5);
        }
    }

    /** Reused rotation, so no quaternion is allocated per rotate. */
    private static final Quaternionf ROT = new Quaternionf();

    private static void rotate(GuiGraphics g, float degrees) {
        // Only ROT is reused here, so this is meant for single-threaded render use.
        g.pose().mulPose(ROT.identity().rotationZ(degrees * (float) (Math.PI / 180.0)));
    }

    /** Draws the tunnel centred on ({@code cx}, {@code cy}). */
    static void drawTunnel(GuiGraphics g, int cx, int cy, float time, float strength) {
        // Also called from the travel overlay with its own pose already translated and scaled.
        g.drawManaged(() -> BifrostScreen.tunnel(g, cx, cy, time, strength));
    }

    /** The tunnel effect: coloured spokes, thin bright spokes and streaks rushing outwards.
     *
     *  <p>{@code strength} (0..1) scales every alpha; {@code time} drives the motion. */
    private static void tunnel(GuiGraphics g, int cx, int cy, float time, float strength) {
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);

        // Wide, faint coloured spokes.
        for (int i = 0; i < 28; i++) {
            // 12.857142 is 360 / 28, so the 28 spokes are evenly spaced.
            float angle = i * 12.857142f + time * 4;
            float hue = Mth.frac(i / 28f + time * 0.02f);
            int color = Mth.hsvToRgb(hue, 0.45f, 1.0f) & 0xFFFFFF;
            // At full strength the alpha is 22 out of 255, which keeps these spokes faint.
            int alpha = (int) (strength * 22);
            g.pose().pushPose();
            BifrostScreen.rotate(g, angle);
            g.fill(6, -4, 200, 4, (alpha << 24) | color);
            g.pose().popPose();
        }

        // Thin near-white spokes through the centre.
        for (int i = 0; i < 12; i++) {
            g.pose().pushPose();
            BifrostScreen.rotate(g, i * 15 + time * 10);
            int alpha = (int) (strength * 70);
            // The lengths cycle through half-widths of 14, 18 and 22.
            g.fill(-14 - (i % 3) * 4, 0, 14 + (i % 3) * 4, 1, (alpha << 24) | 0xF4F6FF);
            g.pose().popPose();
        }

        // Streaks moving outwards, growing longer and thicker as they go.
        for (int i = 0; i < BifrostScreen.STREAKS; i++) {
            float angle = BifrostScreen.STREAK_ANGLE[i];
            float speed = BifrostScreen.STREAK_SPEED[i];
            // Each streak loops once per 1/speed time units, offset by its own phase.
            float phase = Mth.frac(time * speed + BifrostScreen.STREAK_PHASE[i]);
            // Radius grows quadratically, so streaks speed up outwards: from 4 at phase 0 to 174
            // at phase 1.
            float r0 = 4 + phase * phase * 170;
            float len = 4 + phase * 60;
            // Fades in over the first 62.5% of phase, then dims to 70% at the end; at full
            // strength the peak alpha is about 235.
            int alpha = (int) (strength * Mth.clamp(phase * 1.6f, 0f, 1f)
                    * (1f - phase * 0.3f) * 235);
            int color = Mth.hsvToRgb(Mth.frac(BifrostScreen.STREAK_HUE[i] + time * 0.05f), 0.4f, 1.0f)
                    & 0xFFFFFF;
            g.pose().pushPose();
            BifrostScreen.rotate(g, angle);
            g.fill((int) r0, 0, (int) (r0 + len), phase > 0.7f ? 3 : phase > 0.4f ? 2 : 1,
                    (alpha << 24) | color);
            g.pose().popPose();
        }

        g.pose().popPose();
    }

    private static float hash(int n) {
        n = (n << 13) ^ n;
        // Integer overflow is part of the mixing; the mask keeps the value non-negative, giving a
        // result in [0, 1).
        return ((n * (n * n * 15731 + 789221) + 1376312589) & 0x7fffffff) / 2147483648.0f;
    }
}
