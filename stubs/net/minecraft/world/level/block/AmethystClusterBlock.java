// Stand-in for the host's AmethystClusterBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class AmethystClusterBlock {
}
