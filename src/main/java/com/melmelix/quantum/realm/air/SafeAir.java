package com.melmelix.quantum.realm.air;

import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumSettlements;
import com.melmelix.quantum.realm.chronopolis.ChronopolisSite;
import com.melmelix.quantum.realm.city.CitySite;
import com.melmelix.quantum.realm.construct.ConstructSite;
import com.melmelix.quantum.story.trail.TrailSites;

import java.util.Locale;

/**
 * The safe-air zones: the fixed sites, the trail stops, the outskirts sites,
 * the settlements and the oxygen pockets.
 */
public final class SafeAir {

    private SafeAir() {}

    /** Extra radius past a site's own edge. */
    public static final int MARGIN = 12;
    /** Additional margin for the Lanternrest. */
    public static final int LANTERNREST_EXTRA = 34;

    public record Zone(String id, int x, int z, int r) {}

    /**
     * Checks run in priority order and the first match wins. The zone records centre and radius
     * for display, but membership is decided by each source's own test, not by r.
     */
    public static Zone at(double x, double z) {
        // The three fixed sites use constant centres and radii that are independent of the inCity
        // and inSite tests above.
        if (ChronopolisSite.inCity(x, z)) return new Zone("chronopolis", 5376, -5936, 1072);
        if (ConstructSite.inSite(x, z))   return new Zone("construct", 640, -4400, 300);
        if (CitySite.inCity(x, z))        return new Zone("spillway", 4150, -4900, 200);
        Zone t = trail(x, z);
        if (t != null) return t;
        QuantumOutskirts.Site os = QuantumOutskirts.siteAt(x, z, MARGIN);
        // The radius is extended by MARGIN to match the margin passed to siteAt.
        if (os != null) return new Zone(os.id(), os.x(), os.z(), os.r() + MARGIN);
        // The first nearby settlement; city ones keep their own id.
        for (QuantumSettlements.Site s : QuantumSettlements.sitesNear(x, z, MARGIN)) {
            String id = s.city ? s.id : "settlement_" + s.faction.name().toLowerCase(Locale.ROOT);
            return new Zone(id, s.x, s.z, s.r + MARGIN);
        }
        OxygenPockets.Pocket pk = OxygenPockets.at(x, z);
        if (pk != null) return new Zone("air_pocket", pk.x(), pk.z(), OxygenPockets.RADIUS);
        return null;
    }

    /** Whether the point lies in any safe-air zone. */
    public static boolean safe(double x, double z) {
        return at(x, z) != null;
    }

    // --- Trail stops ---

    private static Zone trail(double x, double z) {
        // Lanternrest uses 46 = MARGIN 12 + LANTERNREST_EXTRA 34, written as a literal in both
        // places.
        if (TrailSites.near(TrailSites.LANTERNREST, x, z, 46)) {
            return zone("lanternrest", TrailSites.LANTERNREST, 46);
        }
        if (TrailSites.near(TrailSites.GLOWMERE, x, z, MARGIN)) {
            return zone("glowmere", TrailSites.GLOWMERE, MARGIN);
        }
        if (TrailSites.near(TrailSites.FACETSPIRE, x, z, MARGIN)) {
            return zone("facetspire", TrailSites.FACETSPIRE, MARGIN);
        }
        if (TrailSites.near(TrailSites.CINDERHOOK, x, z, MARGIN)) {
            return zone("cinderhook", TrailSites.CINDERHOOK, MARGIN);
        }
        return null;
    }

    /** A zone around a trail site: x from {@code s[0]}, z from {@code s[2]},
     *  radius {@code s[3]} plus the extra margin. */
    private static Zone zone(String id, int[] s, int extra) {
        // s[1] is skipped; zones are horizontal only.
        return new Zone(id, s[0], s[2], s[3] + extra);
    }
}
