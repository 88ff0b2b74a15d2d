/*
 * Runs the elf wizard's menu-driven conversation and builds his trade list. open shows a random
 * greeting with the option list and records the player in MENU. choose handles the picked index
 * only if that record is still there: it opens trading, shows one of two talk lines and re-opens
 * the menu, or says goodbye. addTrades adds four ward books when the enchantment holder resolves,
 * then fixed goods, then two offers that pay the player emeralds.
 */
package com.melmelix.world.asgard.wizard;

import com.melmelix.magic.MagicProtection;
import com.melmelix.npc.Dialogue;
import com.melmelix.registry.ModItems;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.ItemLike;

/**
 * The wizard's stall. Conversation is menu-driven - each option swaps
 * the line the NPC speaks. His wares include enchanted books of the
 * magic ward, potions and other goods, and he buys back Dark Elven
 * blades and amethyst shards.
 */
public final class WizardShop {

    private WizardShop() {}

   private static final String DIALOGUE_PREFIX = "dialogue.melmelix.elf_wizard.";

    /**
     * Keyed by player UUID; a key being present means a menu is showing and one choice is
     * expected. The value is always TRUE, and choose is the only place that removes entries.
     */
    private static final Map<UUID, Boolean> MENU = new ConcurrentHashMap<>();

    /**
     * Prefixes the key, so "wares" becomes the key "dialogue.melmelix.elf_wizard.wares"; args fill
     * the translation's placeholders.
     */
    private static MutableComponent translate(String key, Object... args) {
        return Component.translatable(DIALOGUE_PREFIX + key, args);
    }

    /**
     * List order sets the indices choose switches on: 0 wares, 1 wards, 2 self, and 3 farewell,
     * which is handled by the default case.
     */
    private static List<Component> options() {
        return List.of(translate("wares"), translate("ask_wards"), translate("ask_self"),
                Component.translatable("dialogue.melmelix.farewell"));
    }

    public static void open(ServerPlayer player, ElfWizardEntity npc) {
        MENU.put(player.getUUID(), Boolean.TRUE);
        Dialogue.show(player, npc, translate("hello." + player.getRandom().nextInt(3)),
                options());
    }

    public static void choose(ServerPlayer player, ElfWizardEntity npc, int option) {
        // remove returns null when no menu is open, so a repeated or stale choice does nothing;
        // removing first also closes the menu unless a case re-adds it.
        if (MENU.remove(player.getUUID()) == null) {
            return;
        }
        switch (option) {
            case 0: {
                npc.openTrades(player);
                break;
            }
            case 1: {
                // Re-adds the player because the options are shown again and a further choice must
                // be accepted.
                MENU.put(player.getUUID(), Boolean.TRUE);
                // The three shares pass to the translation as "5%", "20%" and "50%".
                Dialogue.show(player, npc, translate("wards",
                        pct(0.05F),
                        pct(0.2F),
                        pct(0.5F)), options());
                break;
            }
            case 2: {
                MENU.put(player.getUUID(), Boolean.TRUE);
                Dialogue.show(player, npc,
                        translate("self." + player.getRandom().nextInt(2)), options());
                break;
            }
            // Covers index 3 and every other value, negatives included; nothing is re-added, so
            // the menu stays closed.
            default: {
                Dialogue.say(player, npc, translate("bye"), 50);
                break;
            }
        }
    }

    /**
     * Scales and rounds to the nearest whole percent, e.g. 0.05F times 100 rounds to 5, giving
     * "5%".
     */
    private static String pct(float share) {
        return Math.round(share * 100) + "%";
    }

    /**
     * A null second cost becomes Optional.empty, giving a single-item price; uses is the offer's
     * maximum uses, xp its experience, and every offer gets price multiplier 0.05.
     */
    private static MerchantOffer sell(ItemCost cost, ItemCost also, ItemStack what, int uses,
            int xp) {
        return new MerchantOffer(cost, Optional.ofNullable(also), what, uses, xp, 0.05f);
    }

    private static ItemCost cost(ItemLike item, int count) {
        return new ItemCost(item, count);
    }

    private static ItemStack book(Holder<Enchantment> ward, int level) {
        return EnchantedBookItem.createForEnchantment(new EnchantmentInstance(ward, level));
    }

    public static void addTrades(ElfWizardEntity npc, MerchantOffers offers) {
        // A null holder skips all four book offers; the rest are always added.
        Holder<Enchantment> ward = MagicProtection.holder(npc.level());
        if (ward != null) {
            // Ward levels 1 to 4 cost more and allow fewer uses as the level rises, from 10
            // emeralds with 6 uses up to 48 emeralds with 1 use.
            offers.add(sell(cost(Items.EMERALD, 10), cost(Items.BOOK, 1), book(ward, 1), 6, 5));
            offers.add(sell(cost(Items.EMERALD, 20), cost(Items.BOOK, 1), book(ward, 2), 4, 10));
            offers.add(sell(cost(Items.EMERALD, 32), cost(Items.GOLD_INGOT, 4), book(ward, 3), 3,
                    15));
            offers.add(sell(cost(Items.EMERALD, 48), cost(ModItems.URU_INGOT.get(), 1),
                    book(ward, 4), 1, 30));
        }
        offers.add(sell(cost(Items.EMERALD, 8), null,
                new ItemStack(Items.EXPERIENCE_BOTTLE, 6), 8, 3));
        offers.add(sell(cost(Items.EMERALD, 3), null, new ItemStack(Items.LAPIS_LAZULI, 16), 12,
                2));
        offers.add(sell(cost(Items.EMERALD, 6), null, PotionContents.createItemStack(
                Items.POTION, Potions.LONG_FIRE_RESISTANCE), 6, 3));
        offers.add(sell(cost(Items.EMERALD, 5), null, PotionContents.createItemStack(
                Items.SPLASH_POTION, Potions.STRONG_HEALING), 6, 3));
        offers.add(sell(cost(Items.EMERALD, 40), cost(Items.GOLD_INGOT, 4),
                new ItemStack(Items.TOTEM_OF_UNDYING), 1, 20));
        // Here the player hands in a Dark Elf blade for 3 emeralds, and below 12 amethyst shards
        // for 1 emerald.
        offers.add(sell(cost(ModItems.DARK_ELF_BLADE.get(), 1), null,
                new ItemStack(Items.EMERALD, 3), 8, 2));
        offers.add(sell(cost(Items.AMETHYST_SHARD, 12), null, new ItemStack(Items.EMERALD), 12, 1));
    }
}
