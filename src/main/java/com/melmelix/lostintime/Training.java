/*
 * Runs the two base training courses as story-session phases and feeds each player's station
 * progress to a HUD. A server-start hook registers one Course phase per training step, along with
 * the move listener and the instructor's dialogue handler. Course.tick moves the session data's
 * "phase" value from 0 (gather at the instructor) through 1 (intro lines), 2 (drills) and 3
 * (outro), and advances the session once the outro ends. During the drills, moves and target hits
 * reach add through onMove and onTargetHit, which updates a per-player record stored in the
 * session data. An admin command can set that record to complete.
 */
package com.melmelix.lostintime;

import com.melmelix.cast.CastDialogues;
import com.melmelix.cast.CastEntity;
import com.melmelix.cast.CastRole;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Phase;
import com.melmelix.flashback.Phases;
import com.melmelix.flashback.SessionStep;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.SetGuard;
import com.melmelix.flashback.StorySession;
import com.melmelix.flashback.sets.war.WarSpots;
import com.melmelix.npc.Dialogue;
import com.melmelix.quest.QuestAdmin;
import com.melmelix.serum.SuperSoldier;
import com.melmelix.serum.anim.SoldierAnims;
import com.melmelix.serum.anim.SoldierMove;
import com.melmelix.world.realm.Realm;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;

/**
 * The base's training yards. {@link TrainingCourse} holds the course data; this class runs it: the
 * instructor, the course-2 sparring partner and targets, each player's station progress and the HUD.
 *
 * <p>Each course runs in phases: 0 waits for the group to report to the instructor, 1 plays the intro,
 * 2 runs the drills, 3 plays the outro and then advances the session.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Training {
    private Training() {}

    /**
     * Cast key for the drill instructor, used to spawn, look up and place the instructor in every
     * phase.
     */
    static final String INSTRUCTOR = "instructor";
    /** Cast key for the course-2 sparring partner. */
    static final String PARTNER = "sparring";
    /** Key prefix for the course-2 targets, followed by the target's index. */
    static final String TARGET = "target_";

    /** Prefix for the story line keys. */
    private static final String KEY_PREFIX = "training.";
    /**
     * Prefix for translatable chat and status messages, kept apart from the story line keys.
     */
    private static final String MESSAGE_PREFIX = "message.melmelix.lostintime.training.";

    /** Damage of the sparring partner's blow. */
    private static final float BLOW = 1.0F;
    /** Wind-up ticks before the sparring partner's blow lands. */
    private static final int WIND = 14;
    /** Reach within which the sparring partner picks a fighter. */
    private static final double REACH = 4.2;

    // --- intros / outros -------------------------------------------------------------------------------

    private static final Story.Beat[] INTRO_1 = {
            Story.b(0, INSTRUCTOR, "training.intro1.1"),
            Story.b(90, INSTRUCTOR, "training.intro1.2"),
            Story.b(180, INSTRUCTOR, "training.intro1.3"),
            Story.b(270, INSTRUCTOR, "training.intro1.4")
    };
    /**
     * Tick at which intro 1 ends: the last beat starts at 270, leaving 70 ticks for it before the
     * drills begin.
     */
    private static final int INTRO_1_END = 340;

    /**
     * Beats of course 1's outro, played in phase 3 before the session advances.
     */
    private static final Story.Beat[] OUTRO_1 = {
            Story.b(0, INSTRUCTOR, "training.outro1.1"),
            Story.b(90, INSTRUCTOR, "training.outro1.2")
    };
    /**
     * Tick at which outro 1 ends and finish runs, 70 ticks after its last beat at 90.
     */
    private static final int OUTRO_1_END = 160;

    /**
     * Beats of course 2's intro, played in phase 1 after the group has reported.
     */
    private static final Story.Beat[] INTRO_2 = {
            Story.b(0, INSTRUCTOR, "training.intro2.1"),
            Story.b(90, INSTRUCTOR, "training.intro2.2"),
            Story.b(180, INSTRUCTOR, "training.intro2.3")
    };
    /**
     * Tick at which intro 2 ends, 70 ticks after its last beat at 180.
     */
    private static final int INTRO_2_END = 250;

    /**
     * Beats of course 2's outro, played in phase 3.
     */
    private static final Story.Beat[] OUTRO_2 = {
            Story.b(0, INSTRUCTOR, "training.outro2.1"),
            Story.b(90, INSTRUCTOR, "training.outro2.2")
    };
    /**
     * Tick at which outro 2 ends and finish runs.
     */
    private static final int OUTRO_2_END = 160;

    /**
     * Used only to report a failed rebuild of the yards.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Slots whose yards were already rebuilt since the server started. */
    private static final Set<Integer> BUILT = new HashSet<>();

    /**
     * Wires the module up before the server starts: both course phases, the soldier move listener
     * and the instructor's talk handler.
     */
    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Each session step gets its own Course instance, so the course number is fixed per phase
        // object.
        Phases.register(SessionStep.BASE_TRAINING, new Course(1));
        Phases.register(SessionStep.BASE_TRAINING2, new Course(2));
        // Every special move a soldier makes from now on reaches onMove, which filters out
        // anything that is not a drill.
        SoldierAnims.listener = Training::onMove;
        // Right-clicking or opening a drill instructor goes to talk, which picks a tip or an idle
        // line.
        CastDialogues.register(CastRole.DRILL_INSTRUCTOR, new CastDialogues.Handler() {
            @Override
            public void open(ServerPlayer player, CastEntity who) {
                Training.talk(player, who);
            }
        });
    }

    /**
     * Clearing the set lets the yards be rebuilt once more per slot after a server restart.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        BUILT.clear();
    }

    /**
     * Maps a session step to its course number; any other step gives 0, which callers treat as
     * "not training".
     */
    static int courseOf(SessionStep step) {
        return step == SessionStep.BASE_TRAINING ? 1 : step == SessionStep.BASE_TRAINING2 ? 2 : 0;
    }

    /** The phase for one training course (see class doc). */
    static final class Course implements Phase {
        /**
         * Course number, 1 or 2, which selects the intro and outro tables, the station list and
         * the course-2 extras.
         */
        private final int course;

        Course(int course) {
            this.course = course;
        }

        /**
         * Sets up the step on entry: respawn point, base dressing, yards, cast and an initial HUD
         * for each present player, then the hint to report.
         */
        @Override
        public void enter(StorySession s) {
            // Only course 1 marks every player with this value on entry; course 2 marks nothing
            // here.
            if (course == 1) {
                s.markAll(262144L);
            }
            // Respawn at the base's arrival post while training.
            Vec3 post = WarSpots.BASE_ARRIVAL;
            // Players respawn at the base arrival post facing yaw 180 for as long as this step
            // runs.
            s.setRespawn(post.x, post.y, post.z, 180.0F);
            AttackOnTonsberg.dressBase(s);
            // Runs at most once per slot per server run (see buildYards).
            buildYards(s);
            people(s, course);
            for (ServerPlayer p : s.present()) {
                send(s, p, course, true);
            }
            Story.hint(s, KEY_PREFIX + "report");
        }

        /**
         * Runs once per session tick and dispatches on the stored phase; each branch returns, so
         * only one phase's work runs per tick.
         */
        @Override
        public void tick(StorySession s) {
            // Nothing can be spawned or faced without a level, so the tick is skipped entirely.
            if (s.level() == null) {
                return;
            }
            CompoundTag x = s.data();
            int ph = x.getInt("phase");
            // Every 40 ticks, offset by 7 so it does not share a tick with the HUD refresh at 0,
            // the cast is put back in place and missing targets are respawned.
            if (s.stepTicks() % 40 == 7) {
                people(s, course);
            }
            if (ph == 0) {
                // Moves on once every player counts as near the instructor (within 8 blocks); the
                // key is the hint shown while waiting.
                if (Story.allIn(s, p -> nearInstructor(s, p), KEY_PREFIX + "report")) {
                    x.putInt("phase", 1);
                    // Resets the beat clock so the intro starts at tick 0.
                    x.putInt("t", 0);
                    faceGroup(s);
                    // The skip stays available only while the intro is still running.
                    s.skippable(() -> s.data().getInt("phase") == 1);
                }
                sendAll(s, course, false);
                return;
            }
            // Intro (1) or outro (3): the instructor's lines, then the drills start or the step ends.
            if (ph == 1 || ph == 3) {
                // Chooses intro or outro beats by phase, and course 1 or 2 by course; end is
                // chosen the same way.
                Story.Beat[] table = ph == 1 ? (course == 1 ? INTRO_1 : INTRO_2) : (course == 1 ? OUTRO_1 : OUTRO_2);
                int end = ph == 1 ? (course == 1 ? INTRO_1_END : INTRO_2_END) : (course == 1 ? OUTRO_1_END : OUTRO_2_END);
                int t = Story.clock(s, table, end);
                // A negative clock value means there is nothing to play this tick.
                if (t < 0) return;
                // Turns the instructor back to the group every 40 ticks while speaking.
                if (t % 40 == 0) faceGroup(s);
                Story.beats(s, table, t);
                // begin sets phase 2, so the intro branch is left after this tick; finish advances
                // the session away from this step.
                if (t >= end) {
                    if (ph == 1) {
                        begin(s, course);
                    } else {
                        finish(s, course);
                    }
                }
                return;
            }
            // Drills: each player works through the stations on their own.
            for (ServerPlayer p : s.present()) {
                CompoundTag rec = rec(s, p);
                TrainingCourse.Station st = TrainingCourse.station(course, rec.getInt("i"));
                if (st == TrainingCourse.Station.COMBAT_MODE) {
                    // The combat mode station counts as soon as the player has combat mode on.
                    if (SuperSoldier.combat(p)) {
                        // Called every tick while combat mode is on, with no gap, so the count
                        // rises by one per tick until the station's need is reached.
                        add(s, p, rec, course, st, 1, 0, 0);
                    }
                }
            }
            // Course 2: the sparring partner swings at players on the parry station.
            if (course == 2) {
                // The sparring partner acts only on course 2, where the parry station is.
                spar(s);
            }
            sendAll(s, course, false);
            // Waits until every present player has passed the last station; the message key is
            // shown to those who are done while others are still working.
            if (s.allPresent(p -> done(s, p, course), MESSAGE_PREFIX + "waiting")) {
                // Starts the outro from beat 0 and faces the group for it.
                x.putInt("phase", 3);
                x.putInt("t", 0);
                faceGroup(s);
                s.skippable(() -> s.data().getInt("phase") == 3);
            }
        }

        /**
         * Clears the HUD by sending an all-zero snapshot, and drops any pose left on the sparring
         * partner.
         */
        @Override
        public void exit(StorySession s) {
            for (ServerPlayer p : s.present()) {
                TrainingNetwork.send(p, new TrainingNetwork.Hud(0, 0, 0, 0, 0, 0));
            }
            CastEntity c = Story.cast(s, PARTNER);
            if (c != null) c.setPoseKey("");
        }

        /**
         * A returning player gets a fresh HUD right away instead of waiting for the 40-tick
         * refresh.
         */
        @Override
        public void rejoin(StorySession s, ServerPlayer p) {
            send(s, p, course, true);
        }
    }

    // --- phase starts / finishes -----------------------------------------------------------------------

    private static void begin(StorySession s, int course) {
        // Phase 2 turns on the drill branch in tick and lets onMove and onTargetHit count.
        s.data().putInt("phase", 2);
        ServerLevel level = s.level();
        CastEntity ins = Story.cast(s, INSTRUCTOR);
        if (ins != null) {
            level.playSound(null, ins.getX(), ins.getEyeY(), ins.getZ(), SoundEvents.NOTE_BLOCK_FLUTE.value(),
                    SoundSource.NEUTRAL, 1.2F, 1.9F);
            // The instructor stands back during the drills; people restores this pose if it gets
            // cleared.
            ins.setPoseKey("behind");
        }
        for (ServerPlayer p : s.present()) {
            // Creates an empty record (station 0) for each present player, so done and the HUD
            // have something to read.
            rec(s, p); // open a station record
            send(s, p, course, true);
        }
        Story.hint(s, KEY_PREFIX + "go");
    }

    /**
     * Ends the step after the outro: course 1 goes on to BASE_GENERAL with a hint to see the
     * general, course 2 goes to BASE_PLANE2.
     */
    private static void finish(StorySession s, int course) {
        if (course == 1) {
            s.markAll(64L);
            Story.hint(s, "see_general");
            s.advance(SessionStep.BASE_GENERAL);
        } else {
            s.markAll(128L);
            s.advance(SessionStep.BASE_PLANE2);
        }
    }

    // --- the yards -------------------------------------------------------------------------------------

    private static void buildYards(StorySession s) {
        // Rebuilds the yard area of this session's slot from the flashback realm, once per slot
        // per server run.
        ServerLevel level = s.level();
        // Set.add returns false when the slot is already there; since the slot is added before the
        // work, a rebuild that fails is not tried again.
        if (level == null || !BUILT.add(s.slot)) return;
        try {
            // Ensures the west and east yard points with argument 2 before the rebuild.
            SetGuard.ensure(level, s.at(FlashbackLayout.Area.BASE, -21.0, 64.0, 75.0), 2); // west
            SetGuard.ensure(level, s.at(FlashbackLayout.Area.BASE, 21.0, 64.0, 75.0), 2); // east
            // Rebuild the yard area from the flashback realm.
            Realm realm = Realm.of(Flashback.KEY);
            if (realm != null) {
                // The box runs from local (-37, 63, 62) to (36, 76, 87) in the base area,
                // converted to world corners for this slot.
                BlockPos a = FlashbackLayout.world(FlashbackLayout.Area.BASE, s.slot, -37, 63, 62);
                BlockPos b = FlashbackLayout.world(FlashbackLayout.Area.BASE, s.slot, 36, 76, 87);
                realm.rebuild(level, a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ(), false);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Infinity Bound: couldn't rebuild the base's training yards", e);
        }
    }

    /**
     * Places the instructor and, on course 2, the sparring partner and the targets, moving back anyone
     * who strayed and spawning any target that is missing.
     */
    private static void people(StorySession s, int course) {
        // Instructor position for this course, looked up by course number.
        double[] ip = TrainingCourse.INSTRUCTOR[course];
        Vec3 where = new Vec3(ip[0], ip[1], ip[2]);
        Vec3 gaze = WarSpots.BASE_ARRIVAL;
        CastEntity ins = Story.spawnCast(s, INSTRUCTOR, CastRole.DRILL_INSTRUCTOR, 0,
                where, Story.yawTo(where, gaze), true);
        Vec3 ab = s.at(where.x, where.y, where.z);
        // Puts the instructor back only when they have drifted more than 2 blocks (squared
        // distance 4) from their spot.
        if (ins.position().distanceToSqr(ab) > 4.0) ins.teleportTo(ab.x, ab.y, ab.z);
        // During the drills an empty pose is reset to "behind", for example after a respawn.
        if (ins.poseKey().isEmpty() && s.data().getInt("phase") == 2) ins.setPoseKey("behind");
        if (course != 2) {
            return;
        }

        // The sparring partner.
        {
            // Partner spot, the same for every session, placed relative to the session by s.at.
            double[] sp = TrainingCourse.PARTNER;
            Vec3 swhere = new Vec3(sp[0], sp[1], sp[2]);
            CastEntity sparring = Story.spawnCast(s, PARTNER, CastRole.SOLDIER_1943, 2, swhere, 0F, true);
            Vec3 sw = s.at(swhere.x, swhere.y, swhere.z);
            // The partner is held tighter than the instructor: more than about 0.71 blocks away
            // (squared 0.5) means a teleport back.
            if (sparring.position().distanceToSqr(sw) > 0.5) sparring.teleportTo(sw.x, sw.y, sw.z);
        }

        // The course-2 targets.
        ServerLevel level = s.level();
        for (int i = 0; i < TrainingCourse.TARGETS.length; i++) {
            // Only targets missing from the session's cast are spawned, so this can run every 40
            // ticks without duplicates.
            if (Story.get(s, TARGET + i) != null) continue;
            double[] t = TrainingCourse.TARGETS[i];
            Vec3 w = s.at(t[0], t[1], t[2]);
            // Ensures the target's spot with argument 0 before spawning it facing yaw 90.
            SetGuard.ensure(level, w, 0);
            Story.put(s, TARGET + i, TrainingTargetEntity.create(level, i, w, 90F));
        }
    }

    /**
     * True when the player is within 8 blocks (squared 64) of the instructor; false while no
     * instructor is stored.
     */
    private static boolean nearInstructor(StorySession s, ServerPlayer p) {
        Entity ins = Story.get(s, INSTRUCTOR);
        return ins != null && p.distanceToSqr(ins) < 64;
    }

    /** Turns the instructor to face the middle of the group. */
    private static void faceGroup(StorySession s) {
        // Averages the present players' positions; the empty check keeps this from dividing by
        // zero.
        CastEntity ins = Story.cast(s, INSTRUCTOR);
        if (ins == null || s.present().isEmpty()) return;
        Vec3 mid = Vec3.ZERO;
        for (ServerPlayer p : s.present()) mid = mid.add(p.position());
        Story.face(ins, mid.scale(1.0 / s.present().size()));
    }

    // --- per-player station records --------------------------------------------------------------------

    private static CompoundTag rec(StorySession s, ServerPlayer p) {
        // One record per player UUID inside the session data, holding the station index i, hit
        // count h, case mask m and last-count time at.
        String k = "tr_" + p.getUUID();
        // getCompound gives a new empty tag when the key is absent, so it is stored here to make
        // later writes stick.
        CompoundTag rec = s.data().getCompound(k);
        if (!s.data().contains(k)) s.data().put(k, rec);
        return rec;
    }

    /**
     * A player is done once their station index reaches the course's station count.
     */
    private static boolean done(StorySession s, ServerPlayer p, int course) {
        return rec(s, p).getInt("i") >= TrainingCourse.count(course);
    }

    /**
     * Counts a move toward the player's current station; once the station has enough, moves the player
     * on to the next one. {@code bit} names a distinct case on masked stations (the rolls' direction,
     * the targets' index); {@code gap} rate-limits repeats in ticks.
     */
    private static void add(StorySession s, ServerPlayer p, CompoundTag rec, int course,
            TrainingCourse.Station st, int count, int bit, int gap) {
        // Repeats within gap ticks of the last count are dropped; if the stored time is later than
        // now, the limit is not applied.
        long now = p.level().getGameTime();
        if (gap > 0 && now - rec.getLong("at") < gap && now >= rec.getLong("at")) return;
        // On masked stations a case already counted is ignored, so the same roll direction twice
        // counts once.
        if (st.masked() && (rec.getInt("m") & bit) == bit) return;
        rec.putLong("at", now);
        int h;
        if (st.masked()) {
            int m = rec.getInt("m") | bit;
            rec.putInt("m", m);
            // Progress on masked stations is the number of distinct cases seen: after a forward
            // roll (1) and a left roll (2), m is 3 and h is 2.
            h = Integer.bitCount(m);
        } else {
            // Unmasked stations just add count to the running total.
            h = rec.getInt("h") + count;
        }
        rec.putInt("h", h);
        // Below the station's need: a soft sound and a HUD update, with the player staying on the
        // same station.
        if (h < st.need) {
            p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.35F, 1.4F);
            send(s, p, course, true);
            return;
        }
        // Station passed: move to the next index and clear the count and mask for it.
        int i = rec.getInt("i") + 1;
        rec.putInt("i", i);
        rec.putInt("h", 0);
        rec.putInt("m", 0);
        p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.5F);
        CastEntity ins = Story.cast(s, INSTRUCTOR);
        TrainingCourse.Station next = TrainingCourse.station(course, i);
        if (ins != null) {
            // The instructor says the line for the station just finished, held for as long as it
            // takes to read.
            Component line = Story.line(KEY_PREFIX + "done." + st.id);
            Dialogue.say(p, ins, line, Pacing.readTicks(line));
        }
        // No next station means the course is done for this player: a green status message and
        // particles.
        if (next == null) {
            p.displayClientMessage(Component.translatable(MESSAGE_PREFIX + "complete")
                    .withStyle(ChatFormatting.GREEN), true);
            ServerLevel level = p.serverLevel();
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, p.getX(), p.getY() + 1, p.getZ(), 12, 0.4, 0.6, 0.4, 0);
        }
        send(s, p, course, true);
    }

    // --- station feeds ---------------------------------------------------------------------------------

    /** Counts the player's special moves toward the current station while inside the yard. */
    static void onMove(ServerPlayer p, SoldierMove move) {
        // Counts a move only for a live, non-transitioning session on a training step, in phase 2,
        // with the player inside the area and the yard.
        StorySession s = Sessions.of(p);
        if (s == null || !s.live() || s.transitioning()) return;
        int course = courseOf(s.step());
        if (course == 0 || s.data().getInt("phase") != 2 || !s.inArea(p)) return;
        Vec3 loc = s.local(p);
        // The yard bounds are checked in local coordinates, so they are the same for every slot.
        if (!TrainingCourse.inYard(course, loc.x, loc.y, loc.z)) return;
        CompoundTag rec = rec(s, p);
        TrainingCourse.Station st = TrainingCourse.station(course, rec.getInt("i"));
        // Null once the player is past the last station, so further moves are ignored.
        if (st == null) return;
        switch (st) {
            case DOUBLE_JUMP -> {
                // The numbers after the count are the case bit (0 here) and the gap; double jumps
                // need 4 ticks between counts.
                if (move == SoldierMove.DOUBLE_JUMP) add(s, p, rec, course, st, 1, 0, 4);
            }
            case ROLLS -> {
                // Each roll direction gets its own bit (forward 1, left 2, right 4); any other
                // move gives 0 and is ignored.
                int bit = move == SoldierMove.ROLL_FORWARD ? 1
                        : move == SoldierMove.ROLL_LEFT ? 2
                        : move == SoldierMove.ROLL_RIGHT ? 4 : 0;
                if (bit != 0) add(s, p, rec, course, st, 0, bit, 0);
            }
            case WALL_RUN -> {
                if (move == SoldierMove.WALL_RUN_LEFT || move == SoldierMove.WALL_RUN_RIGHT) {
                    // Either side counts, at most once per 10 ticks.
                    add(s, p, rec, course, st, 1, 0, 10);
                }
            }
            case PARRY -> {
                if (move == SoldierMove.PARRY) add(s, p, rec, course, st, 1, 0, 10);
            }
            case SLIDE -> {
                // Slides have the longest gap, 15 ticks.
                if (move == SoldierMove.SLIDE) add(s, p, rec, course, st, 1, 0, 15);
            }
            case LANDING -> {
                if (move == SoldierMove.SUPERHERO_LAND) add(s, p, rec, course, st, 1, 0, 10);
            }
            case CATCH -> {
                // Ground and jump catches both count toward the same station.
                if (move == SoldierMove.CATCH_GROUND || move == SoldierMove.CATCH_JUMP) {
                    add(s, p, rec, course, st, 1, 0, 10);
                }
            }
            // Stations such as combat mode and targets are counted elsewhere, not from moves.
            default -> { }
        }
    }

    /** The first hit on each course-2 target counts toward the targets station. */
    static void onTargetHit(TrainingTargetEntity target, ServerPlayer p) {
        // Same checks as onMove apart from the yard bounds, and limited to course 2.
        StorySession s = Sessions.of(p);
        if (s == null || !s.live() || courseOf(s.step()) != 2 || s.data().getInt("phase") != 2
                || !s.inArea(p)) return;
        CompoundTag rec = rec(s, p);
        if (TrainingCourse.station(2, rec.getInt("i")) != TrainingCourse.Station.TARGETS) return;
        // The target index picks the mask bit, clamped to 0..30 so the shift stays within an int:
        // index 3 gives bit 8, and a negative index gives bit 1.
        int bit = 1 << Math.max(0, Math.min(30, target.index()));
        if ((rec.getInt("m") & bit) != 0) return;
        // The station's progress is then the number of distinct targets hit.
        add(s, p, rec, 2, TrainingCourse.Station.TARGETS, 0, bit, 0);
    }

    // --- the sparring partner --------------------------------------------------------------------------

    private static void spar(StorySession s) {
        // Two-state loop kept in the session data: with sw_p set it winds up against that player,
        // otherwise it waits until sw_next and then picks a fighter.
        CastEntity c = Story.cast(s, PARTNER);
        ServerLevel level = s.level();
        if (c == null || level == null) return;
        CompoundTag x = s.data();
        long now = level.getGameTime();
        if (x.hasUUID("sw_p")) {
            // Looks the fighter up by UUID, which gives null once they have logged out.
            ServerPlayer tgt = s.server().getPlayerList().getPlayer(x.getUUID("sw_p"));
            // Counts wind-up ticks since the pick; the pick resets it to 0.
            int t = x.getInt("sw_t") + 1;
            x.putInt("sw_t", t);
            // The attack is dropped if the fighter dies, leaves, or is more than 5 blocks (squared
            // 25) away, followed by a 20-tick pause.
            if (tgt == null || !tgt.isAlive() || tgt.distanceToSqr(c) > 25.0) {
                // The fighter left or moved out of reach during the wind-up: stand down and pause.
                x.remove("sw_p");
                c.setPoseKey("");
                x.putLong("sw_next", now + 20);
                return;
            }
            Story.face(c, tgt.position());
            // The blow lands on the 14th tick after the pick, ending the point pose.
            if (t == WIND) {
                c.setPoseKey("");
                c.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, c.getX(), c.getY() + 1.2, c.getZ(), SoundEvents.PLAYER_ATTACK_STRONG,
                        SoundSource.NEUTRAL, 0.8F, 1.0F);
                // Clear the invulnerability frames so the blow always lands.
                tgt.invulnerableTime = 0;
                // One point of mob-attack damage from the partner.
                tgt.hurt(tgt.damageSources().mobAttack(c), 1.0F);
                x.remove("sw_p");
                // The next pick waits 26 ticks.
                x.putLong("sw_next", now + 26);
            }
            return;
        }
        // Still cooling down from the last blow or stand-down.
        if (now < x.getLong("sw_next")) return;
        // Pick the nearest living player on the parry station within reach.
        ServerPlayer best = null;
        double bestD = 17.64; // 4.2²
        for (ServerPlayer p : s.present()) {
            if (!p.isAlive()) continue;
            CompoundTag pr = rec(s, p);
            // Only players whose current course-2 station is the parry station can be picked, so
            // others in reach are left alone.
            if (TrainingCourse.station(2, pr.getInt("i")) == TrainingCourse.Station.PARRY) {
                double d = p.distanceToSqr(c);
                if (d < bestD) {
                    bestD = d;
                    best = p;
                }
            }
        }
        if (best == null) {
            // Nobody to spar with: stand with arms crossed.
            if (!c.poseKey().equals("crossed")) c.setPoseKey("crossed");
            return;
        }
        // Stores the fighter and starts the wind-up counter; the blow comes from the branch above
        // on later ticks.
        x.putUUID("sw_p", best.getUUID());
        x.putInt("sw_t", 0);
        Story.face(c, best.position());
        c.setPoseKey("point"); // telegraph before the blow
        // Wind-up cue: a sound and a few crit particles in front of the partner.
        level.playSound(null, c.getX(), c.getY() + 1.2, c.getZ(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.NEUTRAL, 0.9F, 0.7F);
        // Crit particles 0.6 blocks ahead along the partner's view, at head height.
        Vec3 look = c.getViewVector(1.0F);
        level.sendParticles(ParticleTypes.CRIT, c.getX() + look.x * 0.6, c.getY() + 1.7,
                c.getZ() + look.z * 0.6, 4, 0.1, 0.1, 0.1, 0.05);
    }

    // --- HUD snapshots ---------------------------------------------------------------------------------

    private static void sendAll(StorySession s, int course, boolean force) {
        // Without force, this runs only on every 40th tick of the step.
        if (!force && s.stepTicks() % 40 != 0) return;
        for (ServerPlayer p : s.present()) send(s, p, course, true);
    }

    private static void send(StorySession s, ServerPlayer p, int course, boolean force) {
        int ph = s.data().getInt("phase");
        CompoundTag rec = rec(s, p);
        // Before the drills the HUD gets -1 as its station index; after them the index is capped
        // at the station count, so with 5 stations an index of 7 is shown as 5.
        int i = ph < 2 ? -1 : Math.min(rec.getInt("i"), TrainingCourse.count(course));
        // The snapshot carries the course, station, count and mask, plus the base area's origin
        // for this slot.
        TrainingNetwork.send(p, new TrainingNetwork.Hud(course, i, rec.getInt("h"),
                rec.getInt("m"), FlashbackLayout.originX(FlashbackLayout.Area.BASE), FlashbackLayout.originZ(s.slot)));
    }

    // --- talking to the instructor ---------------------------------------------------------------------

    /** During the drills the instructor gives the current station's tip; otherwise an idle line. */
    private static void talk(ServerPlayer player, CastEntity who) {
        // With no session, or on a step that is not training, the course is 0 and an idle line is
        // used.
        StorySession s = Sessions.of(player);
        int course = s == null ? 0 : courseOf(s.step());
        Component line;
        if (course != 0 && s.data().getInt("phase") == 2) {
            CompoundTag rec = rec(s, player);
            TrainingCourse.Station st = TrainingCourse.station(course, rec.getInt("i"));
            // Past the last station the instructor asks the player to wait; otherwise they give
            // the tip for the current station.
            line = st == null
                    ? Story.line(KEY_PREFIX + "wait")
                    : Story.line(KEY_PREFIX + "tip." + st.id);
        } else {
            int n = 1 + Math.floorMod(who.getId() + player.server.getTickCount() / 40,
                    3);
            line = Story.line("idle.drill_instructor." + n);
        }
        Dialogue.say(player, who, line, Pacing.readTicks(line));
    }

    // --- admin: complete the course for a player -------------------------------------------------------

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Registers "training complete", optionally followed by a player; it needs permission
        // level 2, and without an argument it targets the command's own player.
        event.getDispatcher().register(QuestAdmin.under(Commands.literal("lostintime")
                .requires(src -> src.hasPermission(2))
                .then(Commands.literal("training")
                        .then(Commands.literal("complete")
                                .executes(ctx -> complete(ctx, ctx.getSource().getPlayerOrException()))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> complete(ctx, EntityArgument.getPlayer(ctx, "player"))))))));
    }

    /**
     * Jumps a player to the end of the current course; it fails with 0 when the player has no
     * training step.
     */
    private static int complete(CommandContext<CommandSourceStack> ctx, ServerPlayer p)
            throws CommandSyntaxException {
        StorySession s = Sessions.of(p);
        int course = s == null ? 0 : courseOf(s.step());
        if (course == 0) {
            ctx.getSource().sendFailure(Component.translatable("commands.melmelix.lostintime.training.none"));
            return 0;
        }
        // Raises the phase to at least 2 so the player counts as done, while an outro already in
        // phase 3 is left alone.
        s.data().putInt("phase", Math.max(2, s.data().getInt("phase")));
        CompoundTag rec = rec(s, p);
        // With the index at the station count, done holds for this player; tick starts the outro
        // once every present player is done.
        rec.putInt("i", TrainingCourse.count(course));
        rec.putInt("h", 0);
        rec.putInt("m", 0);
        send(s, p, course, true);
        ctx.getSource().sendSuccess(() -> Component.translatable("commands.melmelix.lostintime.training.done",
                p.getDisplayName()), true);
        // Brigadier treats 1 as one successful result.
        return 1;
    }
}
