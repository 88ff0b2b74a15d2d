// Stand-in for the host's LootTable: only the members this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * A loot table as its data pack file gives it: pools, each rolled a number of times (a number or a
 * minecraft:uniform range), each roll picking one of its entries by weight: a minecraft:item (with its
 * minecraft:set_count count) or a minecraft:empty. A pool's minecraft:block_state_property conditions
 * (the block and the values of its state's properties) let it roll only for such a block state.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonObject());

    /** A whole number from min to max, both in. */
    private record Range(int min, int max) {
        int roll(RandomSource random) {
            return max <= min ? min : min + random.nextInt(max - min + 1);
        }
    }

    /** An entry: its item (null for an empty one), weight and count. */
    private record Entry(Item item, int weight, Range count) {
    }

    /** A minecraft:block_state_property condition: the block (null for any) and property values by name. */
    private record Condition(ResourceLocation block, Map<String, String> properties) {
        boolean test(BlockState state) {
            if (state == null || block != null && !block.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
            for (Map.Entry<String, String> p : properties.entrySet()) {
                if (state.getProperties().stream().noneMatch(q -> q.getName().equals(p.getKey())
                        && q.getValue(p.getValue()).equals(Optional.of(state.getValue(q))))) return false;
            }
            return true;
        }
    }

    private record Pool(Range rolls, List<Entry> entries, List<Condition> conditions) {
    }

    private final List<Pool> pools = new ArrayList<>();

    /** The table a data pack file gives (its items are looked up in the item registry now). */
    public LootTable(JsonObject json) {
        if (!json.has("pools")) return;
        for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject pool = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : pool.getAsJsonArray("entries")) {
                JsonObject entry = e.getAsJsonObject();
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                Item item = null;
                Range count = new Range(1, 1);
                if (entry.get("type").getAsString().equals("minecraft:item")) {
                    item = BuiltInRegistries.ITEM.getOptional(ResourceLocation.parse(entry.get("name").getAsString())).orElse(null);
                    if (item == null) System.out.println("[data] loot table entry names no item: " + entry.get("name"));
                    if (entry.has("functions")) {
                        for (JsonElement f : entry.getAsJsonArray("functions")) {
                            JsonObject function = f.getAsJsonObject();
                            if (function.get("function").getAsString().equals("minecraft:set_count")) count = range(function.get("count"));
                        }
                    }
                }
                entries.add(new Entry(item, weight, count));
            }
            List<Condition> conditions = new ArrayList<>();
            if (pool.has("conditions")) {
                for (JsonElement c : pool.getAsJsonArray("conditions")) {
                    JsonObject condition = c.getAsJsonObject();
                    if (!condition.get("condition").getAsString().equals("minecraft:block_state_property")) continue;
                    Map<String, String> properties = new HashMap<>();
                    if (condition.has("properties")) {
                        for (Map.Entry<String, JsonElement> v : condition.getAsJsonObject("properties").entrySet()) properties.put(v.getKey(), v.getValue().getAsString());
                    }
                    conditions.add(new Condition(condition.has("block") ? ResourceLocation.parse(condition.get("block").getAsString()) : null, properties));
                }
            }
            pools.add(new Pool(range(pool.get("rolls")), entries, conditions));
        }
    }

    /** A number, or {"type": "minecraft:uniform", "min": .., "max": ..}. */
    private static Range range(JsonElement json) {
        if (json.isJsonPrimitive()) return new Range(json.getAsInt(), json.getAsInt());
        JsonObject o = json.getAsJsonObject();
        return new Range(o.get("min").getAsInt(), o.get("max").getAsInt());
    }

    /** Rolls every pool whose conditions hold with the level's random. */
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return roll(params.getLevel().getRandom(), params);
    }

    /** Rolls with a random made from the seed and puts the stacks into random empty slots. */
    public void fill(Container container, LootParams params, long seed) {
        RandomSource random = RandomSource.create(seed);
        List<Integer> empty = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).isEmpty()) empty.add(i);
        }
        for (ItemStack stack : roll(random, params)) {
            if (empty.isEmpty()) return;
            container.setItem(empty.remove(random.nextInt(empty.size())), stack);
        }
    }

    private ObjectArrayList<ItemStack> roll(RandomSource random, LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        BlockState state = params.getOptionalParameter(LootContextParams.BLOCK_STATE);
        for (Pool pool : pools) {
            if (!pool.conditions().stream().allMatch(c -> c.test(state))) continue;
            int total = 0;
            for (Entry e : pool.entries()) total += Math.max(0, e.weight());
            for (int n = pool.rolls().roll(random); n > 0 && total > 0; n--) {
                int pick = random.nextInt(total);
                for (Entry e : pool.entries()) {
                    pick -= Math.max(0, e.weight());
                    if (pick >= 0) continue;
                    int count = e.count().roll(random);
                    if (e.item() != null && count > 0) out.add(new ItemStack(e.item(), count));
                    break;
                }
            }
        }
        return out;
    }
}
