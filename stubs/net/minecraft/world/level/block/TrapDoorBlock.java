// Stand-in for the host's TrapDoorBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class TrapDoorBlock {
}
