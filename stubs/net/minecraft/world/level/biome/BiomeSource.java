// Stand-in for the host's BiomeSource: only the members this mod calls.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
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

    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
