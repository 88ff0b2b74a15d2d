package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.sanctum.GoldBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * The gold beam: a charging ground ring and a glowing bead above it, then a
 * pillar of nested cylinder walls with rings sliding down the shaft. Drawn
 * through {@link LateGlow} when that pass is deferring.
 */
public class GoldBeamRenderer extends EntityRenderer<GoldBeamEntity> {
    /**
     * Same texture is returned by getTextureLocation; the bead quad samples it through
     * RenderType.eyes.
     */
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    public GoldBeamRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public boolean shouldRender(GoldBeamEntity e, Frustum f,
                                double cx, double cy, double cz) {
        return FxCull.visible(e, f, cx, cy, cz, 40.0, 160.0);
    }

    @Override
    public void render(GoldBeamEntity beam, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        // While LateGlow is deferring, only the current pose entry is captured, and drawing
        // happens later with the pose and buffers the pass hands back.
        if (LateGlow.deferring()) {
            // drawn later into the energy buffers of the late glow pass
            LateGlow.defer(pose.last(), (p, b) -> drawGlow(beam, yaw, partial, p, LateGlow.energyBuffers(b), packedLight));
        } else {
            drawGlow(beam, yaw, partial, pose, buffers, packedLight);
        }
    }

    private void drawGlow(GoldBeamEntity beam, float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // Ticks since spawn, with the partial tick added so the animation stays smooth between
        // ticks.
        float e = beam.tickCount + partial;
        // Charge from 0 to 1 over the first 10 ticks, e.g. 0.5 at e = 5.
        float gather = Mth.clamp(e / 10f, 0f, 1f);
        // Simplifies to 1 - (e - 26) / 8 once e reaches 10. It holds at 1 from tick 10 to 26, then
        // fades to 0 by tick 34, e.g. 0.5 at e = 30.
        float blast = e < 10 ? 0f : Mth.clamp(1f - ((e - 34f) + 8f) / 8f, 0f, 1f);
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        Matrix4f m = pose.last().pose();
        // Base radius that every ring and column radius below scales from.
        float r = 1.9f;

        // ── the ground ring (shrinking as it charges) + bead of light above it ──
        ring(vc, m, 0.05f, r * (1.4f - 0.4f * gather), 0.12f, 1f, 0.8f, 0.3f, 0.7f * 1f);
        pose.pushPose();
        // The bead hangs 4.5 blocks above the entity origin and is rotated to face the camera.
        pose.translate(0, 4.5f, 0);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // The bead grows from 0.6 to 2.0 across the charge. 15728880 is the packed full-bright
        // light value.
        FxDraw.quad(buffers.getBuffer(RenderType.eyes(GLOW)), pose.last(),
                0.6f + 1.4f * gather, new float[]{1f, 0.75f, 0.3f, 0.9f * 1f}, 15728880);
        // Popping here means the pillar below is drawn with m, the unrotated entity matrix
        // captured before the push.
        pose.popPose();

        // The charge parts always draw; the pillar exists only while blast is above zero.
        if (blast <= 0f) return;
        // The lightning buffer is fetched again because another render type was requested in
        // between.
        vc = buffers.getBuffer(RenderType.lightning());
        if (LowPerf.on()) {
            // Low-performance mode: one 12-sided column instead of the layered
            // pillar and its sliding rings.
            column(vc, m, r * 0.95f, 12, 1.0f, 0.9f, 0.55f, 0.7f * blast);
            return;
        }

        // ── the pillar: three nested cylinder walls, 14 blocks tall, the
        // innermost one brightest and palest.
        int seg = 20;
        for (int layer = 0; layer < 3; layer++) {
            // Radii are 0.665, 1.235 and 1.805 blocks.
            float rr = r * (0.35f + layer * 0.3f);                // .35r, .65r, .95r
            // Alphas are 0.95, 0.35 and 0.25 before scaling by blast.
            float a = blast * (layer == 0 ? 0.95f : (0.45f - layer * 0.1f));
            float red = 1f, green = layer == 0 ? 0.95f : 0.75f, blue = layer == 0 ? 0.75f : 0.3f;
            for (int i = 0; i < seg; i++) {
                float a0 = i * Mth.TWO_PI / seg;
                float a1 = (i + 1) * Mth.TWO_PI / seg;
                float[][] q = {
                        {Mth.cos(a0) * rr, 0, Mth.sin(a0) * rr},
                        {Mth.cos(a1) * rr, 0, Mth.sin(a1) * rr},
                        {Mth.cos(a1) * rr, 14, Mth.sin(a1) * rr},
                        {Mth.cos(a0) * rr, 14, Mth.sin(a0) * rr}};
                // Each quad is emitted in both windings so the wall shows from inside and outside.
                for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                    vc.addVertex(m, q[k][0], q[k][1], q[k][2]).setColor(red, green, blue, a);
                }
            }
        }
        // four rings sliding down the shaft, wrapping back to the top
        for (int i = 0; i < 4; i++) {
            // Rings fall 0.9 blocks per tick and are spaced 3.5 apart, so the four cover the
            // 14-block shaft evenly. The modulo wraps each ring back to the top.
            float y = 14 - ((e * 0.9f + i * 3.5f) % 14);
            ring(vc, m, y, r * 1.2f, 0.18f, 1f, 0.9f, 0.5f, 0.6f * blast);
        }
    }

    /** Cylinder wall from y=0 to y=14, both faces drawn. */
    private static void column(VertexConsumer vc, Matrix4f m, float rr, int seg,
                               float red, float green, float blue, float a) {
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg;
            float a1 = (i + 1) * Mth.TWO_PI / seg;
            float[][] q = {
                    {Mth.cos(a0) * rr, 0, Mth.sin(a0) * rr},
                    {Mth.cos(a1) * rr, 0, Mth.sin(a1) * rr},
                    {Mth.cos(a1) * rr, 14, Mth.sin(a1) * rr},
                    {Mth.cos(a0) * rr, 14, Mth.sin(a0) * rr}};
            // Both windings are emitted, so the wall is visible from either side.
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                vc.addVertex(m, q[k][0], q[k][1], q[k][2]).setColor(red, green, blue, a);
            }
        }
    }

    /** A flat annulus of radius r and half-width w at height y, drawn as a
     * strip of double-sided quads. */
    private static void ring(VertexConsumer vc, Matrix4f m, float y, float r, float w,
                             float red, float g, float b, float a) {
        // The ring uses 20 segments in low-performance mode and 32 otherwise.
        int seg = LowPerf.on() ? 20 : 32;
        for (int i = 0; i < seg; i++) {
            float a0 = i * Mth.TWO_PI / seg;
            float a1 = (i + 1) * Mth.TWO_PI / seg;
            float[][] q = {
                    {Mth.cos(a0) * (r - w), y, Mth.sin(a0) * (r - w)},
                    {Mth.cos(a1) * (r - w), y, Mth.sin(a1) * (r - w)},
                    {Mth.cos(a1) * (r + w), y, Mth.sin(a1) * (r + w)},
                    {Mth.cos(a0) * (r + w), y, Mth.sin(a0) * (r + w)}};
            // Both windings are emitted, so the annulus shows from above and below.
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0}) {
                vc.addVertex(m, q[k][0], q[k][1], q[k][2]).setColor(red, g, b, a);
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(GoldBeamEntity beam) { return GLOW; }
}
