// Stand-in for the host's BiomeManager: only the members this mod calls.
package net.minecraft.world.level.biome;

public class BiomeManager {
}
