// Stand-in for the host's RedstoneLampBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class RedstoneLampBlock {
}
