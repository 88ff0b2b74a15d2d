package com.melmelix.forge.recipes;

import com.melmelix.options.WorthinessOptions;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * One forge recipe as data: what it makes, what it costs, where it is worked and, optionally,
 * the stages it goes through.
 */
public record ForgeRecipe(
        /** The recipe's id. */
        String id,

        Forge forge,

        /** The registry id of the item this makes. Kept as a string; it is resolved against the registry on use. */
        String output,

        /** How many of them. */
        int count,

        /** What it costs. */
        List<Cost> costs,

        /** The station the recipe is worked at. */
        Station station,

        /** Whether the craft requires worthiness. */
        boolean needsWorthiness,

        /** The worthiness the craft is judged against. */
        int worthiness,

        /**
         * The work, stage by stage. Only kept for Asgard recipes; when present, {@link #costs} is the
         * merged sum of all stage items.
         */
        List<Stage> stages) {

    /** A station a recipe or stage can be worked at. */
    public enum Station {
        FURNACE, COOLING_BATH, ANVIL, ENCHANTING;

        /** Whether this station can host a stage; the cooling bath cannot. */
        public boolean stage() {
            // Stage uses this rule to replace the cooling bath with the furnace.
            return this != COOLING_BATH;
        }

        public String key() { return name().toLowerCase(Locale.ROOT); }

        public static Station of(int i) {
            final Station[] all = values();
            // Out-of-range ordinals from the network fall back to FURNACE instead of throwing.
            return i >= 0 && i < all.length ? all[i] : FURNACE;
        }

        public static Station byName(String s) {
            for (Station st : values()) if (st.name().equalsIgnoreCase(s)) return st;
            // Unknown or empty names fall back to FURNACE; matching ignores case.
            return FURNACE;
        }
    }

    /**
     * One stage of the work: the station, the items it consumes and how many ticks it takes.
     * A missing station or the cooling bath falls back to the furnace.
     */
    public record Stage(Station station, List<Cost> items, int ticks) {
        public Stage {
            // Stages never hold COOLING_BATH, so a saved or decoded one reloads as FURNACE.
            station = station == null || station == Station.COOLING_BATH ? Station.FURNACE : station;
            items = List.copyOf(items == null ? List.of() : items);
        }
    }

    /** Which forge the recipe belongs to. */
    public enum Forge {
        ASGARD, NIDAVELLIR;

        public String key() { return name().toLowerCase(Locale.ROOT); }

        public static Forge of(int i) {
            final Forge[] all = values();
            // Unknown ordinals fall back to ASGARD, the same default as a null forge.
            return i >= 0 && i < all.length ? all[i] : ASGARD;
        }

        public static Forge byName(String s) {
            for (Forge f : values()) if (f.name().equalsIgnoreCase(s)) return f;
            return ASGARD;
        }
    }

    /** One line of a price. */
    public record Cost(String item, int count) {
        public Cost {
            // A null item becomes an empty id, which item() later resolves to null.
            item = item == null ? "" : item;
        }
    }

    /** Maximum number of cost lines, per recipe and per stage. */
    public static final int MAX_COSTS = 27;
    public static final int MAX_COUNT = 64;
    public static final int MAX_ID = 128;
    public static final int MAX_STAGES = 20;

    public static final StreamCodec<RegistryFriendlyByteBuf, ForgeRecipe> STREAM_CODEC = StreamCodec.of(
            (buf, r) -> {
                // Strings are capped at MAX_ID on write, and the decoder reads with the same cap.
                buf.writeUtf(r.id(), MAX_ID);
                buf.writeVarInt(r.forge().ordinal());
                buf.writeUtf(r.output(), MAX_ID);
                buf.writeVarInt(r.count());
                buf.writeVarInt(r.station().ordinal());
                buf.writeBoolean(r.needsWorthiness());
                buf.writeVarInt(r.worthiness());
                buf.writeVarInt(r.costs().size());
                for (Cost c : r.costs()) {
                    buf.writeUtf(c.item(), MAX_ID);
                    buf.writeVarInt(c.count());
                }
                buf.writeVarInt(r.stages().size());
                for (Stage st : r.stages()) {
                    buf.writeVarInt(st.station().ordinal());
                    buf.writeVarInt(st.ticks());
                    buf.writeVarInt(st.items().size());
                    for (Cost c : st.items()) {
                        buf.writeUtf(c.item(), MAX_ID);
                        buf.writeVarInt(c.count());
                    }
                }
            },
            buf -> {
                final String id = buf.readUtf(MAX_ID);
                final Forge forge = Forge.of(buf.readVarInt());
                final String output = buf.readUtf(MAX_ID);
                final int count = buf.readVarInt();
                final Station station = Station.of(buf.readVarInt());
                final boolean needs = buf.readBoolean();
                final int worth = buf.readVarInt();
                final int n = buf.readVarInt();
                // Bounds the count before allocating, so a bad length cannot force a huge list.
                if (n < 0 || n > MAX_COSTS) throw new DecoderException("Too many forge recipe ingredients: " + n);
                final List<Cost> costs = new ArrayList<>(n);
                for (int i = 0; i < n; i++) costs.add(new Cost(buf.readUtf(MAX_ID), buf.readVarInt()));
                final int ns = buf.readVarInt();
                if (ns < 0 || ns > MAX_STAGES) throw new DecoderException("Too many forge recipe stages: " + ns);
                final List<Stage> stages = new ArrayList<>(ns);
                // Stage items are limited in total across all stages, not per stage.
                int rows = 0;
                for (int i = 0; i < ns; i++) {
                    final Station st = Station.of(buf.readVarInt());
                    final int ticks = buf.readVarInt();
                    final int ni = buf.readVarInt();
                    rows += ni;
                    // rows is checked after adding ni, so a single stage or the running total over
                    // MAX_COSTS both reject; e.g. stages of 20 and 10 items fail on the second.
                    if (ni < 0 || ni > MAX_COSTS || rows > MAX_COSTS) {
                        throw new DecoderException("Too many forge recipe stage items: " + rows);
                    }
                    final List<Cost> items = new ArrayList<>(ni);
                    for (int j = 0; j < ni; j++) items.add(new Cost(buf.readUtf(MAX_ID), buf.readVarInt()));
                    stages.add(new Stage(st, items, ticks));
                }
                // Goes through the canonical constructor, so stage costs are re-merged and
                // non-Asgard stages dropped on the receiving side too.
                return new ForgeRecipe(id, forge, output, count, costs, station, needs, worth, stages);
            });

    /**
     * Replaces nulls with defaults. Stages are only kept for Asgard recipes, and when there are any,
     * {@link #costs} is replaced by the sum of all stage items, merged by normalized item id.
     */
    public ForgeRecipe {
        id = id == null ? "" : id;
        forge = forge == null ? Forge.ASGARD : forge;
        output = output == null ? "" : output;
        station = station == null ? Station.ANVIL : station;
        // Non-Asgard recipes always end up with no stages, whatever was passed in.
        stages = forge == Forge.ASGARD ? List.copyOf(stages == null ? List.of() : stages) : List.of();

        if (!stages.isEmpty()) {
            final Map<String, Integer> merged = new LinkedHashMap<>();
            // Ids are normalized before merging, so "Stone" and "minecraft:stone" with 2 and 3
            // become one line of 5.
            for (Stage st : stages) for (Cost c : st.items()) merged.merge(normalize(c.item()), c.count(), Integer::sum);
            final List<Cost> all = new ArrayList<>();
            merged.forEach((item, n) -> all.add(new Cost(item, n)));
            // With stages present, any costs passed in are discarded and replaced by the merged
            // sum.
            costs = all;
        }
        costs = List.copyOf(costs == null ? List.of() : costs);
    }

    /** A recipe without stages. */
    public ForgeRecipe(String id, Forge forge, String output, int count, List<Cost> costs, Station station,
            boolean needsWorthiness, int worthiness) {
        this(id, forge, output, count, costs, station, needsWorthiness, worthiness, List.of());
    }

    /** The same recipe with a different worthiness requirement. */
    public ForgeRecipe withWorthiness(boolean needs, int value) {
        return new ForgeRecipe(id, forge, output, count, costs, station, needs, value, stages);
    }

    /** The item, or null if the id is blank, unparseable, unknown or air. */
    public static Item item(String id) {
        // Blank or null ids short-circuit to null before parsing.
        final ResourceLocation rl = id == null || id.isBlank() ? null : ResourceLocation.tryParse(id.trim());
        if (rl == null) return null;
        final Item item = BuiltInRegistries.ITEM.getOptional(rl).orElse(null);
        return item == null || item == Items.AIR ? null : item;
    }

    public static String idOf(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /** A registry id trimmed, lowercased and, when parseable, namespaced. Unparseable input is returned lowered as-is. */
    public static String normalize(String id) {
        if (id == null) return "";
        final String t = id.trim().toLowerCase(Locale.ROOT);
        final ResourceLocation rl = ResourceLocation.tryParse(t);
        return rl == null ? t : rl.toString();
    }

    /** What it makes, with the count clamped to 1..the item's max stack size. */
    public ItemStack outputStack() {
        final Item item = item(output);
        if (item == null) return ItemStack.EMPTY;
        final ItemStack s = new ItemStack(item);
        // A count of 0 becomes 1, and 100 on a 16-stack item becomes 16.
        s.setCount(Math.max(1, Math.min(s.getMaxStackSize(), count)));
        return s;
    }

    /** True if the output and every cost item resolve and there is at least one cost. */
    public boolean resolvable() {
        // A recipe with no costs is never resolvable, even when its output is valid.
        if (item(output) == null || costs.isEmpty()) return false;
        for (Cost c : costs) if (item(c.item()) == null) return false;
        return true;
    }

    /** The same recipe under a new id. */
    public ForgeRecipe withId(String newId) {
        return new ForgeRecipe(newId, forge, output, count, costs, station, needsWorthiness, worthiness, stages);
    }

    public CompoundTag save() {
        final CompoundTag tag = new CompoundTag();
        tag.putString("Id", id);
        tag.putString("Forge", forge.name());
        tag.putString("Output", output);
        tag.putInt("Count", count);
        tag.putString("Station", station.name());
        tag.putBoolean("NeedsWorthiness", needsWorthiness);
        tag.putInt("Worthiness", worthiness);
        // Written as a fixed mark; worthinessOf only converts when this value is 236, so newly
        // saved recipes load unchanged.
        tag.putInt("WScale", 239);
        final ListTag list = new ListTag();
        for (Cost c : costs) {
            final CompoundTag t = new CompoundTag();
            t.putString("Item", c.item());
            t.putInt("Count", c.count());
            list.add(t);
        }
        tag.put("Costs", list);
        if (!stages.isEmpty()) {
            final ListTag st = new ListTag();
            for (Stage stage : stages) {
                final CompoundTag t = new CompoundTag();
                t.putString("Station", stage.station().name());
                t.putInt("Ticks", stage.ticks());
                final ListTag items = new ListTag();
                for (Cost c : stage.items()) {
                    final CompoundTag ct = new CompoundTag();
                    ct.putString("Item", c.item());
                    ct.putInt("Count", c.count());
                    items.add(ct);
                }
                t.put("Items", items);
                st.add(t);
            }
            tag.put("Stages", st);
        }
        return tag;
    }

    public static ForgeRecipe load(CompoundTag tag) {
        final List<Cost> costs = new ArrayList<>();
        final ListTag list = tag.getList("Costs", Tag.TAG_COMPOUND);
        // Extra entries beyond MAX_COSTS are silently dropped rather than rejected.
        for (int i = 0; i < list.size() && costs.size() < MAX_COSTS; i++) {
            final CompoundTag t = list.getCompound(i);
            costs.add(new Cost(t.getString("Item"), clampCount(t.getInt("Count"))));
        }
        final List<Stage> stages = new ArrayList<>();
        // Stage items are limited in total across all stages, matching the network decoder.
        int rows = 0;
        final ListTag st = tag.getList("Stages", Tag.TAG_COMPOUND);
        for (int i = 0; i < st.size() && stages.size() < MAX_STAGES; i++) {
            final CompoundTag t = st.getCompound(i);
            final List<Cost> items = new ArrayList<>();
            final ListTag il = t.getList("Items", Tag.TAG_COMPOUND);
            for (int j = 0; j < il.size() && rows < MAX_COSTS; j++) {
                final CompoundTag ct = il.getCompound(j);
                items.add(new Cost(ct.getString("Item"), clampCount(ct.getInt("Count"))));
                rows++;
            }
            // Ticks below 1, including a missing tag read as 0, become 1.
            stages.add(new Stage(Station.byName(t.getString("Station")), items, Math.max(1, t.getInt("Ticks"))));
        }
        return new ForgeRecipe(
                tag.getString("Id"),
                Forge.byName(tag.getString("Forge")),
                tag.getString("Output"),
                clampCount(tag.getInt("Count")),
                costs,
                Station.byName(tag.getString("Station")),
                tag.getBoolean("NeedsWorthiness"),
                worthinessOf(tag),
                stages);
    }

    /** The stored worthiness, converted when the tag carries the legacy scale mark. */
    private static int worthinessOf(CompoundTag tag) {
        // Negative stored values are raised to 0 before any conversion.
        final int w = Math.max(0, tag.getInt("Worthiness"));
        // Only a WScale of exactly 236 marks the legacy scale; any other value is taken as-is.
        return tag.contains("WScale", Tag.TAG_INT) && tag.getInt("WScale") == 236
                ? WorthinessOptions.unrescaled(w) : w;
    }

    static int clampCount(int n) {
        // Keeps counts in 1..MAX_COUNT; a missing tag reads as 0 and becomes 1.
        return Math.max(1, Math.min(MAX_COUNT, n));
    }
}
