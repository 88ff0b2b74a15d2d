// Stand-in for the host's IBrewingRecipe: only the members this mod calls.
package net.neoforged.neoforge.common.brewing;

public interface IBrewingRecipe {
}
