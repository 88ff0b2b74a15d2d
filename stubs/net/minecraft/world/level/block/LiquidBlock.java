// Stand-in for the host's LiquidBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LiquidBlock {
}
