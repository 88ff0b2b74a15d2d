/*
 * Places an invisible, walk-through paper sheet on the floor, whose PIECE state (0 to 3) picks a
 * suit piece. Right-clicking it, whether empty-handed or through the main hand, runs pick on the
 * server. pick sets that piece's bit in the player's IronManProgress picked mask, reports the
 * change and hands out SuitRecipe.blueprint(piece). The block itself stays in place, so each
 * player can take each piece once. On the client, getShape hides the outline using
 * IronManClientState.picked, so it relies on that mask holding the same bits as the server record.
 */
package com.melmelix.ironman.workshop;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** A suit-piece blueprint lying flat on the floor. Taking it gives the player that
 *  piece's blueprint, once per player. */
public class BlueprintSheetBlock extends net.minecraft.world.level.block.BaseEntityBlock {
    public static final com.mojang.serialization.MapCodec<BlueprintSheetBlock> CODEC =
            simpleCodec(BlueprintSheetBlock::new);
    /**
     * The 0 to 3 range gives one bit each in the picked masks, and it also indexes
     * SuitRecipe.NAMES and SuitRecipe.blueprint.
     */
    public static final net.minecraft.world.level.block.state.properties.IntegerProperty PIECE =
            net.minecraft.world.level.block.state.properties.IntegerProperty.create("piece", 0, 3);

    /** Paper on a floor. */
    private static final net.minecraft.world.phys.shapes.VoxelShape SHAPE =
            net.minecraft.world.level.block.Block.box(2, 0, 2, 14, 0.5, 14);

    public BlueprintSheetBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(PIECE, 0));
    }

    @Override protected com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.block.BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<net.minecraft.world.level.block.Block, net.minecraft.world.level.block.state.BlockState> builder) {
        builder.add(PIECE);
    }

    /** No block model is drawn. */
    @Override protected net.minecraft.world.level.block.RenderShape getRenderShape(net.minecraft.world.level.block.state.BlockState state) {
        return net.minecraft.world.level.block.RenderShape.INVISIBLE;
    }

    @Override protected net.minecraft.world.phys.shapes.VoxelShape getShape(net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        //client-side, a sheet this player already took can't be targeted
        if (context instanceof net.minecraft.world.phys.shapes.EntityCollisionContext ec
                && ec.getEntity() instanceof net.minecraft.world.entity.player.Player p
                && p.level().isClientSide
                && (com.melmelix.ironman.story.IronManClientState.picked & 1 << state.getValue(PIECE)) != 0) {
            return net.minecraft.world.phys.shapes.Shapes.empty();
        }
        return SHAPE;
    }

    /** Walkable. */
    @Override protected net.minecraft.world.phys.shapes.VoxelShape getCollisionShape(
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.BlockGetter level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        // This is separate from getShape, which still gives the outline and click target.
        return net.minecraft.world.phys.shapes.Shapes.empty();
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(
            net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return new MarkerBlockEntity(pos, state);
    }

    @Override protected net.minecraft.world.InteractionResult useWithoutItem(
            net.minecraft.world.level.block.state.BlockState state, net.minecraft.world.level.Level level,
            net.minecraft.core.BlockPos pos, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.phys.BlockHitResult hit) {
        // The client only returns success; the taking happens in pick on the server. sidedSuccess
        // gives SUCCESS on the client and CONSUME on the server.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) pick(sp, state.getValue(PIECE), pos);
        return net.minecraft.world.InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** With an item in hand, the main hand takes the sheet as well. */
    @Override protected net.minecraft.world.ItemInteractionResult useItemOn(
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.phys.BlockHitResult hit) {
        // The off-hand pass defers to default handling instead of calling pick, so holding items
        // in both hands does not take the sheet twice.
        if (hand != net.minecraft.world.InteractionHand.MAIN_HAND)
            return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) pick(sp, state.getValue(PIECE), pos);
        return net.minecraft.world.ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void pick(net.minecraft.server.level.ServerPlayer player, int piece, net.minecraft.core.BlockPos pos) {
        var rec = com.melmelix.ironman.story.IronManProgress.of(player);
        // For example, piece 1 tests bit 0b10.
        if ((rec.picked & 1 << piece) != 0) return; //already taken; one each
        rec.picked |= 1 << piece;
        // The bit is set and reported before the item is given, so a repeat click already sees the
        // sheet as taken.
        com.melmelix.ironman.story.IronManProgress.changed(player);
        net.minecraft.world.item.ItemStack sheet = new net.minecraft.world.item.ItemStack(SuitRecipe.blueprint(piece));
        // When the inventory is full, the blueprint is dropped at the player instead of being
        // lost.
        if (!player.getInventory().add(sheet)) player.drop(sheet, false);
        // playNotifySound plays only to this player.
        player.playNotifySound(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
        // The piece name comes from NAMES[piece] and forms the item's translation key. The true
        // flag shows the message in the action bar instead of chat.
        player.displayClientMessage(Component.translatable("message.melmelix.blueprint.taken",
                        Component.translatable("item.melmelix.blueprint_" + SuitRecipe.NAMES[piece]))
                .withStyle(ChatFormatting.AQUA), true);
    }
}
