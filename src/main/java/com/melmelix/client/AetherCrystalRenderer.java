/*
 * Renders the crystal entity in up to three passes over one PoseStack: first the bobbing, spinning
 * cluster built from the ROCK and CRYSTAL tables, then a camera-facing glow, and, only while
 * beaming, tendrils to Malekith's orb. One time value t drives all motion. The merged size factor
 * feeds the cluster scale, the glow and the beam origin alike, so they stay aligned.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.chambers.AetherCrystalEntity;
import com.melmelix.chambers.MalekithEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * A floating Aether crystal: a deepslate base under a cluster of emissive
 * crystal boxes, bobbing and spinning, with a camera-facing glow that flares
 * when hit. A merged crystal is drawn larger, and a beaming crystal draws
 * tendrils to Malekith's orb.
 */
public class AetherCrystalRenderer extends EntityRenderer<AetherCrystalEntity> {
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/aether_crystal.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation DEEPSLATE = ResourceLocation.withDefaultNamespace("textures/block/deepslate.png");

    // Base rock boxes: {minX, minY, minZ, size}.
    private static final float[][] ROCK = {
            {-1.0f, 0.0f, -1.0f, 1.0f},
            { 0.0f, 0.0f, -1.0f, 1.0f},
            {-1.0f, 0.0f,  0.0f, 1.0f},
            { 0.0f, 0.0f,  0.0f, 1.0f},
            {-0.5f, -0.75f, -0.5f, 1.0f},
            { 0.8f, 0.2f, -0.3f, 0.6f},
            {-1.6f, 0.15f, -0.2f, 0.7f},
    };

    // Crystal boxes stacked on the base: {minX, minY, minZ, size}.
    private static final float[][] CRYSTAL = {
            {-0.5f, 1.0f, -0.5f, 1.0f},
            {-0.5f, 2.0f, -0.5f, 1.0f},
            {-0.4f, 3.0f, -0.4f, 0.8f},
            {-0.3f, 3.8f, -0.3f, 0.6f},
            {0.5f, 1.0f, -0.9f, 0.9f},
            {0.55f, 1.9f, -0.8f, 0.7f},
            {-1.3f, 1.0f, 0.1f, 0.8f},
            {-1.25f, 1.8f, 0.15f, 0.55f},
            {0.2f, 1.0f, 0.5f, 0.7f},
            {-0.9f, 1.0f, -1.3f, 0.6f},
            {1.1f, 0.8f, 0.3f, 0.5f},
    };

    public AetherCrystalRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0f; // it floats; no ground shadow
    }

    @Override
    public boolean shouldRender(AetherCrystalEntity e, Frustum frustum,
            double x, double y, double z) {
        return true; // never culled
    }

    @Override
    public void render(AetherCrystalEntity e, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffer, int light) {
        // With LowPerf.on() t stays 0, which freezes the bob, spin and pulse and leaves bright at
        // 0.75 plus the hurt boost.
        float t = LowPerf.on() ? 0f : e.tickCount + partial;
        boolean merged = e.merged();
        float size = merged ? 1.35f : 1.0f;
        // hurt fades with hurtTime: a hurtTime of 10 at partial 0 gives 1.0, which raises bright
        // by 0.5 and the glow alpha by 0.3. Without it, bright pulses between 0.5 and 1.0.
        float hurt = e.hurtTime > 0 ? (e.hurtTime - partial) / 10f : 0f;
        float bright = 0.75f + 0.25f * Mth.sin(t * 0.15f) + hurt * 0.5f;

        // The cluster itself, spun and floated.
        pose.pushPose();
        // Scaling comes last, so the cluster grows about the floating, turning origin. The bob is
        // ±0.12 over about 90 ticks, and the spin takes 450 ticks per turn.
        pose.translate(0, Mth.sin(t * 0.07f) * 0.12f, 0);
        pose.mulPose(Axis.YP.rotationDegrees(t * 0.8f));
        pose.scale(size, size, size);

        VertexConsumer rock = buffer.getBuffer(RenderType.entityCutoutNoCull(DEEPSLATE));
        float[] rockTint = {bright, bright * 0.9f, bright * 0.9f, 0.94f};
        float[] weathered = {0.8f, 0.75f, 0.78f, 1f};
        for (float[] b : ROCK) {
            // Each row's size is added to its three mins to form a cube. The light keeps its two
            // 16-bit halves but raises each to at least 0x90, so light 0 becomes 0x900090.
            FxDraw.box(rock, pose.last(), b[0], b[1], b[2],
                    b[0] + b[3], b[1] + b[3], b[2] + b[3], weathered, Math.max(light & 0xFFFF, 0x90) | Math.max(light >>> 16, 0x90) << 16, OverlayTexture.NO_OVERLAY);
        }

        VertexConsumer glass = buffer.getBuffer(RenderType.entityTranslucentEmissive(TEX));
        for (float[] b : CRYSTAL) {
            // Crystals use the fixed light 0xF000F0 and the pulsing rockTint, so world light does
            // not dim them.
            FxDraw.box(glass, pose.last(), b[0], b[1], b[2],
                    b[0] + b[3], b[1] + b[3], b[2] + b[3], rockTint, 0xF000F0, OverlayTexture.NO_OVERLAY);
        }
        pose.popPose();

        // Camera-facing crimson glow, stronger while hurt.
        pose.pushPose();
        // Translating before facing the camera keeps the glow centre 2.4 × size up (3.24 when
        // merged) at any view angle; the quad grows the same way, from 3.6 to 4.86.
        pose.translate(0, 2.4f * size, 0);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        FxDraw.quad(buffer.getBuffer(RenderType.eyes(GLOW)), pose.last(), 3.6f * size,
                new float[]{0.9f, 0.06f, 0.1f, 0.5f + 0.3f * hurt}, 0xF000F0);
        pose.popPose();

        if (e.beaming()) beam(e, partial, t, pose, buffer);

        super.render(e, yaw, partial, pose, buffer, light);
    }

    /** Tendril bundle from the crystal to Malekith's orb. */
    private void beam(AetherCrystalEntity e, float partial, float t, PoseStack pose, MultiBufferSource buffer) {
        Entity b = e.level().getEntity(e.bossId());
        // Draws nothing when the id finds no entity or finds a non-Malekith one, since instanceof
        // fails on null.
        if (!(b instanceof MalekithEntity m)) return;
        // The cluster's transform is already popped, so the beam starts unspun at 3.5 up, or 4.725
        // when merged, and orb is an offset from the crystal.
        Vec3 from = new Vec3(0, 3.5 * (e.merged() ? 1.35 : 1.0), 0);
        Vec3 orb = m.getPosition(partial)
                .add(MalekithEntity.orbOffset(m.orb(), m.getScale()))
                .subtract(e.getPosition(partial));
        VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
        // Across the three tendrils the first float argument drops 0.32, 0.24, 0.16 and the time
        // input shifts by 7 each, so they do not move in step.
        for (int i = 0; i < (LowPerf.on() ? 1 : 3); i++)          // one tendril in low-performance mode
            RibbonDraw.tendril(vc, pose.last().pose(), from, orb,
                    0.32f - i * 0.08f, t + i * 7, 1.0f, 0.08f + i * 0.2f,
                    0.12f + i * 0.18f, 0.85f);
    }

    @Override
    public ResourceLocation getTextureLocation(AetherCrystalEntity entity) { return TEX; }
}
