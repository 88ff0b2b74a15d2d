// Stand-in for the host's BlockState: only the members this mod calls.
package net.minecraft.world.level.block.state;

public class BlockState {
}
