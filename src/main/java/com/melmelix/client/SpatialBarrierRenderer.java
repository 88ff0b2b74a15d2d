package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.hydra.SpatialBarrierEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class SpatialBarrierRenderer extends EntityRenderer<SpatialBarrierEntity> {

    private static final ResourceLocation FIELD = MelmeLixMod.id("textures/misc/forcefield.png");

    public SpatialBarrierRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public boolean shouldRender(SpatialBarrierEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // Culling is delegated with two extra distances, 14 and 128.
        return FxCull.visible(entity, frustum, camX, camY, camZ, 14.0, 128.0);
    }

    @Override
    public void render(SpatialBarrierEntity entity, float yRot, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        boolean low = LowPerf.on();
        // With t fixed at 0 both the texture scroll and the alpha pulse stop.
        float t = low ? 0f : (entity.tickCount + partialTick);   // low tier: a still wall, its shimmer dropped

        float hw = entity.width() / 2f;
        float h = entity.height();

        // Two offset layers of scrolling texture, so the wall reads as more than one flat sheet.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucentEmissive(FIELD));
        PoseStack.Pose p = pose.last();
        for (int layer = 0; layer < (low ? 1 : 2); layer++) {
            // The layers scroll in opposite directions at different speeds so they never line up;
            // v moves at half the speed of u.
            float s = t * (layer == 0 ? 0.010f : -0.017f);
            // Layers sit at z -0.03 and +0.03, a 0.06 gap, so they do not z-fight.
            float z = layer * 0.06f - 0.03f;
            // Breathe: alpha pulses gently over time.
            float a = low ? 0.50f : (0.42f + 0.08f * Mth.sin(t * 0.13f + layer));
            // x, y, u, v
            float[][] q = {
                { -hw, 0f, 0f + s,     1f + s * 0.5f },
                {  hw, 0f, 3f + s,     1f + s * 0.5f },
                {  hw, h,  3f + s,     0f + s * 0.5f },
                { -hw, h,  0f + s,     0f + s * 0.5f },
            };
            // Draw both faces, so the wall is seen from either side.
            for (int k : new int[] { 0, 1, 2, 3, 3, 2, 1, 0 }) {
                FxDraw.vertex(vc, p, q[k][0], q[k][1], z, q[k][2], q[k][3],
                        0.45f, 0.75f, 1f, a, 0xF000F0);
            }
        }

        // The frame: the rim of the field, drawn in light so the wall's edge is unmistakable in the dark.
        VertexConsumer edge = buffers.getBuffer(RenderType.lightning());
        // Edge brightness swings between 0.2 and 1.0; the ribbon alpha is 0.6 times that.
        float k = low ? 0.8f : (0.6f + 0.4f * Mth.sin(t * 0.4f));
        Vec3[] c = { new Vec3(-hw, 0, 0), new Vec3(hw, 0, 0), new Vec3(hw, h, 0), new Vec3(-hw, h, 0) };
        for (int i = 0; i < 4; i++) {
            // Modulo 4 closes the loop from the top-left corner back to the bottom-left.
            RibbonDraw.ribbon(edge, p.pose(), c[i], c[(i + 1) % 4], 0.08f, 0.5f, 0.85f, 1f, 0.6f * k);
        }

        // The super call is kept for the base renderer's extras, such as a name tag.
        super.render(entity, yRot, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(SpatialBarrierEntity entity) {
        return FIELD;
    }
}
