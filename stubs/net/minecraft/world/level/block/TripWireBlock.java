// Stand-in for the host's TripWireBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class TripWireBlock {
}
