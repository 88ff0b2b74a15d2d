package com.melmelix.westview;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The Mind gate's single piece: {@link MindGateLayout} builds it around the saved base, one
 * chunk slice at a time.
 */
public class MindGatePiece extends StructurePiece {

    private final BlockPos base;

    public MindGatePiece(BlockPos base) {
        super(MindGateRegistry.PIECE, 0, MindGateLayout.box(base));
        this.base = base;
    }

    public MindGatePiece(CompoundTag tag) {
        super(MindGateRegistry.PIECE, tag);
        // Read back from the keys addAdditionalSaveData writes.
        this.base = new BlockPos(tag.getInt("bx"), tag.getInt("by"), tag.getInt("bz"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("bx", base.getX()); tag.putInt("by", base.getY()); tag.putInt("bz", base.getZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // Called once per chunk the piece overlaps; build fills only the blocks inside chunkBox.
        MindGateLayout.build(level, base, chunkBox);
    }
}
