// Stand-in for the host's Biomes: only the members this mod calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
