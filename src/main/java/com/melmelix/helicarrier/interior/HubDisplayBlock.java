package com.melmelix.helicarrier.interior;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A lit hub display — a horizontally facing block whose screen is drawn by
 * HubDisplayRenderer. {@link #KIND} picks what the screen shows.
 */
public class HubDisplayBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<HubDisplayBlock> CODEC = simpleCodec(HubDisplayBlock::new);

    /** Which screen the display shows; world generation sets it from the layout's extra value. */
    public static final EnumProperty<HubDisplayKind> KIND = EnumProperty.create("kind", HubDisplayKind.class);

    public HubDisplayBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(KIND, HubDisplayKind.MAP));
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
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The screen faces the player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity carries no data; it only lets the renderer draw the screen.
        return new HubFixtureBlockEntity(HubInteriorRegistry.DISPLAY_BE.get(), pos, state);
    }
}
