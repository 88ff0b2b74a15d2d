/*
 * Builds trading sessions for citizens: session() picks a fixed offer list by the citizen's look
 * variant modulo 6 and stamps it with the current in-game day index. Session is the Merchant the
 * trading screen works against, holding those offers and the player who is trading. A caller
 * rebuilds the session once stale() reports a new day, and calls open() so the player is bound
 * before the screen shows. Trades only count uses; there is no experience, level progress or
 * replacement of offers.
 */
package com.melmelix.world.wakanda.people;

import com.melmelix.world.wakanda.city.CityRegistry;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * Citizen trades: offers chosen by the citizen's look variant and rolled from its UUID, served
 * through a {@link Session} that goes stale when the day changes.
 */
public final class CitizenTrades {
    private CitizenTrades() {
    }

    /** The merchant a trading screen works against, stamped with the day it was stocked. */
    static final class Session implements Merchant {
        private final MerchantOffers offers;
        /**
         * Day index at stocking time, as day time divided by 24000 ticks.
         */
        private final long day;
        /**
         * The player currently trading; open() sets it, and it stays set until setTradingPlayer is
         * called again.
         */
        private Player trading;

        Session(MerchantOffers offers, long day) {
            this.offers = offers;
            this.day = day;
        }

        boolean stale(Level level) {
            // Whole days since day time zero, e.g. 50000 / 24000 = 2, so the session goes stale
            // once the clock passes 72000.
            return level.getDayTime() / 24000L != day;
        }

        /** Sets the trading player and opens the trading screen. */
        void open(ServerPlayer player, Component title) {
            // The trading player is set before the screen opens, so getTradingPlayer already
            // returns them when the offers are sent; the screen is opened at merchant level 1.
            setTradingPlayer(player);
            openTradingScreen(player, title, 1);
        }

        @Override
        public void setTradingPlayer(Player player) {
            this.trading = player;
        }

        @Override
        public Player getTradingPlayer() {
            return trading;
        }

        @Override
        public MerchantOffers getOffers() {
            return offers;
        }

        @Override
        public void overrideOffers(MerchantOffers offers) {
        }

        @Override
        public void notifyTrade(MerchantOffer offer) {
            // Only the use count moves, so an offer locks after its maxUses (8 for sales, 12 for
            // purchases); no experience is given.
            offer.increaseUses();
        }

        @Override
        public void notifyTradeUpdated(ItemStack stack) {
        }

        @Override
        public int getVillagerXp() {
            return 0;
        }

        @Override
        public void overrideXp(int xp) {
        }

        @Override
        public boolean showProgressBar() {
            return false;
        }

        @Override
        public SoundEvent getNotifyTradeSound() {
            return SoundEvents.VILLAGER_YES;
        }

        @Override
        public boolean isClientSide() {
            return false;
        }
    }

    /** Stocks a session: the offers roll from the citizen's UUID, stamped with the current day. */
    static Session session(CitizenEntity c) {
        // Seeded from the UUID's low bits, so one citizen always rolls the same wool choices; only
        // the wool stall draws from this generator.
        java.util.Random r = new java.util.Random(c.getUUID().getLeastSignificantBits() ^ 0x5eedL);
        MerchantOffers o = new MerchantOffers();
        // e.g. variant 9 gives 9 % 6 = 3, the produce stall; a negative variant gives a negative
        // remainder and so lands in the default case.
        switch (c.variant() % 6) {
            case 0 -> { // wool and cloth
                net.minecraft.world.item.Item[] wool = {net.minecraft.world.item.Items.RED_WOOL,
                        net.minecraft.world.item.Items.YELLOW_WOOL, net.minecraft.world.item.Items.GREEN_WOOL,
                        net.minecraft.world.item.Items.BLUE_WOOL, net.minecraft.world.item.Items.PURPLE_WOOL,
                        net.minecraft.world.item.Items.ORANGE_WOOL};
                // Two independent rolls, so both offers can be the same colour of wool.
                sell(o, wool[r.nextInt(wool.length)], 1, 6);
                sell(o, wool[r.nextInt(wool.length)], 1, 6);
                sell(o, net.minecraft.world.item.Items.RED_CARPET, 1, 8);
                sell(o, net.minecraft.world.item.Items.YELLOW_BANNER, 2, 1);
                buy(o, net.minecraft.world.item.Items.STRING, 12);
            }
            case 1 -> { // cooked food
                sell(o, net.minecraft.world.item.Items.BREAD, 1, 4);
                sell(o, net.minecraft.world.item.Items.BAKED_POTATO, 1, 6);
                sell(o, net.minecraft.world.item.Items.COOKED_COD, 1, 4);
                sell(o, net.minecraft.world.item.Items.MELON_SLICE, 1, 10);
                buy(o, net.minecraft.world.item.Items.WHEAT, 18);
            }
            case 2 -> { // pottery and decor
                sell(o, net.minecraft.world.item.Items.DECORATED_POT, 2, 1);
                sell(o, net.minecraft.world.item.Items.ORANGE_GLAZED_TERRACOTTA, 1, 2);
                sell(o, net.minecraft.world.item.Items.FLOWER_POT, 1, 2);
                sell(o, net.minecraft.world.item.Items.PAINTING, 2, 1);
                buy(o, net.minecraft.world.item.Items.CLAY_BALL, 10);
            }
            case 3 -> { // fruit and produce
                sell(o, net.minecraft.world.item.Items.SWEET_BERRIES, 1, 12);
                sell(o, net.minecraft.world.item.Items.PUMPKIN_PIE, 1, 2);
                sell(o, net.minecraft.world.item.Items.APPLE, 1, 5);
                sell(o, net.minecraft.world.item.Items.SUGAR_CANE, 1, 8);
                buy(o, net.minecraft.world.item.Items.CARROT, 16);
            }
            case 4 -> { // honey and berries
                sell(o, net.minecraft.world.item.Items.HONEY_BOTTLE, 2, 1);
                sell(o, net.minecraft.world.item.Items.GLOW_BERRIES, 1, 6);
                sell(o, net.minecraft.world.item.Items.GOLDEN_CARROT, 3, 3);
                buy(o, net.minecraft.world.item.Items.FERN, 8);
            }
            default -> { // city building blocks
                sell(o, CityRegistry.LIGHT_STRIP.get(), 2, 4);
                sell(o, CityRegistry.TRIM.get(), 3, 4);
                sell(o, CityRegistry.PANEL.get(), 1, 6);
                sell(o, CityRegistry.PATTERN_GLASS.get(), 1, 4);
                buy(o, net.minecraft.world.item.Items.COPPER_INGOT, 6);
            }
        }
        // The stamp uses the citizen's own level clock, the same one stale() is later checked
        // against.
        return new Session(o, c.level().getDayTime() / 24000L);
    }

    private static void sell(net.minecraft.world.item.trading.MerchantOffers o, net.minecraft.world.level.ItemLike item,
                             int emeralds, int count) {
        // Price in emeralds for count items; each sale allows 8 uses, gives 2 experience and has a
        // 0.05 price multiplier.
        o.add(new net.minecraft.world.item.trading.MerchantOffer(
                new net.minecraft.world.item.trading.ItemCost(net.minecraft.world.item.Items.EMERALD, emeralds),
                new net.minecraft.world.item.ItemStack(item, count), 8, 2, 0.05F));
    }

    private static void buy(net.minecraft.world.item.trading.MerchantOffers o, net.minecraft.world.level.ItemLike item,
                            int count) {
        // The reverse trade: count items in for one emerald, with 12 uses allowed.
        o.add(new net.minecraft.world.item.trading.MerchantOffer(
                new net.minecraft.world.item.trading.ItemCost(item, count),
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EMERALD), 12, 2, 0.05F));
    }
}
