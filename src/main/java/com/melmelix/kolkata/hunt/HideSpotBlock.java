package com.melmelix.kolkata.hunt;

import com.melmelix.kolkata.plan.KolkataCodes;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Kolkata Hunt — the hide spots: grates, vents, lockers and cabinets.
 * Using a spot hands the player to {@link HideSpots}; each kind has its
 * own shapes and peek lean (see {@link #peekOffset}).
 */
public class HideSpotBlock extends HorizontalDirectionalBlock {
    public static final int GRATE = 0, VENT = 1, LOCKER = 2, CABINET = 3;

    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /** Door open. */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");

    private final int kind;
    private final MapCodec<HideSpotBlock> codec;
    /**
     * Per facing, eight shapes indexed kind*2 + half, matching shape(); the kinds must stay 0 to 3
     * in that order.
     */
    private static final Map<Direction, VoxelShape[]> SHAPES = new EnumMap<>(Direction.class);

    /** A north-facing box turned to face {@code d}. */
    static VoxelShape box(Direction d, double x0, double y0, double z0,
                          double x1, double y1, double z1) {
        // Each case rotates the north box about the block centre; SOUTH mirrors x and z, so a
        // north box at z 2..16 becomes z 0..14.
        VoxelShape s = switch (d) {
            case SOUTH -> Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case EAST -> Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case WEST -> Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            default -> Block.box(x0, y0, z0, x1, y1, z1);
        };
        return s;
    }

    static {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            SHAPES.put(d, new VoxelShape[]{
                    // GRATE: a slab at the top of the block, lower and upper
                    Block.box(0, 13, 0, 16, 16, 16),
                    Block.box(0, 13, 0, 16, 16, 16),
                    // VENT: full blocks, lower and upper
                    Shapes.block(),
                    Shapes.block(),
                    // LOCKER: lower, upper
                    box(d, 1, 0, 2, 15, 16, 16), box(d, 1, 0, 2, 15, 15, 16),
                    // CABINET: lower, upper
                    box(d, 0, 0, 2, 16, 16, 16), box(d, 0, 0, 2, 16, 13, 16),
            });
        }
    }

    public HideSpotBlock(int kind, Properties properties) {
        super(properties);
        this.kind = kind;
        // The codec rebuilds with the same kind, since kind is not a block-state property.
        this.codec = simpleCodec(p -> new HideSpotBlock(kind, p));
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(OPEN, false).setValue(OCCUPIED, false));
    }

    public int kind() { return kind; }

    /**
     * How far each kind leans when peeking, as (along facing, sideways, up)
     * blocks.
     */
    public static double[] peekLean(int kind) {
        return switch (kind) {
            case GRATE -> new double[]{0.15, 0.0, 1.25};   // mostly straight up
            case CABINET -> new double[]{0.45, 0.1, 0.0};
            default -> new double[]{0.45, 0.22, 0.0};      // vent / locker
        };
    }

    /**
     * The peek offset for a spot facing {@code facing}, scaled by
     * {@code k} from 0 (no lean) to 1 (full lean).
     */
    public static Vec3 peekOffset(int kind, int facing, double k) {
        double[] l = peekLean(kind);
        int fx = KolkataCodes.dx(facing), fz = KolkataCodes.dz(facing);
        // The sideways part turns with facing: with facing giving (fx,fz)=(0,-1) and full lean
        // k=1, a locker moves (−0.22, 0, −0.45).
        return new Vec3((fx * l[0] + fz * l[1]) * k, l[2] * k, (fz * l[0] - fx * l[1]) * k);
    }

    /** True for every kind but the grate. */
    public boolean tall() { return kind != GRATE; }

    @Override protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return codec; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, HALF, OPEN, OCCUPIED);
    }

    private VoxelShape shape(BlockState s) {
        boolean upper = s.getValue(HALF) == DoubleBlockHalf.UPPER;
        return SHAPES.get(s.getValue(FACING))[kind * 2 + (upper ? 1 : 0)];
    }

    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        return shape(s);
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) {
        // The grate keeps its collision even when occupied, so it stays a floor to walk on.
        if (kind == GRATE) return shape(s); // the grate always collides
        // an occupied spot, or an open vent, lets entities through
        if (s.getValue(OCCUPIED) || s.getValue(OPEN) && kind == VENT) return Shapes.empty();
        return shape(s);
    }

    @Override protected boolean propagatesSkylightDown(BlockState s, BlockGetter l, BlockPos p) { return true; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            // the upper half resolves to the lower: one occupant-state per spot
            BlockPos base = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
            HideSpots.use(sp, base);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
