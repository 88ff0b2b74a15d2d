package com.melmelix.ironman.raid;

import com.melmelix.network.OpenScreenPayload;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Daily Bugle's raid edition. Each copy is made out to one player (kept in the stack's custom
 * data); only that player's copy counts for the raid quest. Using it opens the paper; closing it
 * is answered by the courier's NewspaperClosed.
 */
public class RaidNewspaperItem extends Item {

    /** The custom-data key holding the reader's UUID; absent on an unbound copy. */
    private static final String READER = "Reader";

    public RaidNewspaperItem(Properties properties) {
        super(properties);
    }

    /** A copy made out to {@code player}; a null player gives an unbound copy. */
    public static ItemStack forPlayer(UUID player) {
        ItemStack stack = new ItemStack(RaidRegistry.RAID_NEWSPAPER.get());
        if (player != null) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID(READER, player);
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
        return stack;
    }

    /** Whether {@code stack} is a raid paper made out to {@code player}. */
    public static boolean readableBy(ItemStack stack, UUID player) {
        if (player == null || !stack.is(RaidRegistry.RAID_NEWSPAPER.get())) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        CompoundTag tag = data.copyTag();
        return tag.hasUUID(READER) && player.equals(tag.getUUID(READER));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new OpenScreenPayload("daily_bugle_raid"));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
