package com.melmelix.world.structure;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Shared placement for the four exclusive artifact structures.
 *
 * <p>Each generates at most once, away from the world origin, in a biome its artifact allows, and at
 * least {@link #GAP} blocks from any other artifact's claimed or revealed site.  Quest-gated ones
 * generate only at their revealed quest site instead of by search.
 */
public abstract class ArtifactStructure extends Structure {

    protected ArtifactStructure(Structure.StructureSettings settings) {
        super(settings);
    }

    // ---- what varies between the four -----------------------------------------------------

    /** {@link com.melmelix.world.ArtifactRegistry} key: "mjolnir", "tesseract", "sanctum", "tonsberg". */
    protected abstract String artifact();

    /** Closest to the world origin, in blocks, that it may generate. */
    protected abstract int minDistance();

    /**
     * The surface Y this would sit at - the one used to pick the biome.  By default the first occupied
     * block on the worldgen surface heightmap.
     */
    protected int baseY(Structure.GenerationContext context, int x, int z) {
        return context.chunkGenerator().getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
                context.heightAccessor(), context.randomState());
    }

    /**
     * Nudge the surface point so the whole footprint fits.  Default is no adjustment.
     */
    protected BlockPos settle(Structure.GenerationContext context, BlockPos centre) {
        return centre;
    }

    /** The piece standing at {@code centre}. */
    protected abstract net.minecraft.world.level.levelgen.structure.StructurePiece piece(BlockPos centre, Structure.GenerationContext context);

    // ---- the exclusivity rule -------------------------------------------------------------

    private static final String[] ARTIFACTS = {"mjolnir", "tesseract", "sanctum", "tonsberg"};

    /** Minimum distance in blocks between any two artifact sites. */
    public static final int GAP = 5_000;

    /**
     * True when another artifact's claimed chunk, or failing that its revealed quest site, lies
     * within GAP blocks of this chunk; its own artifact is skipped, and artifacts with neither are
     * ignored.
     */
    private boolean tooClose(ChunkPos chunk) {
        for (String other : ARTIFACTS) {
            if (other.equals(artifact())) continue;

            // Measure from the claimed chunk, or from the revealed quest site if nothing is claimed yet.
            ChunkPos at = com.melmelix.world.ArtifactRegistry.claimedChunk(other);
            if (at == null) at = QuestSites.siteChunk(other);
            if (at == null) continue;

            // Chunk offsets times 16 give block distance; the long arithmetic keeps the squares
            // from overflowing, since GAP squared alone is 25,000,000 and far offsets would pass
            // int range.
            long dx = (long) (at.x - chunk.x) * 16, dz = (long) (at.z - chunk.z) * 16;
            // Compared squared to avoid a square root: chunks 300 apart are 4,800 blocks, which is
            // too close; 313 apart are 5,008, which is far enough.
            if (dx * dx + dz * dz < (long) GAP * GAP) return true;
        }
        return false;
    }

    // ---- placement ------------------------------------------------------------------------

    /**
     * Whether this structure generates only at its revealed quest site rather than by search.
     */
    protected boolean questGated() { return false; }

    /**
     * The centre this chunk's site would have, or {@code null} if the chunk is too near the origin, the
     * biome is invalid at sea level, at the surface or at the settled centre, or {@link #siteOk} rejects it.
     */
    public BlockPos siteFor(Structure.GenerationContext context) {
        // Runs three biome checks in turn: at sea level, at the surface Y and at the settled
        // centre, because settle may move the point into another biome.
        ChunkPos chunk = context.chunkPos();
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();

        long min = minDistance();
        // Squared radial test in long; with a min of 1200 any chunk centre inside 1,440,000
        // squared blocks of the origin is rejected.
        if ((long) x * x + (long) z * z < min * min) return null;

        if (!validAt(context, x, z)) return null;

        int y = baseY(context, x, z);
        if (!context.validBiome().test(context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                context.randomState().sampler()))) return null;

        BlockPos centre = settle(context, new BlockPos(x, y, z));
        if (!context.validBiome().test(context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(centre.getX()), QuartPos.fromBlock(centre.getY()),
                QuartPos.fromBlock(centre.getZ()), context.randomState().sampler()))) return null;

        return siteOk(context, centre) ? centre : null;
    }

    /**
     * What to require of the land beyond the centre column.  Default accepts any site.
     */
    protected boolean siteOk(Structure.GenerationContext context, BlockPos centre) { return true; }

    /** Whether the biome at {@code (x, z)}, sampled at sea level, is valid for this structure. */
    protected static boolean validAt(Structure.GenerationContext context, int x, int z) {
        int surfaceY = context.chunkGenerator().getSeaLevel();
        return context.validBiome().test(context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(surfaceY), QuartPos.fromBlock(z),
                context.randomState().sampler()));
    }

    /**
     * The biomes it may stand in, as {@link com.melmelix.world.WorldCompat} decides for this artifact.
     */
    protected java.util.function.Predicate<net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> siteBiomes(
            Structure.GenerationContext context) {
        return com.melmelix.world.WorldCompat.siteBiomes(artifact(), context.biomeSource());
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();

        // No artifacts on flat worlds.
        if (com.melmelix.world.WorldCompat.flat(context.chunkGenerator())) return Optional.empty();

        // Quest-gated artifacts skip the radial, biome and GAP checks entirely, since the revealed
        // site was already chosen.
        if (questGated()) {
            if ("mjolnir".equals(artifact()) && com.melmelix.quest.StoryMode.offForWorldgen()) return Optional.empty();

            // Generate only in the revealed site's own chunk; never fall back to a search.
            QuestSites.Site site = QuestSites.site(artifact());
            // The chunk is compared through its packed long form, so only the one chunk whose
            // toLong matches the site's generates.
            if (site == null || !site.revealed || site.chunk != chunk.toLong()) return Optional.empty();

            // The claim's result is ignored here, unlike the search path, so a revealed site
            // generates even if the claim is refused.
            com.melmelix.world.ArtifactRegistry.claim(artifact(), chunk);

            // Use the site's stored centre if it has one, otherwise settle from the chunk centre.
            BlockPos centre = site.centre;
            if (centre == null) {
                int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
                centre = settle(context, new BlockPos(x, baseY(context, x, z), z));
            }
            // A final copy of centre so the lambda can capture it.
            BlockPos at = centre;
            return Optional.of(new GenerationStub(at, builder -> addPieces(builder, at, context)));
        }

        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();

        // Cheap radial test first - rejects most of the world before any biome sampling.
        long min = minDistance();
        if ((long) x * x + (long) z * z < min * min) return Optional.empty();

        // One biome sample, at the Y the piece will sit at - not sea level.
        int y = baseY(context, x, z);
        net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = context.biomeSource()
                .getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z),
                        context.randomState().sampler());

        // Tested against siteBiomes, not the structure's validBiome set that siteFor uses, so the
        // two paths may accept different biomes.
        if (!siteBiomes(context).test(biome)) return Optional.empty();
        // The GAP check comes after the biome test and before the claim, so a chunk that is too
        // close never claims.
        if (tooClose(chunk)) return Optional.empty();
        // Settle before claiming; the settled centre must also pass the structure's validBiome set,
        // which the base class applies to the stub.
        BlockPos centre = settle(context, new BlockPos(x, y, z));
        if (!context.validBiome().test(context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(centre.getX()), QuartPos.fromBlock(centre.getY()),
                QuartPos.fromBlock(centre.getZ()), context.randomState().sampler()))) return Optional.empty();
        // The claim comes last because it is the step with a side effect; a refused claim means
        // this artifact already has its site.
        if (!com.melmelix.world.ArtifactRegistry.claim(artifact(), chunk)) return Optional.empty();

        return Optional.of(new GenerationStub(centre, builder -> addPieces(builder, centre, context)));
    }

    protected void addPieces(net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder builder,
                             BlockPos centre, Structure.GenerationContext context) {
        builder.addPiece(piece(centre, context));
    }
}
