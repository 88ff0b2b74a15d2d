package com.melmelix.westview;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Mind gate's one job: decide whether this generation chunk stands on the site the
 * {@link MindGateSite} set aside. The answer is no everywhere else and before the site is
 * revealed — the gate generates once or not at all, and only at that spot.
 */
public class MindGateStructure extends Structure {

    public static final MapCodec<MindGateStructure> CODEC = simpleCodec(MindGateStructure::new);

    public MindGateStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        MindGateSite.Site site = MindGateSite.site();
        // Only the revealed site's own chunk generates the gate; before the site is known, or
        // elsewhere, nothing generates.
        if (site == null || !site.revealed || site.chunk != context.chunkPos().toLong()) return Optional.empty();
        BlockPos base = site.base;
        // The piece is placed at the saved base, not at a point taken from the context.
        return Optional.of(new GenerationStub(base, builder -> builder.addPiece(new MindGatePiece(base))));
    }

    @Override
    public StructureType<?> type() {
        return MindGateRegistry.STRUCTURE;
    }
}
