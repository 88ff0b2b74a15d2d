/*
 * Holds the shield's mesh as static float arrays, taken by fixed index from the table set that
 * FaceUvCube.tables("shieldmesh") returns.
 */
package com.melmelix.vibranium.client;

import com.melmelix.earth10005.client.FaceUvCube;

/**
 * The shield's 3D mesh tables, loaded through FaceUvCube.
 */
final class ShieldMesh {

    /** Depth of the back rim. */
    static final float BACK_RIM_Z = 1.05f;

    /**
     * QUADS and HANDLE_QUADS are fixed counts, kept separate from the loaded arrays.
     */
    static final int QUADS = 300;

    static final float[] POS;
    static final float[] NORMAL;
    static final float[] HANDLE_IDLE;
    static final float[] HANDLE_BLOCKING;
    static final float[] HANDLE_FLAT;
    static final float[] HANDLE_NORMAL;
    static final float[] UV;
    static final float[] HANDLE_UV;
    static final int HANDLE_QUADS = 18;

    /**
     * Static initialisers run in text order, so this field must stay above the static block that
     * reads it.
     */
    private static final float[][] meshTables = FaceUvCube.tables("shieldmesh");

    static {
        // The indices 0 to 7 must follow the order of the loaded table set, or the arrays are
        // swapped.
        POS = meshTables[0];
        NORMAL = meshTables[1];
        HANDLE_IDLE = meshTables[2];
        HANDLE_BLOCKING = meshTables[3];
        HANDLE_FLAT = meshTables[4];
        HANDLE_NORMAL = meshTables[5];
        UV = meshTables[6];
        HANDLE_UV = meshTables[7];
    }

    private ShieldMesh() {}
}
