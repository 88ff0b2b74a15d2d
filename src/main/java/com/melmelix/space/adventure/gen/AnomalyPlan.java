/*
 * Builds the block plan for an anomaly site from its seed, variant, tier and center block. Variant
 * 1 is a noisy dense ball with a graviton core and spikes, variant 2 a ring of rock shards crusted
 * with bloom, and any other variant a single rock 30 blocks below the center. Blocks and an anchor
 * go into a PlanBuilder, whose build() drops air and replaces an anchor that names no placed
 * block.
 */
package com.melmelix.space.adventure.gen;

import com.melmelix.space.adventure.AdRegistry;
import com.melmelix.space.adventure.AdSites;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/**
 * Anomaly sites by variant: {@code 1} a dense rock ball with a graviton core
 * and graviton spikes, {@code 2} a ring of rock shards crusted with quantum
 * bloom, anything else a single rock marker below the site center.
 */
public final class AnomalyPlan {
    private AnomalyPlan() {}

    public static SitePlan build(AdSites.Site site) {
        // Every random value comes from this one generator, so adding, removing or reordering any
        // draw below shifts all later draws and changes the rest of the layout.
        RandomSource rnd = new XoroshiroRandomSource(site.seed());
        PlanBuilder out = new PlanBuilder();

        BlockState dense = AdRegistry.DENSE_ASTEROID_ROCK.get().defaultBlockState();
        BlockState rock = AdRegistry.ASTEROID_ROCK.get().defaultBlockState();
        BlockState graviton = AdRegistry.GRAVITON_CLUSTER.get().defaultBlockState();
        BlockState bloom = AdRegistry.QUANTUM_BLOOM.get().defaultBlockState();
        int cx = site.bx();
        int cy = site.by();
        int cz = site.bz();

        switch (site.variant()) {
            case 1 -> {
                // A noisy dense ball with a graviton heart.
                double r = 3.6;
                long seed = rnd.nextLong();
                for (int x = -9; x <= 9; x++) {
                    for (int y = -9; y <= 9; y++) {
                        for (int z = -9; z <= 9; z++) {
                            double d = Math.sqrt(x * x + y * y + z * z);
                            double n = AsteroidPlan.noise(seed, x * 0.5, y * 0.5, z * 0.5);
                            if (d < r + n * 0.8) {
                                // Offsets with squared distance up to 2 fall under 1.5: the
                                // center, 6 face and 12 edge neighbours, 19 graviton cells;
                                // corners at 1.73 are dense rock.
                                out.set(cx + x, cy + y, cz + z, d < 1.5 ? graviton : dense);
                            }
                        }
                    }
                }
                // Graviton spikes radiating in random directions.
                int spikes = 10 + site.tier() * 2;
                // Tier 3 gives 10 + 6 = 16 spikes; taking b as acos of a uniform value in [-1, 1]
                // spreads directions evenly over the sphere instead of bunching them at the poles.
                for (int i = 0; i < spikes; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    double b = Math.acos(rnd.nextDouble() * 2 - 1);
                    double dx = Math.cos(a) * Math.sin(b);
                    double dy = Math.cos(b);
                    double dz = Math.sin(a) * Math.sin(b);
                    int len = 3 + rnd.nextInt(4);
                    // A spike starts 2 blocks out, inside the ball; with len = 4, k runs 2..7, up
                    // to six cells, fewer where two steps round to one block.
                    for (int k = 2; k < 4 + len; k++) {
                        out.set(cx + (int) Math.round(dx * k),
                                cy + (int) Math.round(dy * k),
                                cz + (int) Math.round(dz * k), graviton);
                    }
                }
                out.anchor = new BlockPos(cx, cy, cz);
            }
            case 2 -> {
                // A ring of shards around the center.
                int shards = 8 + rnd.nextInt(5);
                for (int i = 0; i < shards; i++) {
                    // Shards are evenly spaced with up to 0.3 rad of jitter, and sin(2a) raises
                    // and lowers the ring twice per circuit by up to 4 blocks.
                    double a = i * Math.PI * 2.0 / shards + rnd.nextDouble() * 0.3;
                    double d = 20 + rnd.nextDouble() * 12;
                    int sx = cx + (int) Math.round(Math.cos(a) * d);
                    int sz = cz + (int) Math.round(Math.sin(a) * d);
                    int sy = cy + (int) Math.round(Math.sin(a * 2) * 4);
                    double r = 1.6 + rnd.nextDouble() * 1.8;
                    long nseed = rnd.nextLong();
                    for (int x = -4; x <= 4; x++) {
                        for (int y = -4; y <= 4; y++) {
                            for (int z = -4; z <= 4; z++) {
                                // The 1.6 weight on y flattens each shard, reaching about r / 1.26
                                // up and down.
                                double dd = Math.sqrt(x * x + y * y * 1.6 + z * z);
                                double n = AsteroidPlan.noise(nseed, x * 0.6, y * 0.6, z * 0.6) * 0.7;
                                if (dd < r + n) {
                                    // Bloom on the up-facing skin, mostly.
                                    out.set(sx + x, sy + y, sz + z,
                                            y >= 0 && dd > r - 1.2 && rnd.nextInt(3) == 0 ? bloom : rock);
                                }
                            }
                        }
                    }
                    // A bloom crowning each shard.
                    out.set(sx, sy + (int) Math.ceil(r) + 1, sz, bloom);
                    if (i == 0) out.anchor = new BlockPos(sx, sy, sz);
                }
            }
            default -> {
                // A single rock marker well below the center.
                out.set(cx, cy - 30, cz, rock);
                out.anchor = new BlockPos(cx, cy - 30, cz);
            }
        }
        return out.build();
    }
}
