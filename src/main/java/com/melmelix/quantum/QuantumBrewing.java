/*
 * A brewing-stand recipe that turns a water bottle plus a Nether Star into a molecular matrix;
 * getOutput re-checks both slots through isInput and isIngredient before producing anything.
 */
package com.melmelix.quantum;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.common.brewing.IBrewingRecipe;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;

/** Water bottle + Nether Star → Molecular Matrix. */
public final class QuantumBrewing implements IBrewingRecipe {
    private QuantumBrewing() {}

    static void register(RegisterBrewingRecipesEvent event) {
        event.getBuilder().addRecipe(new QuantumBrewing());
    }

    @Override
    public boolean isInput(ItemStack input) {
        if (!input.is(Items.POTION)) {
            return false;
        }
        // Water bottles and other potions share the POTION item, so only the contents component
        // tells them apart; a potion stack lacking it is refused.
        PotionContents c = input.get(DataComponents.POTION_CONTENTS);
        return c != null && c.is(Potions.WATER);
    }

    @Override
    public boolean isIngredient(ItemStack ingredient) {
        return ingredient.is(Items.NETHER_STAR);
    }

    @Override
    public ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        // Returning ItemStack.EMPTY when either check fails tells the stand this pair is not a
        // match for this recipe.
        return isInput(input) && isIngredient(ingredient)
                ? new ItemStack(QuantumRegistry.MOLECULAR_MATRIX.get())
                : ItemStack.EMPTY;
    }
}
