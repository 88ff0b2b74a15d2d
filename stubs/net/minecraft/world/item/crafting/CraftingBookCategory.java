// Stand-in for the host's CraftingBookCategory: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class CraftingBookCategory {
}
