package com.melmelix.courier;

import com.melmelix.network.OpenScreenPayload;
import com.melmelix.registry.ModItems;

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
 * The Daily Bugle the courier brings. The plain edition reports Tønsberg; the iron edition
 * (marked in the stack's custom data) reports the Iron cave. Using it opens the paper; closing the
 * paper is answered by {@link NewspaperClosed}.
 */
public class NewspaperItem extends Item {

    /** The custom-data key holding the edition; absent for the plain paper. */
    private static final String EDITION = "Edition";

    public NewspaperItem(Properties properties) {
        super(properties);
    }

    /** A fresh iron edition. */
    public static ItemStack iron() {
        ItemStack stack = new ItemStack(ModItems.NEWSPAPER.get());
        CompoundTag tag = new CompoundTag();
        tag.putString(EDITION, "iron");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    /** The stack's edition: {@code "iron"}, or {@code ""} for the plain paper. */
    private static String edition(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? "" : data.copyTag().getString(EDITION);
    }

    /** Whether the stack is a newspaper of the given edition ({@code ""} for the plain one). */
    public static boolean is(ItemStack stack, String edition) {
        return stack.is(ModItems.NEWSPAPER.get()) && edition(stack).equals(edition);
    }

    public static boolean isIron(ItemStack stack) {
        return is(stack, "iron");
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new OpenScreenPayload(isIron(stack) ? "daily_bugle_iron" : "daily_bugle"));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
