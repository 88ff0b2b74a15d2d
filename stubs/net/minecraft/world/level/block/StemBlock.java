// Stand-in for the host's StemBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class StemBlock {
}
