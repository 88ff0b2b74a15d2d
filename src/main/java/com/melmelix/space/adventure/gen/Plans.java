package com.melmelix.space.adventure.gen;

import com.melmelix.space.adventure.AdSites;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small LRU cache of site plans. The same site's plan is requested once per
 * chunk its footprint touches; the cache keeps those repeats cheap while
 * evicting old plans instead of holding every plan ever built.
 */
public final class Plans {

    private Plans() {}

    private static final int KEEP = 12;

    /**
     * Access order set to true makes this LRU: each get refreshes an entry, and the least recently
     * used one is evicted past 12.
     */
    private static final Map<Long, SitePlan> CACHE = new LinkedHashMap<>(32, .75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, SitePlan> eldest) {
            return size() > KEEP;
        }
    };

    public static SitePlan of(AdSites.Site site) {
        synchronized (CACHE) {
            // The lock is released during the build, so a slow build never blocks other sites'
            // lookups.
            SitePlan p = CACHE.get(site.id());
            if (p != null) return p;
        }
        // The switch has no default, so adding a new site kind requires a case here.
        SitePlan p = switch (site.kind()) {
            case DERELICT -> DerelictPlan.build(site);
            case ASTEROIDS -> AsteroidPlan.build(site);
            case BEACON -> BeaconPlan.build(site);
            case ANOMALY -> AnomalyPlan.build(site);
        };
        synchronized (CACHE) {
            // Two threads may race the build; the loser's plan is discarded.
            SitePlan had = CACHE.putIfAbsent(site.id(), p);
            return had != null ? had : p;
        }
    }

    /** Drops every cached plan. */
    public static void clear() {
        synchronized (CACHE) {
            CACHE.clear();
        }
    }

    /**
     * Whether blocks of this site can land in the given 16×16 column: the
     * column must lie in the site's cell and come within the site radius
     * plus a 24-block pad.
     */
    public static boolean touches(AdSites.Site site, int cx, int cz) {
        double r = site.radius() + 24;
        double x0 = cx * 16.0, z0 = cz * 16.0;
        // Clamps the site center into the column to find its nearest point, giving an exact
        // circle-to-square test.
        double nx = Math.max(x0, Math.min(site.x(), x0 + 16));
        double nz = Math.max(z0, Math.min(site.z(), z0 + 16));
        double dx = nx - site.x(), dz = nz - site.z();
        return dx * dx + dz * dz < r * r
                && AdSites.cellOf(x0 + 8) == AdSites.cellOf(site.x())
                && AdSites.cellOf(z0 + 8) == AdSites.cellOf(site.z());
    }
}
