// Stand-in for the host's FlatLevelSource: only the members this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class FlatLevelSource extends ChunkGenerator {
    public FlatLevelSource(BiomeSource biomeSource) {
        super(biomeSource);
    }
}
