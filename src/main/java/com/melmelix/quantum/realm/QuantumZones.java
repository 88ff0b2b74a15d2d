package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

/**
 * The Quantum Realm's physics zones: deterministic functions of position (and time)
 * giving the zone kind at a point, the Gale Reach wind, vent updrafts and the
 * Probability Sea's current.
 */
public final class QuantumZones {

    private QuantumZones() {}

    public enum Kind {
        NONE, CANYON, LATTICE, STILL, DRIFT, QUICK, GRAVE, SEA, GALE, UPFALL, UPFALL_EDGE;

        public static final Kind[] ALL = values();
    }

    /** The zone at a point. Inside an upfall's column it is UPFALL; close around one it is
     *  UPFALL_EDGE unless the region is a canyon or drift zone. */
    public static Kind at(double x, double y, double z) {
        // Upfalls are only looked for beyond 760 blocks from the origin.
        boolean edge = false;
        // The squared distance is compared with 760², which avoids a square root. Inside that
        // radius no upfall lookup happens.
        if (x * x + z * z > 760.0 * 760.0) {
            for (int[] u : QuantumWilds.upfallsNear((int) Math.floor(x), (int) Math.floor(z), 40)) {
                double d = Math.hypot(x - (u[0] + 0.5), z - (u[1] + 0.5));
                // u holds the centre at u[0], u[1], the radius at u[2], and the bottom and top y
                // at u[3], u[4]. The column extends one block past each end.
                if (d < u[2] && y >= u[3] - 1 && y <= u[4] + 1) {
                    return Kind.UPFALL;
                }
                // The edge band reaches 9 blocks beyond the radius, and its y limit is only an
                // upper one, up to 5 above the top.
                if (d < u[2] + 9 && y < u[4] + 6) {
                    edge = true;
                }
            }
        }
        Kind base = switch (QuantumRegions.at(x, z)) {
            case VIOLET_CANYON, FLOATING_MESAS -> Kind.CANYON;
            case LATTICE_VOID -> Kind.LATTICE;
            case STILL_HOUR -> Kind.STILL;
            case DRIFT_ISLES -> Kind.DRIFT;
            case QUICKSTEP_FLATS -> Kind.QUICK;
            case GRAVEWELL -> Kind.GRAVE;
            case PROBABILITY_SEA -> Kind.SEA;
            case GALE_REACH -> Kind.GALE;
            default -> Kind.NONE;
        };
        // Canyon and drift regions keep their own kind even beside an upfall.
        if (edge && base != Kind.CANYON && base != Kind.DRIFT) {
            return Kind.UPFALL_EDGE;
        }
        return base;
    }

    /** The gale's push at a point and time. Scaled by the Gale Reach region weight at
     *  the point, so it fades in smoothly, and zero where that weight is below 0.05. */
    public static double[] wind(double x, double z, long time) {
        float w = QuantumRegions.weights(x, z)[QuantumRegion.GALE_REACH.ordinal()];
        if (w < 0.05f) {
            return new double[]{0.0, 0.0};
        }
        double heading = QuantumWilds.GALE_HEADING
                + 0.6 * Math.sin(time / 2400.0) + 0.25 * Math.sin(time / 610.0 + 1.3);
        // The product of two sines keeps the gust in the range 0 to 1. Squaring it in the line
        // below biases the result toward calm.
        double gust = 0.5 + 0.5 * Math.sin(time / 37.0 + x / 41.0 - z / 53.0) * Math.sin(time / 113.0 + 0.7);
        // At full weight the speed ranges from 0.022 to 0.052. For example, a gust of 0.5 gives
        // 0.0295.
        double s = w * (0.022 + 0.030 * gust * gust);
        return new double[]{Math.cos(heading) * s, Math.sin(heading) * s};
    }

    /** Vent updraft strength at a point: strongest at the vent's core and base, fading
     *  toward its top; zero outside any vent. */
    public static double updraft(double x, double y, double z) {
        for (int[] v : QuantumWilds.ventsNear((int) Math.floor(x), (int) Math.floor(z), 8)) {
            double d = Math.hypot(x - (v[0] + 0.5), z - (v[2] + 0.5));
            // Vents rooted below y = 40 reach 120 blocks up, while others reach only 34.
            double top = v[1] + (v[1] < 40 ? 120 : 34);
            if (d < 3.2 && y > v[1] - 1 && y < top) {
                double core = 1.0 - d / 3.2;
                // The strength mixes 60% radial core with 40% height fade, so at the base of the
                // centre it is 1.0 and near the top of the rim it is near 0.
                return (core * 0.6 + 0.4 * (1.0 - (y - v[1]) / (top - v[1])));
            }
        }
        return 0.0;
    }

    /** The Probability Sea's current vector at a point and time. */
    public static double[] current(double x, double z, long time) {
        // The noise is multiplied by 4π so the direction can wrap several times, and time rotates
        // it fully roughly every 18850 ticks.
        double a = RealmNoise.fbm(x, z, 140.0, 2, 16500L) * Math.PI * 4.0
                + time / 3000.0;
        double s = 0.012 + 0.010 * RealmNoise.fbm(x, z, 60.0, 1, 16501L);
        return new double[]{Math.cos(a) * s, Math.sin(a) * s};
    }
}
