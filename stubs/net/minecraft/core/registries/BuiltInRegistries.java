// Stand-in for the host's BuiltInRegistries: only the members this mod calls.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    public static final Registry<Item> ITEM = registry(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = registry(Registries.BLOCK, "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = registry(Registries.ENTITY_TYPE, "pig");
    public static final Registry<SoundEvent> SOUND_EVENT = registry(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = registry(Registries.MOB_EFFECT);
    public static final Registry<VillagerType> VILLAGER_TYPE = registry(Registries.VILLAGER_TYPE, "plains");
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = registry(Registries.VILLAGER_PROFESSION, "none");

    private static <T> Registry<T> registry(ResourceKey<Registry<T>> key, String defaultPath) {
        @SuppressWarnings("unchecked")
        Registry<T> r = (Registry<T>) REGISTRIES.computeIfAbsent(key,
                k -> new Registry<>(key, ResourceLocation.withDefaultNamespace(defaultPath)));
        return r;
    }

    // The registry for a key: built-in ones above, any other (data pack kinds too) made on first use.
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // Minecraft's BuiltInRegistries has no such factory: its registries are fixed during
        // bootstrap, and data-pack registries are reached through a RegistryAccess. Here, any
        // other key just gets a new empty registry.
        @SuppressWarnings("unchecked")
        Registry<T> r = (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new Registry<>(key, null));
        return r;
    }
}
