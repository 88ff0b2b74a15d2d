/*
 * A single structure piece per grotto that stores only the floor origin and derives its bounding
 * box from IronCaveBuilder.box. The origin is saved to NBT as ox/oy/oz and read back by the tag
 * constructor. postProcess runs once for each chunk the box overlaps, letting IronCaveBuilder
 * build the part inside that chunk. It uses the chunk box so that only the chunk holding a key
 * position spawns the technician or records the site.
 */
package com.melmelix.ironman.cave;

import com.melmelix.ironman.workshop.CaptiveTechnicianEntity;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** The grotto's structure piece: builds the cave chunk by chunk and places its technician. */
public class IronCavePiece extends StructurePiece {
    private final BlockPos origin;

    /** A generated piece, anchored at the grotto's floor origin. */
    public IronCavePiece(BlockPos origin) {
        // The box computed from the origin decides which chunks later call postProcess for this
        // piece.
        super(Workshop.CAVE_PIECE.get(), 0, IronCaveBuilder.box(origin));
        this.origin = origin.immutable();
    }

    /**
     * The loading constructor reads back the keys written by addAdditionalSaveData. A missing key
     * reads as 0.
     */
    public IronCavePiece(CompoundTag tag) {
        super(Workshop.CAVE_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("ox"), tag.getInt("oy"), tag.getInt("oz"));
    }

    /** The grotto's floor origin. */
    public BlockPos origin() {
        return origin;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("ox", origin.getX());
        tag.putInt("oy", origin.getY());
        tag.putInt("oz", origin.getZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos offset) {
        IronCaveBuilder.build(level, chunk, origin, Heightmap.Types.WORLD_SURFACE_WG);

        BlockPos cell = IronCaveBuilder.technicianCell(origin);
        // A position falls inside only one chunk's box, so the technician is added once even
        // though postProcess runs per chunk.
        if (chunk.isInside(cell)) { // whichever chunk the bars stand in places the prop
            level.addFreshEntity(CaptiveTechnicianEntity.atRest(level.getLevel(), cell, Direction.NORTH));
        }
        if (chunk.isInside(IronCaveBuilder.workbench(origin))) {
            // Keying on the workbench cell records the grotto in ArtifactRegistry from a single
            // chunk rather than from every chunk the cave spans.
            ArtifactRegistry.get(level.getLevel()).placed("iron_cave", Level.OVERWORLD, origin);
        }
    }
}
