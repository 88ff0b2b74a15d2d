/*
 * A horizontally facing block whose KIND value picks one of 99 entries in the Props tables for
 * outline, collision and light. A static initializer precomputes an outline and a collision shape
 * for each kind and each of the four horizontal facings by rotating the north-facing box from
 * Props.SHAPE, so the shape methods are plain array lookups. Using a block of kind 75 or 76 on the
 * server hands the player and the kind to BannerLab; every other kind passes.
 */
package com.melmelix.kolkata;

import com.melmelix.kolkata.plan.Props;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * A prop block. FACING rotates its body (4-way); KIND selects the body's
 * shape, solidity and light from Props. Non-solid kinds have no collision.
 */
public class KolkataPropBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<KolkataPropBlock> CODEC = simpleCodec(KolkataPropBlock::new);
    /**
     * The range 0..98 gives 99 values, matching the 99-slot shape arrays and the Props tables
     * indexed by kind.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty KIND = net.minecraft.world.level.block.state.properties.IntegerProperty
            .create("kind", 0, 98);

    private static final java.util.Map<Direction, net.minecraft.world.phys.shapes.VoxelShape[]> OUTLINE = new java.util.EnumMap<>(
            Direction.class);
    private static final java.util.Map<Direction, net.minecraft.world.phys.shapes.VoxelShape[]> COLLIDE = new java.util.EnumMap<>(
            Direction.class);
    static {
        // Fills all four horizontal facings, so every FACING value a state can hold has an array
        // in both maps.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            net.minecraft.world.phys.shapes.VoxelShape[] o = new net.minecraft.world.phys.shapes.VoxelShape[99];
            net.minecraft.world.phys.shapes.VoxelShape[] c = new net.minecraft.world.phys.shapes.VoxelShape[99];
            for (int k = 0; k < 99; k++) {
                // Each entry is read as x0, y0, z0, x1, y1, z1 in sixteenths of a block, as laid
                // out for a north-facing body.
                int[] b = Props.SHAPE[k];
                // outline = the full volume; collision only for solid kinds
                o[k] = box(d, b[0], b[1], b[2], b[3], Math.max(b[1] + 0.5, b[4]), b[5]);
                // Solid kinds share the outline shape for collision. Non-solid kinds get an empty
                // shape, so entities pass through them while the outline still shows.
                c[k] = Props.SOLID[k] ? o[k] : net.minecraft.world.phys.shapes.Shapes.empty();
            }
            OUTLINE.put(d, o);
            COLLIDE.put(d, c);
        }
    }

    /**
     * Rotates a north-facing box about the block centre. For x 0..4 and z 2..6, EAST gives x
     * 10..14 and z 0..4, SOUTH gives x 12..16 and z 10..14, and WEST gives x 2..6 and z 12..16.
     */
    static net.minecraft.world.phys.shapes.VoxelShape box(Direction d, double x0, double y0, double z0, double x1,
            double y1, double z1) {
        switch (d) {
            case EAST:
                return Block.box(16 - z1, y0, x0, 16 - z0, y1, x1);
            case SOUTH:
                return Block.box(16 - x1, y0, 16 - z1, 16 - x0, y1, 16 - z0);
            case WEST:
                return Block.box(z0, y0, 16 - x1, z1, y1, 16 - x0);
            // NORTH, and any vertical direction, returns the box unrotated.
            default:
                return Block.box(x0, y0, z0, x1, y1, z1);
        }
    }

    public KolkataPropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(KIND, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, KIND);
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state,
            net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
        return OUTLINE.get(state.getValue(FACING))[state.getValue(KIND)];
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(BlockState state,
            net.minecraft.world.level.BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLIDE.get(state.getValue(FACING))[state.getValue(KIND)];
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state,
            net.minecraft.world.level.BlockGetter level, BlockPos pos) {
        // Returning true lets skylight pass down through every kind, solid or not.
        return true;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        int kind = state.getValue(KIND);
        // Any other kind returns PASS, so the interaction falls through to normal handling.
        if (kind != 75 && kind != 76)
            return InteractionResult.PASS;
        // BannerLab runs only on the logical server and only for a ServerPlayer. The client still
        // reports success, so the use is treated as handled on both sides.
        if (!level.isClientSide && player instanceof ServerPlayer sp)
            BannerLab.use(sp, kind);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Light level a prop body emits. */
    public static int light(BlockState s) {
        // Looks up the light level in Props.LIGHT by the state's KIND.
        return Props.LIGHT[s.getValue(KIND)];
    }
}
