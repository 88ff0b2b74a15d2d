// Stand-in for the host's FenceGateBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class FenceGateBlock {
}
