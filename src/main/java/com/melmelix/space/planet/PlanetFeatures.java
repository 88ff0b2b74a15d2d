package com.melmelix.space.planet;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.planet.gen.PlanetTerrain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.WorldGenLevel;

/**
 * Per-body registry of surface feature placers, plus access to the body's
 * terrain generator.
 */
public final class PlanetFeatures {

    private PlanetFeatures() {}

    /** Places a feature on a body's surface at the given chunk origin. */
    @FunctionalInterface
    public interface Placer {
        void place(WorldGenLevel level, int ox, int oz);
    }

    private static final Map<SpaceSystem.Body, List<Placer>> PLACERS =
            new EnumMap<>(SpaceSystem.Body.class);

    /** Register a feature placer for a body's surface. */
    public static synchronized void register(SpaceSystem.Body body, Placer placer) {
        // Copy-on-write: readers keep an unmodifiable snapshot that later registrations never
        // alter.
        List<Placer> list = new ArrayList<>(PLACERS.getOrDefault(body, List.of()));
        list.add(placer);
        PLACERS.put(body, Collections.unmodifiableList(list));
    }

    public static synchronized List<Placer> placers(SpaceSystem.Body body) {
        // Bodies without placers get an empty list, never null.
        return PLACERS.getOrDefault(body, List.of());
    }

    /** Reserves an area in the body's terrain generator (see PlanetTerrain). */
    public static void reserve(SpaceSystem.Body body, int x0, int z0, int r, int floorY) {
        // The terrain generator is keyed by the body's enum name, so renaming a constant changes
        // the key.
        PlanetTerrain.reserve(body.name(), x0, z0, r, floorY);
    }

    /** Terrain surface height of the body at a column. */
    public static int height(SpaceSystem.Body body, int x, int z) {
        return PlanetTerrain.height(body.name(), x, z);
    }

    public static int seaLevel(SpaceSystem.Body body) {
        return PlanetTerrain.seaLevel(body.name());
    }
}
