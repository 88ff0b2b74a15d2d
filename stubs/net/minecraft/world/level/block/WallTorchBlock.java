// Stand-in for the host's WallTorchBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class WallTorchBlock {
}
