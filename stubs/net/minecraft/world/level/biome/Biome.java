// Stand-in for the host's Biome: only the members this mod calls.
package net.minecraft.world.level.biome;

public class Biome {
}
