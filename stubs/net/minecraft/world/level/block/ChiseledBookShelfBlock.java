// Stand-in for the host's ChiseledBookShelfBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class ChiseledBookShelfBlock {
}
