// Stand-in for the host's StructureStart: only the members this mod calls.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, new ChunkPos(0, 0), 0, List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final int references;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieces = List.copyOf(pieces);
    }

    public boolean isValid() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    public Structure getStructure() {
        return structure;
    }

    public ChunkPos getChunkPos() {
        return chunkPos;
    }

    public BoundingBox getBoundingBox() {
        // The host throws here when there are no pieces; this stub gives a one-block box at the
        // origin.
        if (pieces.isEmpty()) {
            return new BoundingBox(0, 0, 0, 0, 0, 0);
        }
        BoundingBox b = pieces.get(0).getBoundingBox();
        int x1 = b.minX(), y1 = b.minY(), z1 = b.minZ(), x2 = b.maxX(), y2 = b.maxY(), z2 = b.maxZ();
        for (StructurePiece p : pieces) {
            BoundingBox o = p.getBoundingBox();
            x1 = Math.min(x1, o.minX());
            y1 = Math.min(y1, o.minY());
            z1 = Math.min(z1, o.minZ());
            x2 = Math.max(x2, o.maxX());
            y2 = Math.max(y2, o.maxY());
            z2 = Math.max(z2, o.maxZ());
        }
        return new BoundingBox(x1, y1, z1, x2, y2, z2);
    }

    /** Each piece that reaches into the box builds its part there. */
    public void placeInChunk(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunk) {
        if (pieces.isEmpty()) {
            return;
        }
        BoundingBox first = pieces.get(0).getBoundingBox();
        BlockPos pivot = first.getCenter();
        BlockPos anchor = new BlockPos(pivot.getX(), first.minY(), pivot.getZ());
        // After the pieces the host also calls the structure's afterPlace; this stub does not.
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(box)) {
                piece.postProcess(level, structures, generator, random, box, chunk, anchor);
            }
        }
    }
}
