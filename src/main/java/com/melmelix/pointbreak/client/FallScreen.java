package com.melmelix.pointbreak.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The falling vision: star streaks and coloured rings rushing outward from a growing bright
 * core, fading in from and out to white.
 *
 * <p>A client overlay that does not pause the game and ignores Esc. It is closed via
 * {@link PointbreakClient#fall} or closes itself shortly after its length.</p>
 *
 * <p>Deterministic: the streaks are hashed from their index and only phase rides time.</p>
 */
public class FallScreen extends Screen {

    private final int length;
    private int age;
    private boolean done;

    /** Ring colours, cycled across the rings over time. */
    static final int[] BANDS = {
        0xE8483C, 0xF0963A, 0xF2D84A, 0x58D86A, 0x4AA8F0, 0x8A62E8
    };

    public FallScreen(int length) {
        super(Component.translatable("vision.melmelix.pointbreak.fall"));
        // A length below 1 is raised to 1, which keeps the timing maths working.
        this.length = Math.max(1, length);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void tick() {
        age++;
        // Close on our own 30 ticks past the length in case it is never dismissed.
        if (age > length + 30) finish();
    }

    void finish() {
        done = true;
        // The screen is only cleared when it is still the current one, so a finish that comes late
        // never closes a different screen.
        if (minecraft != null && minecraft.screen == this) minecraft.setScreen(null);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partial) {
        // No default background; render() draws its own backplate.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        float t = age + partial;
        int w = width;
        int h = height;
        g.fill(0, 0, w, h, 0xFF020308);

        // The vanishing point drifts gently and the whole field slowly rolls.
        float cx = w / 2.0F + Mth.sin(t * 0.21F) * w * 0.05F;
        float cy = h / 2.0F + Mth.cos(t * 0.17F) * h * 0.05F;
        float roll = Mth.sin(t * 0.05F) * 0.35F + t * 0.01F;
        float maxR = (float) Math.hypot(w, h) * 0.6F;

        // Star streaks rushing outward, brightening as they near the edge.
        for (int i = 0; i < 90; i++) {
            float a = hash(i, 1) * Mth.TWO_PI + roll;
            // Each streak has its own starting phase and speed; frac wraps it from the edge back
            // to the centre.
            float z = frac(hash(i, 2) + t * (0.012F + 0.02F * hash(i, 3)));
            // Squaring z makes a streak move slowly near the centre and faster toward the edge.
            float r0 = z * z * maxR;
            float r1 = r0 + 6.0F + z * 40.0F;
            float al = Mth.clamp(z * 1.4F, 0.0F, 1.0F) * 0.8F;
            streak(g, cx, cy, a, r0, r1, argb(al, 0xDCE8FF), 1);
        }

        // Coloured rings of short dashes expanding outward.
        int rings = 12;
        for (int k = 0; k < rings; k++) {
            float z = frac((float) k / rings + t * 0.028F);
            float r = z * z * maxR;
            // The colour index moves on by one every 5 ticks.
            int col = BANDS[(k + (int) (t * 0.2F)) % BANDS.length];
            float al = Mth.clamp(z * 2.2F, 0.0F, 1.0F) * (0.8F + 0.2F * Mth.sin(t * 0.3F + k));
            // The dash count grows with the radius, held between 32 and 220.
            int seg = Math.max(32, Math.min(220, (int) (r * 1.4F)));
            float len = 2.0F + z * z * 26.0F;
            for (int i = 0; i < seg; i++) {
                // On odd rings the dashes are shifted by half a slot, and each ring rolls at a
                // slightly different rate.
                float a = (i + 0.5F * (k % 2)) * Mth.TWO_PI / seg + roll * (1.0F + 0.15F * k);
                float jitter = 0.85F + 0.3F * hash(i + k * 131, 9);
                streak(g, cx, cy, a, r * jitter, r * jitter + len, argb(al, col), z > 0.55F ? 2 : 1);
            }
        }

        // The growing bright core with a soft glow around it.
        float core = 3.0F + t * 0.18F;
        // The discs are drawn from the outside in, so the bright core at i = 0 ends up on top.
        for (int i = 7; i >= 0; i--) {
            disc(g, cx, cy, core * (1.0F + i * 0.55F), argb(i == 0 ? 0.9F : 0.07F, i < 3 ? 0xFFFFFF : 0xC8B8FF));
        }

        // White at the start, fading out, and again towards the end.
        float white = Math.max(1.0F - Mth.clamp(t / 12.0F, 0.0F, 1.0F),
                Mth.clamp((t - (length - 22)) / 18.0F, 0.0F, 1.0F));
        if (white > 0.01F) {
            g.fill(0, 0, w, h, argb(white, 0xFFFFFF));
        }
    }

    /** A filled disc drawn as one-pixel rows. */
    private static void disc(GuiGraphics g, float cx, float cy, float r, int argb) {
        int r0 = (int) Math.ceil(r);
        for (int dy = -r0; dy <= r0; dy++) {
            float hw = Mth.sqrt(Math.max(0.0F, r * r - dy * dy));
            if (hw >= 0.5F) {
                g.fill((int) (cx - hw), (int) cy + dy, (int) (cx + hw), (int) cy + dy + 1, argb);
            }
        }
    }

    /** A radial line from r0 to r1 at angle a, drawn as px-sized dots. */
    private static void streak(GuiGraphics g, float cx, float cy, float a, float r0, float r1, int argb, int px) {
        float c = Mth.cos(a);
        float s = Mth.sin(a);
        int n = Math.max(1, (int) (r1 - r0));
        for (int i = 0; i < n; i++) {
            float r = r0 + (r1 - r0) * i / n;
            int x = (int) (cx + c * r);
            int y = (int) (cy + s * r);
            g.fill(x, y, x + px, y + px, argb);
        }
    }

    private static int c(float v) {
        return Mth.clamp((int) (v * 255.0F), 0, 255);
    }

    private static int argb(float a, int rgb) {
        return c(a) << 24 | rgb & 0xFFFFFF;
    }

    private static float hash(int i, int salt) {
        // The same i and salt always give the same value from 0 to 1, so the streaks and jitter
        // stay the same from frame to frame.
        long x = i * 374761393L + salt * 668265263L;
        x = (x ^ (x >>> 13)) * 1274126177L;
        return ((x ^ (x >>> 16)) & 0xFFFFL) / 65535.0F;
    }

    private static float frac(float v) {
        return v - (float) Math.floor(v);
    }
}
