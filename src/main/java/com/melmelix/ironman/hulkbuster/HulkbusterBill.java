/*
 * Holds the item bills for the Hulkbuster gantry, the full suit and four separate suit pieces, and
 * decides whether a player may research and print them. The checks chain upward: `free` and
 * `legacy` feed `questDone` and `markBuilt`, which combine with stored research tiers into
 * `printable`, `unlocked`, the packed `flags` word and the XP-charging `research`. Payment is
 * tracked in an `int[] paid` array that is index-parallel to one bill. `owed` and `complete` read
 * it, `pay` moves items from a held stack into it, and `refund` turns it back into item stacks.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.ironman.design.PlayerResearch;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.computer.LabComputerRegistry;
import com.melmelix.ironman.lab.computer.LabDesktop;
import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The Hulkbuster bill of materials: the gantry, the full suit and the per-piece bills, plus
 * the research gates and payment accounting.
 */
public final class HulkbusterBill {
    private HulkbusterBill() {}

    /**
     * One bill entry: an item and how many of it are required.
     */
    public record Line(Item item, int count) {}

    /**
     * The `.get()` calls here and in the other bills run once, when the class is first
     * initialized, not on each use.
     */
    public static final List<Line> GANTRY = List.of(
            new Line(Items.IRON_BLOCK, 64),
            new Line(LabComputerRegistry.TITANIUM_INGOT.get(), 64),
            new Line(Workshop.COPPER_WIRING.get(), 48),
            new Line(LabComputerRegistry.ELECTRONIC_CHIP.get(), 32),
            new Line(Items.PISTON, 16),
            new Line(Items.CHAIN, 24),
            new Line(Items.REDSTONE_BLOCK, 8),
            new Line(Items.GLOWSTONE, 8));

    /**
     * Each count equals the sum of the four `PIECES` bills. For example, titanium blocks are
     * 8+16+12+12=48 and chips are 24+40+36+28=128. The fourth piece has no arc reactor line, so
     * its bill has nine lines, and a `paid` array must be sized for the exact bill it tracks.
     */
    public static final List<Line> SUIT = List.of(
            new Line(LabComputerRegistry.TITANIUM_BLOCK_ITEM.get(), 48),
            new Line(LabComputerRegistry.VIBRANIUM_BLOCK_ITEM.get(), 16),
            new Line(ModItems.URU_INGOT.get(), 24),
            new Line(Items.NETHERITE_INGOT, 16),
            new Line(Workshop.ARC_REACTOR.get(), 4),
            new Line(Items.GOLD_BLOCK, 16),
            new Line(LabComputerRegistry.ELECTRONIC_CHIP.get(), 128),
            new Line(Workshop.COPPER_WIRING.get(), 128),
            new Line(Items.REDSTONE_BLOCK, 32),
            new Line(Items.PISTON, 32));

    /** Each Mark 44 piece is priced individually. */
    public static final List<List<Line>> PIECES = List.of(
            List.of(
                    new Line(LabComputerRegistry.TITANIUM_BLOCK_ITEM.get(), 8),
                    new Line(LabComputerRegistry.VIBRANIUM_BLOCK_ITEM.get(), 2),
                    new Line(ModItems.URU_INGOT.get(), 4),
                    new Line(Items.NETHERITE_INGOT, 2),
                    new Line(Workshop.ARC_REACTOR.get(), 1),
                    new Line(Items.GOLD_BLOCK, 2),
                    new Line(LabComputerRegistry.ELECTRONIC_CHIP.get(), 24),
                    new Line(Workshop.COPPER_WIRING.get(), 24),
                    new Line(Items.REDSTONE_BLOCK, 4),
                    new Line(Items.PISTON, 2)),
            List.of(
                    new Line(LabComputerRegistry.TITANIUM_BLOCK_ITEM.get(), 16),
                    new Line(LabComputerRegistry.VIBRANIUM_BLOCK_ITEM.get(), 6),
                    new Line(ModItems.URU_INGOT.get(), 8),
                    new Line(Items.NETHERITE_INGOT, 6),
                    new Line(Workshop.ARC_REACTOR.get(), 2),
                    new Line(Items.GOLD_BLOCK, 6),
                    new Line(LabComputerRegistry.ELECTRONIC_CHIP.get(), 40),
                    new Line(Workshop.COPPER_WIRING.get(), 40),
                    new Line(Items.REDSTONE_BLOCK, 10),
                    new Line(Items.PISTON, 8)),
            List.of(
                    new Line(LabComputerRegistry.TITANIUM_BLOCK_ITEM.get(), 12),
                    new Line(LabComputerRegistry.VIBRANIUM_BLOCK_ITEM.get(), 4),
                    new Line(ModItems.URU_INGOT.get(), 6),
                    new Line(Items.NETHERITE_INGOT, 4),
                    new Line(Workshop.ARC_REACTOR.get(), 1),
                    new Line(Items.GOLD_BLOCK, 4),
                    new Line(LabComputerRegistry.ELECTRONIC_CHIP.get(), 36),
                    new Line(Workshop.COPPER_WIRING.get(), 36),
                    new Line(Items.REDSTONE_BLOCK, 10),
                    new Line(Items.PISTON, 12)),
            List.of(
                    new Line(LabComputerRegistry.TITANIUM_BLOCK_ITEM.get(), 12),
                    new Line(LabComputerRegistry.VIBRANIUM_BLOCK_ITEM.get(), 4),
                    new Line(ModItems.URU_INGOT.get(), 6),
                    new Line(Items.NETHERITE_INGOT, 4),
                    new Line(Items.GOLD_BLOCK, 4),
                    new Line(LabComputerRegistry.ELECTRONIC_CHIP.get(), 28),
                    new Line(Workshop.COPPER_WIRING.get(), 28),
                    new Line(Items.REDSTONE_BLOCK, 8),
                    new Line(Items.PISTON, 10)));

    /** the bill for one piece; the index is clamped to the known pieces. */
    public static List<Line> piece(int piece) { return PIECES.get(Math.max(0, Math.min(PIECES.size() - 1, piece))); }

    public static final String RESEARCH_GANTRY = "hulkbuster_gantry";
    public static final String RESEARCH_SUIT = "hulkbuster_mark44";
    /** research key marking a pre-built Mark 44. */
    public static final String LEGACY = "hulkbuster_legacy";
    /**
     * Gantry research cost in XP levels; `suitLevels` subtracts it from the suit cost.
     */
    public static final int GANTRY_LEVELS = 45;
    public static final int SUIT_LEVELS = 60;
    /** the Mark that must be built before the Hulkbuster research opens. */
    public static final int PREREQUISITE_MARK = 7;
    /**
     * Single bits for the low five positions of `flags()`. `F_SHOWN` is set together with
     * `F_QUEST` and never on its own.
     */
    public static final int F_QUEST = 1, F_MARK = 2, F_GANTRY = 4, F_SUIT = 8,
            F_SHOWN = 16;
    // supply state packed from bit 8, forging state (+1) from bit 12.
    public static final int F_SUPPLY_SHIFT = 8, F_FORGING_SHIFT = 12;

    /** creative and story-off are free. */
    private static boolean free(ServerPlayer player) {
        // In either case `questDone` and `markBuilt` pass without checking quest progress or built
        // Marks.
        return player.isCreative() || StoryMode.off(player.server);
    }

    /** a pre-built Mark 44 counts as quest done and prerequisite Mark built. */
    public static boolean legacy(ServerPlayer player) {
        return SuitResearch.of(player).tier(LEGACY) > 0;
    }

    public static boolean questDone(ServerPlayer player) {
        // Only this check guards against a null player or server; the other gates dereference the
        // player directly.
        if (player == null || player.server == null) return false;
        return free(player) || legacy(player)
                || QuestProgress.complete(player, "the_suns_going_down");
    }

    /**
     * Reads whether `PREREQUISITE_MARK` (Mark 7) has been built, unless the player is free or
     * holds the legacy key.
     */
    public static boolean markBuilt(ServerPlayer player) {
        return free(player) || legacy(player)
                || SuitResearch.of(player).built(PREREQUISITE_MARK);
    }

    /**
     * Chooses the research key from `suit` and treats any tier above 0 as researched.
     */
    public static boolean researched(ServerPlayer player, boolean suit) {
        return SuitResearch.of(player).tier(suit ? RESEARCH_SUIT : RESEARCH_GANTRY) > 0;
    }

    public static boolean printable(ServerPlayer player, boolean suit) {
        // Needs only the quest and the research; the prerequisite Mark is enforced earlier, by
        // `research`.
        return questDone(player) && researched(player, suit);
    }

    public static boolean unlocked(ServerPlayer player) {
        return printable(player, false) || printable(player, true);
    }

    /** bits: [0] quest [1] prereq mark [2] gantry [3] suit [4] shown, then supply and forging. */
    public static int flags(ServerPlayer player) {
        // Example: quest done, Mark built, suit researched, gantry not gives 1|16|2|8 = 27 in the
        // low bits, before supply and forging are added.
        int bits = 0;
        if (questDone(player)) bits |= F_QUEST | F_SHOWN;
        if (markBuilt(player)) bits |= F_MARK;
        if (researched(player, false)) bits |= F_GANTRY;
        if (researched(player, true)) bits |= F_SUIT;
        // Supply is ORed in from bit 8, so it must stay below 16 to keep clear of the forging
        // field at bit 12.
        bits |= Mark44Pieces.supply(player) << F_SUPPLY_SHIFT;
        // The +1 makes a forging value of -1 pack as 0; shifted unchanged, -1 would set every bit
        // from 12 upward.
        bits |= (Mark44Pieces.forging(player) + 1) << F_FORGING_SHIFT;
        return bits;
    }

    /** the suit's level cost; an already researched gantry is credited against it. */
    public static int suitLevels(boolean gantryResearched) {
        // With the gantry researched the suit costs 60-45 = 15 levels, otherwise 60. `max(0, …)`
        // keeps the cost from going negative.
        return gantryResearched ? Math.max(0, SUIT_LEVELS - GANTRY_LEVELS) : SUIT_LEVELS;
    }


    /** research a line; returns null on success or the refusal reason. Creative pays no levels. */
    public static String research(ServerPlayer player, boolean suit) {
        // Checks run in a fixed order: quest, then already researched (success at no cost, even
        // without the Mark), then the Mark, then the retired gantry. Callers receive the first
        // failing reason: "quest", "mark", "retired" or "xp".
        if (!questDone(player)) return "quest";
        if (researched(player, suit)) return null;
        if (!markBuilt(player)) return "mark";
        // the gantry research is retired.
        if (!suit) return "retired";
        // `suit` is always true at this point, so this asks only whether the gantry was researched
        // earlier, for the credit.
        int levels = suitLevels(researched(player, false));
        if (!player.isCreative()) {
            // The level check comes before any deduction, so a refusal leaves the player's levels
            // untouched.
            if (player.experienceLevel < levels) return "xp";
            player.giveExperienceLevels(-levels);
        }
        // `withTier` produces the updated research, and `SuitResearch.set` stores it under the
        // player's UUID through the server. The key resolves to `RESEARCH_SUIT` here.
        PlayerResearch r = SuitResearch.of(player);
        SuitResearch.set(player.server, player.getUUID(),
                r.withTier(suit ? RESEARCH_SUIT : RESEARCH_GANTRY, 1));
        return null;
    }

    // --- owed-line accounting -------------------------------------------------------
    // paid[i] runs in lockstep with the bill's lines.

    /** the lines still owed (quantities net of {@code paid[i]}). */
    public static List<Line> owed(List<Line> bill, int[] paid) {
        List<Line> out = new ArrayList<>();
        for (int i = 0; i < bill.size(); i++) {
            // A null or short `paid` counts as 0 paid for the missing lines. Example: 64 iron
            // blocks with 60 paid leaves 4 owed.
            int due = bill.get(i).count() - (paid != null && i < paid.length ? paid[i] : 0);
            // Lines that are fully paid or overpaid are left out, so an empty result means nothing
            // is owed.
            if (due > 0) out.add(new Line(bill.get(i).item(), due));
        }
        return out;
    }

    public static boolean complete(List<Line> bill, int[] paid) { return owed(bill, paid).isEmpty(); }

    /** hand items toward the bill — eats what fits, leaves the rest (including overage) in hand.
     *  Returns how many were taken. */
    public static int pay(List<Line> bill, int[] paid, Player player, ItemStack held) {
        // Unlike `owed`, `pay` indexes `paid` directly, so `paid` must be non-null and at least as
        // long as the bill.
        if (held.isEmpty()) return 0;
        for (int i = 0; i < bill.size(); i++) {
            Line line = bill.get(i);
            // Only the first line whose item matches is used. Each shown bill lists every item
            // once, so that is the only candidate, and a fully paid match returns 0.
            if (!held.is(line.item())) continue;
            int owed = line.count() - paid[i];
            if (owed <= 0) return 0;
            // Instabuild marks the line fully paid without shrinking the held stack, and returns
            // the quantity that was still owed.
            if (player.getAbilities().instabuild) { // creative: the bill eats itself
                paid[i] = line.count();
                return owed;
            }
            // Example: 10 owed while holding 64 takes 10, leaves 54 in hand and returns 10.
            // Holding 6 takes all 6.
            int eat = Math.min(owed, held.getCount());
            held.shrink(eat);
            paid[i] += eat;
            return eat;
        }
        return 0;
    }

    /** hand the paid-so-far back as stacks. */
    public static List<ItemStack> refund(List<Line> bill, int[] paid) {
        List<ItemStack> out = new ArrayList<>();
        // A null or short `paid` stops the loop rather than failing. The `paid` array itself is
        // left unchanged.
        for (int i = 0; i < bill.size() && paid != null && i < paid.length; i++) {
            int left = paid[i];
            Item item = bill.get(i).item();
            while (left > 0) {
                // Stacks are split at the item's default max size. Example: 130 paid of an item
                // that stacks to 64 becomes stacks of 64, 64 and 2.
                int n = Math.min(left, item.getDefaultMaxStackSize());
                out.add(new ItemStack(item, n));
                left -= n;
            }
        }
        return out;
    }

    /** how many of the item the inventory holds. */
    public static int have(Inventory inv, Item item) { return LabDesktop.have(inv, item); }
}
