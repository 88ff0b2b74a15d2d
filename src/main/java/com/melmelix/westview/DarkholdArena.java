package com.melmelix.westview;

import com.melmelix.registry.ModEntities;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The Darkhold bowl's ground. {@link #witherRing} kills the living surface ring by ring,
 * {@link #spreadRing} lays dead ground into empty columns, and {@link #gatherShards} lifts
 * the outer rock into {@link RockFormationEntity} shards that slide in toward the keep.
 */
public final class DarkholdArena {
    /** Base radius of the bowl's rim. */
    public static final double GROUND_R = 34.0;

    /** Half-width of the square the bowl's geometry covers. */
    private static final int SPAN = 56;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private DarkholdArena() {}

    /**
     * The dead ground that withering leaves: gravel on the noise's highs, podzol in
     * patches, coarse dirt everywhere else.
     */
    private static BlockState deadTurf(int x, int z) {
        // fbm with seed 81 picks the turf; the 0.62 and 0.48 cutoffs set how much gravel and
        // podzol show.
        double n = RealmNoise.fbm(x, z, 6.0, 2, 81L);
        return n > 0.62 ? Blocks.GRAVEL.defaultBlockState()
                : n > 0.48 ? Blocks.PODZOL.defaultBlockState()
                : Blocks.COARSE_DIRT.defaultBlockState();
    }

    /** Wither the live surface of one column to dead ground. */
    private static void wither(ServerLevel level, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Surface height is fixed at 80; the scan covers 12 above for canopies down to 14 below.
        int top = 80;
        for (int y = top + 12; y >= top - 14; y--) {
            p.set(x, y, z);
            BlockState s = level.getBlockState(p);
            if (s.isAir()) continue;
            if (s.is(BlockTags.LEAVES)) {
                // Flag 18 is UPDATE_CLIENTS plus UPDATE_KNOWN_SHAPE, so clients see the change but
                // neighbours get no block update and leaves do not decay around it.
                level.setBlock(p, AIR, 18); // only the bare trunks are left
                if (level.random.nextInt(4) == 0) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DEAD_BUSH.defaultBlockState()),
                            x + 0.5, y + 0.5, z + 0.5, 4, 0.3, 0.3, 0.3, 0.05);
                }
            } else if (s.is(BlockTags.FLOWERS) || s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS) || s.is(Blocks.FERN)) {
                // A dead bush only replaces the plant when the block under it is dirt-tagged, half
                // the time; otherwise the plant just vanishes.
                BlockState below = level.getBlockState(p.below());
                level.setBlock(p, below.is(BlockTags.DIRT) && level.random.nextInt(2) == 0
                        ? Blocks.DEAD_BUSH.defaultBlockState() : AIR, 18);
            } else if (s.is(Blocks.GRASS_BLOCK)) {
                // Covered ground dies as plain coarse dirt.
                BlockState dead = deadTurf(x, z);
                // Something standing on the grass means it was covered, so the noise pattern is
                // ignored.
                if (!level.getBlockState(p.above()).isAir()) {
                    dead = Blocks.COARSE_DIRT.defaultBlockState();
                }
                level.setBlock(p, dead, 18);
                // Bushes only sprout on the surface row with open air above, about one column in
                // fourteen, and never on gravel because gravel is not dirt-tagged.
                if (y == top && level.getBlockState(p.above()).isAir()
                        && level.random.nextInt(14) == 0 && dead.is(BlockTags.DIRT)) {
                    level.setBlock(p.above(), Blocks.DEAD_BUSH.defaultBlockState(), 18);
                }
            }
        }
    }

    /** Wither every column whose distance from the centre is in {@code (from, to]}. */
    public static void witherRing(ServerLevel level, double from, double to) {
        // Square half-width one past the ceiling of the outer radius so every column centre with
        // distance up to to is visited, clamped to SPAN so the bowl's square is never left.
        int r = (int) Math.ceil(to) + 1;
        for (int x = -Math.min(r, SPAN); x <= Math.min(r, SPAN); x++) {
            for (int z = -Math.min(r, SPAN); z <= Math.min(r, SPAN); z++) {
                // Distance is taken from the column centre (x+0.5, z+0.5), so the ring test
                // matches spreadRing and gatherShards; column 0,0 sits at about 0.71, not 0.
                double d = Math.hypot(x + 0.5, z + 0.5);
                // Half-open (from, to] lets successive calls with touching bounds wither each
                // column exactly once.
                if (d <= from || d > to) continue;
                wither(level, x, z);
            }
        }
    }

    /** The bowl's broken rim radius at a point. */
    private static double edge(double x, double z) {
        double a = Math.atan2(z, x);
        // Six bumps around the rim swing it by 1.5 either way, and noise pulls it in by up to 2.5,
        // so the rim wanders roughly 32 to 35.5.
        return GROUND_R + 1.5 * Math.sin(a * 6.0 + 0.9) - RealmNoise.fbm(x, z, 8.0, 2, 82L) * 2.5;
    }

    /**
     * Lay dead ground into the empty columns of the ring {@code (from, to]} inside the rim,
     * with dirt and stone filled in beneath.
     */
    public static void spreadRing(ServerLevel level, double from, double to) {
        int top = 80;
        int r = (int) Math.ceil(to) + 1;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Unlike witherRing this square is not clamped to SPAN; the rim test below keeps work
        // inside the bowl.
        for (int x = -r; x <= r; x++) {
            for (int z = -r; z <= r; z++) {
                double cx = x + 0.5, cz = z + 0.5;
                double d = Math.hypot(cx, cz);
                if (d <= from || d > to || d > edge(cx, cz)) continue;
                p.set(x, top, z);
                // Only empty surface cells are filled, so existing ground is never overwritten.
                if (!level.getBlockState(p).isAir()) continue;
                level.setBlock(p, deadTurf(x, z), 18);
                // Fill is deeper toward the centre: at 10 inside the rim with zero noise the depth
                // is 2 + 4.5 = 6.5, filling y 79 down to 74.
                double depth = 2.0 + (edge(cx, cz) - d) * 0.45 + RealmNoise.fbm(x, z, 5.0, 2, 83L) * 4.0;
                for (int y = top - 1; y > top - depth; y--) {
                    p.set(x, y, z);
                    if (level.getBlockState(p).isAir()) {
                        // The three rows under the surface get dirt, deeper rows stone, and only
                        // air is replaced.
                        level.setBlock(p, y > top - 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState(), 18);
                    }
                }
                if (level.random.nextInt(30) == 0) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COARSE_DIRT.defaultBlockState()),
                            cx, top + 1.0, cz, 6, 0.4, 0.2, 0.4, 0.1);
                }
            }
        }
    }

    /**
     * Lift every solid block outside the keep into {@link RockFormationEntity shards},
     * clear them from the bowl, and slide each shard in toward the keep over about
     * {@code ticks} ticks.
     */
    public static List<RockFormationEntity> gatherShards(ServerLevel level, int ticks) {
        int top = 80;
        // Group the ring's solid blocks into shards by 11x11 spatial cell.
        Map<Long, List<BlockPos>> cells = new HashMap<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = -SPAN; x <= SPAN; x++) {
            for (int z = -SPAN; z <= SPAN; z++) {
                double d = Math.hypot(x + 0.5, z + 0.5);
                // Everything within 29.5 of the centre is the keep and is left in place.
                if (d < 29.5) continue;
                for (int y = top - 14; y <= top + 24; y++) {
                    p.set(x, y, z);
                    if (level.getBlockState(p).isAir()) continue;
                    // Cell X goes in the high 32 bits and cell Z, masked to unsigned, in the low
                    // 32; floorDiv keeps negative coordinates in their own 11-wide cells, so x =
                    // -1 is cell -1, not 0.
                    long key = ((long) Math.floorDiv(x, 11)) << 32 ^ (Math.floorDiv(z, 11) & 0xFFFFFFFFL);
                    cells.computeIfAbsent(key, k -> new ArrayList<>()).add(p.immutable());
                }
            }
        }
        List<RockFormationEntity> out = new ArrayList<>();
        for (List<BlockPos> blocks : cells.values()) {
            double sx = 0, sz = 0;
            int maxY = Integer.MIN_VALUE;
            for (BlockPos b : blocks) {
                sx += b.getX() + 0.5;
                sz += b.getZ() + 0.5;
                maxY = Math.max(maxY, b.getY());
            }
            sx /= blocks.size();
            sz /= blocks.size();
            // Oversized cells stay where they are.
            if (blocks.size() > 600) continue;
            // The shard origin is the floored centroid in x and z and the highest block in y, so
            // piece offsets in y are zero or negative.
            int ox = (int) Math.floor(sx), oz = (int) Math.floor(sz), oy = maxY;
            List<RockFormationEntity.Piece> pieces = new ArrayList<>();
            for (BlockPos b : blocks) {
                // Grass on a shard becomes dead turf (never gravel), so no green soil is thrown.
                BlockState s = level.getBlockState(b);
                if (s.is(Blocks.GRASS_BLOCK)) {
                    s = deadTurf(b.getX(), b.getZ());
                    // Gravel is swapped for coarse dirt so shards never carry loose gravel.
                    if (s.is(Blocks.GRAVEL)) s = Blocks.COARSE_DIRT.defaultBlockState();
                }
                pieces.add(new RockFormationEntity.Piece(b.getX() - ox, b.getY() - oy, b.getZ() - oz, s));
            }
            // Pieces are captured before the world blocks are cleared; reversing this would record
            // air.
            for (BlockPos b : blocks) level.setBlock(b, AIR, 18);

            // Slide inward along the shard's own bearing, landing just outside the keep.
            double d = Math.hypot(sx, sz);
            // Landing distance grows with how far out the shard started: a centroid at 50 lands at
            // 31 + 20 * 0.3 = 37.
            double to = GROUND_R - 3 + (d - 26 - 4) * 0.3;
            // A cell's centroid is at least 29.5 out, so d is never zero here.
            Vec3 dir = new Vec3(sx / d, 0, sz / d);
            Vec3 from = new Vec3(ox + 0.5, oy + 0.5, oz + 0.5);
            Vec3 dest = new Vec3(Math.floor(dir.x * to) + 0.5, top + 0.5, Math.floor(dir.z * to) + 0.5);
            RockFormationEntity rock = new RockFormationEntity(ModEntities.ROCK_FORMATION.get(), level);
            rock.setup(from, pieces);
            rock.setYRot(0);
            rock.yRotO = 0;
            // Up to 19 extra ticks stagger arrivals so shards do not all land together.
            rock.slide(dest, ticks + level.random.nextInt(20));
            level.addFreshEntity(rock);
            out.add(rock);
        }
        return out;
    }
}
