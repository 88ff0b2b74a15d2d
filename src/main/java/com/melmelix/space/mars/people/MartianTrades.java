/*
 * Builds the stock of a Martian merchant: fill appends a fixed set of offers to the given list
 * according to the merchant's look, and adds nothing for any other role. The sell and buy helpers
 * each put emeralds on one side of the deal, while the two mixed trades are built directly.
 */
package com.melmelix.space.mars.people;

import com.melmelix.space.fuel.Oil;
import com.melmelix.space.titan.people.TitanPeopleRegistry;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

/**
 * Trade offers for Martian merchants, chosen by the merchant's look.
 */
public final class MartianTrades {
    private MartianTrades() {}

    /**
     * The player pays the given emeralds for count items; the offer locks after uses trades, gives
     * 3 experience and has a 0.05 price multiplier.
     */
    private static MerchantOffer sell(int emeralds, ItemLike what, int count, int uses) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.empty(),
            new ItemStack(what, count), uses, 3, 0.05f);
    }

    /**
     * The player hands over count items for emeralds; every such offer allows 16 trades and gives
     * 2 experience.
     */
    private static MerchantOffer buy(ItemLike what, int count, int emeralds) {
        return new MerchantOffer(new ItemCost(what, count), Optional.empty(),
            new ItemStack(Items.EMERALD, emeralds), 16, 2, 0.05f);
    }

    public static void fill(MartianEntity m, MerchantOffers o) {
        // Offers are appended to whatever o already holds.
        if (m.role() != MartianRole.MERCHANT) return;
        // Merchant slots are planned with looks 0 to 3 (slot index modulo 4), so default serves
        // look 3 as well as any other value.
        switch (m.look()) {
            case 0 -> { // food out, crops in
                o.add(sell(1, MarsPeopleRegistry.DUSTROOT.get(), 5, 16));
                o.add(sell(2, MarsPeopleRegistry.ROOTBREAD.get(), 3, 16));
                o.add(sell(1, Items.DRIED_KELP, 8, 12));
                o.add(buy(Items.POTATO, 20, 1));
                o.add(buy(Items.BEETROOT, 16, 1));
                o.add(buy(Items.WHEAT, 20, 1));
                o.add(buy(TitanPeopleRegistry.SUNFRUIT.get(), 4, 2));
            }
            case 1 -> { // thread and wool
                o.add(sell(3, MarsPeopleRegistry.MINERAL_THREAD.get(), 2, 12));
                o.add(sell(1, Items.ORANGE_WOOL, 3, 16));
                o.add(sell(1, Items.CYAN_WOOL, 3, 16));
                o.add(sell(1, Items.BROWN_WOOL, 3, 16));
                o.add(sell(1, Items.ORANGE_CARPET, 6, 16));
                o.add(sell(1, Items.STRING, 6, 16));
                o.add(buy(Items.STRING, 16, 1));
                o.add(buy(Items.COPPER_INGOT, 10, 1));
            }
            case 2 -> { // ore, metal and oil canisters
                o.add(sell(2, MarsPeopleRegistry.HEMATITE.get(), 3, 16));
                // Trades 6 hematite for 2 iron ingots, with no emeralds on either side, so neither
                // helper fits.
                o.add(new MerchantOffer(new ItemCost(MarsPeopleRegistry.HEMATITE.get(), 6), Optional.empty(),
                    new ItemStack(Items.IRON_INGOT, 2), 12, 3, 0.05f));
                o.add(sell(3, Items.COPPER_BLOCK, 1, 12));
                o.add(sell(7, Oil.OIL_CANISTER.get(), 1, 10));
                // An empty canister plus 5 emeralds yields a full one, two emeralds less than the
                // 7-emerald outright sale above.
                o.add(new MerchantOffer(new ItemCost(Oil.EMPTY_CANISTER.get(), 1),
                    Optional.of(new ItemCost(Items.EMERALD, 5)),
                    new ItemStack(Oil.OIL_CANISTER.get()), 10, 3, 0.05f));
                o.add(buy(Items.COAL, 16, 1));
                o.add(buy(Items.REDSTONE, 12, 1));
                o.add(buy(TitanPeopleRegistry.TITAN_STEEL_INGOT.get(), 1, 6));
            }
            default -> { // glass and stone out, sand and quartz in
                o.add(sell(1, Items.GLASS, 6, 16));
                o.add(sell(2, Items.TINTED_GLASS, 2, 12));
                o.add(sell(2, Items.AMETHYST_BLOCK, 2, 12));
                o.add(sell(1, Items.CALCITE, 8, 16));
                o.add(sell(1, Items.CUT_RED_SANDSTONE, 8, 16));
                o.add(sell(1, Items.CHISELED_RED_SANDSTONE, 4, 16));
                o.add(buy(Items.SAND, 24, 1));
                o.add(buy(Items.QUARTZ, 10, 1));
            }
        }
    }
}
