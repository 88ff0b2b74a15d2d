package com.melmelix.world.asgard.gen;

import java.util.ArrayList;
import java.util.List;

final class Landmarks {
    /**
     * Circular keep-out area centred on (x, z) with radius r.
     */
    private record Zone(double x, double z, double r) {}

    private final List<Zone> zones = new ArrayList<>();
    private final int bridgeStartZ;

    Landmarks(int bridgeStartZ) {
        this.bridgeStartZ = bridgeStartZ;
    }

    void add(double x, double z, double r) {
        zones.add(new Zone(x, z, r));
    }

    /** Whether a point falls in the strip approaching the bridge or within a zone, widened by the margin. */
    boolean blocks(double x, double z, double margin) {
        // Everything past 120 blocks before the bridge start, within 16 + margin of x = 0, is
        // blocked whatever the zones.
        if (z > bridgeStartZ - 120 && Math.abs(x) < 16.0 + margin) {
            return true;
        }
        for (Zone zone : zones) {
            if (Math.hypot(x - zone.x, z - zone.z) < zone.r + margin) {
                return true;
            }
        }
        return false;
    }
}
