/*
 * Identifies the kolkata dimension by its resource key and answers placement questions: whether a
 * level or key is that dimension, whether an entity is being moved by any of four movers, and
 * whether an x coordinate lies in facility space.
 */
package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;
import com.melmelix.mischief.MischiefTrip;
import com.melmelix.pointbreak.MockAsgard;
import com.melmelix.pointbreak.jotun.JotunheimTrip;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class Kolkata {
    private Kolkata() {}

    public static final ResourceKey<Level> KEY =
            ResourceKey.create(Registries.DIMENSION, MelmeLixMod.id("kolkata"));

    /**
     * A null level gives false.
     */
    public static boolean isLevel(Level level) {
        return level != null && level.dimension().equals(KEY);
    }

    /**
     * Calls equals on KEY rather than on the argument, so a null key gives false instead of
     * throwing.
     */
    public static boolean isLevel(ResourceKey<Level> key) {
        return KEY.equals(key);
    }

    /** True while any trip or Mock Asgard is moving the entity. */
    public static boolean carrying(Entity e) {
        // The checks short-circuit in this order, so later movers are not queried once an earlier
        // one reports true.
        return KolkataTrip.moving(e)
                || JotunheimTrip.moving(e)
                || MischiefTrip.moving(e)
                || MockAsgard.carrying(e);
    }

    /** Facility space lies beyond this x. */
    public static final double FACILITY_EDGE = 5632.0;

    /**
     * The comparison is strictly greater, so x = 5632.0 itself is not facility space.
     */
    public static boolean facility(double x) { return x > FACILITY_EDGE; }
}
