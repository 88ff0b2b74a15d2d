// Stand-in for the host's ItemNameBlockItem: only the members this mod calls.
package net.minecraft.world.item;

public class ItemNameBlockItem {
}
