// Stand-in for the host's BlockGetter: only the members this mod calls.
package net.minecraft.world.level;

public class BlockGetter {
}
