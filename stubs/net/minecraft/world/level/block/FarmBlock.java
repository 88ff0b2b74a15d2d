// Stand-in for the host's FarmBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class FarmBlock {
}
