package com.melmelix.quantum.realm.outskirts.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.client.FaceUvCube;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;

/**
 * Biped model shared by the outskirts outlanders. Only the texture changes
 * between them; the mesh and pose are the same.
 *
 * A swing plays a 12-tick chop with the weapon arm and a torso twist,
 * overriding the walk pose for that arm.
 */
public class OutlanderModel<T extends Mob> extends EntityModel<T> {
    /**
     * Shared by every outlander renderer and the marauder, so a change to the mesh affects them
     * all.
     */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(MelmeLixMod.id("outskirts_outlander"), "main");

    private final ModelPart root, body, head, legL, legR, armL, armR, weapon, cape;

    public OutlanderModel(ModelPart root) {
        super(RenderType::entityCutoutNoCull);
        this.root = root;
        this.body = root.getChild("body");
        this.head = body.getChild("head");
        this.legL = root.getChild("leg_l");
        this.legR = root.getChild("leg_r");
        this.armL = body.getChild("arm_l");       // shoulder pivot
        this.armR = body.getChild("arm_r");       // shoulder pivot, weapon hand
        this.weapon = armR.getChild("weapon");
        this.cape = body.getChild("cape");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition p = mesh.getRoot();
        FaceUvCube.parts(p, "outlandermodel");
        return LayerDefinition.create(mesh, 128, 64);
    }

    @Override
    public void setupAnim(T e, float limbSwing, float limbSwingAmount, float age, float netHeadYaw, float headPitch) {
        OAnim.reset(root);
        // Walk swing: a cosine of limb phase scaled by stride amount, so it is zero when standing
        // still. The legs move in opposite directions and the arms follow at reduced amplitude.
        float w = Mth.cos(limbSwing * 0.6662F) * 1.1F * limbSwingAmount;
        legL.xRot = w;
        legR.xRot = -w;
        armL.xRot = -w * 0.7F;
        armR.xRot = w * 0.5F - 0.25F; // weapon carried forward (not striking)
        armL.zRot = -0.06F - Mth.sin(age * 0.067F) * 0.04F;
        armR.zRot = 0.06F + Mth.sin(age * 0.067F) * 0.04F;   // slow breath
        head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
        head.xRot = headPitch * Mth.DEG_TO_RAD;
        body.yRot = Mth.sin(limbSwing * 0.6662F) * 0.05F * limbSwingAmount; // contrapposto

        // Ticks since the last swing. A negative value or one of 12 or more means no chop is in
        // progress.
        float t = age - OAnim.swingAt(e);
        if (t >= 0 && t < 12) {
            // Chop: raise the blade, drive down, twist through.
            float ph = t < 4 ? OAnim.ease(t / 4F) : 1F - OAnim.ease((t - 4) / 8F);
            // The lerp starts from the walk pose already set, so the chop blends over it rather
            // than snapping.
            armR.xRot = Mth.lerp(ph, armR.xRot, -2.5F);
            armR.yRot = -0.3F * ph;
            armR.zRot = Mth.lerp(ph, armR.zRot, -0.6F);
            // Adds to the contrapposto sway instead of replacing it.
            body.yRot += 0.25F * ph;
        }
        if (e.isPassenger()) {
            legL.xRot = legR.xRot = -1.4F;
            legL.yRot = -0.3F;
            legR.yRot = 0.3F;    // feet outward
            // Must use the same window as the chop test, or seated outlanders would lose the chop
            // arm pose.
            if (!(t >= 0 && t < 12)) { // arms forward while seated, unless chopping
                armL.xRot = armR.xRot = -1.3F;
            }
        }
        // The cape lifts only with a forward leg angle. Negative leg rotations are clamped to 0,
        // so with the seated -1.4 the cape stays at 0.06.
        cape.xRot = 0.06F + Math.max(0, Math.max(legL.xRot, legR.xRot)) * 0.4F;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buf,
                               int light, int overlay, int tint) {
        root.render(pose, buf, light, overlay, tint);
    }
}
