// Stand-in for the host's FlowerBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class FlowerBlock {
}
