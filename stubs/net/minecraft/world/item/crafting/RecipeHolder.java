// Stand-in for the host's RecipeHolder: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class RecipeHolder<T> {
}
