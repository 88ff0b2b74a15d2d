// Stand-in for the host's AbstractVillager: only the members this mod calls.
package net.minecraft.world.entity.npc;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class AbstractVillager extends AgeableMob implements InventoryCarrier, Merchant {
    private Player tradingPlayer;
    protected MerchantOffers offers;
    private final SimpleContainer inventory = new SimpleContainer(8);

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    @Override
    public void setTradingPlayer(Player player) {
        this.tradingPlayer = player;
    }

    @Override
    public Player getTradingPlayer() {
        return tradingPlayer;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }

    @Override
    public MerchantOffers getOffers() {
        if (offers == null) {
            offers = new MerchantOffers();
            updateTrades();
        }
        return offers;
    }

    @Override
    public void overrideOffers(MerchantOffers offers) {
    }

    @Override
    public void overrideXp(int xp) {
    }

    @Override
    public void notifyTrade(MerchantOffer offer) {
        // Unlike Minecraft's, no trade advancement trigger fires here and the ambient sound timer
        // is not reset.
        offer.increaseUses();
        rewardTradeXp(offer);
    }

    @Override
    public void notifyTradeUpdated(ItemStack stack) {
    }

    @Override
    public int getVillagerXp() {
        return 0;
    }

    @Override
    public boolean showProgressBar() {
        return true;
    }

    @Override
    public SoundEvent getNotifyTradeSound() {
        return null;
    }

    protected SoundEvent getTradeUpdatedSound(boolean success) {
        return null;
    }

    @Override
    public boolean isClientSide() {
        return level().isClientSide();
    }

    protected void rewardTradeXp(MerchantOffer offer) {
    }

    /**
     * Empty here, so getOffers builds an empty list unless a subclass overrides this; Minecraft's
     * is abstract.
     */
    protected void updateTrades() {
    }

    protected void stopTrading() {
        setTradingPlayer(null);
    }

    @Override
    public SimpleContainer getInventory() {
        return inventory;
    }
}
