package com.melmelix.world.structure;

import com.melmelix.pointbreak.RareCraters;
import com.melmelix.registry.ModStructures;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * The impact crater Mjolnir lies in.
 *
 * <p>Two variants: the rare crater, whose hammer {@link RareCraters} places, and the ordinary one, which
 * also builds a shield outpost.  A dish at the centre, a broken rim, and a debris apron around it.
 */
public class CraterPiece extends StructurePiece {

    // Radius 9 to the rim, bowl 6 deep - shallow enough to be a dish rather than a well.
    static final int R = 9, DEPTH = 6, APRON = 5;

    // The rare crater's measurements: a wider rim and apron, the same depth.
    static final int RARE_R = 11, RARE_DEPTH = 6, RARE_APRON = 6;

    // Horizontal half-size of the bounding box, rare and ordinary.
    private static final int RARE_REACH = 19, REACH = 44;

    private final BlockPos centre;

    /** Whether a shield outpost is built into the crater; set for every non-rare crater. */
    private final boolean outpost;

    /** A rare crater, whose hammer is placed by {@code RareCraters}. */
    private final boolean rare;

    /** Radius to the rim. */
    private final int r;

    /** Depth below the rim to the floor. */
    private final int depth;

    /** Blocks of debris to scatter past the rim. */
    private final int apron;

    public CraterPiece(BlockPos centre) { this(centre, false); }

    private CraterPiece(BlockPos centre, boolean rare) {
        // The rare box spans 38 blocks across, enough for an 11 radius plus 6 apron; the ordinary
        // box spans 88 so the outpost fits around the crater.
        super(ModStructures.CRATER_PIECE.get(), 0, rare
                ? new BoundingBox(centre.getX() - RARE_REACH, centre.getY() - RARE_DEPTH - 14,
                                  centre.getZ() - RARE_REACH, centre.getX() + RARE_REACH,
                                  centre.getY() + 24, centre.getZ() + RARE_REACH)
                // Sized for the crater and the outpost built around it.
                : new BoundingBox(centre.getX() - REACH, centre.getY() - 18 - 8,
                                  centre.getZ() - REACH, centre.getX() + REACH, centre.getY() + 40,
                                  centre.getZ() + REACH));
        this.centre = centre;
        this.rare = rare;
        this.outpost = !rare;
        this.r = rare ? RARE_R : R;
        // The ordinary values come from R: a depth of 9-3=6 and an apron of 9-4=5, the same as
        // DEPTH and APRON.
        this.depth = rare ? RARE_DEPTH : R - 3;
        this.apron = rare ? RARE_APRON : R - 4;
    }

    /** A rare crater. */
    public static CraterPiece rare(BlockPos centre) { return new CraterPiece(centre, true); }

    public CraterPiece(CompoundTag tag) {
        super(ModStructures.CRATER_PIECE.get(), tag);
        this.centre = new BlockPos(tag.getInt("cx"), tag.getInt("cy"), tag.getInt("cz"));
        this.outpost = tag.getBoolean("outpost");
        this.rare = tag.getBoolean("rare");
        // A piece saved with neither flag keeps the older, larger crater measurements.
        this.r = rare ? RARE_R : outpost ? R : 15;
        this.depth = rare ? RARE_DEPTH : outpost ? R - 3 : 7;
        this.apron = rare ? RARE_APRON : outpost ? R - 4 : 8;
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("cx", centre.getX());
        tag.putInt("cy", centre.getY());
        tag.putInt("cz", centre.getZ());
        tag.putBoolean("outpost", outpost);
        tag.putBoolean("rare", rare);
    }

    /**
     * Cheap deterministic noise in {@code [0,1]} - no RNG dependency, so the site reads the same every
     * time it is generated.
     */
    static float noise(int x, int z, int salt) {
        // The odd multipliers spread x, z and salt over all bits, so different salts give
        // unrelated fields at the same column.
        long h = (x * 3129871L) ^ (z * 116129781L) ^ (salt * -7046029254386353131L);
        h = h * h * 42317861L + h * 11L;
        // Takes 16 bits from the middle of the hash and scales them to 0..1 inclusive, since
        // 65535/65535 is 1.
        return ((h >> 16) & 0xFFFF) / 65535.0f;
    }

    /**
     * The radial distance of {@code (x,z)} from the site, in a world where the rim is not a circle.
     *
     * <p>Wobbled and azimuth-skewed on purpose: the crater runs to a slightly different radius in
     * different directions.
     */
    private static double radial(int x, int z, int dx, int dz) {
        double ang = Math.atan2(dz, dx);
        // The wobble stays within about 0.85 to 1.15, so the rim moves by roughly 15% with
        // direction; at r 9 that is about 7.8 to 10.6 blocks.
        double wobble = 1.0 + 0.12 * Math.sin(ang * 5.0 + 1.3) + 0.06 * (noise(x, z, 9) - 0.5);
        return Math.sqrt(dx * dx + dz * dz) / wobble;
    }

    /**
     * Bowl floor height at radial distance {@code d}: a parabola, flat across the middle and rising
     * steeply at the wall, dipping a block at the centre.
     *
     * <p>{@code cy} is the bowl's own reference height.
     */
    private static int floor(double d, int r, int depth, int cy) {
        double t = d / r;
        // With depth 6: at d 0 the bowl is 6 deep, at d 4.5 (t 0.5) it is 4.5, which rounds to 5,
        // and at the rim it is 0.
        int bowl = (int) Math.round(depth * (1.0 - t * t));
        return cy - bowl - (d < 2.5 ? 1 : 0);
    }

    /**
     * Where the ordinary crater's floor sits at a horizontal offset from the standing centre, for
     * whatever must rest on it.
     */
    static int floorAt(BlockPos standingCentre, int dx, int dz, int cy) {
        double d = radial(standingCentre.getX() + dx, standingCentre.getZ() + dz, dx, dz);
        // Uses the ordinary constants R and DEPTH whatever the piece, so it matches only non-rare
        // craters.
        return d < R ? floor(d, R, DEPTH, cy) : cy;
    }

    @Override
    public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator chunkGenerator,
                            RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        // The reference height: the site's own, but never below sea level.
        int cy = Math.max(centre.getY(), chunkGenerator.getSeaLevel() + 1);

        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();

        for (int x = chunkBox.minX(); x <= chunkBox.maxX(); x++) {
            for (int z = chunkBox.minZ(); z <= chunkBox.maxZ(); z++) {
                // Measured from the exact centre, which must match the dx, dz that floorAt is
                // given so the outpost and bowl agree on height.
                int dx = x - (int) Math.floor(centre.getX());
                int dz = z - (int) Math.floor(centre.getZ());

                // The ground height from the worldgen surface heightmap.
                int h = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;

                // Where the outpost secures the ground in this column, the reference height becomes the surface.
                if (this.outpost && ShieldOutpostBuilder.ground(level, p, x, z, dx, dz, h, cy)) h = cy;

                // Every column is tested against the distorted radius, so the bowl, rim and apron
                // all follow the same wobbled outline.
                double d = radial(x, z, dx, dz);

                // Beyond the apron there is nothing to do - the case for most of the box, so keep it cheap.
                if (d > r + apron) continue;

                // The bands are the bowl up to r, then the rim across the next 3.5 blocks, then
                // the apron out to r plus apron.
                if (d < r) {
                    bowl(level, p, x, z, dx, dz, d, h, cy);
                } else if (d < r + 3.5) {
                    rim(level, p, x, z, d, h, cy);
                } else {
                    apron(level, p, x, z, d, h);
                }
            }
        }

        // The outpost's defences are built as part of this piece.
        if (this.outpost) ShieldOutpostBuilder.build(level, chunkBox, centre, cy);

        // Where the hammer rests: just above the bowl floor at the centre.
        BlockPos rest = new BlockPos(centre.getX(), floor(0, r, depth, cy) + 1, centre.getZ());
        // Postprocessing runs once per chunk, so only the chunk holding the rest position places
        // the hammer.
        if (chunkBox.isInside(rest)) {
            if (rare) RareCraters.placeHammer(level, rest);
            else placeHammer(level, rest);
        }
    }

    /** Inside the rim: air above the floor, stone beneath it. */
    private void bowl(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, int dx, int dz,
                      double d, int h, int cy) {
        int floor = floor(d, r, depth, cy);

        // Clear the column above the floor.
        for (int y = floor + 1; y <= Math.max(h, cy) + 12; y++) {
            level.setBlock(p.set(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // Fill stone beneath the floor, so the ground here is not still surface soil.
        for (int y = Math.min(h, floor - 3); y < floor; y++) {
            level.setBlock(p.set(x, y, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        level.setBlock(p.set(x, floor, z), floorBlock(x, z, dx, dz, d), Block.UPDATE_CLIENTS);
        level.setBlock(p.set(x, floor - 1, z), noise(x, z, 3) < 0.5
                ? Blocks.TUFF.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    /** The floor is hammered, not smooth: cracked tiles at the centre, radial fractures outward. */
    private static BlockState floorBlock(int x, int z, int dx, int dz, double d) {
        float n = noise(x, z, 1);
        if (d < 2.5) return n < 0.35 ? Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState()
                                     : Blocks.COBBLED_DEEPSLATE.defaultBlockState();

        // Radial cracks, occasionally glowing where the rock is still hot.
        double ang = Math.atan2(dz, dx);
        boolean crack = Math.abs(Math.sin(ang * 7.0 + d * 0.15)) < 0.09 + 0.04 * n;
        if (crack && d < 9) return n < 0.5 ? Blocks.MAGMA_BLOCK.defaultBlockState()
                                           : Blocks.BLACKSTONE.defaultBlockState();

        if (n < 0.30) return Blocks.BLACKSTONE.defaultBlockState();
        if (n < 0.50) return Blocks.SMOOTH_BASALT.defaultBlockState();
        if (n < 0.68) return Blocks.TUFF.defaultBlockState();
        if (n < 0.82) return Blocks.COARSE_DIRT.defaultBlockState();
        return Blocks.GRAVEL.defaultBlockState();
    }

    /**
     * The raised rim: shattered, not built - a ring of broken stacks, some tall, some levelled to
     * rubble.
     */
    private void rim(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, double d, int h, int cy) {
        int base = Math.max(h, cy - 1);

        // Shard height: tall just past the crest, decaying to nothing.  An outpost's rim stays low,
        // zero or one block.
        double k = 1.0 - Math.abs(d - (r + 1.2)) / 2.3;
        int height = this.outpost
                ? (noise(x, z, 4) < 0.3 ? 1 : 0)
                : (int) Math.round(3.0 * Math.max(0, k) + noise(x, z, 4) * 1.4);

        // One block below the lower of the ground and the base, so the rim meets the terrain with
        // no gap.
        for (int y = Math.min(h, base) - 1; y <= base + height; y++) {
            float n = noise(x, y * 7 + z, 5);
            // Bedrock only ever appears above the base, as scattered stacks and never in the
            // buried part.
            BlockState s = n < 0.06 && y > base ? Blocks.BEDROCK.defaultBlockState()
                    : n < 0.35 ? Blocks.COBBLESTONE.defaultBlockState()
                    : n < 0.60 ? Blocks.STONE.defaultBlockState()
                    : n < 0.80 ? Blocks.TUFF.defaultBlockState()
                    : Blocks.COBBLED_DEEPSLATE.defaultBlockState();

            level.setBlock(p.set(x, y, z), s, Block.UPDATE_CLIENTS);
        }

        // Clear the air above the rim.
        for (int y = base + height + 1; y <= base + height + 10; y++) {
            level.setBlock(p.set(x, y, z), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /** The apron: a scatter of stones and churned soil that fades into the untouched ground. */
    private void apron(WorldGenLevel level, BlockPos.MutableBlockPos p, int x, int z, double d, int h) {
        float n = noise(x, z, 6);
        // Density falls off with distance - the debris is thickest just past the rim.
        double fade = (d - r - 3.5) / (apron - 3.5);
        if (n < fade * 0.9) return;

        // Only disturb the surface, and only where there is ground.
        BlockState under = level.getBlockState(p.set(x, h, z));
        // Leaves the column alone over open air or water, so no debris is set floating or in
        // fluid.
        if (under.isAir() || !under.getFluidState().isEmpty()) return;

        // A top block that is not solid is removed, and the debris set on the block below.
        if (!under.isSolidRender(level, p)) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            p.move(0, -1, 0);
        }

        BlockState ground = n < 0.45 ? Blocks.COARSE_DIRT.defaultBlockState()
                : n < 0.70 ? Blocks.BLACKSTONE.defaultBlockState()
                : n < 0.85 ? Blocks.GRAVEL.defaultBlockState()
                : Blocks.TUFF.defaultBlockState();
        level.setBlock(p, ground, Block.UPDATE_CLIENTS);

        // Occasional debris stone scattered just above the ground.
        if (noise(x, z, 8) < 0.04 * (1.0 - fade)) {
            level.setBlock(p.move(0, 1, 0), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Lay the hammer at the bottom of the bowl.  Guarded by the registry: once it has been placed, no
     * other site gets one.
     */
    private static void placeHammer(WorldGenLevel level, BlockPos rest) {
        com.melmelix.world.ArtifactRegistry registry =
                com.melmelix.world.ArtifactRegistry.get(level.getLevel());
        // Returns when the registry already has the hammer placed, so regenerating a crater never
        // makes a second one.
        if (registry.isPlaced("mjolnir")) return;

        com.melmelix.item.HeavyItemEntity hammer = new com.melmelix.item.HeavyItemEntity(
                com.melmelix.registry.ModEntities.HEAVY_ITEM.get(), level.getLevel());

        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(
                com.melmelix.registry.ModItems.MJOLNIR.get());
        com.melmelix.storm.MjolnirItem.markCrater(stack);
        hammer.setItem(stack);

        // Yaw derived from the position, so each site lays it at its own angle.
        hammer.moveTo(rest.getX() + 0.5, rest.getY(), rest.getZ() + 0.5,
                net.minecraft.util.Mth.wrapDegrees(rest.getX() * 37.0f), 0.0f);
        // A placed hammer must stay put: it never despawns, and it can be picked up straight away.
        hammer.setUnlimitedLifetime();
        hammer.setNoPickUpDelay();
        level.addFreshEntity(hammer);

        registry.placed("mjolnir", net.minecraft.world.level.Level.OVERWORLD, rest);
    }
}
