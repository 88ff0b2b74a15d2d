/*
 * Runs the dialogue menus of three vendor jobs and supplies their trade lists. open shows a
 * greeting and records in MENU which menu the player is answering. choose consumes that record and
 * then opens trading, shows another line that records the same menu again, or ends the talk. The
 * dealer has only a table menu, whose one question can be asked repeatedly, while the cook and
 * bartender share a food menu. addTrades fills the offers for the cook and bartender through the
 * buy and sell helpers.
 */
package com.melmelix.knowhere;

import com.melmelix.npc.Dialogue;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Dialogue and trades for the cook, the bartender and the dealer. */
public final class KnowhereVendors {

    /**
     * Job ids compared against SpacerEntity.job(); isVendor accepts exactly these three.
     */
    public static final int COOK = 5;
    public static final int BARTENDER = 6;
    public static final int DEALER = 7;

    private KnowhereVendors() {
    }

    public static boolean isVendor(int job) {
        return job == COOK || job == BARTENDER || job == DEALER;
    }

    /**
     * Pending menu per player UUID, either "food" or "table", held in one concurrent map shared by
     * all players. An entry exists only between showing options and the next choose call.
     */
    private static final java.util.Map<java.util.UUID, String> MENU =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Prefix for vendor translation keys: t("cook.hello") resolves to
     * dialogue.melmelix.vendor.cook.hello, and any arguments are passed into the translation.
     */
    private static final String P = "dialogue.melmelix.vendor.";

    private static MutableComponent t(String key, Object... a) {
        return Component.translatable(P + key, a);
    }

    public static void open(ServerPlayer player, SpacerEntity npc) {
        // The dealer uses the arcade greeting when nextInt(3) is 0, one chance in three, and goes
        // straight to the table menu.
        if (npc.job() == DEALER) {
            table(player, npc, t(player.getRandom().nextInt(3) == 0 ? "dealer.hello_arcade" : "dealer.hello"));
            return;
        }
        // Any job other than COOK uses the bartender's keys, here and in choose.
        String who = npc.job() == COOK ? "cook" : "bartender";
        MENU.put(player.getUUID(), "food");
        // Option indices follow list order, 0 trade, 1 special and 2 farewell, and choose depends
        // on that order.
        Dialogue.show(player, npc, t(who + ".hello"),
                java.util.List.of(t("trade"), t("special"),
                        net.minecraft.network.chat.Component.translatable("dialogue.melmelix.farewell")));
    }

    public static void choose(ServerPlayer player, SpacerEntity npc, int option) {
        // A choice with no pending menu, such as a repeated click after farewell, returns with no
        // effect.
        String menu = MENU.remove(player.getUUID()); // choosing always ends the menu
        if (menu == null) return;
        String who = npc.job() == COOK ? "cook" : "bartender";
        switch (menu) {
            case "food" -> {
                // Option 2, farewell, or any other index does nothing here, and because the entry
                // was removed above, the conversation ends.
                if (option == 0) {
                    npc.openTrades(player);
                } else if (option == 1) {
                    MENU.put(player.getUUID(), "food"); // stay with the stove
                    // Picks one of four special lines, keys special.0 to special.3 under the
                    // vendor's prefix.
                    Dialogue.show(player, npc, t(who + ".special." + player.getRandom().nextInt(4)),
                            java.util.List.of(t("trade"), t("special"),
                                    net.minecraft.network.chat.Component.translatable("dialogue.melmelix.farewell")));
                }
            }
            case "table" -> {
                // Asking the odds shows the table again with the odds line, passing 10 as its
                // argument, so the question can be repeated; option 1, farewell, ends it.
                if (option == 0) table(player, npc, t("dealer.odds", 10));
            }
            default -> { }
        }
    }

    /**
     * Records the table menu before showing it, with options 0 ask odds and 1 farewell.
     */
    private static void table(ServerPlayer player, SpacerEntity npc, Component line) {
        MENU.put(player.getUUID(), "table");
        Dialogue.show(player, npc, line,
                java.util.List.of(t("dealer.ask_odds"),
                        net.minecraft.network.chat.Component.translatable("dialogue.melmelix.farewell")));
    }

    /**
     * Offer in which the vendor takes count of what from the player and pays pay: 16 uses, 2
     * experience, price multiplier 0.05.
     */
    private static net.minecraft.world.item.trading.MerchantOffer buy(
            net.minecraft.world.level.ItemLike what, int count, net.minecraft.world.item.ItemStack pay) {
        return new net.minecraft.world.item.trading.MerchantOffer(
                new net.minecraft.world.item.trading.ItemCost(what, count), java.util.Optional.empty(),
                pay, 16, 2, 0.05f);
    }

    /**
     * Offer in which the player pays count of cost for dish, with the given use limit, 3
     * experience and price multiplier 0.05.
     */
    private static net.minecraft.world.item.trading.MerchantOffer sell(
            net.minecraft.world.level.ItemLike cost, int count,
            net.minecraft.world.item.ItemStack dish, int uses) {
        return new net.minecraft.world.item.trading.MerchantOffer(
                new net.minecraft.world.item.trading.ItemCost(cost, count), java.util.Optional.empty(),
                dish, uses, 3, 0.05f);
    }

    /**
     * Adds nothing for the dealer or any other job, so only the cook and bartender trade. Offers
     * are appended in the order shown, which is the order the trade screen lists them.
     */
    public static void addTrades(SpacerEntity npc, net.minecraft.world.item.trading.MerchantOffers offers) {
        if (npc.job() == COOK) {
            // ingredients bought
            offers.add(buy(net.minecraft.world.item.Items.WHEAT, 18, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.CARROT, 20, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.POTATO, 24, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.BEETROOT, 14, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            // Bulk goods here pay in gold nuggets instead of an emerald, for example 24 kelp for 4
            // nuggets.
            offers.add(buy(net.minecraft.world.item.Items.KELP, 24, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_NUGGET, 4)));
            offers.add(buy(net.minecraft.world.item.Items.BROWN_MUSHROOM, 8, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_NUGGET, 5)));
            offers.add(buy(net.minecraft.world.item.Items.RED_MUSHROOM, 8, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_NUGGET, 5)));
            offers.add(buy(net.minecraft.world.item.Items.CHICKEN, 8, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.EGG, 12, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_NUGGET, 6)));
            // sold dishes
            offers.add(sell(net.minecraft.world.item.Items.EMERALD, 3,
                    new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.XANDARIAN_NOODLES.get()), 12));
            // The skewer stack holds 2, so one trade gives two skewers for 2 emeralds.
            offers.add(sell(net.minecraft.world.item.Items.EMERALD, 2,
                    new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.KNOWHERE_SKEWER.get(), 2), 16));
            offers.add(sell(net.minecraft.world.item.Items.EMERALD, 3,
                    new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.GROOT_SPROUT_SALAD.get()), 10));
            offers.add(sell(net.minecraft.world.item.Items.GOLD_INGOT, 4,
                    new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.KREE_STEW.get()), 8));
        } else if (npc.job() == BARTENDER) {
            // meat and berries bought
            offers.add(buy(net.minecraft.world.item.Items.BEEF, 8, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.PORKCHOP, 8, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.MUTTON, 8, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.RABBIT, 5, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.SALMON, 8, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD)));
            offers.add(buy(net.minecraft.world.item.Items.SWEET_BERRIES, 20, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_NUGGET, 6)));
            offers.add(buy(net.minecraft.world.item.Items.GLOW_BERRIES, 12, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_NUGGET, 6)));
            // The bartender buys Martian meat at 4 for 2 emeralds and also sells it below at 3 for
            // 2 emeralds.
            offers.add(buy(com.melmelix.registry.ModItems.MARTIAN_MEAT.get(), 4, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD, 2)));
            // sold meats and dishes
            offers.add(sell(net.minecraft.world.item.Items.EMERALD, 2,
                    new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.MARTIAN_MEAT.get(), 3), 12));
            offers.add(sell(net.minecraft.world.item.Items.EMERALD, 4,
                    new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.COOKED_MARTIAN_MEAT.get(), 3), 12));
            // Same skewer offer as the cook's, so either vendor sells two for 2 emeralds.
            offers.add(sell(net.minecraft.world.item.Items.EMERALD, 2,
                    new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.KNOWHERE_SKEWER.get(), 2), 16));
            // Built directly because it takes a second cost: 6 emeralds plus 4 bones buy one
            // broth, limited to 6 uses and giving 5 experience.
            offers.add(new net.minecraft.world.item.trading.MerchantOffer(
                    new net.minecraft.world.item.trading.ItemCost(net.minecraft.world.item.Items.EMERALD, 6),
                    java.util.Optional.of(new net.minecraft.world.item.trading.ItemCost(net.minecraft.world.item.Items.BONE, 4)),
                    new net.minecraft.world.item.ItemStack(com.melmelix.registry.ModItems.CELESTIAL_MARROW_BROTH.get()),
                    6, 5, 0.05f));
        }
    }
}
