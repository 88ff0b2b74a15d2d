// Stand-in for the host's MerchantContainer: the trading menu's two payment slots and its result slot.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;

/** Slots 0 and 1 the payment, 2 the result: the result follows the offer the payment pays for. */
public class MerchantContainer implements Container {
    private final Merchant merchant;
    private final NonNullList<ItemStack> itemStacks = NonNullList.withSize(3, ItemStack.EMPTY);
    private MerchantOffer activeOffer;
    private int selectionHint = -1;

    public MerchantContainer(Merchant merchant) {
        this.merchant = merchant;
    }

    @Override
    public int getContainerSize() {
        return itemStacks.size();
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack stack : itemStacks) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        return itemStacks.get(slot);
    }

    /** The result slot gives its whole stack; a payment slot splits, and the result follows. */
    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = itemStacks.get(slot);
        if (slot == 2 && !stack.isEmpty()) {
            return removeItemNoUpdate(slot);
        }
        ItemStack taken = stack.isEmpty() || amount <= 0 ? ItemStack.EMPTY : stack.split(amount);
        if (stack.isEmpty()) {
            itemStacks.set(slot, ItemStack.EMPTY);
        }
        if (!taken.isEmpty() && isPaymentSlot(slot)) {
            updateSellItem();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = itemStacks.get(slot);
        itemStacks.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        itemStacks.set(slot, stack);
        stack.limitSize(getMaxStackSize(stack));
        if (isPaymentSlot(slot)) {
            updateSellItem();
        }
    }

    private static boolean isPaymentSlot(int slot) {
        return slot == 0 || slot == 1;
    }

    @Override
    public void setChanged() {
        updateSellItem();
    }

    @Override
    public boolean stillValid(Player player) {
        return merchant.getTradingPlayer() == player;
    }

    @Override
    public void clearContent() {
        itemStacks.replaceAll(stack -> ItemStack.EMPTY);
    }

    /** Shows the result of the offer the payment pays for (the selected one first), or nothing. */
    public void updateSellItem() {
        ItemStack first = itemStacks.get(0);
        ItemStack second = itemStacks.get(1);
        if (first.isEmpty()) {
            first = second;
            second = ItemStack.EMPTY;
        }
        // Unlike the game's container, this stub tries the payments only in this order; the game
        // also tries them swapped when no offer matches or the matching offer is out of stock.
        activeOffer = first.isEmpty() ? null : merchant.getOffers().getRecipeFor(first, second, selectionHint);
        // This stub records none of the offer's experience, while the game's container keeps it as
        // the trade's future experience.
        ItemStack result = activeOffer == null || activeOffer.isOutOfStock() ? ItemStack.EMPTY
                : activeOffer.getResult().copy();
        itemStacks.set(2, result);
        merchant.notifyTradeUpdated(result);
    }

    public MerchantOffer getActiveOffer() {
        return activeOffer;
    }

    public void setSelectionHint(int index) {
        selectionHint = index;
        updateSellItem();
    }
}
