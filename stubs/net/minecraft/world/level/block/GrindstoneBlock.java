// Stand-in for the host's GrindstoneBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class GrindstoneBlock {
}
