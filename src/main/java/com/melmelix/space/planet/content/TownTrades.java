/*
 * Builds the merchant offer list a Trader shows, chosen by the settler's theme. sell() and buy()
 * wrap MerchantOffer so that emeralds are always one side of a trade, and offers() switches on the
 * theme to add a fixed set of those trades. mod() resolves items by path in the melmelix
 * namespace. Each call to offers() builds a new MerchantOffers, so uses counted in one opened menu
 * do not carry into the next.
 */
package com.melmelix.space.planet.content;

import com.melmelix.space.planet.content.gen.Poi;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

/** Planet-themed offers for the Trader. */
final class TownTrades {
    private TownTrades() {}

    /**
     * Resolves an item under the melmelix namespace; for example, mod("titanium_ingot") looks up
     * melmelix:titanium_ingot. The registry is read at call time, so the item must already be
     * registered when offers are built.
     */
    private static Item mod(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("melmelix", id));
    }

    /**
     * The player pays emeralds for count of the item; for example, sell(8, titanium_ingot, 2)
     * costs 8 emeralds for 2 ingots. Each sale allows 32 uses, gives 1 experience and has a zero
     * price multiplier, so demand does not move its price.
     */
    private static MerchantOffer sell(int emeralds, ItemLike what, int count) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds),
                Optional.empty(), new ItemStack(what, count), 32, 1, 0.0F);
    }

    /**
     * The reverse of sell: the player hands over count items for emeralds. For example,
     * buy(COPPER_INGOT, 16, 3) takes 16 copper ingots for 3 emeralds. Purchases allow 24 uses
     * instead of 32.
     */
    private static MerchantOffer buy(ItemLike what, int count, int emeralds) {
        return new MerchantOffer(new ItemCost(what, count), Optional.empty(),
                new ItemStack(Items.EMERALD, emeralds), 24, 1, 0.0F);
    }

    /**
     * Offers are added sales first and then purchases, and the list keeps that order.
     */
    static MerchantOffers offers(Poi.Theme theme) {
        MerchantOffers m = new MerchantOffers();
        switch (theme) {
            case VENUS -> {
                m.add(sell(4, Items.QUARTZ_BLOCK, 16));
                m.add(sell(5, Items.OCHRE_FROGLIGHT, 4));
                m.add(sell(3, Items.WAXED_CUT_COPPER, 16));
                m.add(sell(8, mod("titanium_ingot"), 2));
                m.add(sell(10, mod("electronic_chip"), 1));
                m.add(buy(Items.COPPER_INGOT, 16, 3));
                m.add(buy(Items.GOLD_INGOT, 4, 3));
            }
            case GANYMEDE -> {
                m.add(sell(3, Items.IRON_INGOT, 6));
                m.add(sell(4, Items.SMOOTH_STONE, 32));
                m.add(sell(6, mod("copper_wiring"), 4));
                m.add(sell(10, mod("electronic_chip"), 1));
                m.add(sell(8, mod("titanium_ingot"), 2));
                m.add(buy(Items.REDSTONE, 24, 3));
                m.add(buy(Items.COPPER_INGOT, 16, 3));
            }
            case EUROPA -> {
                m.add(sell(3, Items.PRISMARINE_BRICKS, 16));
                m.add(sell(5, Items.SEA_LANTERN, 4));
                m.add(sell(2, Items.COOKED_SALMON, 6));
                m.add(sell(4, Items.BLUE_ICE, 8));
                m.add(sell(10, mod("electronic_chip"), 1));
                m.add(buy(Items.KELP, 24, 2));
                m.add(buy(Items.IRON_INGOT, 8, 2));
            }
            case NEPTUNE -> {
                m.add(sell(3, Items.PRISMARINE, 16));
                m.add(sell(2, Items.COOKED_COD, 6));
                m.add(sell(12, Items.NAUTILUS_SHELL, 1));
                m.add(sell(5, Items.SEA_LANTERN, 4));
                m.add(sell(8, mod("titanium_ingot"), 2));
                m.add(buy(Items.PRISMARINE_SHARD, 16, 2));
                m.add(buy(Items.IRON_INGOT, 8, 2));
            }
            case CALLISTO -> {
                m.add(sell(3, Items.TUFF_BRICKS, 16));
                m.add(sell(3, Items.LANTERN, 4));
                m.add(sell(4, Items.RAW_IRON, 6));
                m.add(sell(6, mod("copper_wiring"), 4));
                m.add(buy(Items.COAL, 16, 2));
            }
            case IO -> {
                m.add(sell(3, Items.POLISHED_BLACKSTONE, 16));
                m.add(sell(4, Items.SHROOMLIGHT, 4));
                m.add(sell(6, Items.GOLD_INGOT, 3));
                m.add(sell(6, mod("copper_wiring"), 4));
                m.add(sell(8, mod("titanium_ingot"), 2));
                m.add(buy(Items.MAGMA_BLOCK, 16, 2));
                m.add(buy(Items.OBSIDIAN, 8, 3));
            }
            case TRITON -> {
                m.add(sell(4, Items.BLUE_ICE, 8));
                m.add(sell(2, Items.PACKED_ICE, 16));
                m.add(sell(3, Items.SOUL_LANTERN, 4));
                m.add(sell(6, mod("copper_wiring"), 4));
                m.add(buy(Items.COAL, 16, 2));
            }
            // Themes without their own case get one fallback offer: 4 bread for 1 emerald.
            default -> m.add(sell(1, Items.BREAD, 4));
        }
        return m;
    }
}
