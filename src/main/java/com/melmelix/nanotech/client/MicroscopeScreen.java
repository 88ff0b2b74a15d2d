/*
 * This is a client focusing minigame played over three rounds, each with a hidden target on a 0–1
 * focus scale. Scroll, drag and key input all go through turn(), which moves the focus. Each
 * tick(), the screen counts how long the focus has stayed within tolerance of the target; a full
 * hold advances the stage, and after the third round it sends NanoNetwork.sendScopeDone once.
 * render() paints the whole screen every frame. It draws the lens, then the scene for the current
 * stage with ghost copies and haze scaled by blur(), then an aperture mask and the HUD. tick()
 * also closes the screen when the player moves more than 6 blocks away or the sample is gone.
 */
package com.melmelix.nanotech.client;

import com.melmelix.nanotech.MicroscopeBlockEntity;
import com.melmelix.nanotech.NanoNetwork;
import com.melmelix.nanotech.NanoRegistry;

import java.util.Random;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;

/**
 * The microscope focusing game: three rounds, each with a hidden focus target. Scroll, drag or
 * W/S/arrow keys turn the focus; holding it close to the target long enough resolves the round and
 * raises the magnification. The lens shows a swarm, linked units, then a lattice, drawn doubled and
 * hazed while out of focus. After the last round the server is told through NanoNetwork. The screen
 * closes when the player walks away or the sample is gone.
 */
public class MicroscopeScreen extends Screen {

    /**
     * The magnification labels are indexed by the shown stage, 0 to 2.
     */
    private static final String[] MAG = {"x400", "x40,000", "x4,000,000"};
    /**
     * The focus counts as on-target when it is within 0.035 of the current target.
     */
    private static final float TOLERANCE = 0.035f;
    private static final int HOLD = 30; // ticks held on-target to finish a round

    private final BlockPos pos;
    /**
     * This flag only chooses which message appears after the last round.
     */
    private final boolean known;

    private final float[] target = new float[3];
    /**
     * The stage runs from 0 to 2 and stays at 2 once done is set.
     */
    private int stage;
    /**
     * focusLast holds the focus value at the last focus click sound and is used to throttle
     * clicks.
     */
    private float focus = 0.5f, focusLast = 0.5f;
    /**
     * resolvedAt starts at -100 so the resolve flash in render() is already faded out when the
     * screen opens.
     */
    private int hold, age, resolvedAt = -100, lastTick;
    private boolean done;

    public MicroscopeScreen(BlockPos pos, boolean known) {
        super(Component.translatable("screen.melmelix.microscope.title"));
        this.pos = pos;
        this.known = known;
        // Fresh hidden focus targets per visit, kept away from the starting focus of 0.5.
        Random r = new Random(pos.asLong() ^ System.nanoTime());
        for (int i = 0; i < 3; i++) {
            float v;
            // This rejection loop keeps targets in [0.1, 0.9) but outside (0.35, 0.65); e.g. 0.6
            // is redrawn and 0.3 is kept.
            do { v = 0.1f + r.nextFloat() * 0.8f; } while (Math.abs(v - 0.5f) < 0.15f);
            target[i] = v;
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private void sound(SoundEvent s, float pitch, float vol) {
        if (minecraft != null) minecraft.getSoundManager().play(SimpleSoundInstance.forUI(s, pitch, vol));
    }

    private float blur() {
        // The distance to the target is scaled by 3 and clamped. A miss of 0.2 gives 0.6, a miss
        // of 0.34 or more gives full blur, and at the tolerance edge blur is about 0.1.
        return done ? 0f : Mth.clamp(Math.abs(focus - target[stage]) * 3.0f, 0f, 1f);
    }

    @Override
    public void tick() {
        age++;
        // The limit of 36 is a squared distance, so the player may move up to 6 blocks from the
        // block centre before the screen closes.
        if (minecraft == null || minecraft.player == null || minecraft.level == null
                || minecraft.player.distanceToSqr(pos.getCenter()) > 36
                || !(minecraft.level.getBlockEntity(pos) instanceof MicroscopeBlockEntity be) || !be.hasSample()) {
            onClose();
            return;
        }
        // These checks still run after the game is finished, so a done screen still closes on
        // walk-away.
        if (done) return;
        // A tick off-target costs 2 held ticks, so drifting undoes progress twice as fast as
        // holding builds it.
        if (Math.abs(focus - target[stage]) < TOLERANCE) hold++; else hold = Math.max(0, hold - 2);
        if (hold >= HOLD) {
            hold = 0;
            resolvedAt = age;
            // The pitch rises with each round: 0.9, 1.05, then 1.2.
            sound(NanoRegistry.SCOPE_RESOLVED.get(), 0.9f + stage * 0.15f, 0.7f);
            // The server is notified only once, because done makes every later tick return early.
            if (stage >= 2) {
                done = true;
                NanoNetwork.sendScopeDone(pos);
            } else {
                stage++;
                // throw the focus off by 0.3 for the next round
                focus = Mth.clamp(focus + (focus < 0.5f ? 0.3f : -0.3f), 0f, 1f);
            }
        }
    }

    private void turn(float delta) {
        if (done) return;
        focus = Mth.clamp(focus + delta, 0f, 1f);
        // A click plays only after the focus has moved more than 0.04 since the last click and at
        // least 2 ticks have passed.
        if (Math.abs(focus - focusLast) > 0.04f && age - lastTick > 1) {
            focusLast = focus;
            lastTick = age;
            sound(NanoRegistry.SCOPE_FOCUS.get(), 0.8f + focus * 0.6f, 0.35f);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // One scroll notch moves the focus by 0.018, so about 56 notches cover the whole range.
        turn((float) dy * 0.018f);
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // The sign is flipped so that dragging upward (negative dy) raises the focus; about 286
        // pixels of drag cover the whole range.
        turn((float) -dy * 0.0035f);
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 87 || key == 265) { turn(0.012f); return true; } // W / up
        if (key == 83 || key == 264) { turn(-0.012f); return true; } // S / down
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Nothing here; render() paints the whole screen itself.
    }

    /** Deterministic pseudo-random value in [0, 1] for the given pair of integers. */
    private static float hash(int i, int k) {
        // Pairs of integers are mixed into scrambled bits; the same pair always gives the same
        // value, so the scenes stay stable from frame to frame.
        int h = i * 374761393 + k * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // The low 24 bits are kept and divided by their maximum, which puts the result in [0, 1].
        return ((h ^ (h >>> 16)) & 0xFFFFFF) / 16777215f;
    }

    private static int argb(float a, int rgb) {
        // Alpha is clamped to 0–255 and the colour is masked to 24 bits; e.g. a = 0.5 gives alpha
        // 127.
        return (Mth.clamp((int) (a * 255), 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    private static void dot(GuiGraphics g, float x, float y, int s, int col) {
        int ix = (int) x, iy = (int) y;
        g.fill(ix, iy, ix + s, iy + s, col);
    }

    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int col) {
        // The step count equals the longer axis span, so each step lands about one pixel further.
        // When n is 0, a single pixel is drawn.
        int n = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        for (int i = 0; i <= n; i++) {
            float k = n == 0 ? 0f : (float) i / n;
            int x = (int) (x0 + (x1 - x0) * k), y = (int) (y0 + (y1 - y0) * k);
            g.fill(x, y, x + 1, y + 1, col);
        }
    }

    private static void hexagon(GuiGraphics g, float cx, float cy, float r, float rot, int col) {
        for (int i = 0; i < 6; i++) {
            float a0 = rot + i * Mth.PI / 3, a1 = rot + (i + 1) * Mth.PI / 3;
            line(g, cx + Mth.cos(a0) * r, cy + Mth.sin(a0) * r,
                    cx + Mth.cos(a1) * r, cy + Mth.sin(a1) * r, col);
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        float t = age + pt;
        int w = width, h = height, cx = w / 2, cy = h / 2;
        // The lens radius is 42% of the smaller screen side; e.g. a 480×270 screen gives rad 113.
        int rad = (int) (Math.min(w, h) * 0.42f);

        g.fill(0, 0, w, h, 0xFF000000);
        // The lens: a round disc, brightest along its horizontal centre line.
        for (int y = -rad; y <= rad; y++) {
            int hw = (int) Math.sqrt(Math.max(0, rad * rad - y * y));
            // k is 1 on the centre row and falls to 0 at the top and bottom, blending from
            // 0x0A1018 at the rim to 0x1C2A38 in the middle.
            float k = 1f - (float) Math.sqrt(y * y) / rad;
            g.fill(cx - hw, cy + y, cx + hw, cy + y + 1,
                    argb(1f, mixRgb(0x0A1018, 0x1C2A38, k)));
        }

        float b = blur();
        int stageShown = done ? 2 : stage;
        // Scene drawing and overlays are clipped to the lens's bounding square; the aperture mask
        // later trims the corners.
        g.enableScissor(cx - rad, cy - rad, cx + rad, cy + rad);
        // Defocus: the image is drawn three times, the faint copies shifted sideways.
        float[] off = {0f, -b * 9f, b * 9f};
        // The loop counts down so the sharp copy (pass 0) is drawn last and on top. Below a blur
        // of 0.02 only that copy is drawn.
        for (int pass = (b > 0.02f) ? 2 : 0; pass >= 0; pass--) {
            // For example, at b = 0.6 the main copy has alpha 0.67 and the two ghosts have alpha
            // 0.21, shifted ±5.4 pixels.
            float alpha = pass == 0 ? 1f - 0.55f * b : 0.35f * b;
            float ms = off[pass];
            switch (stageShown) {
                case 0 -> swarm(g, cx + ms, cy, rad, t, alpha);
                case 1 -> units(g, cx + ms, cy, rad, t, alpha);
                default -> lattice(g, cx + ms, cy, rad, t, alpha);
            }
        }
        if (b > 0.02f) // haze over the blurred image
            g.fill(cx - rad, cy - rad, cx + rad, cy + rad, argb(0.45f * b, 0x1C2A38));
        // sharpen-flash when a round resolves
        float flash = Mth.clamp(1.0f - (t - resolvedAt) / 12f, 0f, 1f);
        if (flash > 0) g.fill(cx - rad, cy - rad, cx + rad, cy + rad, argb(0.35f * flash, 0xCFEFFF));
        g.disableScissor();

        // Aperture: black out everything outside the circle, with a dark inner rim.
        for (int y = -rad - 1; y <= rad + 1; y++) {
            int hw = (int) Math.sqrt(Math.max(0, rad * rad - y * y));
            // Rows above or below the circle get zero half-width, so the whole row is blacked out.
            if (Math.abs(y) > rad) hw = 0;
            g.fill(cx - rad - 2, cy + y, cx - hw, cy + y + 1, 0xFF000000);
            g.fill(cx + hw, cy + y, cx + rad + 2, cy + y + 1, 0xFF000000);
            // A 3-pixel half-transparent band just inside the edge darkens the rim wherever the
            // row is wide enough.
            if (hw > 3) {
                g.fill(cx - hw, cy + y, cx - hw + 3, cy + y + 1, 0x80000000);
                g.fill(cx + hw - 3, cy + y, cx + hw, cy + y + 1, 0x80000000);
            }
        }
        // Opaque bands above and below the circle.
        g.fill(cx - rad - 2, cy - rad - 2, cx + rad + 2, cy - rad, 0xFF000000);
        g.fill(cx - rad - 2, cy + rad + 1, cx + rad + 2, cy + rad + 3, 0xFF000000);
        // reticle
        g.fill(cx - 6, cy, cx - 2, cy + 1, 0x60B8E0FF);
        g.fill(cx + 3, cy, cx + 7, cy + 1, 0x60B8E0FF);
        g.fill(cx, cy - 6, cx + 1, cy - 2, 0x60B8E0FF);
        g.fill(cx, cy + 3, cx + 1, cy + 7, 0x60B8E0FF);

        hud(g, w, h, cx, cy, rad, b, t);
    }

    /**
     * Each channel is interpolated separately: k = 0 returns a and k = 1 returns c.
     */
    private static int mixRgb(int a, int c, float k) {
        int r = (int) Mth.lerp(k, (a >> 16) & 0xFF, (c >> 16) & 0xFF);
        int gg = (int) Mth.lerp(k, (a >> 8) & 0xFF, (c >> 8) & 0xFF);
        int bb = (int) Mth.lerp(k, a & 0xFF, c & 0xFF);
        return (r << 16) | (gg << 8) | bb;
    }

    // ---- stage one: the swarm (seven orbiting clumps of drifting particles) ----
    private static void swarm(GuiGraphics g, float cx, float cy, int rad, float t, float a) {
        // Particles are dealt round-robin into 7 clumps of about 27 each. Even clumps circle one
        // way and odd clumps the other.
        for (int i = 0; i < 190; i++) {
            int clump = i % 7;
            float ca = hash(clump, 1) * Mth.TWO_PI + t * 0.006f * (clump % 2 == 0 ? 1 : -1);
            // Each clump sits between 15% and 70% of the lens radius, and that distance breathes
            // by up to 15%.
            float cr = rad * (0.15f + 0.55f * hash(clump, 2)) * (0.85f + 0.15f * Mth.sin(t * 0.02f + clump));
            float px = cx + Mth.cos(ca) * cr, py = cy + Mth.sin(ca) * cr;
            float sa = hash(i, 3) * Mth.TWO_PI + t * (0.02f + hash(i, 4) * 0.05f);
            float sr = rad * 0.16f * hash(i, 5) * (0.7f + 0.3f * Mth.sin(t * 0.05f + i));
            int col = argb(a * (0.6f + 0.4f * hash(i, 6)),
                    hash(i, 7) < 0.2f ? 0x9FE6FF : 0xB8C4D0);
            // About 15% of the particles get a 3-pixel dot; the rest get 2 pixels.
            dot(g, px + Mth.cos(sa) * sr, py + Mth.sin(sa) * sr, hash(i, 8) < 0.15f ? 3 : 2, col);
        }
    }

    // ---- stage two: the units (hexagons linked to their near neighbours) ----
    private static void units(GuiGraphics g, float cx, float cy, int rad, float t, float a) {
        // All positions are computed before drawing so that the link pass can compare every pair.
        int n = 15;
        float[] xs = new float[n], ys = new float[n];
        for (int i = 0; i < n; i++) {
            float ang = hash(i, 11) * Mth.TWO_PI + t * 0.004f * (hash(i, 12) - 0.5f);
            float r = rad * (0.1f + 0.68f * hash(i, 13));
            xs[i] = cx + Mth.cos(ang) * r + Mth.sin(t * 0.03f + i) * 4f;
            ys[i] = cy + Mth.sin(ang) * r + Mth.cos(t * 0.027f + i * 1.3f) * 4f;
        }
        int link = argb(a * 0.55f, 0x6FB8E0);
        for (int i = 0; i < n; i++)
            for (int j = i + 1; j < n; j++) {
                float dx = xs[i] - xs[j], dy = ys[i] - ys[j];
                // A pair is linked when its distance is below √0.08 × rad (about 0.28 rad).
                // Starting j at i + 1 draws each link once.
                if (dx * dx + dy * dy < rad * rad * 0.08f) line(g, xs[i], ys[i], xs[j], ys[j], link);
            }
        for (int i = 0; i < n; i++) {
            float rot = t * 0.01f * (hash(i, 14) - 0.5f) + hash(i, 15) * 3f;
            float s = rad * 0.07f;
            hexagon(g, xs[i], ys[i], s, rot, argb(a, 0xC8D4E0));
            hexagon(g, xs[i], ys[i], s * 0.62f, rot, argb(a * 0.6f, 0x8FA0B4)); // the inset hex
            dot(g, xs[i] - 1, ys[i] - 1, 3, argb(a, 0xA8F0FF)); // core
            for (int k = 0; k < 3; k++) { // three swaying legs
                // The three legs are 120° apart and start at the hexagon's edge, at radius s.
                float la = rot + k * Mth.TWO_PI / 3 + 0.5f;
                float flex = 0.25f * Mth.sin(t * 0.2f + i + k);
                float lx = xs[i] + Mth.cos(la) * s, ly = ys[i] + Mth.sin(la) * s;
                line(g, lx, ly, lx + Mth.cos(la + flex) * s * 0.7f, ly + Mth.sin(la + flex) * s * 0.7f,
                        argb(a * 0.8f, 0xB8C4D0));
            }
        }
    }

    // ---- stage three: the lattice (a slowly rotating hexagonal grid) ----
    private static void lattice(GuiGraphics g, float cx, float cy, int rad, float t, float a) {
        // The spacing is 13% of the lens radius and pulses by ±3%.
        float sp = rad * 0.13f * (1f + 0.03f * Mth.sin(t * 0.06f)); // lattice spacing
        float rot = t * 0.002f;
        float cr = Mth.cos(rot), sr = Mth.sin(rot);
        int bond = argb(a * 0.5f, 0x7F9AB4);
        int atom = argb(a, 0xD8E4F0);
        int cell = argb(a, 0x7FF0FF); // the highlighted central unit cell
        int range = 8;
        for (int q = -range; q <= range; q++)
            for (int r = -range; r <= range; r++) {
                // Axial coordinates (q, r) are turned into hex-grid offsets and then rotated by
                // rot around the lens centre.
                float lx = sp * (1.732f * (q + r / 2f)), ly = sp * 1.5f * r;
                float x = cx + lx * cr - ly * sr, y = cy + lx * sr + ly * cr;
                // Cells whose centre lies beyond rad + sp are skipped; partly visible edge cells
                // are still drawn and are clipped by the scissor.
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) > (rad + sp) * (rad + sp)) continue;
                // This marks the centre cell and its six neighbours, that is, every cell within
                // axial distance 1.
                boolean inCell = Math.abs(q) <= 1 && Math.abs(r) <= 1 && Math.abs(q + r) <= 1;
                hexagon(g, x, y, sp * 0.98f, rot + Mth.PI / 6, inCell ? cell : bond);
                float jig = 0.6f * Mth.sin(t * 0.15f + q * 1.3f + r * 0.7f);
                // Only vertices 0, 2 and 4 get an atom dot; the jig offset moves it along x.
                for (int k = 0; k < 6; k += 2) { // atoms at alternating vertices
                    float va = rot + Mth.PI / 6 + k * Mth.PI / 3;
                    dot(g, x + Mth.cos(va) * sp + jig - 1, y + Mth.sin(va) * sp - 1, 3,
                            inCell ? cell : atom);
                }
            }
    }

    private void hud(GuiGraphics g, int w, int h, int cx, int cy, int rad, float b, float t) {
        int stageShown = done ? 2 : stage;
        g.drawCenteredString(font, Component.translatable("screen.melmelix.microscope.mag",
                MAG[stageShown], stageShown + 1), cx, cy - rad - 14, 0xFFB8E0FF);
        // the focus rail with its knob, and a sharpness bar beside it
        int bx = cx + rad + 18, top = cy - rad / 2, bottom = cy + rad / 2;
        g.fill(bx, top, bx + 3, bottom, 0xFF26323E);
        // A focus of 1 puts the knob at the top of the rail and 0 puts it at the bottom.
        int ky = (int) Mth.lerp(1.0f - focus, top, bottom);
        g.fill(bx - 4, ky - 2, bx + 7, ky + 2, 0xFFC8D4E0);
        float sharp = 1.0f - b;
        // The bar's height is proportional to sharpness, and it turns green once blur drops below
        // 0.1.
        int sh = (int) ((bottom - top) * sharp);
        g.fill(bx + 10, bottom - sh, bx + 13, bottom,
                argb(1f, sharp > 0.9f ? 0x7FF0A0 : 0x7FB8E0));
        g.drawString(font, Component.translatable("screen.melmelix.microscope.focus"),
                bx - 6, bottom + 6, 0xFF8FA0B4, false);
        // stage pips
        for (int i = 0; i < 3; i++) {
            // Finished stages are green, the current stage is blue and later stages are grey. Once
            // done, all three are green.
            int col = i < stage || done ? 0xFF7FF0A0 : (i == stage ? 0xFFB8E0FF : 0xFF3A4654);
            g.fill(cx - 22 + i * 18, cy + rad + 8, cx - 10 + i * 18, cy + rad + 12, col);
        }
        if (!done && hold > 0) { // the hold meter
            // The meter grows both ways from the centre, up to 40 pixels each side; e.g. a hold of
            // 15 gives a 40-pixel-wide bar.
            int hw = (int) (40 * hold / (float) HOLD);
            g.fill(cx - hw, cy + rad + 15, cx + hw, cy + rad + 16, 0xFF7FF0A0);
        }
        Component line = done
                ? Component.translatable(known ? "screen.melmelix.microscope.known"
                        : "screen.melmelix.microscope.resolved")
                : Component.translatable("screen.melmelix.microscope.hint");
        g.drawCenteredString(font, line, cx, cy + rad + 22, done ? 0xFF7FF0A0 : 0xFF8FA0B4);
        if (done)
            g.drawCenteredString(font, Component.translatable("screen.melmelix.microscope.makeup"),
                    cx, cy + rad + 34, 0xFFB8C4D0);
        g.drawString(font, Component.translatable("screen.melmelix.microscope.back"),
                6, h - 12, 0x80A0A0A0, false);
    }
}
