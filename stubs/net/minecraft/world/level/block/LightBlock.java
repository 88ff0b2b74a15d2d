// Stand-in for the host's LightBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LightBlock {
}
