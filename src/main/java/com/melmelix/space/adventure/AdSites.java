package com.melmelix.space.adventure;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.galaxy.JumpPoints;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.phys.Vec3;

/**
 * Adventure sites. Every site is a pure function of its cell position,
 * computed a 4096×4096 cell at a time and cached, so a site is always found in
 * the same place with no storage at all. Storage exists only for the state that
 * must persist (see {@link AdState}).
 *
 * <p>Each cell holds at most one site, jittered away from the cell edge and
 * placed only where it keeps clear of stars, planets and jump gates. The deeper
 * the tier, the rarer the site and the wilder its variants.
 */
public final class AdSites {

    /** Cell pitch in blocks. */
    public static final int CELL = 4096;
    /** Keep-out margin from the cell edge, blocks. */
    static final int MARGIN = 420;

    /** Site altitude band, blocks. */
    public static final double Y_MIN = 30.0;
    public static final double Y_MAX = 250.0;

    private static final long SALT = 0x5252adc0deL;

    private AdSites() {}

    /** What kind of site a cell can hold. */
    public enum Kind {
        DERELICT(72.0),
        ASTEROIDS(150.0),
        BEACON(44.0),
        ANOMALY(70.0);

        /** Approximate radius of the site, blocks. */
        public final double radius;

        Kind(double radius) { this.radius = radius; }

        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    /** One site; its centre is snapped to the middle of a block. */
    public record Site(long id, Kind kind, int tier, int variant,
                       double x, double y, double z, double radius) {

        public Vec3 centre() { return new Vec3(x, y, z); }
        public int bx() { return (int) Math.floor(x); }
        public int by() { return (int) Math.floor(y); }
        public int bz() { return (int) Math.floor(z); }

        /** The deterministic per-site seed, derived from the site id. */
        public long seed() { return mix(id * 0x9E3779B97F4A7C15L + 0xAD252L); }

        /** Whether (px,py,pz) lies within the site radius plus {@code reach}. */
        public boolean near(double px, double py, double pz, double reach) {
            double dx = px - x, dy = py - y, dz = pz - z;
            double r = radius + reach;
            return dx * dx + dy * dy + dz * dz < r * r;
        }

        public double distanceTo(double px, double py, double pz) {
            double dx = px - x, dy = py - y, dz = pz - z;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
    }

    // ── Splitmix64-style hash — platform/JVM independent ─────────────────────

    public static long mix(long z) {
        // Changing these constants or shifts relocates every site in every world.
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        return z ^ (z >>> 31);
    }

    public static double unit(long h) {
        // Top 53 bits scaled by 2^-53 give a double in [0, 1), never 1.0.
        return (h >>> 11) * 0x1.0p-53;
    }

    // ── Cell packing ──────────────────────────────────────────────────────────

    public static long cellKey(int cx, int cz) {
        // cz is masked to 32 bits so a negative cz does not sign-extend over cx; byId undoes this
        // with >> 32 and an int cast.
        return ((long) cx << 32) | (cz & 0xffffffffL);
    }

    public static int cellOf(double v) {
        // Floor, not truncation, so -1.0 falls in cell -1 rather than cell 0.
        return (int) Math.floor(v / CELL);
    }

    // ── Tiering ───────────────────────────────────────────────────────────────

    /** Tier 5 beyond the galaxies, 1 in the inner Milky Way, 2 in its outskirts,
     *  3 in Andromeda, Triangulum and the Realm Eternal, 4 elsewhere. */
    public static int tierAt(double x, double z) {
        if (Galaxy.beyond(x, z) > 0.0) return 5;
        Galaxy g = Galaxy.at(x, z);
        return switch (g) {
            case MILKY_WAY -> {
                double dx = x - g.x, dz = z - g.z;
                yield dx * dx + dz * dz < 105_000.0 * 105_000.0 ? 1 : 2;
            }
            case ANDROMEDA, TRIANGULUM, REALM_ETERNAL -> 3;
            default -> 4;
        };
    }

    /** Per-cell spawn chance by tier. Index 0 unused. */
    private static final double[] CHANCE = {0.0, 0.85, 0.24, 0.16, 0.12, 0.04};

    /** Kind weights [derelict, asteroids, beacon, anomaly] by tier. */
    private static final double[][] WEIGHTS = {
            {0, 0, 0, 0},
            {0.34, 0.40, 0.18, 0.08},   // T1
            {0.32, 0.36, 0.18, 0.14},   // T2
            {0.30, 0.32, 0.18, 0.20},   // T3
            {0.32, 0.28, 0.16, 0.24},   // T4
            {0.32, 0.24, 0.14, 0.30},   // T5
    };

    // ── The cache: cellKey → Site (NONE = known empty). Bounded direct-mapped
    //    array — collisions just recompute (pure), so this is a speed hint. ────

    private static final Object NONE = new Object();

    private record Entry(long key, Object site) {
    }

    private static final Entry[] CACHE = new Entry[4096];

    /** Derelict variants. */
    public static final int FREIGHTER = 0;
    public static final int KREE = 1;
    public static final int CHITAURI = 2;
    public static final int ANCIENT = 3;
    /** Anomaly variants. */
    public static final int ION_STORM = 0;
    public static final int GRAVITY_WELL = 1;
    public static final int QUANTUM_RIFT = 2;

    /** The site in this one cell, or null. Cached and pure — never persisted. */
    public static Site inCell(int cx, int cz) {
        long key = cellKey(cx, cz);
        // Direct-mapped slot; CACHE length must stay a power of two for the mask to work.
        int slot = (int) (mix(key) & (CACHE.length - 1));
        Entry e = CACHE[slot];
        // The full key is checked because slots are shared; a mismatch just recomputes.
        if (e != null && e.key == key) {
            return e.site == NONE ? null : (Site) e.site;
        }
        Site s = compute(cx, cz, key);
        // Empty cells store NONE so a miss is cached as well, and null in a slot stays "never
        // computed".
        CACHE[slot] = new Entry(key, s == null ? NONE : s);
        return s;
    }

    /** The site whose cell contains (x, z) — or null. */
    public static Site cellSite(double x, double z) {
        return inCell(cellOf(x), cellOf(z));
    }

    private static Site compute(int cx, int cz, long key) {
        // Offsets 1..6 below each draw an independent hash for one decision, so reordering or
        // reusing an offset moves or changes every existing site.
        long h = mix(key ^ SALT);
        double span = CELL - 2.0 * MARGIN;
        // Jitter keeps the centre at least MARGIN from each edge: x lies in [cx*4096+420,
        // cx*4096+3676), so span is 3256.
        double x = cx * (double) CELL + MARGIN + unit(mix(h + 1)) * span;
        double z = cz * (double) CELL + MARGIN + unit(mix(h + 2)) * span;
        // Tier is taken at the jittered point, not the cell corner, so one cell's tier follows
        // where its site would sit.
        int tier = tierAt(x, z);
        // Draw below CHANCE spawns; tier 1 fills about 85% of cells, tier 5 about 4%.
        if (unit(mix(h + 3)) >= CHANCE[tier]) return null;

        double[] w = WEIGHTS[tier];
        // Scaled by the row sum, so the weights need not add to 1; the row for tier 1 sums to 1.0.
        double pick = unit(mix(h + 4)) * (w[0] + w[1] + w[2] + w[3]);
        // Fallback if rounding leaves pick at or past the last weight.
        Kind kind = Kind.ANOMALY;
        for (int i = 0; i < 4; i++) {
            if (pick < w[i]) {
                // Relies on WEIGHTS columns matching Kind declaration order.
                kind = Kind.values()[i];
                break;
            }
            pick -= w[i];
        }
        // The 250-block pad keeps the whole site plus a buffer away from stars, orbits and gates;
        // a blocked cell stays empty rather than trying another spot.
        if (!clear(x, z, kind.radius + 250.0)) return null;

        double y = Y_MIN + unit(mix(h + 5)) * (Y_MAX - Y_MIN);
        int variant = variant(kind, tier, mix(h + 6));
        // The id is the cell key, so byId can recover the cell from a persisted id.
        return new Site(key, kind, tier, variant,
                Math.floor(x) + 0.5, Math.floor(y) + 0.5, Math.floor(z) + 0.5,
                kind.radius);
    }

    private static int variant(Kind kind, int tier, long h) {
        double u = unit(h);
        return switch (kind) {
            case DERELICT -> switch (tier) {
                // Variant numbers match the constants FREIGHTER..ANCIENT above.
                case 1, 2 -> 0;                                     // freighter
                case 3 -> u < 0.55 ? 1 : 0;                         // kree / freighter
                case 4 -> u < 0.50 ? 2 : (u < 0.85 ? 1 : 0);        // chitauri / kree / freighter
                default -> u < 0.45 ? 3 : (u < 0.80 ? 2 : 1);       // ancient / chitauri / kree
            };
            case ANOMALY -> switch (tier) {
                case 1 -> 0;                                         // ion storm
                case 2 -> u < 0.6 ? 0 : 1;                           // ion storm / gravity well
                case 3 -> u < 0.4 ? 0 : (u < 0.85 ? 1 : 2);          // ion storm / gravity well / quantum rift
                default -> u < 0.25 ? 0 : (u < 0.55 ? 1 : 2);        // ion storm / gravity well / quantum rift
            };
            // Other kinds get 8 bits of the hash as a free variant; bits 40..47 don't overlap the
            // 53 bits unit() uses for anomalies.
            default -> (int) ((h >>> 40) & 0xFF); // free 0..255 value
        };
    }

    /** Whether a site of radius {@code r} at (x, z) keeps clear of the star,
     *  planet orbits, the Milky Way's excluded band and jump gates. */
    public static boolean clear(double x, double z, double r) {
        Galaxy g = Galaxy.at(x, z);
        double dx = x - g.x, dz = z - g.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        if (g.hasStar()) {
            if (d < SpaceSystem.atmosphere(g.star()) * 2.0 + 4000.0 + r) return false;
        } else if (d < 12_000.0 + r) {
            return false;
        }
        for (SpaceSystem.Body b : SpaceSystem.bodies(g)) {
            // Only planets count: bodies with a parent whose parent is the root, and not hidden.
            // Moons are covered by planetReach.
            if (b.parent == null || b.parent.parent != null || b.hidden()) continue;
            // Compares the site's radius from the centre against the orbit ring, so any angle on
            // the ring is excluded.
            if (Math.abs(d - b.orbitRadius) < planetReach(b) + 1_000.0 + r) return false;
        }
        if (g == Galaxy.MILKY_WAY && d > 39_500.0 - r && d < 51_500.0 + r) return false;
        // Gate search at y=600 with a 5,000-block pad beyond r.
        if (JumpPoints.gateNear(new Vec3(x, 600.0, z), 5_000.0 + r) >= 0) return false;
        return true;
    }

    /** How far a planet reaches horizontally — its air, its rings, its moons. */
    private static double planetReach(SpaceSystem.Body b) {
        double reach = Math.max(SpaceSystem.atmosphere(b), SpaceSystem.ringOuter(b));
        for (SpaceSystem.Body m : b.moons()) {
            reach = Math.max(reach, m.orbitRadius + SpaceSystem.atmosphere(m));
        }
        return reach;
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    /** Every site within {@code range} blocks horizontally — walks only the
     *  cells overlapping that range. */
    public static void near(double x, double z, double range, List<Site> out) {
        // Covers every cell the square around (x, z) touches, so a range below one cell still
        // checks up to 2x2 cells.
        int x0 = cellOf(x - range), x1 = cellOf(x + range);
        int z0 = cellOf(z - range), z1 = cellOf(z + range);
        double r2 = range * range;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                Site s = inCell(cx, cz);
                if (s == null) continue;
                double dx = s.x - x, dz = s.z - z;
                if (dx * dx + dz * dz <= r2) out.add(s);
            }
        }
    }

    /** The site you're physically in. */
    public static Site at(double x, double y, double z, double reach) {
        Site s = cellSite(x, z);
        // Only the site in this point's own cell is checked; a site's radius plus reach can cross
        // into a neighbouring cell unnoticed.
        return (s != null && s.near(x, y, z, reach)) ? s : null;
    }

    /** Resolve a persisted site id back to its (pure) record. */
    public static Site byId(long id) {
        // Inverse of cellKey: high 32 bits give cx, the int cast of the low bits gives cz with its
        // sign.
        return inCell((int) (id >> 32), (int) id);
    }
}
