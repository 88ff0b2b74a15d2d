package com.melmelix.soulstone.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.FxDraw;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.RibbonDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.soulstone.SoulBoltEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a soul bolt: a fading ribbon trail, a glowing billboard with a core, and for kind 0 a
 * pulsing ring and filling disc where the bolt will land.
 */
public class SoulBoltRenderer extends EntityRenderer<SoulBoltEntity> {
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/misc/soft_glow.png");
    private static final ResourceLocation CORE = MelmeLixMod.id("textures/entity/soul_stone/core.png");
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    public SoulBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
    }

    @Override
    public ResourceLocation getTextureLocation(SoulBoltEntity entity) {
        return GLOW;
    }

    /** Not drawn during a shader shadow pass. */
    @Override
    public boolean shouldRender(SoulBoltEntity e, net.minecraft.client.renderer.culling.Frustum frustum,
                                double x, double y, double z) {
        return !ShaderCompat.shadowPass() && super.shouldRender(e, frustum, x, y, z);
    }

    /** The glow is handed to LateGlow when it is deferring, otherwise drawn straight away. */
    @Override
    public void render(SoulBoltEntity e, float entityYaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        if (LateGlow.deferring()) {
            // The deferred draw uses the pose captured now and LateGlow's own buffers.
            LateGlow.defer(pose.last(), (ps, b) -> drawGlow(e, entityYaw, partial, ps, LateGlow.energyBuffers(b), light));
        } else {
            drawGlow(e, entityYaw, partial, pose, buffer, light);
        }
        super.render(e, entityYaw, partial, pose, buffer, light);
    }

    /** All points are drawn relative to the bolt's interpolated position. */
    private void drawGlow(SoulBoltEntity e, float entityYaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Ticks plus the partial tick give smooth animation between ticks.
        float t = e.tickCount + partial;

        net.minecraft.world.phys.Vec3 origin = e.getPosition(partial);
        float s = e.size();

        // ---- THE TRAIL: ribbons, fading along the trail ----
        VertexConsumer vc = buffer.getBuffer(com.melmelix.client.ModRenderTypes.BEAM);
        org.joml.Matrix4f m = pose.last().pose();
        // prev starts unused: the first point only sets prev, drawing starts from the second.
        net.minecraft.world.phys.Vec3 prev = net.minecraft.world.phys.Vec3.ZERO;
        int i = 0;
        int n = e.trail.size();
        boolean low = LowPerf.on();
        for (net.minecraft.world.phys.Vec3 p : e.trail) {
            // Low perf: skip every other trail point, but keep the last one.
            if (low && (i & 1) == 1 && i != n - 1) {
                i++;
                continue;
            }
            net.minecraft.world.phys.Vec3 rel = p.subtract(origin);
            if (i > 0) {
                // Fades linearly along the trail; for n = 10, point 5 gets k = 0.5. Math.max
                // guards n = 0.
                float k = 1.0F - i / (float) Math.max(1, n);
                RibbonDraw.ribbon(vc, m, prev, rel, s * 0.45F * k,
                        1.0F, 0.5F, 0.12F, 0.6F * k);
            }
            prev = rel;
            i++;
        }

        // ---- THE WARNING: kind 0 marks its landing point on the ground ----
        if (e.kind() == 0) {
            net.minecraft.world.phys.Vec3 land = e.target().subtract(origin);
            // Pulses between 0 and 1, a full cycle about every 12.6 ticks.
            float pulse = 0.5F + 0.5F * net.minecraft.util.Mth.sin(t * 0.5F);
            // Grows over the first 55 ticks, then only pulses.
            float k = net.minecraft.util.Mth.clamp(t / 55.0F, 0.0F, 1.0F);

            // A flat ring just above the landing point.
            vc = buffer.getBuffer(net.minecraft.client.renderer.RenderType.eyes(WHITE));
            pose.pushPose();
            pose.translate(land.x, land.y + 0.15, land.z);
            // Rotating 90 degrees about X lays the ring flat on the ground.
            pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90.0F));
            float a = 0.35F + 0.4F * pulse * k;
            com.melmelix.client.FxDraw.ring(vc, pose.last(),
                    5.2F, 6.0F, 40, 1.0F, 0.0F,
                    new float[] { a, a * 0.45F, a * 0.1F, 1.0F },
                    new float[] { a, a * 0.45F, a * 0.1F, 1.0F }, 15728880);
            // A disc filling in towards the ring.
            com.melmelix.client.FxDraw.ring(vc, pose.last(),
                    0.0F, 5.2F * k, 40, 1.0F, 0.0F,
                    new float[] { 0.25F * k, 0.1F * k, 0.02F * k, 1.0F },
                    new float[] { 0.1F * k, 0.04F * k, 0.0F, 1.0F }, 15728880);
            pose.popPose();
        }

        // ---- THE BOLT: camera-facing billboards ----
        vc = buffer.getBuffer(net.minecraft.client.renderer.RenderType.eyes(GLOW));
        float glow = s * 2.6F;
        billboard(vc, pose, glow, new float[] { 1.0F, 0.55F, 0.15F, 1.0F });
        // The pulsing core is left out in low-perf mode; only the glow is drawn.
        if (!low) {
            vc = buffer.getBuffer(net.minecraft.client.renderer.RenderType.eyes(CORE));
            float core = s * (1.0F + 0.12F * net.minecraft.util.Mth.sin(t * 0.9F));
            billboard(vc, pose, core, new float[] { 1.0F, 1.0F, 1.0F, 1.0F });
        }

    }

    private void billboard(VertexConsumer vc, PoseStack pose, float size, float[] rgba) {
        pose.pushPose();
        // Applying the camera rotation keeps the quad facing the viewer.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        FxDraw.quad(vc, pose.last(), size * 0.5F, rgba, 0xF000F0);
        pose.popPose();
    }
}
