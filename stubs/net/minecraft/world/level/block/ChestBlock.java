// Stand-in for the host's ChestBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class ChestBlock {
}
