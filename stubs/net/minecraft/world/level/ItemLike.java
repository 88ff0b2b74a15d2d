// Stand-in for the host's ItemLike: only the members this mod calls.
package net.minecraft.world.level;

public class ItemLike {
}
