/*
 * Collects one site's parts, spawns and gate while a builder runs; done() then sorts parts by
 * order, files each under every chunk its box covers and unions the boxes into bounds, so partsFor
 * and bounds are only ready after it.
 */
package com.melmelix.world.wakanda.region.gen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The deterministic build description of one site. */
public final class Plan {
    public final Site site;
    public final List<Part> parts = new ArrayList<>();
    public final List<Spawn> spawns = new ArrayList<>();
    /** Primary gate point for road stitching ({x,y,z}); null when not set. */
    public int[] gate;

    /**
     * Null until done(), so partsFor throws NullPointerException if called before it.
     */
    private Map<Long, List<Part>> byChunk;
    private Box bounds;

    public Plan(Site site) { this.site = site; }

    public void add(Part p) { parts.add(p); }

    public void spawn(String kind, double x, double y, double z, float yaw) {
        spawns.add(new Spawn(kind, x, y, z, yaw));
    }

    /** Bucket parts by chunk and compute the footprint. Call once after build. */
    public Plan done() {
        // The sort is stable, so equal orders keep add order, and each chunk list inherits this
        // ordering.
        parts.sort(Comparator.comparingInt(p -> p.order));
        byChunk = new HashMap<>();
        Box b = null;
        for (Part p : parts) {
            b = b == null ? p.box : b.union(p.box);
            for (int cx = p.box.x0() >> 4; cx <= p.box.x1() >> 4; cx++)
                for (int cz = p.box.z0() >> 4; cz <= p.box.z1() >> 4; cz++)
                    byChunk.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(p);
        }
        // With no parts, bounds is a zero-size box at the site's x, z and y 0.
        bounds = b == null ? new Box(site.x(), 0, site.z(), site.x(), 0, site.z()) : b;
        return this;
    }

    /** XZ footprint + Y span (valid after done()). */
    public Box bounds() { return bounds; }

    public List<Part> partsFor(int cx, int cz) {
        List<Part> l = byChunk.get(key(cx, cz));
        return l == null ? List.of() : l;
    }

    public List<Spawn> spawnsFor(int cx, int cz) {
        List<Spawn> l = new ArrayList<>();
        for (Spawn s : spawns)
            if (((int) Math.floor(s.x()) >> 4) == cx && ((int) Math.floor(s.z()) >> 4) == cz) l.add(s);
        return l;
    }

    /**
     * The mask stops a negative cz from sign-extending over cx; (1, -1) gives 0x1FFFFFFFF.
     */
    public static long key(int cx, int cz) { return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL); }
}
