package com.melmelix.space.planet.content;

import com.melmelix.npc.Dialogue;
import com.melmelix.npc.Talker;
import com.melmelix.space.mars.MarsSettlement;
import com.melmelix.space.planet.Planets;
import com.melmelix.space.planet.content.gen.Plan;
import com.melmelix.space.planet.content.gen.Plans;
import com.melmelix.space.planet.content.gen.Poi;
import com.melmelix.space.planet.content.gen.PoiCatalog;
import com.melmelix.space.titan.TitanCity;
import com.melmelix.story.ChapterProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The quests each site's people offer. Every quest is given and
 * turned in at one giver, pays item rewards, and is worth a set
 * amount of worth.
 */
public final class PlanetQuests {

    private PlanetQuests() {}

    public enum Type {
        /** Bring back the thing that lies at the target site. */
        SALVAGE,
        /** Clear the target site's vault. */
        WARDEN,
        /** Find the relic at the target site and bring it back. */
        RELIC,
        /** Clear the target site. */
        CLEAR,
        /** Bring the giver an amount of an ordinary thing. */
        FETCH,
        /** Carry the giver's item to the target; delivered there. */
        COURIER,
        /** Escort a surveyor to the target site, then return. */
        ESCORT,
        /** Find every mystery site and return to the giver. */
        MYSTERIES,
        /** Clear all the warden-vaults and return to the giver. */
        WARDENS
    }

    record Reward(String item, int count) {}

    /** A reward item id, prefixed with the mod's namespace when it
     *  has none. */
    private static Reward reward(String item, int n) {
        // Ids that already carry a namespace, such as "minecraft:nether_star", pass through
        // unchanged; bare ids like "uru_ingot" become "melmelix:uru_ingot".
        return new Reward(item.contains(":") ? item : "melmelix:" + item, n);
    }

    public record Quest(String id, String giver, Type type,
                        String target, Supplier<? extends Item> item,
                        int count, List<Reward> rewards, int worth) {}

    private static void quest(String id, String giver, Type type,
                              String target, Supplier<? extends Item> item,
                              int count, int worth, Reward... rewards) {
        // Rewards are stored in an immutable list; quests are appended in declaration order, and
        // that order decides which quest a giver offers first.
        QUESTS.add(new Quest(id, giver, type, target, item, count,
                java.util.List.of(rewards), worth));
    }

    /** The quest board. Each quest ships a title and offer/remind/
     *  done lines (quest.melmelix.<id>.*). */
    private static final List<Quest> QUESTS = new ArrayList<>();
    static {
        // Venus
        quest("venus_probe", "venus_aurelia", Type.SALVAGE,
                "venus_wreck", ContentRegistry.FLIGHT_RECORDER, 1, 50,
                reward("advanced_energy_converter", 2), reward("electronic_chip", 16));
        // WARDEN, CLEAR and ESCORT quests carry no item and a count of 0; ready() never calls
        // item() for those types, so the null supplier is never dereferenced.
        quest("venus_warden", "venus_aurelia", Type.WARDEN,
                "venus_vault", null, 0, 65,
                reward("vibranium_ingot", 12), reward("titanium_ingot", 16));
        // Shares its target vault with venus_warden; the two are tracked separately, one by the
        // relic in the inventory and one by the vault's win mark.
        quest("venus_idol", "venus_aurelia", Type.RELIC,
                "venus_vault", ContentRegistry.CINDER_IDOL, 1, 55,
                reward("grav_harness", 1), reward("uru_ingot", 4));
        // Every warden-vault, then return to the giver.
        quest("venus_wardens", "venus_aurelia", Type.WARDENS,
                "", null, 0, 75,
                reward("uru_ingot", 32), reward("minecraft:nether_star", 1),
                reward("advanced_arc_reactor", 2));
        // Europa
        quest("europa_crate", "europa_deepwell", Type.COURIER,
                "ganymede_groove", ContentRegistry.SEALED_CRATE, 1, 50,
                reward("titanium_ingot", 32), reward("electronic_chip", 8));
        // For RELIC and SALVAGE the count stays at 1, because ready() and the turn-in always check
        // for and take exactly one item.
        quest("europa_pearl", "europa_deepwell", Type.RELIC,
                "europa_vault", ContentRegistry.ABYSSAL_PEARL, 1, 60,
                reward("vibranium_ingot", 16), reward("deep_scanner", 1));
        // Io
        quest("io_obsidian", "io_forgefall", Type.FETCH,
                "", () -> net.minecraft.world.item.Items.OBSIDIAN, 24, 50,
                reward("uru_ingot", 4), reward("copper_wiring", 16));
        // A CLEAR quest is ready once the "pl.clear." mark for its target site is set.
        quest("io_pyre", "io_forgefall", Type.CLEAR,
                "io_ruin", null, 0, 60,
                reward("advanced_arc_reactor", 1), reward("vibranium_ingot", 16));
        // Ganymede
        quest("ganymede_blackbox", "ganymede_groove", Type.SALVAGE,
                "ganymede_wreck", ContentRegistry.BLACK_BOX, 1, 50,
                reward("deep_scanner", 1), reward("electronic_chip", 16));
        // ESCORT readiness depends on the "pl.esc." mark, which escortTick sets when the surveyor
        // gets close to the target site.
        quest("ganymede_survey", "ganymede_groove", Type.ESCORT,
                "ganymede_wreck", null, 0, 55,
                reward("titanium_ingot", 32), reward("advanced_energy_converter", 2));
        // Callisto
        quest("callisto_disk", "callisto_camp", Type.RELIC,
                "callisto_vault", ContentRegistry.STAR_DISK, 1, 60,
                reward("advanced_arc_reactor", 1), reward("uru_ingot", 8));
        // Neptune
        quest("neptune_spire", "neptune_tidewatch", Type.CLEAR,
                "neptune_spire", null, 0, 55,
                reward("vibranium_ingot", 16), reward("titanium_ingot", 16));
        // The same giver gives neptune_spire first; nextFrom offers quests strictly in list order,
        // so this one only appears after that one is done.
        quest("neptune_compass", "neptune_tidewatch", Type.RELIC,
                "neptune_spire", ContentRegistry.TIDE_COMPASS, 1, 55,
                reward("uru_ingot", 12));
        // Triton
        quest("triton_crown", "triton_camp", Type.RELIC,
                "triton_vault", ContentRegistry.FROST_CROWN, 1, 65,
                reward("wardens_edge", 1), reward("vibranium_ingot", 8));
        // Mars
        quest("mars_sunstone", "mars", Type.RELIC,
                "mars_vault", ContentRegistry.THARSIS_SUNSTONE, 1, 60,
                reward("uru_ingot", 6), reward("titanium_ingot", 32));
        // The "mars" giver is not a catalogue site; giverAt resolves it to the Mars settlement
        // centre.
        quest("mars_manifest", "mars", Type.SALVAGE,
                "mars_wreck", ContentRegistry.FREIGHTER_MANIFEST, 1, 50,
                reward("electronic_chip", 16), reward("advanced_energy_converter", 2));
        // Titan
        quest("titan_letter", "titan", Type.COURIER,
                "triton_camp", ContentRegistry.STAR_LETTER, 1, 50,
                reward("vibranium_ingot", 16), reward("uru_ingot", 8));
        // Find every mystery site, then return to the giver.
        quest("titan_mysteries", "titan", Type.MYSTERIES,
                "", null, 0, 70,
                reward("minecraft:nether_star", 1), reward("uru_ingot", 16));
    }

    /* The mystery sites the MYSTERIES quest asks you to find. */
    static final List<String> MYSTERIES = List.of(
            "moon_monolith", "mercury_array", "phobos_lander",
            "enceladus_wreck", "oberon_cairn");

    /** The warden-vaults the WARDENS quest asks you to clear. */
    static final List<String> VAULTS = List.of(
            "venus_vault", "mars_vault", "europa_vault",
            "callisto_vault", "triton_vault");

    public static List<Quest> all() {
        return QUESTS;
    }

    /** Worth not yet paid for completed quests, won vaults and
     *  cleared sites, summed. Each mark's "wq." twin is set as it
     *  is counted, so nothing pays twice. */
    public static int migrateWorth(ServerPlayer p) {
        // Each block pays only when the matching "wq." mark is newly set, so calling this again
        // gives 0 for anything already counted.
        int v = 0;
        for (Quest q : QUESTS) {
            // This relies on setMark returning true only when the mark was not already present.
            // That guard keeps each completion from being paid twice.
            if (ChapterProgress.hasMark(p, "pl.qd." + q.id())
                    && ChapterProgress.setMark(p, "wq.pl.q." + q.id())) {
                v += q.worth();
            }
        }
        for (Poi poi : PoiCatalog.all()) {
            // A won vault is worth a flat 200, and its clear mark can also pay clearWorth on top.
            // Both are checked for the same site.
            if (poi.kind() == Poi.Kind.VAULT
                    && ChapterProgress.hasMark(p, "pl.w." + poi.id())
                    && ChapterProgress.setMark(p, "wq.pl.w." + poi.id())) {
                v += 200;
            }
            if (ChapterProgress.hasMark(p, "pl.clear." + poi.id())
                    && ChapterProgress.setMark(p, "wq.pl.clear." + poi.id())) {
                v += DungeonRuntime.clearWorth(poi);
            }
        }
        return v;
    }

    /**
     * Linear scan by id; returns null for an unknown id, and callers check for that.
     */
    public static Quest byId(String id) {
        for (Quest q : QUESTS) {
            if (q.id().equals(id)) return q;
        }
        return null;
    }

    /** A quest is out while its "pl.q." + id + "." mark is set and
     *  done once "pl.qd." + id is. */
    public static boolean active(ServerPlayer p, Quest q) {
        // The mark has a trailing "." so clearMarks can remove it by prefix without also matching
        // a quest whose id merely starts with this one.
        return ChapterProgress.hasMark(p, "pl.q." + q.id() + ".");
    }

    public static boolean done(ServerPlayer p, Quest q) {
        return ChapterProgress.hasMark(p, "pl.qd." + q.id());
    }

    /** The quest a given giver currently has out on you. */
    public static Quest activeFrom(ServerPlayer p, String giver) {
        for (Quest q : QUESTS) {
            // Returns the first active quest in list order; ACCEPT allows only one out per giver,
            // so there should be at most one.
            if (q.giver().equals(giver) && active(p, q)) return q;
        }
        return null;
    }

    /** What a giver asks next: their first unfinished quest, if
     *  nothing of theirs is out on you right now. */
    public static Quest nextFrom(ServerPlayer p, String giver) {
        for (Quest q : QUESTS) {
            // Stops at the giver's first unfinished quest. If that one is already in hand, nothing
            // new is offered, even when later quests are untouched.
            if (q.giver().equals(giver) && !done(p, q)) {
                return active(p, q) ? null : q;
            }
        }
        return null;
    }

    /** Every quest currently in hand. */
    public static List<Quest> activeAll(ServerPlayer p) {
        List<Quest> out = new ArrayList<>();
        for (Quest q : QUESTS) {
            if (active(p, q)) out.add(q);
        }
        return out;
    }

    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        // Adds up every slot of the player's inventory that holds the item, so several partial
        // stacks count together.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    private static void take(ServerPlayer p, Item item, int n) {
        // Shrinks stacks slot by slot until n is used up. If the player holds fewer than n, it
        // takes what there is and stops without complaint.
        for (int i = 0; i < p.getInventory().getContainerSize() && n > 0; i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(item)) {
                int k = Math.min(n, s.getCount());
                s.shrink(k);
                n -= k;
            }
        }
    }

    /** Can this quest be turned in right now? */
    public static boolean ready(ServerPlayer p, Quest q) {
        return switch (q.type()) {
            // item().get() is only reached for types that carry an item; a null supplier here
            // would throw.
            case SALVAGE, RELIC -> count(p, q.item().get()) >= 1;
            case WARDEN -> ChapterProgress.hasMark(p, "pl.w." + q.target());
            case CLEAR -> ChapterProgress.hasMark(p, "pl.clear." + q.target());
            case FETCH -> count(p, q.item().get()) >= q.count();
            // Courier items are handed over at the target giver through DELIVER, so the giver's
            // turn-in never becomes available.
            case COURIER -> false; // delivered on hand-over, not at the desk
            case ESCORT -> ChapterProgress.hasMark(p, "pl.esc." + q.id());
            case MYSTERIES -> MYSTERIES.stream()
                    .allMatch(m -> ChapterProgress.hasMark(p, "pl.found." + m));
            case WARDENS -> VAULTS.stream()
                    .allMatch(v -> ChapterProgress.hasMark(p, "pl.w." + v));
        };
    }

    /* THE DIALOGUE MENUS */

    private enum Act { ACCEPT, DECLINE, TURN_IN, DELIVER, WHERE, ABANDON, FAREWELL }

    private record Choice(Act act, Quest quest) {}

    private record Menu(String giver, List<Choice> choices) {}

    private static Component opt(String key) {
        return Component.translatable("dialogue.melmelix.planet.opt." + key);
    }

    private static Component line(String key) {
        return Component.translatable(key);
    }

    /** Offer whatever this person lets you do — a delivery, a
     *  turn-in, an ongoing errand to be reminded of, or a fresh
     *  quest to take. */
    public static <T extends Entity & Talker> void open(ServerPlayer p, T who, String giver) {
        // A null or empty giver gets a generic "nobody" line and no menu is stored.
        if (giver == null || giver.isEmpty()) {
            Dialogue.say(p, who, line("dialogue.melmelix.planet.nobody"), 80);
            return;
        }
        List<Choice> choices = new ArrayList<>();
        List<Component> options = new ArrayList<>();
        Component say = null;

        // COURIER quests delivered to this giver, with the item in
        // hand: handled first.
        for (Quest q : QUESTS) {
            // Every matching courier adds a DELIVER choice. If several are pending, say ends up as
            // the arrival line of the last one.
            if (q.type() == Type.COURIER && q.target().equals(giver)
                    && active(p, q) && count(p, q.item().get()) > 0) {
                choices.add(new Choice(Act.DELIVER, q));
                options.add(Component.translatable("dialogue.melmelix.planet.opt.deliver",
                        new ItemStack(q.item().get()).getHoverName()));
                say = line("quest.melmelix." + q.id() + ".arrive");
            }
        }

        Quest act = activeFrom(p, giver);
        if (act != null) {
            if (ready(p, act)) {
                choices.add(new Choice(Act.TURN_IN, act));
                options.add(opt("turn_in"));
                // The line is set only if no delivery line was chosen, so the arrival text from a
                // delivery wins.
                if (say == null) say = line("quest.melmelix." + act.id() + ".ready");
            } else {
                choices.add(new Choice(Act.WHERE, act));
                options.add(opt("where"));
                choices.add(new Choice(Act.ABANDON, act));
                options.add(opt("abandon"));
                if (say == null) say = line("quest.melmelix." + act.id() + ".remind");
            }
        } else {
            Quest next = nextFrom(p, giver);
            if (next != null) {
                choices.add(new Choice(Act.ACCEPT, next));
                options.add(opt("accept"));
                choices.add(new Choice(Act.DECLINE, next));
                options.add(opt("decline"));
                if (say == null) say = line("quest.melmelix." + next.id() + ".offer");
            } else if (say == null) {
                // The per-giver all_done line is used only when nothing else has set what the
                // giver says.
                say = line("dialogue.melmelix.planet.all_done." + giver);
            }
        }
        // FAREWELL is always last, and its quest is null.
        choices.add(new Choice(Act.FAREWELL, null));
        options.add(opt("farewell"));

        // Stores the menu so choose() can map the clicked index back to a choice. Opening the
        // dialogue again replaces any older menu.
        MENUS.put(p.getUUID(), new Menu(giver, choices));
        Dialogue.show(p, who, say, options);
    }

    /** Resolve the chosen option — take, fulfil, mark, or walk. */
    public static <T extends Entity & Talker> void choose(ServerPlayer p, T who, int option) {
        // remove() makes each menu usable only once; a repeated or late click finds nothing and
        // does nothing.
        Menu m = MENUS.remove(p.getUUID());
        if (m == null || option < 0 || option >= m.choices().size()) return;
        Choice c = m.choices().get(option);
        Quest q = c.quest();
        switch (c.act()) {
            case ACCEPT -> {
                // Everything is checked again, because quest state may have changed since the menu
                // was shown.
                if (q == null || active(p, q) || done(p, q)
                        || activeFrom(p, m.giver()) != null) {
                    return; // a stale menu — one errand at a time
                }
                ChapterProgress.setMark(p, "pl.q." + q.id() + ".");
                if (q.type() == Type.COURIER) {
                    // The courier's item is handed over on acceptance; giveItemToPlayer handles
                    // the case of a full inventory.
                    net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(
                            p, new ItemStack(q.item().get()));
                }
                if (q.type() == Type.ESCORT) spawnSurveyor(p, who, q);
                Dialogue.say(p, who, line("quest.melmelix." + q.id() + ".accept"), 140);
                p.displayClientMessage(Component.translatable(
                        "message.melmelix.planet.quest_taken",
                        Component.translatable("quest.melmelix." + q.id() + ".title"))
                        .withStyle(net.minecraft.ChatFormatting.GOLD), false);
                p.playNotifySound(net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
                        net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
                PlanetNav.refresh(p);
            }
            case TURN_IN -> {
                // Readiness is checked again before any items are taken.
                if (q == null || !active(p, q) || !ready(p, q)) return;
                if (q.type() == Type.SALVAGE || q.type() == Type.RELIC) {
                    take(p, q.item().get(), 1);
                } else if (q.type() == Type.FETCH) {
                    take(p, q.item().get(), q.count());
                }
                complete(p, q);
                Dialogue.say(p, who, line("quest.melmelix." + q.id() + ".done"), 160);
            }
            case DELIVER -> {
                if (q == null || !active(p, q) || count(p, q.item().get()) < 1) return;
                take(p, q.item().get(), 1);
                complete(p, q);
                Dialogue.say(p, who, line("quest.melmelix." + q.id() + ".done"), 160);
            }
            case WHERE -> {
                PlanetNav.refresh(p);
                Dialogue.say(p, who, line("dialogue.melmelix.planet.marked"), 60);
            }
            case ABANDON -> {
                if (q != null) {
                    // Clears by the "pl.q.<id>." prefix, which drops the quest and any of its
                    // sub-marks.
                    ChapterProgress.clearMarks(p.server, p.getUUID(), "pl.q." + q.id() + ".");
                    PlanetNav.refresh(p);
                    Dialogue.say(p, who, line("dialogue.melmelix.planet.abandoned"), 80);
                }
            }
            case DECLINE, FAREWELL -> Dialogue.say(p, who, line("dialogue.melmelix.planet.bye"), 50);
        }
    }

    /** Close the quest and pay out: item rewards in capped stacks,
     *  the quest's worth, the completion card and its sound. */
    static void complete(ServerPlayer p, Quest q) {
        // The open marks are cleared before "pl.qd." is set, so active() and done() are never both
        // true afterward.
        ChapterProgress.clearMarks(p.server, p.getUUID(), "pl.q." + q.id() + ".");
        ChapterProgress.setMark(p, "pl.qd." + q.id());
        for (Reward rw : q.rewards()) {
            var item = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                    net.minecraft.resources.ResourceLocation.parse(rw.item()));
            // An id that is not registered resolves to air; that reward is skipped rather than
            // paid as air.
            if (item == net.minecraft.world.item.Items.AIR) continue; // soft dep
            ItemStack kind = new ItemStack(item);
            int n = rw.count();
            // Pays in chunks of at most cap; with 32 items and a cap of 16 that is two gives. n
            // may end below zero, which just ends the loop.
            int cap = com.melmelix.item.SafeStacks.cap(kind);
            while (n > 0) {
                net.neoforged.neoforge.items.ItemHandlerHelper.giveItemToPlayer(
                        p, kind.copyWithCount(Math.min(n, cap)));
                n -= cap;
            }
        }
        // The worth is credited under the quest's "pl.q." key as soon as the quest completes.
        com.melmelix.worthy.Worthiness.quest(p, "pl.q." + q.id(), q.worth(),
                Component.translatable("quest.melmelix." + q.id() + ".title"));
        com.melmelix.cinema.TitleCard.show(p,
                Component.translatable("message.melmelix.planet.quest_done"),
                Component.translatable("quest.melmelix." + q.id() + ".title"),
                80);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                ContentRegistry.QUEST_DONE.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        PlanetNav.refresh(p);
    }

    /** Spawn the escort's surveyor just behind the player when the
     *  quest is taken. */
    private static <T extends Entity & Talker> void spawnSurveyor(
            ServerPlayer p, T who, Quest q) {
        // Only spawns on the server side; on the client this does nothing.
        if (!(who.level() instanceof ServerLevel sl)) return;
        SettlerEntity s = ContentRegistry.SETTLER.get().create(sl);
        if (s == null) return;
        Poi town = PoiCatalog.byId(q.giver());
        // Uses the Ganymede theme when the giver is not a catalogue site.
        s.setup(SettlerRole.SURVEYOR, town == null ? Poi.Theme.GANYMEDE
                : town.theme(), q.giver(), -1, null);
        s.setCustomName(Component.translatable("settler.melmelix.surveyor"));
        s.setEscort(p.getUUID(), q.id());
        // Placed 1.2 blocks behind where the player is looking, at the player's feet height.
        Vec3 at = p.position().add(p.getLookAngle().scale(-1.2));
        s.moveTo(at.x, p.getY(), at.z, p.getYRot(), 0.0F);
        s.finalizeSpawn(sl, sl.getCurrentDifficultyAt(s.blockPosition()),
                net.minecraft.world.entity.MobSpawnType.EVENT, null);
        sl.addFreshEntity(s);
    }

    /** Is this escort quest still open for this player? */
    static boolean escorting(ServerPlayer p, String quest) {
        Quest q = byId(quest);
        // Only open until the escort mark is set; after that the escort can no longer be lost.
        return q != null && active(p, q)
                && !ChapterProgress.hasMark(p, "pl.esc." + quest);
    }

    /** Once the surveyor is within 22 blocks of the target site,
     *  the escort is marked as reached and can be turned in. */
    static void escortTick(ServerPlayer p, SettlerEntity s) {
        Quest q = byId(s.quest());
        Poi site = q == null ? null : PoiCatalog.byId(q.target());
        // Does nothing if the surveyor is in a different dimension from the site, or the site is
        // unknown.
        if (site == null || !s.level().dimension().equals(PlanetContent.dimension(site))) return;
        // Compares squared distance in the horizontal plane against 22 squared (484), measured to
        // the centre of the site block.
        if (s.distanceToSqr(site.x() + 0.5, s.getY(), site.z() + 0.5) >= 22 * 22) return;
        ChapterProgress.setMark(p, "pl.esc." + q.id());
        Dialogue.say(p, s, line("quest.melmelix." + q.id() + ".arrived"), 160);
        p.displayClientMessage(Component.translatable(
                "message.melmelix.planet.escort_done",
                Component.translatable("settler.melmelix.qm." + q.giver()))
                .withStyle(net.minecraft.ChatFormatting.GOLD), false);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                ContentRegistry.DISCOVER.get(), net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.2F);
        PlanetNav.refresh(p);
    }

    /** The escort is lost: an open escort quest is dropped so the
     *  giver can offer it again. */
    static void escortLost(ServerPlayer p, String quest) {
        Quest q = byId(quest);
        // After the site has been reached, or once the quest is gone, losing the surveyor changes
        // nothing.
        if (q == null || !escorting(p, quest)) return; // no open escort
        ChapterProgress.clearMarks(p.server, p.getUUID(),
                "pl.q." + q.id() + ".");
        p.displayClientMessage(Component.translatable(
                "message.melmelix.planet.escort_lost")
                .withStyle(net.minecraft.ChatFormatting.RED), false);
        PlanetNav.refresh(p);
    }

    /** Where a giver is: the Mars or Titan centre, or their site's
     *  quartermaster marker. [dimension, pos], or null if unknown. */
    static Object[] giverAt(String giver) {
        if ("mars".equals(giver)) {
            // Planets.MARS may be null, in which case the Mars giver has no location.
            return Planets.MARS == null ? null
                    : new Object[]{Planets.MARS, MarsSettlement.centre()};
        }
        if ("titan".equals(giver)) {
            return new Object[]{TitanCity.DIMENSION, TitanCity.centre()};
        }
        Poi p = PoiCatalog.byId(giver);
        if (p == null) return null;
        // Uses the first quartermaster marker only; a site with none returns null.
        for (Plan.Marker m : Plans.of(p).markers(Plan.Type.QUARTERMASTER)) {
            return new Object[]{PlanetContent.dimension(p), new BlockPos(m.x(), m.y(), m.z())};
        }
        return null;
    }

    /** Where a quest's next step is: the delivery point for
     *  couriers, the giver once it's ready to turn in, else the
     *  errand's site. [dimension, pos, name key], or null when
     *  there is nowhere to point. */
    static Object[] target(ServerPlayer p, Quest q) {
        // Couriers always point to the receiving giver, whether the quest is ready or not.
        if (q.type() == Type.COURIER) {
            Object[] g = giverAt(q.target());
            return g == null ? null
                    : new Object[]{g[0], g[1], "settler.melmelix.qm." + q.target()};
        }
        // ready() is false for COURIER, so this branch only covers the other types.
        if (ready(p, q)) {
            Object[] g = giverAt(q.giver());
            // Mars and Titan givers are named as elders.
            return g == null ? null : new Object[]{g[0], g[1],
                    q.giver().equals("mars") || q.giver().equals("titan")
                            ? "waypoint.melmelix.planet.elders." + q.giver()
                            : "settler.melmelix.qm." + q.giver()};
        }
        // Still out: the target site, at its first entry marker if
        // it has one.
        Poi site = q.target().isEmpty() ? null : PoiCatalog.byId(q.target());
        if (site == null) return null;
        Plan plan = Plans.of(site);
        // Falls back to the site's standing position when the plan has no entry marker.
        BlockPos at = new BlockPos(site.x(), site.standY(), site.z());
        for (Plan.Marker m : plan.markers(Plan.Type.ENTRY)) {
            at = new BlockPos(m.x(), m.y(), m.z());
            break;
        }
        return new Object[]{PlanetContent.dimension(site), at, "poi.melmelix." + site.id()};
    }

    /**
     * Unchecked cast of slot 0 of a giverAt/target result to a dimension key. Any other value
     * throws ClassCastException.
     */
    static net.minecraft.resources.ResourceKey<Level> dim(Object o) {
        @SuppressWarnings("unchecked")
        net.minecraft.resources.ResourceKey<Level> k =
                (net.minecraft.resources.ResourceKey<Level>) o;
        return k;
    }

    /**
     * Concurrent map keyed by player UUID; each player has at most one pending menu.
     */
    private static final java.util.Map<java.util.UUID, Menu> MENUS =
            new java.util.concurrent.ConcurrentHashMap<>();
}
