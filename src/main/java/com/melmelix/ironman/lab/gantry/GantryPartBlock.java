/*
 * Provides the invisible, collidable blocks that make up a gantry. Each part's block entity
 * records its core's position, which core() reads back. The KIND state picks the shape: a narrow
 * pillar, or the platform shape shared with the core block. Clicks on a part, with or without an
 * item, go to GantryUse.use at the core. Breaking a part drops the kit in playerWillDestroy while
 * the core still stands, then onRemove deletes the core.
 */
package com.melmelix.ironman.lab.gantry;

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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A piece of the assembled gantry. Invisible, solid for collision and
 * outlines, and a use-proxy: interacting with any part is handled as a use
 * of the core. Breaking a part removes the core as well.
 */
public class GantryPartBlock extends BaseEntityBlock {
	public static final MapCodec<GantryPartBlock> CODEC = simpleCodec(GantryPartBlock::new);

	/** 0 = platform, 1 = pillar. */
	public static final IntegerProperty KIND = IntegerProperty.create("kind", 0, 1);

	/**
	 * Pixel units: a 10/16-wide column centred in the cell, full block height.
	 */
	private static final VoxelShape PILLAR = Block.box(3, 0, 3, 13, 16, 13);

	public GantryPartBlock(Properties properties) {
		super(properties);
		// Platform is the default; pillar slots need KIND 1, matching the kind column of
		// GantryDesign.PARTS.
		registerDefaultState(stateDefinition.any().setValue(KIND, 0));
	}

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {return CODEC;}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(KIND);
	}

	@Override
	protected RenderShape getRenderShape(BlockState state) {return RenderShape.INVISIBLE;}

	@Override
	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
		return state.getValue(KIND) == 1 ? PILLAR : SuitAssemblyGantryBlock.PLATFORM;
	}

	@Override
	public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
		return new GantryPartBlockEntity(pos, state);
	}

	private static BlockPos core(Level level, BlockPos pos) {
		// Null when the cell has no part block entity; every caller treats that as a part with no
		// core.
		return level.getBlockEntity(pos) instanceof GantryPartBlockEntity part ? part.core() : null;
	}

	@Override
	public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
		// Breaking a part of a standing gantry drops its kit.
		BlockPos core = core(level, pos);
		// Runs before the block is removed, so the core is still present; if the core is already
		// gone, nothing is dropped.
		if (core != null && level.getBlockState(core).is(GantryRegistry.GANTRY.get()))
			SuitAssemblyGantryBlock.dropKit(level, pos, core, player);
		return super.playerWillDestroy(level, pos, state, player);
	}

	@Override
	protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
		// Take the core with it, unless only the state changed or a Mirage
		// swap is replacing the block.
		if (!state.is(newState.getBlock()) && !level.isClientSide
			&& !com.melmelix.ability.stone.reality.mirage.Mirage.swapping()
			&& !com.melmelix.ability.stone.reality.mirage.Mirage.isMirageBlock(level, pos)) {
			BlockPos core = core(level, pos);
			// The core must still be the gantry block, so a stale stored position never removes
			// some other block.
			if (core != null && level.getBlockState(core).is(GantryRegistry.GANTRY.get()))
				level.removeBlock(core, false);
		}
		// Must still run so the base class can clear this cell's block entity.
		super.onRemove(state, level, pos, newState, movedByPiston);
	}

	@Override
	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
	                                           Player player, BlockHitResult hit) {
		BlockPos core = core(level, pos);
		// PASS leaves a part that has no core to default handling.
		if (core == null) return InteractionResult.PASS;
		GantryUse.use(level, core, player, ItemStack.EMPTY);
		// SUCCESS on the client, CONSUME on the server.
		return InteractionResult.sidedSuccess(level.isClientSide);
	}

	@Override
	protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
	                                          Player player, InteractionHand hand, BlockHitResult hit) {
		BlockPos core = core(level, pos);
		// Off-hand clicks pass on, so one click is forwarded once; unlinked parts fall through to
		// useWithoutItem, which passes when there is no core.
		if (hand != InteractionHand.MAIN_HAND || core == null)
			return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
		// Same handling as a click on the core.
		GantryUse.use(level, core, player, stack);
		return ItemInteractionResult.sidedSuccess(level.isClientSide);
	}
}
