package com.melmelix.ability.stone.space;

import com.melmelix.accessory.AccessorySlot;
import com.melmelix.reset.OldUniverse;
import com.melmelix.world.Relics;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Гемы в ведре игрока: учёт, периодическая проверка и выдача.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PocketRelics {
	private PocketRelics() {}

	/** Копия гема в одну штуку; для прочих предметов — пусто. */
	static ItemStack before(ItemStack stack) {
		// Only relics get a one-item copy; for any other stack the empty result makes stored()
		// below do nothing.
		return Relics.is(stack) ? stack.copyWithCount(1) : ItemStack.EMPTY;
	}

	/** Отмечает гем, положенный в ведро. */
	static void stored(ServerPlayer sp, ItemStack relic) {
		if (!relic.isEmpty()) {
			Relics.pocketed(sp, relic);
		}
	}

	/** Истина, если {@code stack} — единственный предмет с Пространственным камнем у игрока
	 * (инвентарь, курсор, слот аксессуара). */
	static boolean lastSpaceStone(ServerPlayer sp, ItemStack stack) {
		if (!Relics.carriesSpace(stack)) {
			return false;
		}
		Inventory inv = sp.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			ItemStack s = inv.getItem(i);
			// Compared by reference, so only the very same stack object is skipped; an equal copy
			// held elsewhere still counts as another Space Stone.
			if (s != stack && Relics.carriesSpace(s)) {
				return false;
			}
		}
		ItemStack carried = sp.containerMenu.getCarried();
		if (carried != stack && Relics.carriesSpace(carried)) {
			return false;
		}
		ItemStack acc = AccessorySlot.get(sp);
		// The same stack sitting in the accessory slot still counts as the last one.
		return acc == stack || !Relics.carriesSpace(acc);
	}

	/** Гемы из ведра, по одной копии на камень. */
	public static List<ItemStack> of(ServerPlayer p) {
		return PocketStore.get(p.server, p.getUUID()).relics();
	}

	/**
	 * Раз в 100 тиков убирает из ведра устаревшие гемы и заново отмечает оставшиеся.
	 */
	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		// The remainder 37 spreads the check so it does not land on the same tick as other
		// 100-tick jobs; each player's offset follows their own tickCount.
		if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 100 != 37) {
			return;
		}
		PocketStore store = PocketStore.get(p.server, p.getUUID());
		if (store.relics().isEmpty()) {
			return;
		}
		// The menu is refreshed only when something was actually removed, so an open screen does
		// not rebuild every check.
		if (store.removeIf(s -> Relics.is(s) && Relics.stale(p.server, s)) > 0) {
			refresh(p);
		}
		// Runs after removal, so only relics that stayed get marked again.
		for (ItemStack relic : store.relics()) {
			Relics.pocketed(p, relic);
		}
	}

	/** Забирает подходящий гем: сначала из ведра держателя, затем из ведра владельца. */
	public static ItemStack takeBonded(MinecraftServer server, java.util.UUID holder, java.util.UUID owner,
			Predicate<ItemStack> which) {
		// With no holder, or when holder equals owner, only one store is searched, so the same
		// bucket is never tried twice.
		for (java.util.UUID id : holder == null || holder.equals(owner)
				? new java.util.UUID[] {owner} : new java.util.UUID[] {holder, owner}) {
			ItemStack got = PocketStore.get(server, id).takeRelic(which);
			if (!got.isEmpty()) {
				// The owner of the store may be offline; then no menu is refreshed, but the item
				// is still taken.
				ServerPlayer p = server.getPlayerList().getPlayer(id);
				if (p != null) {
					refresh(p);
				}
				return got;
			}
		}
		return ItemStack.EMPTY;
	}


	/** Помечает всё содержимое ведра как предметы старой вселенной. */
	public static void markOldUniverse(MinecraftServer server, java.util.UUID bearer) {
		PocketStore store = PocketStore.get(server, bearer);
		// Skipped when there are no relics, so a store without them is not marked dirty.
		if (!store.relics().isEmpty()) {
			store.editAll(OldUniverse::mark);
		}
	}

	private static void refresh(ServerPlayer p) {
		if (p.containerMenu instanceof PocketMenu menu) {
			menu.refresh();
		}
	}
}
