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

public abstract class BiomeSource implements BiomeResolver {
    /** Biome sources are made in code here, not read from data: this codec only reports that. */
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BiomeSource input) {
            return DataResult.error(() -> "biome sources are not written by the stand-in");
        }

        @Override
        public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "biome sources are not read by the stand-in");
        }
    };

    private Set<Holder<Biome>> possible;

    protected MapCodec<? extends BiomeSource> codec() {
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
