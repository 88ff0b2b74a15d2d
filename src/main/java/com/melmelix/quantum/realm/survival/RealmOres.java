/*
 * Scatters ore veins through void slate in one chunk during world generation. A random source
 * seeded only from the chunk's coordinates drives every choice, so the same chunk always gets the
 * same veins. For each vein kind in VEINS it runs count random walks of size steps inside the
 * chunk, turning only slate into ore. Chunks whose centre is safe air have every vein ceiling
 * capped at -8.
 */
package com.melmelix.quantum.realm.survival;

import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quantum.realm.air.SafeAir;
import com.melmelix.world.realm.RealmNoise;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The realm's buried ores: small veins stitched into void slate. Vein seeds are
 *  deterministic per chunk. */
public final class RealmOres {
    private RealmOres() {}

    /** One vein kind: {@code count} attempts per chunk, each a {@code size}-step walk
     *  confined between {@code lo} and {@code hi}. */
    private record Vein(Supplier<? extends Block> ore, int count, int size, int lo, int hi) {}

    /**
     * One random source is shared across all kinds in array order, so reordering or inserting an
     * entry shifts every later vein.
     */
    private static final Vein[] VEINS = {
            new Vein(SurvivalRegistry.VOID_COAL_ORE, 16, 9, -40, 110),
            new Vein(SurvivalRegistry.VOID_COPPER_ORE, 9, 8, -80, 90),
            new Vein(SurvivalRegistry.VOID_IRON_ORE, 12, 7, -130, 80),
            new Vein(SurvivalRegistry.VOID_GOLD_ORE, 4, 6, -185, 20),
            new Vein(SurvivalRegistry.VOID_REDSTONE_ORE, 5, 6, -190, -50),
            new Vein(SurvivalRegistry.VOID_LAPIS_ORE, 3, 6, -165, -15),
            new Vein(SurvivalRegistry.VOID_DIAMOND_ORE, 2, 5, -190, -110),
    };

    static void populate(WorldGenLevel level, ChunkPos chunk) {
        Block slate = QuantumRealmBlocks.VOID_SLATE.get();
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        boolean site = SafeAir.safe(x0 + 8, z0 + 8);
        // The seed mixes the noise hash with the chunk coordinates multiplied by two large
        // constants, so neighbouring chunks get unrelated seeds.
        long seed = (long) (RealmNoise.hash(chunk.x, chunk.z, 2297731L) * Long.MAX_VALUE)
                ^ ((long) chunk.x * 341873128712L) ^ ((long) chunk.z * 132897987541L);
        RandomSource r = RandomSource.create(seed);
        int minY = level.getMinBuildHeight() + 1;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (Vein v : VEINS) {
            BlockState ore = v.ore().get().defaultBlockState();
            // In safe-air chunks, ores stay below y = -8.
            int hi = site ? Math.min(v.hi(), -8) : v.hi();
            // The floor is kept one above the build minimum. If that lifts lo to hi or beyond, the
            // kind is skipped, which also keeps nextInt(hi - lo) from getting a non-positive
            // bound. Example with a minimum of -64: diamond gets lo = -63 and hi = -110, so it is
            // skipped.
            int lo = Math.max(v.lo(), minY);
            if (hi <= lo) {
                continue;
            }
            for (int k = 0; k < v.count(); k++) {
                // Starts fall in 1 to 14 on x and z. The walk clamps to 0 to 15, so a vein never
                // leaves the chunk.
                int x = 1 + r.nextInt(14);
                // The start lies in [lo, hi - 1], but the walk may climb to hi itself.
                int y = lo + r.nextInt(hi - lo);
                int z = 1 + r.nextInt(14);
                for (int s = 0; s < v.size(); s++) {
                    m.set(x0 + x, y, z0 + z);
                    if (level.getBlockState(m).is(slate)) {
                        // Flag 2 sends the change to clients; any non-slate cell on the path is
                        // left unchanged.
                        level.setBlock(m, ore, 2);
                    }
                    // Each step moves one block along one of the six axis directions, each with
                    // equal chance.
                    switch (r.nextInt(6)) {
                        case 0 -> x = Math.min(15, x + 1);
                        case 1 -> x = Math.max(0, x - 1);
                        case 2 -> z = Math.min(15, z + 1);
                        case 3 -> z = Math.max(0, z - 1);
                        case 4 -> y = Math.min(hi, y + 1);
                        default -> y = Math.max(lo, y - 1);
                    }
                }
            }
        }
    }
}
