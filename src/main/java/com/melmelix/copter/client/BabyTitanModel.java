/*
 * Builds the Baby Titan's blocky mesh and poses it each frame from the walk cycle and from whether
 * the entity rides a cart. createLayer defines a body, a head carrying a chin, two arms and two
 * legs on a 64x64 texture. The constructor looks those parts up by the same names. setupAnim turns
 * one stride value into opposing swings of arms and legs and a side-to-side roll. When the entity
 * is in a cart, the legs and arms take fixed seated angles, but the roll still runs.
 */
package com.melmelix.copter.client;

import com.melmelix.copter.BabyTitanEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * Baby Titan: a stocky toddler Titan with an outsized head and a ridged chin, short thick limbs.
 * Walks with a waddle; sits with his legs out while riding the Gauntlet cart. 64x64 texture,
 * feet at y = 24.
 */
public class BabyTitanModel extends EntityModel<BabyTitanEntity> {

    /**
     * root owns the whole part tree, so rendering it draws every part; the other fields are kept
     * only so setupAnim can rotate them.
     */
    private final ModelPart root, body, head, rightArm, leftArm, rightLeg, leftLeg;

    /**
     * Each name looked up here must match a name given in createLayer.
     */
    public BabyTitanModel(ModelPart root) {
        this.root = root;
        this.body = root.getChild("body");
        this.head = root.getChild("head");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition m = new MeshDefinition();
        PartDefinition r = m.getRoot();
        // A round belly: 10 wide, 9 tall, 7 deep.
        r.addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 20)
                .addBox(-5, 0, -3.5f, 10, 9, 7), PartPose.offset(0, 10, 0));
        // The head shares the body's pivot at y = 10 and its box reaches up from it, so head
        // rotations turn about the neck; the chin is its child and follows those turns.
        PartDefinition head = r.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0)
                .addBox(-5, -10, -5, 10, 10, 10), PartPose.offset(0, 10, 0));
        // The ridged chin.
        head.addOrReplaceChild("chin", CubeListBuilder.create().texOffs(40, 0)
                .addBox(-3, -2, -6, 6, 3, 2), PartPose.ZERO);
        // The arm box spans x -3..0 from a pivot at x = -5, so it hangs at x -8..-5, just outside
        // the body's edge.
        r.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(34, 20)
                .addBox(-3, -1, -2, 3, 8, 4), PartPose.offset(-5, 11, 0));
        r.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(34, 20).mirror()
                .addBox(0, -1, -2, 3, 8, 4), PartPose.offset(5, 11, 0));
        // Pivot at y = 19 plus a 5-tall box puts the feet at y = 24.
        r.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(0, 36)
                .addBox(-2, 0, -2, 4, 5, 4), PartPose.offset(-2.5f, 19, 0));
        r.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(0, 36).mirror()
                .addBox(-2, 0, -2, 4, 5, 4), PartPose.offset(2.5f, 19, 0));
        return LayerDefinition.create(m, 64, 64);
    }

    @Override
    public void setupAnim(BabyTitanEntity e, float walk, float walkAmount, float age, float headY, float headX) {
        head.yRot = headY * Mth.DEG_TO_RAD;
        head.xRot = headX * Mth.DEG_TO_RAD;
        // A waddle: the body rolls with the stride.
        float stride = Mth.cos(walk * 0.9f) * walkAmount;
        // At rest walkAmount is 0, so stride and every swing below are 0; with walkAmount 1 and
        // walk 0, stride is 1, the body rolls 0.08 rad, the arms swing ±1.2 and the legs ±1.4.
        body.zRot = 0.08f * stride;
        head.zRot = 0.05f * stride;
        rightArm.xRot = -1.2f * stride;
        leftArm.xRot = 1.2f * stride;
        // A fixed outward splay of the arms, applied whether or not the entity walks.
        rightArm.zRot = 0.15f;
        leftArm.zRot = -0.15f;
        // In the cart these angles overwrite the stride swings set just above.
        if (e.inCart()) {
            // Seated on the cart's bed, legs out ahead, gripping its sides.
            rightLeg.xRot = leftLeg.xRot = -Mth.HALF_PI;
            rightArm.xRot = leftArm.xRot = -0.5f;
        } else {
            rightLeg.xRot = 1.4f * stride;
            leftLeg.xRot = -1.4f * stride;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer vc, int light, int overlay, int color) {
        root.render(pose, vc, light, overlay, color);
    }
}
