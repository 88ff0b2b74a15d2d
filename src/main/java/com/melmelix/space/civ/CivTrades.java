/*
 * Builds the trade list a folk merchant shows: a fixed set of sells and buys chosen by species,
 * then one extra sell chosen by the celestial body of the folk's site. Sells cost emeralds and
 * give goods; buys take goods and pay emeralds. Every call creates fresh offers with zero uses, so
 * a CivMerchant given them starts with full stock. Some mod items are fetched from the item
 * registry by path rather than through holders.
 */
package com.melmelix.space.civ;

import com.melmelix.space.civ.gen.CivSite;
import com.melmelix.space.civ.gen.CivSites;
import com.melmelix.space.planet.gen.PBody;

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

/**
 * Trade offers for civ folk: a per-species list plus one offer from the
 * body their site is on. Mod items are looked up by registry id.
 */
final class CivTrades {
    private CivTrades() {}

    /**
     * The item registry is a defaulted registry, so a path with no registered item returns its
     * default item, air, instead of null.
     */
    private static Item mod(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("melmelix", path));
    }

    /**
     * Emeralds buy goods, up to 24 times, with 1 xp and a price multiplier of 0, so demand does
     * not change the price. For example, sell(5, VEIN_RESIN, 3) trades 5 emeralds for 3 resin.
     */
    private static MerchantOffer sell(int emeralds, ItemLike item, int count) {
        return new MerchantOffer(
            new ItemCost(Items.EMERALD, emeralds),
            Optional.empty(),
            new ItemStack(item, count),
            24, 1, 0.0F);
    }

    /**
     * The player hands over count of the item for emeralds, up to 16 times. For example,
     * buy(Items.COPPER_INGOT, 12, 3) pays 3 emeralds for 12 copper ingots.
     */
    private static MerchantOffer buy(ItemLike item, int count, int emeralds) {
        return new MerchantOffer(
            new ItemCost(item, count),
            Optional.empty(),
            new ItemStack(Items.EMERALD, emeralds),
            16, 1, 0.0F);
    }

    /** Offers for {@code who}: species goods plus one offer from its site's body. */
    static MerchantOffers offers(CivFolkEntity who) {
        // byId can return null when the folk has no known site. In that case body stays null and
        // no body offer is added.
        CivSite site = CivSites.byId(who.site());
        PBody body = site == null ? null : site.body();
        MerchantOffers o = new MerchantOffers();
        // Offers appear in insertion order: each species lists its sells first, then its buys.
        // VELLUMI has 8 sells and 3 buys.
        switch (who.species()) {
            case VELLUMI -> {
                o.add(sell(5, CivRegistry.VEIN_RESIN.get(), 3));
                o.add(sell(4, Items.SEA_LANTERN, 3));
                o.add(sell(3, Items.END_ROD, 4));
                o.add(sell(3, Items.TINTED_GLASS, 8));
                o.add(sell(6, Items.AMETHYST_BLOCK, 4));
                // These mod items are found by path, unlike the civ items, which come from
                // CivRegistry holders.
                o.add(sell(8, mod("copper_wiring"), 4));
                o.add(sell(12, mod("electronic_chip"), 1));
                o.add(sell(9, mod("titanium_ingot"), 2));
                o.add(buy(Items.COPPER_INGOT, 12, 3));
                o.add(buy(Items.REDSTONE, 24, 3));
                o.add(buy(Items.QUARTZ, 16, 2));
            }
            case MURROW -> {
                o.add(sell(1, CivRegistry.GLIMCAP.get(), 6));
                o.add(sell(3, CivRegistry.GLIMCAP_SPORE.get(), 4));
                o.add(sell(2, CivRegistry.PUFF_FLUFF.get(), 3));
                o.add(sell(2, Items.HAY_BLOCK, 4));
                o.add(sell(2, Items.MUD_BRICKS, 16));
                o.add(sell(1, Items.MUSHROOM_STEW, 1));
                o.add(sell(3, Items.LANTERN, 4));
                o.add(buy(Items.BONE_MEAL, 16, 2));
                o.add(buy(Items.WHEAT, 16, 2));
                o.add(buy(Items.IRON_INGOT, 6, 2));
            }
            case OOMRA -> {
                o.add(sell(6, CivRegistry.RIME_PEARL.get(), 2));
                o.add(sell(1, CivRegistry.GLIMCAP.get(), 6));
                o.add(sell(3, CivRegistry.GLIMCAP_SPORE.get(), 4));
                o.add(sell(3, Items.BLUE_ICE, 6));
                o.add(sell(2, Items.PACKED_ICE, 12));
                o.add(sell(3, Items.SOUL_LANTERN, 4));
                o.add(sell(3, Items.PRISMARINE_BRICKS, 12));
                o.add(buy(Items.SNOW_BLOCK, 16, 2));
                o.add(buy(Items.IRON_INGOT, 6, 2));
                o.add(buy(Items.KELP, 16, 2));
            }
            case QUILLICK -> {
                o.add(sell(1, Items.TORCH, 16));
                o.add(sell(2, Items.LANTERN, 2));
                o.add(sell(2, Items.BREAD, 5));
                o.add(sell(2, Items.ARROW, 12));
                o.add(sell(3, Items.LEATHER, 4));
                o.add(sell(3, Items.LEAD, 2));
                o.add(sell(4, Items.COMPASS, 1));
                o.add(sell(5, Items.IRON_INGOT, 4));
                o.add(sell(14, mod("oil_canister"), 1));
                o.add(sell(9, mod("titanium_ingot"), 2));
                o.add(buy(Items.BONE, 12, 2));
                o.add(buy(Items.STRING, 12, 2));
                o.add(buy(Items.GUNPOWDER, 8, 3));
            }
        }
        // one extra offer depending on the site's body
        if (body != null) {
            // The default branch covers every body not named, so any non-null body adds exactly
            // one offer. A MURROW folk on MARS gets 10 species offers plus red sandstone, 11 in
            // all.
            switch (body) {
                case IO -> o.add(sell(2, Items.MAGMA_BLOCK, 8));
                case EUROPA -> o.add(sell(3, Items.PRISMARINE_SHARD, 8));
                case GANYMEDE -> o.add(sell(3, Items.RAW_IRON, 6));
                case CALLISTO -> o.add(sell(2, Items.TUFF_BRICKS, 16));
                case TRITON -> o.add(sell(3, Items.BLUE_ICE, 8));
                case MARS -> o.add(sell(2, Items.RED_SANDSTONE, 16));
                case VENUS -> o.add(sell(3, Items.QUARTZ_BLOCK, 12));
                case MOON -> o.add(sell(2, Items.CALCITE, 16));
                default -> o.add(sell(2, Items.GRAVEL, 16));
            }
        }
        // A new MerchantOffers each call, so uses never carry over between calls.
        return o;
    }
}
