package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.container.ContainerEntity;
import com.melmelix.container.ContainerKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The four stone containers: the Tesseract cube, the Aether's churning red mass, the Orb's
 * metal sphere and the Eye of Agamotto's disc. While one opens it rises, spins faster and its
 * stone's glow swells out of it. Other renderers reuse {@link #drawArtifact} for the artifacts
 * they show (held, displayed, or in the Collector's machine).
 */
public class ContainerRenderer extends EntityRenderer<ContainerEntity> {

    private static final ResourceLocation TESSERACT = MelmeLixMod.id("textures/misc/tesseract.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");

    public ContainerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.3f;
    }

    @Override
    public ResourceLocation getTextureLocation(ContainerEntity entity) {
        return TESSERACT;
    }

    @Override
    public void render(ContainerEntity e, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        ContainerKind kind = e.kind();
        float p = e.progress(partialTick);
        float t = e.tickCount + partialTick;
        pose.pushPose();
        // Opening lifts it to its kind's height; the artifact's centre sits at its half size.
        pose.translate(0.0, 0.35 + (p >= 0 ? ContainerEntity.lift(kind, p) : 0.0), 0.0);
        // A gentle bob while displayed or closed, a quickening spin while it opens.
        if (p < 0) pose.translate(0.0, Mth.sin(t * 0.08f) * 0.05f, 0.0);
        pose.mulPose(Axis.YP.rotationDegrees(t * (p >= 0 ? 2f + 10f * p : 1.5f)));
        drawArtifact(kind, pose, buffer, p >= 0 ? LightTexture.FULL_BRIGHT : light, p, t);
        pose.popPose();
        super.render(e, yaw, partialTick, pose, buffer, light);
    }

    /**
     * One artifact centred on the pose origin, about half a block across. A negative open value
     * draws it closed; 0..1 lets its stone's glow out, growing with the value.
     */
    public void drawArtifact(ContainerKind kind, PoseStack pose, MultiBufferSource buffer,
                             int light, float open, float t) {
        float[] c = FxDraw.rgba(kind.rgb(), 1f);
        switch (kind) {
            case TESSERACT -> {
                VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(TESSERACT));
                FxDraw.cube(vc, pose.last(), 0.25f, new float[]{1, 1, 1, 0.9f}, light, OverlayTexture.NO_OVERLAY);
                // The space inside glows through the glass.
                VertexConsumer in = buffer.getBuffer(RenderType.eyes(WHITE));
                FxDraw.cube(in, pose.last(), 0.12f, c, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
            }
            case AETHER -> {
                // A churning red mass: two counter-turning spheres.
                VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
                pose.pushPose();
                pose.mulPose(Axis.XP.rotationDegrees(t * 3f));
                FxDraw.sphere(vc, pose.last(), 0.22f + 0.02f * Mth.sin(t * 0.3f), 16, 10, 1f, 1f, 0f,
                        new float[]{0.55f, 0.04f, 0.06f, 0.9f}, light);
                pose.popPose();
                FxDraw.sphere(vc, pose.last(), 0.17f, 12, 8, 1f, 1f, 0f, c, LightTexture.FULL_BRIGHT);
            }
            case ORB -> {
                VertexConsumer vc = buffer.getBuffer(RenderType.entitySolid(WHITE));
                FxDraw.sphere(vc, pose.last(), 0.24f, 16, 10, 1f, 1f, 0f,
                        new float[]{0.62f, 0.58f, 0.52f, 1f}, light);
                // The band round its middle.
                FxDraw.box(vc, pose.last(), -0.25f, -0.02f, -0.25f, 0.25f, 0.02f, 0.25f,
                        new float[]{0.40f, 0.36f, 0.30f, 1f}, light, OverlayTexture.NO_OVERLAY);
            }
            case EYE -> {
                VertexConsumer vc = buffer.getBuffer(RenderType.entitySolid(WHITE));
                FxDraw.disc(vc, pose.last(), 0.25f, 24, new float[]{0.78f, 0.62f, 0.22f, 1f}, light);
                pose.pushPose();
                pose.mulPose(Axis.YP.rotationDegrees(180f));
                FxDraw.disc(vc, pose.last(), 0.25f, 24, new float[]{0.78f, 0.62f, 0.22f, 1f}, light);
                pose.popPose();
                // The eye's lid, green while the stone shows.
                pose.pushPose();
                pose.translate(0f, 0f, 0.01f);
                FxDraw.disc(buffer.getBuffer(RenderType.eyes(WHITE)), pose.last(), 0.08f, 16,
                        open >= 0 ? c : new float[]{0.2f, 0.3f, 0.2f, 1f}, LightTexture.FULL_BRIGHT);
                pose.popPose();
            }
        }
        if (open >= 0) stoneGlow(pose, buffer, c, open, t);
    }

    /** The artifact as set in the Collector's machine: the same, its glow held to the press. */
    public void drawInMachine(ContainerKind kind, PoseStack pose, MultiBufferSource buffer,
                              int light, float open, float t) {
        drawArtifact(kind, pose, buffer, light, open, t);
    }

    /**
     * The freed stone's glow: three crossed halos growing and pulsing with the opening, so it
     * reads from any side whatever turn the caller has applied.
     */
    private void stoneGlow(PoseStack pose, MultiBufferSource buffer, float[] c, float open, float t) {
        if (ShaderCompat.shadowPass()) return;
        float pulse = 0.85f + 0.15f * Mth.sin(t * 0.6f);
        float k = Mth.clamp(open, 0f, 1f);
        float size = (0.3f + 0.9f * k) * pulse;
        float[] rgba = {c[0] * k, c[1] * k, c[2] * k, 1f};
        VertexConsumer vc = buffer.getBuffer(RenderType.eyes(GLOW));
        FxDraw.quad(vc, pose.last(), size, rgba, LightTexture.FULL_BRIGHT);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(90f));
        FxDraw.quad(vc, pose.last(), size, rgba, LightTexture.FULL_BRIGHT);
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        FxDraw.quad(vc, pose.last(), size, rgba, LightTexture.FULL_BRIGHT);
        pose.popPose();
    }
}
