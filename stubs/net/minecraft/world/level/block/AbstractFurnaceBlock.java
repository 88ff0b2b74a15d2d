// Stand-in for the host's AbstractFurnaceBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock {
}
