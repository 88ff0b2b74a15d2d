// Stand-in for the host's HolderLookup: only the members this mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    interface Provider {
        /**
         * Ignores the provider and always asks BuiltInRegistries; the host resolves against the
         * provider's own registries.
         */
        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
            @SuppressWarnings("unchecked")
            ResourceKey<Registry<T>> k = (ResourceKey<Registry<T>>) key;
            return BuiltInRegistries.registry(k).asLookup();
        }
    }
}
