// Stand-in for the host's RecipeType: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeType {
}
