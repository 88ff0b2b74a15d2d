/*
 * Decides whether travel menus withhold a dimension by looking its key up in a fixed set. Each of
 * the three hidden overloads, taking a key, a location or a level, ends in the same lookup, and a
 * null argument reads as not hidden.
 */
package com.melmelix.travel;

import com.melmelix.MelmeLixMod;
import com.melmelix.earth10005.Earth10005;
import com.melmelix.latveria.Earth828;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Player-facing travel policy: which dimensions the travel menus withhold.
 */
public final class TravelMenus {
    private TravelMenus() {
    }

    // Dimensions hidden from every travel menu at once.
    private static final Set<ResourceKey<Level>> HIDDEN = Set.of(
        Earth828.LEVEL,
        Earth10005.LEVEL,
        key("astral"),
        key("stations"),
        key("ships"),
        key("wakanda"),
        key("temporal_bureau")
    );

    /**
     * Builds a dimension registry key from the id that MelmeLixMod.id gives for the path.
     */
    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id(path));
    }

    public static boolean hidden(ResourceKey<Level> key) {
        return key != null && HIDDEN.contains(key);
    }

    /**
     * The location is wrapped as a dimension registry key so it can equal the keys in HIDDEN.
     */
    public static boolean hidden(ResourceLocation dimensionId) {
        return dimensionId != null && hidden(ResourceKey.create(Registries.DIMENSION, dimensionId));
    }

    public static boolean hidden(Level level) {
        return level != null && hidden(level.dimension());
    }
}
