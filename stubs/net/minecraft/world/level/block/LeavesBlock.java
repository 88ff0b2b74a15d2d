// Stand-in for the host's LeavesBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LeavesBlock {
}
