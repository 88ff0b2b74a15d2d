// Stand-in for the host's SlabBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class SlabBlock {
}
