// Stand-in for the host's HorizontalDirectionalBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class HorizontalDirectionalBlock {
}
