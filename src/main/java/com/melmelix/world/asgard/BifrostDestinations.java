package com.melmelix.world.asgard;

import com.melmelix.space.SpaceSystem;
import com.melmelix.travel.TravelMenus;

/**
 * Where the Bifrost may take you: any vanilla or other mods' dimension, the
 * named dimensions of this mod, and space bodies that are neither a sun nor
 * hidden. Dimensions hidden from travel menus are never allowed.
 */
public final class BifrostDestinations {
    private BifrostDestinations() {}

    /** Melmelix dimensions always reachable by path name. */
    private static final java.util.Set<String> NAMED = java.util.Set.of("asgard", "knowhere");

    /** True if the Bifrost may take travellers there. */
    public static boolean allowed(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {
        // Being hidden from travel menus overrides every other rule below, even for vanilla
        // dimensions.
        if (dim == null || TravelMenus.hidden(dim)) return false;
        String ns = dim.location().getNamespace();
        if ("minecraft".equals(ns)) return true;
        // Every namespace other than this mod's is accepted without further checks.
        if (!"melmelix".equals(ns)) return true; // other mods' dimensions

        if (NAMED.contains(dim.location().getPath())) return true;

        // Any other space body is reachable unless it is a sun or hidden
        SpaceSystem.Body b = SpaceSystem.bodyOf(dim);
        // A dimension of this mod with no space body, and not named above, is refused.
        return b != null && !b.isSun() && !b.hidden();
    }
}
