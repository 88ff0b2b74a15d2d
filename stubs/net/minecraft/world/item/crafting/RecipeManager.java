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
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byName = new LinkedHashMap<>();

    static {
        // the vanilla serializers register themselves when RecipeSerializer is first used
        RecipeSerializer.SHAPED_RECIPE.getClass();
    }

    public RecipeManager() {
    }

    /** Replaces the recipes with those of a data pack: recipe id to its JSON, read by the serializer its "type" names. */
    public void load(Map<ResourceLocation, JsonElement> recipes) {
        byName.clear();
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
        return serializer.codec().codec().parse(JsonOps.INSTANCE, json).result()
                .map(recipe -> new RecipeHolder<>(id, recipe));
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
