// Stand-in for the host's Climate: only the members this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** The climate noise a biome source may read; the stand-in's sources place biomes by position. */
    public static class Sampler {
    }
}
