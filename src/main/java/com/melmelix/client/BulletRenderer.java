/*
 * Draws a bullet as a light streak that trails behind it, opposite to its velocity, with its size
 * and tint chosen by its kind. Kind 2 also gets a camera-facing glow. A bullet with almost no
 * velocity draws nothing because it has no direction to trail from.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.hydra.BulletEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * A bullet in flight: a trail ribbon behind it, sized by its kind, with a glow for the
 * heaviest kind.
 */
public class BulletRenderer extends EntityRenderer<BulletEntity> {

    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    public BulletRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void render(BulletEntity bullet, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        Vec3 v = bullet.velocity();
        // A squared length under 1e-6 means a speed under 0.001, where normalize would give an
        // unreliable direction.
        if (v.lengthSqr() < 1.0e-6) return;
        Vec3 dir = v.normalize();

        int kind = bullet.kind();
        // Kind 0 gives a 0.9 long, 0.035 wide warm streak, kind 1 gives 1.4 by 0.06, and any other
        // kind gives 2.2 by 0.2. Only kind 0 is warm, and all others share the blue tint.
        float trailLen = kind == 0 ? 0.9f : kind == 1 ? 1.4f : 2.2f;
        float trailW = kind == 0 ? 0.035f : kind == 1 ? 0.060f : 0.200f;
        float[] tint = kind == 0 ? new float[]{1f, 0.85f, 0.45f}
                : new float[]{0.45f, 0.80f, 1f};
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        // The ribbon runs from this point to the origin, which is the bullet's own render
        // position.
        Vec3 tail = dir.scale(-trailLen);
        boolean low = LowPerf.on();
        // Low performance: one ribbon. Otherwise a wide tinted ribbon with a white core.
        if (low) {
            RibbonDraw.ribbon(vc, pose.last().pose(), tail, Vec3.ZERO, trailW * 1.4f,
                    tint[0], tint[1], tint[2], 0.9f);
        } else {
            RibbonDraw.ribbon(vc, pose.last().pose(), tail, Vec3.ZERO, trailW * 2.2f,
                    tint[0], tint[1], tint[2], 0.45f);
            // The white core covers only 70% of the trail length, so the tinted outer ribbon
            // extends past it at the tail.
            RibbonDraw.ribbon(vc, pose.last().pose(), tail.scale(0.7), Vec3.ZERO, trailW,
                    1f, 1f, 1f, 0.9f);
        }

        if (kind == 2) {
            pose.pushPose();
            // Turning by the camera orientation makes the flat glow quads face the viewer from any
            // angle.
            pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
            VertexConsumer glow = buffers.getBuffer(RenderType.eyes(GLOW));
            // A 0.6 blue halo, plus, outside low-performance mode, a 0.25 near-white centre. Both
            // use full-bright light.
            FxDraw.quad(glow, pose.last(), 0.6f, new float[]{0.4f, 0.75f, 1f, 0.9f}, 0xF000F0);
            if (!low) {
                FxDraw.quad(glow, pose.last(), 0.25f, new float[]{0.9f, 0.97f, 1f, 1f}, 0xF000F0);
            }
            pose.popPose();
        }

        super.render(bullet, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(BulletEntity entity) {
        return BulletRenderer.GLOW;
    }
}
