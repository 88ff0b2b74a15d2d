package com.melmelix.ironman.design;

import java.util.Locale;

/** The six faces of a box-shaped piece. */
public enum Face {
    TOP, BOTTOM, RIGHT, FRONT, LEFT, BACK;

    /** The lowercase name of this face. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** [x, y, w, h] of this face in a box-unwrap whose corner is (u, v), given the piece dimensions
     *  (w wide, h tall, d deep). */
    public int[] rect(int u, int v, int w, int h, int d) {
        // This is the standard Minecraft box UV unwrap. For example, with u=0, v=0, w=8, h=12,
        // d=4, FRONT is [4,4,8,12] and BACK is [16,4,8,12].
        return switch (this) {
            case TOP -> new int[] { u + d, v, w, d };
            case BOTTOM -> new int[] { u + d + w, v, w, d };
            case RIGHT -> new int[] { u, v + d, d, h };
            case FRONT -> new int[] { u + d, v + d, w, h };
            case LEFT -> new int[] { u + d + w, v + d, d, h };
            case BACK -> new int[] { u + d + w + d, v + d, w, h };
        };
    }

    /** True for the four side faces (not top or bottom). */
    public boolean side() { return this != TOP && this != BOTTOM; }
}
