package com.melmelix.space.chitauri;

import com.melmelix.MelmeLixMod;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The Chitauri Prime dimension and its fixed zones: the ship from y 261 up,
 * the foundry below y 224 near the centre, a base around (0, -620), and
 * open field elsewhere.
 */
public final class PrimeWorld {
    private PrimeWorld() {
    }

    public static final ResourceKey<Level> LEVEL = ResourceKey.create(
            Registries.DIMENSION, MelmeLixMod.id("chitauri_prime"));

    public static boolean isPrime(Level level) {
        return level != null && level.dimension() == LEVEL;
    }

    public enum Zone {FIELD, BASE, FOUNDRY, SHIP}

    public static Zone zone(double x, double y, double z) {
        double ax = Math.abs(x), az = Math.abs(z);
        // The ship is tested first, so a point above y 261 inside its box counts as ship even
        // where the foundry square would also match.
        if (y >= 261 && ax <= 131 && az <= 45) return Zone.SHIP;
        // Square test on the larger axis: (170, 100, 30) is foundry, (180, 100, 0) is not.
        if (Math.max(ax, az) <= 176 && y < 224) return Zone.FOUNDRY;
        double dx = x - 0.0, dz = z - -620.0;
        // Squared distances avoid a root; the base is a 44-block circle around (0, -620) at any
        // height not already claimed above.
        if (dx * dx + dz * dz < 44.0 * 44.0) return Zone.BASE;
        return Zone.FIELD;
    }

    /** Storey for a height: 0 below y 64, then one per 30 blocks, at most 5. */
    public static int storey(double y) {
        if (y < 64) return 0;
        // Example: y 64 gives 1, y 93.9 gives 1, y 94 gives 2, and anything from y 184 up stays 5.
        return Math.min(5, 1 + (int) ((y - 64) / 30));
    }
}
