/*
 * Wraps a WakandaMap so the city generator can query bounds, heights, water and road entry points
 * through CitySite. The city's bounding box comes from its centre and radii, height and water
 * queries go to the map, and gate positions are copied once at construction. A single-slot cache
 * keeps the most recent site, so repeated calls for the same map reuse one instance.
 */
package com.melmelix.world.wakanda.city;

import com.melmelix.world.wakanda.CityPlan;
import com.melmelix.world.wakanda.RiverHit;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.city.gen.CitySite;

import java.util.List;

/** Adapts a WakandaMap to the CitySite interface read by the city generator. */
public final class WakandaSite implements CitySite {
    private final WakandaMap map;
    private final CityPlan city;
    private final int[][] gates;

    /**
     * of() compares this cached site by map identity, and a different map replaces it, so
     * alternating between two maps rebuilds the site each time.
     */
    private static volatile WakandaSite last;

    private WakandaSite(WakandaMap map) {
        this.map = map;
        this.city = map.city();
        List<CityPlan.Gate> gs = city.gates();
        gates = new int[gs.size()][];
        for (int i = 0; i < gs.size(); i++) gates[i] = new int[]{gs.get(i).x(), gs.get(i).z()};
    }

    public static WakandaSite of(WakandaMap map) {
        WakandaSite s = last;
        if (s == null || s.map != map) {
            s = new WakandaSite(map);
            last = s;
        }
        return s;
    }

    public WakandaMap map() {
        return map;
    }

    @Override
    public long seed() {
        return map.seed();
    }

    @Override
    public int minX() {
        return city.cx() - city.rx();
    }

    @Override
    public int maxX() {
        return city.cx() + city.rx();
    }

    @Override
    public int minZ() {
        return city.cz() - city.rz();
    }

    @Override
    public int maxZ() {
        return city.cz() + city.rz();
    }

    @Override
    public double edge(double x, double z) {
        double n = city.norm(x, z);
        // At the centre n is near zero and the formula below would divide by it, so the smaller
        // radius is returned instead.
        if (n < 1e-9) return Math.min(city.rx(), city.rz());
        // Scales the distance from the centre by (1 - n) / n, which is positive while n < 1 and
        // negative beyond; for example, a point 30 blocks out with n = 0.75 gives 30 * 0.25 / 0.75
        // = 10.
        return (1.0 - n) * Math.hypot(x - city.cx(), z - city.cz()) / n;
    }

    @Override
    public int baseHeight(int x, int z) {
        return map.baseHeight(x, z);
    }

    @Override
    public int waterSurface(int x, int z) {
        int w = map.waterLevel(x, z);
        return w == Integer.MIN_VALUE ? Integer.MIN_VALUE : w;
    }

    @Override
    public int planHeight(int x, int z) {
        return map.macroHeightAt(x, z);
    }

    @Override
    public int planWater(int x, int z) {
        RiverHit h = map.river(x, z);
        // Only points inside a river channel report a water level; no hit, or a hit outside the
        // channel, yields Integer.MIN_VALUE, the same no-water marker that waterSurface passes
        // through.
        return h != null && h.inChannel() ? h.level() : Integer.MIN_VALUE;
    }

    @Override
    public int[][] roadEntries() {
        return gates;
    }
}
