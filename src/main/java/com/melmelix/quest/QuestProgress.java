/*
 * Builds each player's quest-book payload from scattered story state, sends it to the client only
 * when it changes, and answers progress queries for other systems. eval does the core work. It
 * takes raw per-step flags from cond and ownSteps, then walks every line's chapters in order to
 * decide which chapters are open and how far each quest counts, while progress marks quests
 * finished by someone else as complete and claimed. compute packs that evaluation into ints,
 * awards advancements and sends a one-time hint, and update compares the result with the last
 * payload kept in SENT. Login runs a fixed chain of settlers that patch saved marks before the
 * first paint; later repaints come from dirty marks and a 40-tick sweep per player.
 */
package com.melmelix.quest;

import com.melmelix.MelmeLixMod;
import com.melmelix.asgard.trial.TrialOfTheRelic;
import com.melmelix.courier.CourierEvent;
import com.melmelix.courier.NewspaperItem;
import com.melmelix.event.StoryEvents;
import com.melmelix.flashback.hellfire.Hellfire;
import com.melmelix.gauntlet.GemType;
import com.melmelix.initiative.InitiativeData;
import com.melmelix.ironman.design.SuitResearch;
import com.melmelix.ironman.lab.LabProgress;
import com.melmelix.ironman.lab.generator.ArcGenerators;
import com.melmelix.ironman.story.IronManProgress;
import com.melmelix.network.QuestBookPayload;
import com.melmelix.pointbreak.PointbreakStory;
import com.melmelix.quantum.story.AntManStory;
import com.melmelix.quantum.story.QuantumQuest;
import com.melmelix.registry.ModAttachments;
import com.melmelix.reset.OldUniverse;
import com.melmelix.rider.quest.RiderQuest;
import com.melmelix.rider.skybeast.SkyBeastQuest;
import com.melmelix.siege.SiegeQuest;
import com.melmelix.stones.StoneClaims;
import com.melmelix.stones.StoneRules;
import com.melmelix.storm.StormLoyalty;
import com.melmelix.storm.Weapon;
import com.melmelix.story.ChapterProgress;
import com.melmelix.svartalfheim.AetherQuest;
import com.melmelix.world.ModAdvancements;
import com.melmelix.world.WorldCompat;
import com.melmelix.world.wakanda.depths.DepthsQuest;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Progression;
import com.melmelix.worthy.Worthiness;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The quest book for each player: which steps are done, and whose. */
@EventBusSubscriber(modid = "melmelix")
public final class QuestProgress {

    /**
     * Last payload sent to each player. update compares the fresh payload against this entry, so
     * an unchanged book is not resent. It is emptied on logout and on server stop.
     */
    private static final Map<UUID, QuestBookPayload> SENT = new HashMap<>();
    // Players whose book changed; the next server tick repaints them at once
    // instead of waiting out the 40-tick sweep.
    private static final Set<UUID> DIRTY = new HashSet<>();

    /**
     * Static-only holder; never instantiated.
     */
    private QuestProgress() {}

    /** Repaint this player's quest book on the next server tick. */
    public static void dirty(ServerPlayer p) {
        // A null player is ignored. DIRTY is a set, so several changes to one player within a tick
        // still cause only one repaint.
        if (p != null) synchronized (DIRTY) { DIRTY.add(p.getUUID()); }
    }

    /**
     * Players without a server or network connection are skipped. Each call recomputes the whole
     * payload, so it costs a full eval. The payload is sent and recorded only when force is set or
     * it differs by equals from the last one. A player with no entry yet has last == null, which
     * never equals a payload, so the first call always sends.
     */
    public static void update(ServerPlayer p, boolean force) {
        if (p == null || p.server == null || p.connection == null) return;
        QuestBookPayload now = compute(p);
        QuestBookPayload last = SENT.get(p.getUUID());
        if (force || !now.equals(last)) {
            // Stored before sending, so the next compare sees exactly what the client was given.
            SENT.put(p.getUUID(), now);
            PacketDistributor.sendToPlayer(p, now);
        }
    }

    /** The client asked for the quest book: send the current state unconditionally. */
    public static void requested(ServerPlayer p) { update(p, true); }

    /** Older saves are balanced once per login (each settler is guarded by its own
     *  mark or is idempotent), then the book is painted. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The order matters. settleOdinsJewel may set OJ_LEGACY, which settleStoneQuests reads
        // next. settleKnowhere writes the gathered Space bit and quest-log bit 0x20 before
        // settleChapters evaluates which chapters are started. All settlers run before
        // QuestLog.look and the forced paint, so the first book already shows their marks.
        if (event.getEntity() instanceof ServerPlayer p) {
            settleOdinsJewel(p);
            TrialOfTheRelic.repair(p);
            settleStoneQuests(p);
            settleKnowhere(p);
            settleChapters(p);
            settlePassedStones(p);
            settleStoneRow(p);
            QuestLog.look(p);
            // Forced, so a fresh login always gets a book even if SENT still matched.
            update(p, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops both entries so departed UUIDs do not pile up; the next login sends with force
        // anyway.
        SENT.remove(event.getEntity().getUUID());
        synchronized (DIRTY) { DIRTY.remove(event.getEntity().getUUID()); }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Static maps outlive a single server in the JVM, so they are cleared for the next server
        // started in the same process.
        SENT.clear();
        synchronized (DIRTY) { DIRTY.clear(); }
    }

    /** Every player is rechecked on a 40-tick sweep. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Each player refreshes once every 40 of their own ticks, at ticks 31, 71, 111 and so on.
        // Players who joined at different times are therefore spread across different server
        // ticks.
        if (event.getEntity() instanceof ServerPlayer p && p.tickCount % 40 == 31) {
            update(p, false);
        }
    }

    /** Repaints the players marked dirty; the compare inside update skips unchanged books. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The set is copied and cleared under the lock, and the updates run outside it. The lock
        // is not held during the heavy evaluation, and marks added meanwhile wait for the next
        // tick.
        List<UUID> due;
        synchronized (DIRTY) {
            if (DIRTY.isEmpty()) return;
            due = new ArrayList<>(DIRTY);
            DIRTY.clear();
        }
        for (UUID id : due) {
            // getPlayer returns null for a player who has already left, and update returns at once
            // on null.
            update(event.getServer().getPlayerList().getPlayer(id), false);
        }
    }

    /** Flags bit 0: story mode off; the higher bits are the open chapters. */
    static QuestBookPayload compute(ServerPlayer p) {
        // With story mode off, no evaluation runs. Every quest packs to 0 with an empty claimer,
        // flags are 1, args are empty and essentials are fixed at 15. Progression, advancements
        // and the Orb hint are all skipped.
        boolean off = StoryMode.off(p.server);
        List<QuestBook.Quest> all = QuestBook.ALL;
        if (off) {
            // No story: every quest reads empty and unclaimed.
            List<Integer> none = new ArrayList<>(all.size());
            List<String> nobody = new ArrayList<>(all.size());
            for (int i = 0; i < all.size(); i++) { none.add(0); nobody.add(""); }
            return new QuestBookPayload(none, nobody, QuestLog.slain(p), stones(p), 1,
                    AbilityBook.known(p), Map.of(), 15);
        }
        // Everything below reads this single evaluation, so the book, Progression and the awards
        // all agree.
        Eval e = eval(p, off, QuestLog.marks(p));
        // Quests completed by the player themself (not claimed by another).
        boolean[] own = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) {
            // A quest claimed by another has done set to its full step count by progress, so
            // claimed must be excluded here.
            own[i] = e.done[i] >= all.get(i).steps().size() && !e.claimed[i];
        }
        Progression.update(p, own);
        List<Integer> quests = new ArrayList<>(all.size());
        for (int i = 0; i < all.size(); i++) {
            QuestBook.Quest q = all.get(i);
            int n = q.steps().size();
            boolean complete = e.done[i] >= n;
            // Secret quests stay off the book until completed.
            boolean revealed;
            if (q.secret()) {
                revealed = complete;
            } else {
                // The Orb is also revealed once its parent quest is complete.
                int pi = "the_orb".equals(q.id()) ? QuestBook.index(q.parent()) : -1;
                // A non-secret quest shows when it is top-level, has any counted step, or is
                // unlocked. The Orb has one more case: it also shows when its parent is complete,
                // even if other gates keep it locked.
                revealed = off || q.parent() == null || e.done[i] > 0 || e.unlocked[i]
                        || (pi >= 0 && e.done[pi] >= all.get(pi).steps().size());
            }
            // Packing: the low five bits hold the counted steps, capped at 31; bit 5 means
            // revealed and bit 6 means claimed. Example: 4 steps counted, revealed, not claimed
            // gives 4 | 32 = 36. A six-step quest claimed by another gives 6 | 32 | 64 = 102.
            int v = Math.min(e.done[i], 31);
            if (revealed) v |= 32;
            if (e.claimed[i]) v |= 64;
            quests.add(v);
            // Award the advancement of each quest the player completed themself.
            if (complete && !e.claimed[i] && q.advancement() != null
                    && !"odins_jewel".equals(q.id())) {
                // Runs on every compute while the quest is complete. Claimed quests never award,
                // and odins_jewel is left out here.
                ModAdvancements.award(p, q.advancement());
            }
        }
        // Announce once that the Orb has opened.
        int orbQi = QuestBook.index("the_orb");
        // The hint needs the Orb unlocked with nothing counted and not claimed. setMark's result
        // gates the message, so the same mark both records the hint and limits it.
        if (orbQi >= 0 && e.unlocked[orbQi] && e.done[orbQi] == 0 && !e.claimed[orbQi]
                && ChapterProgress.setMark(p, "r238.orb_hint")) {
            p.sendSystemMessage(
                    Component.translatable("message.melmelix.r238on.orb_open")
                            .withStyle(ChatFormatting.GOLD));
        }
        // The chapter bits sit one place above the story-off bit. List.of copies the claimer array
        // into an immutable list.
        return new QuestBookPayload(quests, List.of(e.claimers), QuestLog.slain(p), stones(p),
                (off ? 1 : 0) | (chapters(e) << 1), AbilityBook.known(p), args(p), essentials(p, e));
    }

    /** Bit 0: Box of Scraps is completed. Bits 1 and 2: Taking Flight is begun
     *  (or its first step done), or the lab has flag 1. */
    static int essentials(ServerPlayer p, Eval e) {
        // Taking Flight's raw first step is read from e.steps because progress counts steps only
        // while the quest is unlocked. A first step done inside a still-closed chapter therefore
        // sets bits 1 and 2 even though done is 0. The value 6 sets both bits at once.
        int bits = 0;
        int box = QuestBook.index("box_of_scraps");
        if (box >= 0 && e.done[box] >= QuestBook.ALL.get(box).steps().size()) bits |= 1;
        int tf = QuestBook.index("taking_flight");
        boolean parcel = tf >= 0 && (e.done[tf] > 0 || e.steps[tf] != null
                && e.steps[tf].length > 0 && e.steps[tf][0]);
        if (parcel || LabProgress.has(p, 1)) bits |= 6;
        return bits;
    }

    /** Per-quest argument values for journal lines that carry data. */
    static Map<String, String> args(ServerPlayer p) {
        // The cave is named only once the first Frozen on Ice step is set.
        String cave = ChapterProgress.stepsSet(p, "frozen_on_ice") >= 1
                ? InitiativeData.cave(p.server) : "";
        // Gamma clues heard: bits 57-59 of the chapter flags; bit 53 counts as all three.
        long f = ChapterProgress.flags(p);
        // Example: with bits 57 and 59 set, heard is 2. Bit 53 overrides the count to 3.
        int heard = Long.bitCount(f & 0x0E00000000000000L);
        if ((f & 0x20000000000000L) != 0) heard = 3;
        String site = (ChapterProgress.flags2(p) & 3L) != 0
                ? PointbreakStory.coords(p.server) : "";
        // An empty cave name or site becomes "???", so the book shows a placeholder until the data
        // exists.
        return Map.of("frozen_on_ice", cave.isEmpty() ? "???" : cave,
                "the_gamma_trail", String.valueOf(heard),
                "unworthy", site.isEmpty() ? "???" : site);
    }

    /** One bit per open chapter, in QuestBook flat order (bit ci, at most 30). */
    static int chapters(Eval e) {
        // Capped at 30 chapters so the highest bit is 29; after compute's shift by one it lands on
        // bit 30, leaving the sign bit clear. Example: chapters 0 and 2 open give 5, and compute
        // sends 10.
        int bits = 0;
        for (int ci = 0; ci < e.chapterOpen.length && ci < 30; ci++) {
            if (e.chapterOpen[ci]) bits |= 1 << ci;
        }
        return bits;
    }

    /** Whether every step of the quest is done (or it was claimed by another). */
    public static boolean complete(ServerPlayer p, String quest) {
        // Runs a full eval per call. A quest claimed by another also reports true, because
        // progress sets its count to the step total.
        int qi = QuestBook.index(quest);
        if (p == null || qi < 0) return false;
        Eval e = eval(p, StoryMode.off(p.server), QuestLog.marks(p));
        return e.done[qi] >= QuestBook.ALL.get(qi).steps().size();
    }

    /** Number of completed steps of the quest; 0 for an unknown quest or no player. */
    public static int stepsDone(ServerPlayer p, String quest) {
        int qi = QuestBook.index(quest);
        if (p == null || qi < 0) return 0;
        // Counts only leading steps reached while the quest is unlocked. A closed quest reports 0,
        // and a claimed one reports its full step count.
        return eval(p, StoryMode.off(p.server), QuestLog.marks(p)).done[qi];
    }

    /** A copy of the server-side evaluation. */
    public record View(int[] done, boolean[] unlocked, boolean[] chapterOpen) {}

    /**
     * The arrays are cloned, so the caller holds its own copies and never the evaluation's
     * internals.
     */
    public static View view(ServerPlayer p) {
        Eval e = eval(p, StoryMode.off(p.server), QuestLog.marks(p));
        return new View(e.done.clone(), e.unlocked.clone(), e.chapterOpen.clone());
    }

    /** Is the chapter containing this quest open? Unknown chapters count as open. */
    public static boolean chapterOpen(ServerPlayer p, String quest) {
        // A quest with no chapter, or a null player, counts as open without evaluating anything.
        QuestBook.Chapter c = QuestBook.chapterOf(quest);
        int ci = c == null ? -1 : QuestBook.chapterIndex(c);
        if (p == null || ci < 0) return true;
        return eval(p, StoryMode.off(p.server), QuestLog.marks(p)).chapterOpen[ci];
    }

    // Marks guarding the one-time settlers below.
    static final String OJ_SETTLED = "ojm.settled";
    /**
     * OJ_LEGACY is read by cond for odins_jewel and by legacyKnowhere, so setting it counts those
     * steps for this player.
     */
    static final String OJ_LEGACY = "oj.legacy";
    static final String PASSED_SETTLED = "stones.passed.v274";
    /**
     * This is only a prefix; the stored mark is it plus the artifact id, as in passed below.
     */
    static final String PASSED = "stones.passed.";
    /**
     * progress reads MIND_KEPT to keep ship_of_theseus open even when its parent is incomplete.
     */
    static final String MIND_KEPT = "qb.mind_kept";
    static final String ROW_SETTLED = "qb.r275";
    static final String SQ_SETTLED = "ojm.r137sq";

    /** Whether the road past this stone was kept (never for the Tesseract). */
    public static boolean passed(ServerPlayer p, Milestones.Artifact a) {
        // The Tesseract is excluded whatever marks exist.
        return p != null && a != null && a != Milestones.Artifact.TESSERACT
                && ChapterProgress.hasMark(p, PASSED + a.id());
    }

    /** Once per save: a won Trial of the Relic keeps the Mind Stone quest open. */
    static void settleStoneRow(ServerPlayer p) {
        // The guard is set before the trial is checked. A trial won after the first settled login
        // never sets MIND_KEPT through this path.
        if (ChapterProgress.hasMark(p, ROW_SETTLED)) return;
        ChapterProgress.setMark(p, ROW_SETTLED);
        if (TrialOfTheRelic.won(p)) {
            ChapterProgress.setMark(p, MIND_KEPT);
        }
    }

    /** Once per save: a stone won by someone else, whose later quests this player
     *  had already begun, is marked as passed. The Tesseract is exempt. */
    static void settlePassedStones(ServerPlayer p) {
        // Story mode off returns before the guard is written, so the settler runs again at a later
        // login once story mode is on.
        if (StoryMode.off(p.server)) return;
        if (ChapterProgress.hasMark(p, PASSED_SETTLED)) return;
        ChapterProgress.setMark(p, PASSED_SETTLED);
        MinecraftServer server = p.server;
        int marks = QuestLog.marks(p);
        for (QuestBook.Quest q : QuestBook.ALL) {
            Milestones.Artifact a = q.artifact();
            if (a == null || a == Milestones.Artifact.TESSERACT) continue;
            // Only stones already obtained, or whose boss is down, are considered, and only when
            // this player neither claims nor bears them.
            if (!Milestones.obtained(server, a) && !Milestones.bossDown(server, a)) continue;
            if (StoneClaims.has(p, a) || StoryProgress.bearer(p, a)) continue;
            // Past its road means some strong step of a descendant quest is set.
            boolean past = false;
            // Checks every quest that descends from q and stops once one is found. Only cond's
            // strong steps count, evaluated with story mode on; worth witnesses are ignored.
            for (int qi = 0; qi < QuestBook.ALL.size() && !past; qi++) {
                QuestBook.Quest later = QuestBook.ALL.get(qi);
                if (!descends(later, q.id())) continue;
                for (boolean d : cond(p, later, false, marks)[1]) past |= d;
            }
            if (!past) continue;
            // Logs only when setMark reports the mark as newly set.
            if (ChapterProgress.setMark(p, PASSED + a.id())) {
                LogUtils.getLogger().info(
                        "Infinity Bound: {}'s road past {} (won by another before R270) kept",
                        p.getGameProfile().getName(), q.id());
            }
        }
    }

    /** q descends from ancestor along the parent chain (at most 64 hops). */
    private static boolean descends(QuestBook.Quest q, String ancestor) {
        // Follows parent ids upward. The 64-hop limit stops a cyclic parent chain from looping
        // forever, and an unknown parent id ends the walk. Example: if q's parent is B and B's
        // parent is A, then descends(q, "A") returns true on the second hop.
        String parent = q.parent();
        for (int hops = 0; parent != null && hops < 64; hops++) {
            if (parent.equals(ancestor)) return true;
            int pi = QuestBook.index(parent);
            parent = pi < 0 ? null : QuestBook.ALL.get(pi).parent();
        }
        return false;
    }

    /** Once per save: a finished Tesseract keeps its legacy only when the player
     *  was already on the road to Knowhere or the Collector. */
    static void settleOdinsJewel(ServerPlayer p) {
        // The guard is set first, so this decision is made once per save whatever the outcome. The
        // legacy is considered only if the Tesseract was finished by chapter 3, the stone_space
        // advancement, or story progress.
        if (ChapterProgress.hasMark(p, OJ_SETTLED)) return;
        ChapterProgress.setMark(p, OJ_SETTLED);

        boolean wasDone = ChapterProgress.ch3Done(p) || advanced(p, "stone_space")
                || StoryProgress.done(p.server, Milestones.Artifact.TESSERACT);
        if (!wasDone) return;
        boolean onRoad = p.getData(ModAttachments.KNOWHERE_VISITED.get()) || StoneQuests.collectorMet(p)
                || p.getData(ModAttachments.COLLECTOR_TALE.get()) || odin(p, Milestones.Artifact.TESSERACT)
                || p.getData(ModAttachments.STONES_GATHERED.get()) != 0;
        if (!onRoad) {
            // Evaluated before OJ_LEGACY exists, so the knowhere and the_collector steps here come
            // only from quest-log bits or the collector tale. An unknown quest id contributes an
            // empty array.
            Eval e = eval(p, false, QuestLog.marks(p));
            for (String id : new String[]{"knowhere", "the_collector"}) {
                int qi = QuestBook.index(id);
                for (boolean d : qi < 0 ? new boolean[0] : e.steps[qi]) onRoad |= d;
            }
        }
        if (onRoad) {
            ChapterProgress.setMark(p, OJ_LEGACY);
        }
    }

    /** Once per save: keeps the Knowhere and Collector marks already earned and
     *  clears a stale Odin remark on the Tesseract. */
    static void settleStoneQuests(ServerPlayer p) {
        // Acts only when Odin had remarked on the Tesseract and no OJ_LEGACY was kept. Progress is
        // read first, while the remark bit still feeds legacyKnowhere.
        if (ChapterProgress.hasMark(p, SQ_SETTLED)) return;
        ChapterProgress.setMark(p, SQ_SETTLED);
        if (!odin(p, Milestones.Artifact.TESSERACT) || ChapterProgress.hasMark(p, OJ_LEGACY)) return;
        int marks = QuestLog.marks(p);
        Eval e = eval(p, false, marks);
        boolean pastCollector = p.getData(ModAttachments.COLLECTOR_TOLD.get()) != 0
                || StoneQuests.orb(p) >= 1;
        for (String id : new String[]{"the_orb", "the_infinite", "come_to_bargain", "ship_of_theseus",
                "soul_for_a_soul"}) {
            int qi = QuestBook.index(id);
            for (boolean d : qi < 0 ? new boolean[0] : e.steps[qi]) pastCollector |= d;
        }
        boolean pastKnowhere = pastCollector || StoneQuests.collectorMet(p)
                || p.getData(ModAttachments.COLLECTOR_TALE.get());
        // Knowhere is implied by the Collector. Example: pastCollector true gives add = 0x1000020.
        // The log is rewritten only if this adds a bit.
        int add = (pastKnowhere ? 0x20 : 0) | (pastCollector ? 0x1000000 : 0);
        if ((marks | add) != marks) {
            p.setData(ModAttachments.QUEST_LOG.get(), marks | add);
        }
        // The Tesseract remark bit is cleared only after its effect on the knowhere and
        // the_collector steps has been made permanent through quest-log bits 0x20 and 0x1000000.
        // With the bit gone, legacyKnowhere's second branch no longer holds.
        p.setData(ModAttachments.ODIN_COMMENTED.get(),
                p.getData(ModAttachments.ODIN_COMMENTED.get()) & ~Milestones.Artifact.TESSERACT.bit());
        LogUtils.getLogger().info(
                "Infinity Bound: {}'s stale Tesseract remark cleared (kept: Knowhere {}, the Collector {})",
                p.getGameProfile().getName(), pastKnowhere, pastCollector);
        // Queues a repaint in addition to the forced paint at the end of login.
        dirty(p);
    }

    /** A won trial counts the Space Stone as gathered and keeps Knowhere reached. */
    static void settleKnowhere(ServerPlayer p) {
        // There is no guard, so this runs on every login, but each write happens only when its bit
        // is missing.
        if (StoryMode.off(p.server) || !TrialOfTheRelic.won(p)) return;
        int got = p.getData(ModAttachments.STONES_GATHERED.get());
        // Gathered bit 1 is what stones() shows as Space and what the courier quest's second step
        // reads.
        if ((got & 1) == 0) {
            p.setData(ModAttachments.STONES_GATHERED.get(), got | 1);
        }
        int marks = QuestLog.marks(p);
        // Bit 0x20 is set only if the Collector was met; the trial alone does not reach Knowhere.
        if ((marks & 0x20) == 0 && StoneQuests.collectorMet(p)) {
            p.setData(ModAttachments.QUEST_LOG.get(), marks | 0x20);
            LogUtils.getLogger().info(
                    "Infinity Bound: {} past the Trials: Knowhere kept reached", p.getGameProfile().getName());
        }
        // Called even when nothing changed; update's compare then sends nothing.
        dirty(p);
    }

    /** Bit 31 of the quest log marks a save as checked; bit 30 opens every chapter
     *  the player has already started. */
    static void settleChapters(ServerPlayer p) {
        // Quest-log bits 30 and 31 form three states. Bit 30 set means this is finished. Bit 31
        // alone means every login rechecks: bit 30 is set once Box of Scraps is complete and an
        // infinity_stones chapter has begun. Neither bit means the first check: bit 31 is written,
        // with bit 30 added for old saves. Example: marks 0 and a newspaper in the inventory give
        // 0xC0000000.
        int m = QuestLog.marks(p);
        if ((m & 0x40000000) != 0) return;
        // Evaluated with the current marks before bit 30 exists. started reads raw steps, which do
        // not depend on chapters being open.
        Eval e = eval(p, StoryMode.off(p.server), m);
        if ((m & 0x80000000) != 0) {
            int box = QuestBook.index("box_of_scraps");
            boolean onRoad = false;
            for (QuestBook.Line line : QuestBook.LINES) {
                // Starting at 1 skips the first chapter of each line, which is open by default.
                for (int i = 1; i < line.chapters().size(); i++) {
                    if ("infinity_stones".equals(line.chapters().get(i).id())) {
                        onRoad |= started(e, line.chapters().get(i));
                    }
                }
            }
            if (box >= 0 && e.done[box] >= QuestBook.ALL.get(box).steps().size() && onRoad) {
                QuestLog.mark(p, 0x40000000);
            }
            return;
        }
        // The cast selects the Predicate overload of contains.
        boolean old = CourierEvent.hadPaper(p)
                || p.getInventory().contains((Predicate<ItemStack>) s -> NewspaperItem.is(s, ""));
        for (QuestBook.Line line : QuestBook.LINES) {
            for (int i = 1; i < line.chapters().size(); i++) {
                old |= started(e, line.chapters().get(i));
            }
        }
        QuestLog.mark(p, 0x80000000 | (old ? 0x40000000 : 0));
    }

    /** The evaluated state of every quest and chapter for one player. */
    static final class Eval {
        /**
         * Per quest, the number of leading steps that count (0 to the step count), or the full
         * count when claimed.
         */
        final int[] done;
        final boolean[] claimed;
        final boolean[] unlocked;
        /**
         * Raw per-step flags from ownSteps, filled regardless of whether the quest is unlocked.
         */
        final boolean[][] steps;
        /**
         * The claimer's name, or "" for none or for this player.
         */
        final String[] claimers;
        /**
         * Indexed by QuestBook.chapterIndex.
         */
        final boolean[] chapterOpen = new boolean[QuestBook.CHAPTERS.size()];
        /**
         * eval always overwrites this default.
         */
        boolean roads = true;

        Eval(int n) {
            done = new int[n];
            claimed = new boolean[n];
            unlocked = new boolean[n];
            steps = new boolean[n][];
            claimers = new String[n];
        }
    }

    /**
     * First pass: raw step flags for every quest. Second pass: lines in QuestBook.LINES order and
     * chapters in line order. A chapter's gate can only rely on quests already processed; done is
     * still 0 for quests in lines not reached yet, so the order of LINES matters.
     */
    static Eval eval(ServerPlayer p, boolean off, int marks) {
        MinecraftServer server = p.server;
        List<QuestBook.Quest> all = QuestBook.ALL;
        Eval e = new Eval(all.size());
        for (int qi = 0; qi < all.size(); qi++) {
            e.steps[qi] = ownSteps(p, all.get(qi), off, marks);
        }
        // Story mode off or a flat overworld opens every chapter and stone road.
        boolean free = off || WorldCompat.flatOverworld(server);
        e.roads = free || stoneRoadsOpen(p);
        for (QuestBook.Line line : QuestBook.LINES) {
            // true, so the first chapter of a line opens unless it names an after quest or joins
            // an unfinished chapter.
            boolean before = true;
            for (QuestBook.Chapter c : line.chapters()) {
                int ci = QuestBook.chapterIndex(c);
                // An unknown after id falls back to the previous chapter's completion.
                int ai = c.after() == null ? -1 : QuestBook.index(c.after());
                // A chapter opens after its named quest, or else after the previous chapter.
                boolean gate = ai < 0 ? before : e.done[ai] >= all.get(ai).steps().size();
                // Joined chapters must have their main quests complete.
                for (String j : QuestBook.joins(c.id())) {
                    QuestBook.Chapter jc = QuestBook.chapter(j);
                    for (QuestBook.Quest jq : jc == null ? List.<QuestBook.Quest>of() : jc.quests()) {
                        int ji = QuestBook.index(jq.id());
                        // Only main quests block the join; side and secret quests do not.
                        if (!jq.side() && !jq.secret() && ji >= 0 && e.done[ji] < jq.steps().size()) {
                            gate = false;
                        }
                    }
                }
                // && binds tighter than ||. A chapter therefore opens through its gate, through
                // free, or when quest-log bit 30 is set and the player already has a step in it.
                boolean open = gate || free || (marks & 0x40000000) != 0 && started(e, c);
                e.chapterOpen[ci] = open;
                boolean complete = true;
                for (QuestBook.Quest q : c.quests()) {
                    int qi = QuestBook.index(q.id());
                    // Quests are processed in chapter order, so a quest whose parent sits earlier
                    // in the same chapter sees that parent's done value.
                    progress(p, e, qi, off, open, marks);
                    // When opensNext is named, only that quest's completion lets the next chapter
                    // open. Otherwise all main quests must be complete.
                    boolean counts = c.opensNext() == null ? !q.side() && !q.secret() : q.id().equals(c.opensNext());
                    if (counts && e.done[qi] < q.steps().size()) {
                        complete = false;
                    }
                }
                before = complete;
            }
        }
        return e;
    }

    /**
     * True if any raw step of any quest in the chapter is set, whether or not the chapter is open.
     */
    private static boolean started(Eval e, QuestBook.Chapter c) {
        for (QuestBook.Quest q : c.quests()) {
            for (boolean d : e.steps[QuestBook.index(q.id())]) {
                if (d) return true;
            }
        }
        return false;
    }

    /** Which steps count as done: a strong step also fills every step before it;
     *  otherwise steps fill in order. With story mode off any later step fills the earlier ones. */
    private static boolean[] ownSteps(ServerPlayer p, QuestBook.Quest q, boolean off, int marks) {
        // Examples with four steps. Story mode off, conditions [F,F,T,F]: result [T,T,T,F]. Story
        // on, step 2 strong: back is [T,T,T,F], and so is the result. A worth witness alone at
        // step 2 with step 0 met gives [T,F,F,F], because a witness needs the step before it.
        int n = q.steps().size();
        boolean[][] cs = cond(p, q, off, marks);
        boolean[] c = cs[0];
        boolean[] strong = cs[1];
        boolean[] d = new boolean[n];
        if (off) {
            for (int i = n - 1; i >= 0; i--) {
                d[i] = c[i] || i + 1 < n && d[i + 1];
            }
        } else {
            boolean[] back = new boolean[n];
            for (int i = n - 1; i >= 0; i--) {
                back[i] = strong[i] || i + 1 < n && back[i + 1];
            }
            for (int i = 0; i < n; i++) {
                d[i] = back[i] || c[i] && (i == 0 || d[i - 1]);
            }
        }
        return d;
    }

    /**
     * A quest is unlocked when its chapter is open and its parent is satisfied. The parent counts
     * as satisfied if there is none, if it sits at the same or a later index (not yet evaluated),
     * if it is complete, or if the quest is kept. AFTER_ULTRON quests also need open stone roads,
     * unless their own deed step is already set.
     */
    private static void progress(ServerPlayer p, Eval e, int qi, boolean off, boolean chapterOpen, int marks) {
        MinecraftServer server = p.server;
        List<QuestBook.Quest> all = QuestBook.ALL;
        QuestBook.Quest q = all.get(qi);
        int n = q.steps().size();
        boolean[] d = e.steps[qi];
        int parent = q.parent() == null ? -1 : QuestBook.index(q.parent());
        // Only artifact quests have an own deed; got also requires the deed to be within the step
        // range.
        int own = q.artifact() == null ? -1 : deed(q);
        boolean got = own >= 0 && own < n && d[own];
        boolean kept = got || "ship_of_theseus".equals(q.id()) && ChapterProgress.hasMark(p, MIND_KEPT);
        boolean open = chapterOpen
                && (off || parent < 0 || parent >= qi || e.done[parent] >= all.get(parent).steps().size() || kept)
                && (e.roads || got || !AFTER_ULTRON.contains(q.id()));
        int k = 0;
        while (open && k < n && d[k]) k++;
        String who = "";
        int deed = deed(q);
        boolean news = "courier".equals(q.id());
        // A quest finished by someone else counts as complete and claimed.
        if (k < n && over(p, q) && (deed < 0 || !d[deed]) && (!news || (marks & 0x40000000) != 0)) {
            k = n;
            e.claimed[qi] = true;
            if (q.artifact() != null) {
                // The claimer is blanked when it matches this player's name, so the player's own
                // win shows no claimer.
                who = "odins_jewel".equals(q.id()) ? StoneClaims.first(server, Milestones.Artifact.TESSERACT)
                        : Milestones.obtainer(server, q.artifact());
                if (who.equals(p.getGameProfile().getName())) {
                    who = "";
                }
            }
        }
        // Every processed quest gets all three values. claimed stays false unless set above.
        e.done[qi] = k;
        e.unlocked[qi] = open;
        e.claimers[qi] = who;
    }

    public static boolean unlocked(ServerPlayer p, String quest) {
        // Story mode off or an unknown quest counts as unlocked.
        if (p == null || StoryMode.off(p.server)) return true;
        int qi = QuestBook.index(quest);
        return qi < 0 || eval(p, false, QuestLog.marks(p)).unlocked[qi];
    }

    /** Quests that wait until the stone roads are open. */
    static final Set<String> AFTER_ULTRON = Set.of("the_orb", "the_infinite", "come_to_bargain", "ship_of_theseus",
            "soul_for_a_soul", "bring_me_thanos", "do_it_myself");

    /**
     * Any one of these opens the roads. The mask 6 is gathered bits 2 and 4, which stones() shows
     * as Power and Reality; the Space bit alone does not count.
     */
    public static boolean stoneRoadsOpen(ServerPlayer p) {
        if (p == null || p.server == null || StoryMode.off(p.server) || WorldCompat.flatOverworld(p.server)) {
            return true;
        }
        if (DepthsQuest.has(p, "vd.credits")) return true;
        return p.getData(ModAttachments.ORB_QUEST.get()) >= 1
                || p.getData(ModAttachments.COLLECTOR_TOLD.get()) != 0
                || p.getData(ModAttachments.AETHER_QUEST.get()) > 0
                || p.getData(ModAttachments.EYE_QUEST.get()) > 0
                || p.getData(ModAttachments.MIND_QUEST.get()) > 0
                || (p.getData(ModAttachments.STONES_GATHERED.get()) & 6) != 0;
    }

    /** Whether the quest is unlocked and the step before the given one is done. */
    static boolean ready(ServerPlayer p, String quest, int step, int marks) {
        // Reads raw steps, not the in-order count. A step past the end is clamped, so step 7 of a
        // five-step quest checks steps[4]; step 0 or below needs only the unlock.
        if (StoryMode.off(p.server)) return true;
        int qi = QuestBook.index(quest);
        if (qi < 0) return true;
        Eval e = eval(p, false, marks);
        return e.unlocked[qi] && (step <= 0 || e.steps[qi][Math.min(step, e.steps[qi].length) - 1]);
    }

    public static String questOf(Milestones.Artifact a) {
        // The switch expression has no default, so the compiler requires every artifact to be
        // mapped here.
        return switch (a) {
            case TESSERACT -> "odins_jewel";
            case ORB -> "the_orb";
            case AETHER -> "the_infinite";
            case EYE -> "come_to_bargain";
            case MIND -> "ship_of_theseus";
            case SOUL -> "soul_for_a_soul";
        };
    }

    /** Odin may remark on a stone once its quest is claimed, or unlocked with the
     *  second-to-last step done. Never on the Tesseract. */
    public static boolean odinMayRemark(ServerPlayer p, Milestones.Artifact a) {
        // The second-to-last raw step is checked. Example: a seven-step quest checks steps[5].
        // Quests with fewer than two steps need only the unlock.
        if (a == Milestones.Artifact.TESSERACT) return false;
        if (p == null || StoryMode.off(p.server)) return true;
        int qi = QuestBook.index(questOf(a));
        if (qi < 0) return true;
        Eval e = eval(p, false, QuestLog.marks(p));
        int n = e.steps[qi].length;
        return e.claimed[qi] || e.unlocked[qi] && (n < 2 || e.steps[qi][n - 2]);
    }

    public static boolean odinReturnReady(ServerPlayer p, Milestones.Artifact a) {
        // The Mind stone depends on bearing alone. Unlike odinMayRemark, a claim is not enough
        // here, and story mode off skips only the unlock test.
        if (p == null || a == Milestones.Artifact.TESSERACT) return false;
        if (a == Milestones.Artifact.MIND) return StoryProgress.bearer(p, a);
        int qi = QuestBook.index(questOf(a));
        if (qi < 0) return false;
        boolean off = StoryMode.off(p.server);
        Eval e = eval(p, off, QuestLog.marks(p));
        int n = e.steps[qi].length;
        return n >= 2 && e.steps[qi][n - 2] && (off || e.unlocked[qi]);
    }

    /** The step at which the quest's own deed is done; -1 when it has none. */
    private static int deed(QuestBook.Quest q) {
        // This index is checked in progress: a player who set this step themselves is never marked
        // as claimed. For the_orb, step 3 is also the step set by the gathered Power bit or by
        // bearing the Orb.
        return switch (q.id()) {
            case "odins_jewel" -> 1;
            case "the_orb" -> 3;
            case "the_infinite" -> 6;
            case "come_to_bargain" -> 5;
            case "ship_of_theseus" -> 0;
            case "soul_for_a_soul" -> 4;
            case "courier" -> 0;
            default -> -1;
        };
    }

    /** Whether the quest's story is already over on this server. */
    private static boolean over(ServerPlayer p, QuestBook.Quest q) {
        // odins_jewel is over only under the single-claim rule once any claim on the Tesseract
        // exists. Other artifact quests use per-player story progress.
        MinecraftServer server = p.server;
        if ("odins_jewel".equals(q.id())) {
            return !StoneRules.multiple(server) && StoneClaims.any(server, Milestones.Artifact.TESSERACT);
        }
        if (q.artifact() != null) {
            return StoryProgress.done(p, q.artifact());
        }
        if ("courier".equals(q.id())) {
            return StoryEvents.isDone(server, "courier") && !CourierEvent.delivering(server);
        }
        return false;
    }

    private static boolean advanced(ServerPlayer p, String id) {
        // Always false when OldUniverse says advancements do not count. An unregistered
        // advancement id is also false.
        if (!OldUniverse.advancementsCount(p)) return false;
        AdvancementHolder holder = p.server.getAdvancements().get(MelmeLixMod.id(id));
        return holder != null && p.getAdvancements().getOrStartProgress(holder).isDone();
    }

    private static boolean legacyKnowhere(ServerPlayer p) {
        // Knowhere and the Collector count as reached from legacy state: either the collector
        // tale, or a kept Tesseract legacy alongside Odin's Tesseract remark.
        return p.getData(ModAttachments.COLLECTOR_TALE.get())
                || (odin(p, Milestones.Artifact.TESSERACT) && ChapterProgress.hasMark(p, OJ_LEGACY));
    }

    private static boolean worth(ServerPlayer p, Gate g) {
        // True when the player's worthiness reaches the gate's threshold on this server.
        return Worthiness.get(p) >= g.get(p.server);
    }

    private static boolean odin(ServerPlayer p, Milestones.Artifact a) {
        // One bit per artifact, taken from a.bit().
        return (p.getData(ModAttachments.ODIN_COMMENTED.get()) & a.bit()) != 0;
    }

    private static boolean slew(ServerPlayer p, String boss) {
        // True when the boss's bit is set in the slain mask.
        return (QuestLog.slain(p) & QuestBook.bossBit(boss)) != 0;
    }

    /** Returns {conditions, strong steps}: the conditions are the strong steps
     *  plus the worth witnesses, which only count in order. */
    static boolean[][] cond(ServerPlayer p, QuestBook.Quest q, boolean off, int m) {
        // s holds strong steps, which fill every earlier step through ownSteps. w holds worth
        // witnesses, which count only in order. Quests not listed here return all-false arrays of
        // their length.
        MinecraftServer server = p.server;
        int gathered = p.getData(ModAttachments.STONES_GATHERED.get());
        int n = q.steps().size();
        boolean[] s = new boolean[n];
        boolean[] w = new boolean[n];
        switch (q.id()) {
            case "box_of_scraps" -> {
                IronManProgress.Rec ls = IronManProgress.of(p);
                // Lab flag 16 sets step 2, and sets step 7 as well unless flag 8 is also present.
                boolean labbed = ls.has(16);
                boolean planned = ls.has(8);
                s[0] = (m & 0x2000000) != 0;
                s[1] = (m & 0x4000000) != 0;
                s[2] = (m & 0x8000000) != 0 || labbed;
                s[3] = ls.has(1);
                s[4] = ls.has(2);
                s[5] = ls.has(64);
                s[6] = ls.suitPieces >= 4 || ls.has(4);
                s[7] = (m & 0x10000000) != 0 || labbed && !planned;
                s[8] = (m & 0x20000000) != 0;
            }
            case "taking_flight" -> {
                int lab = LabProgress.flags(p);
                // Lab flag per step; -1 marks a step not read from the lab flags.
                int[] flags = {1, 2, 4, 8, 16, 128, 4096, -1, 8192};
                for (int i = 0; i < n && i < flags.length; i++) {
                    // The flags[i] > 0 test keeps step 7 unset here; it is read from suit research
                    // on the next line.
                    s[i] = flags[i] > 0 && (lab & flags[i]) != 0;
                }
                s[7] = SuitResearch.of(p).built(2);
                // Step 2 is also met while an arc generator owned by this player is active in
                // their current level.
                s[2] |= ArcGenerators.activeOwnedBy(p.serverLevel(), p.getUUID());
            }
            case "village_under_fire" -> {
                int lab = LabProgress.flags(p);
                // Six lab flags, one per step, continuing above those of Taking Flight.
                int[] flags = {16384, 32768, 65536, 131072, 262144, 524288};
                for (int i = 0; i < n && i < flags.length; i++) {
                    s[i] = (lab & flags[i]) != 0;
                }
            }
            // Chapter quests read the chapter ledger step by step.
            case "the_initiative_call", "frozen_on_ice", "kid_from_brooklyn", "attack_on_tonsberg",
                 "infiltration", "high_altitude_showdown", "frozen_legacy", "the_gamma_trail",
                 "predator_and_prey", "guerilla_warfare", "the_suns_going_down", "unworthy",
                 "raid_on_jotunheim", "god_of_hammers", "arrival", "battle_of_manhattan",
                 "the_god_of_mischief" -> {
                // Copies exactly n entries, the length requested from ChapterProgress.
                boolean[] f = ChapterProgress.cond(p, q.id(), n);
                System.arraycopy(f, 0, s, 0, n);
            }
            // The quests below report worth witnesses only.
            case "p_particle_synthesis" -> {
                boolean[] f = AntManStory.cond(p, n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "subatomic" -> {
                boolean[] f = QuantumQuest.cond(p, n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "chronopolis" -> {
                boolean[] f = QuantumQuest.cityCond(p, n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "the_contract" -> {
                boolean[] f = RiderQuest.cond(p, n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "hellfire" -> {
                boolean[] f = Hellfire.cond(p, n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "trial_by_fire", "devils_prisoner", "san_venganza" -> {
                boolean[] f = Hellfire.condOf(p, q.id(), n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "the_missing_scientist", "flight_to_wakanda", "the_fallen_kingdom",
                 "the_ancestral_plane", "the_kings_last_stand", "the_panthers_mantle" -> {
                boolean[] f = SiegeQuest.cond(p, q.id(), n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "into_the_vibranium_depths", "the_last_evolution", "beyond_the_glass", "the_last_reality" -> {
                boolean[] f = DepthsQuest.cond(p, q.id(), n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "hell_to_pay" -> {
                boolean[] f = SkyBeastQuest.cond(p, n);
                System.arraycopy(f, 0, w, 0, n);
            }
            case "courier" -> {
                s[0] = (m & 1) != 0;
                // With story mode off, quest-log bit 4 or meeting the Collector also completes the
                // second step.
                s[1] = (m & 2) != 0 || (gathered & 1) != 0
                        || (off && ((m & 4) != 0 || StoneQuests.collectorMet(p)));
            }
            case "odins_jewel" -> {
                boolean legacy = ChapterProgress.hasMark(p, OJ_LEGACY);
                // The trial, the advancement or the kept legacy completes both steps; having only
                // talked completes step 0.
                boolean won = TrialOfTheRelic.won(p) || advanced(p, "stone_space") || legacy;
                s[0] = TrialOfTheRelic.talked(p) || won;
                s[1] = won;
            }
            // Story mode on relies on quest-log bit 0x20 or legacyKnowhere; story mode off also
            // accepts a visit or meeting the Collector.
            case "knowhere" -> s[0] = (m & 0x20) != 0
                    || (off ? (p.getData(ModAttachments.KNOWHERE_VISITED.get())
                            || StoneQuests.collectorMet(p))
                            : legacyKnowhere(p));
            // Story mode off reads only the Collector meeting; story mode on uses quest-log bit
            // 0x1000000 or the legacy.
            case "the_collector" -> s[0] = off
                    ? StoneQuests.collectorMet(p)
                    : ((m & 0x1000000) != 0 || legacyKnowhere(p));
            case "the_orb" -> {
                int orb = StoneQuests.orb(p);
                // Steps 2 and 3 need orb stage 2 plus their quest-log bits. Step 3 can also come
                // from the gathered Power bit or bearing. Slaying Ronan is only a witness for step
                // 3, so it needs step 2.
                boolean open = orb >= 2;
                s[0] = orb >= 1;
                s[1] = open;
                s[2] = open && (m & 0x400) != 0;
                s[3] = open && (m & 0x800) != 0
                        || (gathered & 2) != 0
                        || StoryProgress.bearer(p, Milestones.Artifact.ORB);
                w[3] = slew(p, "ronan");
                s[4] = (m & 0x1000) != 0;
                s[5] = odin(p, Milestones.Artifact.ORB);
            }
            case "the_infinite" -> {
                int st = AetherQuest.stage(p);
                s[0] = StoneQuests.told(p, Milestones.Artifact.AETHER);
                s[1] = st >= 1;
                // With story mode off, the quest-log bit alone completes step 2. Stages 3 and 4
                // both stop at step 4, and step 5 needs stage 5.
                s[2] = (st >= 1 || off) && (m & 0x2000) != 0;
                s[3] = st >= 2;
                s[4] = st >= 3;
                s[5] = st >= 5;
                s[6] = st >= 6 || StoryProgress.bearer(p, Milestones.Artifact.AETHER);
                w[6] = slew(p, "malekith");
                s[7] = odin(p, Milestones.Artifact.AETHER);
            }
            case "come_to_bargain" -> {
                int eye = StoneQuests.eye(p);
                s[0] = eye >= 1;
                s[1] = eye >= 2;
                s[2] = eye >= 3;
                s[3] = eye >= 4;
                // With story mode off, the quest-log bit alone completes step 4.
                s[4] = (eye >= 4 || off) && (m & 0x4000) != 0;
                s[5] = StoryProgress.bearer(p, Milestones.Artifact.EYE);
                w[5] = slew(p, "ancient_one");
                s[6] = odin(p, Milestones.Artifact.EYE);
            }
            // A single step, met by claiming or bearing the Mind stone.
            case "ship_of_theseus" -> s[0] = StoneClaims.has(p, Milestones.Artifact.MIND)
                    || StoryProgress.bearer(p, Milestones.Artifact.MIND);
            case "soul_for_a_soul" -> {
                // Step 2 needs Vormir open plus quest-log bit 0x8000; slaying the soul_stone boss
                // only witnesses step 4.
                boolean vormir = StoneQuests.vormirOpen(p);
                s[0] = StoneQuests.told(p, Milestones.Artifact.SOUL);
                s[1] = vormir;
                s[2] = vormir && (m & 0x8000) != 0;
                s[3] = (m & 0x10000) != 0;
                s[4] = StoryProgress.bearer(p, Milestones.Artifact.SOUL);
                w[4] = slew(p, "soul_stone");
                s[5] = odin(p, Milestones.Artifact.SOUL);
            }
            case "do_it_myself" -> {
                // Step 0 is only a witness, so it counts on its own or when any later strong step
                // fills it.
                w[0] = GauntletKnowledge.knows(p) && worth(p, Gate.TEMPLATE);
                s[1] = (m & 0x80000) != 0;
                s[2] = (m & 0x100000) != 0;
                s[3] = (m & 0x200000) != 0;
                s[4] = (m & 0x400000) != 0 || advanced(p, "fine_ill_do_it_myself");
            }
            case "bring_me_thanos" -> {
                boolean bonded = StormLoyalty.bondId(p, Weapon.STORMBREAKER) != null;
                s[0] = StoneQuests.nidavellirOpen(p);
                s[1] = (m & 0x20000) != 0;
                w[1] = advanced(p, "dying_star");
                s[2] = (m & 0x40000) != 0 || bonded && advanced(p, "dwarves_forge");
                // Story mode off accepts the bond alone or the advancement. Story mode on needs
                // the bond plus the step-2 quest-log bit or the forge advancement.
                s[3] = off
                        ? bonded || advanced(p, "bring_me_thanos")
                        : bonded && ((m & 0x40000) != 0 || advanced(p, "dwarves_forge"));
            }
            // Quest-log bit 23, or the advancement of the same id.
            case "one_in_14000605" -> s[0] = (m & (1 << 23)) != 0 || advanced(p, "one_in_14000605");
            default -> {
            }
        }
        // Conditions are the union of strong steps and witnesses; the strong array is returned
        // alongside so ownSteps can fill backward.
        boolean[] c = new boolean[n];
        for (int i = 0; i < n; i++) {
            c[i] = s[i] || w[i];
        }
        return new boolean[][]{c, s};
    }

    /**
     * Returns a bitmask indexed by GemType ordinal. Example: gathered 1 while bearing the Eye sets
     * the SPACE and TIME bits.
     */
    static int stones(ServerPlayer p) {
        int gathered = p.getData(ModAttachments.STONES_GATHERED.get());
        int bits = 0;
        // The gathered counters count for the first three stones; bearing counts for all.
        if ((gathered & 1) != 0 || StoryProgress.bearer(p, Milestones.Artifact.TESSERACT)) {
            bits |= 1 << GemType.SPACE.ordinal();
        }
        if ((gathered & 2) != 0 || StoryProgress.bearer(p, Milestones.Artifact.ORB)) {
            bits |= 1 << GemType.POWER.ordinal();
        }
        if ((gathered & 4) != 0 || StoryProgress.bearer(p, Milestones.Artifact.AETHER)) {
            bits |= 1 << GemType.REALITY.ordinal();
        }
        // Time, Mind and Soul have no gathered bit here, so only bearing them sets their bits.
        if (StoryProgress.bearer(p, Milestones.Artifact.EYE)) {
            bits |= 1 << GemType.TIME.ordinal();
        }
        if (StoryProgress.bearer(p, Milestones.Artifact.MIND)) {
            bits |= 1 << GemType.MIND.ordinal();
        }
        if (StoryProgress.bearer(p, Milestones.Artifact.SOUL)) {
            bits |= 1 << GemType.SOUL.ordinal();
        }
        return bits;
    }
}
