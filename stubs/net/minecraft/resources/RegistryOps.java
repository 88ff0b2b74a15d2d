// Stand-in for the host's RegistryOps: only the members this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class RegistryOps {
    // A record field that is not saved: decoding hands over the lookup of the given registry.
    public static <E, O> RecordCodecBuilder<O, HolderGetter<E>> retrieveGetter(ResourceKey<? extends Registry<? extends E>> key) {
        @SuppressWarnings("unchecked")
        ResourceKey<Registry<E>> k = (ResourceKey<Registry<E>>) key;
        MapCodec<HolderGetter<E>> codec = new MapCodec<>() {
            public <T> DataResult<HolderGetter<E>> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(BuiltInRegistries.registry(k).asLookup());
            }

            public <T> DataResult<Void> encode(HolderGetter<E> value, DynamicOps<T> ops, Map<String, T> out) {
                return DataResult.success(null);
            }
        };
        return RecordCodecBuilder.of(o -> null, codec);
    }
}
