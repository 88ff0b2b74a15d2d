// Stand-in for the host's BaseFireBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class BaseFireBlock {
}
