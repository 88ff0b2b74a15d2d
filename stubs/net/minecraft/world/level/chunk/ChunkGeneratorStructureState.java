// Stand-in for the host's ChunkGeneratorStructureState: only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** The structure sets a level's generator places, with the seed and random state they are placed by. */
public class ChunkGeneratorStructureState {
    private final RandomState randomState;
    private final long levelSeed;
    private final List<Holder<StructureSet>> sets;

    private ChunkGeneratorStructureState(RandomState randomState, long levelSeed, List<Holder<StructureSet>> sets) {
        this.randomState = randomState;
        this.levelSeed = levelSeed;
        this.sets = sets;
    }

    /** Exactly the given sets, wherever their biomes are. */
    public static ChunkGeneratorStructureState createForFlat(RandomState randomState, long seed, BiomeSource biomeSource,
            Stream<Holder<StructureSet>> sets) {
        return new ChunkGeneratorStructureState(randomState, seed, sets.toList());
    }

    /** The sets with a structure that may stand in one of the biome source's biomes. */
    public static ChunkGeneratorStructureState createForNormal(RandomState randomState, long seed, BiomeSource biomeSource,
            Stream<Holder<StructureSet>> sets) {
        List<Holder<StructureSet>> kept = new ArrayList<>();
        sets.forEach(set -> {
            for (Holder<Structure> s : set.value().structures()) {
                // Skips a structure whose biomes are null, where Minecraft would throw on the null
                // set.
                if (s.value().biomes() == null) continue;
                for (Holder<Biome> biome : biomeSource.possibleBiomes()) {
                    if (s.value().biomes().contains(biome)) {
                        kept.add(set);
                        return;
                    }
                }
            }
        });
        return new ChunkGeneratorStructureState(randomState, seed, kept);
    }

    public List<Holder<StructureSet>> possibleStructureSets() {
        return sets;
    }

    public java.util.List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) {
        List<StructurePlacement> out = new ArrayList<>();
        for (Holder<StructureSet> set : sets) {
            for (Holder<Structure> s : set.value().structures()) {
                if (s.value() == structure.value()) {
                    out.add(set.value().placement());
                    break;
                }
            }
        }
        return out;
    }

    public long getLevelSeed() {
        return levelSeed;
    }

    public RandomState randomState() {
        return randomState;
    }
}
