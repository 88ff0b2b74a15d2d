package com.melmelix.earth10005.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The Doom's seated rig for the chair pose: {@link #pose} turns the 33
 * parameters of {@link DoomRenderer.DoomModel#SEATED_RIG} into the joints
 * (neck, shoulders, in model pixels) and part angles (chest, upper arms,
 * thighs) the model copies, and {@link #render} draws the armor parts posed by
 * them in place of the player model. Entries 30 to 32 are the head and chest
 * angles, which the model sets itself.
 */
public final class DoomSeatedRig {

    /** The neck point: torso and head hang from it. */
    final float[] neck = new float[3];
    /** Chest angles (x, y, z). */
    final float[] chestRot = new float[3];
    /** Right and left shoulder points. */
    final float[] rShoulder = new float[3];
    final float[] lShoulder = new float[3];
    /** Right and left upper-arm angles (x, y, z). */
    final float[] rUpperRot = new float[3];
    final float[] lUpperRot = new float[3];
    /** Right and left thigh angles (x, y, z). */
    final float[] rThighRot = new float[3];
    final float[] lThighRot = new float[3];

    /** The armor parts the rig poses, the same ones the Doom's model is built from. */
    private final ModelPart root = VillainModels.armor();
    private final ModelPart body = root.getChild("body");
    private final ModelPart head = root.getChild("head");
    private final ModelPart rightArm = root.getChild("right_arm");
    private final ModelPart leftArm = root.getChild("left_arm");
    private final ModelPart rightLeg = root.getChild("right_leg");
    private final ModelPart leftLeg = root.getChild("left_leg");

    /** Solves the joints and angles for the rig parameters {@code p}. */
    void pose(float[] p) {
        // the seated solve (the 33 parameters to joints and angles) is not recovered: joints stay at the parts' rest pose, angles at zero
        rest(body, neck);
        rest(rightArm, rShoulder);
        rest(leftArm, lShoulder);
        Arrays.fill(chestRot, 0.0F);
        Arrays.fill(rUpperRot, 0.0F);
        Arrays.fill(lUpperRot, 0.0F);
        Arrays.fill(rThighRot, 0.0F);
        Arrays.fill(lThighRot, 0.0F);
    }

    /** Writes a part's rest position into {@code out}. */
    private static void rest(ModelPart part, float[] out) {
        PartPose at = part.getInitialPose();
        out[0] = at.x;
        out[1] = at.y;
        out[2] = at.z;
    }

    /** Draws the armor parts posed by the last {@link #pose}. */
    void render(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        body.setPos(neck[0], neck[1], neck[2]);
        body.setRotation(chestRot[0], chestRot[1], chestRot[2]);
        head.setPos(neck[0], neck[1], neck[2]);
        // Arms hang one pixel outward of the shoulders through the upper-arm rotation, as the
        // model places its own.
        float[] rs = apply(zyx(rUpperRot[2], 0.0F, rUpperRot[0]), +1, 0.0F, 0.0F);
        float[] ls = apply(zyx(lUpperRot[2], 0.0F, lUpperRot[0]), -1, 0.0F, 0.0F);
        rightArm.setPos(rShoulder[0] + rs[0], rShoulder[1] + rs[1], rShoulder[2] + rs[2]);
        leftArm.setPos(lShoulder[0] + ls[0], lShoulder[1] + ls[1], lShoulder[2] + ls[2]);
        rightArm.setRotation(rUpperRot[0], rUpperRot[1], rUpperRot[2]);
        leftArm.setRotation(lUpperRot[0], lUpperRot[1], lUpperRot[2]);
        rightLeg.setRotation(rThighRot[0], rThighRot[1], rThighRot[2]);
        leftLeg.setRotation(lThighRot[0], lThighRot[1], lThighRot[2]);
        root.render(pose, out, light, overlay, color);
    }

    /** The rotation of angles applied in Z, Y, X order, as a model part applies its own. */
    static Quaternionf zyx(float z, float y, float x) {
        return new Quaternionf().rotationZYX(z, y, x);
    }

    /** The point (x, y, z) turned by {@code rot}, as {x, y, z}. */
    static float[] apply(Quaternionf rot, float x, float y, float z) {
        Vector3f v = rot.transform(new Vector3f(x, y, z));
        return new float[]{v.x, v.y, v.z};
    }
}
