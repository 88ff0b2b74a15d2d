// Stand-in for the host's BiomeColors: only the members this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.world.level.ColorResolver;

public class BiomeColors {
    public static final ColorResolver FOLIAGE_COLOR_RESOLVER = (biome, x, z) -> 0x77AB2F;
    public static final ColorResolver WATER_COLOR_RESOLVER = (biome, x, z) -> 0x3F76E4;
}
