// Stand-in for the host's RecipeManager: only the members this mod calls.
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    static {
        // the vanilla serializers register themselves when RecipeSerializer is first used
        RecipeSerializer.SHAPED_RECIPE.getClass();
    }

    public RecipeManager() {
    }

    /** Replaces the recipes with the host's own smelting recipes and those of a data pack: recipe id to its JSON, read by the serializer its "type" names. */
    public void load(Map<ResourceLocation, JsonElement> recipes) {
        byName.clear();
        // Only these smelting recipes are built in; the host reads all of its own recipes from
        // data, so any recipe the map does not give is missing here.
        smelting("stone", 0.1F, Items.STONE, Items.COBBLESTONE);
        smelting("smooth_stone", 0.1F, Items.SMOOTH_STONE, Items.STONE);
        smelting("glass", 0.1F, Items.GLASS, Items.SAND, Items.RED_SAND);
        smelting("deepslate", 0.1F, Items.DEEPSLATE, Items.COBBLED_DEEPSLATE);
        smelting("iron_ingot_from_smelting_raw_iron", 0.7F, Items.IRON_INGOT, Items.RAW_IRON);
        smelting("iron_nugget_from_smelting", 0.1F, Items.IRON_NUGGET, Items.IRON_PICKAXE, Items.IRON_SHOVEL,
                Items.IRON_AXE, Items.IRON_HOE, Items.IRON_SWORD, Items.IRON_HELMET, Items.IRON_CHESTPLATE,
                Items.IRON_LEGGINGS, Items.IRON_BOOTS, Items.CHAINMAIL_HELMET, Items.CHAINMAIL_CHESTPLATE,
                Items.CHAINMAIL_LEGGINGS, Items.CHAINMAIL_BOOTS);
        smelting("gold_nugget_from_smelting", 0.1F, Items.GOLD_NUGGET, Items.GOLDEN_AXE, Items.GOLDEN_HELMET);
        smelting("cooked_beef", 0.35F, Items.COOKED_BEEF, Items.BEEF);
        smelting("cooked_chicken", 0.35F, Items.COOKED_CHICKEN, Items.CHICKEN);
        smelting("cooked_porkchop", 0.35F, Items.COOKED_PORKCHOP, Items.PORKCHOP);
        smelting("cooked_mutton", 0.35F, Items.COOKED_MUTTON, Items.MUTTON);
        smelting("cooked_salmon", 0.35F, Items.COOKED_SALMON, Items.SALMON);
        smelting("baked_potato", 0.35F, Items.BAKED_POTATO, Items.POTATO);
        smelting("dried_kelp_from_smelting", 0.1F, Items.DRIED_KELP, Items.KELP);
        for (Map.Entry<ResourceLocation, JsonElement> e : recipes.entrySet()) {
            fromJson(e.getKey(), e.getValue()).ifPresent(this::add);
        }
    }

    public static Optional<RecipeHolder<?>> fromJson(ResourceLocation id, JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("type")) {
            return Optional.empty();
        }
        ResourceLocation type = ResourceLocation.tryParse(json.getAsJsonObject().get("type").getAsString());
        RecipeSerializer<?> serializer = type == null ? null
                : BuiltInRegistries.registry(Registries.RECIPE_SERIALIZER).get(type);
        if (serializer == null) {
            return Optional.empty();
        }
        // A JSON that fails to parse yields empty with no message; the host's load logs such a
        // recipe before skipping it.
        return serializer.codec().codec().parse(JsonOps.INSTANCE, json).result()
                .map(recipe -> new RecipeHolder<>(id, recipe));
    }

    private void smelting(String id, float experience, Item result, Item... from) {
        add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new SmeltingRecipe("", Ingredient.of(from), new ItemStack(result), experience, 200)));
    }

    public void add(RecipeHolder<?> recipe) {
        byName.put(recipe.id(), recipe);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byName.get(id));
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        for (RecipeHolder<?> holder : byName.values()) {
            if (holder.value().getType() == type && ((Recipe<I>) holder.value()).matches(input, level)) {
                return Optional.of((RecipeHolder<T>) holder);
            }
        }
        return Optional.empty();
    }
}
