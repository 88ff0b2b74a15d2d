package com.melmelix.world.wakanda.people;

import com.melmelix.world.wakanda.CityPlan;
import com.melmelix.world.wakanda.WBlocks;
import com.melmelix.world.wakanda.WakandaChunk;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaStructures;
import com.melmelix.world.wakanda.city.WakandaCity;

import java.util.ArrayList;
import java.util.List;

/**
 * Guard posts around the Wakandan city, and the structure pass that spawns a guard at each one.
 *
 * <p>The posts are derived from the city's gates and the city plan's zones, and cached per map.
 */
public final class WakandaPeople {
    private WakandaPeople() {}

    /**
     * @param yaw        which way the post faces, in the entity's own frame (north = 0)
     * @param id the entity it spawns
     */
    public record Post(int x, int z, float yaw, String id) {}

    /**
     * The cache holds one map's posts at a time; asking for a different map rebuilds it and drops
     * the previous map's list.
     */
    private static volatile List<Post> cached = List.of();
    private static volatile Object cachedFor;

    /** Registers the people generator as a structure pass. */
    public static void bootstrap() {
        WakandaStructures.register("cz_people", 350, WakandaPeople::generate);
    }

    /**
     * The posts: one on each side of every city gate, and rings of guards around the city plan's
     * gate, palace and barracks zones.
     */
    public static synchronized List<Post> posts(WakandaMap map) {
        // Identity check, so an equal but distinct map object still rebuilds. Callers are
        // serialised, so the two fields are always read and written together for the same map.
        if (cachedFor == map) return cached;

        List<Post> out = new ArrayList<>();
        CityPlan city = map.city();

        // Each gate gets a pair of posts 14 blocks inside it, 6 blocks to either side of the road.
        for (CityPlan.Gate gate : city.gates()) {
            double dx = city.cx() - gate.x();
            double dz = city.cz() - gate.z();
            // Clamped to at least 1 so a gate at the city centre does not divide by zero; dx and
            // dz then stay short of a unit vector.
            double len = Math.max(1.0, Math.hypot(dx, dz));
            dx /= len;
            dz /= len; // unit vector from the gate toward the centre
            // Face outward, toward whatever is coming up the road.
            float yaw = yaw(-dx, -dz);
            // One on each side of the road.
            for (int side = -1; side <= 1; side += 2) {
                // (-dz, dx) is the road's perpendicular, so side -1 and +1 land 6 blocks either
                // way. Example: gate at (0,0), centre due +z gives (dx,dz)=(0,1), posts at (6,14)
                // and (-6,14).
                int px = (int) Math.round(gate.x() + dx * 14 - dz * 6 * side);
                int pz = (int) Math.round(gate.z() + dz * 14 + dx * 6 * side);
                out.add(new Post(px, pz, yaw, "wakanda_citizen:guard:post"));
            }
        }

        // Rings of guards around the zones of the city plan; the plan may be unavailable.
        try {
            // A failure anywhere in here keeps the gate posts already added and any rings added
            // before the throw; only RuntimeException is caught.
            com.melmelix.world.wakanda.city.gen.CityPlan p = WakandaCity.plan(map);
            var gate = p.zone(com.melmelix.world.wakanda.city.gen.CityPlan.ZoneKind.GATE);
            if (gate != null) {
                ring(out, gate.x(), gate.z(), 10, 2, 0.4);
            }
            var palace = p.zone(com.melmelix.world.wakanda.city.gen.CityPlan.ZoneKind.PALACE);
            if (palace != null) {
                // The radius has a floor of 12, so a palace of r=40 gets a 22-block ring, but any
                // r under about 22 still gets 12.
                ring(out, palace.x(), palace.z(), Math.max(12, palace.r() * 0.55), 4, 0.25);
            }
            var barracks = p.zone(com.melmelix.world.wakanda.city.gen.CityPlan.ZoneKind.BARRACKS);
            if (barracks != null) {
                ring(out, barracks.x(), barracks.z(), Math.max(8, barracks.r() * 0.45), 6, 0.0);
            }
        } catch (RuntimeException e) {
            System.err.println("[melmelix] Wakanda people: no city plan for the guard posts: " + e);
        }

        // An unmodifiable copy, so callers cannot change the cached list.
        cached = List.copyOf(out);
        cachedFor = map;
        return cached;
    }

    /** n posts evenly spaced on a circle around (cx, cz), each facing outward. */
    private static void ring(List<Post> out, double cx, double cz, double r, int n, double phase) {
        for (int i = 0; i < n; i++) {
            // phase is a fraction of one step, not radians: with n=4 and phase 0.25 the guards sit
            // at 22.5°, 112.5°, and so on, off the axes.
            double a = (i + phase) * Math.PI * 2 / n;
            double px = cx + Math.cos(a) * r;
            double pz = cz + Math.sin(a) * r;
            out.add(new Post(
                    (int) Math.round(px),
                    (int) Math.round(pz),
                    yaw(Math.cos(a), Math.sin(a)),
                    "wakanda_citizen:guard:post"));
        }
    }

    /** The entity's yaw (north = 0, turning toward east, the way the game measures it) for a unit vector. */
    static float yaw(double dx, double dz) {
        // atan2(-dx, dz): the vector (0,1) toward +z gives 0, and (-1,0) toward -x gives 90.
        return (float) Math.toDegrees(Math.atan2(-dx, dz));
    }

    /**
     * Structure pass: spawns a guard at each post that falls in this chunk and has somewhere to
     * stand.
     */
    static void generate(WakandaChunk c) {
        WakandaMap map = c.map();
        int ax = c.minX();
        int az = c.minZ();
        // Skip chunks that lie entirely outside the city bounds plus a margin.
        int radius = 40;
        // ax+15 is the chunk's far edge, so this assumes 16-wide chunks; any chunk touching the
        // box of city radii plus 40 blocks goes on.
        if (ax + 15 < map.city().cx() - map.city().rx() - radius
                || ax > map.city().cx() + map.city().rx() + radius
                || az + 15 < map.city().cz() - map.city().rz() - radius
                || az > map.city().cz() + map.city().rz() + radius) {
            return;
        }
        for (Post p : posts(map)) {
            if (!c.inChunk(p.x(), p.z())) continue;
            int y = standable(c, p.x(), p.z());
            // No standable spot means no guard at that post; nothing is moved to a nearby column.
            if (y == Integer.MIN_VALUE) continue;
            c.spawn(p.id(), p.x() + 0.5, y, p.z() + 0.5, p.yaw());
        }
    }

    /** The first dry block above the ground at which a body could stand, or {@link Integer#MIN_VALUE}. */
    public static int standable(WakandaChunk c, int x, int z) {
        int base = c.map().baseHeight(x, z);
        int top = c.top(x, z);
        // Scans from 3 below base height (never below -63) up to one above the chunk top, capped
        // 40 above base. The lowest match wins, so a post over a cave may land inside it.
        for (int y = Math.max(-63, base - 3); y <= Math.min(top + 1, base + 40); y++) {
            // A body needs a standable block below and two passable blocks for feet and head.
            if (solid(c, x, y - 1, z) && clear(c, x, y, z) && clear(c, x, y + 1, z)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Passable: air, or a thin decoration matched by name; unnamed non-air blocks count as
     * blocked.
     */
    private static boolean clear(WakandaChunk ck, int x, int y, int z) {
        int id = ck.getId(x, y, z);
        if (id == WBlocks.AIR) return true;
        String n = ck.get(x, y, z);
        return n != null
                && (n.contains("carpet")
                || n.contains("torch")
                || n.endsWith("short_grass")
                || n.contains("flower")
                || n.contains("snow[layers=1"));
    }

    /**
     * Standable: any named non-air block except fluids, foliage, thin barriers and plants, all
     * matched by name substring. A name containing "wall" excludes every such block.
     */
    private static boolean solid(WakandaChunk ck, int x, int y, int z) {
        int id = ck.getId(x, y, z);
        if (id == WBlocks.AIR) return false;
        String n = ck.get(x, y, z);
        if (n == null) return false;
        return !n.startsWith("minecraft:water")
                && !n.startsWith("minecraft:lava")
                && !n.contains("leaves")
                && !n.contains("fence")
                && !n.contains("wall")
                && !n.contains("pane")
                && !n.contains("glass_pane")
                && !n.contains("barrier")
                && !n.contains("flower")
                && !n.contains("grass[")
                && !n.endsWith("short_grass")
                && !n.contains("torch");
    }
}
