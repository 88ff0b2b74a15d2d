// Stand-in for the host's LanternBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LanternBlock {
}
