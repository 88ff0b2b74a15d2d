// Stand-in for the host's TorchBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class TorchBlock {
}
