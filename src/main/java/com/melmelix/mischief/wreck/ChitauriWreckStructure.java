package com.melmelix.mischief.wreck;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Where a Chitauri wreck comes down: on dry ground, at the chunk's middle, with a yaw and salt
 * drawn from the chunk so the same world always gets the same wreck. The piece
 * ({@link ChitauriWreckPiece}) builds it.
 */
public class ChitauriWreckStructure extends Structure {
    public static final MapCodec<ChitauriWreckStructure> CODEC = simpleCodec(ChitauriWreckStructure::new);

    public ChitauriWreckStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return WreckRegistry.WRECK.get();
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        ChunkPos chunk = ctx.chunkPos();
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        int y = ctx.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                ctx.heightAccessor(), ctx.randomState());
        // Not in water: the ocean floor must be the surface.
        int floor = ctx.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG,
                ctx.heightAccessor(), ctx.randomState());
        if (floor < y || y <= ctx.chunkGenerator().getSeaLevel()) return Optional.empty();
        // Yaw and salt come from the chunk's position, so regeneration gives the same wreck.
        long h = chunk.toLong() * 0x9E3779B97F4A7C15L;
        float yaw = (float) ((h >>> 40) % 360);
        int salt = (int) (h >>> 16) & 0xFFFF;
        BlockPos at = new BlockPos(x, y, z);
        return Optional.of(new GenerationStub(at, builder -> builder.addPiece(new ChitauriWreckPiece(at, yaw, salt))));
    }
}
