/*
 * Core block of a multiblock trap, holding a facing and a shared FORMED flag in its state and
 * owning the TrapBlockEntity that carries the machine's logic. Once FORMED is true, the block
 * stops drawing its model and passes skylight. Ticking is delegated to the block entity's static
 * client or server tick, and item use and player breaking go through TrapPartBlock's static
 * helpers, the same as for the part blocks. When the block is replaced by anything else on the
 * server, and TrapBlockEntity.busy is false, the block entity is asked to revert before it is
 * removed.
 */
package com.melmelix.quantum.trap;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Core block of the Penning trap. It carries the trap's block entity and turns
 * invisible once the machine is formed.
 */
public class TrapBlock extends BaseEntityBlock {

    /**
     * Codec required by BaseEntityBlock; simpleCodec rebuilds the block from its Properties
     * through the constructor.
     */
    public static final MapCodec<TrapBlock> CODEC = simpleCodec(TrapBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    // shared with the trap's part blocks: true once the machine is assembled
    public static final BooleanProperty FORMED = TrapPartBlock.FORMED;

    public TrapBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new trap starts facing north and unformed; setValue only works because
        // createBlockStateDefinition adds both properties, otherwise it throws.
        registerDefaultState(((this.stateDefinition.any()).setValue(FACING, Direction.NORTH)).setValue(FORMED, false));
    }

    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FORMED is the same property object TrapPartBlock uses, so code that checks or sets
        // FORMED works on both blocks with one property.
        builder.add(FACING, FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // the formed machine is drawn by its block entity renderer instead
        return state.getValue(FORMED) ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrapBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The side is chosen when the ticker is requested; createTickerHelper returns null when
        // the given type is not CORE_BE, so no other block entity type gets these tick methods.
        return level.isClientSide
                ? createTickerHelper(type, TrapRegistry.CORE_BE.get(),
                        (lvl, pos, s, be) -> TrapBlockEntity.clientTick(lvl, pos, s, be))
                : createTickerHelper(type, TrapRegistry.CORE_BE.get(),
                        (lvl, pos, s, be) -> TrapBlockEntity.serverTick(lvl, pos, s, be));
    }

    /**
     * Only stack, level, pos, player and hand are forwarded; the state and the hit result are
     * ignored.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // handled the same way as on every other part of the trap
        return TrapPartBlock.use(stack, level, pos, player, hand);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // let light through once the block is invisible
        return state.getValue(FORMED);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // middle-clicking the trap core gives nothing
        return ItemStack.EMPTY;
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before super, while the block and its block entity are still in the level.
        TrapPartBlock.broken(level, pos, state, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The revert is skipped on the client, when TrapBlockEntity.busy is true, and when the new
        // state is still this block, so flipping FORMED or FACING does not trigger it.
        if (!TrapBlockEntity.busy && !state.is(newState.getBlock())
                && !level.isClientSide
                && level.getBlockEntity(pos) instanceof TrapBlockEntity be) {
            be.revert(pos); // removed by something other than the trap itself
        }
        // The base removal drops the block entity when the block changes, so revert must be called
        // first or it would find no TrapBlockEntity.
        super.onRemove(state, level, pos, newState, moved);
    }
}
