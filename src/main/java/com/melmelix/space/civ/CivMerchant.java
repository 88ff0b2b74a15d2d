package com.melmelix.space.civ;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Merchant shim that holds a fixed offer set and opens the vanilla
 * trading screen for a player. Completed trades count towards each
 * offer's use limit; XP and offer overrides are ignored.
 */
final class CivMerchant implements Merchant {
    /**
     * The same offers object is returned to the trading menu, so uses counted here persist for the
     * life of this merchant.
     */
    private final MerchantOffers offers;
    private Player trading;

    CivMerchant(MerchantOffers offers) {
        this.offers = offers;
    }

    /** Opens the trade screen for {@code player}. */
    void open(Player player, Component title) {
        // The player must be set before the screen opens; the vanilla menu reads it back through
        // getTradingPlayer.
        setTradingPlayer(player);
        // Level 0 with showProgressBar false hides the villager level bar.
        openTradingScreen(player, title, 0);
    }

    @Override public void setTradingPlayer(Player player) { this.trading = player; }
    @Override public Player getTradingPlayer() { return trading; }
    @Override public MerchantOffers getOffers() { return offers; }
    /**
     * Ignored so the server-built offer set is never replaced.
     */
    @Override public void overrideOffers(MerchantOffers offers) { }
    /**
     * Counts a use against the offer's max uses; no XP or price change follows.
     */
    @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
    @Override public void notifyTradeUpdated(ItemStack stack) { }
    @Override public int getVillagerXp() { return 0; }
    @Override public void overrideXp(int xp) { }
    @Override public boolean showProgressBar() { return false; }
    /**
     * Resolved on each call, so the sound must already be registered when a trade happens.
     */
    @Override public SoundEvent getNotifyTradeSound() { return CivRegistry.TRADE.get(); }
    @Override public boolean isClientSide() { return false; }
}
