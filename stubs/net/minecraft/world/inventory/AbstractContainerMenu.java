// Stand-in for the host's AbstractContainerMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize()
                    + " is smaller than expected " + minSize);
        }
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public void addSlotListener(ContainerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            broadcastChanges();
        }
    }

    /**
     * Only listeners hear of changes; the game also syncs slots, the carried stack and data values
     * to the client.
     */
    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : listeners) {
                    listener.slotChanged(this, i, copy);
                }
            }
        }
    }

    public void sendAllDataToRemote() {
        for (int i = 0; i < slots.size(); i++) {
            lastSlots.set(i, slots.get(i).getItem().copy());
        }
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack carried) {
        this.carried = carried;
    }

    /**
     * Always true here; in the game each menu must decide.
     */
    public boolean stillValid(Player player) {
        return true;
    }

    /** The player closed the menu: a stack still on the cursor goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Always put back here; the game acts only on the server and drops the stack if the
            // player is dead or gone.
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Clicks outside the slot list, including those that drop the carried stack in the game,
        // are ignored, as are CLONE, PICKUP_ALL and QUICK_CRAFT.
        if (slotId < 0 || slotId >= slots.size()) {
            return;
        }
        Slot slot = slots.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            ItemStack moved = quickMoveStack(player, slotId);
            for (int guard = 0; guard < 64 && !moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved); guard++) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (clickType == ClickType.PICKUP && !itemsTakeClick(slot, button, player)) {
            ItemStack inSlot = slot.getItem();
            if (carried.isEmpty()) {
                if (!inSlot.isEmpty() && slot.mayPickup(player)) {
                    int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
                    ItemStack taken = slot.remove(n);
                    carried = taken;
                    slot.onTake(player, taken);
                }
            } else if (slot.mayPlace(carried)) {
                if (inSlot.isEmpty()) {
                    int n = button == 0 ? carried.getCount() : 1;
                    n = Math.min(n, slot.getMaxStackSize(carried));
                    slot.setByPlayer(carried.split(n));
                } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    int n = button == 0 ? carried.getCount() : 1;
                    n = Math.min(n, slot.getMaxStackSize(carried) - inSlot.getCount());
                    if (n > 0) {
                        inSlot.grow(n);
                        carried.shrink(n);
                        slot.setChanged();
                    }
                } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                    ItemStack old = inSlot;
                    slot.setByPlayer(carried);
                    carried = old;
                }
            }
        } else if (clickType == ClickType.SWAP) {
            Container inventory = player.getInventory();
            ItemStack other = inventory.getItem(button);
            ItemStack here = slot.getItem();
            if (!other.isEmpty() && !slot.mayPlace(other) || !here.isEmpty() && !slot.mayPickup(player)) {
                return;
            }
            inventory.setItem(button, here);
            // The whole stack goes in here; the game moves only what fits the slot's limit.
            slot.setByPlayer(other);
            if (!here.isEmpty()) {
                slot.onTake(player, here);
            }
        } else if (clickType == ClickType.THROW) {
            // One of the slot's stack, or all of it, is taken and tossed by the player.
            if (carried.isEmpty() && slot.hasItem() && slot.mayPickup(player)) {
                ItemStack taken = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
                slot.onTake(player, taken);
                player.drop(taken, true);
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    /** The stack on the cursor, then the one in the slot, may take a pickup click first. */
    private boolean itemsTakeClick(Slot slot, int button, Player player) {
        ClickAction action = button == 0 ? ClickAction.PRIMARY : ClickAction.SECONDARY;
        ItemStack inSlot = slot.getItem();
        return carried.getItem().overrideStackedOnOther(carried, slot, action, player)
                || inSlot.getItem().overrideOtherStackedOnMe(inSlot, carried, slot, action, player, new SlotAccess() {
                    public ItemStack get() {
                        return carried;
                    }

                    public boolean set(ItemStack stack) {
                        carried = stack;
                        return true;
                    }
                });
    }

    protected boolean moveItemStackTo(ItemStack stack, int startIndex, int endIndex, boolean reverseDirection) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < endIndex - startIndex && !stack.isEmpty(); k++) {
                int i = reverseDirection ? endIndex - 1 - k : startIndex + k;
                Slot slot = slots.get(i);
                ItemStack there = slot.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(stack, there)) {
                    int max = slot.getMaxStackSize(stack);
                    int room = max - there.getCount();
                    if (room > 0) {
                        int n = Math.min(room, stack.getCount());
                        there.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // Fills every empty slot in turn; the game stops after the first one it fills.
        for (int k = 0; k < endIndex - startIndex && !stack.isEmpty(); k++) {
            int i = reverseDirection ? endIndex - 1 - k : startIndex + k;
            Slot slot = slots.get(i);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(n));
                moved = true;
            }
        }
        return moved;
    }
}
