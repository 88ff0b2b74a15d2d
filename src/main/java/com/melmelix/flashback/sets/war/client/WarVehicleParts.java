/*
 * Holds the war set's vehicle data: part tables loaded once through FaceUvCube from
 * "warvehicleparts", colour-slot indices, a fixed palette indexed by those slots, and per-model
 * wheel rows. Each table field takes its array from partTables by index, which works because
 * partTables is declared, and so initialised, above them. WarVehicleArt's plane renderer reads the
 * plane tables, FIXED, GLASS, PROPS and BLADE.
 */
package com.melmelix.flashback.sets.war.client;

import com.melmelix.earth10005.client.FaceUvCube;

/**
 * Part tables, colour slots and fixed palette for the war set's vehicles.
 */
public final class WarVehicleParts {
    private WarVehicleParts() {}

    /**
     * Every table field below indexes this array, so it must stay above them; fewer than 14 tables
     * would make class initialisation fail with an out-of-bounds index.
     */
    private static final float[][] partTables = FaceUvCube.tables("warvehicleparts");

    // part flag bits
    public static final int MIRROR = 1;
    public static final int SKIN = 2;
    public static final int TEXT = 4;
    public static final int SHEEN = 8;

    public static final int CAR_ROW = 11;

    // ── Colour slots ────────────────────────────────────────────────
    public static final int PAINT = 0;
    public static final int FENDER = 1;
    public static final int CHROME = 2;
    public static final int TYRE = 3;
    public static final int DARK = 4;
    public static final int LEATHER = 5;
    public static final int LAMP = 6;
    public static final int TAIL = 7;
    public static final int ACCENT = 8;
    public static final int WHITEWALL = 9;
    public static final int OD = 10;
    public static final int OD_DARK = 11;
    public static final int BELLY = 12;
    public static final int BAND = 13;
    public static final int PROP = 14;
    public static final int GLASS_DARK = 15;
    public static final int TIP = 16;
    public static final int TRIM = 17;

    /**
     * Matches FIXED's 18 entries, one for each slot index from 0 to 17.
     */
    public static final int SLOT_COUNT = 18;

    /** Fixed palette, one colour per slot; the zero slots carry no fixed colour. */
    public static final int[] FIXED = {
            0, 0, 0xC8CCD0, 0x141414, 0x1E2226, 0x4A3426,
            0xF2EAC8, 0x9A1E18,
            0, 0xE8E6DE,
            0x5B5E3A, 0x4A4D2F, 0x9A9C94, 0xE6E6DE, 0x1C1C1C,
            0x2C3438, 0xD8C04A, 0,
    };
    /**
     * The plane's glass pass writes this colour into the TRIM slot of a cloned palette, leaving
     * FIXED unchanged.
     */
    public static final int GLASS = 0x8FA6B0;

    /**
     * Tables 0 to 2, 12 and 13 belong to the plane; indices 3 to 11 hold the regions and the city
     * car models.
     */
    public static final float[] PLANE = partTables[0];
    public static final float[] PLANE_GLASS = partTables[1];
    public static final float[] PLANE_GEAR = partTables[2];
    public static final float[] PLANE_RODS = partTables[12];
    public static final float[] PLANE_GEAR_RODS = partTables[13];

    /** Paint-raster region ids. */
    public static final int R_PAINT_SIDE = 1, R_PAINT_TOP = 2, R_CHROME = 3, R_RUBBER = 4,
            R_DARK = 5, R_LEATHER = 6, R_LENS = 7, R_TAIL = 8, R_BOARD = 9,
            R_GRILLE = 10, R_GRILLE_VAN = 11, R_GLASS = 12, R_WHEEL_WHITE = 13,
            R_WHEEL_BLACK = 14, R_PLATE = 15, R_TAXI_SIGN = 16, R_SHEEN_SIDE = 17,
            R_SHEEN_TOP = 18, R_CHECKER = 19, R_DOORS_SEDAN = 20,
            R_DOORS_TAXI = 21, R_VAN_SIGN_A = 22, R_VAN_SIGN_B = 23,
            R_VAN_REAR = 24, R_VAN_CAB_DOOR = 25, R_DIRT = 26;

    public static final float[] REGIONS = partTables[3];
    public static final float[] SEDAN = partTables[4];
    public static final float[] SEDAN_GLASS = partTables[5];
    /**
     * Each wheel row holds seven values; the SEDAN and TAXI rows are identical, and VAN swaps the
     * last two.
     */
    public static final float[] SEDAN_WHEELS = {1.45F, -1.48F, 0.36F, 0.66F, 0.9F, 0.0F, 1.0F};

    public static final float[] TAXI = partTables[6];
    public static final float[] TAXI_GLASS = partTables[7];
    public static final float[] TAXI_WHEELS = {1.45F, -1.48F, 0.36F, 0.66F, 0.9F, 0.0F, 1.0F};

    public static final float[] VAN = partTables[8];
    public static final float[] VAN_GLASS = partTables[9];
    public static final float[] VAN_WHEELS = {1.6F, -1.45F, 0.4F, 0.66F, 0.92F, 1.0F, 0.0F};

    public static final float[] ESCORT = partTables[10];
    public static final float[] ESCORT_GLASS = partTables[11];
    public static final float[] ESCORT_WHEELS = {1.5F, -1.5F, 0.37F, 0.66F, 0.92F, 0.0F, 1.0F};

    /** Plane propeller hubs as x, y, z triples. */
    public static final float[] PROPS = {3.6F, 2.85F, 2.95F, -3.6F, 2.85F, 2.95F};
    /**
     * The plane renderer ends its three blade boxes at 0.55, 0.86 and 1.0 of this length: 0.825,
     * 1.29 and 1.5. It turns the hubs in PROPS one way when x is positive and the other way when x
     * is negative.
     */
    public static final float BLADE = 1.5F;
}
