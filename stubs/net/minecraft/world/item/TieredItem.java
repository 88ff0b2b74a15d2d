// Stand-in for the host's TieredItem: only the members this mod calls.
package net.minecraft.world.item;

public class TieredItem {
}
