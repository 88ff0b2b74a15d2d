// Stand-in for the host's LecternBlock: only the members this mod calls.
package net.minecraft.world.level.block;

public class LecternBlock {
}
