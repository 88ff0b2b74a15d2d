// Stand-in for the host's TripWireHookBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class TripWireHookBlock {
}
