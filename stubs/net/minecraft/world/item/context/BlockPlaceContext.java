// Stand-in for the host's BlockPlaceContext: only the members this mod calls.
package net.minecraft.world.item.context;

public class BlockPlaceContext {
}
