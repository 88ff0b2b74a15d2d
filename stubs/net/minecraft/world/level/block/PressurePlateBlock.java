// Stand-in for the host's PressurePlateBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class PressurePlateBlock {
}
