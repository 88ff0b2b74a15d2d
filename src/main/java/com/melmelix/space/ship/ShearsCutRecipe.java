package com.melmelix.space.ship;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.neoforged.neoforge.common.Tags;

/**
 * A shapeless recipe that uses shears as a tool: instead of consuming them,
 * {@link #getRemainingItems} hands back a copy worn by one point (or nothing
 * when that was the last point) in the shears' slot.
 */
public class ShearsCutRecipe extends ShapelessRecipe {

    /**
     * Copies a parsed shapeless recipe's group, category, result and ingredients.
     */
    public ShearsCutRecipe(ShapelessRecipe from) {
        super(from.getGroup(), from.category(), from.getResultItem(null), from.getIngredients());
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return Ships.SHEARS_CUT.get();
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // Start from the default remainders and override only the shears slots.
        NonNullList<ItemStack> left = super.getRemainingItems(input);
        for (int i = 0; i < left.size(); i++) {
            ItemStack in = input.getItem(i);
            // Matches vanilla shears and anything carrying the shears tag.
            if (in.isEmpty() || !(in.getItem() instanceof ShearsItem || in.is(Tags.Items.TOOLS_SHEAR))) continue;
            // One item only, even from a larger stack in the cell.
            ItemStack worn = in.copyWithCount(1);
            if (worn.isDamageableItem()) {
                // Worn copy example: damage 237 of max 238 gives 238, which reaches the max and
                // leaves the slot empty.
                int dmg = worn.getDamageValue() + 1;
                if (dmg >= worn.getMaxDamage()) worn = ItemStack.EMPTY; // spent the last point → shears gone
                else worn.setDamageValue(dmg);
            }
            left.set(i, worn); // not consumed; carry the worn copy back into the cell
        }
        return left;
    }

    public static class Serializer implements RecipeSerializer<ShearsCutRecipe> {
        /**
         * Reuses the shapeless format and wraps each parsed recipe; encoding passes the recipe
         * straight through as a shapeless one.
         */
        private static final MapCodec<ShearsCutRecipe> CODEC =
                RecipeSerializer.SHAPELESS_RECIPE.codec()
                        .xmap(ShearsCutRecipe::new, r -> r);
        private static final StreamCodec<RegistryFriendlyByteBuf, ShearsCutRecipe> STREAM_CODEC =
                RecipeSerializer.SHAPELESS_RECIPE.streamCodec()
                        .map(ShearsCutRecipe::new, r -> r);

        @Override
        public MapCodec<ShearsCutRecipe> codec() { return CODEC; }

        @Override
        public StreamCodec<RegistryFriendlyByteBuf, ShearsCutRecipe> streamCodec() { return STREAM_CODEC; }
    }
}
