// Stand-in for the host's SaplingBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class SaplingBlock {
}
