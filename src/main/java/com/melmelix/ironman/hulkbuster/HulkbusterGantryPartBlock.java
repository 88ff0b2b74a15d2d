/*
 * Invisible block for one cell of the gantry frame. Its block entity holds the core's position, so
 * each override looks up part, then core position, then the core's block entity. Breaking a part
 * by hand makes the core drop everything first, and any other removal removes the core block.
 * Clicks on a part go to the core's use method.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One invisible piece of the gantry frame. It gives the frame its collision, passes 
 * clicks on to the core, and takes the core down when it is removed.
 */
public class HulkbusterGantryPartBlock extends BaseEntityBlock {

    public static final MapCodec<HulkbusterGantryPartBlock> CODEC = simpleCodec(HulkbusterGantryPartBlock::new);
    /**
     * Values 0 and 1 match HulkbusterGantryDesign.DECK_PLATE and SOLID, which are the only kinds
     * the design's PARTS table uses.
     */
    public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 1);

    public HulkbusterGantryPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New parts start as deck plates until a placer sets KIND to SOLID.
        registerDefaultState(stateDefinition.any().setValue(KIND, HulkbusterGantryDesign.DECK_PLATE));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(KIND);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A SOLID part is a full cube. Anything else, which here can only be DECK_PLATE, takes the
        // core block's PLATE shape, so the deck can be walked on.
        return state.getValue(KIND) == HulkbusterGantryDesign.SOLID
                ? Shapes.block()
                : HulkbusterGantryBlock.PLATE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HulkbusterGantryPartBlockEntity(pos, state);
    }

    /** The core position this part belongs to, or null. */
    private static BlockPos core(Level level, BlockPos pos) {
        // Gives null when there is no part block entity at pos. Otherwise it gives whatever the
        // part has stored.
        return level.getBlockEntity(pos) instanceof HulkbusterGantryPartBlockEntity part ? part.core() : null;
    }

    private static HulkbusterGantryBlockEntity coreEntity(Level level, BlockPos pos) {
        BlockPos core = core(level, pos);
        // Both checks must pass: the part must know its core, and a gantry block entity must still
        // sit there. If the core is gone, this gives null, so clicks pass and breaking the part
        // drops nothing.
        return core != null && level.getBlockEntity(core) instanceof HulkbusterGantryBlockEntity be ? be : null;
    }

    /* Breaking any part breaks the whole frame and gives back what it cost. */

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        HulkbusterGantryBlockEntity be = coreEntity(level, pos);
        // Runs only on the server and before super, while the core still holds its payments and
        // blueprint. The items land at the core's front, not at this part.
        if (be != null && !level.isClientSide) be.dropEverything(player);
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** Any other removal of a part, such as by pistons, explosions or commands, also 
     *  removes the core. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped when the block stays the same and only its state changes, or when Mirage reports
        // a swap in progress or this spot as a mirage block.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && !Mirage.swapping()
                && !Mirage.isMirageBlock(level, pos)) {
            BlockPos core = core(level, pos);
            // Only removes the core if that position still holds the gantry block, so a different
            // block placed there since is left alone.
            if (core != null && level.getBlockState(core).is(HulkbusterRegistry.GANTRY.get())) {
                level.removeBlock(core, false);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /* Clicks on any part are handed to the core. */

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        HulkbusterGantryBlockEntity be = coreEntity(level, pos);
        if (be == null) return InteractionResult.PASS;
        be.use(player, ItemStack.EMPTY);
        // The core's use returns at once on the client, so only the server acts. The client still
        // reports success for the hand swing.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        HulkbusterGantryBlockEntity be = coreEntity(level, pos);
        // Only main-hand clicks reach the core, so one click can't pay in or load twice.
        if (hand != InteractionHand.MAIN_HAND || be == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        be.use(player, stack);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }
}
