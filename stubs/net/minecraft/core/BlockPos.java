// Stand-in for the host's BlockPos: only the members this mod calls.
package net.minecraft.core;

public class BlockPos {
    public static class MutableBlockPos {
    }
}
