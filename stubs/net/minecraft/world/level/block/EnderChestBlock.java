// Stand-in for the host's EnderChestBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class EnderChestBlock {
}
