/*
 * Lists Jemiah's menu as enum constants, each pairing a language-key id with an item supplier, a
 * price, a serving count and a kitchen station number. The suppliers look up registered items only
 * when stack() or displayName() is called, not when the enum loads. Other code can refer to a dish
 * by its position, which byIndex maps back to a constant.
 */
package com.melmelix.knowhere.restaurant;

import com.melmelix.registry.ModItems;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The dishes on Jemiah's menu.
 */
public enum Dish {

    /**
     * Arguments are id, item supplier, price, count and station; this grill costs 6 and serves one
     * item from station 1.
     */
    BOOTS_MIXED_GRILL("boots_mixed_grill", () -> JemiahRegistry.MIXED_GRILL.get(), 6, 1, 1),
    VOID_PEPPER_DUMPLINGS("void_pepper_dumplings", () -> JemiahRegistry.VOID_PEPPER_DUMPLINGS.get(), 3, 1, 0),
    GLOWCAP_RISOTTO("glowcap_risotto", () -> JemiahRegistry.GLOWCAP_RISOTTO.get(), 4, 1, 0),
    BRINEFISH_FILLET("brinefish_fillet", () -> JemiahRegistry.BRINEFISH_FILLET.get(), 4, 1, 1),
    XANDARIAN_NOODLES("xandarian_noodles", () -> ModItems.XANDARIAN_NOODLES.get(), 3, 1, 0),
    KREE_STEW("kree_stew", () -> ModItems.KREE_STEW.get(), 4, 1, 0),
    /**
     * A count of 2 makes stack() return two items.
     */
    COOKED_MARTIAN_MEAT("cooked_martian_meat", () -> ModItems.COOKED_MARTIAN_MEAT.get(), 3, 2, 1),
    KNOWHERE_SKEWER("knowhere_skewer", () -> ModItems.KNOWHERE_SKEWER.get(), 2, 2, 1),
    CELESTIAL_MARROW_BROTH("celestial_marrow_broth", () -> ModItems.CELESTIAL_MARROW_BROTH.get(), 5, 1, 0),
    GROOT_SPROUT_SALAD("groot_sprout_salad", () -> ModItems.GROOT_SPROUT_SALAD.get(), 3, 1, 2),
    STARFRUIT_TART("starfruit_tart", () -> JemiahRegistry.STARFRUIT_TART.get(), 3, 1, 2),
    NEBULA_PUDDING("nebula_pudding", () -> JemiahRegistry.NEBULA_PUDDING.get(), 4, 1, 2);

    private final String id;
    private final Supplier<Item> item;
    private final int price;
    private final int count;
    /** The kitchen station that serves this dish. */
    private final int station;

    Dish(final String id, final Supplier<Item> item, final int price, final int count, final int station) {
        this.id = id;
        this.item = item;
        this.price = price;
        this.count = count;
        this.station = station;
    }

    public String id() { return id; }

    public int price() { return price; }

    public int count() { return count; }

    public int station() { return station; }

    /**
     * A fresh stack is built on each call, so callers may change it without touching the menu.
     */
    public ItemStack stack() { return new ItemStack(item.get(), count); }

    public Component displayName() { return item.get().getDescription(); }

    /** The dish's menu description, from the language file. */
    public Component blurb() { return Component.translatable("menu.melmelix.jemiah." + id); }

    /**
     * Indexes follow declaration order, so reordering constants changes which dish an index names;
     * -1 or anything from 12 upward returns null.
     */
    public static Dish byIndex(final int i) {
        final Dish[] all = values();
        return i >= 0 && i < all.length ? all[i] : null;
    }
}
