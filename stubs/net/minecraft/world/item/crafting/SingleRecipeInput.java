// Stand-in for the host's SingleRecipeInput: only the members this mod calls.
package net.minecraft.world.item.crafting;

public class SingleRecipeInput {
}
