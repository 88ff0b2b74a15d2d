package com.melmelix.quantum.turret;

import com.melmelix.quantum.realm.chronopolis.ChronopolisSite;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Chronopolis turret placements + the city's defended zone. The built-in defaults are derived
 * from {@link ChronopolisSite}; {@link #provide} swaps in other sources at runtime.
 */
public final class TurretAnchors {

    private TurretAnchors() {}

    /** Turret sizes. */
    public enum Kind {
        WALL(1.0f),
        CITADEL(1.2f);

        public final float scale;

        Kind(float scale) { this.scale = scale; }
    }

    /**
     * One emplacement. `yaw` is the resting bearing of the gun (MC yaw, 0 = +Z).
     * `y == GROUND` marks an anchor without a fixed height.
     */
    public record Anchor(int x, int y, int z, float yaw, Kind kind) {}

    /** Disc the turrets defend. `deckY` = height of the city deck. */
    public record Zone(int cx, int cz, int radius, int deckY) {}

    /** {@link Anchor#y} sentinel for an anchor without a fixed height. */
    public static final int GROUND = Integer.MIN_VALUE;

    /**
     * Volatile so a swap made by provide on one thread is visible on others. Two threads racing a
     * cold cache may both compute it, and each result is equivalent.
     */
    private static volatile Supplier<List<Anchor>> anchorSource = TurretAnchors::placeholder;
    private static volatile Supplier<Zone> zoneSource = TurretAnchors::placeholderZone;

    private static volatile List<Anchor> cached;
    private static volatile Zone cachedZone;

    /**
     * Replaces the anchor and zone sources and clears the caches. Pass null to keep the current
     * source for one half. A source that throws or returns null drops to the built-in default.
     */
    public static synchronized void provide(Supplier<List<Anchor>> anchors, Supplier<Zone> zone) {
        // A null argument leaves that half's source unchanged. Both caches are cleared either way.
        if (anchors != null) anchorSource = anchors;
        if (zone != null) zoneSource = zone;
        cached = null;
        cachedZone = null;
    }

    /** Current anchor list (never null). Cached after the first call. */
    public static List<Anchor> anchors() {
        List<Anchor> c = cached;
        if (c == null) {
            List<Anchor> got;
            Supplier<List<Anchor>> src = anchorSource;
            // A failing source is treated like one that returned null.
            try { got = src.get(); } catch (RuntimeException fail) { got = null; }
            // The copy is unmodifiable, so callers cannot change the cached list.
            c = (got == null) ? placeholder() : List.copyOf(got);
            synchronized (TurretAnchors.class) { if (anchorSource == src) cached = c; }
        }
        return c;
    }

    /** The defended disc (never null). Cached after the first call. */
    public static Zone zone() {
        Zone z = cachedZone;
        if (z == null) {
            Supplier<Zone> src = zoneSource;
            try { z = src.get(); } catch (RuntimeException fail) { z = null; }
            if (z == null) z = placeholderZone();
            synchronized (TurretAnchors.class) { if (zoneSource == src) cachedZone = z; }
        }
        return z;
    }

    public static boolean inZone(double x, double z) {
        Zone zn = zone();
        double dx = x - zn.cx(), dz = z - zn.cz();
        // A point exactly on the rim counts as inside.
        return dx * dx + dz * dz <= (double) zn.radius() * zn.radius();
    }

    // ================================================================
    // Built-in defaults
    // ================================================================

    private static Zone placeholderZone() {
        // The centre here matches the constants placeholder() uses to face each gun outward.
        return new Zone(5376, -5936, 1072, 68);
    }

    private static List<Anchor> placeholder() {
        List<Anchor> out = new ArrayList<>();
        int[][] site = ChronopolisSite.turretAnchors();
        if (site != null) {
            for (int[] v : site) {
                // Rows need x, y, z and a kind flag. Shorter or null rows are skipped.
                if (v == null || v.length < 4) continue;
                // every gun faces away from the zone centre
                double dx = v[0] + 0.5 - 5376.0;
                // Adding 0.5 measures from the block centre, so a gun in the centre's own column
                // still gets a defined direction.
                double dz = v[2] + 0.5 - -5936.0;
                // Kind flag 0 means wall. Any other value means citadel.
                Kind kind = (v[3] == 0) ? Kind.WALL : Kind.CITADEL;
                out.add(new Anchor(v[0], v[1], v[2], outward(dx, dz), kind));
            }
        }
        if (out.isEmpty()) {
            // no site anchors: fall back to a ring of 16 wall turrets at ground level
            double r = 614.0;
            for (int i = 0; i < 16; i++) {
                // Sixteen guns sit 22.5 degrees apart, starting at π/16, which is 11.25 degrees.
                // No gun lies on an axis.
                double a = 0.19634954084936207 + Math.PI * 2 * i / 16;
                out.add(new Anchor(
                        (int) Math.floor(5376.0 + Math.cos(a) * r),
                        GROUND,
                        (int) Math.floor(-5936.0 + Math.sin(a) * r),
                        outward(Math.cos(a), Math.sin(a)), Kind.WALL));
            }
        }
        return out;
    }

    /** MC yaw (0 = +Z) facing along a world direction. */
    private static float outward(double dx, double dz) {
        // Same convention as ChronoTurretEntity.aimAt: direction +X gives -90 and +Z gives 0.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }
}
