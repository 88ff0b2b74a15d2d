package com.melmelix.world.wakanda.depths;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.npc.Dialogue;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StepGroups;
import com.melmelix.quest.StoryMode;
import com.melmelix.siege.SiegeQuest;
import com.melmelix.story.ChapterProgress;
import com.melmelix.ultron.chain.MinesLink;
import com.melmelix.ultron.chain.UltronChain;
import com.melmelix.watcher.WatcherHooks;
import com.melmelix.watcher.WatcherStory;
import com.melmelix.world.wakanda.Wakanda;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The Vibranium Depths story line: its marks, the walk-in triggers, the vessel-vision
 * scene, the fall into the arena and the hand-off to the Ultron fight and the watcher's
 * story. State lives in memory and is wiped when the server stops.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DepthsQuest {

    private DepthsQuest() {}

    // ---- story marks -----------------------------------------------------------------
    public static final String START        = "vd.start";
    public static final String APPROACH     = "vd.approach";
    public static final String GATE         = "vd.gate";
    public static final String CAVERN       = "vd.cavern";
    public static final String LAB          = "vd.lab";
    public static final String CAPTIVES     = "vd.captives";
    public static final String VISION       = "vd.vision";
    public static final String CONFRONT     = "vd.confront";
    public static final String FALL         = "vd.fall";
    public static final String BOSS         = "vd.boss";
    public static final String ASCENDED     = "vd.ascended";
    public static final String AWAKENING    = "vd.awakening";
    public static final String REALM        = "vd.realm";
    public static final String SKIRMISH     = "vd.skirmish";
    public static final String BLESSED      = "vd.blessed";
    public static final String DEAD_EARTH   = "vd.dead_earth";
    public static final String VICTORY      = "vd.victory";
    public static final String HOME         = "vd.home";
    public static final String EPILOGUE     = "vd.epilogue";
    public static final String CREDITS      = "vd.credits";

    /** The whole line in order; passing a mark also sets every mark before it. */
    public static final String[] ORDER = {
            START, APPROACH, GATE, CAVERN, LAB, CAPTIVES, VISION, CONFRONT,
            FALL, BOSS, ASCENDED, AWAKENING, REALM, SKIRMISH, BLESSED, DEAD_EARTH,
            VICTORY, HOME, EPILOGUE, CREDITS
    };

    // ---- the four quests + their mark groups -------------------------------------------

    public static final String Q_DEPTHS    = "into_the_vibranium_depths";
    public static final String Q_EVOLUTION = "the_last_evolution";
    public static final String Q_WATCHER   = "beyond_the_glass";
    public static final String Q_LAST      = "the_last_reality";

    private static final Map<String, String[]> MARKS = Map.of(
            Q_DEPTHS,    new String[]{ START, APPROACH, GATE, CAVERN, LAB, CAPTIVES, VISION, CONFRONT },
            Q_EVOLUTION, new String[]{ FALL, BOSS, ASCENDED, AWAKENING },
            Q_WATCHER,   new String[]{ REALM, SKIRMISH, BLESSED, DEAD_EARTH },
            Q_LAST,      new String[]{ VICTORY, HOME, EPILOGUE, CREDITS });

    private static final Map<String, int[]> BOOK_ENDS = Map.of(
            Q_DEPTHS,    new int[]{ 2, 3, 4, 5, 6, 7, 8 },
            Q_EVOLUTION, new int[]{ 1, 2, 3, 4 },
            Q_WATCHER,   new int[]{ 1, 2, 3, 4 },
            Q_LAST,      new int[]{ 1, 2, 3, 4 });

    static final String K = "message.melmelix.depths.";

    /** Has the player passed this mark? A null player has not. */
    public static boolean has(ServerPlayer p, String mark) {
        return p != null && ChapterProgress.hasMark(p, mark);
    }

    /** The depths open once the siege is done, once started, or with story mode off.
     *  A failing siege check counts as not done. */
    public static boolean open(ServerPlayer p) {
        if (p == null || p.server == null) {
            return false;
        }
        if (StoryMode.off(p.server)) {
            return true; // story mode off: everything is open
        }
        if (has(p, START)) {
            return true; // open once means open
        }
        try {
            return SiegeQuest.done(p);
        } catch (RuntimeException noSiege) {
            return false;
        }
    }

    /** Pass a mark. True only when it was not set before. */
    public static boolean mark(ServerPlayer p, String mark) {
        if (p == null || p.server == null || !open(p)) {
            return false;
        }
        // Read before the loop, because the loop sets the mark.
        boolean fresh = !has(p, mark);
        // Marks only move forward: passing one sets every mark before it.
        for (String m : ORDER) {
            ChapterProgress.setMark(p, m);
            if (m.equals(mark)) {
                break;
            }
        }
        if (fresh) {
            QuestProgress.dirty(p);
        }
        return fresh;
    }

    /** Per-step completion for a quest's book. */
    public static boolean[] cond(ServerPlayer p, String quest, int n) {
        String[] marks = MARKS.get(quest);
        return marks == null ? new boolean[n] : StepGroups.cond(p, marks, BOOK_ENDS.get(quest), n);
    }

    /** Admin progress set, by book: sets the marks up to the step and clears the rest,
     *  then drops the running scene, the group membership and the watcher's run. */
    public static void adminSet(ServerPlayer p, String quest, int done) {
        String[] marks = MARKS.get(quest);
        if (marks == null) {
            return;
        }
        // upTo counts the marks inside this quest's group. Marks before the group are always set
        // and the rest are cleared, so the order is kept.
        int upTo = StepGroups.marks(BOOK_ENDS.get(quest), done);
        int first = Arrays.asList(ORDER).indexOf(marks[0]);
        for (int i = 0; i < ORDER.length; i++) {
            if (i < first + upTo) {
                ChapterProgress.setMark(p, ORDER[i]);
            } else {
                ChapterProgress.clearMarks(p.server, p.getUUID(), ORDER[i]);
            }
        }
        endScene(p, true);
        DepthsGroup.leave(p);
        WatcherStory.adminReset(p);
        QuestProgress.dirty(p);
    }

    // ---- objectives and dialogue -----------------------------------------------------

    static void objective(ServerPlayer p, String key, Object... args) {
        Component line = Component.translatable("message.melmelix.depths.objective." + key, args);
        p.displayClientMessage(
                Component.translatable("message.melmelix.depths.objective", line)
                        .withStyle(ChatFormatting.GOLD), false);
        p.displayClientMessage(line.copy().withStyle(ChatFormatting.GOLD), true);
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.MASTER, 0.6f, 0.7f);
    }

    /** Spoken line in the dialogue panel, held at least as long as it takes to read. */
    static void say(ServerPlayer p, String speaker, String line, int ticks) {
        Component text = Component.translatable("message.melmelix.depths." + line);
        Dialogue.line(p, Component.translatable("message.melmelix.depths.speaker." + speaker),
                text, Math.max(ticks, read(line)));
    }

    static int read(String line) {
        Component text = Component.translatable("message.melmelix.depths." + line);
        return WatcherStory.readTicks(text);
    }

    // ---- the walk-in: arrival → gate → cavern → lab → captives → deck -------------------

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs every 10 ticks, offset 5. The later modulo checks (100, 60, 40, 1200) all use
        // remainder 5, so they fall on these same ticks.
        if (!(event.getEntity() instanceof ServerPlayer p)
                || p.tickCount % 10 != 5 || p.isSpectator() || !p.isAlive()
                || !Wakanda.isLevel(p.level()) || SCENES.containsKey(p.getUUID())) {
            return;
        }
        if (!open(p)) {
            return;
        }
        // A player in the arena who is kept out of the running fight, or whose chain is
        // taken, is sent back out.
        if (has(p, FALL) && !has(p, AWAKENING) && DepthsSite.inArena(p.getX(), p.getY(), p.getZ())
                && !Cutscenes.held(p)
                && (DepthsGroup.keptOut(p) && !DepthsGroup.join(p) || !UltronChain.free(p))) {
            DepthsGroup.bounce(p);
            return;
        }
        if (has(p, ASCENDED)) {
            afterAscension(p);
            return;
        }
        double x = p.getX();
        double y = p.getY();
        double z = p.getZ();

        if (!has(p, START)) {
            mark(p, START);
        }
        // Everything below only runs in the site's footprint or near the arrival point.
        if (!DepthsSite.inFootprint(x, z) && !near(p, DepthsSite.arrival(), 48)) {
            return;
        }
        if (!has(p, APPROACH) && (DepthsSite.onApproach(x, y, z)
                || near(p, DepthsSite.arrival(), 24))) {
            mark(p, APPROACH);
            TitleCard.card(p, Component.translatable("message.melmelix.depths.card.depths"),
                    Component.translatable("message.melmelix.depths.card.depths.sub"), 90);
            say(p, "guard", "approach.1", 90);
            objective(p, "gate");
        }
        if (!has(p, GATE) && DepthsSite.inGate(x, y, z)) {
            mark(p, GATE);
            say(p, "guard", "gate.1", 80);
            objective(p, "cavern");
        }
        if (!has(p, CAVERN) && DepthsSite.inCavern(x, y, z)) {
            mark(p, CAVERN);
            reveal(p);
            objective(p, "lab");
        }
        if (!has(p, LAB) && DepthsSite.inLab(x, y, z)) {
            mark(p, LAB);
            say(p, "pa", "lab.1", 80);
            objective(p, "captives");
        }
        if (!has(p, CAPTIVES) && DepthsSite.nearCaptives(x, y, z)) {
            mark(p, CAPTIVES);
            DepthsCast.ensure(p.serverLevel());
            List<Line> lines = List.of(
                    new Line(0, "banner", "captives.1", 70),
                    new Line(70, "banner", "captives.2", 80),
                    new Line(150, "engineer", "captives.3", 70),
                    new Line(220, "banner", "captives.4", 80));
            talk(p, lines);
            objective(p, "deck");
        }
        // Reminder on the deck until the console has been used.
        if (has(p, CAPTIVES) && !has(p, VISION) && DepthsSite.inObservation(x, y, z)
                && p.tickCount % 100 == 5) {
            p.displayClientMessage(Component.translatable("message.melmelix.depths.objective.console")
                    .withStyle(ChatFormatting.GOLD), true);
        }
        // Confronted but not yet fallen: back on the deck, the scene resumes at Ultron.
        if (has(p, CONFRONT) && !has(p, FALL) && DepthsSite.inObservation(x, y, z)
                && !Cutscenes.held(p)) {
            // Claiming the chain is the gate for resuming. Without a claim, the player gets a busy
            // notice every 60 ticks.
            if (UltronChain.claim(p)) {
                start(p, true);
            } else if (p.tickCount % 60 == 5) {
                UltronChain.busy(p);
            }
        }
        if (has(p, FALL) && DepthsSite.inArena(x, y, z) && !Cutscenes.held(p)
                && p.tickCount % 40 == 5) {
            fight(p);
        }
    }

    private static boolean near(ServerPlayer p, double[] at, double r) {
        return p.distanceToSqr(at[0], at[1], at[2]) < r * r;
    }

    /** The cavern reveal: from the terrace edge toward the spindle, the shaft and the
     *  rift, then back to the player's own eyes. */
    private static void reveal(ServerPlayer p) {
        double[] terrace = DepthsSite.terrace();
        Vec3 edge = new Vec3(terrace[0], terrace[1] + 1.8, terrace[2] + 4.0);
        Vec3 spindle = new Vec3(900.5, DepthsSite.SP_DECK_Y[1] + 4, 1356.5);
        Vec3 shaft = new Vec3(858.5, 34.0, 1372.5);
        Vec3 rift = new Vec3(900.5, 76.0, 1418.0);
        List<SceneCam.Key> keys = new ArrayList<>();
        keys.add(key(edge, spindle, 0));                                            // hold the overlook
        keys.add(key(edge.add(-14, 8, 10), shaft, 70));                             // the shaft
        keys.add(key(edge.add(10, 14, 26), rift, 80));                              // the rift
        keys.add(key(new Vec3(p.getX(), p.getEyeY(), p.getZ()), spindle, 40));      // back to their own eyes
        SceneCam.play(List.of(p), new SceneCam.Path(keys, -1, true, true));
        TitleCard.card(p, Component.translatable("message.melmelix.depths.card.cavern"),
                Component.translatable("message.melmelix.depths.card.cavern.sub"), 80);
    }

    static SceneCam.Key key(Vec3 from, Vec3 to, int ticks) {
        // Look direction from eye to target, in Minecraft's yaw/pitch space.
        Vec3 delta = to.subtract(from);
        // The -90 turns atan2's angle from +X into Minecraft yaw, where 0 faces +Z. Pitch is
        // negative when looking up.
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * Mth.RAD_TO_DEG) - 90f;
        float pitch = (float) (-Mth.atan2(
                delta.y, Math.hypot(delta.x, delta.z)) * Mth.RAD_TO_DEG);
        return new SceneCam.Key(from, yaw, pitch, ticks);
    }

    // ---- timed dialogue --------------------------------------------------------------

    /** A line at a tick offset, with its speaker, text key and minimum duration. */
    private record Line(int at, String speaker, String key, int ticks) {}

    /** Queued dialogue per player: due server tick + line. */
    private static final Map<UUID, List<Object[]>> TALK = new HashMap<>();

    /** Delayed jobs: due server tick + runnable, drained by the server tick. */
    private static final List<Object[]> LATER = new ArrayList<>();

    private static void talk(ServerPlayer p, List<Line> lines) {
        List<Object[]> q = new ArrayList<>();
        int now = p.server.getTickCount();
        // Each line waits until the previous one has had time to be read.
        int free = 0;
        for (Line line : lines) {
            int at = Math.max(line.at(), free);
            q.add(new Object[]{ now + at, line });
            // The next line may start only after this one's read time plus a 4-tick gap. An
            // earlier authored offset is pushed back.
            free = at + read(line.key()) + 4;
        }
        // This replaces any talk still queued for the player.
        TALK.put(p.getUUID(), q);
    }

    /** The lab console: after the fall it hands over to the group's console, before it
     *  starts the vessel vision if the chain can be claimed. */
    public static void terminal(ServerPlayer p) {
        if (p == null || !Wakanda.isLevel(p.level()) || SCENES.containsKey(p.getUUID())
                || !open(p)) {
            return;
        }
        if (has(p, AWAKENING)) {
            p.displayClientMessage(
                    Component.translatable("message.melmelix.depths.console.dead")
                            .withStyle(ChatFormatting.DARK_AQUA), true);
            return;
        }
        if (has(p, FALL)) {
            DepthsGroup.console(p);
            return;
        }
        if (!has(p, LAB) && !StoryMode.off(p.server)) {
            return;
        }
        // An outsider may not start a scene while another group is active.
        if (DepthsGroup.active() && !DepthsGroup.member(p) && !UltronChain.ally(p)) {
            UltronChain.busy(p);
            return;
        }
        if (!UltronChain.claim(p)) {
            UltronChain.busy(p);
            return;
        }
        // Already confronted: skip the vision and resume at Ultron's entrance.
        start(p, has(p, CONFRONT));
    }

    // ---- the vessel vision scene -----------------------------------------------------

    private static final class Scene {
        final UUID who;
        final boolean fromUltron; // true = resumed at Ultron's entrance, vision skipped
        int t;
        int strike = -1;          // >= 0 = the fall is running, counted in ticks
        int nextLine;
        int[] at;                 // paced line start ticks
        int[] knotO;              // authored ticks of the pacing knots
        int[] knotN;              // ...and where they landed on the paced clock
        int entrance = 120;       // paced: Ultron's entrance
        int end = 582;            // paced: end of the camera path
        Entity actor;             // Ultron's stand-in on the deck
        Vec3 fallFrom;            // where the fall starts

        Scene(UUID who, boolean fromUltron) {
            this.who = who;
            this.fromUltron = fromUltron;
        }
    }

    private static final Map<UUID, Scene> SCENES = new HashMap<>();

    /** The scene's lines at their authored tick offsets; {@link #pace} stretches them. */
    private static final Line[] SCRIPT = {
            new Line(6, "console", "vision.1", 40),
            new Line(36, "console", "vision.2", 40),
            new Line(66, "console", "vision.3", 40),
            new Line(96, "console", "vision.4", 30),
            new Line(140, "ultron", "ultron.1", 50),
            new Line(190, "ultron", "ultron.2", 50),
            new Line(240, "ultron", "ultron.3", 55),
            new Line(305, "ultron", "ultron.4", 50),
            new Line(355, "ultron", "ultron.5", 45),
            new Line(410, "ultron", "ultron.6", 45),
            new Line(465, "ultron", "ultron.7", 60),
    };

    private static final int ENTRANCE = 120;  // authored tick of Ultron's entrance
    private static final int CAM_END = 582;   // authored end of the camera path
    private static final int FALL_TICKS = 90; // length of the fall

    /** Start the scene on the observation deck: teleport, pace the script, then play a
     *  camera path stretched to the paced clock. */
    private static void start(ServerPlayer p, boolean fromUltron) {
        ServerLevel level = p.serverLevel();
        // Makes sure the deck area is generated before the teleport.
        DepthsGen.ensure(level, DepthsSite.x(0), DepthsSite.z(352), 2);
        double[] o = DepthsSite.observation();
        p.teleportTo(level, o[0], o[1], o[2], 0f, 0f);
        Scene s = new Scene(p.getUUID(), fromUltron);
        pace(s);
        // The scene is registered before the marks are set. The player tick skips anyone in
        // SCENES, so no walk-in trigger fires during the scene.
        SCENES.put(p.getUUID(), s);
        // A resumed scene has already passed VISION.
        if (!fromUltron) {
            mark(p, VISION);
            TitleCard.card(p, Component.translatable("message.melmelix.depths.card.vessel"),
                    Component.translatable("message.melmelix.depths.card.vessel.sub"), 100);
        }
        mark(p, CONFRONT);
        Vec3 body = new Vec3(DepthsSite.visionBody()[0], DepthsSite.visionBody()[1] + 1.6, DepthsSite.visionBody()[2]);
        double[] ultronAt = DepthsSite.ultronAppears();
        Vec3 ult = new Vec3(ultronAt[0], ultronAt[1] + 2.1, ultronAt[2]);
        Vec3 me = new Vec3(o[0], o[1] + 1.5, o[2]);
        List<SceneCam.Key> keys = new ArrayList<>();
        if (!fromUltron) {
            keys.add(key(me.add(0, 0.6, -4), body, 0));
            keys.add(key(me.add(0, 0.3, -1.5), body, 120));
        } else {
            keys.add(key(me.add(-3.5, 0.1, -2.5), ult, 0));               // hold where he steps in
        }
        keys.add(key(me.add(-3.5, 0.1, -2.5), ult, 30));                  // he steps in
        keys.add(key(ult.add(0, -0.3, 2.8), ult, 150));                   // close on his face
        keys.add(key(ult.add(2.0, 0.4, -2.0), body, 40));                 // over to the body
        keys.add(key(ult.add(-1.5, 0.5, -1.5), body, 120));               // hold the body
        keys.add(key(ult.add(0, -0.4, 3.0), ult, 110));                   // back to his face
        keys.add(key(me.add(5.0, 1.0, -1.5), me, 12));                    // onto the player
        if (fromUltron) {
            s.t = s.entrance;           // resume at the entrance, skipping the vision lines
            // Skips every line authored before the entrance. SCRIPT is in authored order, so
            // nextLine ends one past the last vision line.
            for (int i = 0; i < SCRIPT.length; i++) {
                if (SCRIPT[i].at() < ENTRANCE) {
                    s.nextLine = i + 1;
                }
            }
        }
        // Map each key's authored arrival onto the paced clock and stretch its duration.
        List<SceneCam.Key> stretched = new ArrayList<>(keys.size());
        // In a resumed scene the keys begin at the authored entrance, so the cumulative authored
        // time starts at ENTRANCE, not 0.
        int origEnd = fromUltron ? ENTRANCE : 0;
        int newEnd = paced(s, origEnd);
        for (SceneCam.Key k : keys) {
            origEnd += k.ticks();
            int to = paced(s, origEnd);
            // Each key lasts the paced time between its arrival and the previous arrival. Rounding
            // can make the map go flat, so the result is clamped at 0 and newEnd never moves
            // backward.
            stretched.add(new SceneCam.Key(k.pos(), k.yaw(), k.pitch(), Math.max(0, to - newEnd)));
            newEnd = Math.max(newEnd, to);
        }
        keys = stretched;
        SceneCam.play(List.of(p), new SceneCam.Path(keys, -1, true, true));
        // In a resumed scene the vision never plays, so Ultron is placed at once.
        if (fromUltron) {
            spawnActor(level, s);
        }
    }

    /** Push each line back until the previous one has been read, and record the
     *  authored → paced knots, including the end of the camera path. */
    private static void pace(Scene s) {
        // Knot arrays have n + 2 slots. Slot 0 stays (0,0), slots 1..n hold the lines, and slot
        // n+1 holds CAM_END. paced relies on knotO rising in that order.
        final int n = SCRIPT.length;
        s.at = new int[n];
        s.knotO = new int[n + 2];
        s.knotN = new int[n + 2];
        int prevO = 0, prevN = 0, free = 0;
        for (int i = 0; i < n; i++) {
            int origAt = SCRIPT[i].at();
            // A line keeps its authored gap after the previous paced line, but never starts before
            // the previous one has been read. For example, with the previous line at 40, an
            // authored gap of 30 and free at 85, the line lands at 85, not 70. Every later line
            // shifts by the same amount.
            int newAt = Math.max(prevN + (origAt - prevO), free);
            s.at[i] = newAt;
            s.knotO[i + 1] = origAt;
            s.knotN[i + 1] = newAt;
            free = newAt + read(SCRIPT[i].key()) + 4;
            prevO = origAt;
            prevN = newAt;
        }
        // The camera end is pushed the same way, so the path never finishes before the last line
        // has been read.
        int end = Math.max(prevN + (CAM_END - prevO), free);
        s.knotO[n + 1] = CAM_END;
        s.knotN[n + 1] = end;
        s.end = end;
        // Ultron's entrance is moved onto the paced clock, because tickScene and the resume path
        // compare it with paced ticks.
        s.entrance = paced(s, ENTRANCE);
    }

    /** Piecewise-linear map from an authored tick to the paced tick. */
    private static int paced(Scene s, int orig) {
        // Piecewise-linear lookup over the knots set by pace. Knot 0 is (0,0), then one knot per
        // script line, then the camera end. Example: knots (96→96) and (140→170) map authored 120
        // to 96 + round(24·74/44) = 136. Equal authored ticks return the later paced tick, which
        // avoids dividing by zero. Past the last knot the offset carries over one to one.
        for (int idx = 1; idx < s.knotO.length; idx++) {
            if (orig <= s.knotO[idx]) {
                int o0 = s.knotO[idx - 1], o1 = s.knotO[idx];
                int n0 = s.knotN[idx - 1], n1 = s.knotN[idx];
                return o1 == o0 ? n1 : n0 + Math.round((float) (orig - o0) * (n1 - n0) / (o1 - o0));
            }
        }
        int last = s.knotO.length - 1;
        return s.knotN[last] + (orig - s.knotO[last]);
    }

    private static void spawnActor(ServerLevel level, Scene s) {
        // This guard allows both the resume path and the entrance timing to call it.
        if (s.actor != null) {
            return;
        }
        double[] ultronAt = DepthsSite.ultronAppears();
        try {
            s.actor = DepthsUltron.actor(level, new Vec3(ultronAt[0], ultronAt[1], ultronAt[2]), (float) ultronAt[3]);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the depths couldn't call Ultron onto the deck", e);
        }
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, ultronAt[0], ultronAt[1] + 1.2, ultronAt[2],
                30, 0.4, 1.0, 0.4, 0.2);
        level.playSound(null, ultronAt[0], ultronAt[1], ultronAt[2],
                SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 1.4f, 0.6f);
    }

    private static void tickScene(ServerLevel level, ServerPlayer p, Scene s) {
        if (s.strike < 0) {
            // The scene clock follows the camera; once the camera stops it jumps to the end.
            s.t = SceneCam.playing(p)
                    ? Math.max(s.t, SceneCam.elapsed(p) + (s.fromUltron ? s.entrance : 0))
                    : s.end;
            while (s.nextLine < SCRIPT.length && s.at[s.nextLine] <= s.t) {
                Line line = SCRIPT[s.nextLine++];
                say(p, line.speaker(), line.key(), line.ticks());
                if (line.key().equals("vision.4")) {
                    p.playNotifySound(SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.MASTER, 0.8f, 0.5f);
                    ScreenFx.flash(p, 0xB01010, 6);
                }
            }
            if (s.t >= s.entrance - 2 && s.actor == null) {
                spawnActor(level, s);
            }
            // If the camera is dropped early, the fall still starts, so the player is never left
            // on the deck with no scene.
            if (s.t >= s.end || !SceneCam.playing(p)) { // camera done or dropped: start the fall
                s.strike = 0;
            }
            return;
        }
        // The post-increment makes the first fall tick 0. The setup block below therefore runs
        // exactly once.
        int tick = s.strike++;
        if (tick == 0) {
            double[] o = DepthsSite.observation();
            if (s.actor != null && s.actor.isAlive()) {
                s.actor.teleportTo(o[0], o[1], o[2] - 1.2);
            }
            SceneCam.stop(p);
            ScreenFx.flash(p, 0xFFFFFF, 4);
            ScreenFx.shake(p, 16, 1.0f);
            level.playSound(null, o[0], o[1], o[2], SoundEvents.IRON_GOLEM_ATTACK,
                    SoundSource.HOSTILE, 2.0f, 0.6f);
            level.playSound(null, o[0], o[1], o[2], SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 1.5f, 1.3f);
            DepthsArena.breakGlass(level);
            s.fallFrom = p.position();
            if (DepthsGroup.active()) {
                DepthsGroup.join(p);
            }
            // Camera path relative to the falling player.
            SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                    new SceneCam.Key(new Vec3(0, 2.5, -4.5), 0, 0, 0),
                    new SceneCam.Key(new Vec3(2.5, 3.0, -2.5), 0, 0, 25),
                    new SceneCam.Key(new Vec3(0.5, 7.0, 1.0), 0, 0, 30),
                    new SceneCam.Key(new Vec3(4.0, 5.0, 4.0), 0, 0, 30),
                    new SceneCam.Key(new Vec3(5.0, 2.5, 6.0), 0, 0, 25)), p.getId(), true, false));
        }
        // The fall covers ticks 0..FALL_TICKS inclusive, so the last step puts the player at the
        // end of the shaft. Fall distance is reset every tick so the teleports cause no damage.
        if (tick <= FALL_TICKS) {
            // Move the player along the fall path, with impacts on the way down.
            Vec3 at = fallAt(s.fallFrom, tick / (double) FALL_TICKS);
            p.teleportTo(level, at.x, at.y, at.z, 0f, 70f);
            p.resetFallDistance();
            if (tick == 22) {
                DepthsArena.openOculus(level);
            }
            if (tick == 46 || tick == 60) {
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 60, 1.5, 1.0, 1.5, 0.4);
                level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 3, 1.0, 0.5, 1.0, 0.0);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0f, 0.6f);
                ScreenFx.shake(p, 10, 0.8f);
            }
            if (tick == 30 && s.actor != null) {
                DepthsUltron.depart(s.actor);
                s.actor = null;
            }
        }
        if (tick == 90) {
            double[] landing = DepthsSite.arenaLanding();
            p.resetFallDistance();
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, landing[0], landing[1], landing[2], 1, 0.0, 0.0, 0.0, 0.0);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, landing[0], landing[1] + 0.3, landing[2],
                    80, 2.5, 0.3, 2.5, 0.4);
            level.playSound(null, landing[0], landing[1], landing[2], SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 3.0f, 0.6f);
            level.playSound(null, landing[0], landing[1], landing[2], SoundEvents.ANVIL_LAND,
                    SoundSource.HOSTILE, 2.0f, 0.4f);
            ScreenFx.shake(p, 24, 1.2f);
            mark(p, FALL);
        }
        // The camera lingers for 20 ticks after landing before the scene is removed and the fight
        // is tried.
        if (tick >= FALL_TICKS + 20) {
            SCENES.remove(p.getUUID());
            SceneCam.stop(p);
            fight(p);
        }
    }

    /** A point at fraction {@code f} along the fall path, eased toward the end. */
    private static Vec3 fallAt(Vec3 from, double f) {
        List<Vec3> pts = new ArrayList<>();
        pts.add(from);
        double[] fallStart = DepthsSite.fallStart();
        pts.add(new Vec3(fallStart[0], fallStart[1], fallStart[2]));
        for (double[] d : DepthsSite.fallShaft()) {
            pts.add(new Vec3(d[0], d[1], d[2]));
        }
        double total = 0;
        double[] seg = new double[pts.size() - 1];
        for (int i = 0; i < seg.length; i++) {
            seg[i] = pts.get(i).distanceTo(pts.get(i + 1));
            total += seg[i];
        }
        // The 1.35 exponent eases the pace: f = 0.5 covers about 39% of the path length. f is
        // clamped so the value stays inside the path.
        double want = total * Math.pow(Mth.clamp(f, 0.0, 1.0), 1.35);
        for (int i = 0; i < seg.length; i++) {
            if (want <= seg[i] || i == seg.length - 1) {
                // A segment of near-zero length snaps to its end point, which avoids dividing by
                // zero.
                double t = seg[i] < 1.0E-6 ? 1.0 : Math.min(1.0, want / seg[i]);
                return pts.get(i).lerp(pts.get(i + 1), t);
            }
            want -= seg[i];
        }
        return pts.get(pts.size() - 1);
    }

    /** Start the Ultron fight for the player and every claimable ally in the arena. */
    private static void fight(ServerPlayer p) {
        ServerLevel level = p.serverLevel();
        // Only fallen players who have not yet ascended fight.
        if (has(p, ASCENDED) || !has(p, FALL)) {
            return;
        }
        if (!UltronChain.claim(p)) {
            DepthsGroup.bounce(p);
            return;
        }
        try {
            if (DepthsGroup.keptOut(p) && !DepthsGroup.join(p)) {
                DepthsGroup.bounce(p);
                return;
            }
            if (DepthsGroup.fallen() && DepthsGroup.member(p)) {
                DepthsGroup.restart(p);
                return;
            }
            // A running fight only gets its mark. A second begin is not started.
            if (DepthsUltron.active(level)) {
                mark(p, BOSS);
                return; // fight already running
            }
            List<ServerPlayer> fighters = new ArrayList<>();
            for (ServerPlayer q : level.players()) {
                if (q.isSpectator() || !q.isAlive() || !has(q, FALL) || has(q, ASCENDED)
                        || SCENES.containsKey(q.getUUID())
                        || !DepthsSite.inArena(q.getX(), q.getY(), q.getZ())
                        || DepthsGroup.keptOut(q)) {
                    continue;
                }
                // The caller always fights. Others join only as allies whose claim succeeds; &&
                // binds before ||.
                if (q == p || UltronChain.ally(q) && UltronChain.claim(q)) {
                    fighters.add(q);
                }
            }
            if (fighters.isEmpty()) {
                return;
            }
            for (ServerPlayer q : fighters) {
                if (mark(q, BOSS)) {
                    objective(q, "ultron");
                }
            }
            if (!DepthsGroup.active()) {
                DepthsGroup.form(fighters);
            }
            DepthsUltron.begin(level, fighters);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the depths couldn't begin the Ultron fight", e);
        }
    }

    /** Ultron ascended: the given players and every online group member who fell are
     *  marked ascended and told their next objective. */
    private static void ascended(ServerLevel level, List<ServerPlayer> players) {
        List<ServerPlayer> all = new ArrayList<>(players);
        for (ServerPlayer q : DepthsGroup.online(level.getServer())) {
            // Adds online group members who fell but were not passed in, with no duplicates.
            if (!all.contains(q) && has(q, FALL)) {
                all.add(q);
            }
        }
        for (ServerPlayer p : all) {
            if (p != null && !p.hasDisconnected()) {
                SCENES.remove(p.getUUID());
                if (mark(p, ASCENDED)) {
                    objective(p, "ascended");
                }
            }
        }
    }

    // ---- after the ascension: the watcher's story takes over ---------------------------

    /** Next server tick at which a player's retry may run again. */
    private static final Map<UUID, Integer> RETRY = new HashMap<>();

    private static void afterAscension(ServerPlayer p) {
        if (WatcherStory.busy(p) || Cutscenes.held(p)) {
            return;
        }
        int now = p.server.getTickCount();
        if (has(p, AWAKENING)) {
            // After the awakening, resume is retried at most every 100 ticks, and never once HOME
            // is set.
            if (has(p, HOME) || now < RETRY.getOrDefault(p.getUUID(), 0)) {
                return;
            }
            RETRY.put(p.getUUID(), now + 100);
            if (UltronChain.claim(p)) {
                WatcherStory.resume(p);
            } else {
                UltronChain.busy(p);
            }
            return;
        }
        if (!DepthsSite.inArena(p.getX(), p.getY(), p.getZ())) {
            if (p.tickCount % 1200 == 5) {
                objective(p, "return");
            }
            return;
        }
        if (now < RETRY.getOrDefault(p.getUUID(), 0)) {
            return;
        }
        // Attempts in the arena are throttled to once every 40 ticks.
        RETRY.put(p.getUUID(), now + 40);
        ServerLevel level = p.serverLevel();
        if (!UltronChain.claim(p)) {
            UltronChain.busy(p);
            return;
        }
        if (DepthsGroup.fallen() && DepthsGroup.member(p)) {
            DepthsGroup.restart(p);
            return;
        }
        List<ServerPlayer> here = new ArrayList<>();
        for (ServerPlayer q : level.players()) {
            if (q.isSpectator() || !q.isAlive() || !has(q, ASCENDED) || has(q, AWAKENING)
                    || WatcherStory.busy(q) || !DepthsSite.inArena(q.getX(), q.getY(), q.getZ())
                    || DepthsGroup.keptOut(q)) {
                continue;
            }
            if (q == p || UltronChain.ally(q) && UltronChain.claim(q)) {
                here.add(q);
            }
        }
        if (here.isEmpty()) {
            return;
        }
        if (!DepthsGroup.active()) {
            DepthsGroup.form(here);
        }
        // Falls back to the watcher story's own start when the hook does not take the players.
        if (!WatcherHooks.restartAscended(level, here)) {
            WatcherStory.fallback(level, here);
        }
    }

    /** Tear down a player's scene (optionally their camera too) and queued talk. */
    private static void endScene(ServerPlayer p, boolean stopCam) {
        Scene s = SCENES.remove(p.getUUID());
        if (s != null && s.actor != null) {
            DepthsUltron.depart(s.actor);
        }
        // On logout the camera is left alone. Only an admin reset stops it and releases the
        // cutscene hold.
        if (stopCam && s != null) {
            SceneCam.stop(p);
            Cutscenes.release(p);
        }
        TALK.remove(p.getUUID());
    }

    /** Runs delayed jobs, ticks the scenes and delivers queued dialogue. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SCENES.isEmpty() && TALK.isEmpty() && LATER.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (!LATER.isEmpty()) {
            int tick = server.getTickCount();
            List<Object[]> due = new ArrayList<>();
            // Due jobs are collected first and run after removal, so a job may add to LATER. add
            // always returns true, so the && only collects.
            LATER.removeIf(entry -> (int) entry[0] <= tick && due.add(entry));
            for (Object[] job : due) {
                ((Runnable) job[1]).run();
            }
        }
        // A scene whose player is gone, dead or out of the dimension ends quietly.
        Iterator<Map.Entry<UUID, Scene>> it = SCENES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Scene> entry = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            // Cleans out scenes before ticking, so tickScene never sees a missing or dead player.
            if (p == null || !p.isAlive() || !Wakanda.isLevel(p.level())) {
                if (entry.getValue().actor != null) {
                    DepthsUltron.depart(entry.getValue().actor);
                }
                it.remove();
            }
        }
        // Copy: a ticking scene may remove itself. A failing scene is dropped and the
        // player is put at the arena landing so nobody stays stuck in it.
        for (Scene s : new ArrayList<>(SCENES.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(s.who);
            if (p == null) {
                continue;
            }
            try {
                tickScene(p.serverLevel(), p, s);
            } catch (RuntimeException ex) {
                LOG.error("Infinity Bound: the depths' scene failed; moving on", ex);
                SCENES.remove(s.who);
                if (s.actor != null) {
                    DepthsUltron.depart(s.actor);
                }
                SceneCam.stop(p);
                // Only a player still between the confrontation and the fall is moved, then marked
                // fallen.
                if (has(p, CONFRONT) && !has(p, FALL)) {
                    double[] landing = DepthsSite.arenaLanding();
                    p.teleportTo(p.serverLevel(), landing[0], landing[1], landing[2], 0f, 0f);
                    mark(p, FALL);
                }
            }
        }
        int now = server.getTickCount();
        Iterator<Map.Entry<UUID, List<Object[]>>> talkIt = TALK.entrySet().iterator();
        while (talkIt.hasNext()) {
            Map.Entry<UUID, List<Object[]>> entry = talkIt.next();
            ServerPlayer p = server.getPlayerList().getPlayer(entry.getKey());
            if (p == null) {
                talkIt.remove();
                continue;
            }
            Iterator<Object[]> queued = entry.getValue().iterator();
            while (queued.hasNext()) {
                Object[] item = queued.next();
                // More than one line may fall due on the same tick. All of them are said in queue
                // order.
                if ((int) item[0] <= now) {
                    Line line = (Line) item[1];
                    say(p, line.speaker(), line.key(), line.ticks());
                    queued.remove();
                }
            }
            if (entry.getValue().isEmpty()) {
                talkIt.remove();
            }
        }
    }

    /** Logging in between the confrontation and the fall puts the player back on the
     *  observation deck. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && Wakanda.isLevel(p.level())
                && has(p, CONFRONT) && !has(p, FALL)) {
            double[] o = DepthsSite.observation();
            DepthsGen.ensure(p.serverLevel(), o[0], o[2], 1);
            p.teleportTo(p.serverLevel(), o[0], o[1], o[2], 0f, 0f);
            p.resetFallDistance();
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            endScene(p, false);
        }
    }

    /** A player who respawns outside the group after the fall is pointed back. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && has(p, FALL) && !has(p, AWAKENING)
                && !DepthsGroup.member(p)) {
            objective(p, "return");
        }
    }

    /** Natural, chunk-generation and patrol spawns are blocked inside the site. */
    @SubscribeEvent
    public static void onSpawn(FinalizeSpawnEvent event) {
        if (!Wakanda.isLevel(event.getLevel().getLevel())) {
            return;
        }
        // Spawn types are compared by enum name.
        String type = event.getSpawnType().name();
        if (!(type.equals("NATURAL") || type.equals("CHUNK_GENERATION") || type.equals("PATROL"))) {
            return;
        }
        double x = event.getX();
        double y = event.getY();
        double z = event.getZ();
        // The cheap footprint check runs before the 3D test.
        if (DepthsSite.inFootprint(x, z) && DepthsSite.inside(x, y, z)) {
            event.setSpawnCancelled(true);
        }
    }

    /** Hook the siege's end and the ascension once. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Hooks are registered once per JVM, since hooked is never reset when the server stops.
        if (hooked) {
            return;
        }
        hooked = true;
        try {
            SiegeQuest.onDone(p -> {
                // The objective shows only the first time START is set.
                if (mark(p, START)) {
                    objective(p, "mountains", (int) Math.floor(MinesLink.wx(900.0)),
                            (int) Math.floor(MinesLink.wz(1154.0)));
                }
            });
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: couldn't hook Chapter 7's end", e);
        }
        try {
            DepthsUltron.onAscended(DepthsQuest::ascended);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: couldn't hook the ascension's end", e);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All quest state lives only in memory. Marks persist through ChapterProgress.
        SCENES.clear();
        TALK.clear();
        LATER.clear();
        RETRY.clear();
    }

    private static boolean hooked;

    private static final Logger LOG = LogUtils.getLogger();
}
