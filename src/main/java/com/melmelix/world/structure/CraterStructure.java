package com.melmelix.world.structure;

import com.melmelix.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The crater where the hammer fell - generated only at its revealed quest site.
 */
public class CraterStructure extends ArtifactStructure {

    public static final MapCodec<CraterStructure> CODEC = simpleCodec(CraterStructure::new);

    public CraterStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected String artifact() {
        return "mjolnir";
    }

    /** Generates only at the revealed quest site, never by search. */
    @Override
    protected boolean questGated() {
        return true;
    }

    @Override
    protected int minDistance() {
        return 1200;
    }

    /**
     * A valid biome in every direction around the centre, not merely under it.
     *
     * <p>Eight probes of sampled noise biomes; no block placement.
     */
    @Override
    protected boolean siteOk(Structure.GenerationContext context, BlockPos centre) {
        // 38 blocks takes in the ordinary crater's full 9+3.5+5 reach with room to spare, though
        // it is smaller than the outpost box of 44.
        int reach = 38;   // probe distance from the centre

        // Probes the eight compass points of a square ring around the centre, each at sea level,
        // with the centre itself skipped.
        for (int sx = -1; sx <= 1; sx++)
            for (int sz = -1; sz <= 1; sz++) {
                if (sx == 0 && sz == 0) continue;
                if (!validAt(context, centre.getX() + sx * reach, centre.getZ() + sz * reach)) return false;
            }

        return true;
    }

    @Override
    protected net.minecraft.world.level.levelgen.structure.StructurePiece piece(BlockPos centre, GenerationContext context) {
        return new CraterPiece(centre);
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.CRATER.get();
    }
}
