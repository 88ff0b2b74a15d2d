/*
 * Runs the opening of the quantum quest on the server. A day clock is kept in the player's
 * persistent data: the player tick records when Chapter 4 is first seen done and makes the call
 * once a full day of overworld time has passed. `banner` steps through the doctor's dialogue by
 * picking the first unmet stage, and its callbacks chain into the footage, `afterFootage` and
 * `fitTracker`. `settle` backfills marks once for players already further along. Progress lives in
 * ChapterProgress marks, and QuestProgress is flagged dirty after changes.
 */
package com.melmelix.quantum.story;

import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastTalk;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.kolkata.BannerAboard;
import com.melmelix.quantum.QuantumStory;
import com.melmelix.quantum.story.footage.PymFootage;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StepGroups;
import com.melmelix.quest.StoryMode;
import com.melmelix.story.ChapterProgress;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The opening of the quantum quest line: a day clock that starts when Chapter 4
 * closes, the call once the day is up, and the doctor's dialogue leading through
 * the footage, the first quest's hints and the tracker fitting.
 */
@EventBusSubscriber(modid = "melmelix")
public final class AntManStory {

    // Progress marks.
    public static final String BANNER = "qa.banner";
    public static final String FOOTAGE = "qa.footage";
    static final String CALLED = "qa.called";     // once the call has gone out
    static final String SETTLED = "qa.settled";   // retroactive derivation ran

    /** One Minecraft day in game ticks: the wait after Chapter 4 before the call. */
    public static final long DAY = 24_000L;

    private AntManStory() {}

    /**
     * Null-safe: a null player counts as not having any mark.
     */
    public static boolean has(ServerPlayer p, String mark) {
        return p != null && ChapterProgress.hasMark(p, mark);
    }

    /**
     * Returns true, and flags quest progress dirty, only when ChapterProgress.setMark returns
     * true, so `afterFootage` plays its unlock sound and message only on that result.
     */
    static boolean mark(ServerPlayer p, String mark) {
        if (p != null && ChapterProgress.setMark(p, mark)) {
            QuestProgress.dirty(p);
            return true;
        }
        return false;
    }

    // --- gates ---

    public static boolean ch4Done(ServerPlayer p) {
        // Chapter 4 counts as closed when a single bit of flags2 is set.
        return (ChapterProgress.flags2(p) & 0x40000000000L) != 0L;
    }

    /** Story mode off, or the footage has been watched. */
    public static boolean footageSeen(ServerPlayer p) {
        return p != null && p.server != null
                && (StoryMode.off(p.server) || has(p, FOOTAGE));
    }

    /** Story mode off, or the footage seen and both harvests done. */
    public static boolean blueprintsOpen(ServerPlayer p) {
        return p != null && p.server != null
                && (StoryMode.off(p.server)
                || (footageSeen(p)
                && QuantumStory.has(p, "qr.harvest_red")
                && QuantumStory.has(p, "qr.harvest_blue")));
    }

    /**
     * Needs every entry of STEPS; a null player fails on the first one.
     */
    public static boolean quest1Done(ServerPlayer p) {
        for (String s : STEPS) if (!has(p, s)) return false;
        return true;
    }

    // --- the day clock ---

    private static final String PERSISTED = "PlayerPersisted";
    /**
     * Key of the Chapter 4 timestamp inside the PlayerPersisted compound of the player's
     * persistent data.
     */
    private static final String CH4_AT = "melmelix_cq_ch4_at";

    private static long ch4At(ServerPlayer p) {
        // Long.MIN_VALUE is the sentinel for "no timestamp recorded yet"; `ready`, `settle` and
        // the tick all test for it.
        CompoundTag t = p.getPersistentData().getCompound(PERSISTED);
        return t.contains(CH4_AT) ? t.getLong(CH4_AT) : Long.MIN_VALUE;
    }

    private static void setCh4At(ServerPlayer p, long at) {
        // The compound is put back after writing, so the value is stored even when the compound
        // did not yet exist.
        CompoundTag t = p.getPersistentData().getCompound(PERSISTED);
        t.putLong(CH4_AT, at);
        p.getPersistentData().put(PERSISTED, t);
    }

    private static long now(ServerPlayer p) {
        // Overworld game time, so the clock reads the same whichever dimension the player is in.
        return p.server.overworld().getGameTime();
    }

    /** A day has passed since Chapter 4's close was recorded. */
    public static boolean ready(ServerPlayer p) {
        if (p != null && p.server != null && ch4Done(p)) {
            long at = ch4At(p);
            // Example: Chapter 4 recorded at 1000 makes this true from game time 25000 onward.
            return at != Long.MIN_VALUE && now(p) - at >= DAY;
        }
        return false;
    }

    /**
     * Runs once per player: marks the opening beats done for players already
     * on the later road, and backdates the day clock when Chapter 4 closed
     * without one.
     */
    static void settle(ServerPlayer p) {
        // SETTLED is written before any other work, so the backfill runs once per player; marks
        // here go straight to ChapterProgress, and dirty is flagged once at the end.
        if (p == null || p.server == null || has(p, SETTLED)) return;
        ChapterProgress.setMark(p, SETTLED);
        boolean onRoad = false;
        // Any one of these later marks puts the player on the road.
        for (String m : new String[] {
                "qr.research", "qr.matrix", "qr.trap_built", "qr.trap_linked",
                "qr.injected", "qr.harvest_red", "qr.harvest_blue",
                "qr.belt", "qr.loaded", "qr.suited", "qr.resized",
                "qr.regulator", "qr.realm" })
            onRoad |= has(p, m);
        // Backdating by DAY makes `ready` true at once for a close that never got a timestamp.
        if (ch4Done(p) && ch4At(p) == Long.MIN_VALUE) setCh4At(p, now(p) - DAY);
        // Players on the road skip the banner, footage and call beats.
        if (onRoad) {
            ChapterProgress.setMark(p, BANNER);
            ChapterProgress.setMark(p, FOOTAGE);
            ChapterProgress.setMark(p, CALLED);
        }
        // Reaching the regulator or the realm implies the return and tracker beats were passed.
        if (has(p, "qr.regulator") || has(p, "qr.realm")) {
            ChapterProgress.setMark(p, "qm.return");
            ChapterProgress.setMark(p, "qm.tracker");
        }
        if (onRoad)
            LogUtils.getLogger().info(
                    "Infinity Bound: {} already on Chapter 5's road: the scepter's beats kept as done",
                    p.getGameProfile().getName());
        QuestProgress.dirty(p);
    }

    /**
     * Every two seconds: starts the day clock once Chapter 4 is done, then
     * makes the call when the day is up.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Acts only when tickCount modulo 40 is 21, i.e. once every 40 ticks, and only with story
        // mode on.
        if (!(event.getEntity() instanceof ServerPlayer p) || p.tickCount % 40 != 21
                || p.server == null || StoryMode.off(p.server))
            return;
        if (!ch4Done(p)) return;
        // The first pass after Chapter 4 only stamps the time; the call can come no earlier than a
        // day later.
        if (ch4At(p) == Long.MIN_VALUE) { setCh4At(p, now(p)); return; }
        // CALLED keeps the call, the scepter activation and the message to one time per player.
        if (!has(p, CALLED) && ready(p)) {
            ChapterProgress.setMark(p, CALLED);
            ScepterMount.activate(p.server);
            p.playNotifySound(StoryRegistry.COMMS_OPEN.get(),
                    SoundSource.MASTER, 0.7f, 1.0f);
            p.sendSystemMessage(Component.translatable("message.melmelix.quantum.banner_calls")
                    .withStyle(ChatFormatting.AQUA));
            QuestProgress.dirty(p);
        }
    }

    /** Step conditions for the quest's groups. */
    public static boolean[] cond(ServerPlayer p, int n) {
        // Condition evaluation is left to StepGroups, using STEPS and BOOK_ENDS.
        return StepGroups.cond(p, STEPS, BOOK_ENDS, n);
    }

    // Group boundaries within STEPS.
    static final int[] BOOK_ENDS = {2, 3, 4, 5, 7, 9, 11};

    /**
     * Order matters: `adminSet` sets a leading run of these marks and clears the rest.
     */
    private static final String[] STEPS = {
            "qa.banner", "qa.footage",
            "qr.research", "qr.matrix", "qr.trap_built", "qr.trap_linked", "qr.injected",
            "qr.harvest_red", "qr.harvest_blue",
            "qr.belt", "qr.loaded",
    };

    /** Admin: sets the quest to its first done steps and clears the rest.
     * Marks only; never gives items. */
    public static void adminSet(ServerPlayer p, int done) {
        // After StepGroups.marks, `done` is used as the count of leading STEPS entries to keep
        // set.
        done = StepGroups.marks(BOOK_ENDS, done);
        for (int i = 0; i < STEPS.length; i++) {
            if (i < done) ChapterProgress.setMark(p, STEPS[i]);
            else ChapterProgress.clearMarks(
                    p.server, p.getUUID(), STEPS[i]);
        }
        if (done < 9) ChapterProgress.clearMarks(
                p.server, p.getUUID(), "qr.harvest_red");
        // Any progress also counts the call as made and backdates the clock, so `ready` holds
        // straight away.
        if (done > 0) {
            ChapterProgress.setMark(p, CALLED);
            // Skip the day's wait as well.
            setCh4At(p, now(p) - DAY);
        }
        QuestProgress.dirty(p);
    }

    // --- the doctor's dialogue ---

    /** Talking to the doctor; true when the talk was handled here. */
    public static boolean banner(ServerPlayer p, CastEntity who) {
        // Returning false leaves the talk to other handlers.
        if (p == null || p.server == null || StoryMode.off(p.server) || !ch4Done(p)) return false;
        // True while the footage is busy, so the talk is swallowed rather than restarted.
        if (PymFootage.busy(p)) return true;
        // Early talk works like the tick's call: clock backdated, CALLED set and the scepter
        // activated, but without the sound or message.
        if (!ready(p)) {
            // Talking to him ends the wait early.
            setCh4At(p, now(p) - DAY);
            if (!has(p, CALLED)) {
                ChapterProgress.setMark(p, CALLED);
                ScepterMount.activate(p.server);
                QuestProgress.dirty(p);
            }
        }
        // Stages are checked in order; the first unmet one plays, and each branch returns true.
        if (!has(p, BANNER)) {
            CastTalk.play(p, who, lines(B + "signal.", 6), () -> {
                mark(p, BANNER);
                // BANNER is marked once the lines finish; the footage then plays and hands off to
                // `afterFootage`.
                PymFootage.play(p, () -> afterFootage(p));
            });
            return true;
        }
        // The banner was marked but the footage never completed: a short line, then the footage
        // again.
        if (!has(p, FOOTAGE)) {
            CastTalk.play(p, who, List.of(CastTalk.Line.key(B + "again")),
                    () -> PymFootage.play(p, () -> afterFootage(p)));
            return true;
        }
        if (!quest1Done(p)) {
            CastTalk.play(p, who, List.of(CastTalk.Line.key(B + "hint." + hint1(p))), null);
            return true;
        }
        // qm.return is marked before the lines; qm.tracker is only marked when `fitTracker` runs
        // as their callback.
        if (!has(p, "qm.tracker")) {
            QuantumQuest.mark(p, "qm.return");
            List<CastTalk.Line> l = new ArrayList<>(lines(B + "access.", 4));
            CastTalk.play(p, who, l, () -> fitTracker(p, who));
            return true;
        }
        if (!has(p, "qr.realm")) {
            CastTalk.play(p, who, List.of(CastTalk.Line.key(B + "ready")), null);
            return true;
        }
        // Reissues the locator when contact was made, the player no longer carries it, and the
        // guardian step is still open.
        if (has(p, "qm.contact") && !QuantumQuest.carries(p) && !has(p, "qm.guardian")) {
            CastTalk.play(p, who, List.of(CastTalk.Line.key(B + "locator_lost")),
                    () -> QuantumQuest.giveLocator(p));
            return true;
        }
        if (!has(p, "qm.guardian")) {
            CastTalk.play(p, who,
                    List.of(CastTalk.Line.key(B + (has(p, "qm.contact") ? "follow" : "back"))), null);
            return true;
        }
        // All stages are passed, so the talk falls through to other handlers.
        return false;
    }

    // Which hint fits the first quest's current stage.
    private static String hint1(ServerPlayer p) {
        // Example: research done and only the red harvest done gives "particles".
        if (!has(p, "qr.research")) return "research";
        if (has(p, "qr.harvest_red") && has(p, "qr.harvest_blue")) return "belt";
        return "particles";
    }

    private static void afterFootage(ServerPlayer p) {
        // Runs as a callback after the footage, so a player who left in the meantime gets nothing.
        if (p.hasDisconnected()) return;
        CastEntity who = doctor(p);
        Runnable done = () -> {
            if (mark(p, FOOTAGE)) {
                p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5f, 1.4f);
                p.sendSystemMessage(Component.translatable("message.melmelix.quantum.app_unlocked")
                        .withStyle(ChatFormatting.AQUA));
            }
        };
        // Without a doctor in the hub, FOOTAGE is marked directly and the closing lines are
        // skipped.
        if (who == null) {
            done.run();
            return;
        }
        CastTalk.play(p, who, lines(B + "after.", 4), done);
    }

    private static void fitTracker(ServerPlayer p, CastEntity who) {
        // Also a dialogue callback, hence the same disconnect check.
        if (p.hasDisconnected()) return;
        QuantumQuest.mark(p, "qm.return");
        QuantumQuest.mark(p, "qm.tracker");
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), StoryRegistry.TRACKER_FIT.get(),
                SoundSource.PLAYERS, 0.9f, 1.0f);
        StoryNet.send(p, new StoryNet.Glance(70));
        StoryGate.sync(p, false);
        p.sendSystemMessage(Component.translatable("message.melmelix.quantum.tracker_fitted")
                .withStyle(ChatFormatting.AQUA));
        // Falls back to a fresh doctor lookup when the one talked to is gone.
        CastEntity b = who != null && who.isAlive() ? who : doctor(p);
        if (b != null) {
            CastTalk.play(p, b, lines(B + "fitted.", 3), null);
        }
    }

    static CastEntity doctor(ServerPlayer p) {
        // Null when the hub level is not available.
        ServerLevel hub = p.server.getLevel(Helicarrier.KEY);
        return hub == null ? null : BannerAboard.doctor(hub);
    }

    // Numbered line keys prefix1..prefixN.
    private static List<CastTalk.Line> lines(String prefix, int n) {
        // Example: prefix "x." with n 3 gives keys x.1, x.2 and x.3.
        List<CastTalk.Line> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            out.add(CastTalk.Line.key(prefix + i));
        }
        return out;
    }

    /**
     * Prefix of every dialogue key used by the doctor here.
     */
    static final String B = "cast.melmelix.kolkata_banner.cq.";

}
