/*
 * Models a three-block missile lying on the floor, where every cell shares one FACING and a PART
 * value and only the middle cell carries the stock. Placement sets only FACING, leaving PART at
 * MIDDLE and KIND at 2, so a hand-placed block is a lone middle. Clicks on any cell are resolved
 * through middle() to the middle's block entity, which does the salvaging. The outline follows the
 * facing axis, so the body always runs along the missile's length.
 */
package com.melmelix.ironman.workshop;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A Jericho missile lying in the cave, three blocks long: tail, middle and nose along
 * {@link #FACING}. The middle keeps the salvage stock ({@link JerichoMissileBlockEntity}); clicks
 * on the tail or nose go to it. {@link #KIND} picks what the missile still holds.
 */
public class JerichoMissileBlock extends BaseEntityBlock {
    public static final MapCodec<JerichoMissileBlock> CODEC = simpleCodec(JerichoMissileBlock::new);

    /** The three blocks of the missile. */
    public enum Part implements StringRepresentable {
        /**
         * Each constant serializes to the lowercase name passed here, which is the value the part
         * property takes in saved block states.
         */
        TAIL("tail"), MIDDLE("middle"), NOSE("nose");

        private final String name;

        Part(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    /** Which stock the missile carries ({@link JerichoMissileBlockEntity#stockFor}). */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 3);

    /** The body, lying along Z. */
    private static final VoxelShape SHAPE_Z = Block.box(3, 0, 0, 13, 11, 16);
    /** The same body along X. */
    private static final VoxelShape SHAPE_X = Block.box(0, 0, 3, 16, 11, 13);

    public JerichoMissileBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A middle default means a state built without an explicit PART still gets a block entity
        // from newBlockEntity.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.MIDDLE).setValue(KIND, 2));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART, KIND);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turns the missile back toward the placer: a player looking north places a block whose
        // FACING is south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // NORTH and SOUTH use the Z-long box, EAST and WEST the X-long one; both are 10 sixteenths
        // wide and 11 high.
        return state.getValue(FACING).getAxis() == Direction.Axis.X ? SHAPE_X : SHAPE_Z;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // One stock per missile, kept by its middle block.
        return state.getValue(PART) == Part.MIDDLE ? new JerichoMissileBlockEntity(pos, state) : null;
    }

    /** The middle block of the missile {@code state} at {@code pos} belongs to. */
    private static BlockPos middle(BlockPos pos, BlockState state) {
        // The tail sits one block behind the middle along FACING and the nose one block ahead of
        // it. Example: facing north (negative Z), a tail at z=5 steps north to z=4, and a nose at
        // z=3 steps south to z=4.
        Direction facing = state.getValue(FACING);
        return switch (state.getValue(PART)) {
            case TAIL -> pos.relative(facing);
            case NOSE -> pos.relative(facing.getOpposite());
            default -> pos;
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // If the middle cell is gone or holds another kind of block entity, nothing is salvaged,
        // but the click still reports success.
        if (level.getBlockEntity(middle(pos, state)) instanceof JerichoMissileBlockEntity be) be.salvage(player);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The game offers a click once per hand; turning away the off hand keeps one click from
        // salvaging twice.
        if (hand != InteractionHand.MAIN_HAND) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The held stack is not inspected, so an item in hand salvages exactly as an empty hand
        // does.
        if (level.getBlockEntity(middle(pos, state)) instanceof JerichoMissileBlockEntity be) be.salvage(player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
