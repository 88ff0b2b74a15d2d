package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.ArmourPiece;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * One piece of the exoskeleton, made of the exo armour material. A full set is
 * handled as a whole by {@link ExoArmor}.
 */
public class ExoArmorItem extends ArmorItem {

	public ExoArmorItem(ArmorItem.Type type, Item.Properties properties) {
		super(FabRegistry.EXO_MATERIAL, type, properties);
	}

	/** The armour piece for this item's slot. */
	public ArmourPiece piece() {
		return switch (getType()) {
			case HELMET -> ArmourPiece.HELMET;
			case CHESTPLATE, BODY -> ArmourPiece.CHEST;
			case LEGGINGS -> ArmourPiece.LEGS;
			case BOOTS -> ArmourPiece.BOOTS;
		};
	}

	public static boolean is(ItemStack stack) {
		// Empty stacks are rejected explicitly; the piece variant relies on the item type alone.
		return !stack.isEmpty() && stack.getItem() instanceof ExoArmorItem;
	}

	public static boolean is(ItemStack stack, ArmourPiece piece) {
		return stack.getItem() instanceof ExoArmorItem e && e.piece() == piece;
	}

	/** Never shows the enchantment glint. */
	@Override
	public boolean isFoil(ItemStack stack) {
		// Always false, even when the stack is enchanted.
		return false;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		// The tooltip key is built from the piece id, so each piece needs its own use_ entry.
		tooltip.add(Component.translatable("item.melmelix.exoskeleton.use_" + piece().id()).withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.translatable("item.melmelix.exoskeleton.gantry").withStyle(ChatFormatting.DARK_AQUA));
	}
}
