// Stand-in for the host's BiomeSource: only the members this mod calls.
package net.minecraft.world.level.biome;

public class BiomeSource {
}
