// Stand-in for the host's HopperBlockEntity: only the members this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class HopperBlockEntity {
    /** Puts as much of the stack into the container as fits: onto like stacks first, then into empty slots. */
    public static ItemStack addItem(Container source, Container destination, ItemStack stack, Direction side) {
        ItemStack rest = stack;
        for (int pass = 0; pass < 2 && !rest.isEmpty(); pass++) {
            for (int i = 0; i < destination.getContainerSize() && !rest.isEmpty(); i++) {
                if (!destination.canPlaceItem(i, rest)) {
                    continue;
                }
                ItemStack in = destination.getItem(i);
                int max = destination.getMaxStackSize(rest);
                if (pass == 0 && !in.isEmpty() && ItemStack.isSameItemSameComponents(in, rest) && in.getCount() < max) {
                    int move = Math.min(rest.getCount(), max - in.getCount());
                    in.grow(move);
                    rest = rest.copyWithCount(rest.getCount() - move);
                    destination.setChanged();
                } else if (pass == 1 && in.isEmpty()) {
                    int move = Math.min(rest.getCount(), max);
                    destination.setItem(i, rest.copyWithCount(move));
                    rest = rest.copyWithCount(rest.getCount() - move);
                }
            }
        }
        return rest.isEmpty() ? ItemStack.EMPTY : rest;
    }
}
