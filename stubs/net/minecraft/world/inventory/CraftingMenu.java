// Stand-in for the host's CraftingMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/**
 * A crafting table's menu. Slots: 0 the result, 1-9 the 3x3 grid, 10-36 the player's main inventory, 37-45 the hotbar.
 * On the server (a table's level and position given) the result follows the first crafting recipe the grid matches.
 */
public class CraftingMenu extends AbstractContainerMenu {
    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;

    public CraftingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public CraftingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, containerId);
        this.access = access;
        addSlot(new ResultSlot(inventory.player, craftSlots, resultSlots, 0, 124, 35));
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                addSlot(new Slot(craftSlots, c + r * 3, 30 + c * 18, 17 + r * 18));
            }
        }
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 84 + r * 18));
            }
        }
        for (int c = 0; c < 9; c++) {
            addSlot(new Slot(inventory, c, 8 + c * 18, 142));
        }
    }

    /** A change in the grid: on the server, the result slot shows what the first matching crafting recipe assembles. */
    public void slotsChanged(Container container) {
        access.execute((level, pos) -> {
            CraftingInput input = craftSlots.asCraftInput();
            resultSlots.setItem(0, level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level)
                    .map(holder -> holder.value().assemble(input, level.registryAccess())).orElse(ItemStack.EMPTY));
        });
    }

    /** Valid while the table stands there and the player is within its reach of it. */
    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(Blocks.CRAFTING_TABLE)
                && new AABB(pos).distanceToSqr(player.getEyePosition()) < Math.pow(player.blockInteractionRange() + 4.0, 2), true);
    }

    /** Closing gives the grid's items back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> {
            for (int i = 0; i < craftSlots.getContainerSize(); i++) {
                player.getInventory().placeItemBackInInventory(craftSlots.removeItemNoUpdate(i));
            }
        });
    }

    /**
     * A shift-click: the result (one craft each time) into the inventory from the hotbar's end, any rest dropped; a grid
     * stack into the inventory; an inventory stack into the grid, else between the main inventory and the hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index == 0) {
            if (!moveItemStackTo(stack, 10, 46, true)) {
                return ItemStack.EMPTY;
            }
        } else if (index < 10) {
            if (!moveItemStackTo(stack, 10, 46, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!moveItemStackTo(stack, 1, 10, false)
                && !(index < 37 ? moveItemStackTo(stack, 37, 46, false) : moveItemStackTo(stack, 10, 37, false))) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        slot.onTake(player, index == 0 ? copy : stack);
        if (index == 0) {
            player.drop(stack, false);
        }
        return copy;
    }
}
