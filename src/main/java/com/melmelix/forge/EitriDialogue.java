package com.melmelix.forge;

import com.melmelix.forge.recipes.ForgeRecipe;
import com.melmelix.forge.recipes.ForgeRecipes;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;
import com.melmelix.quest.GauntletKnowledge;
import com.melmelix.quest.NpcBook;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModItems;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Eitri's dialogue and forge menu: lists the Nidavellir recipes the
 * player may see, checks worthiness and materials, takes the payment
 * and starts the nearby {@link ForgeEntity} through
 * {@link ForgeEntity#begin}.
 */
public class EitriDialogue implements NpcRole.Handler, ForgeMenu.SmithRole {
    /** The Uru Block bill for the Storm-Breaker. */
    public static final int STORMBREAKER_COST = 3;
    /** Star-infused sticks asked for the Storm-Breaker. */
    public static final int STORMBREAKER_STICKS = 2;

    /** The Uru Block bill for the Infinity Gauntlet. */
    public static final int GAUNTLET_COST = 40;

    /** The recipe ids this dwarf has dedicated lines for. */
    private static final String STORMBREAKER = "stormbreaker";
    /**
     * Ids compared against ForgeRecipe.id() to pick the Storm-Breaker and Gauntlet lines and to
     * hide the Gauntlet; other Nidavellir recipes get the generic lines.
     */
    private static final String GAUNTLET = "gauntlet";

    /** The extra materials for the Storm-Breaker: star-infused sticks
        and an Uru axe. */
    public static List<ItemStack> stormbreakerExtras() {
        return List.of(
                new ItemStack(ModItems.STAR_INFUSED_STICK.get(), STORMBREAKER_STICKS),
                new ItemStack(ModItems.URU_AXE.get()));
    }

    /** The extra materials for the Infinity Gauntlet. */
    public static List<ItemStack> gauntletExtras() {
        return List.of(
                new ItemStack(Items.NETHERITE_BLOCK, 10),
                new ItemStack(Items.GOLD_BLOCK, 40),
                new ItemStack(Items.BEACON, 2),
                new ItemStack(Items.END_CRYSTAL, 8),
                new ItemStack(Items.NETHER_STAR, 8),
                new ItemStack(ModItems.INFINITY_SMITHING_TEMPLATE.get()));
    }

    /** Whether the gauntlet has been revealed to this player. Reaching
        the gauntlet worthiness gate marks it; once marked it stays. */
    public static boolean gauntletRevealed(ServerPlayer player) {
        // The attachment is only ever set to true here, so dropping below the gate later does not
        // hide the gauntlet again.
        int bar = Worthiness.get(player);
        if (bar >= Gate.GAUNTLET.get(player.server))
            player.setData(ModAttachments.GAUNTLET_REVEALED.get(), true);
        return player.getData(ModAttachments.GAUNTLET_REVEALED.get());
    }

    @Override
    public void open(ServerPlayer player, NpcEntity npc) {
        NpcBook.met(player, NpcBook.Npc.EITRI);
        ForgeEntity forge = forge(npc);
        // Busy is checked before uncollected, so a running forge always answers with the busy line
        // first.
        if (forge != null && forge.isBusy()) {
            Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.eitri.busy"), 80);
            return;
        }
        if (forge != null && forge.hasUncollected()) {
            Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.eitri.collect"), 80);
            return;
        }

        Dialogue.show(player, npc,
                Component.translatable("dialogue.melmelix.eitri.greet"),
                List.of(Component.translatable("dialogue.melmelix.ask_forge"),
                        Component.translatable("dialogue.melmelix.farewell")));
    }

    @Override
    public void choose(ServerPlayer player, NpcEntity npc, int option) {
        // Option 0 asks about the forge; anything else just ends the talk.
        if (option == 0) openMenu(player, npc);
    }

    private static void openMenu(ServerPlayer player, NpcEntity npc) {
        List<ForgeMenu.Offer> offers = new ArrayList<>();
        for (ForgeRecipe r : offered(player)) {
            ItemStack product = ForgeRecipes.result(r);
            List<ItemStack> cost = ForgeRecipes.cost(r);
            // Recipes whose result or cost cannot be built are left out of the menu instead of
            // showing a broken offer.
            if (product.isEmpty() || cost == null) continue;
            offers.add(new ForgeMenu.Offer(r.id(), product.getHoverName(),
                    product, cost,
                    ForgeRecipes.worthiness(player.server, r),
                    ForgeRecipes.worthy(player, r),
                    ForgeRecipes.maxCrafts(r)));
        }
        // An empty offer list still opens the menu.
        ForgeMenu.open(player, npc, npc.speakerName(), offers);
    }

    /** The recipes this dwarf shows right now: the resolvable ones of
        his forge. When quest locks are on, the Gauntlet is hidden from
        players who are neither in creative nor know of the Mind Stone. */
    private static List<ForgeRecipe> offered(ServerPlayer player) {
        List<ForgeRecipe> out = new ArrayList<>();
        for (ForgeRecipe r : ForgeRecipes.of(player.server,
                ForgeRecipe.Forge.NIDAVELLIR)) {
            if (!r.resolvable()) continue;
            // The gauntlet stays visible to creative players, to players with the gauntlet
            // knowledge, and to everyone when quest locks are off.
            if (GAUNTLET.equals(r.id())
                    && !player.getAbilities().instabuild
                    && !hasMindStone(player)
                    && ForgeRecipes.questLocks(player.server)) continue;
            out.add(r);
        }
        return out;
    }

    /** Whether the player currently has the gauntlet knowledge. */
    public static boolean hasMindStone(ServerPlayer player) {
        return GauntletKnowledge.knowsNow(player);
    }

    @Override
    public void forgeRequest(ServerPlayer player, NpcEntity npc, String id) {
        forgeRequest(player, npc, id, 1);
    }

    @Override
    public void forgeRequest(ServerPlayer player, NpcEntity npc, String id, int crafts) {
        ForgeRecipe recipe = null;
        // The id is looked up among the recipes offered right now, not all recipes, so a request
        // for a hidden gauntlet finds nothing and is dropped.
        for (ForgeRecipe r : offered(player))
            if (r.id().equals(id)) { recipe = r; break; }
        if (recipe == null || crafts < 1 || crafts > ForgeRecipes.maxCrafts(recipe)) return;   // unknown recipe or bad count
        ItemStack product = ForgeRecipes.result(recipe);
        List<ItemStack> price = ForgeRecipes.cost(recipe);
        // The same resolvability filter as the menu, repeated because the request arrives
        // separately from the menu that listed it.
        if (product.isEmpty() || price == null) return;

        // Forge state is checked again here because it may have changed while the menu was open.
        ForgeEntity forge = forge(npc);
        if (forge == null) {
            Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.eitri.no_forge"), 80);
            return;
        }
        if (forge.isBusy()) {
            Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.eitri.busy"), 80);
            return;
        }
        if (forge.hasUncollected()) {
            Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.eitri.collect"), 80);
            return;
        }

        // Unworthy players are turned away with a recipe-specific line.
        if (!ForgeRecipes.worthy(player, recipe)) {
            int need = ForgeRecipes.worthiness(player.server, recipe);
            Dialogue.say(player, npc, Component.translatable(
                            STORMBREAKER.equals(id)
                                    ? "dialogue.melmelix.eitri.unworthy"
                                    : GAUNTLET.equals(id)
                                    ? "dialogue.melmelix.eitri.unworthy_gauntlet"
                                    : "dialogue.melmelix.eitri.unworthy_custom",
                            need), 100);
            // The extra grey hint goes out only while the player's worthiness is still locked as a
            // whole.
            if (!Worthiness.unlocked(player))
                player.sendSystemMessage(Worthiness
                        .lockedHint(player).copy().withStyle(ChatFormatting.GRAY));
            return;
        }

        // Check the whole bill, multiplied by the craft count, before
        // taking anything. Creative players pay nothing.
        boolean creative = player.getAbilities().instabuild;
        Inventory inv = player.getInventory();
        if (!creative) {
            for (ItemStack need : price) {
                // Widened to long so a large count times the craft count cannot overflow during
                // the check.
                long want = (long) need.getCount() * crafts;
                // Each line of the bill is counted on its own; two bill lines matching the same
                // items would each see the full stock.
                if (ForgeMenu.count(inv, need) < want) {
                    notEnough(player, npc, id, need, want);
                    return;
                }
            }
        }

        // Uru Blocks are consumed and counted for the forge; every other
        // material taken is handed to the forge as paid stacks.
        Item uru = ModItems.URU_BLOCK.get();
        int uruBlocks = 0;
        List<ItemStack> paid = new ArrayList<>();
        if (!creative) {
            for (ItemStack need : price) {
                // Here the product is int; it stays in range because crafts is capped at maxCrafts
                // and the check above passed.
                int want = need.getCount() * crafts;
                // Uru Blocks are destroyed rather than handed over; the forge only learns their
                // number through uruBlocks.
                if (need.is(uru)) take(inv, need, want);
                else paid.addAll(take(inv, need, want));

                if (need.is(uru)) uruBlocks += want;
            }
        }
        // The output is one stack: e.g. a product of 4 with 32 crafts asks 128 but is cut to the
        // max stack size, usually 64, and is never below 1.
        ItemStack out = product.copyWithCount(
                Math.max(1, Math.min(product.getMaxStackSize(), product.getCount() * crafts)));
        // Creative players start the forge with zero Uru Blocks and no paid stacks.
        forge.begin(out, uruBlocks, paid);
        Dialogue.say(player, npc, Component.translatable("dialogue.melmelix.eitri.stand"), 120);
    }

    /** Tells the player which material is short, and how many are needed. */
    private static void notEnough(ServerPlayer player, NpcEntity npc, String id, ItemStack need, long want) {
        String key;
        // Any material that is neither Uru, sticks, nor the Storm-Breaker axe falls to the
        // gauntlet line, including materials of custom recipes.
        if (need.is(ModItems.URU_BLOCK.get())) key = "not_enough";
        else if (need.is(ModItems.STAR_INFUSED_STICK.get())) key = "not_enough_sticks";
        else if (need.is(ModItems.URU_AXE.get()) && STORMBREAKER.equals(id))
            key = "not_enough_axe";
        else key = "not_enough_gauntlet";
        // The amount shown is the whole multiplied want, not what is missing.
        Dialogue.say(player, npc,
                Component.translatable("dialogue.melmelix.eitri." + key,
                        want, need.getHoverName()), 100);
    }

    /** Remove up to {@code count} items matching {@code cost} (by
        {@link ForgeMenu#matches}) from the inventory and return the
        taken stacks. */
    private static List<ItemStack> take(Inventory inv, ItemStack cost, int count) {
        List<ItemStack> taken = new ArrayList<>();
        // Stops as soon as count reaches zero; if too few match, it takes what it finds and
        // returns less than asked.
        for (int i = 0; i < inv.getContainerSize() && count > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (ForgeMenu.matches(cost, s)) {
                int n = Math.min(count, s.getCount());
                taken.add(s.copyWithCount(n));
                // Shrinks the slot stack in place; the returned copies are what the forge
                // receives.
                s.shrink(n);
                count -= n;
            }
        }
        inv.setChanged();
        return taken;
    }

    /** The first forge entity within 32 blocks of the dwarf, or null. */
    private static ForgeEntity forge(NpcEntity npc) {
        List<ForgeEntity> forges = npc.level().getEntitiesOfClass(ForgeEntity.class,
                npc.getBoundingBox().inflate(32));
        // With several forges in range the first one found is used.
        return forges.isEmpty() ? null : forges.get(0);
    }
}
