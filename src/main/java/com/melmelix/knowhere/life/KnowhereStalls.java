/*
 * Places the market's stall keepers and supplies their talk and trades. A static table built once
 * lays out 18 market stalls in two rows following a fixed role pattern, then 7 food stalls at
 * fixed spots. Each stall's list position is its id, and its theme counts how many earlier stalls
 * share its role. ensure keeps one keeper standing at each loaded stall, talk and choose drive the
 * dialogue menu while MENU remembers whose menu each player last saw, and trades turns a stall's
 * role and theme into merchant offers.
 */
package com.melmelix.knowhere.life;

import com.melmelix.ability.stone.reality.mirage.Mirage;
import com.melmelix.knowhere.casino.bar.BarDrink;
import com.melmelix.knowhere.casino.bar.BarRegistry;
import com.melmelix.npc.Dialogue;
import com.melmelix.registry.ModItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.phys.Vec3;

/** The market stalls and what each keeper does. */
public final class KnowhereStalls {

    /**
     * Sizes of each role's offer pool; themeOf wraps stall themes by these, so the 5 market
     * traders and 6 market sellers each get a distinct set, while food themes 4 to 10 repeat sets
     * 0 to 3.
     */
    public static final int TRADER_THEMES = 5;
    public static final int SELLER_THEMES = 6;
    public static final int FOOD_THEMES = 4;
    /** How many gossip lines there are. */
    public static final int GOSSIP = 16;

    /** The market floor's height; keepers stand one block above it. */
    private static final int FLOOR_Y = 124;

    /** All stalls: two market rows of stalls, then the separate food stalls. */
    public static final List<Stall> STALLS;

    /**
     * Every key built by t starts here, so "gossip.3" becomes "dialogue.melmelix.stall.gossip.3".
     */
    private static final String DIALOGUE_PREFIX = "dialogue.melmelix.stall.";

    /** Which keeper each player's open stall menu belongs to. */
    private static final Map<UUID, Integer> MENU = new ConcurrentHashMap<>();

    static {
        // Runs once at class load; stall ids, roles and themes are fixed for the life of the game.
        List<Stall> stalls = new ArrayList<>();
        // 18 entries, one per market stall, so index % pattern.length never wraps in the market
        // loop; it holds 5 traders, 6 sellers, 4 food and 3 job stalls.
        Role[] pattern = {
                Role.TRADER, Role.SELLER, Role.FOOD, Role.JOBS, Role.SELLER, Role.TRADER,
                Role.FOOD, Role.SELLER, Role.JOBS, Role.TRADER, Role.SELLER, Role.FOOD,
                Role.TRADER, Role.JOBS, Role.SELLER, Role.FOOD, Role.TRADER, Role.SELLER};
        // One running counter per role, indexed by ordinal and post-incremented, so the third
        // SELLER gets theme 2.
        int[] theme = new int[Role.values().length];
        int index = 0;
        // row runs 2, 8, ..., 50 (the next value, 56, fails row + 4 <= 56), giving nine rows; the
        // keeper stands at z = row + 2.5, so 4.5 for the first row.
        for (int row = 2; row + 4 <= 56; row += 6) {
            // Two columns per row, 27 and 36; the +0.5 centres the keeper on the block, and every
            // market keeper faces yaw 90.
            for (int side : new int[] {27, 36}) {
                Role role = pattern[index % pattern.length];
                stalls.add(new Stall(side + 0.5, FLOOR_Y + 1, row + 2.5, 90f,
                        role, theme[role.ordinal()]++, index));
                index++;
            }
        }
        // Food stalls outside the market rows, each with its own facing.
        double[][] spots = {
                {18.5, -17.5, -90}, {18.5, -11.5, -90}, {30.5, -15.5, 90}, {30.5, -9.5, 90},
                {-3.5, -18.5, 0}, {2.5, -18.5, 0}, {8.5, -18.5, 0}};
        // Each spot is x, z, yaw; index continues from 18 to 24 and the FOOD theme from 4 to 10.
        for (double[] spot : spots) {
            stalls.add(new Stall(spot[0], FLOOR_Y + 1, spot[1], (float) spot[2],
                    Role.FOOD, theme[Role.FOOD.ordinal()]++, index));
            index++;
        }
        // Immutable, so a stall id stays a valid index 0 to 24 for every caller.
        STALLS = List.copyOf(stalls);
    }

    public enum Role { TRADER, SELLER, FOOD, JOBS }

    private KnowhereStalls() {}

    /**
     * Out-of-range ids, including negatives, give null, which callers treat as an unknown stall.
     */
    public static Stall stall(int id) {
        return id >= 0 && id < STALLS.size() ? STALLS.get(id) : null;
    }

    /** This stall's palette index inside its role's offer pool. */
    private static int themeOf(Stall stall) {
        // Example: the food stall with theme 7 maps to 7 % 4 = 3, the bar-drink pool in trades.
        return switch (stall.role()) {
            case TRADER -> stall.theme() % TRADER_THEMES;
            case SELLER -> stall.theme() % SELLER_THEMES;
            case FOOD -> stall.theme() % FOOD_THEMES;
            // JOBS themes are not reduced; trades adds nothing for JOBS, and talk sends job stalls
            // to StallJobs without asking for a greeting.
            case JOBS -> stall.theme();
        };
    }

    /**
     * args fill the translation's placeholders.
     */
    static MutableComponent t(String key, Object... args) {
        return Component.translatable(DIALOGUE_PREFIX + key, args);
    }

    /** The stall's overhead nametag - its display name and what it deals in. */
    public static MutableComponent title(int stall, Role role) {
        // The colour is applied to the whole composed title, name and role alike.
        ChatFormatting color = switch (role) {
            case TRADER -> ChatFormatting.YELLOW;
            case SELLER -> ChatFormatting.AQUA;
            case FOOD -> ChatFormatting.GREEN;
            case JOBS -> ChatFormatting.GOLD;
        };
        // The name key uses the stall id, so each id needs its own "entity.melmelix.stall.N"
        // translation.
        return Component.translatable("entity.melmelix.stall.title",
                Component.translatable("entity.melmelix.stall." + stall),
                Component.translatable("entity.melmelix.knowhere_stall_keeper."
                        + role.name().toLowerCase(Locale.ROOT))).withStyle(color);
    }

    /** Keeps each loaded stall filled with exactly one keeper in its place - removing keepers of
     *  unknown stalls and duplicates, spawning missing keepers, and sending home any keeper that
     *  drifted unless it is trading. */
    public static void ensure(ServerLevel level) {
        // Live keepers grouped by the stall id they carry, so duplicates and orphans show up per
        // stall.
        Map<Integer, List<StallKeeperEntity>> found = new HashMap<>();
        // Mirages are filtered out, so they are never counted as a stall's keeper or discarded
        // here.
        for (StallKeeperEntity keeper : level.getEntities(LifeRegistry.STALL_KEEPER.get(),
                keeper -> keeper.isAlive() && !Mirage.isMirage(keeper))) {
            found.computeIfAbsent(keeper.stall(), key -> new ArrayList<>()).add(keeper);
        }
        // Keepers whose id has no stall are removed outright.
        found.forEach((stallId, mine) -> {
            if (stall(stallId) == null) {
                mine.forEach(Entity::discard);
            }
        });
        for (int i = 0; i < STALLS.size(); i++) {
            Stall spot = STALLS.get(i);
            BlockPos stand = BlockPos.containing(spot.post());
            // Stalls in unloaded or non-ticking chunks are left alone: nothing is spawned or moved
            // there.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(stand))
                    || !level.isPositionEntityTicking(stand)) {
                continue;
            }
            List<StallKeeperEntity> mine = found.getOrDefault(i, List.of());
            if (mine.isEmpty()) {
                // Only spawn where the spot is free and has ground beneath it.
                if (level.getBlockState(stand).isAir()
                        && !level.getBlockState(stand.below()).isAir()) {
                    // create can return null, in which case this pass spawns nothing and a later
                    // pass retries.
                    StallKeeperEntity keeper = LifeRegistry.STALL_KEEPER.get().create(level);
                    if (keeper != null) {
                        keeper.setStall(i);
                        keeper.setRole(spot.role());
                        keeper.setLook(spot.look());
                        keeper.setCustomName(title(i, spot.role()));
                        keeper.setCustomNameVisible(true);
                        keeper.moveTo(spot.x(), spot.y(), spot.z(), spot.yaw(), 0f);
                        keeper.setYHeadRot(spot.yaw());
                        keeper.setYBodyRot(spot.yaw());
                        // Protection is applied before the keeper enters the world.
                        KnowhereProtected.protect(keeper);
                        level.addFreshEntity(keeper);
                    }
                }
            } else {
                // Only the first keeper found is kept; index 1 onward are discarded.
                for (int n = 1; n < mine.size(); n++) {
                    mine.get(n).discard(); // only one keeper per stall
                }
                StallKeeperEntity keeper = mine.get(0);
                // Never snatch a keeper out from under an open trade.
                if (keeper.distanceToSqr(spot.post()) > 0.36
                        && !keeper.isTrading()) {
                    // The teleport also restores the stall's facing, since a moved keeper may have
                    // turned.
                    keeper.teleportTo(spot.x(), spot.y(), spot.z());
                    keeper.setYRot(spot.yaw());
                    keeper.setYBodyRot(spot.yaw());
                }
            }
        }
    }

    /** A player talks to a keeper - deliveries settle first, then stock talk or the job board. */
    public static void talk(ServerPlayer player, StallKeeperEntity keeper) {
        // Mirages skip deliveries; a successful delivery ends the talk before any menu.
        boolean mirage = Mirage.isMirage(keeper);
        if (!mirage && StallJobs.tryDeliver(player, keeper)) {
            return;
        }
        // An unknown stall id gets no reply at all.
        Stall stall = stall(keeper.stall());
        if (stall == null) {
            return;
        }
        // Mirages of other roles fall through and show the normal menu.
        if (mirage && stall.role() == Role.JOBS) {
            // A mirage of the job keeper only gossips.
            Dialogue.say(player, keeper, t("gossip."
                    + player.getRandom().nextInt(GOSSIP)), 80);
            return;
        }
        if (stall.role() == Role.JOBS) {
            StallJobs.open(player, keeper);
        } else {
            // Example: a trader with theme 2 greets with "dialogue.melmelix.stall.trader.hello.2".
            String role = stall.role().name().toLowerCase(Locale.ROOT);
            menu(player, keeper, t(role + ".hello." + themeOf(stall)));
        }
    }

    private static void menu(ServerPlayer player, StallKeeperEntity keeper, Component line) {
        // Option keys use the keeper's own role, e.g. "seller.trade".
        String role = keeper.role().name().toLowerCase(Locale.ROOT);
        // The entity id recorded here is what choose checks to reject answers meant for another
        // keeper.
        MENU.put(player.getUUID(), keeper.getId());
        // The option order sets the indices choose reads: 0 trade, 1 news, 2 farewell.
        Dialogue.show(player, keeper, line, List.of(
                t(role + ".trade"), t("news"), Component.translatable("dialogue.melmelix.farewell")));
    }

    /** The player picked an option: 0 opens trades, 1 tells gossip, anything else says goodbye. */
    public static void choose(ServerPlayer player, StallKeeperEntity keeper, int option) {
        // Job keeper choices go to StallJobs before the MENU check, so they never consume a MENU
        // entry.
        if (keeper.role() == Role.JOBS) {
            StallJobs.choose(player, keeper, option);
            return;
        }
        // Removing the entry means each shown menu accepts one answer; option 1 re-registers it by
        // calling menu again.
        Integer expected = MENU.remove(player.getUUID());
        if (expected == null || expected != keeper.getId()) {
            return; // a stale list from another keeper
        }
        if (option == 0) {
            keeper.openTrades(player);
        } else if (option == 1) {
            // Gossip reopens the same menu with a random line from 0 to 15, so the player can
            // still trade.
            menu(player, keeper, t("gossip." + player.getRandom().nextInt(GOSSIP)));
        } else {
            // One of three farewell lines, 0 to 2.
            Dialogue.say(player, keeper, t("bye." + player.getRandom().nextInt(3)), 40);
        }
    }

    /** Drop a player's waiting stall menu. */
    static void forget(UUID player) {
        // Removes the player's pending menu so a later answer to it is ignored.
        MENU.remove(player);
    }

    /**
     * The player hands over count items and receives emeralds; 16 uses, 2 villager xp, 0.05 price
     * multiplier.
     */
    private static MerchantOffer buy(ItemLike what, int count, int emeralds) {
        return new MerchantOffer(new ItemCost(what, count), Optional.empty(),
                new ItemStack(Items.EMERALD, emeralds), 16, 2, 0.05f);
    }

    /**
     * The player pays emeralds for the stack; the caller sets the use limit and each trade gives 3
     * xp.
     */
    private static MerchantOffer sell(int emeralds, ItemStack what, int uses) {
        return new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.empty(), what, uses, 3, 0.05f);
    }

    /**
     * Example: sell(3, IRON_INGOT, 5, 12) offers five ingots for 3 emeralds, up to 12 times.
     */
    private static MerchantOffer sell(int emeralds, ItemLike what, int count, int uses) {
        return sell(emeralds, new ItemStack(what, count), uses);
    }

    /**
     * A plain drinkable potion carrying the given potion type.
     */
    private static ItemStack potion(Holder<Potion> potion) {
        return PotionContents.createItemStack(Items.POTION, potion);
    }

    /** Fills in this keeper's trade offers. */
    public static void trades(StallKeeperEntity keeper, MerchantOffers offers) {
        // Offers are left untouched for an unknown stall.
        Stall stall = stall(keeper.stall());
        if (stall == null) {
            return;
        }
        // Market traders 0 to 4 and sellers 0 to 5 each reach their own case; default covers the
        // last index of each pool.
        int theme = themeOf(stall);
        switch (stall.role()) {
            case TRADER -> {
                switch (theme) {
                    case 0 -> { // ores and metals
                        offers.add(buy(Items.IRON_INGOT, 10, 2));
                        offers.add(buy(Items.COPPER_INGOT, 24, 2));
                        offers.add(buy(Items.GOLD_INGOT, 6, 2));
                        offers.add(sell(3, Items.IRON_INGOT, 5, 12));
                        offers.add(sell(2, Items.COPPER_BLOCK, 2, 12));
                        offers.add(sell(22, Items.NETHERITE_SCRAP, 1, 3));
                    }
                    case 1 -> { // gems and minerals
                        offers.add(buy(Items.DIAMOND, 1, 6));
                        offers.add(buy(Items.AMETHYST_SHARD, 12, 2));
                        offers.add(buy(Items.LAPIS_LAZULI, 16, 2));
                        offers.add(buy(Items.QUARTZ, 20, 2));
                        offers.add(sell(9, Items.DIAMOND, 1, 4));
                        offers.add(sell(3, Items.AMETHYST_SHARD, 6, 12));
                    }
                    case 2 -> { // redstone and explosives
                        offers.add(buy(Items.REDSTONE, 20, 2));
                        offers.add(buy(Items.GLOWSTONE_DUST, 16, 2));
                        offers.add(buy(Items.GUNPOWDER, 10, 2));
                        offers.add(sell(2, Items.REDSTONE, 10, 12));
                        offers.add(sell(4, Items.ENDER_PEARL, 1, 8));
                        offers.add(sell(5, Items.OBSERVER, 2, 8));
                    }
                    case 3 -> { // leather and riding
                        offers.add(buy(Items.LEATHER, 10, 2));
                        offers.add(buy(Items.STRING, 24, 2));
                        offers.add(buy(Items.RABBIT_HIDE, 8, 1));
                        offers.add(sell(3, Items.LEATHER, 8, 12));
                        offers.add(sell(2, Items.CYAN_WOOL, 6, 12));
                        offers.add(sell(6, Items.SADDLE, 1, 3));
                    }
                    default -> { // brewing supplies
                        offers.add(buy(Items.NETHER_WART, 12, 2));
                        offers.add(buy(Items.SPIDER_EYE, 10, 2));
                        offers.add(buy(Items.BLAZE_ROD, 4, 3));
                        offers.add(sell(5, Items.BLAZE_POWDER, 4, 8));
                        offers.add(sell(3, Items.GLISTERING_MELON_SLICE, 2, 8));
                        offers.add(sell(2, Items.GLASS_BOTTLE, 8, 12));
                    }
                }
            }
            case SELLER -> {
                switch (theme) {
                    case 0 -> { // tools
                        offers.add(sell(4, Items.IRON_PICKAXE, 1, 4));
                        offers.add(sell(4, Items.IRON_AXE, 1, 4));
                        offers.add(sell(3, Items.IRON_SHOVEL, 1, 4));
                        offers.add(sell(3, Items.SHEARS, 1, 4));
                        offers.add(sell(3, Items.SPYGLASS, 1, 4));
                        offers.add(sell(2, Items.FISHING_ROD, 1, 4));
                    }
                    case 1 -> { // armour and shields
                        offers.add(sell(6, Items.IRON_HELMET, 1, 3));
                        offers.add(sell(9, Items.IRON_CHESTPLATE, 1, 3));
                        offers.add(sell(8, Items.IRON_LEGGINGS, 1, 3));
                        offers.add(sell(5, Items.IRON_BOOTS, 1, 3));
                        offers.add(sell(5, Items.SHIELD, 1, 3));
                        offers.add(sell(5, Items.CROSSBOW, 1, 3));
                    }
                    case 2 -> { // lighting
                        offers.add(sell(2, Items.LANTERN, 4, 12));
                        offers.add(sell(3, Items.END_ROD, 4, 12));
                        offers.add(sell(2, Items.GLOW_INK_SAC, 6, 12));
                        offers.add(sell(4, Items.OCHRE_FROGLIGHT, 2, 8));
                        offers.add(sell(4, Items.VERDANT_FROGLIGHT, 2, 8));
                        offers.add(sell(4, Items.PEARLESCENT_FROGLIGHT, 2, 8));
                    }
                    case 3 -> { // building blocks
                        offers.add(sell(1, Items.DEEPSLATE_TILES, 16, 16));
                        offers.add(sell(1, Items.POLISHED_BLACKSTONE_BRICKS, 16, 16));
                        offers.add(sell(2, Items.CYAN_STAINED_GLASS, 8, 16));
                        offers.add(sell(2, Items.IRON_BARS, 12, 16));
                        offers.add(sell(2, Items.CHAIN, 8, 16));
                        offers.add(sell(3, Items.WAXED_OXIDIZED_COPPER, 4, 12));
                    }
                    case 4 -> { // potions
                        offers.add(sell(4, potion(Potions.SWIFTNESS), 4));
                        offers.add(sell(5, potion(Potions.HEALING), 4));
                        offers.add(sell(5, potion(Potions.NIGHT_VISION), 4));
                        offers.add(sell(6, potion(Potions.FIRE_RESISTANCE), 4));
                        offers.add(sell(4, potion(Potions.WATER_BREATHING), 4));
                        offers.add(sell(6, potion(Potions.REGENERATION), 3));
                    }
                    default -> { // travel gear and odds and ends
                        offers.add(sell(3, Items.MAP, 1, 8));
                        offers.add(sell(4, Items.COMPASS, 1, 6));
                        offers.add(sell(4, Items.CLOCK, 1, 6));
                        offers.add(sell(6, Items.ENDER_PEARL, 2, 6));
                        offers.add(sell(3, Items.FIREWORK_ROCKET, 8, 8));
                        offers.add(sell(6, Items.NAME_TAG, 1, 4));
                    }
                }
            }
            case FOOD -> {
                switch (theme) {
                    case 0 -> { // grilled meats
                        offers.add(sell(2, ModItems.KNOWHERE_SKEWER.get(), 2, 16));
                        offers.add(sell(4, ModItems.COOKED_MARTIAN_MEAT.get(), 3, 12));
                        offers.add(sell(2, Items.COOKED_MUTTON, 5, 12));
                        offers.add(sell(2, Items.BAKED_POTATO, 6, 12));
                        offers.add(buy(Items.BEEF, 8, 1));
                        offers.add(buy(ModItems.MARTIAN_MEAT.get(), 4, 2));
                    }
                    case 1 -> { // noodles, stews and broth
                        offers.add(sell(3, ModItems.XANDARIAN_NOODLES.get(), 1, 12));
                        offers.add(sell(4, ModItems.KREE_STEW.get(), 1, 8));
                        offers.add(sell(3, ModItems.GROOT_SPROUT_SALAD.get(), 1, 10));
                        // Needs both costs at once, 6 emeralds plus 4 bones, for one broth; 6 uses
                        // and 5 xp.
                        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 6),
                                Optional.of(new ItemCost(Items.BONE, 4)),
                                new ItemStack(ModItems.CELESTIAL_MARROW_BROTH.get()), 6, 5, 0.05f));
                        offers.add(buy(Items.WHEAT, 18, 1));
                        offers.add(buy(Items.CARROT, 20, 1));
                    }
                    case 2 -> { // sweets
                        offers.add(sell(1, Items.SWEET_BERRIES, 8, 16));
                        offers.add(sell(1, Items.GLOW_BERRIES, 6, 16));
                        offers.add(sell(2, Items.PUMPKIN_PIE, 3, 12));
                        offers.add(sell(2, Items.HONEY_BOTTLE, 3, 12));
                        offers.add(sell(2, Items.COOKIE, 8, 12));
                        offers.add(sell(4, Items.CAKE, 1, 4));
                    }
                    default -> { // bar drinks; alternating stalls start at a different drink
                        BarDrink[] drinks = BarDrink.values();
                        // Themes 3 and 7 land here: 3 / 4 = 0 starts at drink 0, and 7 / 4 = 1
                        // starts at drink 4.
                        int start = (stall.theme() / FOOD_THEMES % 2 == 0) ? 0 : 4;
                        for (int i = 0; i < 5; i++) {
                            // Wraps round the drink list, so a start of 4 with fewer than nine
                            // drinks loops back to the first ones.
                            BarDrink drink = drinks[(start + i) % drinks.length];
                            // Each drink costs one emerald more than its own price and can be
                            // bought 8 times.
                            offers.add(sell(drink.price() + 1, BarRegistry.drinkStack(drink), 8));
                        }
                    }
                }
            }
            // Job keepers end up with an empty offer list.
            case JOBS -> { /* jobs keep no wares */ }
        }
    }

    /**
     * look is the stall's own index, passed to the keeper as its appearance.
     */
    public record Stall(double x, double y, double z, float yaw, Role role, int theme, int look) {
        /**
         * The exact standing point, used for the spawn chunk check and the drift distance.
         */
        public Vec3 post() {
            return new Vec3(x, y, z);
        }
    }
}
