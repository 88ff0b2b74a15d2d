package com.melmelix.knowhere.arcade;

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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A two-block arcade cabinet of one {@link CabinetType}. Using either half plays its game: the
 * server opens a session ({@link ArcadeServer#begin}) and the client opens the screen through
 * {@link ArcadeHooks#openScreen}, both keyed on the lower half. DIM darkens the screen while the
 * machine idles or flickers.
 */
public class ArcadeCabinetBlock extends HorizontalDirectionalBlock {

    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /** Screen dark. */
    public static final BooleanProperty DIM = BooleanProperty.create("dim");

    private final CabinetType type;
    private final MapCodec<ArcadeCabinetBlock> codec;

    public ArcadeCabinetBlock(CabinetType type, BlockBehaviour.Properties props) {
        super(props);
        this.type = type;
        // The codec rebuilds with the same type, since the type is not a block-state property.
        this.codec = simpleCodec(p -> new ArcadeCabinetBlock(type, p));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER).setValue(DIM, false));
    }

    public CabinetType type() {
        return type;
    }

    /** Whether the screen is dark while nobody plays: only the out-of-order machine is. */
    public boolean idleDim() {
        return type.outOfOrderNote();
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACING, HALF, DIM);
    }

    /** Faces the player; needs room for the upper half. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        if (pos.getY() >= level.getMaxBuildHeight() - 1 || !level.getBlockState(pos.above()).canBeReplaced(context))
            return null;
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(DIM, idleDim());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        level.setBlock(pos.above(), state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_ALL);
    }

    /** Breaking either half takes the other with it. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        BlockPos other = state.getValue(HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        // Flag 35 is update-all (3) plus 32, which suppresses the other half's drops.
        if (!level.isClientSide && level.getBlockState(other).is(this))
            level.setBlock(other, Blocks.AIR.defaultBlockState(), 35);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Decorative machines run no game.
        if (!type.playable()) return InteractionResult.PASS;
        BlockPos base = state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
        if (level.isClientSide) ArcadeHooks.openScreen.accept(type.game(), base);
        else if (player instanceof ServerPlayer sp) ArcadeServer.begin(sp, base, type);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
