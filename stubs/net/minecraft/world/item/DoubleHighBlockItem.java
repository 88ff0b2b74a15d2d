// Stand-in for the host's DoubleHighBlockItem: only the members this mod calls.
package net.minecraft.world.item;

public class DoubleHighBlockItem {
}
