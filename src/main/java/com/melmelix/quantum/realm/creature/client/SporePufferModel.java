/*
 * Poses a legless-headed SporePufferEntity with a body, a cap and four legs, then renders from the
 * root. Each frame scales the body for breathing, ground bulge and airborne stretch, sways the
 * cap, runs a two-group leg gait and turns the whole body toward the look yaw. Anim.reset runs
 * first. Part names must match what FaceUvCube builds in createLayer.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.SporePufferEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class SporePufferModel extends EntityModel<SporePufferEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("spore_puffer"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/spore_puffer.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/spore_puffer_glow.png");

    private final ModelPart root, body, cap;
    private final ModelPart[] legs = new ModelPart[4];

    public SporePufferModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.cap = body.getChild("cap");
        for (int i = 0; i < 4; i++) legs[i] = body.getChild("leg" + i);
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        var r = mesh.getRoot();
        FaceUvCube.parts(r, "sporepuffermodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(SporePufferEntity e, float limbSwing, float limbSwingAmount,
                          float age, float netHeadYaw, float headPitch) {
        Anim.reset(root);

        // A 0 or 1 weight: 0 on the ground and 1 in the air, used to switch terms on and off
        // without branching.
        float air = e.onGround() ? 0f : 1f;
        float breathe = Mth.sin(age * 0.12f) * 0.04f;
        // Width and depth share one value: on the ground at limbSwingAmount 0.5 or more with
        // breathe 0, this gives 1 + 0.10 = 1.10, and in the air the bulge term drops out.
        body.xScale = body.zScale = 1f + breathe + 0.10f * (1f - air)
                * Math.min(1f, limbSwingAmount * 2f);
        // Breathe is subtracted here but added to the width, so the body thins as it widens; in
        // the air the height gains 0.15.
        body.yScale = 1f - breathe + 0.15f * air;

        cap.zRot = Mth.sin(age * 0.2f) * 0.08f + Mth.cos(limbSwing * 0.9f) * 0.15f * limbSwingAmount;
        cap.xRot = Mth.cos(age * 0.17f) * 0.06f;

        for (int i = 0; i < 4; i++) {
            // Even legs move in phase and odd legs are offset by PI; in the air every leg is also
            // pulled back by 0.3.
            legs[i].xRot = Mth.cos(limbSwing * 1.4f + (i % 2 == 0 ? 0 : Mth.PI))
                    * 0.9f * limbSwingAmount - 0.3f * air;
        }
        // There is no head part, so the body turns by 0.3 of the look yaw.
        body.yRot = netHeadYaw * Mth.DEG_TO_RAD * 0.3f;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer,
                               int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
