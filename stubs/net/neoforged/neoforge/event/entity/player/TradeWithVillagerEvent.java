// Stand-in for the host's TradeWithVillagerEvent: only the members this mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final MerchantOffer merchantOffer;
    private final AbstractVillager abstractVillager;

    public TradeWithVillagerEvent(Player entity, MerchantOffer merchantOffer, AbstractVillager abstractVillager) {
        super(entity);
        this.merchantOffer = merchantOffer;
        this.abstractVillager = abstractVillager;
    }

    public MerchantOffer getMerchantOffer() {
        return merchantOffer;
    }

    public AbstractVillager getAbstractVillager() {
        return abstractVillager;
    }
}
