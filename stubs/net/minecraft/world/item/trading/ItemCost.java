// Stand-in for the host's ItemCost: only the members this mod calls.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public record ItemCost(Item item, int count) {
    public ItemCost(ItemLike item, int count) {
        this(item.asItem(), count);
    }

    public ItemStack itemStack() {
        return new ItemStack(item, count);
    }

    /** Whether the stack is of this cost's item (its count is checked by the offer). */
    public boolean test(ItemStack stack) {
        return stack.is(item);
    }
}
