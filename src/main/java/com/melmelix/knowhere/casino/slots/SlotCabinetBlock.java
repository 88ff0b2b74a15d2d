/*
 * Builds a two-block slot cabinet from one placed block. Placement checks for room above and faces
 * the cabinet toward the player, setPlacedBy then writes the upper half, and breaking either half
 * clears its partner. Only the lower half holds a block entity, and every use from either half
 * resolves to that lower position. The upper state is copied from the placed lower state, so
 * placement must come first.
 */
package com.melmelix.knowhere.casino.slots;

import com.melmelix.knowhere.SlotMachine;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The casino's two-block slot cabinet. It is drawn whole by the lower half's block entity
 * ({@code SlotCabinetRenderer}); using either half seats the player or pulls the lever through
 * {@link SlotMachine#use}, keyed on the lower half.
 */
public class SlotCabinetBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * The codec needs only the block properties, since the block keeps no other constructor state.
     */
    public static final MapCodec<SlotCabinetBlock> CODEC = simpleCodec(SlotCabinetBlock::new);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    public SlotCabinetBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default is the lower half, so placement always yields the lower block; the upper one
        // is derived afterwards.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, HALF);
    }

    /** Only the lower half carries the block entity, so the cabinet is drawn once. */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new SlotCabinetBlockEntity(pos, state) : null;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked model and draws only through the block entity
        // renderer, so the upper half, having no entity, draws nothing itself.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Faces the player; needs room for the upper half. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        // With a max build height of 320, a click at y 319 leaves no row for the upper half, so
        // null refuses the placement.
        if (pos.getY() >= level.getMaxBuildHeight() - 1 || !level.getBlockState(pos.above()).canBeReplaced(context))
            return null;
        // A player looking north gets a cabinet facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        // The upper half keeps the lower half's facing and only flips HALF.
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    /** Breaking either half takes the other with it. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The partner is one block up from the lower half, one block down from the upper half.
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        // Flag 35 is update-all (3) plus 32, which suppresses the other half's drops.
        if (!level.isClientSide && level.getBlockState(other).is(this))
            level.setBlock(other, Blocks.AIR.defaultBlockState(), 35);
        // Only the half actually broken goes through the normal destroy path and may drop the
        // item.
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // A click on the upper half maps one block down, so SlotMachine.use always gets the lower
        // position where the block entity lives.
        BlockPos base = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        // Only the server starts the slot logic.
        if (!level.isClientSide && player instanceof ServerPlayer sp) SlotMachine.use(sp, base);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
