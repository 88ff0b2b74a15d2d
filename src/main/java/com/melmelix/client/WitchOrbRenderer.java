/*
 * Draws the orb as two full-bright, camera-facing glow quads scaled by its flare. Unless
 * low-performance mode is on, it then adds three lightning strands; both paths finish with the
 * base renderer's render call.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.westview.WitchOrbEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A glowing red orb that grows with its flare, with energy strands curling out of it. */
public class WitchOrbRenderer extends EntityRenderer<WitchOrbEntity> {
    private static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/misc/soft_glow.png");

    public WitchOrbRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(WitchOrbEntity orb, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        float t = orb.tickCount + partial;
        // A flare of 1 gives a 0.38 core and a haze of 0.38 × 2.4 ≈ 0.91.
        float size = 0.38F * orb.flare(partial);

        // Camera-facing glow quads.
        VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
        pose.pushPose();
        // The camera rotation turns the quads toward the viewer, and the push/pop keeps it off the
        // strands drawn afterwards.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // The red haze first, the pale core over it.
        FxDraw.quad(glow, pose.last(), size * 2.4F, new float[]{0.9F, 0.04F, 0.12F, 0.9F}, LightTexture.FULL_BRIGHT);
        FxDraw.quad(glow, pose.last(), size, new float[]{1.0F, 0.6F, 0.6F, 1.0F}, LightTexture.FULL_BRIGHT);
        pose.popPose();

        if (LowPerf.on()) {
            super.render(orb, yaw, partial, pose, buffer, light);
            return;
        }
        // Three strands of energy curling out, rotating slowly over time.
        VertexConsumer arcs = buffer.getBuffer(RenderType.lightning());
        for (int i = 0; i < 3; i++) {
            // Strands are spaced 2.1 radians apart, so at t=0 they sit at 0, 2.1 and 4.2.
            float a = t * 0.4F + i * 2.1F;
            // Scaling the angle by 1.3 for y makes each tip bob out of step with its x/z circle,
            // within 0.5 sideways and 0.4 up or down.
            Vec3 out = new Vec3(Mth.cos(a) * 0.5, Mth.sin(a * 1.3F) * 0.4, Mth.sin(a) * 0.5);
            RibbonDraw.tendril(arcs, pose.last().pose(), Vec3.ZERO, out, 0.03F, t + i * 5, 1.0F, 0.15F, 0.25F, 0.8F);
        }
        super.render(orb, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(WitchOrbEntity entity) {
        return GLOW;
    }
}
