/*
 * Keeps one player's pocket as world saved data: a list of cells, each holding a one-item
 * prototype and a count, stored under a per-player name in the overworld data storage. Ordinary
 * items merge into matching cells up to PER_CELL and spill into new cells, while each gem gets a
 * cell of its own. Each mutating method calls changed() when it alters something, which drops the
 * cached gem list and marks the data dirty so it is written on the next save. Screens read a
 * filtered, sorted copy from view, and load rebuilds the cells, clamping counts and restoring the
 * id counter.
 */
package com.melmelix.ability.stone.space;

import com.melmelix.ability.stone.reality.mirage.MirageIllusion;
import com.melmelix.storm.ReservedSlotItem;
import com.melmelix.world.Relics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Личное ведро игрока: ячейки до {@link #PER_CELL} одинаковых предметов,
 * гемы — по одному на ячейку.
 */
public final class PocketStore extends SavedData {
	/** Предел предметов в одной ячейке. */
	public static final int PER_CELL   = 9999;
	/** Предел числа ячеек. */
	public static final int MAX_CELLS  = 8100;

	/** Ячейка ведра: прототип предмета и сколько их лежит. */
	public static final class Cell {
		/**
		 * Key used by take and as the last tie-break in view; it is assigned from the ever-growing
		 * nextId.
		 */
		final long id;
		/**
		 * editAll changes this prototype in place; every stack handed out is a copyWithCount of
		 * it.
		 */
		final ItemStack proto;     // count == 1
		/**
		 * A gem cell holds exactly 1. Other cells hold 1 to PER_CELL, and take and extract remove
		 * a cell once it reaches 0.
		 */
		int          count;

		Cell(long id, ItemStack proto, int count) {
			this.id = id;
			this.proto = proto;
			this.count = count;
		}

		public long id() { return id; }
		public ItemStack proto() { return proto; }
		public int count() { return count; }
	}

	/**
	 * Insertion order matters: insert tops up earlier matching cells first, and extract drains
	 * from the end.
	 */
	final List<Cell> cells = new ArrayList<>();
	/**
	 * Starts at 1, and load keeps it above every loaded id.
	 */
	private long     nextId = 1;

	/** Кэш списка гемов. Сбрасывается в {@link #changed}. */
	private List<ItemStack> relicView;

	/**
	 * Sort modes for view, and SORTS is their number; any other value falls back to name order.
	 */
	public static final int SORT_NAME  = 0;
	public static final int SORT_COUNT = 1;
	public static final int SORT_MOD   = 2;
	public static final int SORTS      = 3;

	/**
	 * One store per player, named by the UUID. computeIfAbsent builds an empty store on first use,
	 * or reads the saved one through load.
	 */
	public static PocketStore get(MinecraftServer server, UUID player) {
		return server.overworld().getDataStorage()
				.computeIfAbsent(new SavedData.Factory<PocketStore>(
						PocketStore::new, PocketStore::load, null), "melmelix_pocket_" + player.toString());
	}

	public int used() { return cells.size(); }

	/**
	 * Linear scan by id. Null means the cell is gone, which take treats as nothing to take.
	 */
	Cell cell(long id) {
		for (Cell c : cells) {
			if (c.id == id) {
				return c;
			}
		}
		return null;
	}

	/** Причина отказа принять предмет в ведро; {@code null} — отказа нет. */
	static String refusal(ItemStack stack, HolderLookup.Provider registries) {
		// Any non-null result is a refusal: empty stacks and ReservedSlotItem items get an empty
		// reason, and illusory ones get a translation key.
		if (stack.isEmpty()) {
			return "";
		}
		if (stack.getItem() instanceof ReservedSlotItem) {
			return "";
		}
		if (illusory(stack, 0)) {
			return "message.melmelix.mirage.illusory";
		}
		return null;
	}

	/** Иллюзорен ли предмет или что-то в его контейнере/мешке (вложенность до 4 уровней). */
	private static boolean illusory(ItemStack stack, int depth) {
		if (stack.isEmpty()) {
			return false;
		}
		if (MirageIllusion.illusory(stack)) {
			return true;
		}
		// At depth 4 the stack itself is still checked but its contents are not, so the top stack
		// plus four nested levels are scanned.
		if (depth >= 4) {
			return false;
		}
		// Container and bundle contents are both searched, so an illusory item inside a container
		// inside a bundle is still found.
		ItemContainerContents inside = stack.get(DataComponents.CONTAINER);
		if (inside != null) {
			for (ItemStack s : inside.nonEmptyItems()) {
				if (illusory(s, depth + 1)) {
					return true;
				}
			}
		}
		BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
		if (bundle != null) {
			for (ItemStack s : bundle.items()) {
				if (illusory(s, depth + 1)) {
					return true;
				}
			}
		}
		return false;
	}


	static boolean relic(ItemStack stack) {
		return Relics.is(stack);
	}

	/** Гемы ведра, по одной копии на ячейку; список кэшируется. */
	public List<ItemStack> relics() {
		// Built lazily and returned as the same list object until changed() clears it, so callers
		// must not modify it.
		if (relicView == null) {
			List<ItemStack> out = new ArrayList<>();
			for (Cell c : cells) {
				if (relic(c.proto)) {
					out.add(c.proto.copyWithCount(1));
				}
			}
			relicView = out;
		}
		return relicView;
	}

	/** Достаёт из ведра одну копию такого гема. Пусто — его там нет. */
	public ItemStack takeRelic(Predicate<ItemStack> which) {
		// Takes the first matching gem cell in insertion order; a gem cell holds one item, so take
		// empties and removes it.
		for (Cell c : cells) {
			if (relic(c.proto) && which.test(c.proto)) {
				return take(c.id, 1);
			}
		}
		return ItemStack.EMPTY;
	}

	/** Удаляет ячейки с подходящим прототипом; возвращает число удалённых. */
	public int removeIf(Predicate<ItemStack> which) {
		int before = cells.size();
		// Matches on the prototype alone, so whole cells are dropped whatever their count.
		cells.removeIf(c -> which.test(c.proto));
		int gone = before - cells.size();
		if (gone > 0) {
			changed();
		}
		return gone;
	}

	/** Сколько таких предметов в ведре. */
	public int count(Predicate<ItemStack> which) {
		int n = 0;
		for (Cell c : cells) {
			if (which.test(c.proto)) {
				n += c.count;
			}
		}
		return n;
	}

	/** Забирает до {@code n} подходящих предметов, начиная с последних ячеек; возвращает, сколько забрано. */
	public int extract(Predicate<ItemStack> which, int n) {
		int left = n;
		// Walks backwards so that cells.remove(i) does not shift cells still to be visited.
		// Example: n=5 with matching cells of 3 and then 4 takes 4 from the last one, removing it,
		// and then 1 from the other.
		for (int i = cells.size() - 1; i >= 0 && left > 0; i--) {
			Cell c = cells.get(i);
			if (!which.test(c.proto)) {
				continue;
			}
			int k = Math.min(left, c.count);
			c.count -= k;
			left -= k;
			if (c.count <= 0) {
				cells.remove(i);
			}
		}
		// Marks dirty only when at least one item was taken.
		if (left != n) {
			changed();
		}
		return n - left;
	}


	/** Применяет правку к прототипу каждой ячейки. */
	public void editAll(Consumer<ItemStack> edit) {
		// The edit mutates prototypes in place, and changed() runs even when the pocket is empty.
		for (Cell c : cells) {
			edit.accept(c.proto);
		}
		changed();
	}

	private void changed() {
		relicView = null; // любое изменение ведра — и снимку конец
		setDirty();
	}

	/** Кладёт предмет в ведро; возвращает сколько вошло. */
	int insert(ItemStack stack, int max) {
		// Example: want 15000 with one matching cell at 9000 tops that cell up by 999 to 9999,
		// then adds new cells of 9999 and 4002.
		int want = Math.min(max, stack.getCount());
		if (want <= 0 || stack.isEmpty()) {
			return 0;
		}
		int left = want;

		if (relic(stack)) {
			// гемы не стакаются: по ячейке на штуку
			for (; left > 0 && cells.size() < MAX_CELLS; left--) {
				cells.add(new Cell(nextId++, stack.copyWithCount(1), 1));
			}
			if (left != want) {
				changed();
			}
			return want - left;
		}

		for (Cell c : cells) {
			if (left <= 0) {
				break;
			}
			// Merging needs the same item and the same components, so a stack with a different
			// name or enchantment starts a new cell.
			if (c.count < PER_CELL && ItemStack.isSameItemSameComponents(c.proto, stack)) {
				int n = Math.min(left, PER_CELL - c.count);
				c.count += n;
				left -= n;
			}
		}
		// New cells stop at MAX_CELLS even when left is still positive; the shortfall stays with
		// the caller.
		while (left > 0 && cells.size() < MAX_CELLS) {
			int n = Math.min(left, PER_CELL);
			cells.add(new Cell(nextId++, stack.copyWithCount(1), n));
			left -= n;
		}
		if (left != want) {
			changed();
		}
		return want - left;
	}

	/** Забирает до {@code n} предметов из ячейки; опустевшая ячейка удаляется. */
	ItemStack take(long id, int n) {
		Cell c = cell(id);
		if (c == null || n <= 0) {
			return ItemStack.EMPTY;
		}
		// Asking for more than the cell holds takes only what is there, and the result is a
		// prototype copy with k items.
		int k = Math.min(n, c.count);
		c.count -= k;
		if (c.count <= 0) {
			cells.remove(c);
		}
		changed();
		return c.proto.copyWithCount(k);
	}

	/** Возвращает предмет в ведро. */
	void giveBack(ItemStack stack) {
		if (stack.isEmpty()) {
			return;
		}
		insert(stack, stack.getCount());
	}

	/** Вид ведра для экрана: фильтр (по имени или @mod) и сортировка;
	 * при равенстве порядок задаёт id ячейки. */
	List<Cell> view(String search, int sort) {
		// A null search means no filter. A query starting with @ matches the registry namespace;
		// any other query matches the display name or the registry path, all lowercased.
		String q = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
		List<Cell> out = new ArrayList<>(cells.size());
		for (Cell c : cells) {
			if (!q.isEmpty() && !matches(c.proto, q)) {
				continue;
			}
			out.add(c);
		}
		Comparator<Cell> byName = Comparator.comparing(
				c -> c.proto.getHoverName().getString().toLowerCase(Locale.ROOT));
		Comparator<Cell> order = switch (sort) {
			// Negating count puts the largest first, with name as the tie-break: counts 5, 40, 40
			// come out as 40, 40, 5.
			case SORT_COUNT -> Comparator.<Cell>comparingInt(c -> -c.count).thenComparing(byName);
			case SORT_MOD   -> Comparator.comparing(
					c -> BuiltInRegistries.ITEM.getKey(c.proto.getItem()).toString());
			default         -> byName;
		};
		// The final id tie-break makes the order total, so equal cells keep the same order between
		// refreshes.
		out.sort(order.thenComparingLong(c -> c.id));
		return out;
	}

	private static boolean matches(ItemStack stack, String q) {
		if (q.startsWith("@")) {
			return BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace().contains(q.substring(1));
		}
		return stack.getHoverName().getString().toLowerCase(Locale.ROOT).contains(q)
				|| BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().contains(q);
	}

	/* ---------- сохранение ---------- */

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		for (Cell c : cells) {
			CompoundTag t = new CompoundTag();
			t.putLong("id", c.id);
			t.put("item", c.proto.save(registries));
			t.putInt("n", c.count);
			list.add(t);
		}
		tag.put("cells", list);
		tag.putLong("next", nextId);
		return tag;
	}

	static PocketStore load(CompoundTag tag, HolderLookup.Provider registries) {
		PocketStore store = new PocketStore();
		// A missing next tag reads as 0, hence the floor of 1.
		store.nextId = Math.max(1, tag.getLong("next"));
		for (Tag raw : tag.getList("cells", Tag.TAG_COMPOUND)) {
			CompoundTag t = (CompoundTag) raw;
			ItemStack proto = ItemStack.parseOptional(registries, t.getCompound("item"));
			// Counts are clamped on load: a gem saved with 3 reads as 1, and an ordinary item
			// saved with 12000 reads as 9999. Empty or zero-count entries are dropped.
			int n = Math.min(relic(proto) ? 1 : PER_CELL, t.getInt("n"));
			if (proto.isEmpty() || n <= 0) {
				continue;
			}
			long id = t.getLong("id");
			store.cells.add(new Cell(id, proto.copyWithCount(1), n));
			// Keeps future ids above every loaded one, even when next was missing or too low.
			store.nextId = Math.max(store.nextId, id + 1);
		}
		return store;
	}
}
