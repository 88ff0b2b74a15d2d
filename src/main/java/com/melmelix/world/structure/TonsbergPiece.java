/*
 * Builds one part of the Tonsberg cluster inside whichever chunk is being generated. The part
 * index and origin are stored in the piece's save tag and read back from it. Its bounding box
 * comes from the layout part placed at the origin. Each postProcess call writes only the blocks
 * that fall in the current chunk. It spawns only the villagers whose cell lies in that chunk, and
 * part 1 also places the artifact anchor and the Old Man there.
 */
package com.melmelix.world.structure;

import com.melmelix.registry.ModStructures;
import com.melmelix.tonsberg.OldManEntity;
import com.melmelix.tonsberg.TonsbergBlocks;
import com.melmelix.tonsberg.TonsbergLayout;
import com.melmelix.tonsberg.TonsbergVillage;
import com.melmelix.tonsberg.VillagerFolkEntity;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.phys.Vec3;

/**
 * One building of the Tonsberg cluster, laid out by {@link TonsbergLayout}.
 *
 * Part 1 also records the artifact anchor and spawns the Old Man, each
 * only in the chunk that contains its position.
 */
public class TonsbergPiece extends StructurePiece {

    private final int part;
    private final BlockPos origin;

    public TonsbergPiece(int part, BlockPos origin) {
        super(ModStructures.TONSBERG_PIECE.get(), 0, TonsbergBlocks.box(
                TonsbergLayout.PARTS[part], origin));
        this.part = part;
        this.origin = origin;
    }

    public TonsbergPiece(CompoundTag tag) {
        super(ModStructures.TONSBERG_PIECE.get(), tag);
        // Clamps a stored part index into the valid range of PARTS, so a negative value reads as 0
        // and one past the end reads as the last part.
        this.part = Math.max(0, Math.min(TonsbergLayout.PARTS.length - 1, tag.getInt("part")));
        this.origin = new BlockPos(tag.getInt("ox"), tag.getInt("oy"), tag.getInt("oz"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        // These keys must match the ones the tag constructor reads back.
        tag.putInt("part", part);
        tag.putInt("ox", origin.getX());
        tag.putInt("oy", origin.getY());
        tag.putInt("oz", origin.getZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos chunkPos, BlockPos pivot) {
        TonsbergLayout.Part p = TonsbergLayout.PARTS[part];
        TonsbergBlocks.build(level, p, origin, chunk, 2);
        // Each FOLK row gives the part it belongs to, two local cell coordinates placed at height
        // 1, and a value passed to VillagerFolkEntity.create. Rows for other parts are skipped.
        for (int[] f : TonsbergLayout.FOLK) {
            if (f[0] != part) continue;
            BlockPos cell = TonsbergBlocks.world(p, origin, f[1], 1, f[2]);
            // Spawning only when the cell is inside this chunk's box keeps the other chunks this
            // piece covers from spawning the same villager again.
            if (chunk.isInside(cell)) {
                level.addFreshEntity(VillagerFolkEntity.create(level.getLevel(), f[3],
                        Vec3.atBottomCenterOf(cell), TonsbergBlocks.yaw(1, p.rot())));
            }
        }
        if (part == 1) {
            // The artifact anchor sits at this part's origin.
            if (chunk.isInside(origin)) {
                ArtifactRegistry.get(level.getLevel())
                        .placed("tonsberg", Level.OVERWORLD, origin);
            }
            BlockPos man = TonsbergVillage.oldManCell(origin);
            // As with the anchor, the inside check ties the spawn to the single chunk that holds
            // the Old Man's cell.
            if (chunk.isInside(man)) {
                level.addFreshEntity(OldManEntity.atRest(
                        level.getLevel(), origin));
            }
        }
    }
}
