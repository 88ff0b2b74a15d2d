/*
 * Lists the hub display variants, each with a lowercase name serialized into block state plus a
 * width and height. HelicarrierInterior picks one from a layout number through byIndex.
 */
package com.melmelix.helicarrier.interior;

import net.minecraft.util.StringRepresentable;

public enum HubDisplayKind implements StringRepresentable {
    TACTICAL("tactical", 5.0f, 3.0f),
    RADAR("radar", 5.0f, 5.0f),
    GAMMA("gamma", 6.0f, 3.0f),
    VITALS("vitals", 1.6f, 1.1f),
    MAP("map", 7.0f, 3.0f),
    FEED("feed", 3.0f, 2.0f),
    BRIEF_WALL("brief_wall", 11.6f, 3.6f),
    OPS_WALL("ops_wall", 22.6f, 3.4f),
    WHITEBOARD("whiteboard", 4.0f, 2.2f),
    TESSERACT_SCAN("tesseract_scan", 3.0f, 2.0f);

    private final String id;
    public final float width;
    public final float height;

    HubDisplayKind(String id, float width, float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    /**
     * floorMod wraps any index: with ten constants, -1 gives TESSERACT_SCAN and 12 gives GAMMA, so
     * reordering the constants changes what stored indices select.
     */
    public static HubDisplayKind byIndex(int i) {
        HubDisplayKind[] all = values();
        return all[Math.floorMod(i, all.length)];
    }
}
