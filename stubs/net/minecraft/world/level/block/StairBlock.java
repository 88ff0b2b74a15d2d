// Stand-in for the host's StairBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class StairBlock {
}
