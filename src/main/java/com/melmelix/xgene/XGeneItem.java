/*
 * Holds one fixed X-GENE variant per vial item. Right-clicking passes straight to the Core slot to
 * equip it, and the tooltip adds three lines in order: a title in the variant's chat colour, a
 * grey per-variant line and a dark grey italic lore line.
 */
package com.melmelix.xgene;

import com.melmelix.accessory.CoreSlot;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * An X-GENE vial of one {@link XGene.Variant}. Right-clicking hands off to
 * {@link CoreSlot} to equip it.
 */
public class XGeneItem extends Item {
	/**
	 * Set once in the constructor; XGene.Variant.of reads it back from any stack whose item is an
	 * XGeneItem.
	 */
	private final XGene.Variant variant;

	public XGeneItem(XGene.Variant variant, Properties properties) {
		super(properties);
		this.variant = variant;
	}

	/** Which variant this vial is. */
	public XGene.Variant variant() {
		return variant;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		return CoreSlot.equip(level, player, hand);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext tooltipContext,
			List<Component> tooltip, TooltipFlag flag) {
		super.appendHoverText(stack, tooltipContext, tooltip, flag);
		tooltip.add(Component.translatable("tooltip.melmelix.x_gene").withStyle(variant.chat));
		// The key ends in the variant id, so OPTIC_BLAST gives
		// tooltip.melmelix.x_gene.optic_blast.
		tooltip.add(Component.translatable("tooltip.melmelix.x_gene." + variant.id)
				.withStyle(ChatFormatting.GRAY));
		tooltip.add(Component.translatable("tooltip.melmelix.x_gene.lore")
				.withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
	}
}
