// Stand-in for the host's ShapedRecipePattern: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class ShapedRecipePattern {
}
