package com.melmelix.client;

import com.melmelix.ronan.CelestialEntity;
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

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Armoured humanoid with pauldrons and a staff held in the right hand. The pose is
 * driven by the entity's pose array plus a walk cycle.
 */
public class CelestialModel extends EntityModel<CelestialEntity> {
    /**
     * STONE and STAFF_Z are public for use outside this model.
     */
    public static final float STONE = -25f;
    public static final float STAFF_Z = 0f;
    public static final float GRIP_Y = 9f;     // staff pivot below the shoulder
    private static final float ARM_Y = 1f;
    private static final float LEG_Y = 12f;
    private static final float HEAD_Y = -3f;
    private static final float ARM_X = 9.5f;
    private static final float CLASP_IN = 0.95f;

    private final ModelPart root;
    public final ModelPart head, body, rightArm, leftArm, rightLeg, leftLeg, staff;

    public CelestialModel(ModelPart root) {
        this.root = root;
        this.head = root.getChild("head");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        // The staff is a child of the right arm, so it follows that arm's rotation and pivot.
        this.staff = rightArm.getChild("staff");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parts = mesh.getRoot();

        // === BODY ===
        parts.addOrReplaceChild("body", CubeListBuilder.create()
                        .texOffs(8, 0).addBox(-7, -1, -4.5f, 14, 11, 9)   // torso
                        .texOffs(102, 48).addBox(-6, 0, -5.5f, 12, 7, 1)  // front trim
                        .texOffs(68, 31).addBox(-6.5f, 10, -4.5f, 13, 3, 9) // skirt
                        .texOffs(58, 48).addBox(-5, -3, -4, 10, 2, 8),    // top of the torso
                PartPose.ZERO);
        // === HEAD ===
        parts.addOrReplaceChild("head", CubeListBuilder.create()
                .texOffs(0, 31).addBox(-4, -9, -4, 8, 9, 8),
                PartPose.offset(0, HEAD_Y, 0));
        // === RIGHT ARM (holds the staff) ===
        PartDefinition right = parts.addOrReplaceChild("right_arm", CubeListBuilder.create()
                        .texOffs(54, 0).addBox(-3, -2, -3, 6, 13, 6)     // arm
                        .texOffs(0, 48).addBox(-3.5f, 6, -3.5f, 7, 5, 7), // cuff
                PartPose.offset(-ARM_X, ARM_Y, 0));
        right.addOrReplaceChild("pauldron", CubeListBuilder.create()
                        .texOffs(32, 31).addBox(-5.5f, -4.5f, -4.5f, 9, 6, 9),
                PartPose.ZERO);
        // The grip offset sets the staff pivot at the hand, so staff.xRot swings it about the
        // grip.
        right.addOrReplaceChild("staff", CubeListBuilder.create()
                        .texOffs(0, 0).addBox(-1, -16, -1, 2, 29, 2)     // shaft
                        .texOffs(16, 60).addBox(-1.5f, 13, -1.5f, 3, 3, 3) // pommel
                        .texOffs(0, 60).addBox(-2, -19, -2, 4, 3, 4)     // cap
                        .texOffs(44, 60).addBox(-5, -21, -1, 10, 2, 2)   // crossbar
                        // two upright rails on the crossbar
                        .texOffs(94, 48).addBox(-5, -29, -1, 2, 8, 2).texOffs(94, 48).mirror().addBox(3, -29, -1, 2, 8, 2).mirror(false)
                        // tips of the rails
                        .texOffs(68, 60).addBox(-3.5f, -31, -1, 2, 2, 2)
                        .texOffs(68, 60).addBox(1.5f, -31, -1, 2, 2, 2),
                PartPose.offset(0, GRIP_Y, 0));

        // === LEFT ARM (mirrored) ===
        PartDefinition left = parts.addOrReplaceChild("left_arm", CubeListBuilder.create()
                        .mirror().texOffs(54, 0).addBox(-3, -2, -3, 6, 13, 6)
                        .texOffs(0, 48).addBox(-3.5f, 6, -3.5f, 7, 5, 7),
                PartPose.offset(ARM_X, ARM_Y, 0));
        left.addOrReplaceChild("pauldron", CubeListBuilder.create()
                        .mirror().texOffs(32, 31).addBox(-3.5f, -4.5f, -4.5f, 9, 6, 9),
                PartPose.ZERO);

        // === LEGS ===
        parts.addOrReplaceChild("right_leg", CubeListBuilder.create()
                .texOffs(78, 0).addBox(-3, 0, -3, 6, 12, 6)       // leg
                .texOffs(28, 60).addBox(-3.5f, 3, -3.6f, 7, 3, 1)  // front band
                .texOffs(28, 48).addBox(-3.5f, 9, -4, 7, 3, 8),    // boot
            PartPose.offset(-3.6f, LEG_Y, 0));

        parts.addOrReplaceChild("left_leg", CubeListBuilder.create()
                .mirror().texOffs(78, 0).addBox(-3, 0, -3, 6, 12, 6)
                .mirror().texOffs(28, 60).addBox(-3.5f, 3, -3.6f, 7, 3, 1)
                .mirror().texOffs(28, 48).addBox(-3.5f, 9, -4, 7, 3, 8),
            PartPose.offset(3.6f, LEG_Y, 0));

        // Texture offsets above assume a 128x128 sheet.
        return LayerDefinition.create(mesh, 128, 128);
    }

    @Override
    public void setupAnim(CelestialEntity e, float limbSwing, float limbSwingAmount,
                          float ageInTicks, float netHeadYaw, float headPitch) {
        // partialTick = ageInTicks - tickCount, so reconstruct this frame's sub-tick state.
        float pt = ageInTicks - e.tickCount;
        float[] p = e.pose(pt);
        // Kneeling (p[9]) scales walking down, so a full kneel stops the stride swing.
        float kneel = p[9];
        float stride = Mth.lerp(pt, e.strideO, e.stride);
        float walking = Mth.lerp(pt, e.walkingO, e.walking) * (1f - kneel);
        float sw = Mth.sin(stride) * 0.42f * walking;   // stride swing (arms + legs counter)
        // abs(cos) bobs twice per stride cycle.
        float bob = Math.abs(Mth.cos(stride)) * 0.7f * walking; // vertical bob while walking

        // p[2] lifts or lowers the whole figure; every part's y is rebased on it so they move
        // together.
        float y = p[2] + bob;
        // the staff arm only joins the walk swing when idle in stage 1
        boolean free = e.action() == CelestialEntity.ACT_NONE && e.stage() == CelestialEntity.STAGE_FIGHT;
        body.y = y; head.y = HEAD_Y + y; rightArm.y = ARM_Y + y; leftArm.y = ARM_Y + y;
        rightLeg.y = LEG_Y + y; leftLeg.y = LEG_Y + y;

        // head follows the look, damped
        head.xRot = p[6] + Mth.clamp(headPitch, -20f, 30f) * Mth.DEG_TO_RAD * 0.5f;
        head.yRot = Mth.clamp(netHeadYaw, -35f, 35f) * Mth.DEG_TO_RAD * 0.6f;

        // right arm and staff
        rightArm.xRot = p[0] - (free ? sw * 0.25f : 0);
        // Indices past 11 are read only when the pose array is long enough, so shorter arrays
        // still work.
        rightArm.yRot = p.length > 12 ? p[12] : 0;
        rightArm.zRot = 0.06f + (p.length > 13 ? p[13] : 0);
        staff.xRot = p[1] + (free ? sw * 0.25f : 0);

        // left arm: its own pose plus the walk swing, which fades out as the pose grows
        leftArm.xRot = p[3] + sw * 0.6f * (1f - Math.min(1f, Math.abs(p[3]) * 3f));
        leftArm.yRot = p[4];
        leftArm.zRot = -0.06f + (p.length > 14 ? p[14] : 0);

        // legs
        rightLeg.xRot = p[7] + sw;
        leftLeg.xRot = p[8] - sw;
        rightLeg.zRot = 0.03f; leftLeg.zRot = -0.03f;

        // The arm pivots are reset every frame, because the offsets and twist below change them
        // and would otherwise add up.
        rightArm.x = -ARM_X;
        leftArm.x = ARM_X;
        rightArm.z = 0;
        leftArm.z = 0;
        // p[15..20]: pivot offsets for the left (x, y, z) and right (x, y, z) arm
        if (p.length > 20) {
            leftArm.x += p[15];
            leftArm.y += p[16];
            leftArm.z += p[17];
            rightArm.x += p[18];
            rightArm.y += p[19];
            rightArm.z += p[20];
        }
        body.yRot = 0;

        float clasp = p.length > 11 ? p[11] : 0;
        float twist = p.length > 10 ? p[10] : 0;
        if (clasp > 0) { // draw both arms inward toward the chest
            float in = CLASP_IN * clasp;
            // Clasp tilts each arm inward by an amount split between z and y by its current pitch,
            // so a raised arm still closes toward the chest.
            rightArm.zRot -= in * Mth.cos(rightArm.xRot); leftArm.zRot += in * Mth.cos(leftArm.xRot);
            rightArm.yRot += in * Mth.sin(rightArm.xRot); leftArm.yRot -= in * Mth.sin(leftArm.xRot);
        }
        if (twist != 0) {
            // Rotate both arms about the spine and re-solve their Euler rotations
            // from the composed quaternion.
            Quaternionf spin = new Quaternionf().rotationY(twist);
            for (ModelPart arm : new ModelPart[]{rightArm, leftArm}) {
                // Spin is applied after the arm's ZYX rotation, turning the whole arm about the
                // vertical axis.
                Quaternionf q = new Quaternionf(spin).mul(
                        new Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot));
                // Euler angles are read back in the ZYX order used to build them, so ModelPart
                // gets matching values.
                Vector3f eu = q.getEulerAnglesZYX(new Vector3f());
                arm.xRot = eu.x; arm.yRot = eu.y; arm.zRot = eu.z;
                // also move the shoulder pivot around the spine so the arm orbits the chest
                Vector3f off = spin.transform(new Vector3f(arm.x, 0, arm.z));
                arm.x = off.x; arm.z = off.z;
            }
            body.yRot = twist;
            // The head turns with the twist on top of its look yaw.
            head.yRot += twist;
        }
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer buffer, int packedLight, int packedOverlay, int color) {
        root.render(pose, buffer, packedLight, packedOverlay, color);
    }
}
