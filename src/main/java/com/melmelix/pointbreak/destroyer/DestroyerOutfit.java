package com.melmelix.pointbreak.destroyer;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreSlot;
import com.melmelix.flight.Flight;
import com.melmelix.pointbreak.PbKeep;
import com.melmelix.storm.armor.ThunderArmor;
import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.joml.Vector3f;

/**
 * Lends the storm armour to a player at the worthy moment and gives the
 * player's own gear back afterwards.
 *
 * Whatever the player wore is parked in {@link DestroyerFight.Data}; the lent
 * pieces are marked with a CUSTOM_DATA flag and removed on every toss, death
 * drop and give-back, so they never stay in the world.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DestroyerOutfit {
	private DestroyerOutfit() {}

	/** The CUSTOM_DATA flag on the lent pieces. */
	static final String LOAN = "melmelix_storm_loan";

	/**
	 * Dust colours as RGB in 0–1: STORM tints the rising ring and CRIMSON the burst behind the
	 * player.
	 */
	private static final Vector3f STORM = new Vector3f(0.65f, 0.85f, 1.0f);
	private static final Vector3f CRIMSON = new Vector3f(0.75f, 0.1f, 0.1f);

	/** The three lent ThunderArmor slots; the helmet is left alone. */
	private static final EquipmentSlot[] SLOTS = {
			EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST
	};

	/** Whether the stack is one of the lent pieces. */
	static boolean lent(ItemStack stack) {
		// An empty stack is never lent. A stack without CUSTOM_DATA reads as an empty tag, and its
		// missing flag reads as false.
		return !stack.isEmpty()
				&& stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().getBoolean(LOAN);
	}

	/** A single ThunderArmor piece, marked as lent. */
	private static ItemStack loan(Item item) {
		// Each loan is a fresh stack whose CUSTOM_DATA holds only the flag, so lent() recognises
		// it wherever it ends up.
		ItemStack stack = new ItemStack(item);
		CompoundTag tag = new CompoundTag();
		tag.putBoolean(LOAN, true);
		stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return stack;
	}

	// ---- engagement: the worn pieces and the power core step back ----

	/** Puts lent ThunderArmor on the player, parks the gear it replaces,
	 *  and sets an active power core aside for the fight. */
	static void transform(ServerPlayer player) {
		DestroyerFight.Data data = DestroyerFight.data(player.server);
		// A second call while a loan is recorded does nothing. Otherwise the lent pieces would be
		// parked as the player's own gear and the first record lost.
		if (data.loans.containsKey(player.getUUID())) return;
		HolderLookup.Provider reg = player.registryAccess();
		CompoundTag kept = new CompoundTag();
		Item[] pieces = {ThunderArmor.BOOTS.get(), ThunderArmor.LEGGINGS.get(), ThunderArmor.CHESTPLATE.get()};
		for (int i = 0; i < SLOTS.length; i++) {
			ItemStack worn = player.getItemBySlot(SLOTS[i]);
			// A slot skipped here gets no key in kept, so reLend and giveBack leave it alone.
			if (worn.is(pieces[i])) continue; // already wearing the real piece
			// Even an empty slot is recorded, because saveOptional handles an empty stack. That
			// slot then counts as lent, so reLend refills it and giveBack clears it.
			kept.put(SLOTS[i].getName(), worn.saveOptional(reg));
			player.setItemSlot(SLOTS[i], loan(pieces[i]));
		}
		ItemStack cape = CapeSlot.get(player);
		if (!cape.is(ThunderArmor.CAPE.get())) {
			kept.put("cape", cape.saveOptional(reg));
			CapeSlot.set(player, loan(ThunderArmor.CAPE.get()));
		}
		// an active power core is set aside; flight and abilities stop first
		ItemStack core = CoreSlot.get(player);
		if (CoreSlot.isPower(core)) {
			// Failures are only logged, so the core is still set aside and the loan is still
			// recorded.
			try {
				Flight.stop(player);
				ServerAbilities.silence(player, ability -> true);
			} catch (RuntimeException e) {
				LogUtils.getLogger().warn("Infinity Bound: couldn't switch a player's powers off at the worthy moment", e);
			}
			kept.put("core", core.saveOptional(reg));
			CoreSlot.set(player, ItemStack.EMPTY);
			player.sendSystemMessage(Component
					.translatable("message.melmelix.destroyer.core_aside", core.getHoverName())
					.withStyle(ChatFormatting.GRAY));
		}
		// The record is stored even when nothing was swapped, since it is what marks the player as
		// transformed. setDirty lets it survive a save and reload.
		data.loans.put(player.getUUID(), kept);
		data.setDirty();
		player.inventoryMenu.broadcastChanges();
	}

	/** Lends the pieces again for lent slots that are now empty. */
	static void reLend(ServerPlayer player) {
		CompoundTag kept = DestroyerFight.data(player.server).loans.get(player.getUUID());
		if (kept == null) return;
		Item[] pieces = {ThunderArmor.BOOTS.get(), ThunderArmor.LEGGINGS.get(), ThunderArmor.CHESTPLATE.get()};
		for (int i = 0; i < SLOTS.length; i++) {
			// Only slots this loan took are refilled, and only while they are empty. Anything the
			// player has put there since stays in place.
			if (kept.contains(SLOTS[i].getName()) && player.getItemBySlot(SLOTS[i]).isEmpty()) {
				player.setItemSlot(SLOTS[i], loan(pieces[i]));
			}
		}
		if (kept.contains("cape") && CapeSlot.get(player).isEmpty()) {
			CapeSlot.set(player, loan(ThunderArmor.CAPE.get()));
		}
		player.inventoryMenu.broadcastChanges();
	}

	/** Removes the lent pieces and restores the kept gear;
	 *  {@link PbKeep} takes whatever can't go back to its slot. */
	static void giveBack(ServerPlayer player) {
		DestroyerFight.Data data = DestroyerFight.data(player.server);
		// The record is removed first, and purge runs even when there is no record, so stray lent
		// pieces are cleared on every call.
		CompoundTag kept = data.loans.remove(player.getUUID());
		purge(player);
		if (kept == null) return;
		data.setDirty();
		HolderLookup.Provider reg = player.registryAccess();
		for (EquipmentSlot slot : SLOTS) {
			if (!kept.contains(slot.getName())) continue;
			ItemStack own = ItemStack.parseOptional(reg, kept.getCompound(slot.getName()));
			// If the slot holds something else by now, the player's own item goes to PbKeep
			// instead of overwriting it.
			if (player.getItemBySlot(slot).isEmpty()) player.setItemSlot(slot, own);
			else keep(player, own);
		}
		if (kept.contains("cape")) {
			ItemStack own = ItemStack.parseOptional(reg, kept.getCompound("cape"));
			if (CapeSlot.get(player).isEmpty()) CapeSlot.set(player, own);
			else keep(player, own);
		}
		if (kept.contains("core")) {
			ItemStack own = ItemStack.parseOptional(reg, kept.getCompound("core"));
			if (!own.isEmpty()) {
				// The core goes back only into an empty, open slot that accepts it. Otherwise the
				// player is told and PbKeep takes it.
				if (CoreSlot.get(player).isEmpty() && !CoreSlot.closed(player) && CoreSlot.holds(own)) {
					CoreSlot.set(player, own);
				} else {
					player.sendSystemMessage(Component
							.translatable("message.melmelix.destroyer.core_back", own.getHoverName())
							.withStyle(ChatFormatting.GRAY));
					keep(player, own);
				}
			}
		}
		// spark burst as the armour leaves
		player.serverLevel().sendParticles(ParticleTypes.ELECTRIC_SPARK,
				player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.4, 0.8, 0.4, 0.1);
		player.inventoryMenu.broadcastChanges();
	}

	/** Removes every lent piece the player still carries. */
	private static void purge(ServerPlayer player) {
		for (EquipmentSlot slot : SLOTS) {
			if (lent(player.getItemBySlot(slot))) player.setItemSlot(slot, ItemStack.EMPTY);
		}
		if (lent(CapeSlot.get(player))) CapeSlot.set(player, ItemStack.EMPTY);
		Inventory inv = player.getInventory();
		// Every inventory slot is checked, then the cursor stack of the open menu, so no lent
		// piece survives in a menu.
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (lent(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
		}
		if (lent(player.containerMenu.getCarried())) player.containerMenu.setCarried(ItemStack.EMPTY);
	}

	private static void keep(ServerPlayer player, ItemStack stack) {
		PbKeep.give(player, stack);
	}

	// ---- the transformation particles ----

	/**
	 * A ring of storm dust rising up the player as the armour forms, with
	 * sparks at the same height.
	 *
	 * @param progress 0 – 1 through the rise; above 1 a crimson burst shows behind the player
	 */
	static void materialise(ServerLevel level, ServerPlayer player, float progress) {
		// Progress is clamped at 1, so the ring rises from 0.1 to 1.6 blocks above the feet. For
		// example, progress 0.5 puts it at 0.85.
		double converging = player.getY() + 0.1 + Math.min(1f, progress) * 1.5;
		for (int i = 0; i < 10; i++) {
			// 0.628 is about 2π/10, which spaces the ten points evenly. tickCount * 0.6 spins the
			// ring 0.6 radians per tick.
			double angle = player.tickCount * 0.6 + i * 0.628;
			double r = 0.45;
			level.sendParticles(new DustParticleOptions(STORM, 1.0f),
					player.getX() + Math.cos(angle) * r, converging,
					player.getZ() + Math.sin(angle) * r, 1, 0.02, 0.05, 0.02, 0.0);
		}
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, player.getX(),
				converging, player.getZ(), 4, 0.3, 0.1, 0.3, 0.05);
		if (progress > 1f) {
			// behind the player, against the facing direction
			float yaw = player.getYRot() * (float) (Math.PI / 180);
			double side = 0.35;
			// Facing is (-sin yaw, cos yaw), so adding (sin, -cos) × 0.35 lands behind the player.
			// At yaw 0 the player faces +Z and the burst sits at z − 0.35.
			double hx = player.getX() + Math.sin(yaw) * side;
			double hz = player.getZ() - Math.cos(yaw) * side;
			level.sendParticles(new DustParticleOptions(CRIMSON, 1.3f),
					hx, player.getY() + 1.1, hz, 8, 0.2, 0.4, 0.2, 0.0);
		}
	}

	// ---- keeping lent pieces out of the world ----

	/** A tossed lent piece vanishes. */
	@SubscribeEvent
	public static void onToss(ItemTossEvent event) {
		// The item entity is discarded, so the piece can't be picked up again.
		if (lent(event.getEntity().getItem())) event.getEntity().discard();
	}

	/** Lent pieces are never dropped on a player's death. */
	@SubscribeEvent
	public static void onDrops(LivingDropsEvent event) {
		// Only a player's drops are filtered.
		if (!(event.getEntity() instanceof ServerPlayer)) return;
		event.getDrops().removeIf(drop -> lent(drop.getItem()));
	}

	/** Gives the gear back on respawn once the fight is no longer active. */
	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// While the fight is still active, the loan stays in place.
		if (DestroyerFight.data(player.server).loans.containsKey(player.getUUID())
				&& !DestroyerFight.active(player)) {
			giveBack(player);
		}
	}

	/** Gives the gear back on login if the fight is no longer active. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		if (!DestroyerFight.active(player)
				&& DestroyerFight.data(player.server).loans.containsKey(player.getUUID())) {
			giveBack(player);
		}
	}
}
