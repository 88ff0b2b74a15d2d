// Stand-in for the host's ItemCombinerMenu: only the members this mod calls.
package net.minecraft.world.inventory;

public class ItemCombinerMenu {
}
