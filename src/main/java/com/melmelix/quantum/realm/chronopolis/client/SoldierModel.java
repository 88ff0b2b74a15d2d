package com.melmelix.quantum.realm.chronopolis.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;

/**
 * The Chronopolis soldier's articulation: a rest pose ({@link #attention()}) and a fallen pose
 * derived from a per-corpse seed.
 *
 * <p>Pure geometry over the baked tree.</p>
 */
public final class SoldierModel {
    private final ModelPart root, head, rArm, rFore, lArm, lFore, rLeg, lLeg, rifle;

    public SoldierModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.rArm = root.getChild("right_arm");
        this.rFore = rArm.getChild("right_fore");
        this.lArm = root.getChild("left_arm");
        this.lFore = lArm.getChild("left_fore");
        this.rLeg = root.getChild("right_leg");
        this.lLeg = root.getChild("left_leg");
        this.rifle = root.getChild("rifle");
    }

    public static SoldierModel create() {
        return new SoldierModel(SoldierMesh.createLayer().bakeRoot());
    }

    /** Reset every part to its baked rest pose. */
    public void attention() {
        // This resets every part, children included, so fallen and any later pose start from the
        // baked values, not the previous frame.
        root.getAllParts().forEach(ModelPart::resetPose);
    }

    /**
     * Pose the model as a corpse. Overrides the base pose completely.
     * @param seed  per-corpse; bit 0 picks the side, bit 1 varies the left arm.
     * @param onBack  face-up or face-down.
     */
    public void fallen(int seed, boolean onBack) {
        // Resetting first matters: the rifle offsets below are relative, and without it they would
        // accumulate on each call.
        attention();
        float side = (seed & 1) != 0 ? 1f : -1f;
        head.xRot = onBack ? 0.12f : -0.1f;
        head.yRot = 0.55f * side;
        head.zRot = 0.10f * side;
        rArm.zRot = 0.85f;
        // Pi folds the forearm, whose box points up from the elbow, back into a hanging position.
        rFore.xRot = (float) Math.PI;          // folded back at the elbow
        // Bit 1 of the seed adds an extra 0.2 radians, giving -0.45 or -0.65.
        lArm.zRot = -0.45f - 0.2f * ((seed >> 1) & 1);
        lFore.zRot = -0.35f;
        rLeg.zRot = 0.16f;
        lLeg.zRot = -0.30f;
        // The rifle lies on the ground beside the body.
        rifle.zRot = 0.25f * side;
        // These are pixel offsets from the baked pivot; face-up puts the rifle 7.5 back in z and
        // face-down only 3.
        rifle.x -= 3f; rifle.y += 21f; rifle.z += onBack ? 7.5f : 3f;
    }

    public void render(PoseStack pose, VertexConsumer buffer, int light, int overlay, int color) {
        root.render(pose, buffer, light, overlay, color);
    }
}
