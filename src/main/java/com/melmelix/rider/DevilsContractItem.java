package com.melmelix.rider;

import com.melmelix.accessory.CoreSlot;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * The Devil's Contract, signed by one player. Worn in the Core slot it makes its bearer the Rider
 * (see {@link Rider#contractWorn}); right-clicking hands off to {@link CoreSlot} to wear it.
 */
public class DevilsContractItem extends Item {

    /** Custom-data keys of the signature. */
    private static final String SIGNER = "signer";
    private static final String SIGNER_NAME = "signer_name";

    public DevilsContractItem(Properties properties) {
        super(properties);
    }

    /** A new contract bearing the player's signature. */
    public static ItemStack signedBy(Player player) {
        ItemStack stack = new ItemStack(RiderRegistry.DEVILS_CONTRACT.get());
        CompoundTag tag = new CompoundTag();
        tag.putUUID(SIGNER, player.getUUID());
        tag.putString(SIGNER_NAME, player.getGameProfile().getName());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return CoreSlot.equip(level, player, hand);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // An unsigned stack (from the creative tab) shows no signature.
        if (tag.contains(SIGNER_NAME)) {
            tooltip.add(Component.translatable("tooltip.melmelix.devils_contract", tag.getString(SIGNER_NAME))
                    .withStyle(ChatFormatting.DARK_RED, ChatFormatting.ITALIC));
        }
    }
}
