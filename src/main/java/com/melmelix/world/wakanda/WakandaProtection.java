package com.melmelix.world.wakanda;

import java.util.ArrayList;
import java.util.List;

/**
 * Wakanda's exclusion boxes, in the nation's local frame.
 */
public final class WakandaProtection {

    private WakandaProtection() {}

    /** Extra clearance, in blocks. */
    public static final int MARGIN = 64;

    /**
     * Every exclusion as a box {minX, minY, minZ, maxX, maxY, maxZ}: 50-block
     * strips covering an ellipse around the center from y 30 up to
     * {@code sky}, plus a square around each planned region, reaching down to
     * y 0 when its plan entry is marked deep.
     */
    public static List<int[]> boxes(int sky) {
        List<int[]> out = new ArrayList<>();
        int strip = 50;
        int rx = 1220 + MARGIN + 180;
        int rz = 1064;
        for (int z = -rz; z < rz; z += strip) {
            // Each strip takes the edge nearer z = 0, so the strip's half-width covers the widest
            // point of the ellipse within it.
            double zz = Math.min(Math.abs(z), Math.abs(z + strip));
            // The ellipse's x semi-axis is 1220 + MARGIN + 180 = 1464, and its z semi-axis is
            // 1064. max(0, ...) guards against rounding below zero.
            double half = (rx * Math.sqrt(Math.max(0.0, 1.0 - (zz / (double) rz) * (zz / (double) rz))));
            out.add(new int[]{(int) -Math.ceil(half), 30, z, (int) Math.ceil(half), sky, z + strip - 1});
        }
        for (Object[] r : WakandaMap.PLAN) {
            int cx = (int) r[3];
            int cz = (int) r[4];
            int rad = (int) r[5] + (int) r[7];
            // A plan entry whose ninth field equals Integer 0 counts as deep and reaches down to y
            // 0; others start at y 30.
            boolean deep = Integer.valueOf(0).equals(r[8]);
            out.add(new int[]{cx - rad, deep ? 0 : 30, cz - rad, cx + rad, sky, cz + rad});
        }
        return out;
    }
}
