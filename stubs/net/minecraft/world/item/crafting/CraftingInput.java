// Stand-in for the host's CraftingInput: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class CraftingInput {
}
