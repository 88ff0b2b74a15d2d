/*
 * Appends three slots at the end of construction and intercepts quickMoveStack before vanilla,
 * using vanilla's slot ranges: 9 to 35 main inventory, 36 to 44 hotbar, 45 offhand, 6 chest
 * armour. Each branch either sets a return value, which ends the shift-click with its own move, or
 * returns without one so that vanilla's handling runs. The shared move helper returns a copy of
 * the stack as it was before the move, or EMPTY when nothing moved.
 */
package com.melmelix.mixin;

import com.melmelix.accessory.AccessoryContainer;
import com.melmelix.accessory.AccessoryMenuSlot;
import com.melmelix.accessory.AccessorySlot;
import com.melmelix.accessory.CapeContainer;
import com.melmelix.accessory.CapeMenuSlot;
import com.melmelix.accessory.CapeSlot;
import com.melmelix.accessory.CoreContainer;
import com.melmelix.accessory.CoreMenuSlot;
import com.melmelix.accessory.CoreSlot;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds the accessory, cape and core slots to the player-inventory menu
 * and routes shift-clicks into and out of them. Items leaving one of these
 * slots go to the inventory; items that fit a slot go there first, and
 * core and cape items that don't fit fall back to the usual inventory /
 * hotbar swap. {@link AccessorySlot#shiftsIn} decides which items
 * shift-click into the accessory slot.
 */
@Mixin(InventoryMenu.class)
public abstract class InventoryMenuMixin extends AbstractContainerMenu {

    protected InventoryMenuMixin(MenuType<?> type, int id) {
        super(type, id);
    }

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void melmelix$addAccessorySlot(Inventory inventory, boolean active,
                                                Player owner, CallbackInfo ci) {
        // The addSlot order fixes the indices: accessory first, then cape, then core, all after
        // vanilla's slots; the x and y are screen positions that stack core at the top, cape in
        // the middle and accessory at the bottom.
        addSlot(new AccessoryMenuSlot(new AccessoryContainer(owner), 77, 44));
        addSlot(new CapeMenuSlot(new CapeContainer(owner), 77, 26));
        addSlot(new CoreMenuSlot(new CoreContainer(owner), 77, 8));
    }

    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true, require = 0)
    private void melmelix$accessoryQuickMove(Player player, int index,
                                                  CallbackInfoReturnable<ItemStack> cir) {
        int acc = AccessorySlot.index(this);
        // Without an accessory slot in this menu, or for an out-of-range index, vanilla handles
        // the click.
        if (acc < 0 || index < 0 || index >= slots.size()) {
            return;
        }
        Slot slot = slots.get(index);
        int cape = CapeSlot.index(this);
        int core = CoreSlot.index(this);
        if ((cape >= 0 && index == cape) || (core >= 0 && index == core)) {
            // moveItemStackTo's end index is exclusive, so 9 to 45 covers the main inventory and
            // hotbar but not the offhand.
            cir.setReturnValue(melmelix$move(player, slot, 9, 45, false));
        } else if (core >= 0 && index >= 9 && index <= 45
                && slot.hasItem() && CoreSlot.holds(slot.getItem())) {
            // A core item the player may not equip skips straight to the inventory and hotbar
            // swap.
            ItemStack moved = CoreSlot.accepts(player, slot.getItem())
                    ? melmelix$move(player, slot, core, core + 1, false)
                    : ItemStack.EMPTY;
            if (moved.isEmpty()) {
                // Swap fallback: from index 20 the item tries hotbar slots 36 to 44; from 40, or
                // from the offhand at 45, it tries main slots 9 to 35.
                moved = index < 36
                        ? melmelix$move(player, slot, 36, 45, false)
                        : melmelix$move(player, slot, 9, 36, false);
            }
            cir.setReturnValue(moved);
        } else if (cape >= 0 && index >= 9 && index <= 45
                && slot.hasItem() && CapeSlot.isElytra(slot.getItem())) {
            // Elytra only go to the cape slot while the chest-armour slot
            // is occupied; otherwise vanilla handles the click.
            if (slots.size() > 6 && slots.get(6).hasItem()) {
                ItemStack moved = melmelix$move(player, slot, cape, cape + 1, false);
                // If the cape slot takes nothing, no value is set and vanilla handles the click.
                if (!moved.isEmpty()) cir.setReturnValue(moved);
            }
        } else if (cape >= 0 && index >= 9 && index <= 45
                && slot.hasItem() && CapeSlot.accepts(slot.getItem())) {
            ItemStack moved = melmelix$move(player, slot, cape, cape + 1, false);
            if (moved.isEmpty()) {
                moved = index < 36
                        ? melmelix$move(player, slot, 36, 45, false)
                        : melmelix$move(player, slot, 9, 36, false);
            }
            cir.setReturnValue(moved);
        } else if (index == acc) {
            cir.setReturnValue(melmelix$move(player, slot, 9, 45, false));
        } else if (index >= 9 && index <= 45 && slot.hasItem()
                && AccessorySlot.shiftsIn(player, slot.getItem(), this, acc)) {
            ItemStack moved = melmelix$move(player, slot, acc, acc + 1, false);
            // A failed move leaves the click to vanilla.
            if (!moved.isEmpty()) {
                cir.setReturnValue(moved);
            }
        }
    }

    /** The standard quickMoveStack epilogue: move, settle the slot, report what left. */
    private ItemStack melmelix$move(Player player, Slot slot, int from, int to,
                                         boolean reverse) {
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // moveItemStackTo shrinks the stack in place and returns false when nothing fits, leaving
        // the slot untouched.
        if (!moveItemStackTo(stack, from, to, reverse)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            // The pre-move copy is passed as the old stack the slot held.
            slot.setByPlayer(ItemStack.EMPTY, before);
        } else {
            slot.setChanged();
        }
        // A move that changed no count reports EMPTY, which ends the shift-click instead of
        // retrying it.
        if (stack.getCount() == before.getCount()) {
            return ItemStack.EMPTY;
        }
        // onTake runs only after a real transfer, with the stack still left in the slot.
        slot.onTake(player, stack);
        return before;
    }
}
