// Stand-in for the host's WallBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class WallBlock {
}
