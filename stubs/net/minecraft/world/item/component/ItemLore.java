// Stand-in for the host's ItemLore: only the members this mod calls.
package net.minecraft.world.item.component;

public class ItemLore {
}
