// Stand-in for the host's LadderBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LadderBlock {
}
