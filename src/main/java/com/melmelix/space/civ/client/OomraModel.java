/*
 * Builds and animates the Oomra mesh from its cube set on a 128 by 96 texture. The parts form a
 * chain of base, then mid with both arms, then top, then orbit, so each section's transform
 * carries everything attached above it. setupAnim writes rotations and base scales on every frame,
 * and renderToBuffer draws from base, which renders the whole chain.
 */
package com.melmelix.space.civ.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.space.civ.CivFolkEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The Oomra: stacked base, mid and top sections that wobble against each
 * other, a part orbiting on top, and two waving arms. Parts come from the
 * "oomramodel" cube set.
 */
public class OomraModel extends EntityModel<CivFolkEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("civ_oomra"), "main");

    private final ModelPart base;
    private final ModelPart mid;
    private final ModelPart top;
    private final ModelPart orbit;
    private final ModelPart armL;
    private final ModelPart armR;

    public OomraModel(ModelPart root) {
        this.base = root.getChild("base");
        this.mid = base.getChild("mid");
        this.top = mid.getChild("top");
        this.orbit = top.getChild("orbit");
        this.armL = mid.getChild("arm_l");
        this.armR = mid.getChild("arm_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        FaceUvCube.parts(root, "oomramodel");
        return LayerDefinition.create(mesh, 128, 96);
    }

    @Override
    public void setupAnim(CivFolkEntity entity, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // t is a shared slow clock, and mid and top apply different multipliers and phase offsets
        // to it so that the sections wobble out of step.
        float t = ageInTicks * 0.12f;
        // drift intensifies when moving
        float drift = limbSwingAmount;
        // Each amplitude is a small idle value plus a term scaled by limbSwingAmount, so mid.xRot
        // stays within ±0.03 rad when standing and reaches ±0.11 rad at drift 1.
        mid.xRot = Mth.sin(t) * (0.03f + 0.08f * drift);
        mid.zRot = Mth.cos(t * 0.9f) * (0.03f + 0.07f * drift);
        top.xRot = Mth.cos(t + 0.8f) * (0.04f + 0.1f * drift);
        top.zRot = Mth.sin(t * 1.1f) * (0.04f + 0.08f * drift);
        // Only top turns with the look yaw, at 30% of it, and orbit turns along with it.
        top.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.3f;
        // idle breathing: the base stretches and squashes
        float breathe = 1.0f + Mth.sin(ageInTicks * 0.15f) * 0.02f;
        // breathe stays between 0.98 and 1.02, and using 2 - breathe for width keeps height and
        // width summing to 2 (for example, height 1.02 pairs with width 0.98). Because the scale
        // belongs to base's transform, mid, top, orbit and the arms stretch with it.
        base.yScale = breathe;
        base.xScale = 2.0f - breathe;   // narrows as it stretches
        base.zScale = 2.0f - breathe;
        // orbit.yRot grows with age and has no limit, making one full turn about every 140 ticks
        // (2π/0.045).
        orbit.yRot = ageInTicks * 0.045f;
        // The arms splay outward around ±0.5 rad on phase-shifted sine waves and open a further
        // 0.3 rad at drift 1. Their xRot swing is zero when limbSwingAmount is zero.
        armL.zRot = -0.5f - Mth.sin(ageInTicks * 0.1f) * 0.15f - drift * 0.3f;
        armR.zRot = 0.5f + Mth.sin(ageInTicks * 0.1f + 1.0f) * 0.15f + drift * 0.3f;
        armL.xRot = Mth.cos(limbSwing * 0.5f) * 0.3f * drift;
        armR.xRot = -Mth.cos(limbSwing * 0.5f) * 0.3f * drift;
    }

    @Override
    public void renderToBuffer(PoseStack stack, VertexConsumer buffer, int light,
                               int overlay, int color) {
        base.render(stack, buffer, light, overlay, color);
    }
}
