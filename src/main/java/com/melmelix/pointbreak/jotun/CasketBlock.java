/*
 * A pedestal block with a box shape smaller than a full cell. Using it with an empty hand passes
 * the player and position to JotunheimTrip.touchCasket on the server only.
 */
package com.melmelix.pointbreak.jotun;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Casket of Ancient Winters on its pedestal. Touching it is answered by
 * {@link JotunheimTrip#touchCasket}: held fast during a trip, cold otherwise.
 */
public class CasketBlock extends Block {

    /**
     * simpleCodec builds the block from its properties alone; codec() returns this instance.
     */
    public static final MapCodec<CasketBlock> CODEC = simpleCodec(CasketBlock::new);

    /** The casket is smaller than its cell. */
    private static final VoxelShape SHAPE = Block.box(2, 0, 3, 14, 11, 13);

    public CasketBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The box in sixteenths spans x 2 to 14, y 0 to 11 and z 3 to 13; by default collision
        // uses the same shape.
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp) JotunheimTrip.touchCasket(sp, pos);
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
