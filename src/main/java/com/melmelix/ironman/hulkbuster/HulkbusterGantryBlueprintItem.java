package com.melmelix.ironman.hulkbuster;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The Hulkbuster gantry blueprint. Used on clear, level ground it lays out the gantry rig
 * ({@link HulkbusterGantryBlock#build}); the frame is then paid for at the rig.
 */
public class HulkbusterGantryBlueprintItem extends Item {
    public HulkbusterGantryBlueprintItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPlaceContext place = new BlockPlaceContext(context);
        BlockPos pos = place.getClickedPos();
        if (!place.canPlace() || context.getPlayer() == null) return InteractionResult.FAIL;
        // Only the server builds; the client just reports success.
        if (!(level instanceof ServerLevel server) || !(context.getPlayer() instanceof ServerPlayer player)) {
            return InteractionResult.SUCCESS;
        }
        // The rig faces the player who lays it.
        Direction facing = context.getHorizontalDirection().getOpposite();
        if (!HulkbusterGantryDesign.clear(level, pos, facing, false)) {
            player.displayClientMessage(Component.translatable("message.melmelix.gantry.no_room")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        HulkbusterGantryBlock.build(server, pos, facing, player.getUUID());
        // Creative players keep the blueprint.
        if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        server.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.9f, 0.7f);
        server.playSound(null, pos, SoundEvents.ANVIL_PLACE, SoundSource.BLOCKS, 0.4f, 1.2f);
        return InteractionResult.CONSUME;
    }
}
