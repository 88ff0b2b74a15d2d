// Stand-in for the host's ResultSlot: taking a crafting menu's result makes the craft.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ResultSlot extends Slot {
    private final TransientCraftingContainer craftSlots;

    public ResultSlot(Player player, TransientCraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /**
     * Posts the craft, then uses one of each filled cell of the grid and leaves there what the recipe gives back
     * (a cell holding something else sends it to the player's inventory); with no recipe there, it only uses them.
     */
    @Override
    public void onTake(Player player, ItemStack stack) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack, craftSlots));
        CraftingInput input = craftSlots.asCraftInput();
        NonNullList<ItemStack> remaining = remainingItems(input, player.level());
        for (int i = 0; i < input.size(); i++) {
            ItemStack item = craftSlots.getItem(i);
            ItemStack left = remaining.get(i);
            if (!item.isEmpty()) {
                craftSlots.removeItem(i, 1);
                item = craftSlots.getItem(i);
            }
            if (left.isEmpty()) {
                continue;
            }
            if (item.isEmpty()) {
                craftSlots.setItem(i, left);
            } else if (ItemStack.isSameItemSameComponents(item, left)) {
                left.grow(item.getCount());
                craftSlots.setItem(i, left);
            } else if (!player.getInventory().add(left)) {
                player.drop(left, false);
            }
        }
    }

    private static NonNullList<ItemStack> remainingItems(CraftingInput input, Level level) {
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                .map(holder -> holder.value().getRemainingItems(input))
                .orElseGet(() -> NonNullList.withSize(input.size(), ItemStack.EMPTY));
    }
}
