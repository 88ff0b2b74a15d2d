// Stand-in for the host's Block: only the members this mod calls.
package net.minecraft.world.level.block;

public class Block {
}
