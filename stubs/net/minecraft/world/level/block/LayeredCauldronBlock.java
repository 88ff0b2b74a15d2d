// Stand-in for the host's LayeredCauldronBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LayeredCauldronBlock {
}
