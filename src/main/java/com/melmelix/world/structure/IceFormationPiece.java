/*
 * Writes the ice cave during world generation, one chunk at a time. postProcess fills the part of
 * IceCave.at() inside the current chunk, pours the foundation, spawns guards at posts in that
 * chunk, and records the placement in ArtifactRegistry from the chunk holding the seal. The centre
 * is saved under cx, cy and cz and read back by the tag constructor, so a reloaded piece produces
 * the same shape.
 */
package com.melmelix.world.structure;

import com.melmelix.registry.ModStructures;
import com.melmelix.world.ArtifactRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/** Builds the ice cave, its foundation and guards, and records where it was placed. */
public class IceFormationPiece extends StructurePiece {
    /**
     * Every cave-local offset is relative to this position.
     */
    private final BlockPos centre;

    public IceFormationPiece(BlockPos centre) {
        // The bounding box comes from IceCave.box, so it matches the region that rebuild()
        // rewrites.
        super(ModStructures.ICE_FORMATION_PIECE.get(), 0, IceCave.box(centre));
        this.centre = centre;
    }

    public IceFormationPiece(CompoundTag tag) {
        super(ModStructures.ICE_FORMATION_PIECE.get(), tag);
        this.centre = new BlockPos(tag.getInt("cx"), tag.getInt("cy"), tag.getInt("cz"));
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        tag.putInt("cx", this.centre.getX());
        tag.putInt("cy", this.centre.getY());
        tag.putInt("cz", this.centre.getZ());
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunk, ChunkPos pos, BlockPos units) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // x and z come straight from the chunk box; y is clamped to where the chunk box and the
        // piece box overlap.
        for (int x = chunk.minX(); x <= chunk.maxX(); x++)
        for (int z = chunk.minZ(); z <= chunk.maxZ(); z++)
        for (int y = Math.max(chunk.minY(), this.boundingBox.minY());
             y <= Math.min(chunk.maxY(), this.boundingBox.maxY()); y++) {
            var s = IceCave.at(x - centre.getX(), y - centre.getY(), z - centre.getZ(), x, z);
            // Null from at() leaves the generated terrain in place.
            if (s != null) level.setBlock(p.set(x, y, z), s, 2);
        }
        // Limited to this chunk's box, like the loop above.
        IceCave.foundation(level, centre, chunk);
        for (int[] g : IceCave.GUARDS) {
            BlockPos at = centre.offset(g[0], g[1], g[2]);
            // A post is handled only by the chunk that contains it, so each group spawns once per
            // generated chunk set.
            if (chunk.isInside(at)) guards(level, at, random);
        }
        BlockPos seal = centre.offset(IceCave.SEAL);
        if (chunk.isInside(seal)) {
            ArtifactRegistry registry = ArtifactRegistry.get(level.getLevel());
            // Done only from the chunk containing the seal, so the placement is recorded once.
            registry.placed("tesseract_cave", Level.OVERWORLD, centre);
        }
    }

    /** Spawns a persistent group of two strays and a zombie at a guard post. */
    public static void guards(ServerLevelAccessor level, BlockPos at, RandomSource random) {
        EntityType<?>[] who = {EntityType.STRAY, EntityType.STRAY, EntityType.ZOMBIE};
        for (int i = 0; i < who.length; i++) {
            Entity e = who[i].create(level.getLevel());
            if (e instanceof Mob mob) {
                // Spreads the three mobs along x at -1.2, 0 and +1.2 from the block centre, each
                // with a random yaw.
                mob.moveTo(at.getX() + 0.5 + (i-1) * 1.2, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360, 0);
                mob.finalizeSpawn(level, level.getCurrentDifficultyAt(at), MobSpawnType.STRUCTURE, null);
                // Keeps the guards from despawning when players are far away.
                mob.setPersistenceRequired();
                level.addFreshEntityWithPassengers(mob);
            }
        }
    }
}
