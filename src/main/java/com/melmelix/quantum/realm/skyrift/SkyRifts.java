package com.melmelix.quantum.realm.skyrift;

import com.melmelix.quantum.realm.QuantumCamps;
import com.melmelix.quantum.realm.QuantumLayout;
import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.quantum.realm.QuantumSettlements;
import com.melmelix.quantum.realm.QuantumShape;
import com.melmelix.quantum.story.trail.TrailSites;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rifts hanging over the realm, in two tiers.
 *
 * <ul>
 *   <li><b>Small / medium.</b> Ground rifts on a {@link #GROUND_CELL} lattice, hung a
 *       little above the terrain estimate; the odds per cell follow {@link #density}.</li>
 *   <li><b>GREAT rift.</b> At most one per {@link #SKY_CELL} sky cell, high in the air.
 *       Each great rift may have a partner a few sky cells away, and its far end is a
 *       landable column near that partner.</li>
 * </ul>
 *
 * <p>Everything is a pure function of cell coordinates, so any side regenerates the same
 * rift; results are only cached.
 */
public final class SkyRifts {
    private SkyRifts() {}

    // ---- size classes -------------------------------------------------------------
    public static final int SMALL = 0;
    public static final int MEDIUM = 1;
    public static final int GREAT = 2;

    // ---- the ground lattice: many rifts, close together ---------------------------
    public static final int GROUND_CELL = 176; // one-in-two cells open at most
    // ---- the sky tier: rare ----------------------------------------------------------
    public static final int SKY_CELL = 1280;

    public static final double GREAT_VIEW = 2800.0;

    // Hash salt shared by every roll in this class.
    private static final long S = 22900000L;

    // ---- the rift ------------------------------------------------------------------
    public static final class Rift {
        public final long id;
        public final int kind;            // SMALL / MEDIUM / GREAT
        public final double x, y, z;      // opening center
        public final double r;            // opening radius
        public final double nx, ny, nz;   // opening normal
        public final long seed;
        public final QuantumRegion region;
        /** Medium ground rifts only; great rifts always go the long way anyway. */
        public final boolean far;
        /** Tint parameter 0..1 so a field of rifts is not one color. */
        public final float hue;

        public Rift(long id, int kind, double x, double y, double z, double r,
             double yaw, double pitch, long seed, QuantumRegion region, boolean far, float hue) {
            this.id = id; this.kind = kind;
            this.x = x; this.y = y; this.z = z; this.r = r;
            this.nx = Math.cos(pitch) * Math.sin(yaw);
            this.ny = Math.sin(pitch);
            this.nz = Math.cos(pitch) * Math.cos(yaw);
            this.seed = seed; this.region = region; this.far = far; this.hue = hue;
        }

        /** Grab range: half the opening for a great rift, 0.62 of it (at least 2.2) otherwise. */
        public double trigger() { return kind == GREAT ? r * 0.5 : Math.max(2.2, r * 0.62); }
        /** Approach band around the opening. */
        public double approach() { return kind == GREAT ? r * 2.2 + 48.0 : r * 3.0 + 28.0; }
        public boolean longWay() { return kind == GREAT || far; }
    }

    // ---- volatile caches (pure regeneration on a miss) ------------------------------
    private static final Map<Long, Object> GROUND = new ConcurrentHashMap<>();
    private static final Map<Long, Object> SKY = new ConcurrentHashMap<>();
    private static final Map<Long, Object> PARTNERS = new ConcurrentHashMap<>();
    private static final Map<Long, Object> LANDINGS = new ConcurrentHashMap<>();
    private static final Object NONE = new Object();

    private static double h(long cx, long cz, long salt) { return RealmNoise.hash(cx, cz, S + salt); }
    private static long key(int gx, int gz) { return ((long) gx << 32) ^ (gz & 0xFFFFFFFFL); }

    /** Per-region ground-rift density; Chronopolis gets none. */
    public static double density(QuantumRegion r) {
        switch (r) {
            case PROBABILITY_SEA:
            case TIDAL_EXPANSE:     return 0.22;
            case CHRONOPOLIS:       return 0.0;
            case INFERNAL_DEPTHS:
            case STILL_HOUR:        return 0.10;
            case BLOOD_CANYON:
            case FUNGAL_CATHEDRAL:
            case GILDED_GROVE:      return 0.22;
            case ASH_WASTES:
            case BURNING_BADLANDS:
            case GRAVEWELL:         return 0.15;
            case FLOATING_MESAS:
            case VIOLET_CANYON:     return 0.50;
            case LATTICE_VOID:
            case DRIFT_ISLES:       return 0.45;
            case PRISMATIC_PLAIN:
            case QUICKSTEP_FLATS:
            case SCARLET_WASTES:
            case OSSUARY_SANDS:
            case ORB_SHOALS:
            case GALE_REACH:        return 0.32;
            default:                return 0.26;
        }
    }

    /** True near Chronopolis, the construct, cities, settlements, outskirts sites, trail
        sites, camps, kept-clear spots, and inside the outskirts brink. */
    private static boolean keptOff(double x, double z, double margin) {
        return QuantumLayout.chronoDist(x, z) < 1198.0 + margin
            || QuantumLayout.constructDist(x, z) < 400 + margin
            || QuantumLayout.cityAt(x, z, 40 + margin) != null
            || QuantumSettlements.padNear(x, z, 24 + margin)
            || QuantumOutskirts.siteAt(x, z, 40 + margin) != null
            || TrailSites.nearBuilt(x, z, 40 + margin)
            || QuantumCamps.padNear(x, z, 16 + margin)
            || QuantumLayout.keptClear(x, z, 16 + margin)
            || QuantumOutskirts.brink(x, z) > 0.0;
    }

    /** The region with the heaviest weight. */
    private static QuantumRegion regionOf(float[] w) {
        int best = 0;
        for (int i = 1; i < w.length; i++) {
            if (w[i] > w[best]) best = i;
        }
        return QuantumRegion.ALL[best];
    }

    // ---- the ground lattice ----------------------------------------------------------

    public static Rift ground(int gx, int gz) {
        long key = key(gx, gz);
        Object hit = GROUND.get(key);
        if (hit == null) {
            hit = makeGround(gx, gz);
            if (hit == null) hit = NONE;
            // Clearing the whole map is acceptable because every entry can be regenerated
            // identically; a miss only costs a recompute. Concurrent callers may compute the same
            // cell twice, and both store equal results.
            if (GROUND.size() > 8192) GROUND.clear(); // pure regeneration on a miss
            // Empty cells are stored as the NONE marker, since ConcurrentHashMap rejects null
            // values, and so a second lookup of an empty cell does not regenerate it.
            GROUND.put(key, hit == NONE ? NONE : hit);
        }
        return hit == NONE ? null : (Rift) hit;
    }

    private static Rift makeGround(int gx, int gz) {
        // The same roll h(gx, gz, 1) is reused at line 166, so a cell survives only if that roll
        // is at most both 0.50 and the region density; densities above 0.50 therefore act as 0.50.
        if (h(gx, gz, 1) > 0.50) return null;            // base chance; density weights below
        // The 24-block inset keeps the center at least 24 blocks inside the cell, so neighbouring
        // ground rifts are never closer than 48 blocks; e.g. gx = 2, roll 0.5 gives 352 + 24 + 64
        // = 440.
        int x = gx * GROUND_CELL + 24 + (int) (h(gx, gz, 2) * (GROUND_CELL - 48));
        int z = gz * GROUND_CELL + 24 + (int) (h(gx, gz, 3) * (GROUND_CELL - 48));
        // Products are taken in double so large lattice coordinates cannot overflow int when
        // squared.
        if ((double) x * x + (double) z * z < 240.0 * 240.0) return null; // spawn stays kind
        if (keptOff(x, z, 0)) return null;

        float[] w = QuantumRegions.weights(x, z);
        QuantumRegion region = regionOf(w);
        // Reuses the roll from line 158 rather than drawing a fresh one, so density is a direct
        // threshold: a region at 0.22 keeps about 22% of cells, not 0.22 of the 50% that passed.
        if (h(gx, gz, 1) > density(region)) return null;
        // Any entry returned by riftsNear vetoes this cell; the loop returns on the first non-null
        // entry and never uses its contents.
        for (int[] gate : QuantumShape.riftsNear(x, z, 56)) {
            if (gate != null) return null; // one invitation per patch of world
        }

        boolean big = h(gx, gz, 4) < 0.36;
        double r = big ? 7.0 + 4.5 * h(gx, gz, 5) : 3.4 + 2.2 * h(gx, gz, 5);
        int reach = (int) Math.ceil(r);
        // Highest ground estimate at the center and one radius out along each axis.
        int g = QuantumShape.groundEstimate(x, z);
        g = Math.max(g,
            Math.max(Math.max(QuantumShape.groundEstimate(x - reach, z),
                    QuantumShape.groundEstimate(x + reach, z)),
                Math.max(QuantumShape.groundEstimate(x, z - reach),
                    QuantumShape.groundEstimate(x, z + reach))));
        double y;
        if (region == QuantumRegion.PROBABILITY_SEA || region == QuantumRegion.TIDAL_EXPANSE) {
            // Water: float the rift above the surface, never below level 58.
            y = Math.max(g, 58) + 1.5 + 0.72 * r;
        } else if (g < 30) {
            // Very low ground estimate: hang the rift high in open air instead.
            y = 80 + 64 * h(gx, gz, 6);
        } else {
            // 0.72 * r lifts the center above the ground by most of its radius; e.g. r = 5, g = 64
            // gives y = 68.6.
            y = g + 1.0 + 0.72 * r;
        }
        double yaw = h(gx, gz, 7) * Math.PI * 2;
        double pitch = (h(gx, gz, 8) - 0.5) * 0.36;
        // Masking clears the top two bits so ground ids never share a value with great ids, which
        // always carry bit 62 (line 224); the four id-keyed caches rely on this.
        long id = key(gx, gz) & 0x3FFFFFFFFFFFFFFFL;
        return new Rift(id, big ? MEDIUM : SMALL, x + 0.5, y, z + 0.5, r, yaw, pitch,
            gx * 73428767L ^ gz * 912931L ^ 0x229bf1L, region,
            big && h(gx, gz, 9) < 0.25, (float) h(gx, gz, 10));
    }

    // ---- the great rifts (sparse, legible) -------------------------------------------

    public static Rift sky(int gx, int gz) {
        long key = key(gx, gz);
        Object hit = SKY.get(key);
        if (hit == null) {
            hit = makeSky(gx, gz);
            if (hit == null) hit = NONE;
            if (SKY.size() > 4096) SKY.clear();
            SKY.put(key, hit == NONE ? NONE : hit);
        }
        return hit == NONE ? null : (Rift) hit;
    }

    private static Rift makeSky(int gx, int gz) {
        // About 72% of sky cells roll a great rift before the spawn and brink checks.
        if (h(gx, gz, 21) > 0.72) return null;
        // A 200-block inset on each side keeps great rifts at least 400 blocks apart across cell
        // borders; e.g. gx = 1, roll 0.5 gives 1280 + 200 + 440 = 1920.
        int x = gx * SKY_CELL + 200 + (int) (h(gx, gz, 22) * (SKY_CELL - 400));
        int z = gz * SKY_CELL + 200 + (int) (h(gx, gz, 23) * (SKY_CELL - 400));
        if ((double) x * x + (double) z * z < 1000.0 * 1000.0) return null; // home stays kind
        if (QuantumOutskirts.brink(x, z) > 0.0) return null;

        double r = 56.0 + 58.0 * h(gx, gz, 24);
        // Height ranges over 314 to 424.5: 300 plus up to 96, plus a quarter of a radius between
        // 56 and 114.
        double y = 300.0 + 96.0 * h(gx, gz, 25) + r * 0.25;
        double yaw = h(gx, gz, 26) * Math.PI * 2;
        // Pitch lies between -0.22 and -0.58 radians, so the normal's ny is always negative.
        double pitch = -(0.22 + 0.36 * h(gx, gz, 27));   // always tilted downward
        long id = key(gx, gz) | 0x4000000000000000L;
        return new Rift(id, GREAT, x + 0.5, y, z + 0.5, r, yaw, pitch,
            gx * 9973131L ^ gz * 4256233L ^ 0x229bf2L, QuantumRegions.at(x, z),
            false, (float) h(gx, gz, 28));
    }

    /** Ground rifts within {@code reach} of the point. */
    public static List<Rift> groundNear(double x, double z, double reach) {
        List<Rift> out = new ArrayList<>();
        // floorDiv keeps negative coordinates in the correct cell; plain division would round
        // toward zero and skip a column. The loop visits every cell the reach square touches, and
        // the distance test then trims it to a circle.
        for (int gx = Math.floorDiv((int) Math.floor(x - reach), GROUND_CELL);
             gx <= Math.floorDiv((int) Math.floor(x + reach), GROUND_CELL); gx++)
            for (int gz = Math.floorDiv((int) Math.floor(z - reach), GROUND_CELL);
                 gz <= Math.floorDiv((int) Math.floor(z + reach), GROUND_CELL); gz++) {
                Rift r = ground(gx, gz);
                if (r != null && (r.x - x) * (r.x - x) + (r.z - z) * (r.z - z) <= reach * reach)
                    out.add(r);
            }
        return out;
    }

    /** Great rifts within {@code reach} of the point. */
    public static List<Rift> skyNear(double x, double z, double reach) {
        List<Rift> out = new ArrayList<>();
        for (int gx = Math.floorDiv((int) Math.floor(x - reach), SKY_CELL);
             gx <= Math.floorDiv((int) Math.floor(x + reach), SKY_CELL); gx++)
            for (int gz = Math.floorDiv((int) Math.floor(z - reach), SKY_CELL);
                 gz <= Math.floorDiv((int) Math.floor(z + reach), SKY_CELL); gz++) {
                Rift r = sky(gx, gz);
                if (r != null && (r.x - x) * (r.x - x) + (r.z - z) * (r.z - z) <= reach * reach)
                    out.add(r);
            }
        return out;
    }

    /** Nearest great rift within three sky cells, or null. */
    public static Rift nearestGreat(double x, double z) {
        Rift best = null;
        double bd = Double.MAX_VALUE;
        // A reach of three sky cells means a point more than 3840 blocks from any great rift gets
        // null here.
        for (Rift r : skyNear(x, z, SKY_CELL * 3.0)) {
            double d = (r.x - x) * (r.x - x) + (r.z - z) * (r.z - z);
            if (d < bd) { bd = d; best = r; }
        }
        return best;
    }

    // ---- partnerships -----------------------------------------------------------------

    /** A deterministic partner for a great rift: a great rift two to four sky cells away
        that has a landing, with a penalty for sharing the source's region. Cached per
        rift; null for small/medium. */
    public static Rift partner(Rift great) {
        // Only great rifts have partners; null or any other kind returns null without touching the
        // cache.
        if (great == null || great.kind != GREAT) return null;
        Object hit = PARTNERS.get(great.id);
        if (hit == null) {
            int gx = Math.floorDiv((int) Math.floor(great.x), SKY_CELL);
            int gz = Math.floorDiv((int) Math.floor(great.z), SKY_CELL);
            Rift best = null;
            double bestScore = Double.MAX_VALUE;
            for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) {
                // Chebyshev distance of 2 to 4 cells excludes the source's own cell and its eight
                // neighbours.
                if (Math.max(Math.abs(dx), Math.abs(dz)) < 2) continue; // two to four cells out
                Rift c = sky(gx + dx, gz + dz);
                // The far end must be landable.
                if (c != null && landing(c) != null) {
                    // The roll is keyed on the source cell and offset, so a partnership need not
                    // be mutual: B being A's partner does not make A B's partner.
                    double d = h(gx * 31L + dx, gz * 31L + dz, 40);
                    // The hash roll lies below 1.0, so adding 1.0 for a shared region means any
                    // candidate in another region beats every same-region one; same-region
                    // partners are chosen only when nothing else is landable.
                    double score = d + (c.region == great.region ? 1.0 : 0.0); // lowest score wins
                    if (score < bestScore) { bestScore = score; best = c; }
                }
            }
            if (best == null) hit = NONE; else hit = best;
            if (PARTNERS.size() > 2048) PARTNERS.clear();
            PARTNERS.put(great.id, hit);
        }
        return hit == NONE ? null : (Rift) hit;
    }

    /** A column is fit for touchdown: away from spawn and protected places, not in the
        infernal depths, Chronopolis or the seas, and with ground estimated at 36 or more. */
    public static boolean landable(double lx, double lz) {
        // The cast is redundant but harmless; lx and lz are already doubles.
        if (lx * lx + lz * lz < 150.0 * 150.0) return false;
        // A margin of 40 widens every protected radius in keptOff by 40 blocks for touchdown
        // compared with rift placement.
        if (keptOff(lx, lz, 40)) return false;
        float[] w = QuantumRegions.weights(lx, lz);
        QuantumRegion rg = regionOf(w);
        if (rg == QuantumRegion.INFERNAL_DEPTHS || rg == QuantumRegion.CHRONOPOLIS
            || rg == QuantumRegion.PROBABILITY_SEA || rg == QuantumRegion.TIDAL_EXPANSE) return false;
        int g = QuantumShape.groundEstimate((int) Math.floor(lx), (int) Math.floor(lz));
        return g >= 36;
    }

    /** First landable column found scanning rings 40 blocks apart outward from the rift's
        center; null if none within eight rings. Cached per rift. */
    public static double[] landing(Rift great) {
        Object hit = LANDINGS.get(great.id);
        if (hit == null) {
            double[] best = null;
            // Ring 0 is the center itself; ring n has 6n samples 40n blocks out, up to 320 blocks
            // at ring 8. The outer loop stops at the first ring that yields a landable column.
            for (int ring = 0; ring <= 8 && best == null; ring++) {
                int samples = ring == 0 ? 1 : 6 * ring;
                for (int i = 0; i < samples; i++) {
                    // The per-ring hash rotates the sample angles so successive rings do not line
                    // up along the same rays.
                    double a = Math.PI * 2 * (i + h(great.id, ring, 41)) / samples;
                    double d = ring * 40.0;
                    double cx = great.x + Math.cos(a) * d;
                    double cz = great.z + Math.sin(a) * d;
                    if (!landable(cx, cz)) continue;
                    best = new double[] {cx, cz};
                    break;
                }
            }
            hit = best == null ? NONE : best;
            if (LANDINGS.size() > 2048) LANDINGS.clear();
            LANDINGS.put(great.id, hit);
        }
        return hit == NONE ? null : (double[]) hit;
    }
    /**
     * Where a rift's journey ends: the landing of the partner of the rift itself (if great)
     * or of the nearest great rift. {@code null} when there is no partner or it has no landing.
     */
    public static double[] farEnd(Rift r) {
        // For a small or medium rift with no great rift within three sky cells, gr is null and
        // partner returns null, so farEnd returns null.
        Rift gr = r.kind == GREAT ? r : nearestGreat(r.x, r.z);
        Rift p = partner(gr);
        return p == null ? null : landing(p);
    }
}
