// Stand-in for the host's CrossCollisionBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class CrossCollisionBlock {
}
