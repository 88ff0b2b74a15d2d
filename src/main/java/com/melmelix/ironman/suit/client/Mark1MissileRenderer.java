package com.melmelix.ironman.suit.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.suit.Mark1MissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** The Mark I's shoulder rocket: a small full-bright body along its flight, rolling as it flies. */
public class Mark1MissileRenderer extends EntityRenderer<Mark1MissileEntity> {
    /**
     * The same texture is used for drawing and for getTextureLocation.
     */
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/mark1_missile.png");

    private final ModelPart missile;

    public Mark1MissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The layer is baked once per renderer instance and reused for every missile.
        this.missile = createLayer().bakeRoot().getChild("missile");
    }

    private static LayerDefinition createLayer() {
        // Body along Z with the nose toward -Z and crossed tail fins.
        MeshDefinition mesh = new MeshDefinition();
        // The body is 2x2x6 from z -3 to 3, the nose is a 1x1x1 tip at z -4 to -3, and two 1-thick
        // fins at z 2 to 3 cross each other, one 3 wide and one 3 tall.
        mesh.getRoot().addOrReplaceChild("missile", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1, -1, -3, 2, 2, 6)
                        .texOffs(16, 0).addBox(-0.5f, -0.5f, -4, 1, 1, 1)
                        .texOffs(0, 8).addBox(-1.5f, -0.5f, 2, 3, 1, 1)
                        .texOffs(8, 8).addBox(-0.5f, -1.5f, 2, 1, 3, 1),
                PartPose.ZERO);
        // The texOffs values above must fit inside this 32x16 texture.
        return LayerDefinition.create(mesh, 32, 16);
    }

    @Override
    public void render(Mark1MissileEntity e, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        pose.pushPose();
        // Aligned with the flight, then rolled as it flies.
        pose.mulPose(Axis.YP.rotationDegrees(180f - Mth.rotLerp(partial, e.yRotO, e.getYRot())));
        // Pitch is negated so that positive entity pitch tips the nose the matching way in model
        // space.
        pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, e.xRotO, e.getXRot())));
        // Spins 14 degrees per tick; for example, tickCount 10 with partial 0.5 gives a roll of
        // 147 degrees.
        pose.mulPose(Axis.ZP.rotationDegrees((e.tickCount + partial) * 14.0f));
        VertexConsumer solid = buffer.getBuffer(RenderType.entityCutoutNoCull(TEX));
        // The light is fixed at 0xF000F0, so the missile ignores the light passed in and stays
        // full bright.
        missile.render(pose, solid, 0xF000F0, OverlayTexture.NO_OVERLAY);
        pose.popPose();
        // Called after popPose, so the base renderer's extras, such as the name tag, use the
        // untransformed pose and the real light.
        super.render(e, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(Mark1MissileEntity e) {
        return TEX;
    }
}
