/*
 * Builds, per player and bench host, the list of craftable rows the Armour Bench shows. Listed
 * sets come first: each is added if available, or as a locked copy if it should still be shown.
 * Every registered provider then appends rows, null rows are dropped, and each row is given a
 * category and order by BenchCategories.place. Entry is an immutable record, so asLocked and
 * placed return changed copies. Save and load turn entry lists into NBT and back, but the ctx tag
 * is not stored.
 */
package com.melmelix.ironman.bench;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * The Armour Bench's extensible catalogue.
 *
 * <p>The listed {@link BenchSet}s form the base of the catalogue; any registered
 * {@link Provider} may add its own rows to it.
 */
public final class BenchCatalog {

    private BenchCatalog() {}

    /** One craftable row. */
    public record Entry(String key, String setId, CompoundTag ctx,
                        String group, String groupTitle,
                        String titleKey, String titleArg, String sub,
                        List<ItemStack> cost, ItemStack icon, int need,
                        boolean locked, String category, int order) {

        /** Constructor for new entries: unlocked, with no category and order yet. */
        public Entry(String key, String setId, CompoundTag ctx, String group, String groupTitle,
                     String titleKey, String titleArg, String sub, List<ItemStack> cost,
                     ItemStack icon, int need) {
            // Order 0 and an empty category mean not yet placed, so BenchCategories.place fills
            // both in later.
            this(key, setId, ctx, group, groupTitle, titleKey, titleArg, sub, cost, icon, need,
                    false, "", 0);
        }

        /** A locked copy, with the hint (if any) as its subtitle. */
        public Entry asLocked(String hint) {
            // A null or empty hint keeps the existing subtitle; every other field is copied and
            // only locked is forced to true.
            return new Entry(key, setId, ctx, group, groupTitle, titleKey, titleArg,
                    (hint == null || hint.isEmpty()) ? sub : hint, cost, icon, need, true,
                    category, order);
        }

        /** A copy with the given category and order. */
        public Entry placed(String category, int order) {
            return new Entry(key, setId, ctx, group, groupTitle, titleKey, titleArg, sub, cost,
                    icon, need, locked, category, order);
        }

        /**
         * Writes every field except ctx. Empty cost stacks and an empty icon are left out, so load
         * reads a missing icon tag as ItemStack.EMPTY.
         */
        CompoundTag save(HolderLookup.Provider registries) {
            CompoundTag t = new CompoundTag();
            t.putString("key", key);
            t.putString("set", setId);
            t.putString("group", group);
            t.putString("group_title", groupTitle);
            t.putString("title", titleKey);
            t.putString("arg", titleArg);
            t.putString("sub", sub);
            t.putInt("need", need);
            t.putBoolean("locked", locked);
            t.putString("cat", category);
            t.putInt("order", order);
            ListTag list = new ListTag();
            for (ItemStack s : cost) if (!s.isEmpty()) list.add(s.save(registries));
            t.put("cost", list);
            if (!icon.isEmpty()) t.put("icon", icon.save(registries));
            return t;
        }

        /**
         * ctx was never saved, so a loaded entry gets a fresh empty tag; absent keys read as the
         * CompoundTag getter defaults (empty string, 0, false), and cost stacks that parse as
         * empty are dropped.
         */
        static Entry load(CompoundTag t, HolderLookup.Provider registries) {
            List<ItemStack> cost = new ArrayList<>();
            ListTag list = t.getList("cost", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
                if (!s.isEmpty()) cost.add(s);
            }
            ItemStack icon = t.contains("icon", Tag.TAG_COMPOUND)
                    ? ItemStack.parseOptional(registries, t.getCompound("icon")) : ItemStack.EMPTY;
            return new Entry(t.getString("key"), t.getString("set"), new CompoundTag(),
                    t.getString("group"), t.getString("group_title"), t.getString("title"),
                    t.getString("arg"), t.getString("sub"), cost, icon, t.getInt("need"),
                    t.getBoolean("locked"), t.getString("cat"), t.getInt("order"));
        }
    }

    /** Something that adds rows to the bench. */
    @FunctionalInterface
    public interface Provider {
        void add(ServerPlayer player, BenchHost host, List<Entry> out);
    }

    /**
     * A copy-on-write list lets register run while build is iterating: the loop sees a snapshot
     * taken when it starts and never throws ConcurrentModificationException.
     */
    private static final List<Provider> PROVIDERS = new CopyOnWriteArrayList<>();

    public static void register(Provider provider) {
        PROVIDERS.add(provider);
    }

    /** Build one entry, resolving display + cost from the {@link BenchSet}. Returns null if the
     *  set is unknown. */
    public static Entry entry(ServerPlayer player, String setId, String key, CompoundTag ctx,
                              String group, String groupTitle, String titleKey, String titleArg,
                              String sub, ItemStack icon, int need) {
        // Unknown set ids yield null, which build skips and which the provider pass strips with
        // removeIf.
        BenchSet set = BenchSets.get(setId);
        if (set == null) return null;
        // Null text arguments fall back to the set's group and title or to empty strings, a null
        // or empty icon falls back to the set's icon, and the set's cost is computed with this
        // same ctx before being merged.
        CompoundTag c = ctx == null ? new CompoundTag() : ctx;
        return new Entry(key, setId, c,
                group == null ? set.group : group,
                groupTitle == null ? "" : groupTitle,
                titleKey == null ? set.titleKey : titleKey,
                titleArg == null ? "" : titleArg,
                sub == null ? "" : sub,
                merged(set.cost(player, c)),
                icon == null || icon.isEmpty() ? set.icon() : icon,
                need);
    }

    /** Coalesce matching stacks into one with the total count, skipping empty ones. */
    public static List<ItemStack> merged(List<ItemStack> stacks) {
        // Stacks are coalesced in first-seen order, e.g. [2 iron, empty, 3 iron, 1 gold] becomes
        // [5 iron, 1 gold]. The first match is copied before growing, so the caller's stacks are
        // not changed.
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            boolean done = false;
            for (ItemStack o : out) {
                if (ItemStack.isSameItemSameComponents(o, s)) {
                    o.grow(s.getCount());
                    done = true;
                    break;
                }
            }
            if (!done) out.add(s.copy());
        }
        return out;
    }

    /** Assemble the full catalogue for this player at this host. */
    public static List<Entry> build(ServerPlayer player, BenchHost host) {
        List<Entry> out = new ArrayList<>();
        for (BenchSet set : BenchSets.all()) {
            if (!set.listed) continue;            // unlisted sets are never shown
            boolean ok = set.available(player, host);
            // A set that is not available is skipped unless shownLocked allows it; it then appears
            // locked, with the set's lockHint or a default lang key as its subtitle.
            if (!ok && !set.shownLocked(player, host)) continue;
            Entry e = entry(player, set.id, set.id, null, null, null, null, null, null, null, 0);
            if (e != null) out.add(ok ? e
                    : e.asLocked(set.lockHint == null ? "bench.melmelix.r269.locked.blueprint" : set.lockHint));
        }
        for (Provider p : PROVIDERS) {
            // Providers receive the live list and may append to it. Each one is caught on its own,
            // so one that throws does not stop later providers, and any rows it added before
            // throwing stay in the list.
            try { p.add(player, host, out); } catch (RuntimeException ex) {
                // A failing provider must not break the bench.
                LogUtils.getLogger()
                        .warn("[MelmeLix] a bench catalogue provider failed", ex);
            }
        }
        // Nulls are removed before placing because providers may append them.
        out.removeIf(Objects::isNull);
        // Give every entry its category and order.
        out.replaceAll(BenchCategories::place);
        return out;
    }

    /** The unlocked entry for a key, or null if it is not craftable here. */
    public static Entry find(ServerPlayer player, BenchHost host, String key) {
        // Rebuilds the whole catalogue on every call. Locked rows never match, and the first
        // unlocked row with the key wins.
        for (Entry e : build(player, host)) {
            if (e.key().equals(key) && !e.locked()) return e;
        }
        return null;
    }

    static ListTag save(List<Entry> entries, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry e : entries) list.add(e.save(registries));
        return list;
    }

    /**
     * Entries come back in saved order, but each has an empty ctx.
     */
    public static List<Entry> load(ListTag list, HolderLookup.Provider registries) {
        List<Entry> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) out.add(Entry.load(list.getCompound(i), registries));
        return out;
    }
}
