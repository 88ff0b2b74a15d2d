// Stand-in for the host's LeverBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LeverBlock {
}
