/*
 * Places a thin, horizontally facing sheet whose block entity holds a machine id, and turns that
 * id plus the sheet's position and facing into the machine's site. The item form carries the same
 * id. Breaking by a survival player, pick-block and the sneaking pickup all build their item
 * through itemOf, which reads the block entity before the block is gone. A plain use with an empty
 * hand asks SupeMachines how many parts the site still lacks and shows that count in the action
 * bar.
 */
package com.melmelix.ironman.lab.supe;

import com.mojang.serialization.MapCodec;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A placed blueprint sheet. It names a machine, and its position and facing fix
 * where that machine's site lies.
 */
public class SupeBlueprintBlock extends BaseEntityBlock {

    public static final MapCodec<SupeBlueprintBlock> CODEC = simpleCodec(SupeBlueprintBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * One pixel tall over the whole cell: x and z run 0 to 16 of 16 and y runs 0 to 1, so the
     * sheet lies flat on the floor.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 1, 16);

    public SupeBlueprintBlock(Properties properties) {
        super(properties);
        // NORTH is only the fallback; getStateForPlacement sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * A player looking north gets a sheet with FACING south, and site() later reads this facing as
     * the machine's rotation.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // the sheet faces back toward the player who placed it
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed sheet gets its own block entity, which stores the machine id; the block
        // state holds only the facing.
        return new SupeBlueprintBlockEntity(pos, state);
    }

    /**
     * The site a sheet names: the machine's blueprint spot, rotated by the
     * sheet's facing, is taken back off the sheet's position.
     */
    public static SupeFormed site(SupeMachine machine, BlockPos sheetPos, BlockState sheetState) {
        // The state passed in must be a sheet's state, since FACING is read from it directly.
        return site(machine, sheetPos, sheetState.getValue(FACING));
    }

    public static SupeFormed site(SupeMachine machine, BlockPos sheetPos, Direction facing) {
        int rot = SupeFormed.rotOf(facing);
        BlockPos spot = machine.blueprintSpot();
        // The rotated spot offset is subtracted from the sheet's position, and the result becomes
        // the site's origin, with rot stored alongside.
        return new SupeFormed(machine, sheetPos.subtract(SupeFormed.rotate(spot.getX(), spot.getY(), spot.getZ(), rot)), rot);
    }

    /** the sheet as an item, carrying its machine when it has one */
    public static ItemStack itemOf(net.minecraft.world.level.Level level, BlockPos pos) {
        // Null here covers a missing or foreign block entity, a blank sheet, and any case where
        // machine() returns null.
        SupeMachine m = level.getBlockEntity(pos) instanceof SupeBlueprintBlockEntity be ? be.machine() : null;
        // The fallback is a plain sheet with no custom data, which SupeBlueprintItem.place refuses
        // to put down.
        return m == null
                ? new ItemStack(SupeRegistry.BLUEPRINT_ITEM.get())
                : SupeBlueprintItem.of(m);
    }

    @Override
    public net.minecraft.world.item.ItemStack getCloneItemStack(net.minecraft.world.level.LevelReader level,
                                                                BlockPos pos, BlockState state) {
        // Only a full Level can look up the block entity; any other reader gets a plain sheet.
        return level instanceof net.minecraft.world.level.Level l
                ? itemOf(l, pos)
                : new net.minecraft.world.item.ItemStack(SupeRegistry.BLUEPRINT_ITEM.get());
    }

    @Override
    public BlockState playerWillDestroy(net.minecraft.world.level.Level level, BlockPos pos,
                                        BlockState state, Player player) {
        // The client side and creative players drop nothing here; the drop is read from the block
        // entity before the block is removed.
        if (!level.isClientSide && !player.isCreative()) {
            net.minecraft.world.level.block.Block.popResource(level, pos, itemOf(level, pos));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, net.minecraft.world.level.Level level,
                                               BlockPos pos, Player player, BlockHitResult hit) {
        // Any held main-hand item passes the click on untouched.
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;

        // The client only reports success; the server does the pickup and the report.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        // sneaking picks the sheet back up, machine and all
        if (player.isSecondaryUseActive()) {
            // This is read before the block becomes air, because removing the block also removes
            // the block entity holding the id. setBlock does not go through playerWillDestroy, so
            // this is the only drop.
            ItemStack sheet = itemOf(level, pos);
            level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // With a full inventory, the sheet is dropped at the player instead.
            if (!player.getInventory().add(sheet)) player.drop(sheet, false);
            level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1f);
            player.displayClientMessage(Component.translatable("message.melmelix.supe.picked_up")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }

        // a plain use reports what the machine is still missing
        if (level.getBlockEntity(pos) instanceof SupeBlueprintBlockEntity be && be.site() != null) {
            SupeFormed site = be.site();
            int missing = com.melmelix.ironman.lab.supe.SupeMachines.missing(level, site);
            player.displayClientMessage(Component.translatable("message.melmelix.supe.missing",
                    site.machine().name(), missing).withStyle(ChatFormatting.GRAY), true);
        }
        return InteractionResult.CONSUME;
    }
}
