package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The Eye emblem built from solid shapes.
 *
 * <p>A dark elliptical backing shell, a rim of gold plates with rune glyphs, a
 * gold eye ring over a bronze inner band with rune dashes, two hinged lids, an
 * arched cage of bars, two side tubes and a glowing gem at the center. The lids
 * and cage follow the {@code gate} (openness) value; the gem and the soft glow
 * follow {@code charge} (state) and {@code emit}.</p>
 */
public final class EyeModel {

    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    // Palette — two golds plus a deep brown so every band reads.
    private static final float[] GOLD = {0.80f, 0.63f, 0.30f, 1f};
    private static final float[] GOLD_LIGHT = {0.93f, 0.78f, 0.43f, 1f};
    private static final float[] GOLD_WORN = {0.70f, 0.54f, 0.25f, 1f};
    private static final float[] BRONZE = {0.58f, 0.43f, 0.19f, 1f};
    private static final float[] BRONZE_DARK = {0.30f, 0.22f, 0.10f, 1f};
    private static final float[] RUNE = {0.20f, 0.14f, 0.06f, 1f};

    // Dimensions (rim radius 0.5).
    private static final float W = 0.50f;          // rim outer x-radius (slightly wide)
    private static final float H = 0.37f;          // rim outer y-radius
    private static final float RING_OUT = 0.30f;   // eye ring outer radius
    private static final float RING_IN = 0.255f;   // eye ring inner radius
    private static final float RUNES_IN = 0.19f;   // inner bronze band inner radius
    private static final float LID = 0.185f;       // lid half-ellipse radius

    private static final int O = OverlayTexture.NO_OVERLAY;

    private EyeModel() {}

    public static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                            float time, int charge, float gate, float emit) {
        draw(pose, buffers, light, time, charge, gate, emit, false);
    }

    /**
     * @param emit      emissive glow strength
     * @param bothSides true = also draw a mirrored rear face (with dimmer glow)
     */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light,
                            float time, int charge, float gate, float emit, boolean bothSides) {
        // Openness is clamped to 0..1 so the smoothstep eases in the lids and cage stay in range;
        // a value like 1.4 would otherwise overshoot the tilts and the lid squash.
        gate = Mth.clamp(gate, 0f, 1f);
        VertexConsumer flat = buffers.getBuffer(RenderType.entitySolid(WHITE));

        // Hollow shell: a dark band reads as thickness from every side.
        int seg = 48;
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            // The backing shell is drawn once, outside face(), with a bottom face at z -0.05;
            // shrinking it to 0.985 of the rim keeps its outer wall just inside the gold plates so
            // the two walls don't z-fight.
            wedge(flat, pose, 0, 0, W * 0.985f, H * 0.985f, a0, a1, -0.050f, 0.020f, BRONZE_DARK, light, true);
        }

        // === FRONT FACE =====================================================
        face(pose, buffers, light, time, charge, gate, emit);

        // Mirrored rear face with a dimmer glow.
        if (bothSides) {
            pose.pushPose();
            // The rear face sits 0.03 behind the front and is spun 180° about Y, so its geometry
            // points backward and its glow is scaled to 0.6 of the front.
            pose.translate(0, 0, -0.030f);
            pose.mulPose(Axis.YP.rotationDegrees(180.0f));
            face(pose, buffers, light, time, charge, gate, emit * 0.6f);
            pose.popPose();
        }
    }

    /**
     * Draws everything on one side except the backing shell, so draw() can call it a second time
     * for the mirrored rear face.
     */
    private static void face(PoseStack pose, MultiBufferSource buffers, int light, float time, int charge, float gate, float emit) {
        VertexConsumer flat = buffers.getBuffer(RenderType.entitySolid(WHITE));

        // === THE FRAME ======================================================
        // 12 gold plates of alternating tone (with visible gaps) and a rune
        // glyph on each plate.
        rim(flat, pose, light);

        // === THE EYE RING ===================================================
        int ring = 36;
        for (int i = 0; i < ring; i++) {
            float a0 = Mth.TWO_PI * i / ring;
            float a1 = Mth.TWO_PI * (i + 1) / ring;
            wedge(flat, pose, RING_IN, RING_IN, RING_OUT, RING_OUT, a0, a1, 0.020f, 0.100f,
                    (i % 2 == 0) ? GOLD_LIGHT : GOLD, light, false);
        }
        for (int i = 0; i < ring; i++) {
            float a0 = Mth.TWO_PI * i / ring;
            float a1 = Mth.TWO_PI * (i + 1) / ring;
            wedge(flat, pose, RUNES_IN, RUNES_IN, RING_IN, RING_IN, a0, a1, 0.020f, 0.045f, BRONZE, light, false);
        }

        // Rune dashes on the inner band (sixteen, every third one wider).
        for (int i = 0; i < 16; i++) {
            pose.pushPose();
            // Sixteen dashes at 22.5° apart, offset by 11° so they fall between the ring's 10°
            // wedge seams; each is placed at the middle of the bronze band, radius (0.19 + 0.255)
            // / 2 = 0.2225.
            pose.mulPose(Axis.ZP.rotationDegrees(i * 22.5f + 11f));
            pose.translate(0, (RUNES_IN + RING_IN) / 2f, 0);
            float w = (i % 3 == 0) ? 0.012f : 0.007f;
            // The dash spans z 0.045..0.051, sitting just above the bronze band's top at 0.045 so
            // it shows as a raised mark.
            FxDraw.box(flat, pose.last(), -w, -0.018f, 0.045f, w, 0.018f, 0.051f, RUNE, light, O);
            pose.popPose();
        }

        // === THE EYE LIDS ===================================================
        lids(flat, pose, light, gate);

        // === THE IRIS CAGE ==================================================
        cage(flat, pose, light, gate);

        // === SIDE TUBES =====================================================
        tubes(flat, pose, light);

        // === THE GEM ========================================================
        gem(pose, buffers, light, time, charge, gate);

        // === SOFT GLOW ======================================================
        if (emit > 0f && charge != 2) {
            // Low-performance mode freezes the pulse at 0.90; otherwise it swings between 0.70 and
            // 1.00 as time advances.
            float pulse = LowPerf.on() ? 0.90f : 0.85f + 0.15f * Mth.sin(time * 0.2f);
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
            pose.pushPose();
            pose.translate(0, 0, 0.160f);
            float k = emit * pulse;
            // The glow quad grows with emit, from 0.20 at emit 0 to 0.45 at emit 1, and its colour
            // is scaled by emit times pulse; the light value 0x00F000F0 is full block and sky
            // light so the glow ignores world lighting.
            FxDraw.quad(glow, pose.last(), 0.20f + 0.25f * emit,
                    new float[]{0.30f * k, 1.00f * k, 0.45f * k, 1f}, 0x00F000F0);
            pose.popPose();
        }
    }

    /** Twelve trapezoid plates + glyphs ON the frame (radius 0.74..1.0 of the rim). */
    private static void rim(VertexConsumer flat, PoseStack pose, int light) {
        int plates = 12;
        int sub = 4; // tessellate so the silhouette stays round
        float span = Mth.TWO_PI / plates;
        float groove = 0.045f; // angular gap between plates = panel lines
        for (int p = 0; p < plates; p++) {
            // Each plate is trimmed by half the groove at each end, leaving a 0.045 rad gap
            // between neighbours; the 30° span minus the groove is then split into four wedges so
            // the curve stays round.
            float start = p * span + groove / 2f;
            float end = (p + 1) * span - groove / 2f;
            float[] c = (p % 2 == 0) ? GOLD : GOLD_WORN;
            for (int s = 0; s < sub; s++) {
                float a0 = Mth.lerp((float) s / sub, start, end);
                float a1 = Mth.lerp((float) (s + 1) / sub, start, end);
                wedge(flat, pose, W * 0.74f, H * 0.74f, W, H, a0, a1, 0.020f, 0.070f, c, light, false);
            }
            // Rune glyph, inset on the plate, turned to follow the curve.
            float mid = (p + 0.5f) * span;
            // Glyphs sit at 0.87 of the rim radii, midway across the plate band, which runs from
            // 0.74 to 1.0.
            float x = Mth.cos(mid) * W * 0.87f;
            float y = Mth.sin(mid) * H * 0.87f;
            pose.pushPose();
            pose.translate(x, y, 0);
            // The atan2 of the scaled tangent (-sin·W, cos·H) turns each glyph along the ellipse's
            // tangent at that angle rather than along a circle's.
            pose.mulPose(Axis.ZP.rotationDegrees((float) Math.toDegrees(Math.atan2(Mth.cos(mid) * H, -Mth.sin(mid) * W))));
            int glyph = p % 4;
            // Base stem on every glyph.
            FxDraw.box(flat, pose.last(), -0.008f, -0.028f, 0.070f, 0.008f, 0.028f, 0.076f, RUNE, light, O);
            // Glyph shapes repeat every four plates, so the twelve plates carry three sets of four
            // glyphs.
            switch (glyph) {
                case 0 -> FxDraw.box(flat, pose.last(), -0.024f, 0.008f, 0.070f, 0.024f, 0.020f, 0.076f, RUNE, light, O);
                case 1 -> FxDraw.box(flat, pose.last(), 0.008f, -0.006f, 0.070f, 0.026f, 0.006f, 0.076f, RUNE, light, O);
                case 2 -> {
                    FxDraw.box(flat, pose.last(), -0.026f, -0.028f, 0.070f, -0.008f, -0.016f, 0.076f, RUNE, light, O);
                    FxDraw.box(flat, pose.last(), 0.008f, 0.016f, 0.070f, 0.026f, 0.028f, 0.076f, RUNE, light, O);
                }
                default -> FxDraw.box(flat, pose.last(), -0.026f, -0.006f, 0.070f, -0.008f, 0.006f, 0.076f, RUNE, light, O);
            }
            pose.popPose();
        }
    }

    /** Half-ellipse lids that ROTATE apart, with embossed rims. */
    private static void lids(VertexConsumer flat, PoseStack pose, int light, float gate) {
        // Past 0.98 the squash below would leave the lids at 3% height or less, so they are
        // skipped rather than drawn paper-thin.
        if (gate >= 0.98f) return; // fully open: the lids are flattened away
        // Smoothstep: e = 0 at gate 0, 0.5 at gate 0.5, 1 at gate 1, with a flat start and end.
        float e = gate * gate * (3f - 2f * gate); // smoothstep ease
        for (int side = -1; side <= 1; side += 2) {
            pose.pushPose();
            // Hinge: translate to the hinge point, tilt and squash, back.
            pose.translate(0, side * 0.185f, 0.060f);
            pose.mulPose(Axis.XP.rotationDegrees(side * -25.0f * e));
            // At full ease the lid keeps 3% of its height (1 - 0.97).
            pose.scale(1f, 1f - e * 0.97f, 1f);
            pose.translate(0, -side * 0.185f, -0.060f);
            // Lid plate: wedges over the top half circle (bottom half if side<0).
            int seg = 12;
            for (int i = 0; i < seg; i++) {
                float a0 = Mth.PI * i / seg;
                float a1 = Mth.PI * (i + 1) / seg;
                // The lower lid takes the angles of the half-circle below the x axis.
                if (side < 0) { a0 += Mth.PI; a1 += Mth.PI; }
                wedge(flat, pose, 0, 0, LID, LID, a0, a1, 0.050f, 0.075f,
                        i % 3 == 1 ? GOLD_WORN : GOLD, light, false);
            }
            // Raised strip along the lid's straight edge.
            FxDraw.box(flat, pose.last(), -LID * 0.92f, side > 0 ? 0.002f : -0.018f, 0.075f,
                    LID * 0.92f, side > 0 ? 0.018f : -0.002f, 0.082f, GOLD_LIGHT, light, O);
            pose.popPose();
        }
    }

    /** Four arched cage bars that tilt, spread and rise as the eye opens. */
    private static void cage(VertexConsumer flat, PoseStack pose, int light, float gate) {
        // This uses the same smoothstep as the lids so the cage opens in step with them.
        float e = gate * gate * (3f - 2f * gate);
        // bar: angle in degrees, sideways offset, extra forward lift.
        float[][] lines = {
                {40f, 0.032f, 0.000f},
                {40f, -0.032f, 0.000f},
                {-40f, 0.032f, 0.016f},
                {-40f, -0.032f, 0.016f}
        };
        for (float[] l : lines) {
            pose.pushPose();
            // The tilt moves away from zero as the eye opens: ±40° closed, ±72° open.
            pose.mulPose(Axis.ZP.rotationDegrees(l[0] + Math.signum(l[0]) * 32f * e));
            // The pair offset grows by a factor of 2.6 when fully open, for example 0.032 becomes
            // 0.0832.
            float y = l[1] * (1f + e * 1.6f); // the paired bars spread apart as the eye opens
            // This is the half-length of the chord at height y inside a circle of radius RING_IN;
            // the max() guards against a negative root if the offset ever reached the ring radius.
            float half = Mth.sqrt(Math.max(0f, (RING_IN * RING_IN) - y * y)); // chord inside the eye ring
            float zBase = 0.088f + l[2] + 0.030f * e;
            float bow = 0.040f + 0.030f * e;
            // A segmented arc with depth crowning in the middle.
            int n = 8;
            for (int j = 0; j < n; j++) {
                float t0 = -1f + 2f * j / n;
                float t1 = -1f + 2f * (j + 1) / n;
                float x0 = t0 * half, x1 = t1 * half;
                // A parabola in t raises the middle of the bar by bow above the ends, so the bar
                // arches forward.
                float z0 = zBase + bow * (1f - t0 * t0);
                float z1 = zBase + bow * (1f - t1 * t1);
                float dx = x1 - x0, dz = z1 - z0;
                // The half-length gets 0.003 extra so neighbouring segments overlap and no gaps
                // show at the bends.
                float len = Mth.sqrt(dx * dx + dz * dz) / 2f + 0.003f;
                pose.pushPose();
                pose.translate((x0 + x1) / 2f, y, (z0 + z1) / 2f);
                // This turns the segment about Y so its x axis follows the chord from (x0, z0) to
                // (x1, z1); the dz is negated because a Y rotation carries +x toward -z.
                pose.mulPose(Axis.YP.rotation((float) Math.atan2(-dz, dx)));
                FxDraw.box(flat, pose.last(), -len, -0.009f, -0.006f, len, 0.009f, 0.006f,
                        (j % 2 == 0) ? GOLD_LIGHT : GOLD, light, O);
                pose.popPose();
            }
            pose.popPose();
        }
    }

    /** The two gold side tubes near the top of the rim. */
    private static void tubes(VertexConsumer flat, PoseStack pose, int light) {
        for (int side = -1; side <= 1; side += 2) {
            // Points on the rim either side of the top, angled outward.
            float a = Mth.HALF_PI - side * 0.62f;
            pose.pushPose();
            pose.translate(Mth.cos(a) * W * 0.96f, Mth.sin(a) * H * 0.96f, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(-side * 28f));
            FxDraw.box(flat, pose.last(), -0.034f, -0.030f, -0.012f, 0.034f, 0.075f, 0.052f, GOLD, light, O);
            // Tube capped with a brighter bead.
            FxDraw.box(flat, pose.last(), -0.024f, 0.075f, -0.002f, 0.024f, 0.105f, 0.042f, GOLD_LIGHT, light, O);
            FxDraw.box(flat, pose.last(), -0.012f, 0.105f, 0.008f, 0.012f, 0.109f, 0.032f, RUNE, light, O);
            pose.popPose();
        }
    }

    /** The gem: a flattened sphere. State 2 = a dark, unlit stone; state 1 = a
     *  dim fixed glow; otherwise a pulsing glow that brightens as the eye opens. */
    private static void gem(PoseStack pose, MultiBufferSource buffers, int light, float time, int charge, float gate) {
        pose.pushPose();
        // The sphere is flattened to 0.42 depth; the scale pops with the pose on both the stone
        // path and the glowing path.
        pose.scale(1f, 1f, 0.42f);
        if (charge == 2) {
            VertexConsumer flat2 = buffers.getBuffer(RenderType.entitySolid(WHITE));
            FxDraw.sphere(flat2, pose.last(), 0.110f, 10, 8, 1f, 1f, 0f, new float[]{0.060f, 0.070f, 0.060f, 1f}, light);
            pose.popPose();
            return;
        }
        float pulse = LowPerf.on() ? 0.90f : 0.85f + 0.15f * Mth.sin(time * 0.2f);
        VertexConsumer egg = buffers.getBuffer(RenderType.eyes(WHITE));
        // State 1 is a fixed 0.35; otherwise brightness runs from 0.45 when shut to 1.0 when open,
        // times the pulse.
        float k = (charge == 1) ? 0.35f : (0.45f + 0.55f * gate) * pulse;
        FxDraw.sphere(egg, pose.last(), 0.110f, 10, 8, 1f, 1f, 0f,
                new float[]{0.220f * k, 0.950f * k, 0.400f * k, 1f}, 0x00F000F0);
        pose.popPose();
    }

    // --- ring-wedge builder (z = top face plane) ------------------------------

    /** Annular extruded wedge: top quad at z1, outer wall band, inner wall band
     *  for rx0>0 and (if backFace) a bottom face at z0 for hollow thickness. */
    private static void wedge(VertexConsumer vc, PoseStack pose, float rx0, float ry0, float rx1, float ry1,
                              float a0, float a1, float z0, float z1, float[] c, int light, boolean backFace) {
        float ca0 = Mth.cos(a0), sa0 = Mth.sin(a0);
        float ca1 = Mth.cos(a1), sa1 = Mth.sin(a1);
        // Inner and outer points use separate x and y radii, so wedges can follow an ellipse as
        // well as a circle.
        float ix0 = ca0 * rx0, iy0 = sa0 * ry0, ix1 = ca1 * rx0, iy1 = sa1 * ry0;
        float ox0 = ca0 * rx1, oy0 = sa0 * ry1, ox1 = ca1 * rx1, oy1 = sa1 * ry1;
        PoseStack.Pose p = pose.last();
        quad(vc, p, ix0, iy0, z1, ox0, oy0, z1, ox1, oy1, z1, ix1, iy1, z1, 0, 0, 1, c, light);
        if (backFace) {
            quad(vc, p, ix1, iy1, z0, ox1, oy1, z0, ox0, oy0, z0, ix0, iy0, z0, 0, 0, -1, c, light);
        }
        // The normal is the chord between the outer points rotated by -90° in the plane, which
        // faces outward for wedges running counter-clockwise (a1 > a0).
        float px = oy1 - oy0, py = ox0 - ox1; // outer sidewall normal
        quad(vc, p, ox0, oy0, z1, ox0, oy0, z0, ox1, oy1, z0, ox1, oy1, z1, px, py, 0, c, light);
        // A wedge with zero inner radius is a pie slice, and it has no inner wall.
        if (rx0 > 0) {
            float nx = iy0 - iy1, ny = ix1 - ix0;
            quad(vc, p, ix1, iy1, z1, ix1, iy1, z0, ix0, iy0, z0, ix0, iy0, z1, nx, ny, 0, c, light);
        }
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose p,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float[] c, int light) {
        float len = Mth.sqrt(nx * nx + ny * ny + nz * nz);
        // A zero normal (for example a wedge with zero length) is skipped instead of being divided
        // by zero.
        if (len < 1e-6f) return;
        nx /= len;
        ny /= len;
        nz /= len;
        vc.addVertex(p.pose(), ax, ay, az).setColor(c[0], c[1], c[2], c[3]).setUv(0, 0).setOverlay(O).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p.pose(), bx, by, bz).setColor(c[0], c[1], c[2], c[3]).setUv(0, 1).setOverlay(O).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p.pose(), cx, cy, cz).setColor(c[0], c[1], c[2], c[3]).setUv(1, 1).setOverlay(O).setLight(light).setNormal(p, nx, ny, nz);
        vc.addVertex(p.pose(), dx, dy, dz).setColor(c[0], c[1], c[2], c[3]).setUv(1, 0).setOverlay(O).setLight(light).setNormal(p, nx, ny, nz);
    }
}
