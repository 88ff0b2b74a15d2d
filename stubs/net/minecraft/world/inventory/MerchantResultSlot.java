// Stand-in for the host's MerchantResultSlot: taking the trading menu's result makes the trade.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;

public class MerchantResultSlot extends Slot {
    private final MerchantContainer slots;
    private final Merchant merchant;

    /**
     * The player argument is ignored here, while the game's slot keeps it.
     */
    public MerchantResultSlot(Player player, Merchant merchant, MerchantContainer slots, int slot, int x, int y) {
        super(slots, slot, x, y);
        this.merchant = merchant;
        this.slots = slots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    /** Uses up the payment for the active offer, tells the merchant, and posts the trade to a villager's listeners. */
    @Override
    public void onTake(Player player, ItemStack stack) {
        MerchantOffer offer = slots.getActiveOffer();
        if (offer != null) {
            ItemStack a = slots.getItem(0);
            ItemStack b = slots.getItem(1);
            // Unlike the game's slot, this stub awards no traded-with-villager stat and does not
            // raise the merchant's experience by the offer's amount.
            if (offer.take(a, b) || offer.take(b, a)) {
                merchant.notifyTrade(offer);
                if (merchant instanceof AbstractVillager villager) {
                    NeoForge.EVENT_BUS.post(new TradeWithVillagerEvent(player, offer, villager));
                }
                slots.setItem(0, a.isEmpty() ? ItemStack.EMPTY : a);
                slots.setItem(1, b.isEmpty() ? ItemStack.EMPTY : b);
            }
        }
        setChanged();
    }
}
