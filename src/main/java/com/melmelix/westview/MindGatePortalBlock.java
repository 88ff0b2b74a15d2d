package com.melmelix.westview;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * One block of the Mind gate's opening (laid by {@link MindGateLayout}). It draws no model;
 * its block entity's renderer draws the portal. A player stepping in goes through
 * {@link MindGate#enter} into Westview.
 */
public class MindGatePortalBlock extends BaseEntityBlock {

    public static final MapCodec<MindGatePortalBlock> CODEC = simpleCodec(MindGatePortalBlock::new);

    public MindGatePortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // Only the block entity renderer shows the portal.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only players cross; free and the cooldown are checked by enter.
        if (!level.isClientSide && entity instanceof ServerPlayer player) {
            MindGate.enter(player);
        }
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MindGatePortalBlockEntity(pos, state);
    }
}
