/*
 * Draws the suit-icing HUD each frame, in this order: speed lines, frost at the edges, then either
 * the icing bar or the dial QTE. All of it is skipped when there is no player, the GUI is hidden
 * or a cinematic is running. The speed lines take the stronger of the flight rush and the
 * nose-dive value. A frozen suit shows the dial; an unfrozen but icing suit shows the bar. The
 * rush, frost and qte methods share one GL setup: each opens a quad buffer with begin and closes
 * it with end. GuiGraphics fills and text are drawn only outside those pairs.
 */
package com.melmelix.ironman.suitfx.flight.client;

import com.melmelix.client.ClientCinematic;
import com.melmelix.client.LowPerf;
import com.melmelix.client.flight.NoseDiveClient;
import com.melmelix.ironman.suitfx.SuitEnergy;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;

/**
 * HUD layer for suit icing: speed lines while rushing or nose-diving, frost
 * creeping in from the screen edges as the suit ices up, an icing bar while it
 * is not yet frozen, and the dial QTE once it is — lanes, a sweeping needle and
 * hit pips.
 */
public class IcingOverlay implements LayeredDraw.Layer {

    /**
     * These colours are plain RGB with no alpha. GuiGraphics fills OR in 0xFF000000, while the
     * vertex paths split them into channels and pass alpha separately.
     */
    private static final int FROST = 0xCFE8FF, ARC = 0x62D8FF, NEEDLE = 0xFFFFFF, RING = 0x3A5A70;
    /**
     * The dial radius is max(DIAL_MIN, shorter side × DIAL_SHARE). On a 480×270 GUI that is 270 ×
     * 0.12 = 32.4, while on a 200×150 GUI the 18 it gives is raised to 26.
     */
    static final float DIAL_SHARE = 0.12f;
    static final float DIAL_MIN = 26f;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null || mc.options.hideGui || ClientCinematic.active()) return;
        // ft is the fraction of the current tick. It is added to tickCount so that animations move
        // smoothly between ticks.
        float ft = delta.getGameTimeDeltaPartialTick(false);
        int w = g.guiWidth(), h = g.guiHeight();

        // Speed lines from a flight rush or a nose dive, whichever is stronger.
        float rush = Math.max(SuitFlightClient.rush(ft), NoseDiveClient.speedLines(ft));
        // Speed lines are skipped in low-performance mode or when the screen effect scale is zero.
        // Otherwise that scale also multiplies their alpha.
        if (rush > 0 && !LowPerf.on()
                && mc.options.screenEffectScale().get().floatValue() > 0f) {
            rush(g, w, h, rush, p.tickCount + ft,
                    mc.options.screenEffectScale().get().floatValue());
        }

        boolean frozen = SuitFlight.frozen(p);
        // A frozen suit reads as at least 0.3 icing, so the frost stays visible while it thaws.
        // For example, frozen with icing 0.1 draws as 0.3. This also means a frozen suit always
        // gets past the return below.
        float ice = frozen ? Math.max(0.3f, SuitFlight.icing(p))
                : SuitFlight.icing(p);
        if (ice <= 0f) return;

        if (!LowPerf.on()) frost(g, w, h, ice, p.tickCount + ft);
        if (!frozen) { indicator(g, mc, w, h, ice); return; }
        qte(g, mc, p, w, h, ft);
    }

    // --- Speed lines --------------------------------------------------------

    /** Radial streaks around the screen centre, tinted with the suit's core colour. */
    private static void rush(GuiGraphics g, int w, int h, float k, float time, float scale) {
        // The suit's core colour is split into 0–255 channels to tint every streak and smear.
        int rgb = SuitEnergy.core(Minecraft.getInstance().player);
        int cr = rgb >> 16 & 255, cg = rgb >> 8 & 255, cb = rgb & 255;
        float cx = w / 2f, cy = h / 2f;
        // reach is the half-diagonal, the distance from the centre to a corner. For a 480×270 GUI
        // it is about 275.4.
        float reach = (float) Math.hypot(cx, cy);
        BufferBuilder bb = begin();
        Matrix4f m = g.pose().last().pose();
        // Because the seed is fixed, every frame draws the same sequence. The streaks keep their
        // angles, and only their length, position and alpha follow k.
        RandomSource rnd = RandomSource.create(4242L); // stable pattern
        int lines = 56;
        for (int i = 0; i < lines; i++) {
            float ang = rnd.nextFloat() * Mth.TWO_PI;
            // The outer end of a streak lies at 55–100% of reach, scaled by 0.35–1 with k, so weak
            // rushes keep the lines nearer the centre. At k = 0 the length below is zero.
            float r1 = reach * (0.55f + 0.45f * rnd.nextFloat()) * (0.35f + 0.65f * k);
            float len = reach * (0.12f + 0.25f * rnd.nextFloat()) * k;
            float wd = 0.6f + rnd.nextFloat() * 0.9f;
            // The alpha is clamped to 0–1 before scaling. At k = 1, a random value of 0.5 and
            // scale 1, that gives 0.575 × 255 = 146.
            int a = (int)(Mth.clamp(k * (0.35f + 0.45f * rnd.nextFloat()) * scale, 0, 1) * 255);
            float c = Mth.cos(ang), sn = Mth.sin(ang);
            float x0 = cx + c * r1, y0 = cy + sn * r1;
            float x1 = cx + c * (r1 - len), y1 = cy + sn * (r1 - len);
            float px = -sn * wd, py = c * wd; // perpendicular half-width
            // The outer edge carries the tint and the inner edge is transparent white, so each
            // streak fades toward the centre.
            bb.addVertex(m, x0 - px, y0 - py, 0).setColor(cr, cg, cb, a);
            bb.addVertex(m, x0 + px, y0 + py, 0).setColor(cr, cg, cb, a);
            bb.addVertex(m, x1 + px, y1 + py, 0).setColor(255, 255, 255, 0);
            bb.addVertex(m, x1 - px, y1 - py, 0).setColor(255, 255, 255, 0);
        }
        // Past half strength: soft radial smears from the rim toward the
        // centre, slowly turning over time.
        float smear = Mth.clamp((k - 0.5f) * 2f, 0, 1);
        if (smear > 0) {
            for (int i = 0; i < 14; i++) {
                // The 14 spokes are evenly spaced and the whole ring turns 0.02 radians per tick.
                float ang = Mth.TWO_PI * i / 14 + time * 0.02f;
                float c = Mth.cos(ang), sn = Mth.sin(ang);
                float wd = reach * 0.06f;
                float x0 = cx + c * reach, y0 = cy + sn * reach; // rim
                float x1 = cx + c * reach * 0.35f, y1 = cy + sn * reach * 0.35f; // inner
                float px = -sn * wd, py = c * wd;
                // Smear alpha peaks at 70 × scale, well below the streaks.
                int a = (int)(smear * 70 * scale);
                bb.addVertex(m, x0 - px, y0 - py, 0).setColor(cr, cg, cb, a);
                bb.addVertex(m, x0 + px, y0 + py, 0).setColor(cr, cg, cb, a);
                // The two inner vertices coincide, so each quad collapses into a triangle that
                // tapers to a point.
                bb.addVertex(m, x1, y1, 0).setColor(cr, cg, cb, 0);
                bb.addVertex(m, x1, y1, 0).setColor(cr, cg, cb, 0);
            }
        }
        end(bb);
    }

    // --- Frost creeping in from the edges ----------------------------------

    private static void frost(GuiGraphics g, int w, int h, float ice, float time) {
        // With ice 0.5 the bands reach 0.23 of the width or height; with ice 1 they reach 0.38.
        float reach = 0.08f + 0.30f * ice;          // how far the crystals grow in
        // Band alpha tops out at 190. Corners covered by two bands come out more opaque.
        int a = (int)(Mth.clamp(ice, 0, 1) * 190);

        BufferBuilder bb = begin();
        Matrix4f m = g.pose().last().pose();
        // Four edge bands, each fading from solid frost to clear.
        int rx = (int)(w * reach), ry = (int)(h * reach);
        // The firstEdge flag puts the opaque side on the top or left edge; when it is false, the
        // opaque side is the bottom or right edge.
        band(bb, m, 0, 0, w, ry, a, true, true);      // top
        band(bb, m, 0, h - ry, w, h, a, true, false); // bottom
        band(bb, m, 0, 0, rx, h, a, false, true);     // left
        band(bb, m, w - rx, 0, w, h, a, false, false);// right

        // Crystal fingers poking in from each edge, seeded so they stay put.
        RandomSource rnd = RandomSource.create(1234L);
        int fingers = 18;
        for (int i = 0; i < fingers; i++) {
            // t is drawn before the edge, and the switch draws one more value. Reordering these
            // calls would rearrange every finger.
            float t = rnd.nextFloat();
            // Map t onto the perimeter: which edge, and where along it.
            int edge = rnd.nextInt(4);
            // Finger length is 5–23% of the shorter screen side, scaled by ice.
            float len = (0.05f + 0.18f * rnd.nextFloat()) * ice * Math.min(w, h);
            float wd = 3f + 6f * rnd.nextFloat();
            float x0, y0, x1, y1;
            switch (edge) {
                // Edges 0 to 3 are top, bottom, left and right. The tip drifts sideways by up to
                // ±20% of len.
                case 0 -> { x0 = t * w; y0 = 0; x1 = x0 + (rnd.nextFloat() - .5f) * len * .4f; y1 = len; }
                case 1 -> { x0 = t * w; y0 = h; x1 = x0 + (rnd.nextFloat() - .5f) * len * .4f; y1 = h - len; }
                case 2 -> { x0 = 0; y0 = t * h; x1 = len; y1 = y0 + (rnd.nextFloat() - .5f) * len * .4f; }
                default -> { x0 = w; y0 = t * h; x1 = w - len; y1 = y0 + (rnd.nextFloat() - .5f) * len * .4f; }
            }
            float dx = x1 - x0, dy = y1 - y0;
            // The minimum of 1 keeps the division finite when ice is near zero and the finger has
            // almost no length.
            float d = Math.max(1, Mth.sqrt(dx * dx + dy * dy));
            float px = -dy / d * wd, py = dx / d * wd;
            // Fingers use 80% of the band alpha, opaque white at the root fading to clear pale
            // blue at the tip.
            int fa = (int)(a * 0.8f);
            bb.addVertex(m, x0 - px, y0 - py, 0).setColor(255, 255, 255, fa);
            bb.addVertex(m, x0 + px, y0 + py, 0).setColor(255, 255, 255, fa);
            bb.addVertex(m, x1, y1, 0).setColor(207, 232, 255, 0);
            bb.addVertex(m, x1, y1, 0).setColor(207, 232, 255, 0);
        }
        end(bb);
    }

    /** A rectangular frost band fading from opaque on its screen edge to clear. */
    private static void band(BufferBuilder bb, Matrix4f m,
            int x0, int y0, int x1, int y1, int a, boolean horizontal, boolean firstEdge) {
        // These channels are the FROST colour, 0xCFE8FF, written out.
        int r = 207, gg = 232, b = 255;
        if (horizontal) {
            int top = firstEdge ? a : 0, bot = firstEdge ? 0 : a;
            bb.addVertex(m, x0, y0, 0).setColor(r, gg, b, top);
            bb.addVertex(m, x0, y1, 0).setColor(r, gg, b, bot);
            bb.addVertex(m, x1, y1, 0).setColor(r, gg, b, bot);
            bb.addVertex(m, x1, y0, 0).setColor(r, gg, b, top);
        } else {
            int left = firstEdge ? a : 0, right = firstEdge ? 0 : a;
            bb.addVertex(m, x0, y0, 0).setColor(r, gg, b, left);
            bb.addVertex(m, x0, y1, 0).setColor(r, gg, b, left);
            bb.addVertex(m, x1, y1, 0).setColor(r, gg, b, right);
            bb.addVertex(m, x1, y0, 0).setColor(r, gg, b, right);
        }
    }

    // --- The icing bar ------------------------------------------------------

    private static void indicator(GuiGraphics g, Minecraft mc, int w, int h, float ice) {
        // The bar is 62×5, centred horizontally, 72 pixels above the bottom of the GUI.
        int bw = 62, bh = 5, x = w / 2 - bw / 2, y = h - 72;
        // Above 0.7 icing the bar and label blink white: 4 ticks on, 4 off.
        boolean crit = ice > 0.7f && (mc.player.tickCount / 4) % 2 == 0;
        g.fill(x - 1, y - 1, x + bw + 1, y + bh + 1, 0xAA000000);
        g.fill(x, y, x + bw, y + bh, 0xFF1A2A38);
        // The fill width truncates bw × ice; ice 0.5 fills 31 of 62 pixels.
        g.fill(x, y, x + (int)(bw * ice), y + bh, 0xFF000000 | (crit ? 0xFFFFFF : ARC));
        var label = Component.translatable("hud.melmelix.suit_flight.icing");
        // The label is centred 11 pixels above the bar.
        g.drawString(mc.font, label, w / 2 - mc.font.width(label) / 2, y - 11,
                0xFF000000 | (crit ? 0xFFFFFF : FROST), true);
    }

    // --- The dial -----------------------------------------------------------

    private static void qte(GuiGraphics g, Minecraft mc, LocalPlayer p,
            int w, int h, float ft) {
        SuitFlightClient.Synced s = SuitFlightClient.synced(p);
        // Without synced state only the frost shows; no dial is drawn.
        if (s == null) return;

        int cx = w / 2, cy = h / 2;
        float radius = Math.max(DIAL_MIN, Math.min(w, h) * DIAL_SHARE);
        float needle = SuitFlightClient.needle(p, ft);

        // Hit/miss flash on the ring, fading linearly over 6 ticks.
        int sinceHit = SuitFlightClient.sinceTick(s.hitAt);
        int sinceMiss = SuitFlightClient.sinceTick(s.missAt);
        float hitFlash = sinceHit < 6 ? 1f - sinceHit / 6f : 0f;
        float missFlash = sinceMiss < 6 ? 1f - sinceMiss / 6f : 0f;
        float time = p.tickCount + ft;
        // The target arc spans ±22° around s.arc, and the needle counts as over it within that
        // range.
        boolean over = SuitFlight.angleGap(needle, s.arc) <= 22f;

        BufferBuilder bb = begin();
        Matrix4f m = g.pose().last().pose();
        // The ring uses 72 segments of 5°, or 36 of 10° in low-performance mode. Either span gives
        // arcQuad a single quad per segment.
        int seg = LowPerf.on() ? 36 : 72;
        float rIn = radius - 5f, rOut = radius + 5f;

        // Dark backdrop behind the dial so the lanes read against a busy world.
        arcQuad(bb, m, cx, cy, 0, rOut + 7f, 0, 360, 0x0A1620, 175);
        arcQuad(bb, m, cx, cy, rOut + 7f, rOut + 11f, 0, 360, 0x0A1620, 70);

        // Twelve hour ticks, the cardinals longer.
        for (int i = 0; i < 12; i++) {
            // Ticks sit every 30°, so i % 3 == 0 picks 0°, 90°, 180° and 270°, drawn 7 pixels long
            // instead of 4.5. Each tick is 1.8° wide.
            float a = i * 30f;
            float len = (i % 3 == 0) ? 7f : 4.5f;
            arcQuad(bb, m, cx, cy, rIn - len, rIn - 1.5f, a - 0.9f, a + 0.9f, 0x9FB8CC, 200);
        }

        // The ring, one arc per segment. Inside the target arc it pulses;
        // a hit flashes it white, a miss red.
        float pulse = 0.75f + 0.25f * Mth.sin(time * 0.5f);
        for (int i = 0; i < seg; i++) {
            float a0 = 360f * i / seg, a1 = 360f * (i + 1) / seg;
            float mid = (a0 + a1) / 2f;
            // A segment is in the arc when its midpoint is within 22° of the arc centre.
            boolean inArc = SuitFlight.angleGap(mid, s.arc) <= 22f;
            int colour = inArc ? mix(0x1E6E9A, ARC, pulse) : RING;
            int alpha = inArc ? 255 : 230;
            // A hit flash takes precedence; a miss only tints when no hit flash is active.
            if (hitFlash > 0f) colour = mix(colour, 0xFFFFFF, hitFlash);
            else if (missFlash > 0f) colour = mix(colour, 0xFF3030, missFlash);
            arcQuad(bb, m, cx, cy, rIn, rOut, a0, a1, colour, alpha);
        }

        // The target arc, end-capped so its edges read crisp.
        for (float edge : new float[]{
                s.arc - 22f, s.arc + 22f}) {
            // Each cap is 2° wide and overhangs the ring by 2.5 pixels on both sides.
            arcQuad(bb, m, cx, cy, rIn - 2.5f, rOut + 2.5f, edge - 1f, edge + 1f, NEEDLE, 255);
        }

        // The needle, brighter and wider while it is over the arc.
        int nc = over ? mix(ARC, 0xFFFFFF, 0.5f) : NEEDLE;
        // The needle runs from 18% of the radius behind the centre to 5 pixels past the ring. It
        // is half 2.6 wide at the base when over the arc, half 2 otherwise, and tapers to half 0.7
        // at the tip.
        needle(bb, m, cx, cy, needle, radius * 0.18f, rOut + 5f, over ? 2.6f : 2f, 0.7f, nc);
        // The hub is a dark 4.5-pixel disc with a white 2.5-pixel dot on top.
        arcQuad(bb, m, cx, cy, 0, 4.5f, 0, 360, RING, 255);
        arcQuad(bb, m, cx, cy, 0, 2.5f, 0, 360, NEEDLE, 255);
        // The vertex batch is flushed here, before the pips and text are drawn through
        // GuiGraphics.
        end(bb);

        // Three hit pips under the dial.
        int pipW = 10, gap = 4, total = 3 * pipW + 2 * gap;
        int px = cx - total / 2, py = (int)(cy + rOut + 14f);
        for (int i = 0; i < 3; i++) {
            // Pips light from the left, one per hit: hits of 0 or less lights none, and 3 or more
            // lights all three.
            boolean lit = i < s.hits;
            // A 1-pixel dark border surrounds each 4-pixel-tall pip.
            g.fill(px + i * (pipW + gap) - 1, py - 1, px + i * (pipW + gap) + pipW + 1, py + 5, 0xAA000000);
            g.fill(px + i * (pipW + gap), py, px + i * (pipW + gap) + pipW, py + 4,
                    0xFF000000 | (lit ? ARC : 0x2A3A48));
        }

        // State text: thawing on the ground or in water, otherwise frozen.
        boolean thawing = p.onGround() || p.isInWater();
        Component state = Component.translatable(
                thawing ? "hud.melmelix.suit_flight.thawing"
                        : "hud.melmelix.suit_flight.frozen");
        // The state text sits 26 pixels above the ring's outer edge.
        int ty = (int)(cy - rOut - 26f);
        g.drawString(mc.font, state, cx - mc.font.width(state) / 2, ty, 0xFFCFE8FF, true);
        if (thawing) {
            // Melt progress as a growing cyan bar.
            int sbw = 50, sbx = cx - sbw / 2, sby = ty + 11;
            // melt is the thawed fraction; icing 0.25 fills 75% of the 50-pixel bar, that is 37
            // pixels.
            float melt = Mth.clamp(1f - SuitFlight.icing(p), 0, 1);
            g.fill(sbx - 1, sby - 1, sbx + sbw + 1, sby + 3, 0xAA000000);
            g.fill(sbx, sby, sbx + (int)(sbw * melt), sby + 2, 0xFF62D8FF);
        }
        // The hint names the player's current jump key and sits 10 pixels below the pips' top.
        Component hint = Component.translatable("hud.melmelix.suit_flight.qte_hint",
                mc.options.keyJump.getTranslatedKeyMessage());
        g.drawString(mc.font, hint, cx - mc.font.width(hint) / 2, py + 10, 0xFFDDDDDD, true);
    }

    // --- Quad building ------------------------------------------------------

    private static BufferBuilder begin() {
        // These settings give blended position-colour quads with culling off, so quads show
        // whichever way their vertices wind. Every caller pairs this with end.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance()
                .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
    }

    private static void end(BufferBuilder bb) {
        // build gives null when no vertices were added, and the draw is skipped then. Cull and
        // blend are restored either way.
        MeshData mesh = bb.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /** A wedge of the needle, tail to tip in the given heading. deg: 0=N, 90=E. */
    private static void needle(BufferBuilder bb, Matrix4f m,
            float cx, float cy, float deg, float tail, float r1, float baseHalf,
            float tipHalf, int colour) {
        int r = colour >> 16 & 255, gg = colour >> 8 & 255, b = colour & 255;
        // A heading of 0° points up the screen, since y grows downward: 0 gives (0, −1) and 90
        // gives (1, 0).
        float dx = Mth.sin(deg * Mth.DEG_TO_RAD), dy = -Mth.cos(deg * Mth.DEG_TO_RAD);
        float nx = -dy, ny = dx; // perpendicular
        // The base sits tail behind the centre and the tip sits r1 ahead of it.
        float bx = cx - dx * tail, by = cy - dy * tail;
        float tx = cx + dx * r1, ty = cy + dy * r1;
        bb.addVertex(m, bx + nx * baseHalf, by + ny * baseHalf, 0).setColor(r, gg, b, 255);
        bb.addVertex(m, tx + nx * tipHalf, ty + ny * tipHalf, 0).setColor(r, gg, b, 255);
        bb.addVertex(m, tx - nx * tipHalf, ty - ny * tipHalf, 0).setColor(r, gg, b, 255);
        bb.addVertex(m, bx - nx * baseHalf, by - ny * baseHalf, 0).setColor(r, gg, b, 255);
    }

    /**
     * Each channel is interpolated and truncated separately, and the result has no alpha. ARC
     * mixed halfway with white gives 176, 235, 255.
     */
    private static int mix(int a, int b, float k) {
        int r = (int)Mth.lerp(k, a >> 16 & 255, b >> 16 & 255);
        int gg = (int)Mth.lerp(k, a >> 8 & 255, b >> 8 & 255);
        int bl = (int)Mth.lerp(k, a & 255, b & 255);
        return r << 16 | gg << 8 | bl;
    }

    /** A ring/wedge built from quads in ~6° steps about a centre. deg: 0=N, 90=E. */
    private static void arcQuad(BufferBuilder bb, Matrix4f m,
            float cx, float cy, float r0, float r1, float a0, float a1, int colour, int alpha) {
        int r = colour >> 16 & 255, gg = colour >> 8 & 255, b = colour & 255;
        // The number of steps is the span divided by 6, truncated, with a minimum of 1. So 360°
        // gives 60 quads, and spans under 12° give a single quad. An r0 of 0 turns each quad into
        // a triangle meeting at the centre.
        int steps = Math.max(1, (int)((a1 - a0) / 6f));
        for (int i = 0; i < steps; i++) {
            float t0 = a0 + (a1 - a0) * i / steps;
            float t1 = a0 + (a1 - a0) * (i + 1) / steps;
            // This uses the same heading convention as the needle: sin gives x and −cos gives y.
            float c0 = Mth.sin(t0 * Mth.DEG_TO_RAD), s0 = -Mth.cos(t0 * Mth.DEG_TO_RAD);
            float c1 = Mth.sin(t1 * Mth.DEG_TO_RAD), s1 = -Mth.cos(t1 * Mth.DEG_TO_RAD);
            bb.addVertex(m, cx + c0 * r0, cy + s0 * r0, 0).setColor(r, gg, b, alpha);
            bb.addVertex(m, cx + c1 * r0, cy + s1 * r0, 0).setColor(r, gg, b, alpha);
            bb.addVertex(m, cx + c1 * r1, cy + s1 * r1, 0).setColor(r, gg, b, alpha);
            bb.addVertex(m, cx + c0 * r1, cy + s0 * r1, 0).setColor(r, gg, b, alpha);
        }
    }
}
