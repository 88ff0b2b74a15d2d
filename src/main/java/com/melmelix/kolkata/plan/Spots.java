package com.melmelix.kolkata.plan;

/** Named coordinates. */
public final class Spots {
    private Spots() {}

    /** Arrival position and yaw. */
    public static final double ARRIVAL_X = 66.5, ARRIVAL_Y = 64.0, ARRIVAL_Z = 0.5;
    public static final float ARRIVAL_YAW = 90f;

    /** Flight path points: start, middle and end. */
    public static final double[] FLY_FROM = {96, 104, 30};
    public static final double[] FLY_MID = {40, 88, 10};
    public static final double[] FLY_TO = {14, 80, 2};

    /** Gate span along Z. */
    public static final int GATE_Z0 = -62, GATE_Z1 = -59;

    /** The pit bounds, its floor level and the ramp's Z. */
    public static final int PIT_X0 = -69, PIT_X1 = -63, PIT_Z0 = -76, PIT_Z1 = -69;
    public static final int PIT_FLOOR = 58;
    public static final int RAMP_Z = -69;

    /** Door position. */
    public static final int DOOR_X = -66, DOOR_Y = 59, DOOR_Z = -76;
    /** Keypad position. */
    public static final int KEYPAD_X = -63, KEYPAD_Y = 59, KEYPAD_Z = -76;
    /** Standing point in front of the door. */
    public static final double DOOR_STAND_X = -65.5, DOOR_STAND_Y = 58.0, DOOR_STAND_Z = -73.5;

    /** The shopkeeper's position and yaw. */
    public static final double SHOPKEEPER_X = 13.5, SHOPKEEPER_Y = 64, SHOPKEEPER_Z = -11.5;
    public static final float SHOPKEEPER_YAW = 0f;

}
