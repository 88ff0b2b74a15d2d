/*
 * A world-generation structure for the ice cave built on ArtifactStructure hooks: it names the
 * tesseract artifact, is quest-gated, returns 300 from minDistance and produces one
 * IceFormationPiece. settle() tries 25 candidate centres around the start and scores each on how
 * flat and dry the ground in front of the entrance is and how the ground around the centre falls
 * away or rises. Heights are cached per 4-block cell, so overlapping samples are read once.
 */
package com.melmelix.world.structure;

import com.melmelix.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Quest-gated structure that places the Tesseract ice cave as a single {@link IceFormationPiece}. */
public class IceFormationStructure extends ArtifactStructure {

    public static final MapCodec<IceFormationStructure> CODEC = simpleCodec(IceFormationStructure::new);

    public IceFormationStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    @Override
    protected String artifact() {
        return "tesseract";
    }

    @Override
    protected boolean questGated() {
        return true;
    }

    @Override
    protected int minDistance() {
        return 300;
    }

    /**
     * Picks, from a grid of candidates around the start, the centre whose entrance front is
     * flattest and dry and whose surroundings drop away the least.
     */
    @Override
    protected BlockPos settle(Structure.GenerationContext context, BlockPos start) {
        // Shared by all candidates, since their sample points overlap on the 4-block grid.
        Map<Long, int[]> cache = new HashMap<>();
        double best = Double.MAX_VALUE;
        BlockPos chosen = start;
        // Offsets of -48 to 48 in steps of 24 give a 5 × 5 grid of candidates.
        for (int ox = -48; ox <= 48; ox += 24)
        for (int oz = -48; oz <= 48; oz += 24) {
            int cx = start.getX() + ox, cz = start.getZ() + oz;
            int base = Integer.MAX_VALUE;
            List<int[]> front = new ArrayList<>();
            // 5 × 3 = 15 samples at x 34..50 and z 0..8, the ground in front of the entrance cut;
            // base is the lowest surface among them.
            for (int fx = 34; fx <= 50; fx += 4)
            for (int fz = 0; fz <= 8; fz += 4) {
                int[] h = ground(context, cache, cx + fx, cz + fz);
                front.add(h);
                base = Math.min(base, h[0]);
            }
            double score = 0;
            for (int[] h : front) {
                // For example, surfaces of 64, 65 and 67 with base 64 add 0 + 1 + 3.
                score += h[0] - base;
                if (h[1] < h[0]) score += 8;   // entrance sits in open water
            }
            // Penalize ground falling away around the centre, and lightly, ground rising above it.
            for (int i = 0; i < 18; i++) {
                // 12 points 30° apart at radius 24, then 6 points 60° apart at radius 12.
                double a = i * Math.PI * 2 / (i < 12 ? 12 : 6);
                int r = i < 12 ? 24 : 12;
                int[] h = ground(context, cache,
                        cx + (int) Math.round(Math.cos(a) * r),
                        cz + (int) Math.round(Math.sin(a) * r));
                // Uses the ocean-floor height. With base 64, a floor at 58 adds (64 - 2 - 58) ×
                // 1.5 = 6; a rise to 70 adds 0.6.
                score += Math.max(0, base - 2 - h[1]) * 1.5
                        + Math.max(0, h[1] - base) * 0.1;
            }
            // A slight preference for lower ground, 0.05 per block of base height.
            score += base * 0.05;
            if (score < best) {
                best = score;
                // Cave-local y 0 is the entrance floor level, one above the lowest front surface.
                // Strict < keeps the earlier candidate on a tie.
                chosen = new BlockPos(cx, base + 1, cz);
            }
        }
        return chosen;
    }

    /** Surface and ocean-floor heights, sampled on a 4-block grid and cached. */
    private static int[] ground(Structure.GenerationContext context, Map<Long, int[]> cache, int x, int z) {
        // floorDiv snaps negative values down as well, so x = -1 maps to -4.
        int gx = Math.floorDiv(x, 4) * 4, gz = Math.floorDiv(z, 4) * 4;
        // gx fills the high 32 bits, and the mask keeps a negative gz from spreading sign bits
        // into them.
        return cache.computeIfAbsent((long) gx << 32 ^ (gz & 0xffffffffL),
                k -> new int[]{context.chunkGenerator().getFirstOccupiedHeight(gx, gz,
                        Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()),
                        context.chunkGenerator().getFirstOccupiedHeight(gx, gz,
                        Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState())});
    }

    @Override
    protected StructurePiece piece(BlockPos centre, Structure.GenerationContext context) {
        // The piece depends only on the chosen centre, not on the context.
        return new IceFormationPiece(centre);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.ICE_FORMATION.get();
    }
}
