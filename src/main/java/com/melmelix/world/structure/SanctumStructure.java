package com.melmelix.world.structure;

import com.melmelix.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Sanctum of Time. Quest-gated: it only generates once the site has
 * been revealed.
 */
public class SanctumStructure extends ArtifactStructure {

    /**
     * Generation is quest-gated (see questGated), so the site only appears after it has been
     * revealed.
     */
    public static final MapCodec<SanctumStructure> CODEC = simpleCodec(SanctumStructure::new);

    public SanctumStructure(StructureSettings settings) { super(settings); }

    @Override
    protected String artifact() { return "sanctum"; }

    @Override
    protected boolean questGated() { return true; }

    /**
     * Minimum distance 700, as used by ArtifactStructure.
     */
    @Override
    protected int minDistance() { return 700; }

    /**
     * Seats the structure on the lowest of the sampled surfaces, so no sampled column ends up
     * below the base.
     */
    @Override
    protected int baseY(Structure.GenerationContext context, int cx, int cz) {
        // Lowest surface over a coarse set of footprint samples, taken
        // relative to the silo anchor 24 blocks south of the piece origin.
        final int[][] OFFSETS = {
                {0, 0}, {-27, -13}, {27, -13}, {-27, 48}, {27, 48}, {0, 24},
        };
        // With six fixed offsets the loop always runs, so MAX_VALUE is always replaced.
        int min = Integer.MAX_VALUE;
        for (int[] o : OFFSETS) {
            // Offsets are relative to the silo anchor. Subtracting 24 from z turns them into
            // positions relative to the piece origin. For example, {0, 24} samples cz + 0.
            int y = context.chunkGenerator().getFirstOccupiedHeight(
                    cx + o[0], cz + (o[1] - 24), Heightmap.Types.WORLD_SURFACE_WG,
                    context.heightAccessor(), context.randomState());
            min = Math.min(min, y);
        }
        return min;
    }

    @Override
    protected StructurePiece piece(BlockPos anchor, Structure.GenerationContext context) {
        // The piece origin sits 24 blocks north of the anchor. SanctumSite.location adds the 24
        // back to point at the silo.
        return new SanctumPiece(anchor.offset(0, 0, -24));
    }

    @Override
    public StructureType<?> type() { return ModStructures.SANCTUM.get(); }
}
