package com.melmelix.space.planet;

import com.melmelix.space.SpaceSystem;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Planet dimension keys and per-body world parameters for the bodies of {@link SpaceSystem}.
 * <p>
 * Every solar body except the Sun, Earth and Titan gets a {@link Level} key registered under the
 * {@code melmelix} namespace, named after the body.
 */
public final class Planets {

    private Planets() {}

    /** Broad surface archetype of a body. */
    public enum Kind { SOLID, GAS, OCEAN }

    /**
     * EnumMap iterates in enum declaration order, so body() returns the first body whose key
     * matches; keys are unique per name, so there is at most one.
     */
    private static final Map<SpaceSystem.Body, ResourceKey<Level>> KEYS =
            new EnumMap<>(SpaceSystem.Body.class);

    static {
        // Every solar registry body except the Sun, Earth and Titan gets a dimension key.
        for (SpaceSystem.Body b : SpaceSystem.Body.values()) {
            // Excluding only these three keeps the set explicit; a new solar body is picked up
            // automatically and becomes a dimension named after its lowercase enum name, e.g. MARS
            // becomes melmelix:mars.
            if (b == SpaceSystem.Body.SUN || b == SpaceSystem.Body.EARTH || b == SpaceSystem.Body.TITAN
                    || !b.solar()) continue;
            KEYS.put(b, ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.fromNamespaceAndPath("melmelix", b.name().toLowerCase(Locale.ROOT))));
        }
    }

    /** Planet dimension key for a space body, or {@code null} for a body with no world. */
    public static ResourceKey<Level> key(SpaceSystem.Body b) { return b == null ? null : KEYS.get(b); }

    /** Reverse lookup: the space body for a planet dimension, or {@code null} if it isn't ours. */
    public static SpaceSystem.Body body(ResourceKey<Level> dim) {
        if (dim == null) return null;
        // A linear scan over the keys; the map is small and keyed by body, so there is no reverse
        // index to keep in sync.
        for (Map.Entry<SpaceSystem.Body, ResourceKey<Level>> e : KEYS.entrySet()) {
            if (e.getValue().equals(dim)) return e.getKey();
        }
        return null;
    }

    /** True if the given level is one of our planet dimensions. */
    public static boolean isPlanet(Level level) { return level != null && body(level.dimension()) != null; }

    /**
     * These read KEYS, so they must stay below the static block that fills it; static initializers
     * run in source order, and moving them above would make every constant null.
     */
    public static final ResourceKey<Level> MERCURY  = KEYS.get(SpaceSystem.Body.MERCURY);
    public static final ResourceKey<Level> VENUS    = KEYS.get(SpaceSystem.Body.VENUS);
    public static final ResourceKey<Level> MOON     = KEYS.get(SpaceSystem.Body.MOON);
    public static final ResourceKey<Level> MARS     = KEYS.get(SpaceSystem.Body.MARS);
    public static final ResourceKey<Level> JUPITER  = KEYS.get(SpaceSystem.Body.JUPITER);
    public static final ResourceKey<Level> SATURN   = KEYS.get(SpaceSystem.Body.SATURN);
    public static final ResourceKey<Level> URANUS   = KEYS.get(SpaceSystem.Body.URANUS);
    public static final ResourceKey<Level> NEPTUNE  = KEYS.get(SpaceSystem.Body.NEPTUNE);
    public static final ResourceKey<Level> PHOBOS   = KEYS.get(SpaceSystem.Body.PHOBOS);
    public static final ResourceKey<Level> DEIMOS   = KEYS.get(SpaceSystem.Body.DEIMOS);
    public static final ResourceKey<Level> IO       = KEYS.get(SpaceSystem.Body.IO);
    public static final ResourceKey<Level> EUROPA   = KEYS.get(SpaceSystem.Body.EUROPA);
    public static final ResourceKey<Level> GANYMEDE = KEYS.get(SpaceSystem.Body.GANYMEDE);
    public static final ResourceKey<Level> CALLISTO = KEYS.get(SpaceSystem.Body.CALLISTO);
    public static final ResourceKey<Level> RHEA     = KEYS.get(SpaceSystem.Body.RHEA);
    public static final ResourceKey<Level> ENCELADUS = KEYS.get(SpaceSystem.Body.ENCELADUS);
    public static final ResourceKey<Level> TITANIA  = KEYS.get(SpaceSystem.Body.TITANIA);
    public static final ResourceKey<Level> OBERON   = KEYS.get(SpaceSystem.Body.OBERON);
    public static final ResourceKey<Level> TRITON   = KEYS.get(SpaceSystem.Body.TRITON);

    /** Surface archetype for a body (defaults to SOLID). */
    public static Kind kind(SpaceSystem.Body b) {
        // Switching on a null body throws NullPointerException, unlike key(), which returns null
        // for null; the same holds for hasSky and gravity.
        return switch (b) {
            case JUPITER, SATURN, URANUS -> Kind.GAS;
            case NEPTUNE -> Kind.OCEAN;
            default -> Kind.SOLID;
        };
    }

    /** Whether the body has an atmospheric sky: the giants plus Venus and Mars. */
    public static boolean hasSky(SpaceSystem.Body b) {
        return switch (b) {
            case JUPITER, SATURN, URANUS, NEPTUNE, VENUS, MARS -> true;
            default -> false;
        };
    }

    /** Surface gravity multiplier for a body (defaults to 1.0). */
    public static double gravity(SpaceSystem.Body b) {
        // Each value multiplies normal gravity, so Mars at 0.38 pulls with 38% of it. Bodies not
        // listed, including those with no dimension, fall back to 1.0.
        return switch (b) {
            // The gas giants sit near 1.0, which keeps them playable rather than matching their
            // real surface pull.
            case JUPITER -> 1.0;
            case SATURN -> 0.92;
            case URANUS -> 0.89;
            case NEPTUNE -> 1.0;
            case VENUS -> 0.9;
            case MARS -> 0.38;
            case MERCURY -> 0.38;
            case MOON -> 0.166;
            case PHOBOS, DEIMOS -> 0.08;
            case IO -> 0.183;
            case EUROPA -> 0.134;
            case GANYMEDE -> 0.146;
            case CALLISTO -> 0.126;
            case RHEA, ENCELADUS -> 0.09;
            case TITANIA, OBERON -> 0.1;
            case TRITON -> 0.08;
            default -> 1.0;
        };
    }

}
