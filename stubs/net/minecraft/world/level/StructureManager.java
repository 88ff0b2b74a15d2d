// Stand-in for the host's StructureManager: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Reads structure starts and references from the level's chunks (making their starts where not yet made). */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure, StructurePlacement placement,
            boolean skipKnownStructures) {
        StructureStart start = level.getChunk(chunk.x, chunk.z, ChunkStatus.STRUCTURE_STARTS).getStartForStructure(structure);
        return start != null && start.isValid() ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }

    /** The first start referenced by the chunk at the position whose piece box holds it and whose structure passes the test. */
    public StructureStart getStructureWithPieceAt(BlockPos pos, java.util.function.Predicate<Holder<Structure>> test) {
        ChunkAccess chunk = level.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.NOISE);
        for (java.util.Map.Entry<Structure, java.util.Set<Long>> e : chunk.getAllReferences().entrySet()) {
            for (long from : e.getValue()) {
                StructureStart start = level.getChunk(ChunkPos.getX(from), ChunkPos.getZ(from), ChunkStatus.STRUCTURE_STARTS)
                        .getStartForStructure(e.getKey());
                if (start != null && start.isValid() && start.getBoundingBox().isInside(pos)
                        && test.test(BuiltInRegistries.registry(Registries.STRUCTURE).wrapAsHolder(start.getStructure()))) {
                    return start;
                }
            }
        }
        return StructureStart.INVALID_START;
    }

    public StructureStart getStartForStructure(SectionPos section, Structure structure, ChunkAccess chunk) {
        return chunk.getStartForStructure(structure);
    }
}
