// Stand-in for the host's ResultContainer: a crafting menu's one result slot, taken whole.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class ResultContainer extends SimpleContainer {
    public ResultContainer() {
        super(1);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        return removeItemNoUpdate(slot);
    }
}
