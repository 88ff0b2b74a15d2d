// Stand-in for the host's BiomeGenerationSettings: the features a biome decorates its chunks with.
package net.minecraft.world.level.biome;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * A biome's features in the order they are placed (its data's steps one after another). The data pack
 * loading sets them for each biome it reads; a biome with none set decorates nothing.
 */
public record BiomeGenerationSettings(List<ConfiguredFeature<?, ?>> features) {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());

    private static final Map<Biome, BiomeGenerationSettings> OF = Collections.synchronizedMap(new IdentityHashMap<>());

    public static void set(Biome biome, BiomeGenerationSettings settings) {
        OF.put(biome, settings);
    }

    public static BiomeGenerationSettings of(Biome biome) {
        return OF.getOrDefault(biome, EMPTY);
    }
}
