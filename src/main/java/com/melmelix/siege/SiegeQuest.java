package com.melmelix.siege;

import com.melmelix.cast.CastEntity;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Flashback;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.npc.Dialogue;
import com.melmelix.panther.TempLoadout;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.story.Comms;
import com.melmelix.quantum.story.GearReturn;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StepGroups;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.melmelix.world.wakanda.WakandaPlace;
import com.melmelix.world.wakanda.depths.DepthsEntrance;
import com.melmelix.world.wakanda.depths.DepthsQuest;
import com.mojang.logging.LogUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Chapter 7: the chain of siege quests, stored as ordered marks. This class holds the marks, the
 * gates that decide what a player may see, and the tick/login/logout events that drive the chapter.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SiegeQuest {

    private SiegeQuest() {
    }

    // ------------------------------------------------------------------ marks

    public static final String BACK = "ws.back";
    /**
     * Mark keys shared with ChapterProgress; renaming one orphans progress players have already
     * saved.
     */
    public static final String LAB = "ws.lab";
    public static final String BRIEFED = "ws.briefed";
    public static final String BOARDED = "ws.boarded";
    public static final String ARRIVED = "ws.arrived";
    public static final String DISTRICT = "ws.district";
    public static final String OFFICER = "ws.officer";
    public static final String HALL = "ws.hall";
    public static final String HERB = "ws.herb";
    public static final String PLANE = "ws.plane";
    public static final String KING = "ws.king";
    public static final String FB_CIVILIANS = "ws.fb.civilians";
    public static final String FB_DISTRICT = "ws.fb.district";
    public static final String FB_GUARDS = "ws.fb.guards";
    public static final String FB_PURSUIT = "ws.fb.pursuit";
    public static final String FB_VILLAGE = "ws.fb.village";
    public static final String FB_PASS = "ws.fb.pass";
    public static final String FB_AMBUSH = "ws.fb.ambush";
    public static final String FB_DEPOSITS = "ws.fb.deposits";
    public static final String FALL = "ws.fall";
    public static final String MANTLE = "ws.mantle";
    public static final String AWAKE = "ws.awake";
    public static final String DONE = "ws.report";

    /** The script order; setting a mark also sets every mark before it. */
    public static final String[] ORDER = {
            BACK, LAB, BRIEFED, BOARDED, ARRIVED, DISTRICT, OFFICER, HALL, HERB,
            PLANE, KING, FB_CIVILIANS, FB_DISTRICT, FB_GUARDS, FB_PURSUIT,
            FB_VILLAGE, FB_PASS, FB_AMBUSH, FB_DEPOSITS, FALL, MANTLE, AWAKE, DONE
    };

    /** The marks each quest owns, for per-objective conditions and admin edits. */
    private static final Map<String, String[]> MARKS = Map.of(
            "the_missing_scientist", new String[]{BACK, LAB, BRIEFED},
            "flight_to_wakanda", new String[]{BOARDED, ARRIVED},
            "the_fallen_kingdom", new String[]{DISTRICT, OFFICER, HALL, HERB},
            "the_ancestral_plane", new String[]{PLANE, KING},
            "the_kings_last_stand", new String[]{
                    FB_CIVILIANS, FB_DISTRICT, FB_GUARDS, FB_PURSUIT, FB_VILLAGE,
                    FB_PASS, FB_AMBUSH, FB_DEPOSITS, FALL},
            "the_panthers_mantle", new String[]{MANTLE, AWAKE, DONE});

    /** Per quest, the mark counts at which each objective ends, passed to {@link StepGroups}. */
    private static final Map<String, int[]> BOOK_ENDS = Map.of(
            "the_missing_scientist", new int[]{1, 2, 3},
            "flight_to_wakanda", new int[]{1, 2},
            "the_fallen_kingdom", new int[]{1, 2, 3, 4},
            "the_ancestral_plane", new int[]{1, 2},
            "the_kings_last_stand", new int[]{1, 2, 3, 6, 7, 9},
            "the_panthers_mantle", new int[]{1, 2, 3});

    /** The lang key prefix shared by the chapter's messages. */
    static final String K = "message.melmelix.siege.";

    /** Hooks run once when the final mark is first set. */
    private static final List<Consumer<ServerPlayer>> DONE_HOOKS = new CopyOnWriteArrayList<>();

    /**
     * Hooks run on the player's first completion of the chapter, in the order they were added.
     */
    public static void onDone(Consumer<ServerPlayer> hook) {
        DONE_HOOKS.add(hook);
    }

    public static boolean has(ServerPlayer p, String mark) {
        return p != null && ChapterProgress.hasMark(p, mark);
    }

    /** True when the Chapter 7 quests are available: story mode off or the prerequisite marks set. */
    public static boolean open(ServerPlayer p) {
        // Any one route opens the chapter: story mode off, the "hx.escape" mark, or both quantum
        // marks.
        return p != null && p.server != null
                && (StoryMode.off(p.server) || has(p, "hx.escape")
                || (has(p, "qm.stranded") && has(p, "qm.freed")));
    }

    /** Whether Chapter 7 is complete. */
    public static boolean done(ServerPlayer p) {
        return has(p, DONE);
    }

    /**
     * Advance the arc to at least {@code mark}, setting every earlier mark too. Returns whether the
     * mark was new; only then is progress synced and, for the final mark, the end hooks run.
     */
    public static boolean mark(ServerPlayer p, String mark) {
        // A closed chapter writes nothing, so marks can't be set before the prerequisites.
        if (p == null || p.server == null || !open(p)) {
            return false;
        }
        // Read before writing, because the loop below sets the mark itself.
        boolean fresh = !has(p, mark);
        // Sets every mark in order up to and including the target; a mark not in ORDER makes this
        // set all of them.
        for (String m : ORDER) {
            ChapterProgress.setMark(p, m);
            if (m.equals(mark)) {
                break;
            }
        }
        // A repeated mark returns false without a resync and without running the end hooks a
        // second time.
        if (fresh) {
            QuestProgress.dirty(p);
            SiegeNet.sync(p);
            if (DONE.equals(mark)) {
                for (Consumer<ServerPlayer> h : DONE_HOOKS) {
                    // Each hook is isolated so one failure neither stops the rest nor aborts the
                    // mark.
                    try {
                        h.accept(p);
                    } catch (RuntimeException e) {
                        LogUtils.getLogger().error("Infinity Bound: a Chapter 7 end hook failed", e);
                    }
                }
            }
        }
        return fresh;
    }

    /** The index of the last written chain-quest mark, or -1. */
    public static int stage(ServerPlayer p) {
        int at = -1;
        // Scans the whole order rather than stopping at the first gap, so a hole left by admin
        // edits still reports the highest mark set.
        for (int i = 0; i < ORDER.length; i++) {
            if (has(p, ORDER[i])) {
                at = i;
            }
        }
        return at;
    }

    /** Per-objective completion for a quest; all false for an unknown quest. */
    public static boolean[] cond(ServerPlayer p, String quest, int n) {
        String[] marks = MARKS.get(quest);
        // Unknown quest gives n falses rather than null.
        return marks == null ? new boolean[n] : StepGroups.cond(p, marks, BOOK_ENDS.get(quest), n);
    }

    /** Move the Chapter 7 arc to exactly {@code done} completed objectives, adding and clearing marks. */
    public static void adminSet(ServerPlayer p, String quest, int done) {
        String[] marks = MARKS.get(quest);
        if (marks == null) {
            return;
        }
        // upTo is how many of this quest's marks cover the given objective count, e.g. 4 in
        // the_kings_last_stand gives 6 under ends {1,2,3,6,7,9}.
        int upTo = StepGroups.marks(BOOK_ENDS.get(quest), done);
        // Marks are set through the end of this quest's done objectives and every later mark in
        // the chapter is cleared, so an edit can move the arc backward.
        int first = Arrays.asList(ORDER).indexOf(marks[0]);
        for (int i = 0; i < ORDER.length; i++) {
            if (i < first + upTo) {
                ChapterProgress.setMark(p, ORDER[i]);
            } else {
                ChapterProgress.clearMarks(p.server, p.getUUID(), ORDER[i]);
            }
        }
        // Any vision is stopped before the resync so it doesn't run against the rewritten marks.
        Vision.abort(p, true);
        QuestProgress.dirty(p);
        SiegeNet.sync(p);
    }

    // ------------------------------------------------------------ the gating seam

    /** True while story mode is on, the chapter has opened and the depths quest is not home yet. */
    public static boolean bannerGone(ServerPlayer p) {
        // Requires BACK, so the chapter has actually started, and ends once the depths quest
        // reaches "vd.home".
        return p != null && p.server != null && !StoryMode.off(p.server) && open(p) && has(p, BACK)
                && !DepthsQuest.has(p, "vd.home");
    }

    /** Whether a prop with the given visibility filter is shown to the player. */
    public static boolean sees(ServerPlayer p, int filter) {
        boolean seen;
        // Filter 0 and any unknown filter show the prop; 3 and 4 are complementary around OFFICER.
        switch (filter) {
            case 1:
                seen = bannerGone(p);
                break;
            case 2:
                seen = has(p, BRIEFED);
                break;
            case 3:
                seen = has(p, OFFICER);
                break;
            case 4:
                seen = !has(p, OFFICER);
                break;
            case 5:
                seen = has(p, ARRIVED);
                break;
            default:
                seen = true;
                break;
        }
        return seen;
    }

    /** True once the player has boarded the flight. */
    public static boolean aftermath(ServerPlayer p) {
        return has(p, BOARDED);
    }

    // ------------------------------------------------------------- objective HUD

    static void objective(ServerPlayer p, String key, Object... args) {
        // Shown twice: in chat with an objective prefix, and in the action bar.
        Component line = Component.translatable(K + "objective." + key, args);
        p.displayClientMessage(Component.translatable(K + "objective", line)
                .withStyle(ChatFormatting.GOLD), false);
        p.displayClientMessage(line.copy().withStyle(ChatFormatting.GOLD), true);
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.MASTER, 0.6f, 0.7f);
    }

    /** A quest line spoken by the given speaker key. */
    static void voice(ServerPlayer p, String speakerKey, String lineKey, Object... args) {
        Dialogue.line(p, Component.translatable(speakerKey),
                Component.translatable(lineKey, args));
    }

    // --------------------------------------------------------- manager forwarders

    /** Right-click routing for the chapter-7 actors and jets. */
    static void interact(ServerPlayer p, Entity what) {
        // The depths warden tag takes priority, and is checked before the spectator and mid-talk
        // guard.
        if (!p.isSpectator() && what instanceof SiegeActorEntity w
                && w.getTags().contains("ib_depths_warden")) {
            DepthsEntrance.interact(p, w);
        } else if (p.isSpectator() || SiegeTalk.talking(p)) {
            // Spectators and players mid-conversation get no interaction.
        } else if (what instanceof SiegeJetEntity jet) {
            SiegeFlight.use(p, jet);
        } else if (what instanceof SiegeActorEntity a) {
            if (Flashback.isLevel(a.level())) {
                Vision.interact(p, a);
            } else {
                SiegeWakanda.interact(p, a);
            }
        }
    }

    /** Forwards to {@link SiegeHub#director}. */
    public static boolean director(ServerPlayer p, CastEntity who) {
        return SiegeHub.director(p, who);
    }

    // -------------------------------------------------------------------- events

    /** The server tick at which each player's gear return and first mark are due. */
    private static final Map<UUID, Integer> NUDGE = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs once every 10 ticks per player, offset by 3 to spread load; closed chapters skip
        // everything.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 10 != 3
                || p.isSpectator() || !p.isAlive() || !open(p)) {
            return;
        }
        if (Helicarrier.isLevel(p.level())) {
            SiegeHub.tick(p);
        } else if (WakandaPlace.inNation(p)) {
            SiegeWakanda.tick(p);
        }

        // Start the chapter after a short delay: return the gear, then set the first mark.
        if (has(p, BACK) || StoryMode.off(p.server) || QuantumRealm.isLevel(p.level())
                || Flashback.isLevel(p.level())) {
            return;
        }
        int now = p.server.getTickCount();
        Integer due = NUDGE.get(p.getUUID());
        // The first eligible tick only schedules; the gear return comes 160 server ticks later and
        // waits while comms are busy.
        if (due == null) {
            NUDGE.put(p.getUUID(), now + 160);
        } else if (now >= due && !Comms.busy(p)) {
            NUDGE.remove(p.getUUID());
            // A failing gear return is logged but still lets the first mark be set, so the chapter
            // can't stall.
            try {
                GearReturn.giveBack(p);
            } catch (RuntimeException e) {
                LogUtils.getLogger().warn("Infinity Bound: the gear return failed", e);
            }
            // The title card and opening lines play only when BACK is actually new.
            if (mark(p, BACK)) {
                TitleCard.card(p, Component.translatable(K + "card.days"),
                        Component.translatable(K + "card.days.sub"), 90);
                voice(p, K + "speaker.dispatch", K + "back.1");
                objective(p, "banner");
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        SiegeNet.sync(p);
        SiegeNet.hud(p, 0, 0, 0);
        // Rejoining with a pocketed loadout mid-chapter: restore the player's own body unless a vision runs.
        if (TempLoadout.POCKET.has(p.server, p.getUUID()) && has(p, HERB) && !has(p, AWAKE)) {
            Later.run(p, 4, q -> {
                if (!Vision.active(q)) {
                    Links.becomeSelf(q);
                }
            });
        }
        if (has(p, BOARDED) && !has(p, ARRIVED)) {
            SiegeFlight.resume(p);
        }
        if (has(p, MANTLE) && !has(p, AWAKE)) {
            // Delayed 40 ticks; the awakening also needs the player to be inside the nation.
            Later.run(p, 40, q -> {
                if (!Vision.active(q) && WakandaPlace.inNation(q)) {
                    SiegeWakanda.awaken(q);
                }
            });
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // The per-player tick deadlines are server tick counts and mean nothing to the next server
        // start.
        NUDGE.clear();
        SiegeHub.clearAll();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropped for any entity before the ServerPlayer check so a pending nudge never outlives
        // the session.
        NUDGE.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer p) {
            SiegeHub.dropJet(p);
            SiegeTalk.stop(p);
            SiegeWakanda.forget(p.getUUID());
        }
    }

}
