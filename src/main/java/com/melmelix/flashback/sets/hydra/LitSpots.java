package com.melmelix.flashback.sets.hydra;

import com.melmelix.flashback.sets.SetBox;
import com.melmelix.flashback.sets.hydra.plan.TrainPlan;

import net.minecraft.world.phys.Vec3;

/** Coordinates for the Lit sequence. */
public final class LitSpots {
    private LitSpots() {}

    // --- WINTERBERG ---
    public static final Vec3 RIDGE = new Vec3(-81.5, 84, -26.5);
    /** Roughly east. */
    public static final float RIDGE_YAW = -75;
    /** The high ground's walls. */
    public static final SetBox LOOKOUT = new SetBox(-88, 82, -40, -68, 90, -20);
    public static final Vec3 PLUNGER = new Vec3(-71.5, 85, -26.5);
    /** The squad's spots on the ridge. */
    public static final Vec3[] SQUAD_RIDGE = {
            new Vec3(-75.5, 84, -30.5),
            new Vec3(-82.5, 84, -31.5),
            new Vec3(-73.5, 84, -35.5),
            new Vec3(-77.5, 84, -24.5)};
    /** The zip line tops, over the train plan's posts. */
    public static final Vec3[] ZIP_FROM = {new Vec3(TrainPlan.POSTS[0][0] + 0.5, 87.6, TrainPlan.POSTS[0][1] + 0.5),
            new Vec3(TrainPlan.POSTS[1][0] + 0.5, 87.6, TrainPlan.POSTS[1][1] + 0.5)};
    /** Where the zip lines end. */
    public static final Vec3[] ZIP_TO = {new Vec3(-25.0, 72.2, -0.5), new Vec3(-10.0, 72.2, 0.5)};

    // --- THE TRAIN ---
    public static final Vec3 BRIDGE_WEST = new Vec3(-61.5, 64, -4.5);
    /** East. */
    public static final float BRIDGE_WEST_YAW = -90;
    /**
     * The train's X span runs from TRAIN_X0 to TRAIN_X1. TRAIN_ZONE pads this by 4 blocks on each
     * side, from -36 to 38.
     */
    public static final int TRAIN_X0 = -32;
    public static final int TRAIN_X1 = 34;
    /** The train, for scene bookkeeping. */
    public static final SetBox TRAIN_ZONE = new SetBox(-36, 62, -5, 38, 75, 5);
    public static final SetBox OFFICER_CAR = new SetBox(-31, 66, -2, -20, 68, 2);
    public static final Vec3 OFFICER = new Vec3(-26.5, 66, 0.5);
    public static final Vec3 SERGEANT_CAR = new Vec3(-22.5, 66, 0.5);
    /**
     * The train starts 200 blocks west of where it halts. TRAIN_HALT_X equals TRAIN_X0, so the
     * train comes to rest in its built position.
     */
    public static final double TRAIN_START_X = -232.0;
    public static final double TRAIN_HALT_X = -32.0;
    public static final Vec3 BLAST = new Vec3(47.5, 64, 0.5);

    // --- MLING CLINIC ---
    public static final Vec3 BED = new Vec3(0.5, 162.1, -2.5);
    public static final float BED_YAW = 0;
    /** The ward and the terrace, for the scene's bookkeeping. */
    public static final Vec3 WARD = new Vec3(0.5, 161, 0.5);
    public static final SetBox TERRACE = new SetBox(24, 160, -4, 38, 166, 20);
    /** Where the witnesses stand. */
    public static final Vec3 MEDIC = new Vec3(2.5, 161, -0.5);
    public static final Vec3 AGENT = new Vec3(-2.5, 161, 2.5);
    public static final Vec3 DIRECTOR = new Vec3(34.5, 161, 8.5);
    public static final Vec3 VIEW = new Vec3(36.5, 161, 8.5);
}
