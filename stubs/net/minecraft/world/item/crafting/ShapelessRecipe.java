// Stand-in for the host's ShapelessRecipe: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class ShapelessRecipe {
}
