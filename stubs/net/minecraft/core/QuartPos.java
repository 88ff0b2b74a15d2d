// Stand-in for the host's QuartPos: only the members this mod calls.
package net.minecraft.core;

// Biome coordinates: one per 4 blocks.
public final class QuartPos {
    public static int fromBlock(int block) {
        return block >> 2;
    }
}
