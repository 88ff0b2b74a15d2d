/*
 * Humanoid model for the realm folk: the constructor picks named parts out of a baked root,
 * createLayer builds that part tree on a 64x64 texture, setupAnim poses it each frame, and
 * renderToBuffer draws the whole tree from the root. The head and both arms hang from body, so
 * moving body carries them, while the legs hang from root.
 */
package com.melmelix.quantum.realm.creature.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.melmelix.quantum.realm.creature.RealmFolkEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Lumari: humanoid biped with a separate glow texture. */
public class LumariModel extends EntityModel<RealmFolkEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(MelmeLixMod.id("lumari"), "main");
    public static final ResourceLocation TEXTURE =
            MelmeLixMod.id("textures/entity/quantum/lumari.png");
    public static final ResourceLocation GLOW =
            MelmeLixMod.id("textures/entity/quantum/lumari_glow.png");

    private final ModelPart root, body, head, legL, legR, armL, armR;

    public LumariModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.legL = root.getChild("leg_l");
        this.legR = root.getChild("leg_r");
        this.armL = body.getChild("arm_l");
        this.armR = body.getChild("arm_r");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // The constructor looks up body, head, leg_l, leg_r, arm_l and arm_r by name, so the parts
        // built here must use exactly those names and nesting.
        FaceUvCube.parts(r, "lumarimodel");
        return LayerDefinition.create(mesh, 64, 64);
    }

    @Override
    public void setupAnim(RealmFolkEntity e, float walk, float walkAmt, float age,
                          float netYaw, float pitch) {
        // body.y is changed with += below, so each frame must start from the rest pose here or the
        // bob would add up across frames.
        Anim.reset(root);
        // At full stride (walkAmt 1, cosine 1) the legs swing to ±1.1 rad and the arms to ∓0.88
        // rad, opposite their own leg.
        float swing = Mth.cos(walk * 0.9f) * 1.1f * walkAmt;
        legL.xRot = swing;
        legR.xRot = -swing;
        armL.xRot = -swing * 0.8f;
        armR.xRot = swing * 0.8f;
        armL.zRot = -0.12f;
        armR.zRot = 0.12f;
        // Taking the absolute sine bobs the body twice per swing cycle, by up to walkAmt units
        // upward.
        body.y += Math.abs(Mth.sin(walk * 0.9f)) * -1.0f * walkAmt;
        head.yRot = netYaw * Mth.DEG_TO_RAD;
        head.xRot = pitch * Mth.DEG_TO_RAD * 0.7f;
        // Adding the entity id puts each folk's head tilt on its own phase.
        head.zRot = Mth.sin(age * 0.06f + e.getId()) * 0.06f; // curious tilt
        // Raise and wave the arms at a fast run.
        if (walkAmt > 0.6f) {
            // Above walkAmt 0.6 this replaces the walking arm swing: both arms are raised near
            // -2.6 rad, wave ±0.4 rad in opposite phase, and their zRot sign flips.
            armL.xRot = -2.6f + Mth.sin(age * 0.9f) * 0.4f;
            armR.xRot = -2.6f - Mth.sin(age * 0.9f) * 0.4f;
            armL.zRot = 0.6f;
            armR.zRot = -0.6f;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int light,
                               int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
