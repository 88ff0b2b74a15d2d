/*
 * Builds the sanctum around a fixed origin block, one chunk slice at a time. postProcess runs once
 * for each chunk the piece covers, with chunkBox limited to that chunk, and SanctumLayout.build
 * draws only the part inside it. The registry entry, the arena entity and the sorcerer are each
 * tied to a single point, so only the chunk whose box holds that point records or spawns them. The
 * origin is saved as three integer tags and read back by the tag constructor.
 */
package com.melmelix.world.structure;

import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModStructures;
import com.melmelix.sanctum.SanctumArena;
import com.melmelix.sanctum.SanctumLayout;
import com.melmelix.sanctum.SorcererEntity;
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

public class SanctumPiece extends StructurePiece {

    private final BlockPos origin;

    public SanctumPiece(BlockPos origin) {
        // The bounding box comes from SanctumLayout.box for this origin, at generation depth 0.
        super(ModStructures.SANCTUM_PIECE.get(), 0, SanctumLayout.box(origin));
        this.origin = origin;
    }

    /**
     * Restores a saved piece; the keys read here must match those written in
     * addAdditionalSaveData.
     */
    public SanctumPiece(CompoundTag tag) {
        super(ModStructures.SANCTUM_PIECE.get(), tag);
        this.origin = new BlockPos(tag.getInt("ox"), tag.getInt("oy"), tag.getInt("oz"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("ox", origin.getX()); tag.putInt("oy", origin.getY()); tag.putInt("oz", origin.getZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        SanctumLayout.build(level, origin, chunkBox);
        BlockPos arenaAt = origin.offset(SanctumLayout.ARENA);
        // Only the chunk holding the arena point records the sanctum's placement and spawns the
        // arena, so neither is duplicated across the other chunks.
        if (chunkBox.isInside(arenaAt)) {
            ArtifactRegistry.get(level.getLevel()).placed(QuestSites.SANCTUM, Level.OVERWORLD, origin);
            SanctumArena arena = new SanctumArena(ModEntities.SANCTUM_ARENA.get(), level.getLevel());
            Vec3 arenaCentre = Vec3.atBottomCenterOf(arenaAt);
            arena.setOrigin(origin);
            arena.moveTo(arenaCentre.x, arenaCentre.y, arenaCentre.z, 0f, 0f);
            level.addFreshEntity(arena);
        }
        // The sorcerer waits at home unless a boss test holds the sanctum.
        BlockPos home = origin.offset(SanctumLayout.HOME);
        // The same single-chunk check keeps the sorcerer from spawning more than once per build.
        if (chunkBox.isInside(home) && !com.melmelix.bossfight.BossTest.held(QuestSites.SANCTUM)) {
            level.addFreshEntity(SorcererEntity.atHome(
                level.getLevel(), Vec3.atBottomCenterOf(home)));
        }
    }

}
