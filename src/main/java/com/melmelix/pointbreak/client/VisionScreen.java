/*
 * Plays a timed, non-pausing cinematic in which Minecraft client ticks advance an age counter and
 * each frame derives all drawing from that age plus the partial tick. Long visions cross-fade
 * through three painted scenes (space, a city, a hall holding a rendered Odin entity) with a
 * typewriter caption for each stage; visions shorter than 150 ticks stay on the space scene. A
 * white flash opens and ends the vision, and the screen closes itself 40 ticks after the length
 * runs out. Clicks or Esc tell the server once, through PointbreakNetwork, that the player
 * skipped; the shared done flag keeps that message to a single send.
 */
package com.melmelix.pointbreak.client;

import com.melmelix.pointbreak.PointbreakNetwork;
import com.melmelix.world.asgard.AsgardianEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Full-screen cinematic vision; its length is given in ticks. */
public class VisionScreen extends Screen {
    /**
     * Ticks at which the city and the hall are fully faded in; each fade starts FADE ticks
     * earlier, so the city fades in over ticks 94–110 and the hall over 189–205.
     */
    static final int T_CITY = 110;
    static final int T_ODIN = 205;
    static final int FADE = 16;

    /**
     * Clamped to at least 1, but spaceOnly is decided on the raw argument, so 0 or negative values
     * also give the short version.
     */
    private final int length;
    /**
     * Counts client ticks since the screen opened; render adds the partial tick to it for smooth
     * motion.
     */
    private int age;
    /**
     * Set by both finish and skip, so once either has run no skip message is sent.
     */
    private boolean done;
    /** Lazily created Odin, rendered via {@code InventoryScreen.renderEntityInInventory}. */
    private LivingEntity odin;
    /**
     * Latched after the first exception so Odin is never rebuilt or redrawn afterwards.
     */
    private boolean odinFailed;
    private final boolean spaceOnly;

    public VisionScreen(int length) {
        super(Component.translatable("vision.melmelix.pointbreak.title"));
        this.length = Math.max(1, length);
        this.spaceOnly = length < 150;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * The short version cannot be dismissed with Esc; only a click after its first 20 ticks skips
     * it.
     */
    @Override public boolean shouldCloseOnEsc() { return !spaceOnly; }

    @Override
    public void tick() {
        age++;
        // Gives 40 ticks of full white after the last frame before closing.
        if (age > length + 40) finish();
    }

    /** Marks the vision done and closes it if it is still the open screen. */
    void finish() {
        done = true;
        if (minecraft != null && minecraft.screen == this) minecraft.setScreen(null);
    }

    /** Tells the server once that the vision was skipped. */
    private void skip() {
        if (done) return;
        done = true;
        PointbreakNetwork.sendSkip();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // In the short version, clicks during the first second are ignored.
        if (!spaceOnly || age > 20) skip();
        // Always consumes the click, even when it is ignored, so widgets never see it.
        return true;
    }

    @Override
    public void onClose() {
        skip();
        super.onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // The scene paints its own sky.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        float t = age + partial;
        int w = width;
        int h = height;

        g.fill(0, 0, w, h, 0xFF000000);

        // Cross-fade weights sum to 1 during each fade; e.g. at t = 102, ramp(102, 94, 110) = 0.5,
        // so space and city are each drawn at half alpha.
        float aSpace = spaceOnly ? 1.0f : 1.0f - ramp(t, T_CITY - FADE, T_CITY);
        float aCity = spaceOnly ? 0.0f
                : ramp(t, T_CITY - FADE, T_CITY) * (1.0f - ramp(t, T_ODIN - FADE, T_ODIN));
        float aOdin = spaceOnly ? 0f : ramp(t, T_ODIN - FADE, T_ODIN);

        if (aSpace > 0.01f) space(g, t, w, h, aSpace);
        // Each scene receives time measured from the start of its own fade, so its animation
        // begins at 0 when it first appears.
        if (aCity > 0.01f) city(g, t - (T_CITY - FADE), w, h, aCity);
        if (aOdin > 0.01f) hall(g, t - (T_ODIN - FADE), w, h, aOdin);

        final String key;
        final float since;
        if (t < T_CITY || spaceOnly) {
            // Subtracting 12 makes caption() draw nothing for the first 12 ticks, while the
            // opening white is still strong.
            key = "vision.melmelix.pointbreak.1"; since = t - 12;
        } else if (t < T_ODIN) {
            key = "vision.melmelix.pointbreak.2"; since = t - T_CITY;
        } else if (t < T_ODIN + 70) {
            key = "vision.melmelix.pointbreak.3"; since = t - T_ODIN;
        } else {
            key = "vision.melmelix.pointbreak.4"; since = t - T_ODIN - 70;
        }
        caption(g, Component.translatable(key), since, w, h);

        // White fades out over ticks 0–18 and back in over the final 14 ticks; e.g. t = 9 gives 1
        // − 0.5 = 0.5 alpha.
        float white = Math.max(1.0f - ramp(t, 0, 18), ramp(t, length - 14, length));
        if (spaceOnly && t > length) white = 1.0f; // stay white once the short version ends
        if (white > 0.01f) g.fill(0, 0, w, h, argb(white, 0xFFFFFF));

        g.drawString(font, Component.translatable("vision.melmelix.pointbreak.skip"),
                w - 6 - font.width(Component.translatable("vision.melmelix.pointbreak.skip")),
                h - 12, 0x80A0A0A0, false);
    }

    // --- scene 1: space ---------------------------------------------------------
    private void space(GuiGraphics g, float t, int w, int h, float a) {
        // Here t is the global time, so the shooting star below always crosses during ticks 55–95.
        g.fillGradient(0, 0, w, h, argb(a, 0x02040C), argb(a, 0x0B1A33));
        g.fillGradient(0, h * 2 / 3, w, h, argb(a * 0f, 0x1B3B6B), argb(a * 0.7f, 0x2A5590));

        // Infinite flight: stars stream past the viewpoint.
        final float push = t / T_CITY;
        final int cx = w / 2;
        final int cy = h * 2 / 5;
        for (int i = 0; i < 260; i++) {
            float sx = hash(i, 1) * 2 - 1;
            float sy = hash(i, 2) * 2 - 1;
            // Each star's depth moves toward 0 at 0.25–0.75 of push and wraps back to 1 through
            // frac, so the field loops endlessly.
            float z = frac(hash(i, 3) - push * (0.25f + 0.5f * hash(i, 4)));
            // The 0.15 floor keeps the perspective divide below finite; small depth throws a star
            // far from the centre, where it is usually culled.
            float depth = 0.15f + z;
            int x = cx + (int) (sx * w * 0.6f / depth);
            int y = cy + (int) (sy * h * 0.6f / depth);
            if (x < 0 || y < 0 || x >= w || y >= h) continue;
            float tw = 0.6f + 0.4f * Mth.sin(t * 0.3f + i);
            // Near stars are brighter and, below depth 0.25, drawn 2 pixels wide.
            float b = Mth.clamp((1.0f - z) * 1.3f, 0, 1) * tw;
            int s = z < 0.25f ? 2 : 1;
            g.fill(x, y, x + s, y + s,
                    argb(a * b, hash(i, 5) < 0.2f ? 0xBFD8FF : 0xFFFFFF));
        }

        // A bright glow on the far horizon.
        int gx = w * 3 / 4;
        int gy = h * 2 / 3 - 4;
        // Ten layers from radius 40 down to 4; inner layers have larger k and higher alpha, and
        // overlapping translucent fills stack into a bright core.
        for (int r = 40; r > 0; r -= 4) {
            float k = 1.0f - r / 40.0f;
            g.fill(gx - r * 2, gy - r / 6, gx + r * 2, gy + r / 6 + 1,
                    argb(a * 0.06f + a * 0.05f * k, 0xDDEEFF));
            g.fill(gx - r / 6, gy - r, gx + r / 6 + 1, gy + r,
                    argb(a * 0.05f * k, 0xDDEEFF));
        }
        g.fill(gx - 2, gy - 2, gx + 3, gy + 3, argb(a, 0xFFFFFF));

        // Dark spires below the horizon.
        for (int i = 0; i < 9; i++) {
            // Spreads nine spires in equal slots across the width, each shifted by up to 0.6 of a
            // slot.
            int bx = (int) (w * (i + hash(i, 7) * 0.6f) / 9f);
            int top = h * 2 / 3 - (int) (h * 0.08f + h * 0.12f * hash(i, 8));
            spire(g, bx, top, h, (int) (6.0f + 8.0f * hash(i, 9)), argb(a, 0x05070C));
        }

        // A rainbow shooting star crossing once.
        float s = ramp(t, 55, 95);
        if (s > 0 && s < 1) {
            // The head travels from 0.2 w left of the screen to 0.2 w past its right edge while
            // descending.
            int x1 = (int) (-w * 0.2f + w * 1.4f * s);
            int y1 = (int) (h * 0.15f + h * 0.35f * s);
            int[] cols = {0xFF4040, 0xFFB040, 0xFFFF60, 0x60FF80, 0x60C0FF, 0xA070FF};
            for (int k = 0; k < cols.length; k++) {
                int len = 60;
                // Each of the six colour rows trails 30 segments up and to the left, fading
                // linearly from full to near zero alpha.
                for (int j = 0; j < len; j += 2) {
                    float c = 1.0f - j / (float) len;
                    g.fill(x1 - j * 2, y1 - j + k, x1 - j * 2 + 3, y1 - j + k + 1,
                            argb(a * c * 0.9f, cols[k]));
                }
            }
        }
    }

    // --- scene 2: the city ------------------------------------------------------
    private void city(GuiGraphics g, float t, int w, int h, float a) {
        g.fillGradient(0, 0, w, h * 3 / 4, argb(a, 0x0E3A4A), argb(a, 0xB0682A));
        g.fillGradient(0, h * 3 / 4, w, h, argb(a, 0x1A1408), argb(a, 0x050402));

        int horizon = h * 3 / 4;
        float drift = t * 0.15f;
        // Far spires and near ones, drifting at different speeds.
        for (int layer = 0; layer < 2; layer++) {
            int n = layer == 0 ? 14 : 9;
            for (int i = 0; i < n; i++) {
                float hx = hash(i + layer * 31, 11);
                // Drift pushes spires right; the modulo wraps x into [−20, w + 20) so they
                // re-enter from the left. The far layer moves at 0.4 of the near speed, and the
                // index offset of 31 gives the two layers different hash values.
                int x = ((int) (w * (i + hx) / n + (layer == 0 ? drift * 0.4f : drift)) % (w + 40)) - 20;
                int tall = (int) (h * (layer == 0 ? 0.18f : 0.30f) * (0.5f + hash(i + layer * 31, 12)));
                int half = (int) ((layer == 0 ? 4 : 7) + 6.0f * hash(i + layer * 31, 13));
                int col = layer == 0 ? 0xC8A060 : 0xF0C050;
                spire(g, x, horizon - tall, horizon, half, argb(a * (layer == 0 ? 0.7f : 1f), col));
                // A lit window halfway up.
                g.fill(x - 1, horizon - tall / 2, x + 1, horizon - tall / 2 + 2, argb(a * 0.8f, 0xFFF4C0));
            }
        }

        // Central spire between two lower ones; a rainbow band runs off to the right.
        int px = w / 2;
        spire(g, px, horizon - (int) (h * 0.55f), horizon, 16, argb(a, 0xF6D060));
        spire(g, px - 26, horizon - (int) (h * 0.40f), horizon, 11, argb(a, 0xE8C050));
        spire(g, px + 26, horizon - (int) (h * 0.40f), horizon, 11, argb(a, 0xE8C050));
        int[] cols = {0xFF6060, 0xFFC060, 0xFFFF80, 0x80FF90, 0x80D0FF, 0xB090FF};
        for (int k = 0; k < cols.length; k++) {
            float shimmer = 0.6f + 0.4f * Mth.sin(t * 0.4f + k);
            int y0 = horizon + 2 + k;
            // Six one-pixel stripes below the horizon run from just right of the central spire to
            // the screen edge, each shimmering with its own phase.
            g.fill(px + 20, y0, w, y0 + 1, argb(a * shimmer, cols[k]));
        }

        // Warm haze along the horizon.
        g.fillGradient(0, horizon - h / 4, w, horizon, argb(0, 0xFFE0A0), argb(a * 0.35f, 0xFFE0A0));
    }

    // --- scene 3: Odin's hall ---------------------------------------------------
    private void hall(GuiGraphics g, float t, int w, int h, float a) {
        g.fillGradient(0, 0, w, h, argb(a, 0x120C04), argb(a, 0x2A1A06));

        // Pillars receding toward the throne.
        for (int i = 0; i < 4; i++) {
            int inset = (int) (w * (0.06f + i * 0.09f));
            // Widths 22, 17, 12, 7 and brightness 1.0 to 0.4 make inner pillars look farther away.
            int pw = Math.max(4, 22 - i * 5);
            float b = 1.0f - i * 0.2f;
            g.fillGradient(inset, 0, inset + pw, h, argb(a * b, 0xB08A30), argb(a * b, 0x4A3410));
            g.fillGradient(w - inset - pw, 0, w - inset, h, argb(a * b, 0xB08A30), argb(a * b, 0x4A3410));
        }
        // A shaft of light down the centre.
        g.fillGradient(w / 2 - 50, 0, w / 2 + 50, h, argb(a * 0.25f, 0xFFE6A0), argb(0, 0xFFE6A0));

        // Steps up to the dais.
        for (int i = 0; i < 4; i++) {
            int sw = 70 + i * 26;
            // Steps are 6 pixels tall and stacked downward, each 26 pixels wider per side than the
            // one above.
            int y = h * 3 / 4 + i * 6;
            int col = i % 2 == 0 ? 0x8A6A26 : 0x6E521C;
            g.fill(w / 2 - sw, y, w / 2 + sw, y + 6, argb(a, col));
        }
        // The throne: frame and dark inner back.
        g.fill(w / 2 - 34, h / 4, w / 2 + 34, h * 3 / 4, argb(a, 0x7A5A1A));
        g.fill(w / 2 - 28, h / 4 + 6, w / 2 + 28, h * 3 / 4, argb(a, 0x3A2A0A));
        // Odin appears only once the hall fade passes 0.6, i.e. after about tick 198.6, and stands
        // at the throne foot with scale capped at 90.
        if (a > 0.6f) drawOdin(g, w / 2, h * 3 / 4 - 2, Math.min(h / 3.2f, 90), t);
    }

    // --- Odin: the actual entity, rendered in GUI space --------------------------
    private void drawOdin(GuiGraphics g, int x, int y, float scale, float t) {
        if (odinFailed || minecraft == null || minecraft.level == null) return;
        try {
            if (odin == null) {
                // Built once against the current client level and reused on every later frame.
                odin = AsgardianEntity.create(minecraft.level,
                        AsgardianEntity.Kind.ODIN, Vec3.ZERO, 180f, 0);
            }
            float sway = Mth.sin(t * 0.05f) * 4f;
            odin.setYBodyRot(180f + sway);
            odin.setYRot(180f + sway);
            odin.setYHeadRot(180f + sway * 1.5f);
            // Copying current rotations into the previous-tick fields stops the renderer
            // interpolating toward stale angles.
            odin.yHeadRotO = odin.yHeadRot;
            odin.yBodyRotO = odin.yBodyRot;
            odin.setXRot(-4f);
            odin.xRotO = odin.getXRot();

            // Combines a half turn about Z with a slight X tilt; the same tilt is passed
            // separately as the camera orientation.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            Quaternionf cam = new Quaternionf().rotateX(-0.06981317f);
            pose.mul(cam);
            InventoryScreen.renderEntityInInventory(g, x, y, scale, new Vector3f(0, 0, 0), pose, cam, odin);
        } catch (RuntimeException e) {
            odinFailed = true; // stop trying; the hall renders without Odin
        }
    }

    // --- caption with a typewriter reveal ----------------------------------------
    private void caption(GuiGraphics g, Component line, float since, int w, int h) {
        if (since < 0) return;
        String full = line.getString();
        // Reveals 1.6 characters per tick; e.g. since = 10 shows the first 16 characters.
        int shown = Mth.clamp((int) (since * 1.6f), 0, full.length());
        String text = full.substring(0, shown);
        List<FormattedCharSequence> rows = font.split(Component.literal(text).withStyle(ChatFormatting.ITALIC),
                Math.min(w - 40, 320));
        // Rows stack upward so the caption's bottom edge stays 34 pixels above the screen bottom
        // however many rows wrap.
        int y = h - 34 - rows.size() * 10;
        g.fill(w / 2 - Math.min(w - 40, 320) / 2 - 6, y - 4,
                w / 2 + Math.min(w - 40, 320) / 2 + 6, y + rows.size() * 10 + 2, 0x60000000);
        for (FormattedCharSequence r : rows) {
            g.drawCenteredString(font, r, w / 2, y, 0xFFF0E6C8);
            y += 10;
        }
    }

    /** One fake-3D tower as stacked rectangles widening toward the foot. */
    private static void spire(GuiGraphics g, int x, int top, int foot, int half, int argb) {
        // Clamping to 1 avoids a zero divisor when foot equals top.
        int tall = Math.max(1, foot - top);
        for (int y = top; y < foot; y += 2) {
            float k = (float) (y - top) / tall;
            // Half-width grows linearly over the top 1/2.2 of the height, then stays at half; e.g.
            // half 10, tall 100, 20 pixels down gives (int) 4.4 = 4.
            int hw = Math.max(1, (int) (half * Math.min(1.0f, k * 2.2f)));
            g.fill(x - hw, y, x + hw, y + 2, argb);
        }
    }

    private static float ramp(float t, float from, float to) {
        return Mth.clamp((t - from) / (to - from), 0, 1);
    }

    private static int argb(float a, int rgb) {
        // Alpha is scaled to 0–255 and clamped, so a = 0.5 gives 127 and out-of-range alphas
        // saturate.
        return (Mth.clamp((int) (a * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Deterministic per-(i, salt) value noise — the sky must not flicker. */
    private static float hash(int i, int salt) {
        long x = i * 374761393L + salt * 668265263L;
        x = (x ^ (x >>> 13)) * 1274126177L;
        // The low 16 bits divided by 65535 give a value in [0, 1] inclusive.
        return ((x ^ (x >>> 16)) & 0xFFFF) / 65535.0f;
    }

    private static float frac(float v) {
        // Uses floor so negative inputs wrap too: −0.3 gives 0.7.
        return v - (float) Math.floor(v);
    }
}
