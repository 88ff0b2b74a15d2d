/*
 * Builds an asteroid field plan from a site's seed, tier, radius and center. Rocks are placed in
 * turn, first a large mother rock near the center, then the rest in a ring; each is a noise-edged
 * stretched ellipsoid, optionally cratered, filled with ice, dense or plain rock and ore veins
 * chosen by tier weights. All draws come from one seeded generator, and later rocks overwrite
 * earlier ones where they overlap.
 */
package com.melmelix.space.adventure.gen;

import com.melmelix.space.adventure.AdRegistry;
import com.melmelix.space.adventure.AdSites;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/**
 * Carves a procedural asteroid field around the site center: irregular rock
 * masses sized by a heavy-tailed distribution (mostly small, rarely large),
 * ellipsoidal stretch, craters, veins of site-typical ore, one ore-cored
 * "mother" rock, and tier-dependent ice content. Higher tiers get more rocks.
 */
public final class AsteroidPlan {

    private AsteroidPlan() {}

    /** Ore weights by tier: {iron, titanium, palladium, iridium, neutronium}. */
    private static final double[][] ORE_WEIGHTS = {
            {},
            {0.58, 0.36, 0.06, 0.0, 0.0},
            {0.38, 0.40, 0.22, 0.0, 0.0},
            {0.0, 0.32, 0.36, 0.32, 0.0},
            {0.0, 0.0, 0.34, 0.48, 0.18},
            {0.0, 0.0, 0.0, 0.48, 0.52},
    };

    /**
     * Indexes follow the ORE_WEIGHTS columns; anything past 3 yields neutronium.
     */
    private static BlockState ore(int i) {
        return switch (i) {
            case 0 -> AdRegistry.ASTEROID_IRON_ORE.get().defaultBlockState();
            case 1 -> AdRegistry.ASTEROID_TITANIUM_ORE.get().defaultBlockState();
            case 2 -> AdRegistry.ASTEROID_PALLADIUM_ORE.get().defaultBlockState();
            case 3 -> AdRegistry.ASTEROID_IRIDIUM_ORE.get().defaultBlockState();
            default -> AdRegistry.NEUTRONIUM_ORE.get().defaultBlockState();
        };
    }

    /**
     * Subtracts each weight until u falls below one; rows sum to 1, so zero-weight columns are
     * never picked. Tier 2, u = 0.7: passes iron (0.38), leaves 0.32 < 0.40, returns titanium. A u
     * left over by rounding returns the last column.
     */
    private static int pickOre(int tier, double u) {
        double[] w = ORE_WEIGHTS[tier];
        for (int i = 0; i < w.length; i++) {
            if (u < w[i]) return i;
            u -= w[i];
        }
        return w.length - 1;
    }

    /** Cheap 3D value noise in [-1, 1] for irregular rock surfaces. */
    static double noise(long seed, double x, double y, double z) {
        // Value noise: each of the eight corners of the lattice cube around the point gets a
        // hashed value, and the result blends them trilinearly with smoothstepped fractions, whose
        // weights sum to 1.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y), z0 = (int) Math.floor(z);
        double fx = x - x0, fy = y - y0, fz = z - z0;
        // Smoothstep curves.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        double v = 0;
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick the corner offset on x, y and z; multiplication binds
            // tighter than XOR, so each coordinate is scaled before mixing.
            int dx = i & 1, dy = (i >> 1) & 1, dz = (i >> 2) & 1;
            long h = AdSites.mix(seed
                    ^ (x0 + dx) * 0x9E3779B97F4A7C15L
                    ^ (y0 + dy) * 0xC2B2AE3D27D4EB4FL
                    ^ (z0 + dz) * 0x165667B19E3779F9L);
            double c = AdSites.unit(h) * 2 - 1;
            v += c * (dx == 1 ? fx : 1 - fx) * (dy == 1 ? fy : 1 - fy) * (dz == 1 ? fz : 1 - fz);
        }
        return v;
    }

    public static SitePlan build(AdSites.Site site) {
        RandomSource rnd = new XoroshiroRandomSource(site.seed());
        PlanBuilder out = new PlanBuilder();
        int tier = site.tier();

        // Tier 3 gives 18 to 27 rocks and a richness of 0.145.
        int count = 12 + rnd.nextInt(10) + tier * 2;
        double richness = 0.07 + tier * 0.025;
        BlockState rock = AdRegistry.ASTEROID_ROCK.get().defaultBlockState();
        BlockState dense = AdRegistry.DENSE_ASTEROID_ROCK.get().defaultBlockState();
        BlockState ice = AdRegistry.ASTEROID_ICE.get().defaultBlockState();

        // A random tilt gives the field a slightly inclined plane.
        double tilt = rnd.nextDouble() * Math.PI;
        for (int i = 0; i < count; i++) {
            // One mother rock anchors the site…
            boolean mother = i == 0;
            double a = rnd.nextDouble() * Math.PI * 2;
            double d;
            // For other rocks, the square root of a uniform value spreads them evenly by area from
            // 18 to radius - 12 blocks out; radius 100 gives 18..88.
            if (mother) {
                // Near the center.
                d = rnd.nextDouble() * 20;
            } else {
                // Within the belt, never closer than 18 blocks to the center.
                d = 18 + Math.sqrt(rnd.nextDouble()) * (site.radius() - 30);
            }
            double cx = site.x() + Math.cos(a) * d;
            double cz = site.z() + Math.sin(a) * d;
            // Vertical spread is ±18 plus a tilt term of up to 0.12 d, about ±10.6 at d = 88.
            double cy = site.y() + (rnd.nextDouble() - 0.5) * 36 + Math.sin(a + tilt) * d * 0.12;

            // Heavy-tailed size distribution: u^k small, rare huge.
            double big = rnd.nextDouble();
            // big is drawn for every rock, the mother included. Common rocks get 2.5 + u^1.6 * 7,
            // about 4.8 at the median u = 0.5.
            double rad = mother ? 13 + rnd.nextDouble() * 5
                    : big > 0.90 ? 9 + rnd.nextDouble() * 5
                    : 2.5 + Math.pow(rnd.nextDouble(), 1.6) * 7;

            double ax = 0.75 + rnd.nextDouble() * 0.5;
            double ay = 0.6 + rnd.nextDouble() * 0.45;
            double az = 0.75 + rnd.nextDouble() * 0.5;
            boolean icy = !mother && rnd.nextDouble() < (tier <= 2 ? 0.16 : 0.10);
            // At tiers 3, 4 and 5 a rock is dense with chance 0.61, 0.73 and 0.85; icy takes
            // precedence when both pass.
            boolean isDense = tier >= 3 ? rnd.nextDouble() < 0.25 + tier * 0.12 : rnd.nextDouble() < 0.08;
            var base = icy ? ice : isDense ? dense : rock;
            long seed = rnd.nextLong();
            int oreType = pickOre(tier, rnd.nextDouble());
            // The mother lode carries the site's best ore.
            int best = ORE_WEIGHTS[tier].length - 1;
            while (best > 0 && ORE_WEIGHTS[tier][best] <= 0) best--;
            // A few overlapping pockmarks (craters) chew each big rock in.
            int nc = rad > 5 ? 1 + rnd.nextInt(3) : 0;
            // Only rocks over radius 5 get craters; each center lies on the stretched surface in a
            // random direction, with a radius of 25 to 50% of rad.
            double[][] craters = new double[nc][4];
            for (int c = 0; c < nc; c++) {
                double ca = rnd.nextDouble() * Math.PI * 2;
                double cb = Math.acos(rnd.nextDouble() * 2 - 1);
                double cr = rad * (0.25 + rnd.nextDouble() * 0.25);
                craters[c] = new double[] {
                        Math.cos(ca) * Math.sin(cb) * rad * ax,
                        Math.cos(cb) * rad * ay,
                        Math.sin(ca) * Math.sin(cb) * rad * az, cr};
            }

            // rad 13 gives r = 20, a cube 41 blocks wide.
            int r = (int) Math.ceil(rad * 1.45) + 1;
            int bx = (int) Math.floor(cx), by = (int) Math.floor(cy), bz = (int) Math.floor(cz);
            for (int x = -r; x <= r; x++) {
                for (int y = -r; y <= r; y++) {
                    for (int z = -r; z <= r; z++) {
                        double lx = x / ax, ly = y / ay, lz = z / az;
                        double dist = Math.sqrt(lx * lx + ly * ly + lz * lz);
                        double n = noise(seed, x * 0.22, y * 0.22, z * 0.22) * 0.22
                                + noise(seed + 7, x * 0.55, y * 0.55, z * 0.55) * 0.08;
                        double edge = rad * (1.0 + n);
                        if (dist > edge) continue;
                        boolean bitten = false;
                        for (double[] cr : craters) {
                            double ex = x - cr[0], ey = y - cr[1], ez = z - cr[2];
                            if (ex * ex + ey * ey + ez * ez < cr[3] * cr[3]) { bitten = true; break; }
                        }
                        if (bitten) continue;

                        var s = base;
                        if (!icy) {
                            double vein = noise(seed + 99, x * 0.35, y * 0.35, z * 0.35);
                            double depth = 1.0 - dist / Math.max(1, edge); // 0 surface, →1 core
                            // Veins thicken toward the core; the mother's core is solid ore.
                            if (mother && depth > 0.55) {
                                // These per-block draws advance rnd, so the mother's shape alters
                                // every later rock.
                                s = ore(rnd.nextDouble() < 0.7 ? best : oreType);
                            } else if (vein > 1.0 - richness * (2.2 + depth)) {
                                s = ore(oreType);
                            } else if (isDense && base == dense
                                    && noise(seed + 5, x * 0.4, y * 0.4, z * 0.4) > 0.55) {
                                s = rock; // dense shells with fault lines
                            }
                        }
                        // A crater only skips this rock's cells and never clears blocks of earlier
                        // rocks.
                        out.set(bx + x, by + y, bz + z, s);
                    }
                }
            }
            if (mother) out.anchor = new BlockPos(bx, by, bz);
        }
        return out.build();
    }
}
