package com.melmelix.earth10005;

/**
 * Where the Sentinel wrecks lie around the Doom's plaza and how each is posed:
 * the bone list shared by the mesh ({@code earth_10005/sentinel.mesh}) and the
 * rise clip, each wreck's resting pose as one world matrix per bone, the
 * places, the lights drawn as halos, the rubble mounds and the culling bounds.
 * Every table is indexed by Sentinel (placement), pose or bone, and the mesh and
 * clip readers check their files against it.
 */
public final class SentinelLayout {

    /**
     * Bone names, parents before children. The mesh and the clip find their bones by these names;
     * bones whose name starts with "finger_" may be dropped far away. Index 3 is the head (the
     * entrance camera reads it from {@link #POSE}).
     */
    public static final String[] BONES = {
            "pelvis", "torso", "neck", "head",
            "shoulder_L", "upperarm_L", "forearm_L",
            "shoulder_R", "upperarm_R", "forearm_R",
            "thigh_L", "shin_L", "thigh_R", "shin_R",
    };

    /** Each bone's parent index in {@link #BONES}, or -1 for the root. */
    public static final int[] PARENT = {
            -1, 0, 1, 2,
            1, 4, 5,
            1, 7, 8,
            0, 10, 0, 12,
    };

    /**
     * One place per Sentinel as {x, z, yaw}: block coordinates on the plaza and the planted yaw in
     * radians. The wrecks lie at y 65.
     */
    // the hand-placed wreck places are not recovered: every place is left at {0, 0, 0}
    public static final float[][] PLACE = new float[Earth10005Realm.SENTINELS][3];

    /** Which resting pose of {@link #POSE} each Sentinel lies in. */
    private static final int[] POSE_OF = new int[PLACE.length];

    /**
     * Resting poses, [pose][bone][12]: each bone's world 3x4 matrix, row-major, in model units
     * (about 6 to a block); one wreck pose per Sentinel.
     */
    // the hand-made wreck poses are not recovered: every bone is left at the identity
    public static final float[][][] POSE = new float[PLACE.length][BONES.length][];

    /**
     * Culling bounds of each resting pose as {minX, minY, minZ, maxX, maxY, maxZ} in model
     * units.
     */
    // the poses' bounds are not recovered: every box is left at zero
    public static final float[][] BOUNDS = new float[POSE.length][6];

    /**
     * Lights drawn as halos and sparks: {bone, x, y, z, nx, ny, nz, size} in the bone's
     * space, with an optional ninth value for the kind (0 core, 1 eye, 2 palm).
     */
    // the lights are not recovered: none are listed
    public static final float[][] LIGHTS = new float[0][];

    /** Rubble mounds over the wrecks as {x, z, radius, height}, in blocks. */
    // the mounds are not recovered: none are listed
    public static final float[][] MOUNDS = new float[0][];

    static {
        for (int i = 0; i < POSE_OF.length; i++) {
            POSE_OF[i] = i;
        }
        for (float[][] pose : POSE) {
            for (int b = 0; b < pose.length; b++) {
                pose[b] = new float[]{
                        1, 0, 0, 0,
                        0, 1, 0, 0,
                        0, 0, 1, 0};
            }
        }
    }

    private SentinelLayout() {
    }

    /** How many Sentinels the layout places. */
    public static int count() {
        return PLACE.length;
    }

    /** The resting pose Sentinel {@code index} lies in, an index into {@link #POSE}. */
    public static int pose(int index) {
        return POSE_OF[index];
    }
}
