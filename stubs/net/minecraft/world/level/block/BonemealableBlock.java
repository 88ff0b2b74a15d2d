// Stand-in for the host's BonemealableBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public interface BonemealableBlock {
}
