// Stand-in for the host's ScaffoldingBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class ScaffoldingBlock {
}
