package com.melmelix.ironman.raid.vehicle.client;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The raider battle-tank model, plus the {@link #trackPoint} curve along which
 * the renderer lays the track cleats.
 */
public final class RaidTankModel {
    /** Gun pivot z, in model units. */
    public static final float GUN_Z = -17.0f;
    /** Distance from the gun pivot to the muzzle tip, in model units. */
    public static final float MUZZLE = 33.0f;

    // ---- track loop ---------------------------------------------------------
    // All coordinates in model units; angle in radians about the x axis.

    public static final float RUN = 21.0f;
    /**
     * The end radius sets both the half-circle arcs in loopLength and the vertical spread of the
     * loop, 2 * END_R.
     */
    public static final float END_R = 4.5f;
    public static final float END_Y = 19.5f;
    /**
     * The renderer mirrors this x for the other side, so both tracks share one loop.
     */
    public static final float TRACK_X = 16.5f;
    /** Cleats laid along the whole loop. */
    public static final int LINKS = 37;

    public final ModelPart hull;
    public final ModelPart turret;
    public final ModelPart pods;
    public final ModelPart gun;
    public final ModelPart cleat;

    public RaidTankModel(ModelPart root) {
        this.hull = root.getChild("hull");
        this.turret = root.getChild("turret");
        this.pods = turret.getChild("pods");
        this.gun = turret.getChild("gun");
        this.cleat = root.getChild("cleat");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        root.addOrReplaceChild("hull", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-21, 12, -25, 42, 3, 50)
                .texOffs(98, 53).addBox(-13, 15, -21, 26, 7, 42)
                .texOffs(120, 155).addBox(-13, 15, -24, 26, 4, 3)
                .texOffs(0, 138).addBox(-15, 9, 9, 30, 3, 14)
                .texOffs(0, 53).addBox(13, 15, -21, 7, 9, 42)
                .texOffs(0, 53).addBox(-20, 15, -21, 7, 9, 42)
                .texOffs(124, 138).addBox(13.5f, 16, -24.5f, 6, 7, 7)
                .texOffs(124, 138).addBox(-19.5f, 16, -24.5f, 6, 7, 7)
                .texOffs(150, 138).addBox(13.5f, 16, 17.5f, 6, 7, 7)
                .texOffs(150, 138).addBox(-19.5f, 16, 17.5f, 6, 7, 7)
                .texOffs(88, 138).addBox(16, 9, -4, 4, 3, 12)
                .texOffs(88, 138).addBox(-20, 9, -4, 4, 3, 12)
                .texOffs(188, 155).addBox(15, 10, -26, 2, 2, 1)
                .texOffs(188, 155).addBox(-17, 10, -26, 2, 2, 1),
                PartPose.ZERO);

        // Turret, pivoting at (0, 12, 3).
        PartDefinition turretDef = root.addOrReplaceChild("turret", CubeListBuilder.create()
                .texOffs(0, 104).addBox(-12, -8, -14, 24, 8, 26)
                .texOffs(0, 155).addBox(-8, -7, -17, 16, 6, 3)
                .texOffs(176, 138).addBox(-10, -7, 12, 20, 6, 6)
                // Cupola.
                .texOffs(38, 155).addBox(3, -11, -2, 6, 3, 6)
                // Antenna.
                .texOffs(120, 138).addBox(-9, -22, 14, 1, 14, 1),
                PartPose.offset(0f, 12f, 3f));

        // Side pods on the turret.
        turretDef.addOrReplaceChild("pods", CubeListBuilder.create()
                .texOffs(158, 104).addBox(13, -4, -9, 8, 8, 16)
                .texOffs(158, 104).addBox(-21, -4, -9, 8, 8, 16)
                .texOffs(178, 155).addBox(12, -1, -2, 1, 2, 4)
                .texOffs(178, 155).addBox(-13, -1, -2, 1, 2, 4),
                PartPose.offset(0f, -5f, -2f));

        // Mantlet and long barrel.
        turretDef.addOrReplaceChild("gun", CubeListBuilder.create()
                .texOffs(62, 155).addBox(-4, -3, -3, 8, 6, 3)
                .texOffs(100, 104).addBox(-1.5f, -1.5f, -29, 3, 3, 26)
                // Collar along the barrel.
                .texOffs(84, 155).addBox(-2, -2, -19, 4, 4, 5)
                // Muzzle brake at the tip.
                .texOffs(102, 155).addBox(-2.5f, -2, -33, 5, 4, 4),
                PartPose.offset(0f, -4f, GUN_Z));

        // Cleat: one track link, placed per link by the renderer.
        root.addOrReplaceChild("cleat", CubeListBuilder.create()
                .texOffs(194, 155).addBox(-3.5f, -0.5f, -1, 7, 1, 2),
                PartPose.ZERO);

        // The 256x256 atlas must match every texOffs above; the cleat at (194, 155) fits inside
        // it.
        return LayerDefinition.create(mesh, 256, 256);
    }

    /** Loop arc-length, in model units: two straight runs of 2 * RUN and two half-circles of radius END_R. */
    public static float loopLength() {
        // The stored constant is 4 * RUN + 2 * PI * END_R = 84 + 28.274...; changing RUN or END_R
        // needs it recomputed.
        return 112.27434f;
    }

    /**
     * The loop evaluated at arc-length {@code s}: y and z in {@code out[0..1]}
     * and the cleat's rotation about x in {@code out[2]}.
     *
     * @return {@code false} on the return run, where no cleat is placed
     */
    public static boolean trackPoint(float s, float[] out) {
        float arc = Mth.PI * END_R;
        float len = loopLength();
        // Double modulo keeps s in [0, len) even for negative track phases; Java's % keeps the
        // sign of s.
        s = ((s % len) + len) % len;

        // The first straight run lies at y = END_Y + END_R = 24, from z = -21 to z = 21.
        if (s < 2 * RUN) {
            out[0] = END_Y + END_R;
            out[1] = -RUN + s;
            out[2] = 0f;
            return true;
        }
        s -= 2 * RUN;

        if (s < arc) {
            // a runs from 0 to PI over the arc, so the cleat turns half a circle to face the other
            // way.
            float a = s / END_R;
            out[0] = END_Y + END_R * Mth.cos(a);
            out[1] = RUN + END_R * Mth.sin(a);
            out[2] = a;
            return true;
        }
        s -= arc;

        // This run is skipped, so the renderer never draws cleats here.
        if (s < 2 * RUN) {
            return false;
        }
        s -= 2 * RUN;

        // The last half-circle starts at angle PI, which keeps the cleat rotation continuous with
        // the end of the first arc.
        float a = s / END_R;
        out[0] = END_Y - END_R * Mth.cos(a);
        out[1] = -RUN - END_R * Mth.sin(a);
        out[2] = Mth.PI + a;
        return true;
    }
}
