package com.melmelix.flashback.hellfire.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.hellfire.SemiTruckEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Arrays;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Tractor only, or with the trailer - whichever the entity says. The whole
 * body is a baked rigid mesh under one pose, so the detachable trailer is a
 * bone we simply hide.
 */
public class SemiTruckRenderer extends EntityRenderer<SemiTruckEntity> {

    private static final ResourceLocation TEX = MeshFile.texture("semi");
    private static final ResourceLocation GLOW = MeshFile.texture("semi_glow");
    // four paint colors, picked by the entity's paint index
    private static final int[] PAINT = {
        -5235176, -14729572, -1447452, -14408662 };
    private static final int BLACK = 3;
    // without the trailer the rig is shifted back so the tractor sits on
    // the entity
    private static final float TRACTOR_AHEAD = 5.0f;

    /**
     * Reused across frames and rebuilt only when the mesh's bone count changes, so a reloaded mesh
     * with a different skeleton gets fresh arrays of the right length.
     */
    private Matrix4f[] mats;
    private boolean[] hide;
    /**
     * One weight per slot, all set to 1 before the glow pass; allocated once so each frame reuses
     * it.
     */
    private final float[] glow = new float[6];

    public SemiTruckRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0f;
    }

    @Override
    public boolean shouldRender(SemiTruckEntity entity, Frustum frustum,
                                double x, double y, double z) {
        // Culls on the entity's culling box alone, without the base renderer's extra checks.
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(SemiTruckEntity entity, float entityYaw,
                       float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int packedLight) {
        MeshFile.Data d = MeshFile.get("semi");
        if (d == null) {
            return;
        }

        // Arrays are sized by bone count, and a bone index from d.bone() would run off the end of
        // arrays left from an older mesh.
        if (this.mats == null || this.mats.length != d.bones()) {
            this.mats = d.matrices();
            this.hide = new boolean[d.bones()];
        }
        // rigid mesh: rest pose only
        d.pose(null, null, this.mats);

        // A negative index means the mesh has no such bone; the hide flag is then left alone.
        int trailer = d.bone("trailer");
        if (trailer >= 0) {
            this.hide[trailer] = !entity.trailer();
        }

        // decals only show on the black paint
        int decals = d.bone("decals");
        if (decals >= 0) {
            // floorMod keeps a negative or too-large paint index inside 0..3, matching the tint
            // lookup below, so the decals follow the paint that is actually drawn.
            this.hide[decals] = Math.floorMod(entity.paint(), PAINT.length)
                != BLACK;
        }

        poseStack.pushPose();
        poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot()));
        // Must follow the yaw rotation so the shift runs along the truck's own facing, not along
        // world Z.
        if (!entity.trailer()) {
            poseStack.translate(0f, 0f, -TRACTOR_AHEAD);
        }
        poseStack.scale(d.scale, d.scale, d.scale);

        boolean low = LowPerf.on();
        VertexConsumer vc = buffer.getBuffer(
            RenderType.entityCutoutNoCull(TEX));
        MeshFile.render(d, poseStack, this.mats, vc, packedLight,
            OverlayTexture.NO_OVERLAY, null, 0f, -1,
            PAINT[Math.floorMod(entity.paint(), PAINT.length)],
            !low, this.hide);

        // full-bright light glow, skipped during the shader shadow pass
        if (entity.lights() && !ShaderCompat.shadowPass()) {
            Arrays.fill(this.glow, 1f);
            // Second pass over the same posed mesh and hide flags, so the hidden trailer and
            // decals stay hidden in the glow too.
            MeshFile.render(d, poseStack, this.mats, buffer.getBuffer(
                RenderType.eyes(GLOW)), 0xF000F0, OverlayTexture.NO_OVERLAY,
                this.glow, 0.05f, -1, -1, !low, this.hide);
        }

        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, buffer,
            packedLight);
    }

    @Override
    public ResourceLocation getTextureLocation(SemiTruckEntity entity) {
        return TEX;
    }
}
