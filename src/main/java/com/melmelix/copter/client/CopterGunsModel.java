package com.melmelix.copter.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The copter's twin guns, one on each side.
 *
 * <p>
 * Hierarchy, joints at their pivots so every deflection is a single rotation:
 *
 * <pre>
 * root
 *  ├─ left   (the arm; swings out from the hull)
 *  │    └─ gun  (the mount; yaws and pitches to aim)
 *  │         └─ barrels (the cluster; spins, and slides forward while deploying)
 *  └─ right  (same shape, mirrored)
 * </pre>
 *
 * Geometry is laid out in the deployed pose with all rotations at zero.
 */
public final class CopterGunsModel {

    /**
     * Index 0 is the left side and 1 is the right, in the same order as side() and pose().
     */
    public final ModelPart[] wing = new ModelPart[2];
    public final ModelPart[] gun = new ModelPart[2];
    public final ModelPart[] barrels = new ModelPart[2];

    public CopterGunsModel(ModelPart root) {
        for (int s = 0; s < 2; s++) {
            wing[s] = root.getChild(s == 0 ? "left" : "right");
            gun[s] = wing[s].getChild("gun");
            barrels[s] = gun[s].getChild("barrels");
        }
    }

    public static LayerDefinition createLayer() {
        final MeshDefinition mesh = new MeshDefinition();
        final PartDefinition root = mesh.getRoot();

        side(root, "left", 1);
        side(root, "right", -1);

        return LayerDefinition.create(mesh, 64, 32);
    }

    private static void side(PartDefinition root, String name, float sign) {
        final boolean left = sign > 0;

        // The sign is +1 for left and -1 for right, and it mirrors both the box x origins and the
        // pivot offsets.
        PartDefinition wing = root.addOrReplaceChild(name, CubeListBuilder.create()
                // plate
                .texOffs(16, 12).addBox(left ? 0 : -6, -1, -2, 6, 2, 4)
                        // arm
                .texOffs(0, 0).addBox(left ? 2 : -6, 1, -5, 4, 4, 8),
                PartPose.offset(sign * 10, 15, -4));

        PartDefinition gun = wing.addOrReplaceChild("gun", CubeListBuilder.create()
                // mount block: where the arm meets the cluster
                .texOffs(0, 12).addBox(-1.5f, -1.5f, -2.5f, 3, 3, 5)
                        // block on top
                .texOffs(44, 12).addBox(-1, -3, -1, 2, 2, 2),
                PartPose.offset(sign * 7.5f, 1.5f, -1));

        gun.addOrReplaceChild("barrels", CubeListBuilder.create()
                // spindle
                .texOffs(24, 0).addBox(-0.5f, -0.5f, -9, 1, 1, 9)
                        // ring around the barrels
                .texOffs(36, 12).addBox(-1.5f, -1.5f, -6, 3, 3, 1)
                // four barrels around the spindle
                .texOffs(44, 0).addBox(-1.5f, -1.5f, -8, 1, 1, 8)
                        .addBox(0.5f, -1.5f, -8, 1, 1, 8)
                        .addBox(-1.5f, 0.5f, -8, 1, 1, 8)
                        .addBox(0.5f, 0.5f, -8, 1, 1, 8),
                PartPose.offset(0, 0, -2.5f));
    }

    /**
     * Poses both guns. The arms swing out over the first 70% of {@code deployed}; the barrels slide
     * forward and the aim comes in over the last 45%.
     *
     * @param deployed 0 stowed -> 1 fully extended
     * @param spinDeg  barrel rotation, degrees
     * @param aimYaw   aim yaw, degrees, clamped to [-40, 40]
     * @param aimPitch aim pitch, degrees, clamped to [-25, 45]
     */
    public void pose(float deployed, float spinDeg, float aimYaw, float aimPitch) {
        // The arm goes from 0 to 1 while deployed is between 0 and 0.7; the cradle goes from 0 to
        // 1 while it is between 0.55 and 1, so the two overlap between 0.55 and 0.7. At deployed
        // 0.7, shoulder is 1 and cradle is 0.33.
        final float shoulder = net.minecraft.util.Mth.clamp(deployed / 0.7f, 0, 1);
        final float cradle = net.minecraft.util.Mth.clamp((deployed - 0.55f) / 0.45f, 0, 1);
        final float swing = shoulder * shoulder * (3 - 2 * shoulder); // smoothstep

        // Aim is scaled by the cradle, so a half-deployed gun never points away from straight
        // ahead.
        final float yaw = Mth.clamp(aimYaw, -40, 40) * cradle * Mth.DEG_TO_RAD;
        final float pitch = Mth.clamp(aimPitch, -25, 45) * cradle * Mth.DEG_TO_RAD;

        for (int s = 0; s < 2; s++) {
            final float side = s == 0 ? 1 : -1;
            // At swing 0 the arm is rotated π/2 about z, with the opposite sign on each side, so
            // both arms fold up toward the hull.
            final float lift = (1 - swing) * (float) (Math.PI / 2);

            // arm: folded up a quarter turn when stowed
            this.wing[s].zRot = side * lift;
            this.gun[s].yRot = yaw;
            this.gun[s].xRot = pitch;

            // barrels sit 5 pixels back until they slide out
            this.barrels[s].z = -2.5f + (1 - cradle) * 5;

            // the two clusters spin in opposite directions
            this.barrels[s].zRot = (s == 0 ? spinDeg : -spinDeg) * Mth.DEG_TO_RAD;
        }
    }
}
