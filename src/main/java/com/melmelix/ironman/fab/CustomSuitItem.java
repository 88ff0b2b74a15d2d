package com.melmelix.ironman.fab;

import com.melmelix.MelmeLixMod;
import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.design.AttachmentFit;
import com.melmelix.ironman.design.DefaultDesigns;
import com.melmelix.ironman.design.Fitting;
import com.melmelix.ironman.design.SuitDesignData;
import com.melmelix.ironman.design.SuitStats;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;

/**
 * A single crafted suit piece. The design lives on {@link CustomSuitData}, one
 * component shared by all four pieces, rather than in the item type.
 *
 * <p>{@link #texture} is the armour texture hook; it returns null by default, in
 * which case the material's texture is used.
 */
public class CustomSuitItem extends ArmorItem {

	/** Armour texture hook - returns null to fall back to the default texture. */
	public static BiFunction<ItemStack, Boolean, ResourceLocation> texture = (stack, inner) -> null;

	@Override
	public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
			ArmorMaterial.Layer layer, boolean innerModel) {
		// A null from the hook means no override, so the material's texture is used.
		ResourceLocation r = texture.apply(stack, innerModel);
		return r != null ? r : super.getArmorTexture(stack, entity, slot, layer, innerModel);
	}

	/** Id of the attack bonus modifier. */
	public static final ResourceLocation ATTACK = MelmeLixMod.id("custom_suit_attack");

	public CustomSuitItem(ArmorItem.Type type, Item.Properties properties) {
		super(FabRegistry.MATERIAL, type, properties);
	}

	/** The master piece this item is, by its equipment slot. */
	public ArmourPiece piece() {
		return switch (getType()) {
			case HELMET -> ArmourPiece.HELMET;
			case CHESTPLATE, BODY -> ArmourPiece.CHEST;
			case LEGGINGS -> ArmourPiece.LEGS;
			case BOOTS -> ArmourPiece.BOOTS;
		};
	}

	/** Remove nonexistent built-ins on tick. */
	@Override
	public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
		CustomSuitData d = data(stack);
		// When the design's built-in mark no longer exists the stack is dropped and the normal
		// tick is skipped.
		if (d != null && DefaultDesigns.dropRemoved(stack, level, d.builtinMark()))
			return;
		super.inventoryTick(stack, level, entity, slot, selected);
	}

	/** The suit design on a crafted piece, or null if this isn't one. */
	public static @org.jetbrains.annotations.Nullable CustomSuitData data(ItemStack stack) {
		// Only crafted suit items count; any other item returns null even if it carries the
		// component.
		return stack.getItem() instanceof CustomSuitItem ? stack.get(FabRegistry.CUSTOM_SUIT.get()) : null;
	}

	public static boolean is(ItemStack stack) {
		return data(stack) != null;
	}

	/**
	 * Convert one design piece into an actual suit piece WITH its stats. The stats
	 * are stamped as real attributes and durability here.
	 */
	public static ItemStack stamp(SuitDesignData design, ArmourPiece piece) {
		return stamp(CustomSuitData.of(design), piece);
	}

	public static ItemStack stamp(CustomSuitData data, ArmourPiece piece) {
		CustomSuitItem item = FabRegistry.item(piece);
		ItemStack stack = new ItemStack(item);
		stack.set(FabRegistry.CUSTOM_SUIT.get(), data);

		SuitStats stats = data.stats();
		// The vanilla armour modifier id for this piece's slot.
		ResourceLocation id = ResourceLocation.withDefaultNamespace("armor." + item.getType().getName());
		EquipmentSlotGroup group = EquipmentSlotGroup.bySlot(item.getType().getSlot());
		ItemAttributeModifiers.Builder b = ItemAttributeModifiers.builder();
		// Armour, toughness and knockback share the vanilla slot id, so these replace rather than
		// add to the material's own modifiers for the slot.
		b.add(Attributes.ARMOR, new AttributeModifier(id, stats.armour(piece), AttributeModifier.Operation.ADD_VALUE), group);
		b.add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, stats.toughness(), AttributeModifier.Operation.ADD_VALUE), group);
		if (stats.knockbackResistance() > 0f)
			b.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, stats.knockbackResistance(), AttributeModifier.Operation.ADD_VALUE), group);
		// Attack bonus rides the CHEST only, so stacking four pieces doesn't quadruple it.
		if (piece == ArmourPiece.CHEST && stats.attackBonus() > 0f)
			b.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(ATTACK, stats.attackBonus(), AttributeModifier.Operation.ADD_VALUE), group);
		stack.set(DataComponents.ATTRIBUTE_MODIFIERS, b.build());

		// Clamped to at least 1 so a design with zero or negative durability still yields a
		// damageable stack rather than an unbreakable one.
		stack.set(DataComponents.MAX_DAMAGE, Math.max(1, stats.durability(piece)));
		stack.set(DataComponents.DAMAGE, 0);
		return stack;
	}

	/**
	 * Re-stamp a piece's stats from a changed design. The fresh attributes are
	 * copied over, keeping the piece's wear (as a fraction of the new maximum),
	 * and the piece's {@link CustomSuitData} is swapped for the new one.
	 */
	public static void restamp(ItemStack stack, CustomSuitData data) {
		if (!(stack.getItem() instanceof CustomSuitItem item)) return;
		// Wear is a fraction so it survives a change of maximum, e.g. 30 of 120 is 0.25, which
		// becomes 50 on a new maximum of 200.
		double wear = stack.isDamageableItem() && stack.getMaxDamage() > 0
				? (double) stack.getDamageValue() / stack.getMaxDamage() : 0.0;
		// A throwaway stack is stamped only to read off fresh modifiers and maximum; the original
		// stack keeps its other components.
		ItemStack fresh = stamp(data, item.piece());
		stack.set(FabRegistry.CUSTOM_SUIT.get(), data);
		stack.set(DataComponents.ATTRIBUTE_MODIFIERS, fresh.get(DataComponents.ATTRIBUTE_MODIFIERS));
		int max = Math.max(1, fresh.getMaxDamage());
		stack.set(DataComponents.MAX_DAMAGE, max);
		// Capped at max - 1 so restamping can never leave the piece at full damage and break it.
		stack.setDamageValue(Math.min(max - 1, (int) Math.round(wear * max)));
	}

	/** The whole suit as real pieces. */
	public static List<ItemStack> set(SuitDesignData design) {
		// One data instance is shared by all four pieces so they hold the same design.
		CustomSuitData data = CustomSuitData.of(design);
		return List.of(
				stamp(data, ArmourPiece.HELMET),
				stamp(data, ArmourPiece.CHEST),
				stamp(data, ArmourPiece.LEGS),
				stamp(data, ArmourPiece.BOOTS));
	}

	@Override
	public Component getName(ItemStack stack) {
		CustomSuitData d = data(stack);
		// An empty design name falls back to the plain item name.
		if (d != null && !d.name().isEmpty())
			return Component.translatable("item.melmelix.custom_suit.named", d.name(),
					Component.translatable(piece().nameKey()));
		return super.getName(stack);
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		CustomSuitData d = data(stack);
		if (d == null) {
			tooltip.add(Component.translatable("item.melmelix.custom_suit.blank").withStyle(ChatFormatting.GRAY));
			return;
		}
		// Locale.ROOT keeps the decimal point fixed regardless of the client's locale, e.g. tier 3
		// shows as "3.0".
		tooltip.add(Component.translatable("item.melmelix.custom_suit.tier", String.format(Locale.ROOT, "%.1f", d.tier()))
				.withStyle(ChatFormatting.GRAY));
		if (d.ices())
			tooltip.add(Component.translatable("item.melmelix.custom_suit.ices").withStyle(ChatFormatting.AQUA));
		if (d.needsAdvanced())
			tooltip.add(Component.translatable("item.melmelix.custom_suit.advanced").withStyle(ChatFormatting.LIGHT_PURPLE));
		for (AttachmentFit f : d.fits()) {
			Fitting fit = f.fitting();
			// A fitting that no longer resolves is shown by its raw id instead of a translated
			// name.
			Component name = fit == null ? Component.literal(f.id()) : Component.translatable(fit.nameKey());
			tooltip.add(Component.translatable("item.melmelix.custom_suit.fit", name, f.tier())
					.withStyle(ChatFormatting.DARK_AQUA));
		}
	}
}
