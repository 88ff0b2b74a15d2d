package com.melmelix.nanotech;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The nanite microscope. Using a nano item on an empty stage puts one on as the sample; using
 * the scope with a sample opens the eyepiece ({@link NanoNetwork.ScopeOpen}); sneaking takes the
 * sample back. The sample is held by {@link MicroscopeBlockEntity}.
 */
public class MicroscopeBlock extends BaseEntityBlock {

    public static final MapCodec<MicroscopeBlock> CODEC = simpleCodec(MicroscopeBlock::new);

    /** Foot, stage (its top at 7, where the renderer lays the slide) and the arm with the tube. */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(3, 0, 3, 13, 2, 13),
            Block.box(4, 6, 4, 12, 7, 12),
            Block.box(6, 2, 10, 10, 14, 13),
            Block.box(6.5, 9, 5.5, 9.5, 16, 9.5));

    public MicroscopeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MicroscopeBlockEntity(pos, state);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // Only a nano item goes on the stage, and only onto an empty one.
        if (!(stack.getItem() instanceof NanoItem)
                || !(level.getBlockEntity(pos) instanceof MicroscopeBlockEntity be) || be.hasSample()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            be.setSample(stack.copyWithCount(1));
            if (!player.getAbilities().instabuild) stack.shrink(1);
            level.playSound(null, pos, NanoRegistry.SCOPE_FOCUS.get(), SoundSource.BLOCKS, 0.6F, 1.2F);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof MicroscopeBlockEntity be) || !be.hasSample()) {
            return InteractionResult.PASS;
        }
        if (player instanceof ServerPlayer sp) {
            if (sp.isShiftKeyDown()) {
                // Sneaking takes the sample back into the hand, or drops it when the hand is full.
                ItemStack out = be.takeSample();
                if (!sp.getInventory().add(out)) sp.drop(out, false);
            } else {
                // known lets the eyepiece tell whether the makeup was already learned.
                PacketDistributor.sendToPlayer(sp, new NanoNetwork.ScopeOpen(pos,
                        NanoResearch.has(sp, NanoResearch.MAKEUP)));
                level.playSound(null, pos, NanoRegistry.SCOPE_FOCUS.get(), SoundSource.BLOCKS, 0.5F, 1.0F);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A sample still on the stage drops when the microscope goes.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof MicroscopeBlockEntity be && be.hasSample()) {
            Block.popResource(level, pos, be.takeSample());
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
