// Stand-in for the host's Blocks: only the members this mod calls.
package net.minecraft.world.level.block;

public class Blocks {
}
