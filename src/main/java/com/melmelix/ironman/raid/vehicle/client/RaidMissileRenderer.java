/*
 * Draws the raid missile entity. A small cube model is built once when the renderer is
 * constructed. Each frame, the model is turned to the entity's interpolated yaw and pitch, spun
 * about its long axis, scaled by kind and drawn, and then a pulsing flame glow is added behind it
 * through VehicleGlow. The glow is drawn inside the same pushed pose, so it picks up the same
 * rotation, spin and scale as the body.
 */
package com.melmelix.ironman.raid.vehicle.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.raid.vehicle.RaidMissileEntity;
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

/**
 * A raid missile: a small full-bright model that rolls in flight, with a
 * flickering flame glow at its tail.
 */
public class RaidMissileRenderer extends EntityRenderer<RaidMissileEntity> {
    private static final ResourceLocation TEX = MelmeLixMod.id("textures/entity/raid/raid_missile.png");

    private final ModelPart missile;

    public RaidMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
        // The part name passed to getChild must match the name added in createLayer.
        this.missile = createLayer().bakeRoot().getChild("missile");
    }

    private static LayerDefinition createLayer() {
        // Body along Z with the nose toward -Z and crossed tail fins.
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("missile", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1, -1, -4, 2, 2, 8)
                        .texOffs(26, 0).addBox(-0.5f, -0.5f, -6, 1, 1, 2)
                        .texOffs(0, 10).addBox(-2, -0.5f, 2, 4, 1, 2)
                        .texOffs(20, 0).addBox(-0.5f, -2, 2, 1, 4, 2),
                PartPose.ZERO);
        // The texture is 32 by 32. The body box, 2 by 2 by 8, unwraps to 2*(8+2)=20 by 8+2=10
        // pixels from (0, 0), which is why the flat fin starts at v=10.
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void render(RaidMissileEntity e, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffer, int light) {
        boolean shockwave = e.kind() == 1;
        // Kind 1 draws at 1.8 times size, and every other kind draws at 1.5.
        float size = shockwave ? 1.8f : 1.5f;

        pose.pushPose();
        // Aligns the model with the entity's yaw and pitch, then rolls it continuously.
        pose.mulPose(Axis.YP.rotationDegrees(180f - Mth.rotLerp(partial, e.yRotO, e.getYRot())));
        pose.mulPose(Axis.XP.rotationDegrees(-Mth.lerp(partial, e.xRotO, e.getXRot())));
        // Adding partial to tickCount keeps the spin smooth between ticks: 14 degrees per tick
        // gives 280 degrees per second at 20 ticks per second.
        pose.mulPose(Axis.ZP.rotationDegrees((e.tickCount + partial) * 14.0f));
        pose.scale(size, size, size);

        VertexConsumer solid = buffer.getBuffer(RenderType.entityCutoutNoCull(TEX));
        // The packed light 0xF000F0 is used in place of the world light argument, so the missile
        // stays lit in the dark, and NO_OVERLAY means it never takes the hurt tint.
        missile.render(pose, solid, 0xF000F0, OverlayTexture.NO_OVERLAY);

        // A flickering flame at the tail.
        pose.translate(0.0f, 0.0f, 0.25f);
        // The sine keeps the flicker factor between 0.6 and 1.0, so the glow's first argument
        // ranges from 0.33 to 0.55.
        float flame = 0.8f + 0.2f * Mth.sin((e.tickCount + partial) * 3.1f);
        VehicleGlow.glow(pose, buffer, VehicleGlow.flame(0.55f * flame, 0.08f, 210));
        // The pose is popped before super.render, so the base renderer works in the untransformed
        // entity pose.
        pose.popPose();
        super.render(e, yaw, partial, pose, buffer, light);
    }

    @Override
    public ResourceLocation getTextureLocation(RaidMissileEntity e) {
        return TEX;
    }
}
