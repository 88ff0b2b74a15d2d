// Stand-in for the host's RegistryAccess: only the members this mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<Registry<E>> k = (ResourceKey<Registry<E>>) key;
        return BuiltInRegistries.registry(k);
    }
}
