package com.melmelix.ironman.fab;

import com.melmelix.ironman.design.ArmourPiece;
import com.melmelix.ironman.lab.gantry.SuitAssemblyGantryBlockEntity;
import com.melmelix.ironman.suitfx.SuitBreak;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * One full set of exoskeleton armour. The four pieces move together, so a set is
 * a plain {@code List<ItemStack>} indexed by {@link ArmourPiece}, and every
 * operation here moves the list whole rather than piece by piece.
 *
 * <p>The list is in the same order as {@link SuitRuntime#SLOTS}.
 */
public final class ExoArmor {
	private ExoArmor() {}

	/** Four fresh exo pieces, indexed by {@link ArmourPiece}. */
	public static List<ItemStack> set() {
		List<ItemStack> out = new ArrayList<>(4);
		for (ArmourPiece p : ArmourPiece.values())
			out.add(new ItemStack(FabRegistry.exoItem(p)));
		return out;
	}

	/** Does this stored entry hold an exo set (rather than a crafted standalone suit)? */
	public static boolean isEntry(List<ItemStack> entry) {
		// Index 1 is the chest position; an entry whose chest is an exo piece is taken as an exo
		// set.
		return entry != null && entry.size() >= 2 && ExoArmorItem.is(entry.get(1));
	}

	/** Index of the exo set stored in this gantry, or -1. */
	public static int storedIndex(SuitAssemblyGantryBlockEntity gantry) {
		List<List<ItemStack>> suits = gantry.suits();
		for (int i = 0; i < suits.size(); i++)
			if (isEntry(suits.get(i))) return i;
		return -1;
	}

	public static boolean stored(SuitAssemblyGantryBlockEntity gantry) {
		return gantry != null && storedIndex(gantry) >= 0;
	}

	/** All four exo pieces are on this player RIGHT NOW. */
	public static boolean full(Player player) {
		return player != null && ExoWorn.pieces(player) == 0b1111;
	}

	/** Either there is a set stored to install, or a full worn set to pack away. */
	public static boolean available(Player player, SuitAssemblyGantryBlockEntity gantry) {
		return stored(gantry) || full(player);
	}

	/** Restore durability across the whole set. */
	static void service(List<ItemStack> pieces) {
		for (ItemStack s : pieces)
			if (ExoArmorItem.is(s)) SuitBreak.repair(s);
	}

	/** Store a full set, copying every piece as one entry. */
	static boolean store(SuitAssemblyGantryBlockEntity gantry, List<ItemStack> pieces, boolean over) {
		// The rack holds 30 entries; with over set, one extra is allowed so a worn set can always
		// be stowed.
		if (gantry.suits().size() >= 30 + (over ? 1 : 0)) return false;
		List<ItemStack> entry = new ArrayList<>(4);
		for (ItemStack s : pieces) entry.add(s.copy());
		// Stored copies are repaired, so a set always comes out of the rack at full durability.
		service(entry);
		gantry.suits().add(entry);
		gantry.suitsChanged();
		ExoBay.syncBuild(gantry);
		return true;
	}

	/** Pull the worn exo set off as one list, leaving empty slots where it wasn't. */
	static List<ItemStack> takeWorn(Player player) {
		List<ItemStack> out = new ArrayList<>(4);
		for (int i = 0; i < 4; i++) {
			EquipmentSlot slot = SuitRuntime.SLOTS[i];
			ItemStack s = player.getItemBySlot(slot);
			if (ExoArmorItem.is(s, ArmourPiece.values()[i])) {
				out.add(s.copy());
				player.setItemSlot(slot, ItemStack.EMPTY);
			} else out.add(ItemStack.EMPTY);
		}
		return out;
	}

	/**
	 * Store the whole worn set and empty the player's head, chest, legs and feet,
	 * then stop the exo powers. The rack may go one over its normal capacity here.
	 */
	static boolean stowWorn(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry) {
		// Only a complete worn set is stowed; partial sets are left on the player.
		if (!full(player)) return false;
		List<ItemStack> worn = new ArrayList<>(4);
		for (EquipmentSlot slot : SuitRuntime.SLOTS) worn.add(player.getItemBySlot(slot));
		// Pieces are copied into the rack before the slots are cleared, so a full rack leaves the
		// player's armour untouched.
		if (!store(gantry, worn, true)) return false;
		takeWorn(player);
		player.getInventory().setChanged();
		ExoPowers.stop(player);
		return true;
	}

	/**
	 * Stow a full set from the player's inventory, taking the held piece for its
	 * own position first and the first matching stack for each other position.
	 */
	static void storeHeld(ServerPlayer player, SuitAssemblyGantryBlockEntity gantry, ItemStack held) {
		if (!ExoArmorItem.is(held) || player.isSpectator() || SuitUp.inSuitUp(player)) return;
		if (gantry.suits().size() >= 30) {
			FabGantry.say(player, "message.melmelix.fab.rack_full", ChatFormatting.YELLOW, 30);
			return;
		}
		Inventory inv = player.getInventory();
		ArmourPiece[] order = ArmourPiece.values();
		int[] found = new int[order.length];
		Arrays.fill(found, -1);
		int heldSlot = -1;
		for (int i = 0; i < inv.getContainerSize(); i++)
			if (inv.getItem(i) == held) heldSlot = i;
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < inv.getContainerSize(); i++) {
				// Pass 0 looks only at the held slot and pass 1 at the rest, so the held stack
				// claims its piece before any other stack can.
				if (pass == 0 != (i == heldSlot)) continue;
				ItemStack s = inv.getItem(i);
				if (s.getItem() instanceof ExoArmorItem e && found[e.piece().ordinal()] < 0)
					found[e.piece().ordinal()] = i;
			}
		}
		// All four positions must be found; a partial set consumes nothing.
		for (int f : found) if (f < 0) {
			FabGantry.say(player, "message.melmelix.exo.need_set", ChatFormatting.YELLOW);
			return;
		}
		List<ItemStack> pieces = new ArrayList<>(4);
		// One item of each stack is stored, and stacks shrink only after storing succeeds.
		for (int f : found) pieces.add(inv.getItem(f).copyWithCount(1));
		if (!store(gantry, pieces, false)) return;
		for (int f : found) inv.getItem(f).shrink(1);
		inv.setChanged();
		// Sync the open menu with the consumed pieces.
		player.containerMenu.broadcastChanges();
		player.serverLevel().playSound(null, gantry.getBlockPos(),
				SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.BLOCKS, 0.8F, 0.9F);
		player.serverLevel().playSound(null, gantry.getBlockPos(),
				SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.5F, 1.2F);
		FabGantry.say(player, "message.melmelix.exo.stowed", ChatFormatting.AQUA);
	}

	/**
	 * Suit a player up in a stored set. Whatever they already wore goes back to
	 * their inventory, or drops if it doesn't fit.
	 */
	static void wear(Player player, List<ItemStack> pieces) {
		// Empty entries leave that slot as it is.
		for (int i = 0; i < 4 && i < pieces.size(); i++) {
			ItemStack s = pieces.get(i);
			if (s.isEmpty()) continue;
			EquipmentSlot slot = SuitRuntime.SLOTS[i];
			ItemStack old = player.getItemBySlot(slot);
			if (!old.isEmpty()) {
				// The slot is cleared before giving the old item back so it isn't duplicated if
				// the give drops it.
				player.setItemSlot(slot, ItemStack.EMPTY);
				give(player, old);
			}
			player.setItemSlot(slot, s);
		}
		player.getInventory().setChanged();
	}

	static void give(Player player, ItemStack stack) {
		// Anything that doesn't fit in the inventory drops at the player.
		if (!stack.isEmpty() && !player.getInventory().add(stack))
			player.drop(stack, false);
	}
}
