// Stand-in for the host's BellBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class BellBlock {
}
