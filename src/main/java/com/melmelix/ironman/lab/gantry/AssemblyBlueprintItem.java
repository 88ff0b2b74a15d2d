package com.melmelix.ironman.lab.gantry;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The suit-assembly gantry's blueprint. Used on the ground it lays the drafting sheet
 * ({@link GantryBlueprintBlock}), owned by the player who laid it. Also holds the gantry's
 * shared action-bar line.
 */
public class AssemblyBlueprintItem extends Item {
    public AssemblyBlueprintItem(Item.Properties properties) {
        super(properties);
    }

    /** Shows {@code key} on the player's action bar in {@code style}. */
    public static void say(Player player, String key, ChatFormatting style) {
        say(player, Component.translatable(key), style);
    }

    /** Shows {@code line} on the player's action bar in {@code style}. */
    public static void say(Player player, Component line, ChatFormatting style) {
        player.displayClientMessage(line.copy().withStyle(style), true);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockPos pos = place.getClickedPos();
        Player player = context.getPlayer();
        if (!place.canPlace() || player == null) return InteractionResult.FAIL;
        if (!(level instanceof ServerLevel server)) return InteractionResult.SUCCESS;

        BlockPos below = pos.below();
        if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
            say(player, "message.melmelix.gantry.ground", ChatFormatting.RED);
            return InteractionResult.FAIL;
        }
        // The sheet faces back toward the player who lays it.
        BlockState sheet = GantryRegistry.BLUEPRINT_BLOCK.get().defaultBlockState()
                .setValue(GantryBlueprintBlock.FACING, context.getHorizontalDirection().getOpposite());
        server.setBlock(pos, sheet, Block.UPDATE_ALL);
        if (server.getBlockEntity(pos) instanceof GantryBlueprintBlockEntity be) be.setOwner(player.getUUID());
        // Creative players keep the blueprint.
        if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        server.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1.0f, 1.0f);
        return InteractionResult.CONSUME;
    }
}
