// Stand-in for the host's DoorBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class DoorBlock {
}
