// Stand-in for the host's Inventory: only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Slots 0-8 hotbar, 9-35 main, 36-39 armour (feet to head), 40 offhand. */
public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    public static int getSelectionSize() {
        return 9;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getSelected() {
        return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY;
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (List<ItemStack> part : compartments)
            for (ItemStack s : part) if (!s.isEmpty()) return false;
        return true;
    }

    private NonNullList<ItemStack> partOf(int[] slot) {
        for (NonNullList<ItemStack> part : compartments) {
            if (slot[0] < part.size()) return part;
            slot[0] -= part.size();
        }
        return null;
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] s = { slot };
        NonNullList<ItemStack> part = slot < 0 ? null : partOf(s);
        return part == null ? ItemStack.EMPTY : part.get(s[0]);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] s = { slot };
        NonNullList<ItemStack> part = slot < 0 ? null : partOf(s);
        if (part != null) part.set(s[0], stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> part : compartments)
            for (int i = 0; i < part.size(); i++)
                if (part.get(i) == stack) {
                    part.set(i, ItemStack.EMPTY);
                    return;
                }
    }

    public ItemStack removeFromSelected(boolean all) {
        ItemStack selected = getSelected();
        return selected.isEmpty() ? ItemStack.EMPTY : removeItem(this.selected, all ? selected.getCount() : 1);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    @Override
    public boolean stillValid(Player player) {
        return !player.isRemoved();
    }

    @Override
    public void clearContent() {
        for (List<ItemStack> part : compartments)
            for (int i = 0; i < part.size(); i++) part.set(i, ItemStack.EMPTY);
    }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public int getSlotWithRemainingSpace(ItemStack stack) {
        if (canStack(getSelected(), stack)) return selected;
        if (canStack(offhand.get(0), stack)) return 40;
        for (int i = 0; i < items.size(); i++) if (canStack(items.get(i), stack)) return i;
        return -1;
    }

    private boolean canStack(ItemStack have, ItemStack stack) {
        return !have.isEmpty() && ItemStack.isSameItemSameComponents(have, stack) && have.isStackable()
                && have.getCount() < Math.min(have.getMaxStackSize(), getMaxStackSize());
    }

    /** Merges into matching stacks, then fills free slots; true when all of it went in. */
    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot == -1) {
            while (!stack.isEmpty()) {
                int at = getSlotWithRemainingSpace(stack);
                if (at == -1) break;
                ItemStack have = getItem(at);
                int move = Math.min(stack.getCount(), Math.min(have.getMaxStackSize(), getMaxStackSize()) - have.getCount());
                if (move <= 0) break;
                have.grow(move);
                stack.shrink(move);
            }
            while (!stack.isEmpty()) {
                int free = getFreeSlot();
                if (free == -1) return false;
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                // No pickup animation time is set on the new stack here, unlike Minecraft's.
                items.set(free, stack.copyWithCount(move));
                stack.shrink(move);
            }
            setChanged();
            return true;
        }
        if (!getItem(slot).isEmpty()) return false;
        setItem(slot, stack.copyAndClear());
        setChanged();
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty()) player.drop(stack, false);
    }

    public boolean contains(ItemStack stack) {
        for (List<ItemStack> part : compartments)
            for (ItemStack s : part) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true;
        return false;
    }

    public boolean contains(Predicate<ItemStack> test) {
        for (List<ItemStack> part : compartments)
            for (ItemStack s : part) if (test.test(s)) return true;
        return false;
    }

    public boolean hasAnyMatching(Predicate<ItemStack> test) {
        return contains(test);
    }

    /** Removes up to max matching items (all when max is negative) and returns how many matched. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> test, int max, Container craftSlots) {
        int n = 0;
        boolean count = max == 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty() || !test.test(s)) continue;
            int take = max < 0 ? s.getCount() : Math.min(max - n, s.getCount());
            n += take;
            if (!count) {
                s.shrink(take);
                if (s.isEmpty()) setItem(i, ItemStack.EMPTY);
            }
            if (max > 0 && n >= max) return n;
        }
        if (craftSlots != null) {
            for (int i = 0; i < craftSlots.getContainerSize(); i++) {
                ItemStack s = craftSlots.getItem(i);
                if (s.isEmpty() || !test.test(s)) continue;
                int take = max < 0 ? s.getCount() : Math.min(max - n, s.getCount());
                n += take;
                // Unlike Minecraft's, the stack carried on the cursor of the open menu is neither
                // counted nor cleared after the craft slots.
                if (!count) craftSlots.removeItem(i, take);
                if (max > 0 && n >= max) return n;
            }
        }
        return n;
    }

    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            if (s.save(player.registryAccess()) instanceof CompoundTag t) {
                t.putByte("Slot", (byte) slotToSaved(i));
                list.add(t);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        clearContent();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = savedToSlot(t.getByte("Slot") & 255);
            ItemStack s = ItemStack.parse(player.registryAccess(), t).orElse(ItemStack.EMPTY);
            if (slot >= 0) setItem(slot, s);
        }
    }

    private static int slotToSaved(int slot) {
        if (slot < 36) return slot;
        if (slot < 40) return 100 + slot - 36;
        return 150;
    }

    private static int savedToSlot(int saved) {
        if (saved < 36) return saved;
        if (saved >= 100 && saved < 104) return 36 + saved - 100;
        if (saved == 150) return 40;
        return -1;
    }

    public void tick() {
        for (List<ItemStack> part : compartments)
            for (int i = 0; i < part.size(); i++)
                if (!part.get(i).isEmpty()) part.get(i).getItem().inventoryTick(part.get(i), player.level(), player, i, part == items && selected == i);
    }
}
