// Stand-in for the host's ContainerListener: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int index, ItemStack stack);

    void dataChanged(AbstractContainerMenu menu, int index, int value);
}
