// Stand-in for the host's NetherWartBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class NetherWartBlock {
}
