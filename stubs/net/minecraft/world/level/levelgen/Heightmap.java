// Stand-in for the host's Heightmap: only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
    }
}
