package com.melmelix.ronan;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GauntletData;
import com.melmelix.gauntlet.GemItem;
import com.melmelix.gauntlet.GemType;
import com.melmelix.item.HeavyItemEntity;
import com.melmelix.quest.FreeRoam;
import com.melmelix.registry.ModComponents;
import com.melmelix.registry.ModItems;
import com.melmelix.reset.OldUniverse;
import com.melmelix.world.StoneTracker;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;

/** The Cosmi-Rod — Ronan's weapon. A heavy item with a single stone socket:
 *
 *  <ol>
 *    <li><b>Repair.</b> The rod counts as <i>repaired</i> once a stone has been seated in it, and stays so
 *        after the stone comes back out. An unrepaired rod opens its socket panel shut.</li>
 *    <li><b>Worthiness.</b> Seating a stone demands worthiness (see {@link Gate}); the Power Stone asks for
 *        more than the others. Free Roam and the shared bypasses of {@link Worthiness} skip the check.</li>
 *  </ol> */
public class CosmiRodItem extends Item {
	/** Id of the rod's extra knockback modifier. */
	public static final ResourceLocation KNOCKBACK_ID = MelmeLixMod.id("cosmi_rod_knockback");
	/** The default worthiness to seat any stone but the Power Stone. */
	public static final int SOCKET_WORTHINESS = 5_000;
	/** The default worthiness to seat the Power Stone. */
	public static final int POWER_WORTHINESS = 10_000;

	public CosmiRodItem(Properties props) {
		super(props);
	}

	/** Main-hand damage, attack speed and extra knockback (see {@link #KNOCKBACK_ID}). */
	public static ItemAttributeModifiers createAttributes() {
		return ItemAttributeModifiers.builder()
				.add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
						15.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
						-3.1, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.add(Attributes.ATTACK_KNOCKBACK, new AttributeModifier(KNOCKBACK_ID,
						1.5, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
				.build();
	}

	/** The first stone this rod carries, or {@code null} (also for anything that isn't a rod). */
	public static GemType stone(ItemStack stack) {
		if (!(stack.getItem() instanceof CosmiRodItem)) return null;
		// Scans in enum order and returns the first match, so a stack holding several stones
		// reports only the earliest GemType.
		for (GemType type : GemType.values()) if (GauntletData.hasGem(stack, type)) return type;
		return null;
	}

	/** {@link com.melmelix.registry.ModComponents#COSMI_ROD_REPAIRED The once-true repaired flag} OR
	 *  currently carrying a stone — pulling the stone back out doesn't undo an already-repaired rod. */
	public static boolean repaired(ItemStack stack) {
		// A rod carrying a stone counts as repaired even before the flag is written, so the two
		// halves of the OR can disagree briefly; use() writes the flag before reading this.
		return Boolean.TRUE.equals(stack.get(ModComponents.COSMI_ROD_REPAIRED.get())) || stone(stack) != null;
	}

	/** The default worthiness to seat a stone — see {@link #worthinessFor(Player, ItemStack)}. */
	public static int worthinessFor(ItemStack gem) {
		return gem.getItem() instanceof GemItem g && g.type() == GemType.POWER ? POWER_WORTHINESS : SOCKET_WORTHINESS;
	}

	/** The bar a stone must clear to seat in the rod <i>for this player</i>, as the matching {@link Gate} sets it. */
	public static int worthinessFor(Player player, ItemStack gem) {
		return (gem.getItem() instanceof GemItem g && g.type() == GemType.POWER
				? Gate.COSMI_POWER : Gate.COSMI_SOCKET).of(player);
	}

	/** May {@code player} seat {@code gem} into the rod? Worthy enough — or Free Roam / the shared bypasses
	 *  of {@link Worthiness}. */
	public static boolean mayInsert(Player player, ItemStack gem) {
		return Worthiness.bypass(player) || FreeRoam.on(player) || Worthiness.get(player) >= worthinessFor(player, gem);
	}

	/** Sets the repaired flag while a stone is seated. Idempotent — once set it is never cleared (see
	 *  {@link #repaired}). */
	private static void markRepaired(ItemStack stack) {
		// Only writes when the flag is not already true, so repeated calls from inventoryTick
		// leave the stack's components untouched after the first.
		if (stone(stack) != null && !Boolean.TRUE.equals(stack.get(ModComponents.COSMI_ROD_REPAIRED.get())))
			stack.set(ModComponents.COSMI_ROD_REPAIRED.get(), true);
	}

	/** A new rod carrying only {@code type}'s stone. */
	public static ItemStack withStone(GemType type) {
		ItemStack stack = new ItemStack(ModItems.COSMI_ROD.get());
		List<ItemStack> gems = new ArrayList<>();
		// One entry per GemType in enum order, so the slot index matches the gem's ordinal; every
		// entry but the chosen type's is EMPTY.
		for (GemType t : GemType.values()) gems.add(t == type ? new ItemStack(gemItem(t)) : ItemStack.EMPTY);
		stack.set(ModComponents.GEM_SLOTS.get(), ItemContainerContents.fromItems(gems));
		return stack;
	}

	private static Item gemItem(GemType type) {
		// Exhaustive switch over GemType: adding a stone type fails to compile here until it is
		// mapped.
		return switch (type) {
			case TIME -> ModItems.TIME_STONE.get();
			case SPACE -> ModItems.SPACE_STONE.get();
			case REALITY -> ModItems.REALITY_STONE.get();
			case POWER -> ModItems.POWER_STONE.get();
			case SOUL -> ModItems.SOUL_STONE.get();
			case MIND -> ModItems.MIND_STONE.get();
		};
	}

	/** Only a slot change or a different item replays the equip animation — component changes don't. */
	@Override
	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
		// Seating or removing a stone changes components only, so without this the held rod would
		// replay its equip animation on every socket change.
		return slotChanged || oldStack.getItem() != newStack.getItem();
	}

	/** Dropped rods always become a {@link HeavyItemEntity}. */
	@Override public boolean hasCustomEntity(ItemStack stack) { return true; }
	@Override public Entity createEntity(Level level, Entity location, ItemStack stack) {
		return HeavyItemEntity.replacing(level, location, stack);
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.getItemInHand(hand);
		// Opens the socket panel; an unrepaired rod opens it shut.
		if (!level.isClientSide && player instanceof ServerPlayer sp) {
			// Must run before broken is computed, so a rod holding a stone is never opened shut
			// even if its flag was never written.
			markRepaired(stack);
			boolean broken = !repaired(stack);
			// The hand and broken flag written to the buffer must match the read order in
			// CosmiRodMenu's client constructor: enum first, then boolean.
			sp.openMenu(new SimpleMenuProvider((id, inv, p) -> new CosmiRodMenu(id, inv, hand,
					new CosmiRodContainer(p, hand), broken), Component.translatable("container.melmelix.cosmi_rod")),
					buf -> { buf.writeEnum(hand); buf.writeBoolean(broken); });
		}
		// Returns success on both sides so the client plays the swing without waiting for the
		// server.
		return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
	}

	/** While a stone is seated: marks the rod repaired every 40 ticks, and reports the stone's holder to the
	 *  {@link StoneTracker} when {@link OldUniverse#rodStone} finds one. */
	@Override
	public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
		super.inventoryTick(stack, level, entity, slot, selected);
		GemType type = stone(stack);
		// The remainders 7 and 11 (and 13 on the ground) spread the periodic work across different
		// ticks of each 40- or 100-tick cycle instead of stacking it.
		if (type != null && !level.isClientSide && entity.tickCount % 40 == 7) markRepaired(stack);
		// Only players are reported as holders; a rod ticking in any other entity's inventory is
		// still marked repaired but not tracked.
		if (type != null && level instanceof ServerLevel server && entity instanceof Player p && p.tickCount % 40 == 11
				&& OldUniverse.rodStone(stack) != null)
			StoneTracker.held(server, type, p.getGameProfile().getName());
	}

	/** On the ground: reports where the seated stone lies to the {@link StoneTracker} every 100 ticks. */
	@Override public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
		GemType type = stone(stack);
		if (type != null && entity.level() instanceof ServerLevel server && entity.tickCount % 100 == 13
				&& OldUniverse.rodStone(stack) != null)
			StoneTracker.lying(server, type, server.dimension(), entity.blockPosition());
		// False lets the normal item-entity update run after this.
		return false;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		GemType type = stone(stack);
		if (type != null)
			tooltip.add(Component.translatable("item.melmelix." + type.id() + "_stone").withColor(type.shownColor()));
		OldUniverse.tooltip(stack, tooltip);
		if (!repaired(stack))
			tooltip.add(Component.translatable("tooltip.melmelix.cosmi_rod.broken").withStyle(ChatFormatting.RED));
		tooltip.add(Component.translatable("tooltip.melmelix.cosmi_rod.use").withStyle(ChatFormatting.GRAY));
	}

	/** Whether {@code stack} is a stone the socket takes. */
	static boolean accepts(ItemStack stack) {
		// Any GemItem counts; whether the player may seat it is decided separately by mayInsert.
		return stack.getItem() instanceof GemItem;
	}
}
