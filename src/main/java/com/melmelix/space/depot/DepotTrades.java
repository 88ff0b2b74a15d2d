/*
 * Builds a new offer list on every call for the depot trader. Three oil rows are always present,
 * then Mars or Titan adds a block that sells local goods and buys the other settlement's goods.
 * sell and buy wrap MerchantOffer with fixed stock, 1 xp and a zero price multiplier, so demand
 * and reputation never shift prices.
 */
package com.melmelix.space.depot;

import com.melmelix.space.fuel.Oil;
import com.melmelix.space.mars.MarsSettlement;
import com.melmelix.space.mars.people.MarsPeopleRegistry;
import com.melmelix.space.titan.TitanCity;
import com.melmelix.space.titan.people.TitanPeopleRegistry;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Depot offers per level: the oil rows everywhere, plus local goods on Mars and Titan.
 */
public final class DepotTrades {

    /**
     * A full canister costs 6 emeralds, while a refill costs 4 plus an empty canister, which
     * itself sells for 1.
     */
    static final int OIL_PRICE = 6;
    static final int REFILL_PRICE = 4;

    private DepotTrades() {}

    /**
     * Emeralds for goods, with 64 uses before restock.
     */
    private static MerchantOffer sell(int emeralds, ItemLike what, int count) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.empty(),
                new ItemStack(what, count), 64, 1, 0f);
    }

    /**
     * Goods for emeralds, limited to 32 uses.
     */
    private static MerchantOffer buy(ItemLike what, int count, int emeralds) {
        return new MerchantOffer(new ItemCost(what, count), Optional.empty(),
                new ItemStack(Items.EMERALD, emeralds), 32, 1, 0f);
    }

    public static MerchantOffers forLevel(Level level) {
        MerchantOffers offers = new MerchantOffers();

        // universal oil rows — sold on every dimension's depot
        offers.add(sell(OIL_PRICE, Oil.OIL_CANISTER.get(), 1));
        // A two-cost row: the empty canister plus REFILL_PRICE emeralds gives a full canister.
        offers.add(new MerchantOffer(new ItemCost(Oil.EMPTY_CANISTER.get(), 1),
                Optional.of(new ItemCost(Items.EMERALD, REFILL_PRICE)),
                new ItemStack(Oil.OIL_CANISTER.get()), 64, 1, 0f));
        offers.add(sell(1, Oil.EMPTY_CANISTER.get(), 1));

        // else-if ensures only one regional block is added, and Mars is tested first.
        if (MarsSettlement.isMars(level)) {
            offers.add(sell(1, MarsPeopleRegistry.DUSTROOT.get(), 4));
            offers.add(sell(2, MarsPeopleRegistry.ROOTBREAD.get(), 3));
            offers.add(sell(2, MarsPeopleRegistry.HEMATITE.get(), 3));
            offers.add(sell(3, MarsPeopleRegistry.MINERAL_THREAD.get(), 2));
            // Mars buys Titan goods. One steel ingot pays 5 emeralds here, while Titan sells it
            // for 6.
            offers.add(buy(TitanPeopleRegistry.TITAN_STEEL_INGOT.get(), 1, 5));
            offers.add(buy(TitanPeopleRegistry.SUNFRUIT.get(), 8, 2));
            offers.add(buy(TitanPeopleRegistry.HONEYCAKE.get(), 2, 2));
        } else if (TitanCity.isTitan(level)) {
            offers.add(sell(1, TitanPeopleRegistry.SUNFRUIT.get(), 4));
            offers.add(sell(2, TitanPeopleRegistry.SKYFISH_SKEWER.get(), 3));
            offers.add(sell(6, TitanPeopleRegistry.TITAN_STEEL_INGOT.get(), 1));
            // Titan buys Mars goods in return, for example two mineral threads for 3 emeralds.
            offers.add(buy(MarsPeopleRegistry.MINERAL_THREAD.get(), 2, 3));
            offers.add(buy(MarsPeopleRegistry.HEMATITE.get(), 6, 2));
            offers.add(buy(MarsPeopleRegistry.ROOTBREAD.get(), 6, 2));
        }
        // Other levels get only the three oil rows.
        return offers;
    }
}
