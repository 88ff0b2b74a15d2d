// Stand-in for the host's RotatedPillarBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class RotatedPillarBlock {
}
