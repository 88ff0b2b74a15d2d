// Stand-in for the host's InventoryMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    /**
     * These are plain containers, not the game's crafting grid and result container, so no recipe
     * ever fills slot 0 here.
     */
    private final SimpleContainer craftSlots = new SimpleContainer(4);
    private final SimpleContainer resultSlots = new SimpleContainer(1);
    private final Player owner;

    /** Slots: 0 craft result, 1-4 craft grid, 5-8 armor (head to feet), 9-35 main, 36-44 hotbar, 45 offhand. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        EquipmentSlot worn = player.getEquipmentSlotForItem(stack);
        int armor = 8 - worn.getIndex();
        boolean moved;
        if (index == 0) {
            moved = moveItemStackTo(stack, 9, 45, true);
        } else if (index < 9) {
            moved = moveItemStackTo(stack, 9, 45, false);
        } else if (worn.getType() == EquipmentSlot.Type.HUMANOID_ARMOR && !slots.get(armor).hasItem()) {
            moved = moveItemStackTo(stack, armor, armor + 1, false);
        } else if (worn == EquipmentSlot.OFFHAND && !slots.get(45).hasItem()) {
            moved = moveItemStackTo(stack, 45, 46, false);
        } else if (index == 45) {
            moved = moveItemStackTo(stack, 9, 45, false);
        } else {
            moved = index < 36 ? moveItemStackTo(stack, 36, 45, false) : moveItemStackTo(stack, 9, 36, false);
        }
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY, copy);
        } else {
            slot.setChanged();
        }
        if (stack.getCount() == copy.getCount()) {
            return ItemStack.EMPTY;
        }
        // Unlike the game's menu, this stub does not drop the rest of a partly moved craft result
        // at the player's feet afterwards.
        slot.onTake(player, stack);
        return copy;
    }

    /**
     * The active flag is ignored here, while the game's menu keeps it.
     */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        addSlot(new Slot(resultSlots, 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        }
        if (inventory != null) {
            Inventory inv = inventory;
            for (int i = 0; i < 4; i++) {
                // These are plain slots: unlike the game's armor slots, they accept any item.
                addSlot(new Slot(inv, 39 - i, 8, 8 + i * 18));
            }
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 9; c++) {
                    addSlot(new Slot(inv, c + (r + 1) * 9, 8 + c * 18, 84 + r * 18));
                }
            }
            for (int c = 0; c < 9; c++) {
                addSlot(new Slot(inv, c, 8 + c * 18, 142));
            }
            addSlot(new Slot(inv, 40, 77, 62));
        }
    }

    public Container getCraftSlots() {
        return craftSlots;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
