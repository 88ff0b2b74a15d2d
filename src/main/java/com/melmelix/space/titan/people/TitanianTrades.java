/*
 * Fills a merchant Titanian's offer list from its role and look. fill appends to the
 * MerchantOffers it is handed and never clears it, and it does nothing for any role but MERCHANT.
 * Each look picks one fixed list, built from two kinds of offer: sell takes emeralds and gives
 * goods, and buy takes goods and gives emeralds.
 */
package com.melmelix.space.titan.people;

import com.melmelix.ironman.workshop.Workshop;

import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

/**
 * Trade lists of the Titanian merchants, one per merchant look: food, metalwork,
 * charts and instruments, and building blocks.
 */
public final class TitanianTrades {
    private TitanianTrades() {}

    /**
     * Sell offers have no second cost, give 3 experience per trade and use a 0.05 price
     * multiplier. uses is how many times the trade can be made before it is out of stock.
     */
    private static MerchantOffer sell(int emeralds, ItemStack what, int uses) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.empty(), what, uses, 3, 0.05F);
    }

    /**
     * Wraps the item and count into a stack, so sell(2, Items.HONEY_BOTTLE, 2, 12) gives two
     * bottles for 2 emeralds, twelve times.
     */
    private static MerchantOffer sell(int emeralds, ItemLike what, int count, int uses) {
        return sell(emeralds, new ItemStack(what, count), uses);
    }

    /**
     * The reverse trade: buy(Items.WHEAT, 20, 1) takes 20 wheat and pays 1 emerald, with a fixed
     * 16 uses and 2 experience.
     */
    private static MerchantOffer buy(ItemLike what, int count, int emeralds) {
        return new MerchantOffer(new ItemCost(what, count), Optional.empty(), new ItemStack(Items.EMERALD, emeralds), 16, 2, 0.05F);
    }

    /** Fill a merchant's offers by their look. Every other role trades nothing. */
    public static void fill(TitanianEntity m, MerchantOffers o) {
        if (m.role() != TitanianRole.MERCHANT) return;
        // Population slots give merchants look i % 4, so 0 to 3. The default arm takes 3 and any
        // other value, including negatives.
        switch (m.look()) {
            case 0 -> { // food
                o.add(sell(1, (ItemLike) TitanPeopleRegistry.SUNFRUIT.get(), 4, 16));
                o.add(sell(2, (ItemLike) TitanPeopleRegistry.SKYFISH_SKEWER.get(), 3, 16));
                o.add(sell(3, (ItemLike) TitanPeopleRegistry.HONEYCAKE.get(), 2, 12));
                o.add(sell(2, Items.HONEY_BOTTLE, 2, 12));
                // buys farm produce
                o.add(buy(Items.WHEAT, 20, 1));
                o.add(buy(Items.MELON_SLICE, 16, 1));
                o.add(buy(Items.SWEET_BERRIES, 24, 1));
            }
            case 1 -> { // metalwork
                o.add(sell(6, (ItemLike) TitanPeopleRegistry.TITAN_STEEL_INGOT.get(), 1, 12));
                // Two costs, 6 iron ingots plus 2 emeralds, for one Titan steel ingot. It gives 4
                // experience, more than the plain sell offers.
                o.add(new MerchantOffer(new ItemCost(Items.IRON_INGOT, 6),
                    Optional.of(new ItemCost(Items.EMERALD, 2)), new ItemStack((ItemLike) TitanPeopleRegistry.TITAN_STEEL_INGOT.get()), 12, 4, 0.05F));
                o.add(sell(48, (ItemLike) TitanPeopleRegistry.TITAN_STEEL_BLOCK_ITEM.get(), 1, 4));
                o.add(sell(8, (ItemLike) Workshop.DEUTERIUM_CANISTER.get(), 1, 8));
                o.add(sell(2, Items.LANTERN, 2, 12));
                o.add(sell(1, Items.CHAIN, 4, 12));
                // buys raw metals and fuel
                o.add(buy(Items.IRON_INGOT, 5, 1));
                o.add(buy(Items.COPPER_INGOT, 12, 1));
                o.add(buy(Items.COAL, 16, 1));
            }
            case 2 -> { // charts and instruments
                o.add(sell(12, (ItemLike) TitanPeopleRegistry.STAR_CHART.get(), 1, 4));
                o.add(sell(5, Items.SPYGLASS, 1, 6));
                o.add(sell(4, Items.COMPASS, 1, 8));
                o.add(sell(3, Items.MAP, 1, 12));
                o.add(sell(1, Items.PAPER, 8, 16));
                o.add(buy(Items.PAPER, 24, 1));
                o.add(buy(Items.GLASS_PANE, 12, 1));
            }
            default -> { // building blocks
                o.add(sell(1, Items.OXIDIZED_CUT_COPPER, 4, 16));
                o.add(sell(1, Items.PRISMARINE_BRICKS, 4, 16));
                o.add(sell(1, Items.SMOOTH_SANDSTONE, 8, 16));
                o.add(sell(1, Items.CYAN_TERRACOTTA, 8, 16));
                o.add(sell(2, Items.AMETHYST_BLOCK, 2, 12));
                o.add(sell(3, Items.SEA_LANTERN, 2, 12));
                // The same block costs 56 emeralds and has 3 uses here, against 48 emeralds and 4
                // uses at the metalwork stall.
                o.add(sell(56, (ItemLike) TitanPeopleRegistry.TITAN_STEEL_BLOCK_ITEM.get(), 1, 3));
                o.add(buy(Items.CLAY_BALL, 16, 1));
                o.add(buy(Items.AMETHYST_SHARD, 8, 1));
            }
        }
    }

}
