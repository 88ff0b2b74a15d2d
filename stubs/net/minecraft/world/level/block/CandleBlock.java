// Stand-in for the host's CandleBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class CandleBlock {
}
