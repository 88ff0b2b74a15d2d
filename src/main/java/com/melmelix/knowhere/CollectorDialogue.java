/*
 * Runs the Collector NPC's conversation. open picks the barter menu when a collector machine near
 * the NPC is LOADED, or the talk menu otherwise. choose sends each option by the menu name that
 * open or a helper stored for the player in MENU. Talk choices lead to the story tale, to
 * nextTale's stone-by-stone hints, or to the free-roam stone menu, whose offered order is kept in
 * OFF_MENU. Barter choices charge emeralds or uru through pay and start the machine. Both maps are
 * static and keyed by player UUID, so they are shared by every Collector NPC, and a menu must be
 * recorded before choose reads it.
 */
package com.melmelix.knowhere;

import com.melmelix.asgard.trial.TrialOfTheRelic;
import com.melmelix.npc.Dialogue;
import com.melmelix.npc.NpcEntity;
import com.melmelix.npc.NpcRole;
import com.melmelix.quest.FreeRoam;
import com.melmelix.quest.Milestones;
import com.melmelix.quest.NpcBook;
import com.melmelix.quest.QuestLog;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoneQuests;
import com.melmelix.quest.StoryMode;
import com.melmelix.quest.StoryProgress;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModItems;
import com.melmelix.stones.StoneClaims;
import com.melmelix.stones.StoneRules;
import com.melmelix.world.structure.SanctumSite;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * The Collector's two roles. With his machine nearby and loaded he barters
 * (price → pay emeralds/uru → the machine starts); otherwise he talks.
 */
public class CollectorDialogue implements NpcRole.Handler {

    /**
     * Emerald price for barter option 0; pay counts each emerald block as nine.
     */
    public static final int EMERALDS = 2000;
    /**
     * Uru ingot price for barter option 1; uru blocks count as nine ingots each.
     */
    public static final int URU = 64;

    /** What each player's open dialogue means, keyed by player. */
    private static final Map<UUID, String> MENU = new HashMap<>();

    /**
     * The meeting records run before any branch, so they are made even when the machine is busy.
     */
    @Override
    public void open(ServerPlayer player, NpcEntity npc) {
        StoneQuests.meetCollector(player);
        NpcBook.met(player, NpcBook.Npc.COLLECTOR);
        QuestLog.collectorTalked(player);
        CollectorMachineEntity machine = machine(npc);
        if (machine != null && machine.state() != CollectorMachineEntity.State.EMPTY) {
            // A machine that is neither EMPTY nor LOADED gets only a spoken line and no menu
            // entry.
            if (machine.state() != CollectorMachineEntity.State.LOADED) {
                Dialogue.say(player, npc,
                        Component.translatable("dialogue.melmelix.collector.busy"), 80);
                return;
            }
            // Option indices here are 0 for emeralds, 1 for uru and 2 for farewell; choose acts
            // only on 0 and 1.
            MENU.put(player.getUUID(), "price");
            Dialogue.show(player, npc,
                    Component.translatable("dialogue.melmelix.collector.price"),
                    List.of(
                            Component.translatable(
                                    "dialogue.melmelix.collector.pay_emeralds", EMERALDS),
                            Component.translatable(
                                    "dialogue.melmelix.collector.pay_uru", URU),
                            Component.translatable("dialogue.melmelix.farewell")));
            return;
        }
        List<String> keys = talkOptions(player);
        if (keys.isEmpty()) {
            MENU.remove(player.getUUID());
            Dialogue.say(player, npc,
                    Component.translatable("dialogue.melmelix.collector.greet"), 160);
            return;
        }
        // choose rebuilds this same list from talkOptions to map an index back to a key, so the
        // farewell must stay last and the key order must match.
        List<Component> options = new ArrayList<>();
        for (String key : keys) {
            options.add(Component.translatable("dialogue.melmelix.collector." + key));
        }
        options.add(Component.translatable("dialogue.melmelix.farewell"));
        MENU.put(player.getUUID(), "talk");
        Dialogue.show(player, npc,
                Component.translatable("dialogue.melmelix.collector.greet"), options);
    }

    /** The talk menu's option keys for this player, in display order. */
    private static List<String> talkOptions(ServerPlayer player) {
        // Example: story mode on, tale already told and the orb told gives ask_more,
        // ask_tale_again, ask_arcade. Story mode off, no tale and no tesseract gives
        // off.ask_stones, ask_arcade.
        List<String> keys = new ArrayList<>();
        // Set to true by choose and offTale once the player has heard the opening tale.
        boolean told = player.getData(ModAttachments.COLLECTOR_TALE.get());
        if (told) {
            if (StoryMode.on(player.server))
                keys.add(StoneQuests.told(player, Milestones.Artifact.ORB)
                        ? "ask_more" : "ask_find");
            if (StoryMode.on(player.server) || hasTesseract(player))
                keys.add("ask_tale_again");
        } else if (hasTesseract(player)) {
            keys.add("ask_artifact");
        }
        if (StoryMode.off(player.server)) keys.add("off.ask_stones");
        keys.add("ask_arcade");
        return keys;
    }

    /** Tells the next untold stone, if the story, quest and worth gates
     *  allow it; otherwise says what is still missing. */
    private static void nextTale(ServerPlayer player, NpcEntity npc) {
        // Picks the first artifact, in enum order, that has not been told yet, skipping TESSERACT
        // and MIND.
        Milestones.Artifact next = null;
        for (Milestones.Artifact a : Milestones.Artifact.values()) {
            if (a == Milestones.Artifact.TESSERACT || a == Milestones.Artifact.MIND) continue;
            if (StoneQuests.told(player, a)) continue;
            next = a;
            break;
        }
        // Every candidate stone has already been told.
        if (next == null) { answer(player, npc, "more_none"); return; }
        if (!QuestProgress.stoneRoadsOpen(player)) {
            answer(player, npc, "more_ultron");
            return;
        }
        // A stone that can no longer be had is marked told and skipped. The recursion moves on to
        // the next one, and since each pass tells one more stone, it ends.
        if (gone(player, next)) {
            StoneQuests.tell(player, next);
            nextTale(player, npc);
            return;
        }
        // SOUL needs EYE finished; every other stone needs its previous one, except ORB, which has
        // no prerequisite.
        Milestones.Artifact before =
                next == Milestones.Artifact.SOUL ? Milestones.Artifact.EYE : next.previous();
        if (next != Milestones.Artifact.ORB
                && !StoryProgress.done(player, before)) {
            answer(player, npc, "more_obtain_first");
            return;
        }
        if (!QuestProgress.unlocked(player, QuestProgress.questOf(next))) {
            answer(player, npc, "more_not_yet");
            return;
        }
        // ORB needs the larger of its own worth and the ORB gate, so raising either gate raises
        // the bar.
        int needed = next == Milestones.Artifact.ORB
                ? Math.max(next.worth(player.server),
                        com.melmelix.worthy.Gate.ORB.get(player.server))
                : next.worth(player.server);
        // Players with the worthiness bypass skip the power check.
        if (!com.melmelix.worthy.Worthiness.bypass(player)
                && com.melmelix.worthy.Worthiness.stoneWorth(player) < needed) {
            answer(player, npc, "more_power");
            return;
        }
        // The stone is marked told before its line is shown, so the next ask_more moves on to the
        // following stone.
        StoneQuests.tell(player, next);
        String s;
        // Maps the artifact to its dialogue key suffix; any value not listed falls to soul.
        switch (next) {
            case ORB: s = "orb"; break;
            case AETHER: s = "aether"; break;
            case EYE: s = "eye"; break;
            case MIND: s = "mind"; break;
            default: s = "soul"; break;
        }
        answer(player, npc, s);
    }

    @Override
    public void choose(ServerPlayer player, NpcEntity npc, int option) {
        // A player with no stored menu is treated as being in the price menu.
        String menu = MENU.getOrDefault(player.getUUID(), "price");
        if (menu.equals("answer")) {
            // The only option is "back".
            MENU.remove(player.getUUID());
            // Option 0 is back; it reopens, which rebuilds the menu from the current state.
            if (option == 0) open(player, npc);
            return;
        }
        if (menu.equals("stones")) {
            MENU.remove(player.getUUID());
            // Uses the list captured when the menu was shown, so indices match what the player
            // saw. The full OFF_STONES list is the fallback.
            List<Milestones.Artifact> offered =
                    OFF_MENU.getOrDefault(player.getUUID(), List.of(OFF_STONES));
            if (option >= 0 && option < offered.size())
                offTale(player, npc, offered.get(option));
            else if (option == offered.size())
                open(player, npc);
            return;
        }
        if (menu.equals("tale")) {
            MENU.remove(player.getUUID());
            // Option 0 continues the tale; any other option just closes it.
            if (option == 0) answer(player, npc, "tale_2");
            return;
        }
        if (menu.equals("talk")) {
            MENU.remove(player.getUUID());
            List<String> keys = talkOptions(player);
            // The keys are recomputed here, so an index beyond them is ignored.
            if (option < 0 || option >= keys.size()) return;
            switch (keys.get(option)) {
                case "ask_artifact", "ask_tale_again" -> {
                    // Either tale option marks the tale heard, which moves the player to the told
                    // branch of talkOptions.
                    player.setData(ModAttachments.COLLECTOR_TALE.get(), true);
                    MENU.put(player.getUUID(), "tale");
                    Dialogue.show(player, npc,
                            Component.translatable("dialogue.melmelix.collector.tale_1"),
                            List.of(Component.translatable("dialogue.melmelix.collector.tale_more")));
                }
                case "ask_find", "ask_more" -> nextTale(player, npc);
                case "off.ask_stones" -> stoneMenu(player, npc);
                case "ask_arcade" -> answer(player, npc, "arcade");
            }
            return;
        }
        // Price menu: the machine is looked up again and must still be LOADED. Farewell (2) or any
        // later option ends here without payment.
        MENU.remove(player.getUUID());
        CollectorMachineEntity machine = machine(npc);
        if (machine == null
                || machine.state() != CollectorMachineEntity.State.LOADED
                || option > 1) return;
        boolean paid;
        if (option == 0) {
            paid = pay(player.getInventory(), Items.EMERALD, Items.EMERALD_BLOCK,
                    EMERALDS, player);
        } else {
            paid = pay(player.getInventory(),
                    ModItems.URU_INGOT.get(), ModItems.URU_BLOCK.get().asItem(),
                    URU, player);
        }
        if (!paid) {
            // Nothing was taken when the player could not afford the price.
            Dialogue.say(player, npc,
                    Component.translatable("dialogue.melmelix.collector.poor"), 80);
        } else {
            // The machine starts only after a successful payment.
            machine.start();
            Dialogue.say(player, npc,
                    Component.translatable("dialogue.melmelix.collector.deal"), 100);
        }
    }

    /** Whether the player bears or has claimed this stone. */
    private static boolean mine(ServerPlayer player, Milestones.Artifact a) {
        // The tesseract counts as held after winning the relic trial or when bit 0 of the gathered
        // mask is set.
        if (a == Milestones.Artifact.TESSERACT)
            return com.melmelix.asgard.trial.TrialOfTheRelic.won(player)
                    || (com.melmelix.quest.StoneQuests.gathered(player) & 1) != 0;
        return StoryProgress.bearer(player, a)
                || com.melmelix.stones.StoneClaims.has(player, a);
    }

    /** The stones the stone menu offers, in his order. */
    private static final Milestones.Artifact[] OFF_STONES = {
            Milestones.Artifact.TESSERACT, Milestones.Artifact.ORB,
            Milestones.Artifact.AETHER, Milestones.Artifact.EYE,
            Milestones.Artifact.MIND, Milestones.Artifact.SOUL };

    /** Whether this stone is no longer to be had by the player. */
    private static boolean gone(ServerPlayer player, Milestones.Artifact a) {
        // In multiple-stone mode, a stone is gone only once this player has claimed it, and the
        // tesseract is never gone.
        if (com.melmelix.stones.StoneRules.multiple(player.server))
            return a != Milestones.Artifact.TESSERACT
                    && com.melmelix.stones.StoneClaims.has(player, a);
        // Otherwise availability is world-wide: the orb once claimed, the tesseract once its site
        // is closed, and the rest once done on the server.
        return switch (a) {
            case ORB -> com.melmelix.quest.StoneQuests
                    .orbClaimed(player.server);
            case TESSERACT -> !com.melmelix.stones.StoneClaims
                    .siteOpen(player.server, a);
            default -> StoryProgress.done(player.server, a);
        };
    }

    /** Per-player, built when the stone menu is shown: the stones in the
     *  order they were offered. */
    private static final Map<UUID, List<Milestones.Artifact>> OFF_MENU = new ConcurrentHashMap<>();

    /** Shows the stones the player holds or can still get, plus "back". */
    private static void stoneMenu(ServerPlayer player, NpcEntity npc) {
        // A stone is offered if the player holds it or it can still be had, keeping OFF_STONES
        // order.
        List<Component> options = new ArrayList<>();
        List<Milestones.Artifact> offered = new ArrayList<>();
        for (Milestones.Artifact a : OFF_STONES) {
            if (mine(player, a) || !gone(player, a)) {
                offered.add(a);
                options.add(Component.translatable(
                        "dialogue.melmelix.collector.off.stone." + a.id()));
            }
        }
        // This snapshot is what choose indexes into, so its order must match the options added
        // alongside.
        OFF_MENU.put(player.getUUID(), offered);
        options.add(Component.translatable("dialogue.melmelix.collector.back"));
        MENU.put(player.getUUID(), "stones");
        Dialogue.show(player, npc,
                Component.translatable("dialogue.melmelix.collector.off.which"), options);
    }

    private static void offTale(ServerPlayer player, NpcEntity npc, Milestones.Artifact a) {
        MinecraftServer server = player.server;
        // A held stone gets its "mine" line instead of hints.
        if (mine(player, a)) {
            answer(player, npc, "off.mine." + a.id());
            return;
        }
        if (gone(player, a)) {
            // Gone since the menu was shown: mark it told and show the menu again.
            StoneQuests.tell(player, a);
            stoneMenu(player, npc);
            return;
        }
        // The tesseract records the opening tale as heard instead of a stone tell.
        if (a == Milestones.Artifact.TESSERACT) {
            player.setData(ModAttachments.COLLECTOR_TALE.get(), true);
        } else {
            StoneQuests.tell(player, a);
        }

        // The recommendation line is passed as an argument into the stone's text.
        Component rec = FreeRoam.recommendedLine(player, FreeRoam.recommended(server, a));
        String key = "dialogue.melmelix.collector.off." + a.id();
        // The EYE line takes the sanctum's location as an extra argument before the
        // recommendation.
        Component line = switch (a) {
            case EYE -> Component.translatable(key,
                    FreeRoam.near(SanctumSite.location(server)), rec);
            default -> Component.translatable(key, rec);
        };
        MENU.put(player.getUUID(), "answer");
        Dialogue.show(player, npc, line,
                List.of(Component.translatable("dialogue.melmelix.collector.back")));
    }

    /**
     * True if any one holds: bit 0 of the gathered mask, a non-creative player carrying a
     * tesseract once one has been obtained in the world, story mode with Knowhere visited, or a
     * won relic trial.
     */
    private static boolean hasTesseract(ServerPlayer player) {
        return (com.melmelix.quest.StoneQuests.gathered(player) & 1) != 0
                || (!player.isCreative()
                        && com.melmelix.quest.Milestones.obtained(player.server,
                                com.melmelix.quest.Milestones.Artifact.TESSERACT)
                        && player.getInventory().contains(
                                new ItemStack(ModItems.TESSERACT.get())))
                || (StoryMode.on(player.server)
                        && StoneQuests.knowhereVisited(player))
                || com.melmelix.asgard.trial.TrialOfTheRelic.won(player);
    }

    /** Show one tale line, with a way back to the talk menu. */
    private static void answer(ServerPlayer player, NpcEntity npc, String key) {
        // Marks the menu as answer so that choose treats option 0 as back to open.
        MENU.put(player.getUUID(), "answer");
        Dialogue.show(player, npc,
                Component.translatable("dialogue.melmelix.collector." + key),
                List.of(Component.translatable("dialogue.melmelix.collector.back")));
    }

    /** Take price from the player in units and blocks; players with
     *  instabuild pay nothing. */
    private static boolean pay(Inventory inv, Item unit, Item block, int price,
                               ServerPlayer player) {
        // Players with instabuild are charged nothing and their inventory is untouched.
        if (player.getAbilities().instabuild) return true;
        int units = inv.countItem(unit);
        int blocks = inv.countItem(block);
        // The multiplication is done in long, so large block counts cannot overflow the sum.
        if (units + 9L * blocks < price) return false;
        // Spend units first, then break blocks and hand back the change.
        int fromUnits = Math.min(units, price);
        int rest = price - fromUnits;
        // Rounds up to whole blocks. Example: price 2000 with 1500 emeralds and 100 blocks gives
        // rest 500, then (500+8)/9 = 56 blocks, then change 56*9-500 = 4 emeralds returned.
        int fromBlocks = (rest + 8) / 9;
        int change = fromBlocks * 9 - rest;
        take(inv, unit, fromUnits);
        take(inv, block, fromBlocks);
        // Change is below nine and is given back as loose units.
        if (change > 0) give(player, new ItemStack(unit, change));
        inv.setChanged();
        return true;
    }

    private static void take(Inventory inv, Item item, int count) {
        // Walks slots in inventory order and stops once the count is met; pay has already checked
        // that enough exists.
        for (int i = 0; i < inv.getContainerSize() && count > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (!s.is(item)) continue;
            int n = Math.min(count, s.getCount());
            s.shrink(n);
            count -= n;
            // An emptied slot is replaced with ItemStack.EMPTY.
            if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        while (!stack.isEmpty()) {
            // Split into stacks no larger than the item's maximum. Whatever add cannot fit stays
            // in part and is dropped at the player.
            ItemStack part = stack.split(stack.getMaxStackSize());
            player.getInventory().add(part);
            if (!part.isEmpty()) player.drop(part, false);
        }
    }

    private static CollectorMachineEntity machine(NpcEntity npc) {
        // Searches the NPC's bounding box grown by 24 blocks each way and takes whichever machine
        // the level lists first; null when none is found.
        List<CollectorMachineEntity> all = npc.level().getEntitiesOfClass(
                CollectorMachineEntity.class, npc.getBoundingBox().inflate(24.0));
        return all.isEmpty() ? null : all.get(0);
    }
}
