package com.melmelix.space.ship;

import com.melmelix.space.depot.EuropaOutpost;
import com.melmelix.space.mars.MarsSettlement;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.titan.TitanCity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Known landing points on planetary surfaces.
 *
 *  * **Built-ins.** The depot pads of the surface settlements, computed from their
 *    layouts on first access.
 *  * **Runtime.** {@link #register} adds further pads; a pad registered under an
 *    existing name replaces the old one.
 */
public final class LandingPads {
    /**
     * Static registry only; no instances.
     */
    private LandingPads() {}

    /** A surface point you can land at. {@code center} is the floor block of the
     *  disc, {@code radius} the landable ring, {@code name} the lang key suffix and id. */
    public record Pad(ResourceKey<Level> dimension, BlockPos center, double radius, String name) {
        /** Exact touchdown (centre, one up off the floor). */
        public Vec3 touchdown() {
            return new Vec3(center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5);
        }
        public String langKey() { return "pad.melmelix." + name; }
    }

    /**
     * Copy-on-write so lookups can iterate without locking while register() swaps entries under
     * the class lock.
     */
    private static final List<Pad> PADS = new CopyOnWriteArrayList<>();
    /**
     * Volatile so the unsynchronized first check sees the flag set inside the lock.
     */
    private static volatile boolean builtins;

    /** Registers the depot pads once, computed from the settlement layouts. */
    private static void builtins() {
        if (builtins) return;
        synchronized (LandingPads.class) {
            if (builtins) return;
            // Set before registering so a failure below is never retried; register() is
            // synchronized on the same class, so it can run from within this block.
            builtins = true;
            try {
                if (Planets.MARS != null)
                    register(Planets.MARS, MarsSettlement.landingPad().below(), 10.0, "mars_depot");
            } catch (RuntimeException ex) {
                LogUtils.getLogger().warn("landing pads: a depot pad couldn't be placed", ex);
            }
            try {
                register(TitanCity.DIMENSION, TitanCity.landingPad().below(), 15.0, "titan_depot");
            } catch (RuntimeException ex) {
                LogUtils.getLogger().warn("landing pads: a depot pad couldn't be placed", ex);
            }
            try {
                // Europa: the outpost's pad, only when it has a valid height.
                if (Planets.EUROPA != null && EuropaOutpost.pad().getY() > -1000)
                    register(Planets.EUROPA, EuropaOutpost.pad().below(), 9.0, "europa_outpost");
            } catch (RuntimeException ex) {
                // A pad that can't be computed is skipped rather than failing the lookup.
                LogUtils.getLogger().warn("landing pads: a depot pad couldn't be placed", ex);
            }
        }
    }

    /** Register a landing point. Replaces anything already registered under the same {@code name};
     *  the radius is at least 2. */
    public static synchronized Pad register(ResourceKey<Level> dimension, BlockPos center,
                                            double radius, String name) {
        // Radius below 2 is raised to 2, e.g. 0.5 becomes 2.0; the centre is stored immutable so a
        // caller's mutable position can't move the pad later.
        Pad p = new Pad(dimension, center.immutable(), Math.max(2.0, radius), name);
        // Remove then add keeps names unique; the replacement goes to the end of the list.
        PADS.removeIf(o -> o.name().equals(name));
        PADS.add(p);
        return p;
    }

    /** Every known pad (builtins plus runtime). */
    public static List<Pad> all() {
        builtins();
        // A read-only view over the live list, so pads registered later still show up through it.
        return Collections.unmodifiableList(PADS);
    }

    /** A pad by its name, or {@code null}. */
    public static Pad byName(String name) {
        builtins();
        for (Pad p : PADS) if (p.name().equals(name)) return p;
        return null;
    }

    /** Pads on a given surface. */
    public static List<Pad> in(ResourceKey<Level> dim) {
        builtins();
        List<Pad> out = new ArrayList<>();
        // A fresh list, so callers may change it without touching the registry.
        for (Pad p : PADS) if (p.dimension().equals(dim)) out.add(p);
        return out;
    }

    /** The pad nearest a point on a surface (horizontal distance), within {@code maxDist}, or null. */
    public static Pad nearest(ResourceKey<Level> dim, Vec3 pos, double maxDist) {
        builtins();
        Pad best = null;
        // Compared squared to skip the square root; a maxDist of 0 only matches a pad whose centre
        // column holds the point.
        double bd = maxDist * maxDist;
        for (Pad p : PADS) {
            if (!p.dimension().equals(dim)) continue;
            double dx = p.center().getX() + 0.5 - pos.x, dz = p.center().getZ() + 0.5 - pos.z;
            double d = dx * dx + dz * dz;
            // Ties keep the later pad in list order, since equal distance also replaces.
            if (d <= bd) { bd = d; best = p; }
        }
        return best;
    }
}
