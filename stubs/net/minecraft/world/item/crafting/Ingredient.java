// Stand-in for the host's Ingredient: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new Item[0], null);
    public static final Codec<Ingredient> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Ingredient input) {
            List<T> entries = new ArrayList<>();
            if (input.tag != null) {
                entries.add(ops.createMap(Map.of("tag", ops.createString(input.tag.location().toString()))));
            }
            for (Item item : input.items) {
                entries.add(ops.createMap(Map.of("item", ops.createString(String.valueOf(BuiltInRegistries.ITEM.getKey(item))))));
            }
            return DataResult.success(entries.size() == 1 ? entries.get(0) : ops.createList(entries));
        }

        @Override
        public <T> DataResult<Ingredient> parse(DynamicOps<T> ops, T input) {
            DataResult<Map<String, T>> map = ops.getMap(input);
            if (map.isSuccess()) {
                return entry(ops, map.getOrThrow());
            }
            return ops.getList(input).flatMap(list -> {
                List<Item> items = new ArrayList<>();
                TagKey<Item> tag = null;
                for (T t : list) {
                    DataResult<Ingredient> one = parse(ops, t);
                    if (one.isError()) {
                        return one;
                    }
                    items.addAll(List.of(one.getOrThrow().items));
                    // A list keeps all its items but only the first tag it meets, whereas the host
                    // keeps every entry of the list.
                    if (tag == null) {
                        tag = one.getOrThrow().tag;
                    }
                }
                return DataResult.success(new Ingredient(items.toArray(Item[]::new), tag));
            });
        }

        private <T> DataResult<Ingredient> entry(DynamicOps<T> ops, Map<String, T> map) {
            if (map.containsKey("tag")) {
                return ops.getStringValue(map.get("tag")).map(s -> of(TagKey.create(Registries.ITEM, ResourceLocation.parse(s))));
            }
            if (map.containsKey("item")) {
                return ops.getStringValue(map.get("item")).flatMap(s -> {
                    ResourceLocation id = ResourceLocation.parse(s);
                    if (!BuiltInRegistries.ITEM.containsKey(id)) {
                        return DataResult.error(() -> "Unknown item: " + s);
                    }
                    return DataResult.success(of(BuiltInRegistries.ITEM.get(id)));
                });
            }
            return DataResult.error(() -> "An ingredient needs an item or a tag: " + map.keySet());
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> STREAM_CODEC = StreamCodec.of(
            (buf, ing) -> {
                buf.writeUtf(ing.tag == null ? "" : ing.tag.location().toString());
                buf.writeVarInt(ing.items.length);
                for (Item item : ing.items) {
                    buf.writeUtf(String.valueOf(BuiltInRegistries.ITEM.getKey(item)));
                }
            },
            buf -> {
                String tag = buf.readUtf();
                int n = buf.readVarInt();
                Item[] items = new Item[n];
                for (int i = 0; i < n; i++) {
                    items[i] = BuiltInRegistries.ITEM.get(ResourceLocation.parse(buf.readUtf()));
                }
                return new Ingredient(items, tag.isEmpty() ? null : TagKey.create(Registries.ITEM, ResourceLocation.parse(tag)));
            });

    private final Item[] items;
    private final TagKey<Item> tag;

    private Ingredient(Item[] items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::asItem).toArray(Item[]::new), null);
    }

    public static Ingredient of(ItemStack... stacks) {
        return new Ingredient(Arrays.stream(stacks).map(ItemStack::getItem).toArray(Item[]::new), null);
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(new Item[0], tag);
    }

    @Override
    public boolean test(ItemStack stack) {
        // A null stack passes here, and an empty ingredient accepts only null or empty stacks; the
        // host returns false for null.
        if (stack == null || isEmpty()) {
            return stack == null || stack.isEmpty();
        }
        if (tag != null && stack.is(tag)) {
            return true;
        }
        for (Item item : items) {
            if (stack.is(item)) {
                return true;
            }
        }
        return false;
    }

    public ItemStack[] getItems() {
        // Lists only the named items, leaving out everything a tag holds; the host expands a tag
        // into its items.
        return Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new);
    }

    public boolean isEmpty() {
        return items.length == 0 && tag == null;
    }
}
