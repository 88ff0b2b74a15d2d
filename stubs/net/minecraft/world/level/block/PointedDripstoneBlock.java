// Stand-in for the host's PointedDripstoneBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class PointedDripstoneBlock {
}
