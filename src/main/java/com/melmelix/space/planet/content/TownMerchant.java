package com.melmelix.space.planet.content;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Merchant shim for a fixed offer set (a town trader's, a fuel depot terminal's) that opens the
 * vanilla trading screen. Completed trades count towards each offer's use limit; XP and offer
 * overrides are ignored.
 */
public final class TownMerchant implements Merchant {
    private final MerchantOffers offers;
    private Player trading;

    public TownMerchant(MerchantOffers offers) {
        this.offers = offers;
    }

    /** Opens the trade screen for {@code player}, without the villager level bar. */
    public void open(Player player, Component title) {
        setTradingPlayer(player);
        openTradingScreen(player, title, 0);
    }

    @Override public void setTradingPlayer(Player player) { this.trading = player; }
    @Override public Player getTradingPlayer() { return trading; }
    @Override public MerchantOffers getOffers() { return offers; }
    @Override public void overrideOffers(MerchantOffers offers) { }
    @Override public void notifyTrade(MerchantOffer offer) { offer.increaseUses(); }
    @Override public void notifyTradeUpdated(ItemStack stack) { }
    @Override public int getVillagerXp() { return 0; }
    @Override public void overrideXp(int xp) { }
    @Override public boolean showProgressBar() { return false; }
    @Override public SoundEvent getNotifyTradeSound() { return SoundEvents.VILLAGER_YES; }
    @Override public boolean isClientSide() { return false; }
}
