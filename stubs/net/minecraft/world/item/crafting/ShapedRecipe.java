// Stand-in for the host's ShapedRecipe: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipe {
}
