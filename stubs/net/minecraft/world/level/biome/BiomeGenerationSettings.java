// Stand-in for the host's BiomeGenerationSettings: the features a biome decorates its chunks with.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

/**
 * A biome's features by step ({@link GenerationStep.Decoration}'s order), as its data lists them. The data
 * pack loading sets them for each biome it reads, and its biome modifiers add to them; a biome with none
 * set decorates nothing.
 */
public record BiomeGenerationSettings(List<List<ConfiguredFeature<?, ?>>> steps) {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());

    private static final Map<Biome, BiomeGenerationSettings> OF = Collections.synchronizedMap(new IdentityHashMap<>());

    /** The features in the order they are placed: one step after another. */
    public List<ConfiguredFeature<?, ?>> features() {
        List<ConfiguredFeature<?, ?>> out = new ArrayList<>();
        for (List<ConfiguredFeature<?, ?>> step : steps) out.addAll(step);
        return out;
    }

    /** These settings with the features added at the end of a step. */
    public BiomeGenerationSettings with(GenerationStep.Decoration step, List<ConfiguredFeature<?, ?>> features) {
        List<List<ConfiguredFeature<?, ?>>> out = new ArrayList<>();
        for (int i = 0; i < Math.max(steps.size(), step.ordinal() + 1); i++) {
            out.add(new ArrayList<>(i < steps.size() ? steps.get(i) : List.of()));
        }
        out.get(step.ordinal()).addAll(features);
        return new BiomeGenerationSettings(out);
    }

    public static void set(Biome biome, BiomeGenerationSettings settings) {
        OF.put(biome, settings);
    }

    public static BiomeGenerationSettings of(Biome biome) {
        return OF.getOrDefault(biome, EMPTY);
    }
}
