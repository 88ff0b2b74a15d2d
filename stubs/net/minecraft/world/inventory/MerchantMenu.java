// Stand-in for the host's MerchantMenu: only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trading menu a merchant opens for a player: it shows the merchant's offers. Slots: 0-1 the
 * payment, 2 the result, 3-29 the player's main inventory, 30-38 the hotbar.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    public MerchantMenu(int containerId, Inventory playerInventory, Merchant trader) {
        super(null, containerId);
        this.trader = trader;
        this.tradeContainer = new MerchantContainer(trader);
        addSlot(new Slot(tradeContainer, 0, 136, 37));
        addSlot(new Slot(tradeContainer, 1, 162, 37));
        addSlot(new MerchantResultSlot(playerInventory == null ? null : playerInventory.player, trader,
                tradeContainer, 2, 220, 37));
        if (playerInventory != null) {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 9; c++) {
                    addSlot(new Slot(playerInventory, c + r * 9 + 9, 108 + c * 18, 84 + r * 18));
                }
            }
            for (int c = 0; c < 9; c++) {
                addSlot(new Slot(playerInventory, c, 108 + c * 18, 142));
            }
        }
    }

    public MerchantOffers getOffers() {
        return trader.getOffers();
    }

    /** The offer the player picked in the list: only its result shows, when the payment pays for it. */
    public void setSelectionHint(int index) {
        tradeContainer.setSelectionHint(index);
    }

    @Override
    public boolean stillValid(Player player) {
        return trader.getTradingPlayer() == player;
    }

    /** Closing frees the merchant and gives the payment left in the two slots back to the player. */
    @Override
    public void removed(Player player) {
        super.removed(player);
        trader.setTradingPlayer(null);
        if (!trader.isClientSide()) {
            player.getInventory().placeItemBackInInventory(tradeContainer.removeItemNoUpdate(0));
            player.getInventory().placeItemBackInInventory(tradeContainer.removeItemNoUpdate(1));
        }
    }
}
