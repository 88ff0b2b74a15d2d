package com.melmelix.space.station;

import com.melmelix.item.SafeStacks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Station salvage state, saved with the overworld: each player's credit and
 * stored item stacks, the saved ship tags, the blueprint ship indices and the
 * set of IDs that have been given a notice.
 */
public final class StationSalvage extends SavedData {

    /**
     * This is the key in the overworld's data storage; if it changes, existing saves load as
     * empty.
     */
    private static final String NAME = "melmelix_station_salvage";

    /** Each player's stash: credit plus stored item stacks. */
    public static final class Entry {
        public int credit;
        public final List<ItemStack> items = new ArrayList<>();
    }

    private final Map<UUID, Entry> byPlayer = new HashMap<>();

    /** Saved ship tags. */
    public final List<CompoundTag> ships = new ArrayList<>();

    /** Ship indices used for the blueprints. */
    public final List<Integer> blueprintShips = new ArrayList<>();

    /** IDs that have already been given the notice. */
    public final Set<UUID> notices = new HashSet<>();

    /** Marks this data dirty so it is written back to the level save. */
    public void changed() {
        setDirty();
    }

    /**
     * Always stored on the overworld, so every dimension shares one salvage state.
     */
    public static StationSalvage get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(StationSalvage::new, StationSalvage::load, null),
                NAME);
    }

    /** The player's entry if one exists, without creating one. */
    public Entry peek(UUID id) {
        return byPlayer.get(id);
    }

    /**
     * Creates an empty entry if there is none; use peek or credit for read-only lookups so no
     * entry is added.
     */
    public Entry of(UUID id) {
        return byPlayer.computeIfAbsent(id, u -> new Entry());
    }

    public int credit(UUID id) {
        Entry e = byPlayer.get(id);
        return e == null ? 0 : e.credit;
    }

    /** How many stacks are stored for the player. */
    public int stacks(UUID id) {
        Entry e = byPlayer.get(id);
        return e == null ? 0 : e.items.size();
    }

    /**
     * Credit is clamped at 0, so a withdrawal larger than the balance leaves 0 rather than a
     * negative amount. Integer overflow of large sums is not guarded.
     */
    public void addCredit(UUID id, int n) {
        if (n == 0) return;
        Entry e = of(id);
        e.credit = Math.max(0, e.credit + n);
        setDirty();
    }

    /**
     * Adds a copy of the stack to the player's storage, merging into partial
     * stacks first and adding new full-size stacks for the rest.
     */
    public void store(UUID id, ItemStack stack) {
        if (stack.isEmpty()) return;
        Entry e = of(id);
        // The caller's stack is copied and never changed; only the copy is drained.
        ItemStack left = stack.copy();
        for (ItemStack have : e.items) {
            if (!ItemStack.isSameItemSameComponents(have, left)) continue;
            if (have.getCount() >= have.getMaxStackSize()) continue;
            int n = Math.min(left.getCount(), have.getMaxStackSize() - have.getCount());
            have.grow(n);
            left.shrink(n);
            if (left.isEmpty()) break;
        }
        // Any remainder is split into max-size stacks, so storing 100 of a 64-stack item into an
        // empty stash adds stacks of 64 and 36.
        while (!left.isEmpty()) {
            int n = Math.min(left.getCount(), left.getMaxStackSize());
            e.items.add(left.copyWithCount(n));
            left.shrink(n);
        }
        setDirty();
    }

    /**
     * Empties the player's storage and hands back the stacks. Pair with
     * {@link #putBack(UUID, List)} when those items have nowhere to go.
     */
    public List<ItemStack> takeAll(UUID id) {
        Entry e = byPlayer.get(id);
        // Returns an immutable empty list when nothing is stored, so callers must not modify the
        // result.
        if (e == null || e.items.isEmpty()) return List.of();
        List<ItemStack> out = new ArrayList<>(e.items);
        e.items.clear();
        setDirty();
        return out;
    }

    public void putBack(UUID id, List<ItemStack> stacks) {
        if (stacks.isEmpty()) return;
        Entry e = of(id);
        // Returned stacks go in at the front so they come out in their original order before
        // anything stored in between. They are not merged.
        e.items.addAll(0, stacks);
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Entry> en : byPlayer.entrySet()) {
            // Entries with zero credit and no items are dropped on save, so empty stashes created
            // by of() do not persist.
            if (en.getValue().credit == 0 && en.getValue().items.isEmpty()) continue;
            CompoundTag c = new CompoundTag();
            c.putUUID("Id", en.getKey());
            c.putInt("Credit", en.getValue().credit);
            ListTag items = new ListTag();
            for (ItemStack s : en.getValue().items) SafeStacks.saveInto(items, s, registries);
            c.put("Items", items);
            list.add(c);
        }
        tag.put("Players", list);
        ListTag sl = new ListTag();
        sl.addAll(ships);
        tag.put("Ships", sl);
        tag.putIntArray("BlueprintShips",
                blueprintShips.stream().mapToInt(Integer::intValue).toArray());
        ListTag nl = new ListTag();
        for (UUID id : notices) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Id", id);
            nl.add(c);
        }
        tag.put("Notices", nl);
        return tag;
    }

    static StationSalvage load(CompoundTag tag, HolderLookup.Provider registries) {
        StationSalvage d = new StationSalvage();
        // 10 is the NBT compound tag type; entries of any other type are skipped by getList.
        for (Tag t : tag.getList("Players", 10)) {
            CompoundTag c = (CompoundTag) t;
            if (!c.hasUUID("Id")) continue;
            Entry e = d.of(c.getUUID("Id"));
            e.credit = c.getInt("Credit");
            for (Tag it : c.getList("Items", 10)) {
                ItemStack s = ItemStack.parseOptional(registries, (CompoundTag) it);
                // Stacks that fail to parse come back empty and are dropped, so unknown items
                // vanish on load.
                if (!s.isEmpty()) e.items.add(s);
            }
        }
        for (Tag t : tag.getList("Ships", 10)) d.ships.add((CompoundTag) t);
        for (int b : tag.getIntArray("BlueprintShips")) d.blueprintShips.add(b);
        for (Tag t : tag.getList("Notices", 10)) {
            if (((CompoundTag) t).hasUUID("Id")) d.notices.add(((CompoundTag) t).getUUID("Id"));
        }
        return d;
    }
}
