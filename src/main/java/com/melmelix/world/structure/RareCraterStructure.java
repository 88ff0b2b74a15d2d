/*
 * Decides whether a rare crater may stand in a given chunk. findGenerationPoint centres the
 * candidate on the chunk's middle block and rejects it for superflat generators, when story mode
 * is not off, near the origin or Wakanda, in a biome the context does not accept, on low ground,
 * or on uneven ground. Otherwise it returns a stub holding one crater piece at the surface block.
 */
package com.melmelix.world.structure;

import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModStructures;
import com.melmelix.world.WorldCompat;
import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** A shallow random crater somewhere in the wilds. */
public class RareCraterStructure extends Structure {

    public static final MapCodec<RareCraterStructure> CODEC = simpleCodec(RareCraterStructure::new);
    /** Minimum distance in blocks from the world origin. */
    public static final int MIN_DISTANCE = 600;
    /**
     * LEVEL is the largest spread allowed between the lowest and highest sampled surface heights;
     * PROBE is how many blocks from the centre the four extra samples lie.
     */
    private static final int LEVEL = 7, PROBE = 13;

    public RareCraterStructure(StructureSettings settings) { super(settings); }

    @Override public StructureType<?> type() { return ModStructures.CRATER_RARE.get(); }

    /**
     * Reads the worldgen surface heightmap from the generator itself, so it works before the chunk
     * exists.
     */
    private static int height(GenerationContext context, int x, int z) {
        return context.chunkGenerator().getFirstOccupiedHeight(
            x, z, Heightmap.Types.WORLD_SURFACE_WG,
            context.heightAccessor(), context.randomState());
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        if (WorldCompat.flat(context.chunkGenerator())
            || !StoryMode.offForWorldgen()) return Optional.empty();    // only when story mode is off
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        // never close to the world origin
        if ((long) x * x + (long) z * z < (long) MIN_DISTANCE * MIN_DISTANCE) return Optional.empty();
        // keep clear of Wakanda
        if (com.melmelix.world.wakanda.WakandaPlace.excludes(x, z, 96)) return Optional.empty();
        int sea = context.chunkGenerator().getSeaLevel();
        // The biome is checked at sea level before the heightmap is queried, and again at the real
        // surface height further down, since the biome can differ with height.
        if (!context.validBiome().test(context.biomeSource().getNoiseBiome(
            net.minecraft.core.QuartPos.fromBlock(x), net.minecraft.core.QuartPos.fromBlock(sea), net.minecraft.core.QuartPos.fromBlock(z),
            context.randomState().sampler()))) return Optional.empty();
        int y = height(context, x, z);
        // With a sea level of 63, a surface at 64 is rejected and one at 65 passes.
        if (y <= sea + 1) return Optional.empty();          // no ponds
        int lo = y, hi = y;
        // Samples four points PROBE blocks out along each axis; lo and hi start at the centre
        // height, so the range covers all five samples.
        for (int[] d : new int[][]{{PROBE, 0}, {-PROBE, 0}, {0, PROBE}, {0, -PROBE}}) {
            int h = height(context, x + d[0], z + d[1]);
            lo = Math.min(lo, h); hi = Math.max(hi, h);
        }
        // For example, heights 70, 72, 76, 77 and 69 give a spread of 8, which is above 7, so the
        // chunk is rejected; any sample at or below sea level also rejects it.
        if (hi - lo > LEVEL || lo <= sea) return Optional.empty();   // only on fairly level land above the sea
        if (!context.validBiome().test(context.biomeSource().getNoiseBiome(
            net.minecraft.core.QuartPos.fromBlock(x), net.minecraft.core.QuartPos.fromBlock(y), net.minecraft.core.QuartPos.fromBlock(z),
            context.randomState().sampler()))) return Optional.empty();
        BlockPos centre = new BlockPos(x, y, z);
        return Optional.of(new GenerationStub(centre, b -> b.addPiece(CraterPiece.rare(centre))));
    }
}
