/*
 * Defines a rotor block whose state carries a size from 0 to 2 and an axis, defaulting to DECK on
 * the vertical axis. Every placed rotor gets its own HubRotorBlockEntity, and the animated entity
 * render shape hands all drawing to that block entity.
 */
package com.melmelix.helicarrier.world;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A rotor of the Helicarrier hub. It is drawn through its block entity
 * ({@link HubRotorBlockEntity}) rather than as a block model.
 */
public class HubRotorBlock extends BaseEntityBlock {
    /**
     * simpleCodec rebuilds the block from its Properties alone; codec() returns this instance.
     */
    public static final MapCodec<HubRotorBlock> CODEC = simpleCodec(HubRotorBlock::new);

    /**
     * These three are the only values SIZE accepts, since the property's range is inclusive from
     * DECK to FAN; a fourth size needs that upper bound raised.
     */
    public static final int DECK = 0;
    public static final int TURBINE = 1;
    public static final int FAN = 2;

    public static final IntegerProperty SIZE = IntegerProperty.create("size", DECK, FAN);
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

    public HubRotorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // createBlockStateDefinition has already run inside the super constructor, so both SIZE
        // and AXIS exist on stateDefinition here.
        registerDefaultState(stateDefinition.any()
                .setValue(SIZE, DECK)
                .setValue(AXIS, Direction.Axis.Y));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SIZE, AXIS);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new HubRotorBlockEntity(pos, state);
    }
}
