// Stand-in for the host's BarrelBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class BarrelBlock {
}
