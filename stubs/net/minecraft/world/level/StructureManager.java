// Stand-in for the host's StructureManager: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Reads structure starts from the level's chunks. */
public class StructureManager {
    private final Level level;

    public StructureManager(Level level) {
        this.level = level;
    }

    public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure, StructurePlacement placement,
            boolean skipKnownStructures) {
        StructureStart start = level.getChunk(chunk.x, chunk.z).getStartForStructure(structure);
        return start != null && start.isValid() ? StructureCheckResult.START_PRESENT : StructureCheckResult.START_NOT_PRESENT;
    }

    public StructureStart getStartForStructure(SectionPos section, Structure structure, ChunkAccess chunk) {
        return chunk.getStartForStructure(structure);
    }
}
