// Stand-in for the host's BiomeSource: only the members this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public abstract class BiomeSource implements BiomeResolver {
    /** A biome source read by its "type": the codec registered under that id reads the rest (none is written). */
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BiomeSource input) {
            // Encoding always fails in this stub, unlike the host, whose codec writes a biome
            // source through the codec of its registered type.
            return DataResult.error(() -> "biome sources are not written by the stand-in");
        }

        @Override
        public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                String type = map.containsKey("type") ? ops.getStringValue(map.get("type")).result().orElse("") : "";
                MapCodec<? extends BiomeSource> codec = BuiltInRegistries.registry(Registries.BIOME_SOURCE)
                        .get(ResourceLocation.parse(type));
                if (codec == null) return DataResult.error(() -> "no biome source " + type);
                return codec.codec().parse(ops, input).map(source -> (BiomeSource) source);
            });
        }
    };

    private Set<Holder<Biome>> possible;

    protected MapCodec<? extends BiomeSource> codec() {
        // Null here, while the host declares this method abstract, so each biome source must
        // supply its codec.
        return null;
    }

    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.empty();
    }

    public Set<Holder<Biome>> possibleBiomes() {
        if (possible == null) {
            possible = collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new));
        }
        return possible;
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
