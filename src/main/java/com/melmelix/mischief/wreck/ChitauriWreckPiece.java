package com.melmelix.mischief.wreck;

import com.melmelix.MelmeLixMod;
import com.melmelix.mischief.chitauri.ChitauriEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.storage.loot.LootTable;

/** The procedural wreck: a crashed hull, the furrow it ploughed, scorched ground,
 *  loot and a few survivors. Deterministic in (centre, yaw, salt). */
public class ChitauriWreckPiece extends StructurePiece {

    /** Loot table for the wreck's chests. */
    public static final ResourceKey<LootTable> LOOT = ResourceKey.create(
            Registries.LOOT_TABLE, MelmeLixMod.id("chests/chitauri_wreck"));

    /** Length along u (hull long-axis). u=0 is the rounded nose, u=LEN the shorn rear. */
    static final double LEN = 19.5;
    /** How far the nose is dug in below the hull origin. */
    static final double DIG = 1.8;
    /** Belly rise per block along u. */
    static final double RISE = 0.17;
    /** Length of the furrow ploughed behind the tail. */
    static final int FURROW = 30;

    /**
     * Fixed horizontal half-size of the piece's bounding box around the centre, the same whatever
     * the yaw; it sets which chunks call postProcess.
     */
    private static final int REACH = (int) Math.ceil(Math.hypot(LEN + 32, 14)) + 1;

    private final BlockPos centre;
    private final float yaw;
    private final int salt;

    public ChitauriWreckPiece(BlockPos centre, float yaw, int salt) {
        // The box runs from 8 below to 16 above the centre. The hull, spoil, furrow and crew need
        // to fit inside this band.
        super(WreckRegistry.WRECK_PIECE.get(), 0, new BoundingBox(
                centre.getX() - REACH, centre.getY() - 8, centre.getZ() - REACH,
                centre.getX() + REACH, centre.getY() + 16, centre.getZ() + REACH));
        this.centre = centre;
        this.yaw = yaw;
        this.salt = salt;
    }

    /**
     * Reads the keys written by addAdditionalSaveData. Names and types must match exactly, or a
     * reloaded wreck regenerates with different geometry.
     */
    public ChitauriWreckPiece(CompoundTag tag) {
        super(WreckRegistry.WRECK_PIECE.get(), tag);
        this.centre = new BlockPos(tag.getInt("cx"), tag.getInt("cy"), tag.getInt("cz"));
        this.yaw = tag.getFloat("yaw");
        this.salt = tag.getInt("salt");
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext ctx, CompoundTag tag) {
        tag.putInt("cx", centre.getX());
        tag.putInt("cy", centre.getY());
        tag.putInt("cz", centre.getZ());
        tag.putFloat("yaw", yaw);
        tag.putInt("salt", salt);
    }

    // ---- deterministic hash helpers ------------------------------------------

    /** A stable [0,1] noise at a world point. */
    private float noise(int x, int y, int z, int s) {
        long h = (long) x * 3129871L;
        h ^= (long) z * 116129781L;
        h ^= (long) y * 2685821657736338717L;
        // Mixing in salt makes two wrecks at the same spot differ. The s channel gives separate
        // noise fields for holes, nose, dirt, scorch and debris.
        h ^= (long) (s + salt) * -7046029254386353131L;
        // Nonlinear scramble so neighbouring blocks are not correlated. Overflow wraps and is
        // intended; only the bits 16..31 are kept.
        h = h * h * 42317861L + h * 11L;
        // The range is inclusive at both ends: 0xFFFF / 65535 gives exactly 1.0.
        return ((h >> 16) & 0xFFFF) / 65535.0f;
    }

    // ---- the long-axis section model -----------------------------------------

    /** Half-width (across v) at local long-axis position u: the nose widens, the
     *  body is broad, the rear tapers off. */
    private static double halfW(double u) {
        if (u < 0 || u > LEN) return 0;
        if (u < 5.5) return 1.0 + u * 0.5;        // rounded nose prow
        if (u < 15.0) return 3.75;                  // full broad barrel
        return 3.75 - (u - 15.0) * 0.5;             // rear tapers (15→19.5)
    }

    /** Half-height (belly..dome) at local long-axis position u. */
    private static double halfH(double u) {
        if (u < 5.5) return 0.8 + u * 0.4;          // rounded nose, domes up
        if (u < 15.0) return 3.0;                    // tall dome
        return 3.0 - (u - 15.0) * 0.35;              // dome flattens toward the rear
    }

    /** Belly-lift at this u: lowest at the dug-in nose, rising aftward. */
    private static double lift(double u) {
        // Belly height at the nose is 1.4 - 1.8 = -0.4. At the rear it is -0.4 + 19.5 * 0.17 ≈
        // 2.9, so the hull is canted nose-down.
        return 1.4 - DIG + u * RISE;
    }

    /** A thin fin slab across the mid-body, reaching further on the -v side. */
    private static boolean wing(double u, double v, double h) {
        if (u < 9.5 || u > 14.0) return false;
        if (h < -0.6 || h > 0.45) return false;
        double bw = 3.75 + 4.0 * (14.0 - u) / 4.5;             // 7.75 (at 9.5) → 3.75 (at 14)
        double av = Math.abs(v);
        return v < 0 ? av < bw : av < 4.95;
    }

    /** Ellipse section of the hull shell at (u, v, h); null leaves the block untouched. */
    private BlockState hull(double u, double v, double h, int x, int y, int z) {
        double w = halfW(u), hh = halfH(u);
        if (w <= 0) return null;
        h -= lift(u);  // the cant: ellipse centre rises aftward over the belly-ramp
        // e <= 1 means the point lies inside the section ellipse.
        double nv = v / w, nh = h / hh;
        double e = nv * nv + nh * nh;
        // The spine ridge and wing may poke outside the ellipse. Line 130 keeps them, and the
        // cabin carving skips the spine.
        boolean onSpine = Math.abs(v) < 0.75 && h >= hh - 0.4 && h < hh + 0.8 && u > 3 && u < 17;
        boolean inWing = wing(u, v, h);
        if (e > 1.0 && !onSpine && !inWing) return null;

        // Hollow cabin: an inner ellipse one shell-thickness in, with a floor.
        double iw = w - 1.05, ih = hh - 1.05;
        // Requires iw and ih to be positive so the nose and tail tips, where the shell is thinner
        // than 1.05, stay solid.
        boolean inner = iw > 0 && ih > 0 && (v / iw) * (v / iw) + (h / ih) * (h / ih) < 1.0;
        boolean cabin = u > 4.5 && u < 16.2;
        // Cabin air is decided before breaches, holes and conduits, so those features only ever
        // affect the shell. At u = 12, ih = 1.95, so blocks below h = -1.45 stay as floor.
        if (inner && cabin && !onSpine) return h < -ih + 0.5 ? hullBlock() : Blocks.AIR.defaultBlockState();

        // Breach in the +v flank amidships.
        if (v > 0 && u > 8.0 && u < 12.5 && h > -1.4 && h < 1.6 && !inWing) return Blocks.AIR.defaultBlockState();

        // Scattered holes in the plating above the belly.
        if (!onSpine && h > -hh + 1.2 && noise(x, y, z, 11) < 0.05) return Blocks.AIR.defaultBlockState();

        // Exposed conduit on the flanks of the shorn rear.
        if (u > 18.0 && Math.abs(v) > 0.7 && Math.abs(h) < 1.5) return conduitBlock();

        // Conduit framing bands, and conduit chunks along the top of the spine.
        if (Math.floorMod((int) Math.floor(u), 3) == 1 && Math.abs(h) < 0.7 && !inWing
                || (onSpine && h > hh + 0.2 && Math.floorMod((int) Math.floor(u * 2), 4) == 0))
            return conduitBlock();

        // Nose faces staved in by the impact.
        if (u < 4 && noise(x, y, z, 12) < 0.40) return Blocks.POLISHED_BLACKSTONE.defaultBlockState();
        // Anything inside the ellipse not claimed above becomes plain hull plating.
        return hullBlock();
    }

    // ---- block helpers ---------------------------------------------------------

    private static BlockState hullBlock() { return WreckRegistry.HULL.get().defaultBlockState(); }
    private static BlockState conduitBlock() { return WreckRegistry.HULL_CONDUIT.get().defaultBlockState(); }

    // ---- the pass --------------------------------------------------------------

    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator gen, RandomSource ignored,
                            BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
        int cy = centre.getY();
        float cosY = Mth.cos(yaw), sinY = Mth.sin(yaw);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // Only blocks inside this chunk's slice are written; the wreck is built one chunk at a
        // time from the same deterministic inputs.
        for (int x = chunkBox.minX(); x <= chunkBox.maxX(); x++) {
            for (int z = chunkBox.minZ(); z <= chunkBox.maxZ(); z++) {
                double ddx = x + 0.5 - centre.getX(), ddz = z + 0.5 - centre.getZ();
                // Inverse of the rotation in toWorld, using block centres (+0.5). Changing one
                // without the other misplaces chests and crew relative to the hull.
                double u = ddx * cosY + ddz * sinY;       // along the hull (nose at 0)
                double v = -ddx * sinY + ddz * cosY;      // across the hull
                // Skips columns clear of the spoil, furrow and scorch area: u from -12 to 51.5,
                // |v| up to 14.
                if (u < -12 || u > LEN + 32 || Math.abs(v) > 14) continue;

                // The heightmap gives the first free y, so -1 is the topmost surface block. It is
                // sampled once, before ground() edits the column.
                int surf = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;

                // Ground runs before the hull so hull blocks overwrite spoil and scorch where they
                // overlap.
                ground(level, mp, x, z, u, v, surf, cy);

                if (u < 0 || u > LEN || Math.abs(v) >= 9.0) continue;
                column(level, mp, x, z, u, v, surf, cy);
            }
        }

        chests(level, chunkBox, cosY, sinY, cy);
        crew(level, chunkBox, cosY, sinY, cy);
    }

    /** Stamps the hull section into one column and props up a floating belly. */
    private void column(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int z,
                        double u, double v, int surf, int cy) {
        // MAX_VALUE marks that no non-air hull block was placed in this column.
        int floorY = Integer.MAX_VALUE;
        for (int y = cy - 5; y <= cy + 10; y++) {
            double h = y + 0.5 - cy;
            BlockState s = hull(u, v, h, x, y, z);
            if (s != null) {
                level.setBlock(mp.set(x, y, z), s, 2);
                if (!s.isAir()) floorY = Math.min(floorY, y);
            }
        }
        // Blend to ground if the belly floats above grade.
        if (floorY != Integer.MAX_VALUE && floorY > surf + 1 && floorY - surf < 6)
            for (int y = surf + 1; y < floorY; y++)
                level.setBlock(mp.set(x, y, z),
                        noise(x, y, z, 21) < 0.5 ? Blocks.COARSE_DIRT.defaultBlockState()
                                : Blocks.ROOTED_DIRT.defaultBlockState(), 2);

        // Two lines of soul campfires smouldering at the shorn rear.
        if (u > 18.6 && Math.abs(Math.abs(v) - 2.0) < 0.5) {
            // The campfire sits on the floor line of the canted belly at this u.
            int y = cy + (int) Math.floor(lift(u)) + 1;   // one above the lifted belly floor
            level.setBlock(mp.set(x, y, z), Blocks.SOUL_CAMPFIRE.defaultBlockState()
                    .setValue(BlockStateProperties.LIT, true)
                    .setValue(BlockStateProperties.SIGNAL_FIRE, false), 2);
        }
    }

    /** Heaps spoil at the nose, cuts the furrow behind the tail and scorches the ground around the hull. */
    private void ground(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int z,
                        double u, double v, int surf, int cy) {
        float n = noise(x, 0, z, 1);
        double av = Math.abs(v);

        // Spoil heaped up in front of the nose where it ploughed in.
        if (u < 0.5 && u > -5.0 && av < 4.4 - Math.max(0.0, -u - 2.0) * 0.6) {
            // Heap peaks near u = -1.5 on the axis and can round to zero or below. The fill loop
            // then does nothing, and clearAbove is clamped to surf.
            int heap = (int) Math.round(2.2 - Math.abs(u + 1.5) * 0.7 - av * 0.35 + n * 0.8);
            for (int y = surf + 1; y <= surf + heap; y++)
                level.setBlock(mp.set(x, y, z), n < 0.4 ? Blocks.COARSE_DIRT.defaultBlockState()
                        : n < 0.7 ? Blocks.DIRT.defaultBlockState() : Blocks.GRAVEL.defaultBlockState(), 2);
            clearAbove(level, mp, x, z, surf + Math.max(heap, 0));
            // Spoil columns get no furrow or scorch.
            return;
        }

        // The furrow: a wavering trench with raised banks, running out behind the tail.
        double wob = Math.sin(u * 0.35 + salt) * 0.6;
        double w = 2.9 - Math.max(0.0, u - 19.5) * 0.04 + wob * 0.3;
        if (u > 3.0 && u < 49.5 && Math.abs(v - wob) < w + 1.2) {
            // At the tail bow is 0; at u = 49.5 it is 1.
            double bow = Math.max(0.0, (u - 19.5) / 30.0);             // 0 at the tail → 1 at the furrow's end
            // Example: near the tail on the axis the floor is two below min(surf, cy). Once bow
            // reaches 0.6 it is level with it.
            int floorY = Math.min(surf, cy) - (bow < 0.6 ? 1 : 0) - ((av < 1.2 && bow < 0.3) ? 1 : 0);
            boolean belly = Math.abs(v - wob) >= w;                    // the bank beside the trench
            // Inside the hull's own footprint (u ≤ 18.5 and |v| ≤ 4.4) no trench is cut, and the
            // column falls through to scorching.
            if (u > 18.5 || av > 4.4) {
                if (belly) {
                    int foot = Math.max(surf, floorY) + (n < 0.7 ? 1 : 0);
                    for (int y = Math.min(surf, floorY) + 1; y <= foot; y++)
                        level.setBlock(mp.set(x, y, z), n < 0.5 ? Blocks.COARSE_DIRT.defaultBlockState()
                                : Blocks.DIRT.defaultBlockState(), 2);
                    clearAbove(level, mp, x, z, foot);
                } else {
                    for (int y = floorY; y <= surf + 2; y++) level.setBlock(mp.set(x, y, z), Blocks.AIR.defaultBlockState(), 2);
                    // The trench bottom is the block under floorY; the floor itself stays air for
                    // debris.
                    level.setBlock(mp.set(x, floorY - 1, z), scorch(n), 2);
                    clearAbove(level, mp, x, z, floorY - 1);
                    debris(level, mp, x, floorY, z, bow, n);
                }
                return;
            }
        }

        // Scorched patches around the hull, thinning with distance.
        double r = u < 0 ? Math.sqrt(u * u + v * v) : u > LEN ? Math.sqrt((u - LEN) * (u - LEN) + v * v) : av;
        // The chance falls with distance: at r = 0 almost every column scorches, and by r ≈ 9
        // nearly none do.
        if (r >= 9.0 || n <= r / 9.0 * 0.85) return;

        BlockState seen = level.getBlockState(mp.set(x, surf, z));
        // Open air and water or other fluids are never scorched.
        if (seen.isAir() || !seen.getFluidState().isEmpty()) return;
        // Non-full blocks such as grass or flowers are removed. The block beneath is scorched only
        // if it is a full block.
        if (!seen.isSolidRender(level, mp)) {                            // plant or thin cover: clear it and scorch below
            level.setBlock(mp, Blocks.AIR.defaultBlockState(), 2);
            mp.move(0, -1, 0);
            if (!level.getBlockState(mp).isSolidRender(level, mp)) return;
        }
        level.setBlock(mp, scorch(noise(x, 1, z, 2)), 2);
    }

    /** Scorched ground — coarse dirt, blackstone, gravel and tuff. */
    private static BlockState scorch(float n) {
        return n < 0.35 ? Blocks.COARSE_DIRT.defaultBlockState()
                : n < 0.6 ? Blocks.BLACKSTONE.defaultBlockState()
                : n < 0.8 ? Blocks.GRAVEL.defaultBlockState() : Blocks.TUFF.defaultBlockState();
    }

    private static void clearAbove(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int z, int topY) {
        for (int y = topY + 1; y <= topY + 5; y++) {
            BlockState s = level.getBlockState(mp.set(x, y, z));
            // Fluids are left in place. Only the five blocks above topY are cleared.
            if (!s.isAir() && s.getFluidState().isEmpty()) level.setBlock(mp, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    /** Hull scraps and the odd campfire on the furrow floor, thinning toward its far end. */
    private void debris(WorldGenLevel level, BlockPos.MutableBlockPos mp, int x, int floorY,
                        int z, double bow, float n) {
        float k = noise(x, 3, z, 31);
        // Scrap chance falls from 7% at the tail to 0 at the furrow's end. The campfire chance
        // falls from 3.5% to 1.5%.
        if (k < 0.07 * (1.0 - bow)) {
            level.setBlock(mp.set(x, floorY, z), k < 0.02 ? conduitBlock() : hullBlock(), 2);
            if (k < 0.012) level.setBlock(mp.set(x, floorY + 1, z), hullBlock(), 2);
        } else if (k > 0.985 - 0.02 * (1.0 - bow)) {
            level.setBlock(mp.set(x, floorY, z), (n < 0.5 ? Blocks.CAMPFIRE : Blocks.SOUL_CAMPFIRE).defaultBlockState()
                    .setValue(BlockStateProperties.LIT, true)
                    .setValue(BlockStateProperties.SIGNAL_FIRE, false), 2);
        }
    }

    /** A small pile of hull scraps beside the furrow, plus one or two loot chests on the cabin floor. */
    private void chests(WorldGenLevel level, BoundingBox box, float cosY, float sinY, int cy) {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3 - i / 2; j++) {
                // Builds 3 + 3 + 2 + 2 blocks in rows beside the furrow. Each block is placed only
                // if it lies in this chunk.
                BlockPos at = toWorld(23.5 + i, 6.5 + j, cosY, sinY, 0);
                if (box.isInside(at)) {
                    // The heightmap gives the first free y, so each scrap lands on top of the
                    // ground.
                    int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, at.getX(), at.getZ());
                    level.setBlock(new BlockPos(at.getX(), y, at.getZ()),
                            (i + j) % 3 == 1 ? conduitBlock() : hullBlock(), 2);
                }
            }
        }
        // Cabin floor height relative to the lifted belly, as carved in hull().
        double floorH = -(halfH(12.0) - 1.05) + 0.5;
        double[][] lockers = {{14.2, -1.6}, {6.5, 1.2}};
        // A salt parity of 0 gives one chest; 1 gives both lockers.
        int count = 1 + Math.floorMod(salt, 2);
        for (int i = 0; i < count; i++) {
            double u = lockers[i][0], v = lockers[i][1];
            // The locker height follows the belly cant at its own u, so the chest sits on the
            // floor rather than in it.
            int y = cy + (int) Math.ceil(lift(u) + floorH - 0.5);
            BlockPos at = toWorld(u, v, cosY, sinY, 0);
            at = new BlockPos(at.getX(), y, at.getZ());
            if (!box.isInside(at)) continue;
            // Each chest faces across the cabin, away from the side wall it sits against.
            Direction facing = Direction.fromYRot(Math.toDegrees(yaw) + (v < 0 ? 0 : 180));
            level.setBlock(at, Blocks.CHEST.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, facing), 2);
            level.setBlock(at.above(), Blocks.AIR.defaultBlockState(), 2);
            // The seed depends only on the chest position and salt, so loot is reproducible.
            RandomizableContainer.setBlockEntityLootTable(level,
                    RandomSource.create(at.asLong() * -7046029254386353131L ^ salt), at, LOOT);
        }
    }

    /** Survivor crew posted around the wreck, facing away from it. Deterministic per salt. */
    private void crew(WorldGenLevel level, BoundingBox box, float cosY, float sinY, int cy) {
        double[][] posts = {{11.0, 6.5}, {-3.5, -3.5}, {22.5, -3.0}, {7.0, -8.5}};
        // Uses salt bits 3 and up, independent of the chest-count bit. The result is 2 to 4, and
        // never exceeds the four posts.
        int want = 2 + Math.floorMod(salt >> 3, 3);   // 2–4 crew
        for (int i = 0; i < want && i < posts.length; i++) {
            double outU = posts[i][0], outV = posts[i][1];
            BlockPos at = toWorld(outU, outV, cosY, sinY, 0);
            // Tests only the xz position, at the box's lowest y, since the real height comes from
            // the heightmap afterwards.
            if (!box.isInside(new BlockPos(at.getX(), box.minY(), at.getZ()))) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ());
            // Skips posts on cliffs or in pits far from the hull level.
            if (Math.abs(y - cy) > 8) continue;   // skip posts far off the wreck's level
            ChitauriSurvivorEntity surv = WreckRegistry.SURVIVOR.get().create(level.getLevel());
            if (surv == null) continue;
            // Each crew member reads its own 3-bit slice of salt, so the pick is in 0..7. The
            // first member is always a trooper.
            int pick = Math.floorMod(salt >> (5 + i * 3), 8);
            ChitauriEntity.Kind kind = (i == 0) ? ChitauriEntity.Kind.TROOPER
                    : (pick < 4 ? ChitauriEntity.Kind.TROOPER
                    : pick < 6 ? ChitauriEntity.Kind.GRENADIER
                    : ChitauriEntity.Kind.BRUTE);
            surv.setup(kind, pick, 1);
            surv.home(centre.getX(), cy, centre.getZ());   // leash to the hull, not the post
            // This yaw points from the post toward the centre; adding 180 turns the crew member to
            // face outward.
            float face = (float) Math.toDegrees(Math.atan2(-(centre.getX() - at.getX()), centre.getZ() - at.getZ()));
            surv.moveTo(at.getX() + 0.5, y, at.getZ() + 0.5, face + 180.0F, 0.0F);
            surv.setYHeadRot(face + 180.0F);
            surv.setPersistenceRequired();
            level.addFreshEntity(surv);
        }
    }

    /** hull-local → world with the wreck transform (xz from the centre, y offset from the centre). */
    private BlockPos toWorld(double u, double v, float cosY, float sinY, int dy) {
        // Forward rotation matching the inverse at lines 174–175.
        double wx = u * cosY - v * sinY, wz = u * sinY + v * cosY;
        return new BlockPos(Mth.floor(centre.getX() + wx), centre.getY() + dy, Mth.floor(centre.getZ() + wz));
    }
}
