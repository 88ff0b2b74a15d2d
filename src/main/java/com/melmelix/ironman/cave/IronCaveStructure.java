package com.melmelix.ironman.cave;

import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quest.StoryMode;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.QuestSites;
import com.mojang.serialization.MapCodec;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Iron Cave generation rules. Grottoes keep their distance from spawn and
 * from every other story site, are claimed against the same table those sites
 * read, and are always dry.
 */
public class IronCaveStructure extends Structure {
    public static final MapCodec<IronCaveStructure> CODEC = simpleCodec(IronCaveStructure::new);

    /** Hard floor, in blocks, from spawn. */
    public static final int MIN_DISTANCE = 300;

    /** Hard floor, in blocks, from every other story site. */
    public static final int GAP = 600;

    private static final String[] OTHERS = {
            "mjolnir", "tesseract", "sanctum", "tonsberg",
    };

    public IronCaveStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    public StructureType<?> type() {
        return Workshop.CAVE_TYPE.get();
    }

    /** Generated surface height at one column. */
    private static int height(GenerationContext ctx, int x, int z) {
        return ctx.chunkGenerator().getFirstOccupiedHeight(x, z,
                Heightmap.Types.WORLD_SURFACE_WG, ctx.heightAccessor(), ctx.randomState());
    }

    /** Is the generated biome at this spot on the whitelist? */
    private static boolean biomeAt(GenerationContext ctx, Predicate<Holder<Biome>> biomes, int x, int y, int z) {
        return biomes.test(ctx.biomeSource().getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y),
                QuartPos.fromBlock(z), ctx.randomState().sampler()));
    }

    /** Is this cell within the gap of any other site, claimed or recorded? */
    private static boolean tooClose(ChunkPos chunk) {
        // A claim made in this session comes first; a recorded site is the fallback, and an
        // unknown site places no limit.
        for (String other : OTHERS) {
            ChunkPos at = ArtifactRegistry.claimedChunk(other);
            if (at == null) at = QuestSites.siteChunk(other);
            if (at == null) continue;
            // Both sides use chunk distance times 16, widened to long so squaring cannot overflow;
            // a 30-chunk offset is 480 blocks, which is under 600 and too close.
            long dx = (long) (at.x - chunk.x) * 16, dz = (long) (at.z - chunk.z) * 16;
            if (dx * dx + dz * dz < (long) GAP * GAP) return true;
        }
        return false;
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext ctx) {
        // No sites in flat worlds.
        if (WorldCompat.flat(ctx.chunkGenerator())) return Optional.empty();
        // Story mode off adds no story sites.
        if (StoryMode.offForWorldgen()) return Optional.empty();

        ChunkPos chunk = ctx.chunkPos();
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        // The check uses squared distance, so a chunk whose middle sits at (200, 200) is about 283
        // blocks from spawn and is turned down.
        if ((long) x * x + (long) z * z < (long) MIN_DISTANCE * MIN_DISTANCE) return Optional.empty();
        if (tooClose(chunk)) return Optional.empty();

        Predicate<Holder<Biome>> biomes = WorldCompat.siteBiomes("iron_cave", ctx.biomeSource());

        // Dry only.
        int sea = ctx.chunkGenerator().getSeaLevel();
        if (!biomeAt(ctx, biomes, x, sea, z)) return Optional.empty();

        int y = settleY(ctx, x, z);
        // A surface at or below sea level counts as wet, even when the biome is on the list.
        if (y <= sea) return Optional.empty();

        // The whole mouth must stand in whitelisted biomes.
        if (!biomeAt(ctx, biomes, x, y, z + 10) || !biomeAt(ctx, biomes, x, y, z - 22)
                || !biomeAt(ctx, biomes, x - 16, y, z) || !biomeAt(ctx, biomes, x + 16, y, z)) {
            return Optional.empty();
        }

        // The mouth's floor must not sit under water.
        int floor = ctx.chunkGenerator().getFirstOccupiedHeight(x, z + 10, Heightmap.Types.OCEAN_FLOOR_WG,
                ctx.heightAccessor(), ctx.randomState());
        // Where the ocean-floor height is lower than the world surface, water is standing over the
        // ground at the mouth.
        if (floor < height(ctx, x, z + 10)) return Optional.empty();

        // The base class drops a stub whose position fails the structure's own biome set, so that
        // is tested before the claim too.
        if (!biomeAt(ctx, ctx.validBiome(), x, y, z)) return Optional.empty();

        // The claim is made last so a failed earlier check never reserves the chunk; a false
        // result means the claim was refused and the chunk is skipped.
        if (!ArtifactRegistry.claim("iron_cave", chunk)) return Optional.empty();

        BlockPos at = new BlockPos(x, y, z);
        return Optional.of(new GenerationStub(at, builder -> builder.addPiece(new IronCavePiece(at))));
    }

    /** One Y for the whole build: the median surface height over nine sample columns. */
    private static int settleY(GenerationContext ctx, int x, int z) {
        // Taking the median of nine columns stops a single spike or pit from moving the floor;
        // with heights 60..68, index 4 of the sorted list gives 64.
        int[][] at = {{-12, 2}, {12, 2}, {-12, 16}, {12, 16}, {0, 9}, {0, 0}, {-6, 12}, {6, 12}, {0, 18}};
        int[] h = new int[at.length];
        for (int i = 0; i < at.length; i++) h[i] = height(ctx, x + at[i][0], z + at[i][1]);
        Arrays.sort(h);
        return h[h.length / 2];
    }
}
