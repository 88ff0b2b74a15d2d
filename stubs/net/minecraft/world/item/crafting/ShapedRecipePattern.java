// Stand-in for the host's ShapedRecipePattern: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ShapedRecipePattern {
    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<ShapedRecipePattern> decode(DynamicOps<T> ops, Map<String, T> input) {
            if (!input.containsKey("pattern") || !input.containsKey("key")) {
                return DataResult.error(() -> "A shaped recipe needs a pattern and a key");
            }
            DataResult<List<String>> rows = Codec.STRING.listOf().parse(ops, input.get("pattern"));
            DataResult<Map<String, T>> keys = ops.getMap(input.get("key"));
            if (rows.isError() || keys.isError()) {
                return DataResult.error(() -> "Bad shaped recipe pattern or key");
            }
            Map<Character, Ingredient> key = new HashMap<>();
            for (Map.Entry<String, T> e : keys.getOrThrow().entrySet()) {
                DataResult<Ingredient> ing = Ingredient.CODEC.parse(ops, e.getValue());
                if (ing.isError()) {
                    return DataResult.error(() -> "Bad ingredient for key " + e.getKey() + ": " + ing.errorMessage().orElse(""));
                }
                // Only the first character of a key counts, so "ab" acts as 'a'; the host rejects
                // keys that are not one character.
                key.put(e.getKey().charAt(0), ing.getOrThrow());
            }
            List<String> pattern = rows.getOrThrow();
            int width = pattern.isEmpty() ? 0 : pattern.get(0).length();
            NonNullList<Ingredient> ingredients = NonNullList.withSize(width * pattern.size(), Ingredient.EMPTY);
            for (int y = 0; y < pattern.size(); y++) {
                for (int x = 0; x < width; x++) {
                    char c = x < pattern.get(y).length() ? pattern.get(y).charAt(x) : ' ';
                    // A symbol missing from the key becomes an empty slot and a short row is
                    // padded with spaces; the host rejects both, plus unused keys, rows of uneven
                    // width and more than three rows or columns, and trims blank edges.
                    ingredients.set(x + y * width, c == ' ' ? Ingredient.EMPTY : key.getOrDefault(c, Ingredient.EMPTY));
                }
            }
            return DataResult.success(new ShapedRecipePattern(width, pattern.size(), ingredients));
        }

        @Override
        public <T> DataResult<Void> encode(ShapedRecipePattern value, DynamicOps<T> ops, Map<String, T> out) {
            Map<Ingredient, Character> symbols = new LinkedHashMap<>();
            List<T> rows = new ArrayList<>();
            for (int y = 0; y < value.height; y++) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < value.width; x++) {
                    Ingredient ing = value.ingredients.get(x + y * value.width);
                    row.append(ing.isEmpty() ? ' ' : symbols.computeIfAbsent(ing, i -> (char) ('A' + symbols.size())));
                }
                rows.add(ops.createString(row.toString()));
            }
            Map<String, T> key = new LinkedHashMap<>();
            for (Map.Entry<Ingredient, Character> e : symbols.entrySet()) {
                key.put(String.valueOf(e.getValue()), Ingredient.CODEC.encodeStart(ops, e.getKey()).getOrThrow());
            }
            out.put("pattern", ops.createList(rows));
            out.put("key", ops.createMap(key));
            return DataResult.success(null);
        }
    };
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.width);
                buf.writeVarInt(p.height);
                for (Ingredient ing : p.ingredients) {
                    Ingredient.STREAM_CODEC.encode(buf, ing);
                }
            },
            buf -> {
                int width = buf.readVarInt();
                int height = buf.readVarInt();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
                for (int i = 0; i < width * height; i++) {
                    ingredients.set(i, Ingredient.STREAM_CODEC.decode(buf));
                }
                return new ShapedRecipePattern(width, height, ingredients);
            });

    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;

    public ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
    }

    public boolean matches(CraftingInput input) {
        if (input.width() < width || input.height() < height) {
            return false;
        }
        // Slides the pattern over every offset because the input here is not trimmed; the host
        // requires the trimmed grid to be exactly this size and ingredient count.
        for (int dx = 0; dx <= input.width() - width; dx++) {
            for (int dy = 0; dy <= input.height() - height; dy++) {
                if (matchesAt(input, dx, dy, false) || matchesAt(input, dx, dy, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean matchesAt(CraftingInput input, int dx, int dy, boolean mirrored) {
        for (int x = 0; x < input.width(); x++) {
            for (int y = 0; y < input.height(); y++) {
                int px = x - dx;
                int py = y - dy;
                Ingredient want = Ingredient.EMPTY;
                if (px >= 0 && py >= 0 && px < width && py < height) {
                    want = ingredients.get((mirrored ? width - px - 1 : px) + py * width);
                }
                if (!want.test(input.getItem(x, y))) {
                    return false;
                }
            }
        }
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }
}
