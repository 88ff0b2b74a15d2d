/*
 * A growable sprout block that turns into one of three procedurally built flora trees. Random
 * ticks (one in seven) and successful bonemeal both call advance. The first advance moves STAGE
 * from 0 to 1; later ones call grow for the sprout's Kind and keep retrying while grow returns
 * false. Each tree first checks a clear vertical column with column and writes its trunk directly.
 * It then decorates through put, which only fills free cells, so obstacles simply leave gaps. The
 * origin counts as free, so the tree overwrites the sprout itself.
 */
package com.melmelix.quantum.realm.survival;

import com.melmelix.quantum.realm.flora.FloraBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A sprout for one of the realm's flora trees. The first advance moves it to stage 1;
 *  the next one tries to grow the species' tree in the space above. */
public class RealmSproutBlock extends Block implements BonemealableBlock {
    public enum Kind { PORECAP, POLLEN_CROWN, TUBE_THICKET }

    public static final IntegerProperty STAGE = BlockStateProperties.STAGE;
    /**
     * In pixels: 10 wide, centred on the block, and 12 tall.
     */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 12, 13);

    private final Kind kind;

    public RealmSproutBlock(BlockBehaviour.Properties props, Kind kind) {
        super(props);
        this.kind = kind;
        registerDefaultState(stateDefinition.any().setValue(STAGE, 0));
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    /**
     * Accepts realm soil, anything tagged as dirt, or farmland beneath.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockState below = level.getBlockState(pos.below());
        return below.is(RealmCropBlock.REALM_SOIL) || below.is(BlockTags.DIRT)
                || below.is(net.minecraft.world.level.block.Blocks.FARMLAND);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState other,
                                     LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        // Only a change below can remove support; the sprout then turns into air in place.
        return dir == Direction.DOWN && !canSurvive(state, level, pos)
                ? net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()
                : super.updateShape(state, dir, other, level, pos, otherPos);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only one in seven random ticks advances the sprout.
        if (random.nextInt(7) != 0) {
            return;
        }
        advance(level, pos, state, random);
    }

    private void advance(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.getValue(STAGE) == 0) {
            // First step only bumps the stage (bonemeal takes this path too).
            level.setBlock(pos, state.cycle(STAGE), 4);
        } else {
            grow(level, pos, kind, random);
        }
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        return true;
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) {
        // A 45% chance per bonemeal use; the target check always says yes.
        return random.nextFloat() < 0.45f;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        advance(level, pos, state, random);
    }

    /** Grows {@code kind} rooted at {@code pos}. Returns whether a tree appeared. */
    public static boolean grow(ServerLevel level, BlockPos pos, Kind kind, RandomSource r) {
        return switch (kind) {
            case PORECAP -> porecap(level, pos, r);
            case POLLEN_CROWN -> pollenCrown(level, pos, r);
            case TUBE_THICKET -> tubeThicket(level, pos, r);
        };
    }

    /**
     * The origin is always free so the sprout's own cell can be replaced. Cells at or above one
     * below the build ceiling are never free.
     */
    private static boolean free(LevelReader level, BlockPos p, BlockPos origin) {
        if (p.equals(origin)) {
            return true;
        }
        if (p.getY() >= level.getMaxBuildHeight() - 1) {
            return false;
        }
        BlockState s = level.getBlockState(p);
        // Air, or a replaceable block that holds no fluid.
        return s.isAir() || (s.canBeReplaced() && s.getFluidState().isEmpty());
    }

    /**
     * Occupied cells are skipped silently, so decoration never overwrites terrain.
     */
    private static void put(ServerLevel level, BlockPos p, BlockState s, BlockPos origin) {
        if (free(level, p, origin)) {
            level.setBlock(p, s, 3);
        }
    }

    /**
     * Checks h + 2 cells upward, from pos itself through pos + h + 1. For example, h = 6 checks 8
     * cells.
     */
    private static boolean column(ServerLevel level, BlockPos pos, int h) {
        for (int y = 0; y <= h + 1; y++) {
            if (!free(level, pos.above(y), pos)) {
                return false;
            }
        }
        return true;
    }

    /** Porecap: a pore-bark trunk with shelf fungus, an umbrella cap fanning above and
     *  spore thread hanging from its rim. */
    private static boolean porecap(ServerLevel level, BlockPos pos, RandomSource r) {
        // The trunk is 6 to 10 tall; roughly one block in six is the lit bark variant.
        int h = 6 + r.nextInt(5);
        if (!column(level, pos, h)) {
            return false;
        }
        BlockState bark = FloraBlocks.PORE_BARK.get().defaultBlockState();
        BlockState lit = FloraBlocks.PORE_BARK_LIT.get().defaultBlockState();
        BlockState shelf = FloraBlocks.SHELF_FUNGUS.get().defaultBlockState();
        BlockState pale = FloraBlocks.SHELF_FUNGUS_PALE.get().defaultBlockState();
        BlockState thread = FloraBlocks.SPORE_THREAD.get().defaultBlockState();
        for (int y = 0; y < h; y++) {
            level.setBlock(pos.above(y), r.nextInt(6) == 0 ? lit : bark, 3);
        }
        int n = 2 + r.nextInt(2);
        for (int k = 0; k < n; k++) {
            // Shelf heights run from 2 to h - 3. For h = 6 that gives 2 + nextInt(2), so y is 2 or
            // 3.
            int y = 2 + r.nextInt(Math.max(1, h - 4));
            Direction d = Direction.Plane.HORIZONTAL.getRandomDirection(r);
            put(level, pos.above(y).relative(d), shelf, pos);
            if (r.nextBoolean()) {
                // The optional second shelf sits diagonally, beside the first one, clockwise.
                put(level, pos.above(y).relative(d).relative(d.getClockWise()), shelf, pos);
            }
        }
        // The umbrella.
        BlockPos top = pos.above(h);
        // The cap is a 5×5 square at y = h, just above the trunk, minus its four corners: 21
        // cells. The 12 edge cells are shelf and the inner 9 are pale fungus.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (Math.abs(dx) == 2 && Math.abs(dz) == 2) {
                    continue;
                }
                boolean rim = Math.abs(dx) == 2 || Math.abs(dz) == 2;
                put(level, top.offset(dx, 0, dz), rim ? shelf : pale, pos);
                if (rim && r.nextInt(3) == 0) {
                    // About one rim cell in three drops a thread of 1 to 3 blocks.
                    int len = 1 + r.nextInt(3);
                    for (int t = 1; t <= len; t++) {
                        put(level, top.offset(dx, -t, dz), thread, pos);
                    }
                }
            }
        }
        // Reaches y = h + 1, the last cell column verified.
        put(level, top.above(), pale, pos);
        return true;
    }

    /** Pollen Crown: tall stalk under a frond dome, bulbs hanging at the rim. */
    private static boolean pollenCrown(ServerLevel level, BlockPos pos, RandomSource r) {
        // The stalk is 7 to 11 tall. top is the last stalk block, so the disc's centre stays stalk
        // because put will not overwrite it.
        int h = 7 + r.nextInt(5);
        if (!column(level, pos, h)) {
            return false;
        }
        BlockState stalk = FloraBlocks.POLLEN_STALK.get().defaultBlockState();
        BlockState frond = FloraBlocks.POLLEN_FROND.get().defaultBlockState();
        BlockState bulb = FloraBlocks.POLLEN_BULB.get().defaultBlockState();
        for (int y = 0; y < h; y++) {
            level.setBlock(pos.above(y), stalk, 3);
        }
        BlockPos top = pos.above(h - 1);
        int rad = 2 + r.nextInt(2);
        for (int dx = -rad; dx <= rad; dx++) {
            for (int dz = -rad; dz <= rad; dz++) {
                int d2 = dx * dx + dz * dz;
                // With rad = 2, d2 <= 5 keeps offsets like (2, 1) but drops (2, 2). The upper
                // layer (d2 <= 1) is then a 5-cell plus, and bulbs hang on one in four cells with
                // d2 >= 3.
                if (d2 <= rad * rad + 1) {
                    put(level, top.offset(dx, 0, dz), frond, pos);
                    if (d2 <= (rad - 1) * (rad - 1)) {
                        put(level, top.offset(dx, 1, dz), frond, pos);
                    }
                    if (d2 >= rad * rad - 1 && r.nextInt(4) == 0) {
                        put(level, top.offset(dx, -1, dz), bulb, pos);
                    }
                }
            }
        }
        // Sits above the upper frond layer, at y = h + 1.
        put(level, top.above(2), bulb, pos);
        return true;
    }

    /** Tube Thicket: a cluster of tube stalks, each capped with a mouth. */
    private static boolean tubeThicket(ServerLevel level, BlockPos pos, RandomSource r) {
        // Only pos through pos + 4 is verified. Taller tubes simply stop at the first blocked
        // cell.
        if (!column(level, pos, 3)) {
            return false;
        }
        BlockState tube = FloraBlocks.TUBE_STALK.get().defaultBlockState();
        BlockState mouth = FloraBlocks.TUBE_MOUTH.get().defaultBlockState();
        int n = 3 + r.nextInt(3);
        for (int k = 0; k < n; k++) {
            // Extra tubes start up to 2 blocks away in x and z at the same height.
            BlockPos base = k == 0 ? pos : pos.offset(r.nextInt(5) - 2, 0, r.nextInt(5) - 2);
            if (!base.equals(pos)) {
                // Extra tubes need a free spot standing on a sturdy floor.
                BlockState under = level.getBlockState(base.below());
                if (!free(level, base, pos) || !under.isFaceSturdy(level, base.below(), Direction.UP)) {
                    continue;
                }
            }
            // The first tube is 5 to 8 tall; the extra ones are 2 to 5.
            int h = (k == 0 ? 5 : 2) + r.nextInt(4);
            int y = 0;
            while (y < h && free(level, base.above(y), pos)) {
                level.setBlock(base.above(y), tube, 3);
                y++;
            }
            // The mouth goes above the last tube when free, otherwise it replaces the top tube. A
            // tube that placed nothing gets no mouth.
            if (y > 0 && free(level, base.above(y), pos)) {
                level.setBlock(base.above(y), mouth, 3);
            } else if (y > 0) {
                level.setBlock(base.above(y - 1), mouth, 3);
            }
        }
        return true;
    }
}
