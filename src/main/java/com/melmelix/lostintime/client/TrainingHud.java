package com.melmelix.lostintime.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.AbilityBarLayer;
import com.melmelix.client.LowPerf;
import com.melmelix.flashback.Flashback;
import com.melmelix.lostintime.LostInTimeRegistry;
import com.melmelix.lostintime.TrainingCourse;
import com.melmelix.lostintime.TrainingNetwork;
import com.mojang.blaze3d.vertex.BufferBuilder;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * The training course's checklist panel: a row per station, with the current station's tip below. Fed by
 * {@link TrainingNetwork.Hud} messages from the server; shown only inside a flashback level.
 */
public final class TrainingHud implements LayeredDraw.Layer {

    /** State from the last Hud message, consumed by the layer. */
    private static int course;       // course id; 0 hides the panel
    private static int station = -1; // -1 = not started, >= count = complete, else the current station
    private static int have;         // progress toward the current station's need
    private static int mask;         // lit bits of the current station's pips
    private static int originX, originZ; // course origin

    /** Stores the state from a HUD message. */
    public static void receive(TrainingNetwork.Hud hud) {
        course = hud.course();
        station = hud.station();
        have = hud.have();
        mask = hud.mask();
        originX = hud.originX();
        originZ = hud.originZ();
    }

    private static boolean on(Minecraft mc) {
        return course != 0 && mc.level != null && mc.player != null && Flashback.isLevel(mc.level);
    }

    private static final int W = 136;
    private static final int GOLD = 0xFFE8C060, KHAKI = 0xFFD8CCA0, DIM = 0xFF8A846C, GREEN = 0xFF7CD070;
    private static final int PANEL = 0xA0141810, EDGE = 0xFF5E5E3E;

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Hidden with the GUI and outside a flashback level.
        if (!on(mc) || mc.options.hideGui) {
            // Clearing the course only on leaving the flashback level keeps progress while the GUI
            // is merely hidden.
            if (mc.level == null || !Flashback.isLevel(mc.level)) course = 0; // left the flashback: forget the course
            return;
        }
        Font font = mc.font;
        int n = TrainingCourse.count(course);
        long time = mc.level.getGameTime();
        // station may be -1 or past the end; the result is then expected to be null, which selects
        // the report or complete tip.
        TrainingCourse.Station cur = TrainingCourse.station(course, station);

        // Body: a roster row per station, the current one's tip wrapped under it.
        Component tipText = station < 0 ? Component.translatable("hud.melmelix.training.report")
                : cur == null ? Component.translatable("hud.melmelix.training.complete.tip")
                : Component.translatable("hud.melmelix.training." + cur.id + ".tip");
        List<FormattedCharSequence> tip = font.split(tipText, W - 10);
        // Only the current station can be masked, so at most one extra pips row is reserved.
        int rows = n + (cur != null && cur.masked() ? 1 : 0); // +1 for the masked station's pips row
        // Height must match the drawing below: 15 for the title, 10 per row, 4 for the divider, 9
        // per tip line, 3 of margin. With 4 rows and 2 tip lines that is 15+40+4+18+3 = 80.
        int h = 15 + rows * 10 + 4 + tip.size() * 9 + 3;

        float[] at = place(g.guiWidth(), g.guiHeight(), h);
        g.pose().pushPose();
        g.pose().translate(at[0], at[1], 0);
        g.pose().scale(at[2], at[2], 1f);
        int x = 0, y = 0;
        g.fill(x, y, x + W, y + h, PANEL);
        g.fill(x, y, x + W, y + 1, EDGE);
        g.fill(x, y + h - 1, x + W, y + h, EDGE);
        g.fill(x, y, x + 2, y + h, GOLD);

        int ty = y + 4;
        g.drawString(font, Component.translatable("hud.melmelix.training.course." + course), x + 6, ty, GOLD, true);
        // The complete badge needs both a null station and an index at or past the count, so the
        // not-started -1 never shows it.
        if (cur == null && station >= n) {
            Component done = Component.translatable("hud.melmelix.training.complete");
            g.drawString(font, done, x + W - 4 - font.width(done), ty, GREEN, true);
        }
        ty += 11;
        for (int i = 0; i < n; i++) {
            TrainingCourse.Station st = TrainingCourse.station(course, i);
            boolean done = i < station, now = i == station;
            int bx = x + 6, by = ty;
            if (done) { // a filled check mark
                g.fill(bx, by, bx + 7, by + 7, GREEN);
                g.fill(bx + 1, by + 4, bx + 3, by + 5, 0xFF102010);
                g.fill(bx + 2, by + 5, bx + 3, by + 6, 0xFF102010);
                g.fill(bx + 3, by + 3, bx + 4, by + 5, 0xFF102010);
                g.fill(bx + 4, by + 2, bx + 5, by + 4, 0xFF102010);
                g.fill(bx + 5, by + 1, bx + 6, by + 3, 0xFF102010);
            } else {
                // Alternates colour every 6 game ticks so the current station's box blinks.
                int c = now ? ((time / 6) % 2 == 0 ? GOLD : 0xFFB89040) : DIM;
                g.fill(bx, by, bx + 7, by + 1, c); g.fill(bx, by + 6, bx + 7, by + 7, c);
                g.fill(bx, by, bx + 1, by + 7, c); g.fill(bx + 6, by, bx + 7, by + 7, c);
            }
            Component name = Component.translatable("hud.melmelix.training." + st.id);
            g.drawString(font, name, bx + 11, ty, done ? DIM : now ? 0xFFFFFFFF : KHAKI, now);
            // Counts cap at need so overshoot never reads like 5/3.
            if (now && st.need > 1 && !st.masked()) { // masked shows its row below instead of a duplicate count
                String c = Math.min(have, st.need) + "/" + st.need;
                g.drawString(font, c, x + W - 5 - font.width(c), ty, GOLD, true);
            }
            ty += 10;
            if (now && st.masked()) { // the masked station's pips row
                pips(g, font, st, x + 17, ty);
                ty += 10;
            }
        }
        // The current station's instructions, under a divider.
        g.fill(x + 6, ty + 1, x + W - 6, ty + 2, EDGE);
        ty += 4;
        for (FormattedCharSequence line : tip) {
            g.drawString(font, line, x + 6, ty, KHAKI, false);
            ty += 9;
        }
        g.pose().popPose();
    }

    /**
     * Picks the panel's placement, {@code [x, y, scale]} in GUI px: bottom-left, beside the hotbar, scaled to fit
     * (at most {@code 0.85}). Below {@code 0.5} it moves up above the hotbar with a scale clamped to
     * {@code 0.4..0.85}, and it shrinks further (never below {@code 0.4}) to stay clear of a shown ability bar.
     */
    static float[] place(int gw, int gh, int h) {
        final float pad = 4f, maxScale = 0.85f, minScale = 0.5f;
        float s = maxScale;
        // Width left of the hotbar: half the screen minus its 91 px half-width, the padding and a
        // 6 px gap.
        float roomW = gw / 2f - 91f - pad - 6f;
        s = Math.min(s, roomW / W);
        // The panel may take at most half the screen height.
        s = Math.min(s, gh * 0.5f / h);
        float bottom = gh - 16;
        if (s < minScale) { // a small window: raise the panel above the hotbar
            // Once raised above the hotbar it may use 45% of the width, clamped to 0.4..0.85.
            s = Mth.clamp(Math.min(gw * 0.45f / W, gh * 0.5f / h), 0.4f, maxScale);
            bottom = gh - 52;
        }
        // If the ability bar starts left of the panel's right edge, shrink to fit 12 px short of
        // it, but never below 0.4, so overlap is still possible.
        if (AbilityBarLayer.shownNow() && (float) AbilityBarLayer.shownLeft < pad + W * s + pad) {
            s = Math.max(0.4f, (AbilityBarLayer.shownLeft - 12) / (float) W);
        }
        // y is chosen so the scaled panel's bottom sits at the chosen bottom line.
        return new float[]{pad, bottom - h * s, s};
    }

    /** The masked station's pips: one per needed hit, lit by the mask, with a count; rolls show labels instead. */
    private static void pips(GuiGraphics g, Font font, TrainingCourse.Station st, int x, int y) {
        if (st == TrainingCourse.Station.ROLLS) {
            // Rolls: three labels, lit green once done.
            for (int i = 0; i < 3; i++) {
                // Bit i of the mask marks roll i done; only bits 0..2 are read.
                boolean lit = (mask & (1 << i)) != 0;
                Component c = Component.translatable("hud.melmelix.training.roll." + i);
                g.drawString(font, c, x, y, lit ? GREEN : DIM, lit);
                x += font.width(c) + 8;
            }
            return;
        }
        for (int i = 0; i < st.need; i++) {
            // Assumes need fits within the mask's 32 bits; each pip is 12 px apart.
            boolean lit = (mask & (1 << i)) != 0;
            int c = lit ? GREEN : 0xFF6A3A30;
            g.fill(x + i * 12, y + 1, x + i * 12 + 8, y + 9, c);
            g.fill(x + i * 12 + 2, y + 3, x + i * 12 + 6, y + 7, lit ? 0xFFE8FFE0 : 0xFFD8D0B8);
        }
        // The count comes from all set bits, not only those below need.
        String c = Integer.bitCount(mask) + "/" + st.need;
        g.drawString(font, c, x + st.need * 12 + 4, y, GOLD, true);
    }

    /** World-frame course markers; currently switched off. */
    @EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
    public static final class Markers {
        private Markers() {}

        private static final boolean SHOWN = false;

        @SubscribeEvent
        public static void onStage(RenderLevelStageEvent event) {
            // The markers are disabled: SHOWN is false and this handler draws nothing.
            Minecraft.getInstance();
        }

        /** Two crossed fading columns, a slowly turning ground ring and a hovering diamond. */
        private static void beacon(BufferBuilder b, Matrix4f m, float x, float y, float z, float time,
                                   float r, float g, float bl) {
            float pulse = 0.8f + 0.2f * Mth.sin(time * 0.12f);
            float hw = 0.22f;
            float top = LowPerf.on() ? 6.0f : 9.0f; // Low: a shorter pillar
            column(b, m, x - hw, z, x + hw, z, y, top, r, g, bl, 0.30f * pulse);
            column(b, m, x, z - hw, x, z + hw, y, top, r, g, bl, 0.30f * pulse);
            // Ground ring, about a block in radius.
            int seg = LowPerf.on() ? 16 : 32;
            float rIn = 0.95f, rOut = 1.15f, spin = time * 0.03f;
            for (int i = 0; i < seg; i++) {
                // Skipping i%4==3 leaves 8 gaps at 32 segments, 4 at 16.
                if (i % 4 == 3) continue; // a gap every fourth segment
                float a0 = spin + i * Mth.TWO_PI / seg, a1 = spin + (i + 1) * Mth.TWO_PI / seg;
                float yy = y + 0.04f, al = 0.55f * pulse;
                b.addVertex(m, x + Mth.cos(a0) * rIn, yy, z + Mth.sin(a0) * rIn).setColor(r, g, bl, al);
                b.addVertex(m, x + Mth.cos(a1) * rIn, yy, z + Mth.sin(a1) * rIn).setColor(r, g, bl, al);
                b.addVertex(m, x + Mth.cos(a1) * rOut, yy, z + Mth.sin(a1) * rOut).setColor(r, g, bl, al);
                b.addVertex(m, x + Mth.cos(a0) * rOut, yy, z + Mth.sin(a0) * rOut).setColor(r, g, bl, al);
            }
            diamond(b, m, x, y + 2.6f, z, time, 0.28f, r, g, bl);
        }

        private static void column(BufferBuilder b, Matrix4f m, float x0, float z0, float x1, float z1,
                                   float y, float h, float r, float g, float bl, float a) {
            b.addVertex(m, x0, y, z0).setColor(r, g, bl, a);
            b.addVertex(m, x1, y, z1).setColor(r, g, bl, a);
            // Top vertices get alpha 0 so each column fades out upward.
            b.addVertex(m, x1, y + h, z1).setColor(r, g, bl, 0);
            b.addVertex(m, x0, y + h, z0).setColor(r, g, bl, 0);
        }

        private static void diamond(BufferBuilder b, Matrix4f m, float x, float y, float z, float time,
                                    float s, float r, float g, float bl) {
            float bob = 0.12f * Mth.sin(time * 0.1f);
            float yaw = time * 0.05f;
            float cx = Mth.cos(yaw) * s, cz = Mth.sin(yaw) * s, yc = y + bob;
            for (int k = 0; k < 2; k++) { // two crossed quads = a billboard-ish diamond, cheap and readable
                // The second quad uses the first's direction turned 90 degrees, crossing it.
                float dx = k == 0 ? cx : -cz, dz = k == 0 ? cz : cx;
                b.addVertex(m, x, yc - s * 1.4f, z).setColor(r, g, bl, 0.85f);
                b.addVertex(m, x + dx, yc, z + dz).setColor(r, g, bl, 0.85f);
                b.addVertex(m, x, yc + s * 1.4f, z).setColor(r, g, bl, 0.85f);
                b.addVertex(m, x - dx, yc, z - dz).setColor(r, g, bl, 0.85f);
            }
        }
    }

    /** Mod-bus registration of the HUD layer and the target renderer (client only). */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void layers(RegisterGuiLayersEvent event) {
            // Drawn above all other HUD layers.
            event.registerAboveAll(MelmeLixMod.id("training_hud"), new TrainingHud());
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerEntityRenderer(LostInTimeRegistry.TRAINING_TARGET.get(), TrainingTargetRenderer::new);
        }
    }
}
