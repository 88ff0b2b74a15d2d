package com.melmelix.space.combat;

import com.melmelix.space.flight.Docking;
import com.melmelix.space.galaxy.Galaxy;
import com.melmelix.space.site.SpaceSites;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * How dangerous a patch of sky is, and which faction flies there.
 */
public final class Sectors {

    private Sectors() {
    }

    /** A hand-placed zone of space with its own faction and threat. */
    public record Zone(String id, Vec3 centre, double radius, Faction faction, float threat) {
    }

    /**
     * Concurrent because zones may be added or removed while other threads read them.
     */
    private static final Map<String, Zone> ZONES = new ConcurrentHashMap<>();

    public static void addZone(String id, Vec3 centre, double radius, Faction faction, float threat) {
        ZONES.put(id, new Zone(id, centre, radius, faction, threat));
    }

    public static void removeZone(String id) {
        ZONES.remove(id);
    }

    /** The zone covering {@code (x,z)} — the smallest one, so a bespoke zone can sit inside a big one. */
    private static Zone zoneAt(double x, double z) {
        Zone best = null;
        for (Zone zn : ZONES.values()) {
            double dx = x - zn.centre.x;
            double dz = z - zn.centre.z;
            // Zones are circles in x and z only; height is ignored.
            if (dx * dx + dz * dz > zn.radius * zn.radius) continue;
            // The smallest covering zone wins, and when two have the same radius the first one
            // found is kept.
            if (best == null || zn.radius < best.radius) best = zn;
        }
        return best;
    }

    // ---- the shape of the map, from its distance to the galaxy's rim ----------------------------

    /** How far beyond the Milky Way's rim still counts as "home". */
    public static final double HOME_MARGIN = 12000;

    /** True in the Milky Way, within this margin of its rim. */
    public static boolean home(double x, double z) {
        return Galaxy.at(x, z) == Galaxy.MILKY_WAY && Galaxy.beyond(x, z) < HOME_MARGIN;
    }

    /**
     * The map's own hazard gradient from distance to the rim, without asking whether the spot is
     * open sky. Hand-placed zones override it.
     */
    public static float mapThreat(double x, double z) {
        // Home space beats any zone; a zone placed there still reads as 0.
        if (home(x, z)) return 0F;

        Zone zn = zoneAt(x, z);
        if (zn != null) return zn.threat;

        Galaxy g = Galaxy.at(x, z);
        double out = Galaxy.beyond(x, z);

        if (out > 0) {
            // Past the rim: danger grows with depth, capped at 2.
            if (g == Galaxy.REALM_ETERNAL && out < 6000) return 0F;
            // At 30000 out this gives 1.5, and it reaches the cap of 2 at 60000.
            return (float) (1.0 + Math.min(1.0, out / 60000.0));
        }

        // Inside a galaxy: danger climbs toward the rim.
        double k = Math.max(0, Math.min(1, 1.0 + out / g.limit));
        k *= k;
        return switch (g) {
            case SOMBRERO -> (float) (1.2 + 0.6 * k);
            case LARGE_MAGELLANIC -> (float) (1.0 + 1.0 * k);
            case ANDROMEDA -> (float) (1.5 + 1.0 * k);
            case TRIANGULUM -> (float) (2.0 + 1.0 * k);
            default -> 0F;
        };
    }

    /** The lang key for a threat level. */
    public static String threatKey(float threat) {
        // Threat bands: 0 safe, under 1.5 low, under 2.3 mid, else high.
        int band = threat <= 0F ? 0 : threat < 1.5F ? 1 : threat < 2.3F ? 2 : 3;
        return "melmelix.sector.threat." + band;
    }

    /**
     * How dangerous {@code (x,y,z)} is, on the map's own scale: 0 = home space, up to 3.
     * {@code 0} means never spawn there.
     */
    public static float threat(Level level, double x, double y, double z) {
        if (!SpaceSites.open(level, x, y, z)) return 0F; // not open space
        float t = mapThreat(x, z);
        // A harbour is always safe.
        return t > 0 && Docking.inHarbour(level, new Vec3(x, y, z)) ? 0F : t;
    }

    public static float threat(Level level, Vec3 p) {
        return threat(level, p.x, p.y, p.z);
    }

    /** Whether {@code p} is safe, i.e. may carry no hostile. */
    public static boolean safe(Level level, Vec3 p) {
        return threat(level, p) <= 0F;
    }

    /** Which faction flies here. Anything beyond a galaxy's rim is pirate. */
    public static Faction faction(double x, double z) {
        Zone zn = zoneAt(x, z);
        if (zn != null) return zn.faction;
        if (Galaxy.beyond(x, z) > 0) return Faction.PIRATE;
        return switch (Galaxy.at(x, z)) {
            case LARGE_MAGELLANIC, ANDROMEDA -> Faction.KREE;
            case TRIANGULUM -> Faction.CHITAURI;
            default -> Faction.PIRATE;
        };
    }

    /** A faction for a fresh spawn here — usually the local one, sometimes not. */
    public static Faction pick(RandomSource random, double x, double z) {
        Faction home = faction(x, z);
        if (zoneAt(x, z) != null) return home; // zones are fixed, not rolled for
        float r = random.nextFloat();
        // One roll r serves both chances: below 0.2 turns a non-pirate home into pirates, above
        // 0.8 deep out brings Kree or Chitauri.
        if (home != Faction.PIRATE && r < 0.2F) return Faction.PIRATE;
        // Deep beyond the rim, Kree and Chitauri show up too.
        if (Galaxy.beyond(x, z) > 30_000 && r > 0.8F) {
            return random.nextBoolean() ? Faction.KREE : Faction.CHITAURI;
        }
        return home;
    }
}
