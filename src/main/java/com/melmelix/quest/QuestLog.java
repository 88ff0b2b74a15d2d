/*
 * Keeps each player's quest progress as one int of bit flags on a player attachment, with a second
 * attachment holding slain-boss bits. Marks come in two ways: callers use the named helpers, and a
 * scan reads the player's dimension, position, inventory and pocket relics every 40 ticks and on
 * each dimension change. Both ways end in mark. When story mode is on, mark lets a quest-step bit
 * through only once QuestProgress reports that step ready, and it tells QuestProgress that the
 * book changed. forget clears groups of marks, and the slain methods book boss bits from kill
 * reasons and derive more from chapter progress.
 */
package com.melmelix.quest;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.space.PocketRelics;
import com.melmelix.bossfight.BossFights;
import com.melmelix.bossfight.BossTest;
import com.melmelix.courier.CourierEvent;
import com.melmelix.courier.NewspaperItem;
import com.melmelix.gauntlet.CreativeGauntletItem;
import com.melmelix.gauntlet.GauntletItem;
import com.melmelix.hydra.TesseractCave;
import com.melmelix.ironman.cave.IronCave;
import com.melmelix.ironman.fab.SuitRuntime;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.story.InsurgentEntity;
import com.melmelix.ironman.story.IronManProgress;
import com.melmelix.ironman.suitfx.flight.SuitFlight;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.power.SoulRealm;
import com.melmelix.registry.ModAttachments;
import com.melmelix.registry.ModItems;
import com.melmelix.reset.OldUniverse;
import com.melmelix.space.site.SpaceSites;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.structure.IceCave;
import com.melmelix.world.structure.QuestSites;
import com.melmelix.world.wakanda.depths.DepthsQuest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Per-player quest marks, one bit per finding, stored on the player and noted as they go.
 */
@EventBusSubscriber(modid = "melmelix")
public final class QuestLog {

    /**
     * Each mark is a distinct power of two, so any set of marks ORs into one int and a mark can be
     * tested or cleared with a mask.
     */
    public static final int PAPER_GOT = 1;
    public static final int PAPER_READ = 2;
    public static final int JOURNAL_READ = 4;
    public static final int CAVE_REACHED = 8;
    public static final int ICE_BROKEN = 16;
    public static final int KNOWHERE_REACHED = 32;
    public static final int RETURNED_EARTH = 64;
    public static final int CRASH_SITE = 128;
    public static final int ASGARD_REACHED = 256;
    public static final int ODIN_MET = 512;
    public static final int MORAG_REACHED = 1024;
    public static final int ORB_STOLEN = 2048;
    public static final int MORAG_ESCAPED = 4096;
    public static final int SVART_REACHED = 8192;
    public static final int SANCTUM_FOUND = 16384;
    public static final int VORMIR_REACHED = 32768;
    public static final int SACRIFICED = 65536;
    public static final int NIDA_REACHED = 131072;
    public static final int FORGE_STORM = 262144;
    public static final int TEMPLATE_GOT = 524288;
    public static final int GAUNTLET_NIDA = 1048576;
    public static final int FORGE_GAUNTLET = 2097152;
    public static final int GAUNTLET_GOT = 4194304;
    public static final int JACKPOT = 8388608;
    public static final int COLLECTOR_TALKED = 1 << 24;
    public static final int IRON_ARMOR = 1 << 25;
    public static final int IRON_PAPER = 1 << 26;
    public static final int IRON_CAVE = 1 << 27;
    public static final int IRON_BLOWN = 1 << 28;
    public static final int IRON_WON = 1 << 29;
    /** Every Iron Man mark at once. */
    private static final int IRON_MARKS =
            IRON_ARMOR | IRON_PAPER | IRON_CAVE | IRON_BLOWN | IRON_WON;

    public static final int OLD_ROAD = 1 << 30;

    /**
     * This is the sign bit, so the stored value turns negative once it is set. has still works
     * because it compares masked bits, not magnitudes.
     */
    public static final int CHAPTERS_SEEN = 1 << 31;

    /** Cleared by {@code forget("orb")}. */
    private static final int ORB_MARKS = QuestLog.MORAG_REACHED | QuestLog.ORB_STOLEN | QuestLog.MORAG_ESCAPED;
    /** Cleared by {@code forget("eye")}. */
    private static final int EYE_MARKS = QuestLog.SANCTUM_FOUND;
    /** The marks {@code forget("all")} leaves in place. */
    private static final int KEPT_BY_ALL = QuestLog.NIDA_REACHED | QuestLog.FORGE_STORM | QuestLog.TEMPLATE_GOT
            | QuestLog.GAUNTLET_NIDA | QuestLog.FORGE_GAUNTLET | QuestLog.GAUNTLET_GOT | QuestLog.JACKPOT
            | IRON_MARKS | QuestLog.OLD_ROAD | QuestLog.CHAPTERS_SEEN;

    /**
     * IRON_NEAR and IRON_YARD are horizontal radii checked alongside a separate height limit.
     * CAVE_NEAR is a full 3D distance, while CRASH_NEAR and SANCTUM_NEAR are checked with height
     * ignored.
     */
    private static final double IRON_NEAR = 24.0;
    private static final double IRON_YARD = 32.0;
    private static final double CAVE_NEAR = 10.0;
    private static final double CRASH_NEAR = 40.0;
    private static final double SANCTUM_NEAR = 32.0;

    private QuestLog() {
    }

    /**
     * The player must be non-null, since the attachment is read straight off it.
     */
    public static int marks(ServerPlayer p) {
        return p.getData(ModAttachments.QUEST_LOG.get());
    }

    public static boolean has(ServerPlayer p, int mark) {
        // All bits of a multi-bit mark must be set, so has(p, PAPER_GOT | PAPER_READ) is false
        // with only PAPER_GOT. A mask of 0 is always true.
        return (marks(p) & mark) == mark;
    }

    public static void mark(ServerPlayer p, int mark) {
        if (p == null) return;
        int had = marks(p);
        // Only bits not already held go through inOrder, which returns just the newly allowed
        // ones. Outside story mode every requested bit is taken as is.
        int now = had | (StoryMode.on(p.getServer()) ? inOrder(p, had, mark & ~had) : mark);
        // Storage and the dirty call happen only on a real change, so repeated scans that find
        // nothing new cost no write.
        if (now != had) {
            p.setData(ModAttachments.QUEST_LOG.get(), now);
            QuestProgress.dirty(p);
            // Newly gained iron armour triggers the courier's iron armour event.
            if ((now & ~had & IRON_ARMOR) != 0) CourierEvent.ironArmour(p);
        }
    }

    // With story mode on, a mark in STEP_MARKS is only booked once QuestProgress
    // says its quest step (STEP_QUESTS / STEP_INDEX) is ready.
    private static final int[] STEP_MARKS = {
            QuestLog.PAPER_GOT, QuestLog.PAPER_READ, QuestLog.KNOWHERE_REACHED,
            QuestLog.MORAG_REACHED, QuestLog.ORB_STOLEN, QuestLog.MORAG_ESCAPED,
            QuestLog.SVART_REACHED, QuestLog.SANCTUM_FOUND,
            QuestLog.VORMIR_REACHED, QuestLog.SACRIFICED,
            QuestLog.NIDA_REACHED, QuestLog.FORGE_STORM,
            QuestLog.TEMPLATE_GOT,
            QuestLog.GAUNTLET_NIDA,
            QuestLog.FORGE_GAUNTLET, QuestLog.GAUNTLET_GOT,
            QuestLog.COLLECTOR_TALKED, QuestLog.IRON_ARMOR, QuestLog.IRON_PAPER,
            QuestLog.IRON_CAVE, QuestLog.IRON_BLOWN, QuestLog.IRON_WON,
    };

    /**
     * STEP_MARKS, STEP_QUESTS and STEP_INDEX are parallel: entry i of each describes the same
     * mark. All three must stay the same length (22) and be edited together.
     */
    private static final String[] STEP_QUESTS = {
            "courier", "courier", "knowhere",
            "the_orb", "the_orb", "the_orb",
            "the_infinite", "come_to_bargain",
            "soul_for_a_soul", "soul_for_a_soul",
            "bring_me_thanos", "bring_me_thanos",
            "do_it_myself", "do_it_myself", "do_it_myself", "do_it_myself",
            "the_collector", "box_of_scraps", "box_of_scraps", "box_of_scraps",
            "box_of_scraps", "box_of_scraps",
    };

    /**
     * The step within its quest that each mark in {@link #STEP_MARKS} belongs to.
     */
    private static final int[] STEP_INDEX = {
            0, 1, 0,
            2, 3, 4,
            2, 4,
            2, 3,
            1, 2,
            1, 2, 3, 4,
            0,
            0, 1, 2,
            7, 8,
    };

    /**
     * Whatever of {@code add} the book is ready for, repeated until nothing more becomes ready.
     */
    private static int inOrder(ServerPlayer p, int had, int add) {
        // A bit booked in one pass is part of now when later readiness checks run, so a mark can
        // unlock the next step in the same call. For example, paperRead sends PAPER_GOT and
        // PAPER_READ together: PAPER_GOT may be booked first, and PAPER_READ then becomes ready.
        int now = had;
        boolean changed = add != 0;
        // Passes repeat until one adds nothing, so the result does not depend on array order. The
        // loop ends because each pass that continues sets at least one new bit from a finite set.
        while (changed) {
            changed = false;
            // A bit is tried only if it was requested and is not yet held. A step that is not
            // ready is dropped from this call, not queued, so a later scan or call must request it
            // again.
            for (int i = 0; i < STEP_MARKS.length; i++) {
                int bit = STEP_MARKS[i];
                if ((add & bit) != 0 && (now & bit) == 0
                        && QuestProgress.ready(p, STEP_QUESTS[i], STEP_INDEX[i], now)) {
                    now |= bit;
                    changed = true;
                }
            }
        }
        // marks without a step pass through ungated
        int free = add & ~Arrays.stream(STEP_MARKS).reduce(0, (a, b) -> a | b);
        // Marks outside STEP_MARKS, such as JOURNAL_READ or CAVE_REACHED, are never gated.
        // Subtracting had leaves only new bits, which mark ORs back in.
        return (now | free) & ~had;
    }

    /**
     * Clears the marks of one quest: {@code "orb"}, {@code "eye"} or {@code "all"}.
     */
    public static void forget(ServerPlayer p, String quest) {
        // An unknown name drops nothing. "all" clears every bit outside KEPT_BY_ALL, which
        // includes COLLECTOR_TALKED and the early realm and paper marks.
        int drop = switch (quest) {
            case "orb" -> ORB_MARKS;
            case "eye" -> EYE_MARKS;
            case "all" -> ~KEPT_BY_ALL;
            default -> 0;
        };
        int had = marks(p);
        // Nothing is written, and nothing is marked dirty, unless at least one dropped bit was
        // actually set.
        if ((had & drop) != 0) {
            p.setData(ModAttachments.QUEST_LOG.get(), had & ~drop);
            QuestProgress.dirty(p);
        }
    }

    public static void paperRead(ServerPlayer p) {
        // reading the paper implies having it
        mark(p, QuestLog.PAPER_READ | QuestLog.PAPER_GOT);
    }

    public static void ironPaperGot(ServerPlayer p) {
        mark(p, QuestLog.IRON_PAPER);
    }

    public static void rockfallBlown(ServerPlayer p) {
        mark(p, QuestLog.IRON_BLOWN);
    }

    public static void journalRead(ServerPlayer p) {
        mark(p, QuestLog.JOURNAL_READ);
    }

    public static void iceBroken(ServerPlayer p) {
        mark(p, QuestLog.ICE_BROKEN);
    }

    public static void collectorTalked(ServerPlayer p) {
        mark(p, QuestLog.COLLECTOR_TALKED);
    }

    public static void odinMet(ServerPlayer p) {
        // The mark is booked wherever the player is. The advancement is given only in Asgard and
        // outside a story scene.
        mark(p, QuestLog.ODIN_MET);
        if (p != null && SpaceSites.inAsgard(p) && !PointbreakStory.inStoryScene(p)) {
            ModAdvancements.award(p, "odins_palace");
        }
    }

    public static void jackpot(ServerPlayer p) {
        mark(p, QuestLog.JACKPOT);
        ModAdvancements.award(p, "one_in_14000605");
    }

    /**
     * Marks every living player in {@code held} once the forge has turned out a gauntlet or Stormbreaker.
     */
    public static void forgeSurvived(MinecraftServer server, Iterable<UUID> held, ItemStack product) {
        if (server == null || held == null) return;
        // If the product is both a gauntlet and Stormbreaker, the gauntlet wins and FORGE_GAUNTLET
        // is marked.
        boolean gauntlet = product != null && product.getItem() instanceof GauntletItem;
        boolean storm = product != null && product.is(ModItems.STORMBREAKER.get());
        if (!gauntlet && !storm) return;
        for (UUID id : held) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Offline players and players who died during the forge are skipped, so only those
            // present and alive at the end get the mark.
            if (p == null || !p.isAlive()) continue;
            mark(p, gauntlet ? QuestLog.FORGE_GAUNTLET : QuestLog.FORGE_STORM);
        }
    }

    /**
     * Books the boss bits a kill stands for.
     */
    public static void slain(ServerPlayer p, String reason) {
        // trophies runs first so an unknown reason returns before anything is read off the player.
        // Boss bits live in BOSSES_SLAIN, separate from the quest marks.
        int bits = trophies(reason);
        if (p == null || bits == 0) return;
        int had = p.getData(ModAttachments.BOSSES_SLAIN.get());
        // The write happens only when some requested bit is missing. For "celestial", a player who
        // already holds the ronan bit still gets the celestial bit.
        if ((had & bits) != bits) {
            p.setData(ModAttachments.BOSSES_SLAIN.get(), had | bits);
            QuestProgress.dirty(p);
        }
    }

    public static void slainBy(MinecraftServer server, String fight, String reason) {
        if (server == null || BossTest.isTestFight(server, fight)) return; // test fights don't count
        BossFights.Fight f = BossFights.get(fight);
        if (f == null) return;
        // Every online player counted as a fighter in that fight is credited, not just the one who
        // landed the kill.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (f.isFighter(p)) slain(p, reason);
    }

    /**
     * The boss bits a death stands for, or none.
     */
    public static int trophies(String reason) {
        if (reason == null) return 0;
        return switch (reason) {
            case "red_skull" -> QuestBook.bossBit("red_skull");
            case "ronan" -> QuestBook.bossBit("ronan");
            // A celestial kill books the ronan bit as well.
            case "celestial" -> QuestBook.bossBit("ronan") | QuestBook.bossBit("celestial");
            case "skull_dragon" -> QuestBook.bossBit("skull_dragon");
            case "malekith" -> QuestBook.bossBit("malekith");
            case "ancient_one" -> QuestBook.bossBit("ancient_one");
            // vision counts as the ultron fight
            case "vision" -> QuestBook.bossBit("ultron");
            case "ultron" -> QuestBook.bossBit("ultron");
            case "wanda" -> QuestBook.bossBit("scarlet_witch");
            case "soul_stone" -> QuestBook.bossBit("soul_stone");
            case "gamma_beast" -> QuestBook.bossBit("gamma_beast");
            case "laufey" -> QuestBook.bossBit("laufey");
            case "loki" -> QuestBook.bossBit("loki");
            case "blackheart" -> QuestBook.bossBit("blackheart");
            default -> 0;
        };
    }

    /**
     * The slain bosses as booked, plus those that story progress shows were beaten.
     */
    public static int slain(ServerPlayer p) {
        // Stored bits are topped up from other progress. The malekith bit comes when AETHER_QUEST
        // is at least 6, and red_skull comes from a chapter flag.
        int bits = p.getData(ModAttachments.BOSSES_SLAIN.get());
        if (p.getData(ModAttachments.AETHER_QUEST.get()) >= 6) bits |= QuestBook.bossBit("malekith");
        if (ChapterProgress.has(p, 17179869184L)) bits |= QuestBook.bossBit("red_skull");
        return settle(p, bits);
    }

    private static int settle(ServerPlayer p, int bits) {
        // had already includes the bits derived in slain. Only bits that settle itself adds are
        // written back, so malekith and red_skull are derived again on every call instead of being
        // stored.
        int had = bits;
        try {
            if (ChapterProgress.has(p, 562949953421312L)) bits |= QuestBook.bossBit("gamma_beast");
            if (ChapterProgress.has2(p, 64L)) bits |= QuestBook.bossBit("laufey");
            if (ChapterProgress.has2(p, 274877906944L)) bits |= QuestBook.bossBit("loki");
            if (ChapterProgress.hasMark(p, "hf.blackheart")) bits |= QuestBook.bossBit("blackheart");
            if (DepthsQuest.has(p, "vd.victory")) bits |= QuestBook.bossBit("ultron");
        } catch (RuntimeException txn) {
            // progress can't be read just now: keep the bits as they came in
            return had;
        }
        // Stored bits are ORed in, never replaced, so bits already stored but absent from bits
        // survive.
        if (bits != had) p.setData(ModAttachments.BOSSES_SLAIN.get(), p.getData(ModAttachments.BOSSES_SLAIN.get()) | (bits & ~had));
        return bits;
    }

    private static boolean is(Level level, String dim) {
        return level.dimension().location().equals(MelmeLixMod.id(dim));
    }

    private static boolean is(ResourceKey<Level> key, String dim) {
        // A null key never matches.
        return key != null && key.location().equals(MelmeLixMod.id(dim));
    }

    /**
     * With flat set, height is ignored and the test becomes a vertical cylinder. Squared distances
     * avoid a square root: with r 40, dx 30 and dz 30 give 1800 against 1600, which is outside.
     */
    private static boolean near(ServerPlayer p, BlockPos at, double r, boolean flat) {
        if (at == null) return false;
        Vec3 c = Vec3.atCenterOf(at);
        double dx = p.getX() - c.x;
        double dy = flat ? 0 : p.getY() - c.y;
        double dz = p.getZ() - c.z;
        return dx * dx + dy * dy + dz * dz <= r * r;
    }

    private static int realm(Level level) {
        // At most one realm mark comes from the current dimension, and any other dimension gives
        // 0.
        return is(level, "knowhere") ? QuestLog.KNOWHERE_REACHED :
                is(level, "asgard") ? QuestLog.ASGARD_REACHED :
                        is(level, "morag") ? QuestLog.MORAG_REACHED :
                                is(level, "svartalfheim") ? QuestLog.SVART_REACHED :
                                        is(level, "vormir") ? QuestLog.VORMIR_REACHED :
                                                is(level, "nidavellir") ? QuestLog.NIDA_REACHED : 0;
    }

    /**
     * Reads new marks off where the player stands and what they carry.
     */
    static void look(ServerPlayer p) {
        // Spectators get no marks and no Mark 2 flight credit.
        if (p.isSpectator()) return;
        int had = marks(p);
        int add = 0;

        Level level = p.level();
        // Anything but creative counts, adventure mode included.
        boolean survival = !p.isCreative();

        // Asgard can come either from the dimension itself or from SpaceSites.inAsgard.
        add |= realm(level);
        if (SpaceSites.inAsgard(p)) add |= QuestLog.ASGARD_REACHED;
        // Asgard isn't counted while a story scene plays
        if ((add & QuestLog.ASGARD_REACHED) != 0 && PointbreakStory.inStoryScene(p))
            add &= ~QuestLog.ASGARD_REACHED;
        boolean collector = StoneQuests.collectorMet(p);
        // Once the Collector is met, being in any dimension other than Knowhere counts as
        // returned.
        if (collector && !is(level, "knowhere")) add |= QuestLog.RETURNED_EARTH;

        // Overworld sites: the Tesseract cave, Mjolnir's crash site and the Sanctum
        if (level instanceof ServerLevel sl && level.dimension() == Level.OVERWORLD && !WorldCompat.flatOverworld(p.getServer())) {
            if ((had & QuestLog.CAVE_REACHED) == 0) {
                BlockPos cave = TesseractCave.centre(sl);
                // The player must be within 10 blocks in 3D of the cave centre shifted by the
                // entrance offset, or anywhere inside the cave.
                if (cave != null && (near(p, cave.offset(IceCave.ENTRANCE), CAVE_NEAR, false)
                        || TesseractCave.inCave(sl, p.blockPosition()))) {
                    add |= QuestLog.CAVE_REACHED;
                }
            }
            String mj = "mjolnir";
            if ((had & QuestLog.CRASH_SITE) == 0 && QuestSites.revealed(p.getServer(), mj)
                    && near(p, QuestSites.centre(p.getServer(), mj), CRASH_NEAR, true)) {
                add |= QuestLog.CRASH_SITE;
            }
            String sanctum = "sanctum";
            if ((had & QuestLog.SANCTUM_FOUND) == 0 && QuestSites.revealed(p.getServer(), sanctum)
                    && near(p, QuestSites.centre(p.getServer(), sanctum), SANCTUM_NEAR, true)) {
                add |= QuestLog.SANCTUM_FOUND;
            }
        }

        // ironCave runs only while at least one of IRON_CAVE and IRON_WON is still missing.
        if (level instanceof ServerLevel sl && level.dimension() == Level.OVERWORLD
                && (had & (QuestLog.IRON_CAVE | QuestLog.IRON_WON)) != (QuestLog.IRON_CAVE | QuestLog.IRON_WON)) {
            add |= ironCave(p, sl, had);
        }

        boolean morag = is(level, "morag");
        boolean orb = false;
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            // A newspaper counts even in creative, and it yields either the iron mark or the
            // ordinary one, never both.
            if (s.is(ModItems.NEWSPAPER.get())) add |= NewspaperItem.isIron(s) ? QuestLog.IRON_PAPER : QuestLog.PAPER_GOT;
            // Old-universe items and creative-mode players are ignored for every other item mark.
            if (survival && !OldUniverse.is(s)) {
                if (s.is(ModItems.ORB.get()) || s.is(ModItems.POWER_STONE.get())) orb = true;
                if (ironArmour(s)) add |= QuestLog.IRON_ARMOR;
                if (s.is(ModItems.INFINITY_SMITHING_TEMPLATE.get())) add |= QuestLog.TEMPLATE_GOT;
                // a creative gauntlet doesn't count
                if (s.getItem() instanceof GauntletItem && !CreativeGauntletItem.is(s)) add |= QuestLog.GAUNTLET_GOT;
            }
        }
        // relics in the pocket dimension count as carried
        if (survival) for (ItemStack s : PocketRelics.of(p)) {
            if (OldUniverse.is(s)) continue;
            if (s.is(ModItems.ORB.get()) || s.is(ModItems.POWER_STONE.get())) orb = true;
            if (s.getItem() instanceof GauntletItem && !CreativeGauntletItem.is(s)) add |= QuestLog.GAUNTLET_GOT;
        }

        // Holding the Orb or the Power Stone while in Morag counts as the theft.
        if (morag && orb) add |= QuestLog.ORB_STOLEN;
        // away from Morag after the theft, with the power stone gathered
        if (!morag && (had & QuestLog.ORB_STOLEN) != 0
                && (p.getData(ModAttachments.STONES_GATHERED.get()) & 2) != 0) {
            add |= QuestLog.MORAG_ESCAPED;
        }
        // had | add lets a template picked up during this same scan count straight away.
        if (is(level, "nidavellir") && ((had | add) & QuestLog.TEMPLATE_GOT) != 0) {
            add |= QuestLog.GAUNTLET_NIDA;
        }

        // mark applies story gating, so part of add may still be held back.
        if ((had | add) != had) mark(p, add);
        mark2Flight(p);
    }

    // Consecutive looks that found the player flying in a Mark 2 suit.
    private static final Map<UUID, Integer> MARK2_FLYING = new HashMap<>();

    /**
     * Flying in a built-in Mark 2 suit on two scans in a row sets lab flag 8192. Any scan spent
     * not flying resets the count.
     */
    private static void mark2Flight(ServerPlayer p) {
        if (LabProgress.has(p, 8192)) return;
        boolean flying = SuitFlight.flying(p)
                && SuitRuntime.worn(p).map(w -> w.builtinMark() == 2).orElse(false);
        if (!flying) MARK2_FLYING.remove(p.getUUID());
        else if (MARK2_FLYING.merge(p.getUUID(), 1, Integer::sum) >= 2) {
            MARK2_FLYING.remove(p.getUUID());
            LabProgress.mark(p, 8192);
        }
    }

    private static boolean ironArmour(ItemStack s) {
        // Any single vanilla iron armour piece is enough.
        return s.is(Items.IRON_HELMET) || s.is(Items.IRON_CHESTPLATE)
                || s.is(Items.IRON_LEGGINGS) || s.is(Items.IRON_BOOTS);
    }

    /**
     * Iron Man cave marks: reaching a cave, and winning once the pass is blown and no insurgents are left alive.
     */
    private static int ironCave(ServerPlayer p, ServerLevel level, int had) {
        List<BlockPos> caves = IronCave.origins(p.getServer());
        if (caves.isEmpty()) return 0;
        IronManProgress.Rec rec = IronManProgress.of(p);
        boolean sealed = rec.has(8);
        // && binds tighter than ||. A held IRON_BLOWN mark counts on its own, while the record's
        // flag 16 counts only when flag 8 is not set.
        boolean blown = (had & QuestLog.IRON_BLOWN) != 0 || rec.has(16) && !sealed;
        int add = 0;
        for (BlockPos o : caves) {
            // Horizontal offset is measured from the block centre and height from the origin's y.
            // Every known cave origin is checked.
            double dx = p.getX() - (o.getX() + 0.5), dz = p.getZ() - (o.getZ() + 0.5), dy = p.getY() - o.getY();
            double flat = dx * dx + dz * dz;
            // dx 20 and dz 15 give 625, past 576 (24 squared) and so not near for IRON_CAVE, yet
            // inside 1024 (32 squared) for IRON_WON.
            if ((had & QuestLog.IRON_CAVE) == 0 && flat <= IRON_NEAR * IRON_NEAR && Math.abs(dy) < 16) add |= QuestLog.IRON_CAVE;
            // Winning also requires no living insurgent in the origin block's box grown by 64
            // horizontally and 32 vertically, which is a 129 by 65 by 129 block region.
            if ((had & QuestLog.IRON_WON) == 0 && blown && !sealed && flat <= IRON_YARD * IRON_YARD && Math.abs(dy) < 24
                    && level.getEntitiesOfClass(InsurgentEntity.class, new AABB(o).inflate(64, 32, 64), LivingEntity::isAlive).isEmpty())
                add |= QuestLog.IRON_WON;
        }
        return add;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The scan runs on ticks 29, 69, 109 and so on of the player's own tick count, once every
        // 40 ticks.
        if (p.tickCount % 40 != 29) return;
        look(p);
    }

    // Going from Vormir into the Soul Realm is the sacrifice.
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The sacrifice mark is booked before the scan, so its gating sees the state before
        // arrival. The scan then reads the new dimension at once instead of waiting for the next
        // tick slot.
        if (is(event.getFrom(), "vormir") && SoulRealm.KEY.equals(event.getTo()))
            mark(p, QuestLog.SACRIFICED);
        look(p);
    }
}
