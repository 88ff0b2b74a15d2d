/*
 * Drives a group of players through a scripted story on the server tick. It opens with a cutscene
 * in the depths level, where Ultron is seized and the players are pulled through a rift. It goes
 * on to a skirmish, a talk and a blessing in the realm area of the flashback level, a crossing to
 * the dead-Earth arena, the final fight and the rip of the Mind Stone from the husk. It ends with
 * a thanks scene, the return to the helicarrier, and a per-player epilogue with credits. Each
 * group is a Run kept in RUNS, and OF maps every member's UUID to that run's id. onServerTick
 * calls the tick method for the run's phase and then advances its counter t, while phase changes
 * set phase and reset t. LATER holds delayed callbacks, SCENES holds epilogue state, and event
 * handlers guard deaths, block edits, explosions and stale tagged entities, and resume a player
 * after login from the quest marks they reached.
 */
package com.melmelix.watcher;

import com.melmelix.bossfight.Cutscenes;
import com.melmelix.cinema.Fade;
import com.melmelix.cinema.SceneCam;
import com.melmelix.cinema.SceneSound;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.cinema.TitleCard;
import com.melmelix.flashback.Flashback;
import com.melmelix.flashback.FlashbackLayout;
import com.melmelix.flashback.Sessions;
import com.melmelix.flashback.SetGuard;
import com.melmelix.flashback.Viewing;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.npc.Dialogue;
import com.melmelix.quantum.story.ScepterMount;
import com.melmelix.quest.QuestProgress;
import com.melmelix.quest.StoryMode;
import com.melmelix.siege.SiegeNet;
import com.melmelix.stones.StoneRules;
import com.melmelix.ultron.UltronBoss;
import com.melmelix.ultron.UltronForces;
import com.melmelix.ultron.UltronPrimeEntity;
import com.melmelix.ultron.ascended.AscendedUltronEntity;
import com.melmelix.ultron.chain.MinesLink;
import com.melmelix.ultron.chain.UltronChain;
import com.melmelix.ultron.finale.FinaleBoss;
import com.melmelix.watcher.plan.DeadEarthPlan;
import com.melmelix.watcher.plan.RealmPlan;
import com.melmelix.waypoint.Waypoints;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.wakanda.depths.DepthsArena;
import com.melmelix.world.wakanda.depths.DepthsGroup;
import com.melmelix.world.wakanda.depths.DepthsQuest;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * The Watcher's story: the intervention in the depths, the skirmish in the Watcher's realm, the
 * talk and blessing, the passage to the dead Earth, the final fight, the Mind Stone rip, the thanks,
 * the trip home and the epilogue with its credits.
 */
@EventBusSubscriber(modid = "melmelix")
public final class WatcherStory {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private WatcherStory() {
    }

    private static final Logger LOG = LogUtils.getLogger();

    /** Prefix of every translation key used by the story. */
    static final String K = "message.melmelix.watcher.";

    /** Only these carry the run's tag, so only these are swept or refused on load. */
    static final String TAG = "ib_watcher_run";

    /**
     * Phase numbers in the order a run normally passes through them; onServerTick dispatches on
     * these, and PH_INTERVENE and PH_SKIRMISH double as row indexes into LINE_TICKS and PHASE_END,
     * so their values must stay 0 and 1.
     */
    private static final int PH_INTERVENE = 0, PH_SKIRMISH = 1, PH_TALK = 2, PH_PORTAL = 3, PH_TRANSIT = 4,
            PH_FIGHT = 5, PH_THANKS = 6, PH_HOMEWARD = 7, PH_GONE = 8;

    // Lengths of the scripted phases, in ticks.
    static final int INTERVENE_END = 205, SKIRMISH_END = 440, TRANSIT_END = 250;

    // Ultron as an actor: either a WatcherHooks.UltronActor or a bare UltronPrimeEntity, one seam for both.
    static final class Puppet {
        /**
         * When actor is set, every action goes through it; otherwise prime() decides whether
         * entity can be driven as a prime, and with both null the puppet is inert apart from
         * logging.
         */
        final WatcherHooks.UltronActor actor;
        final Entity entity;
        /**
         * to == null means no glide is running; from is where the glide began, moveT counts its
         * ticks and moveLen is its length, never below 1.
         */
        Vec3 from, to;
        int moveT, moveLen;
        boolean easeIn;

        Puppet(WatcherHooks.UltronActor actor, Entity entity) {
            this.actor = actor;
            this.entity = entity;
        }

        /**
         * Only consulted when there is no actor, so a hooked actor whose entity happens to be a
         * prime is still driven through the actor.
         */
        UltronPrimeEntity prime() {
            return actor == null && entity instanceof UltronPrimeEntity u ? u : null;
        }

        /** Whether the puppet draws its own shots; if not, the scene draws an effect for it. */
        boolean drawsOwnFire() {
            return actor != null || prime() != null;
        }

        /**
         * Exceptions from the actor or prime are logged at debug level and swallowed, so a failing
         * pose never aborts the scene tick that asked for it.
         */
        void pose(String p) {
            try {
                if (actor != null) actor.pose(p);
                else if (prime() != null) prime().actorPose(p);
            } catch (RuntimeException ex) {
                LOG.debug("Ultron actor pose {} failed", p, ex);
            }
        }

        /**
         * Tries the actor, then the prime, then turns the bare entity itself; a step falls through
         * to the next only when it is absent or threw. Because prime() needs actor to be null, an
         * actor that throws goes straight to the manual turn.
         */
        void face(Vec3 at) {
            if (actor != null) {
                try {
                    actor.face(at);
                    return;
                } catch (RuntimeException ex) {
                    LOG.debug("Ultron actor face failed", ex);
                }
            }
            if (prime() != null && at != null) {
                try {
                    prime().actorFace(at);
                    return;
                } catch (RuntimeException ex) {
                    LOG.debug("Ultron actor face failed", ex);
                }
            }
            if (entity != null && at != null) {
                // atan2 measures the angle from +X toward +Z, and subtracting 90 converts it to
                // Minecraft yaw, where 0 faces +Z. A target straight along +Z gives 90 − 90 = 0; a
                // target along +X gives 0 − 90 = −90, which faces east.
                float yaw = (float) (Math.toDegrees(Math.atan2(at.z - entity.getZ(), at.x - entity.getX())) - 90.0);
                entity.setYRot(yaw);
                entity.setYHeadRot(yaw);
                // Mobs draw their body from yBodyRot, so setting it too keeps the body turned with
                // the head at once.
                if (entity instanceof Mob m) m.yBodyRot = yaw;
            }
        }

        void beam(boolean on, Vec3 at) {
            try {
                if (actor != null) actor.beam(on, at);
                else if (prime() != null) prime().actorBeam(on, at);
            } catch (RuntimeException ex) {
                LOG.debug("Ultron actor beam failed", ex);
            }
        }

        void fire(Vec3 at) {
            try {
                if (actor != null) actor.fire(at);
                else if (prime() != null) prime().actorFire(at);
            } catch (RuntimeException ex) {
                LOG.debug("Ultron actor fire failed", ex);
            }
        }

        /** Glide from where it stands to {@code dest} over {@code ticks}; {@code easeIn} accelerates
         *  into the move, otherwise it eases out. */
        void move(Vec3 dest, int ticks, boolean easeIn) {
            // Without an entity there is nothing to glide, and the previous target, if any, is
            // left as it was.
            if (entity == null) return;
            // The glide starts from where the entity stands now, so calling move in the middle of
            // a glide restarts from the current spot, not from the old start.
            this.from = entity.position();
            this.to = dest;
            this.moveT = 0;
            // Clamped to 1 so tick() never divides by zero; a length of zero or less finishes the
            // move on the next tick.
            this.moveLen = Math.max(1, ticks);
            this.easeIn = easeIn;
        }

        void place(Vec3 at) {
            // Clearing the target cancels any running glide, so tick() won't drag the entity back
            // toward the old destination after the teleport.
            this.to = null;
            if (entity != null) {
                entity.teleportTo(at.x, at.y, at.z);
                entity.setDeltaMovement(Vec3.ZERO);
            }
        }

        void tick() {
            // Called each tick of the skirmish; velocity is zeroed every tick so gravity or drift
            // can't move the puppet between scripted positions.
            if (entity == null || !entity.isAlive()) return;
            entity.setDeltaMovement(Vec3.ZERO);
            if (to == null) return;
            moveT++;
            float k = Mth.clamp(moveT / (float) moveLen, 0f, 1f);
            // Ease-in squares k, while ease-out is one minus the cube of what remains. With
            // moveLen 20 at moveT 10, k is 0.5, giving 0.25 eased in and 1 − 0.125 = 0.875 eased
            // out.
            float f = easeIn ? k * k : 1f - (1f - k) * (1f - k) * (1f - k);
            Vec3 p = from.lerp(to, f);
            // The step actually taken this tick is stored as motion and hasImpulse is set, so the
            // new movement is sent to clients along with the position.
            Vec3 d = p.subtract(entity.position());
            entity.setPos(p.x, p.y, p.z);
            entity.setDeltaMovement(d);
            entity.hasImpulse = true;
            // The glide ends on the tick moveT reaches moveLen, after the entity has been set
            // exactly on the target.
            if (moveT >= moveLen) to = null;
        }

        boolean moving() {
            return to != null;
        }

        void remove() {
            // The actor or prime cleans up first; the entity is then discarded if it is still
            // alive, so even a failed actor cleanup leaves no body behind.
            try {
                if (actor != null) actor.remove();
                else if (prime() != null) prime().actorRemove();
            } catch (RuntimeException ex) {
                LOG.debug("Ultron actor remove failed", ex);
            }
            if (entity != null && entity.isAlive()) entity.discard();
        }
    }

    /**
     * One group's run through the story. Its id is the UUID of the group's first player, or of the
     * resuming player, and that id also goes into the per-run entity tag.
     */
    static final class Run {
        final UUID id;
        final List<UUID> who = new ArrayList<>();
        /**
         * −1 until enterRealm or enterEarth claims a slot through freeSlot; every at() position
         * depends on it, so area coordinates are meaningless before then.
         */
        int slot = -1;
        /**
         * phase selects the tick method and t counts ticks within it; onServerTick increments t
         * after each successful tick, and every phase change resets t to 0.
         */
        int phase, t;

        ServerLevel depths, fb;
        Puppet ultron;
        WatcherRiftEntity rift;
        WatcherEntity hand;            // only for the seizing in the depths
        Vec3 uStart, riftAt, pullFrom, dir;   // dir: from the lead player toward Ultron
        /**
         * Each player's position at the start of the intervention, the start point of their pull
         * into the rift.
         */
        final Map<UUID, Vec3> pullStart = new HashMap<>();

        WatcherEntity watcher;
        WatcherRiftEntity wall;
        Puppet realmUltron;
        final List<UUID> blessed = new ArrayList<>();
        final List<UUID> talking = new ArrayList<>();

        WatcherHooks.Arena arena;
        boolean finaleOn;
        /**
         * Values of t within the fight, or −1 when unset: restartAt is when the finale starts, and
         * wonAt is when a fallback win fires after the finale failed or was missing.
         */
        int restartAt = -1, wonAt = -1;
        // Who has fallen since the fight last (re)started, and when.
        final Map<UUID, Integer> fellAt = new HashMap<>();
        /**
         * True after every fighter fell; the fight then waits in the realm until someone walks
         * into the wall.
         */
        boolean wiped;

        // Server tick when the current line has been read, and the end of the current shot.
        int lineFree = Integer.MIN_VALUE;
        int shotEnd = Integer.MIN_VALUE;
        /**
         * The phase in which the last shot began; holdShot ignores a shot left over from another
         * phase.
         */
        int shotPhase = -1;
        /**
         * The last camera key of the latest shot, after it was moved clear of blocks; holdShot
         * replays it as a still frame.
         */
        SceneCam.Key lastKey;

        /**
         * Every entity the run tagged, discarded by cleanup when the run ends.
         */
        final List<Entity> mine = new ArrayList<>();

        // The fallen Ascended Ultron's husk, and the rip of the Mind Stone from it.
        Entity husk;
        /**
         * −1 when no rip is running, otherwise the number of ticks into it, counted by tickRip.
         */
        int ripT = -1;
        /**
         * Set once the rip has run or been skipped; from then on tickThanks plays the thanks scene
         * instead of waiting at the husk.
         */
        boolean ripDone;
        /**
         * UUIDs of the players kneeling at the husk; only these are given the stone, and their rip
         * effect is cleared when the rip ends or the run is cleaned up.
         */
        final List<UUID> rippers = new ArrayList<>();

        Run(UUID id) { this.id = id; }

        /**
         * Turns area-local coordinates into world coordinates for this run's slot; only meaningful
         * once slot is 0 or more.
         */
        Vec3 at(FlashbackLayout.Area a, double lx, double y, double lz) {
            return FlashbackLayout.world(a, slot, lx, y, lz);
        }

        Vec3 at(FlashbackLayout.Area a, double[] l) {
            return at(a, l[0], l[1], l[2]);
        }
    }

    /**
     * Runs by id; OF maps each member's UUID to its run id. The two are updated together in
     * intervene, resume, end, onLogout and adminReset, and a callback whose run is no longer the
     * one in RUNS for its id does nothing.
     */
    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> OF = new ConcurrentHashMap<>();
    // Players being teleported by the story right now.
    private static final Set<UUID> CARRYING = ConcurrentHashMap.newKeySet();

    // ---- public toll ----

    /** Whether the player is in a run or in the epilogue scene. */
    public static boolean busy(ServerPlayer p) {
        // Covers both a running group story and the per-player epilogue or credits, so neither can
        // start a new run while the other is playing.
        return p != null && (OF.containsKey(p.getUUID()) || SCENES.containsKey(p.getUUID()));
    }

    static boolean carrying(ServerPlayer p) {
        return p != null && CARRYING.contains(p.getUUID());
    }

    /**
     * True while any run is still in its intervention in the given depths level; levels are
     * compared by identity.
     */
    static boolean intervening(ServerLevel level) {
        for (Run r : RUNS.values()) {
            if (r.phase == PH_INTERVENE && r.depths == level) return true;
        }
        return false;
    }

    private static Run runOf(ServerPlayer p) {
        UUID id = p == null ? null : OF.get(p.getUUID());
        return id == null ? null : RUNS.get(id);
    }

    private static List<ServerPlayer> players(Run r) {
        // Members are resolved in the order of who, so index 0 is the earliest member still
        // online. The server comes from whichever level the run holds, and with neither the list
        // is empty, which makes onServerTick end the run.
        List<ServerPlayer> out = new ArrayList<>();
        MinecraftServer server = r.fb != null ? r.fb.getServer() : r.depths != null ? r.depths.getServer() : null;
        if (server == null) return out;
        for (UUID u : r.who) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null && !p.hasDisconnected()) out.add(p);
        }
        return out;
    }

    /**
     * The lowest of sixteen slots that no run holds, or −1 when all are taken; every slot is
     * checked against every run.
     */
    private static int freeSlot() {
        for (int s = 0; s < 16; s++) {
            boolean used = false;
            for (Run r : RUNS.values()) used |= r.slot == s;
            if (!used) return s;
        }
        return -1;
    }

    /**
     * Each entry is the server tick it falls due and the Runnable to run; every access locks the
     * list, and onServerTick drains it.
     */
    private static final List<Object[]> LATER = new ArrayList<>(); // {at, Runnable}

    /** Schedule a beat {@code ticks} server ticks from now. */
    private static void later(MinecraftServer server, int ticks, Runnable r) {
        synchronized (LATER) {
            LATER.add(new Object[]{server.getTickCount() + ticks, r});
        }
    }

    // ---- shots ----

    /** A camera key at {@code from} looking at {@code target}. */
    static SceneCam.Key key(Vec3 from, Vec3 target, int ticks) {
        // Pitch is negative when looking up, as in Minecraft: a target 1 block up and 1 block away
        // gives atan2(1, 1) = 45°, so pitch −45. Yaw uses the same conversion as yawOf.
        Vec3 d = target.subtract(from);
        float yaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        float pitch = (float) (-Mth.atan2(d.y, Math.hypot(d.x, d.z)) * Mth.RAD_TO_DEG);
        return new SceneCam.Key(from, yaw, pitch, ticks);
    }

    /**
     * Move a camera key out of solid blocks: first forward along its view, then upward; if neither
     * finds open space within eight blocks the key stays as it is.
     */
    private static SceneCam.Key safe(ServerLevel level, SceneCam.Key k) {
        // A key already in open space is returned unchanged.
        Vec3 p = k.pos();
        if (clear(level, p)) return k;
        float yaw = k.yaw() * Mth.DEG_TO_RAD, pitch = k.pitch() * Mth.DEG_TO_RAD;
        // The view direction is rebuilt from yaw and pitch in Minecraft's convention, so stepping
        // along it moves the camera toward what it looks at.
        Vec3 look = new Vec3(-Mth.sin(yaw) * Mth.cos(pitch), -Mth.sin(pitch), Mth.cos(yaw) * Mth.cos(pitch));
        // Forty forward probes, 0.2 blocks apart; failing those, sixteen upward probes, 0.5 blocks
        // apart. Each moved key keeps its angles and duration, so only the position changes.
        for (double s = 0.2; s <= 8.0; s += 0.2) {
            Vec3 q = p.add(look.scale(s));
            if (clear(level, q)) return new SceneCam.Key(q, k.yaw(), k.pitch(), k.ticks());
        }
        for (double s = 0.5; s <= 8.0; s += 0.5) {
            Vec3 q = p.add(0, s, 0);
            if (clear(level, q)) return new SceneCam.Key(q, k.yaw(), k.pitch(), k.ticks());
        }
        return k;
    }

    private static boolean clear(ServerLevel level, Vec3 p) {
        BlockPos b = BlockPos.containing(p);
        // Blocks in unloaded chunks count as clear, so a key over unloaded terrain is kept where
        // it is.
        if (!level.isLoaded(b)) return true;
        // test a little above and below the point too, not the exact point alone
        for (int dy = -1; dy <= 1; dy++) {
            // Probes at y − 0.15, y and y + 0.15, so a point just above or below a block boundary
            // still counts as inside the block.
            BlockPos q = BlockPos.containing(p.x, p.y + dy * 0.15, p.z);
            if (!level.getBlockState(q).getCollisionShape(level, q).isEmpty()) return false;
        }
        return true;
    }

    /** Play a shot and remember enough to hold its last frame. */
    private static void shot(Run r, ServerLevel level, List<SceneCam.Key> keys) {
        // Every key is first moved clear of blocks. With nobody online nothing plays, and lastKey
        // and shotEnd keep their old values.
        List<SceneCam.Key> safe = new ArrayList<>(keys.size());
        for (SceneCam.Key k : keys) safe.add(safe(level, k));
        List<ServerPlayer> ps = players(r);
        if (ps.isEmpty()) return;
        SceneCam.Path path = new SceneCam.Path(safe, -1, true, false);
        SceneCam.play(ps, path);
        r.lastKey = safe.get(safe.size() - 1);
        // shotEnd uses the server tick count, the same clock onServerTick hands to holdShot, so
        // the two can be compared directly.
        r.shotEnd = ps.get(0).server.getTickCount() + path.length();
        r.shotPhase = r.phase;
    }

    /** Ticks for a line to be read: 24 plus 1.2 per character, at least 60. */
    public static int readTicks(Component line) {
        // A 30-character line gives 24 + 36 = 60 ticks, and a 100-character line gives 144. A
        // 10-character line would give 36 and is raised to the floor of 60.
        int chars = line == null ? 0 : line.getString().length();
        return Math.max(60, Math.round(24f + 1.2f * chars));
    }

    /**
     * Rows are indexed by phase, so only the intervention and the skirmish can be held for a line;
     * the skirmish row matches the ticks at which tickSkirmish speaks.
     */
    private static final int[][] LINE_TICKS = {
            // the scripted tick of each spoken line, per phase; the phase clock waits at these
            // while the previous line is still being read
            {12, 62, 98, 136},            // intervene
            {50, 96, 130, 262, 290},      // skirmish
    };
    /**
     * Indexed like LINE_TICKS; used to size how long players stay frozen while the clock waits on
     * a line.
     */
    private static final int[] PHASE_END = {INTERVENE_END, SKIRMISH_END};
    /**
     * Set once the fallback warning has been logged; onStopped clears it.
     */
    private static boolean warned;

    // ---- the dead Earth ----

    static final String FIGHT = "dead_earth";
    /** The Mind Stone rip: its length, the tick the stone is given, and the tick the husk goes dark. */
    static final int RIP_LEN = 150, RIP_GIVE = 100, RIP_DARK = 104;
    /** How long the husk waits for a touch. */
    static final int RIP_WAIT = 2400;

    static {
        // Runs when the class is first loaded, and registers respawned as the handler for players
        // held under the FIGHT name.
        FightRespawn.onRespawn(FIGHT, WatcherStory::respawned);
    }

    static final String WP = "watcher_lab";
    /**
     * The waypoint target that sendHome sets for the lab, in the helicarrier level.
     */
    static final Vec3 LAB_DOOR = new Vec3(11.5, 125, 0.5);

    /** Where the Vision pod stands in the hub. */
    public static final Vec3 POD = new Vec3(19.5, 125, -9.5);

    private static void line(Run r, List<ServerPlayer> ps, String speaker, String key, int ticks) {
        // Every player gets the line for at least its read time, even when the script asks for
        // less; only read, not ticks, sets lineFree for waitForLine.
        Component text = Component.translatable(K + key);
        int read = readTicks(text);
        for (ServerPlayer p : ps) {
            Dialogue.line(p, Component.translatable(K + "speaker." + speaker), text,
                    Math.max(ticks, read));
        }
        // with the story off the clock never waits for a line
        if (!ps.isEmpty() && !storyOff(r)) {
            // Measured on the first player's server clock, the same clock waitForLine compares
            // against.
            r.lineFree = ps.get(0).server.getTickCount() + read;
        }
    }

    /** Hold the phase clock at a scheduled line while the previous line is still being read;
     *  keeps the players frozen and the current shot on its last frame meanwhile. */
    private static boolean waitForLine(Run r, int now) {
        // Returning true makes onServerTick skip this tick's phase work and its t increment, so
        // the phase stays on the line's tick until lineFree has passed. If a skirmish line read in
        // 80 ticks starts at t = 50, the next line, due at t = 96, is reached 46 ticks later, and
        // the clock halts there for the remaining 34 ticks.
        if (r.phase < 0 || r.phase >= LINE_TICKS.length) return false;
        if (now >= r.lineFree) return false;
        boolean due = false;
        for (int at : LINE_TICKS[r.phase]) due |= at == r.t;
        if (!due) return false;
        List<ServerPlayer> ps = players(r);
        // remaining read + rest of the phase + a margin
        int rest = (r.lineFree - now) + Math.max(0, PHASE_END[r.phase] - r.t) + 20;
        for (ServerPlayer p : ps) Cutscenes.hold(p, rest);
        // The still frame outlasts the wait by four ticks, so the camera doesn't move before the
        // phase clock does.
        holdShot(r, ps, now, (r.lineFree - now) + 4);
        return true;
    }

    /** Once the current shot of the intervention or skirmish has ended, hold its last frame for
     *  {@code still} ticks. */
    private static void holdShot(Run r, List<ServerPlayer> ps, int now, int still) {
        // Acts only when the last shot belongs to the current intervention or skirmish and has
        // reached its final tick; it then replays the last key as a still path and pushes shotEnd
        // out, so repeated calls keep the frame held in steps.
        if (r.lastKey == null || r.shotPhase != r.phase || r.phase > PH_SKIRMISH
                || now < r.shotEnd - 1 || ps.isEmpty()) return;
        SceneCam.Key k = r.lastKey;
        SceneCam.play(ps, new SceneCam.Path(List.of(
                new SceneCam.Key(k.pos(), k.yaw(), k.pitch(), 0),
                new SceneCam.Key(k.pos(), k.yaw(), k.pitch(), still)), -1, true, false));
        r.shotEnd = now + still;
    }

    private static void sound(ServerLevel level, List<ServerPlayer> ps, Vec3 at,
                              SoundEvent e, float vol, float pitch) {
        // Played in the level for anyone near the source, and also handed to SceneSound.reach for
        // each player of the run.
        level.playSound(null, at.x, at.y, at.z, e, SoundSource.HOSTILE, vol, pitch);
        for (ServerPlayer p : ps) SceneSound.reach(p, at, e, SoundSource.HOSTILE, vol, pitch);
    }

    /** A sound played at the player's own position, for that player only. */
    private static void ear(ServerPlayer p, SoundEvent e, SoundSource src, float vol, float pitch) {
        // Sent straight to this player's connection at their own position, so nobody else hears it
        // and it plays wherever the camera happens to be.
        p.connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(e), src,
                p.getX(), p.getY(), p.getZ(), vol, pitch, p.getRandom().nextLong()));
    }

    /** Show an objective in chat and on the action bar, with a notify sound. */
    static void objective(ServerPlayer p, String key) {
        Component line = Component.translatable(K + "objective." + key);
        // Chat gets the line wrapped in the objective template, while the action bar shows the
        // bare line; copy() leaves the shared component without the style.
        p.displayClientMessage(Component.translatable(K + "objective", line)
                .withStyle(ChatFormatting.GOLD), false);
        p.displayClientMessage(line.copy().withStyle(ChatFormatting.GOLD), true);
        p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.MASTER, 0.6f, 0.7f);
    }

    /** Tag an entity into the run so cleanup finds it and the join check spares it. */
    private static void tag(Run r, Entity e) {
        // The shared tag lets onJoin spot story entities loaded from disk, and the per-run tag
        // lets it tell whether their run still exists.
        e.addTag(TAG);
        e.addTag(TAG + "_" + r.id);
        r.mine.add(e);
    }

    private static WatcherEntity spawnWatcher(Run r, ServerLevel level, Vec3 at, float yaw, int kind) {
        // Returns null when the type can't create an entity, and every caller checks for that. The
        // viewers list is filled before the entity joins the level.
        WatcherEntity w = WatcherRegistry.WATCHER.get().create(level);
        if (w == null) return null;
        w.kind(kind);
        w.place(at, yaw);
        w.viewers.addAll(r.who); // only the run's players see it
        tag(r, w);
        level.addFreshEntity(w);
        return w;
    }

    private static WatcherRiftEntity spawnRift(Run r, ServerLevel level, Vec3 at, float yaw, int kind, float half, int scene) {
        // kind, half and scene go straight to setup; the depths rift uses 0, 3.4 and 0, and the
        // realm wall uses 1, 6.5 and 7.
        WatcherRiftEntity e = WatcherRegistry.RIFT.get().create(level);
        if (e == null) return null;
        e.setup(kind, half, scene);
        e.moveTo(at.x, at.y, at.z, yaw, 0);
        e.setYRot(yaw);
        e.viewers.addAll(r.who);
        tag(r, e);
        level.addFreshEntity(e);
        return e;
    }

    private static float yawOf(Vec3 dir) {
        // The same conversion as key(): yaw 0 faces +Z, so a direction of (0, 0, 1) gives 0.
        return (float) (Mth.atan2(dir.z, dir.x) * Mth.RAD_TO_DEG) - 90f;
    }

    /** An Ultron to act the scene: a hooked actor if one is registered, else a passive prime;
     *  an empty puppet if neither can be had. */
    private static Puppet standIn(ServerLevel level, Vec3 at, float yaw) {
        // The registered hook is asked first; an actor without an entity counts as none.
        WatcherHooks.UltronActor a = WatcherHooks.spawnActor(level, at);
        if (a != null && a.entity() != null) return new Puppet(a, a.entity());
        try {
            UltronPrimeEntity e = UltronBoss.actor(level, at, yaw);
            if (e == null) {
                e = UltronBoss.siege(level, at, yaw);
                if (e != null) UltronForces.passive(e, true); // he poses; he attacks nobody
            }
            if (e != null) {
                e.setNoGravity(true);
                return new Puppet(null, e);
            }
        } catch (RuntimeException | LinkageError ex) {
            LOG.error("Infinity Bound: couldn't call Ultron for the Watcher's scene", ex);
        }
        // Every Puppet action on an empty puppet does nothing, so the scene still plays, just
        // without Ultron.
        return new Puppet(null, null);
    }

    // ---- phase 0: the intervention ----

    static boolean intervene(ServerLevel level, List<ServerPlayer> players, Entity ultron) {
        // the given players first, then anyone else of the depths group who is online
        List<ServerPlayer> group = new ArrayList<>();
        // The given players come first, so the lead player at index 0 is one of them whenever any
        // of them qualifies; online group members are added only if not already in the list.
        List<ServerPlayer> all = new ArrayList<>(players);
        for (ServerPlayer q : DepthsGroup.online(level.getServer())) {
            if (q.isAlive() && !all.contains(q)) all.add(q);
        }
        for (ServerPlayer p : all) {
            // Players already in a run or scene, in another level, without the depths quest open,
            // or already home are left out.
            if (p == null || p.hasDisconnected() || p.level() != level || busy(p)) continue;
            if (!DepthsQuest.open(p) || DepthsQuest.has(p, "vd.home")) continue;
            group.add(p);
        }
        // Nothing has been changed yet, so returning false here leaves the world as it was.
        if (group.isEmpty()) return false;

        Run r = new Run(group.get(0).getUUID());
        r.depths = level;
        r.fb = level.getServer().getLevel(Flashback.KEY);
        // Without the flashback level the run is dropped before it is registered or any puppet is
        // made, so nothing has to be undone.
        if (r.fb == null) return false;
        for (ServerPlayer p : group) r.who.add(p.getUUID());

        Vec3 c = DepthsArena.INSTANCE.centre();
        Entity u = ultron;
        WatcherHooks.UltronActor actor = WatcherHooks.actorOf(u);
        if (u != null && u.isAlive()) {
            r.ultron = new Puppet(actor, u);
            if (u instanceof Mob m) m.setNoAi(true);
            u.setInvulnerable(true);
            u.setNoGravity(true);
        } else {
            Puppet s = standIn(level, new Vec3(c.x, DepthsArena.INSTANCE.floorY() + 4, c.z), 0f);
            r.ultron = s;
        }

        Entity ue = r.ultron.entity;
        r.uStart = ue != null ? ue.position() : new Vec3(c.x, DepthsArena.INSTANCE.floorY() + 4, c.z);
        ServerPlayer lead = group.get(0);
        // The horizontal direction from the lead player to Ultron. Within one block of him the
        // arena centre is used instead, and within 0.01 blocks of that too (lengthSqr below 1e-4)
        // the direction falls back to −Z.
        Vec3 d = new Vec3(r.uStart.x - lead.getX(), 0, r.uStart.z - lead.getZ());
        if (d.lengthSqr() < 1) d = new Vec3(c.x - lead.getX(), 0, c.z - lead.getZ());
        r.dir = d.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, -1) : d.normalize();
        // The rift stands 4.5 blocks beyond Ultron along dir and 1.6 up: with Ultron at (0, 70, 0)
        // and dir (0, 0, −1), it opens at (0, 71.6, −4.5).
        r.riftAt = r.uStart.add(r.dir.scale(4.5)).add(0, 1.6, 0);
        r.phase = PH_INTERVENE;
        // Registered only after every field is set, so no tick sees a half-built run; players are
        // mapped to it right after.
        RUNS.put(r.id, r);
        for (ServerPlayer p : group) {
            OF.put(p.getUUID(), r.id);
            DepthsQuest.mark(p, "vd.awakening");
            // Held for the whole intervention plus a 20-tick margin.
            Cutscenes.hold(p, INTERVENE_END + 20);
            // the pull toward the rift starts from where each player stands now
            r.pullStart.put(p.getUUID(), p.position());
            QuestProgress.dirty(p);
        }
        // Ultron turns toward the lead player's eyes before the first shot plays on the next tick.
        r.ultron.pose("aware");
        r.ultron.face(lead.getEyePosition());
        DepthsGroup.finished(level.getServer());
        return true;
    }

    /** Plays the intervention without an Ascended Ultron phase. */
    public static void fallback(ServerLevel level, List<ServerPlayer> here) {
        if (!warned) {
            warned = true;
            LOG.warn("Infinity Bound: no Ascended Ultron phase registered (UA); the Watcher's intervention plays on its own");
        }
        intervene(level, here, null);
    }

    private static void tickIntervene(Run r) {
        // Each if fires on one tick or a range of ticks. Where they overlap, order matters: at t =
        // 150 the pull places Ultron one last time before he is removed.
        ServerLevel level = r.depths;
        List<ServerPlayer> ps = players(r);
        int t = r.t;
        Puppet u = r.ultron;
        // Once Ultron is gone, the scene keeps framing the point where he started.
        Vec3 upos = u.entity != null && u.entity.isAlive() ? u.entity.position() : r.uStart;
        Vec3 head = upos.add(0, 2.0, 0);
        // side is dir turned 90° in the horizontal plane, and back points from Ultron toward the
        // players; every shot offset is built from these, so the framing follows where the lead
        // player stood.
        Vec3 side = new Vec3(-r.dir.z, 0, r.dir.x);
        Vec3 back = r.dir.scale(-1);

        if (t == 0) {
            shot(r, level, List.of(
                    key(head.add(back.scale(3.2)).add(side.scale(0.9)).add(0, -0.3, 0), head, 0),
                    key(head.add(back.scale(2.6)).add(side.scale(0.6)).add(0, -0.1, 0), head, 50)));
            for (ServerPlayer p : ps) WatcherNet.fx(p, 1, 60);
            sound(level, ps, upos, SoundEvents.BEACON_DEACTIVATE, 2.0f, 0.5f);
        }
        if (t == 12) line(r, ps, "ultron", "intervene.1", 50);
        if (t == 40) {
            u.face(r.riftAt);
            u.pose("look_down");
        }
        if (t == 46) {
            // the rift opens in front of him, facing back toward the players
            r.rift = spawnRift(r, level, r.riftAt, yawOf(back), 0, 3.4f, 0);
            if (r.rift != null) r.rift.open(1f, 34);
            sound(level, ps, r.riftAt, WatcherRegistry.RIPPLE.get(), 2.4f, 1.0f);
            WatcherNet.burst(ps, 4, r.riftAt, back, 2.0f, 30);
        }
        if (t == 50) {
            Vec3 mid = upos.lerp(r.riftAt, 0.5).add(0, 0.6, 0);
            shot(r, level, List.of(
                    key(mid.add(side.scale(9)).add(back.scale(4)).add(0, 2.5, 0), mid, 0),
                    key(mid.add(side.scale(7.5)).add(back.scale(3)).add(0, 1.8, 0), mid, 60)));
            u.pose("aware");
        }
        if (t == 62) line(r, ps, "ultron", "intervene.2", 45);
        if (t == 100) {
            // the Watcher's hand comes out of the rift
            r.hand = spawnWatcher(r, level, r.riftAt.add(r.dir.scale(0.3)).add(0, -1.0, 0), yawOf(back), WatcherEntity.HAND);
            if (r.hand != null) r.hand.pose(WatcherEntity.P_REACH);
            sound(level, ps, r.riftAt, WatcherRegistry.STRIKE.get(), 1.6f, 0.55f);
        }
        if (t == 104) {
            shot(r, level, List.of(
                    key(upos.add(side.scale(4.2)).add(back.scale(1.5)).add(0, 0.4, 0), r.riftAt, 0),
                    key(upos.add(side.scale(3.6)).add(back.scale(1.2)).add(0, 0.2, 0), r.riftAt.lerp(head, 0.5), 46)));
        }
        if (t == 118) {
            if (r.hand != null) r.hand.pose(WatcherEntity.P_GRAB);
            u.pose("seized");
            sound(level, ps, upos, WatcherRegistry.GRAB.get(), 2.6f, 1.0f);
            WatcherNet.burst(ps, 6, head, back, 2.2f, 16);
            for (ServerPlayer p : ps) {
                ScreenFx.shake(p, 14, 1.0f);
                ScreenFx.flash(p, 0xFFF4D8, 4);
            }
        }
        if (t >= 122 && t <= 150 && u.entity != null && u.entity.isAlive()) {
            // Ultron is pulled into the rift, eased in
            float k = (t - 122) / 28f;
            // He ends 1.5 blocks beyond the rift and a block lower, inside it.
            Vec3 p = r.uStart.lerp(r.riftAt.add(r.dir.scale(1.5)).add(0, -1.0, 0), k * k);
            u.place(p);
            if (t % 4 == 0) level.sendParticles(ParticleTypes.END_ROD, p.x, p.y + 1.2, p.z, 6, 0.4, 0.6, 0.4, 0.05);
        }
        if (t == 136) line(r, ps, "ultron", "intervene.3", 30);
        if (t == 150) {
            // The puppet goes away together with the hand; cleanup later spares the depths Ultron
            // only while the run is still in this phase.
            u.remove();
            if (r.hand != null) {
                r.hand.discard();
                r.hand = null;
            }
            sound(level, ps, r.riftAt, WatcherRegistry.PULL.get(), 2.2f, 1.0f);
            ServerPlayer lead = ps.isEmpty() ? null : ps.get(0);
            Vec3 me = lead != null ? lead.position().add(0, 1.6, 0) : r.uStart;
            shot(r, level, List.of(
                    key(me.add(back.scale(5.0)).add(side.scale(1.5)).add(0, 1.6, 0), r.riftAt, 0),
                    key(me.add(back.scale(3.5)).add(side.scale(1.0)).add(0, 1.2, 0), r.riftAt, 55)));
        }
        // Every third tick from 150 until the phase ends. The per-player overload sends each
        // stream only to that player, and a count of 0 makes the offsets act as a velocity toward
        // the rift.
        if (t >= 150 && t % 3 == 0) {
            // particles streaming from each player toward the rift
            for (ServerPlayer p : ps) {
                Vec3 a = p.position().add(0, 1.0, 0);
                Vec3 v = r.riftAt.subtract(a).normalize().scale(0.6);
                level.sendParticles(p, ParticleTypes.END_ROD, true, a.x, a.y, a.z, 0, v.x, v.y, v.z, 1);
                level.sendParticles(p, ParticleTypes.CLOUD, true, a.x, a.y - 0.6, a.z, 0, v.x, v.y, v.z, 0.8);
            }
        }
        if (t == 165) {
            for (ServerPlayer p : ps) WatcherNet.fx(p, 2, 40);
        }
        if (t >= 165 && t <= 200) {
            // the players are pulled into the rift
            float k = (t - 165) / 35f;
            for (ServerPlayer p : ps) {
                Vec3 s = r.pullStart.getOrDefault(p.getUUID(), p.position());
                Vec3 to = r.riftAt.add(0, -0.8, 0);
                Vec3 at = s.lerp(to, k * k * k).add(0, Math.sin(k * Math.PI) * 1.2, 0);
                p.teleportTo(level, at.x, at.y, at.z, p.getYRot(), p.getXRot());
                // Reset every tick of the pull, so landing in the realm deals no fall damage.
                p.resetFallDistance();
            }
        }
        // The rift is removed and the camera stopped before the hand-off, so the realm opens on
        // the players' own view.
        if (t >= INTERVENE_END) {
            if (r.rift != null) {
                r.rift.discard();
                r.rift = null;
            }
            for (ServerPlayer p : ps) SceneCam.stop(p);
            enterRealm(r, ps, PH_SKIRMISH);
        }
    }

    // ---- the realm ----

    private static void enterRealm(Run r, List<ServerPlayer> ps, int phase) {
        MinecraftServer server = r.fb.getServer();
        // A slot is claimed only once per run; a resumed run also arrives here with slot −1.
        if (r.slot < 0) {
            r.slot = freeSlot();
            // With all sixteen slots taken, the players are told and the run ends before anyone is
            // moved.
            if (r.slot < 0) {
                for (ServerPlayer p : ps) {
                    p.displayClientMessage(Component.translatable(K + "busy")
                            .withStyle(ChatFormatting.GRAY), false);
                }
                end(r);
                return;
            }
            // a freshly taken slot gets its areas rebuilt
            try {
                // Only the realm and dead-Earth areas of the slot are rebuilt; a failure is logged
                // and the run goes on with the areas as they are.
                Sessions.cleanSlotAreas(server, r.slot,
                        a -> a == FlashbackLayout.Area.WATCHER_REALM || a == FlashbackLayout.Area.DEAD_EARTH);
            } catch (RuntimeException e) {
                LOG.warn("Infinity Bound: couldn't freshen a Watcher slot", e);
            }
        }
        int i = 0;
        for (ServerPlayer p : ps) {
            // spread the players sideways around the entry so they don't stack on one block
            Vec3 local = new Vec3(RealmPlan.ENTRY[0] + ((i % 2 == 0) ? 1 : -1) * ((i / 2) + i % 2) * 1.6,
                                  RealmPlan.ENTRY[1],
                                  RealmPlan.ENTRY[2]);
            i++;
            CARRYING.add(p.getUUID());
            try {
                // Viewing.start takes area-local coordinates, while move takes world coordinates
                // converted through at().
                if (Flashback.isLevel(p.level())) {
                    // already in the flashback level: move instead of starting a viewing
                    move(p, r.at(FlashbackLayout.Area.WATCHER_REALM, local.x, local.y, local.z), 180f);
                } else if (!Viewing.start(p, FlashbackLayout.Area.WATCHER_REALM, r.slot, local, 180f)) {
                    LOG.warn("Infinity Bound: couldn't carry {} into the Watcher's realm", p.getGameProfile().getName());
                    // A player who couldn't be carried keeps their hold, gets no realm mark or
                    // effect, and stays a member of the run.
                    continue;
                }
            } finally {
                CARRYING.remove(p.getUUID());
            }
            Cutscenes.release(p);
            DepthsQuest.mark(p, "vd.realm");
            WatcherNet.fx(p, 3, 50);
            // The blessing is granted again to players who earned it before, so a resumed run
            // restores it.
            if (DepthsQuest.has(p, "vd.blessed") && !Blessing.has(p)) Blessing.grant(p);
            QuestProgress.dirty(p);
        }
        // phase and t are set only after everyone has been moved, just before the realm's actors
        // are put in place.
        r.phase = phase;
        r.t = 0;
        ServerLevel fb = r.fb;
        // The Watcher and the wall are created only when missing, so re-entering the realm does
        // not duplicate them.
        if (r.watcher == null || !r.watcher.isAlive()) {
            r.watcher = spawnWatcher(r, fb, r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WATCHER), 180f, WatcherEntity.FULL);
        }
        if (r.wall == null || !r.wall.isAlive()) {
            r.wall = spawnRift(r, fb, r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WALL), 0f, 1, 6.5f, 7);
            if (r.wall != null) r.wall.open(1f, 1);
        }

        if (phase == PH_SKIRMISH) {
            for (ServerPlayer p : ps) {
                Cutscenes.hold(p, 450);
                TitleCard.card(p, Component.translatable(K + "card.realm"),
                        Component.translatable(K + "card.realm.sub"), 90);
            }
            // Ultron falls into the realm from above
            Vec3 drop = r.at(FlashbackLayout.Area.WATCHER_REALM, -15.5, 84.0, -21.5);
            // Falls from 84 at area-local (−15.5, −21.5); the skirmish's first glide brings him
            // down onto the landing spot.
            r.realmUltron = standIn(fb, drop, 30f);
            r.realmUltron.pose("fall");
            if (r.realmUltron.entity != null) {
                // Tagged so cleanup removes it, and invulnerable so nothing else can end the scene
                // early.
                tag(r, r.realmUltron.entity);
                r.realmUltron.entity.setInvulnerable(true);
            }
        } else if (phase == PH_TALK) {
            startTalks(r, ps);
        } else if (phase == PH_PORTAL) {
            openPassage(r, ps);
        }
    }

    private static void move(ServerPlayer p, Vec3 at, float yaw) {
        // Only moves players within the flashback level; without that level the call does nothing.
        ServerLevel fb = p.server.getLevel(Flashback.KEY);
        if (fb == null) return;
        SetGuard.ensure(fb, at, 3);
        // The player is dismounted and marked as carried for the teleport, then left with no
        // motion and no fall distance, so they land still.
        p.stopRiding();
        CARRYING.add(p.getUUID());
        try { p.teleportTo(fb, at.x, at.y, at.z, yaw, 0); } finally { CARRYING.remove(p.getUUID()); }
        p.setDeltaMovement(Vec3.ZERO);
        p.resetFallDistance();
    }

    // ---- phase 1: the skirmish ----

    private static void tickSkirmish(Run r) {
        // The switch fires each beat once on its exact tick; ticks with no beat fall to default.
        // The puppet is ticked afterwards every time, so glides started by move() keep advancing.
        ServerLevel fb = r.fb;
        List<ServerPlayer> ps = players(r);
        int t = r.t;
        WatcherEntity w = r.watcher;
        Puppet u = r.realmUltron;
        // A missing Watcher is spawned again; if that fails, the tick's beat is skipped.
        if (w == null || !w.isAlive()) {
            r.watcher = w = spawnWatcher(r, fb, r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WATCHER), 180f, WatcherEntity.FULL);
            if (w == null) return;
        }
        Vec3 wp = w.position();
        Vec3 wChest = wp.add(0, 2.2, 0);
        Vec3 land = r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.ULTRON_LAND);
        // Ultron's live position, or the landing spot once he is gone; every offset below is
        // measured from these.
        Vec3 up = u.entity != null && u.entity.isAlive() ? u.entity.position() : land;
        Vec3 uChest = up.add(0, 1.5, 0);
        Vec3 wallAt = r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WALL);
        Vec3 entry = r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.ENTRY);

        switch (t) {
            case 0 -> {
                w.pose(WatcherEntity.P_OBSERVE);
                w.face(land);
                shot(r, fb, List.of(
                        key(entry.add(2.0, 7, 9), land.add(0, 2, 0), 0),
                        key(entry.add(1.0, 5, 5), land.add(0, 2, 0), 50)));
            }
            case 8 -> u.move(land.add(0, 0.2, 0), 22, true);     // the fall onto the landing spot
            case 30 -> {
                u.pose("stagger");
                sound(fb, ps, land, WatcherRegistry.SHATTER.get(), 1.4f, 1.4f);
                sound(fb, ps, land, SoundEvents.ANVIL_LAND, 1.2f, 0.6f);
                WatcherNet.burst(ps, 4, land.add(0, 0.5, 0), new Vec3(0, 1, 0), 2.2f, 30);
                for (ServerPlayer p : ps) ScreenFx.shake(p, 10, 0.7f);
            }
            case 44 -> {
                u.pose("hover");
                // After the stagger he rises 2.2 blocks over 20 ticks, easing out, and faces the
                // Watcher's chest.
                u.move(land.add(0, 2.2, 0), 20, false);
                u.face(wChest);
            }
            case 50 -> {
                Vec3 mid = wp.lerp(land, 0.5).add(0, 2.2, 0);
                shot(r, fb, List.of(
                        key(mid.add(13, 1.5, 4), mid, 0),
                        key(mid.add(11, 1.0, 2), mid, 80)));
                line(r, ps, "ultron", "realm.1", 50);
            }
            case 96 -> {
                w.pose(WatcherEntity.P_SPEAK);
                line(r, ps, "watcher", "realm.2", 50);
            }
            case 130 -> {
                shot(r, fb, List.of(
                        key(wp.add(1.8, 3.2, 2.6), uChest, 0),
                        key(wp.add(1.4, 3.0, 2.0), uChest, 55)));
                u.pose("blast_wind");
                line(r, ps, "ultron", "realm.3", 35);
            }
            case 140 -> {
                w.pose(WatcherEntity.P_BLOCK);
                w.flare(40);
            }
            case 146 -> {
                // Ultron's beam at the Watcher
                u.pose("blast");
                u.beam(true, wChest);
                sound(fb, ps, up, WatcherRegistry.BLAST.get(), 1.8f, 0.8f);
                // When the puppet draws no shots of its own, the scene sends an effect from
                // Ultron's chest toward the Watcher's.
                if (!u.drawsOwnFire()) WatcherNet.burst(ps, 9, uChest, wChest.subtract(uChest), 1.0f, 34);
            }
            case 182 -> {
                u.beam(false, null);
                u.pose("hover");
            }
            case 185 -> {
                // the Watcher glides up to Ultron
                shot(r, fb, List.of(
                        key(wp.add(9, 4, 6), wp.lerp(land, 0.6).add(0, 2, 0), 0),
                        key(wp.add(-2, 4.5, 9), land.add(-6, 2, 4), 77)));
                w.flare(0);
                w.pose(WatcherEntity.P_STRIKE);
                // The Watcher glides to 2.4 blocks short of Ultron along the line between them,
                // and 0.4 lower.
                Vec3 dir = up.subtract(wp).normalize();
                w.glide(up.subtract(dir.scale(2.4)).add(0, -0.4, 0), 1.3);
                w.face(up);
            }
            case 195 -> {
                // the strike knocks Ultron back
                WatcherNet.burst(ps, 2, uChest, uChest.subtract(wChest), 2.0f, 16);
                sound(fb, ps, uChest, WatcherRegistry.STRIKE.get(), 2.4f, 1.0f);
                u.pose("flinch");
                // He is knocked back to a fixed point of the realm over 12 ticks, easing out.
                u.move(r.at(FlashbackLayout.Area.WATCHER_REALM, -15.5, 67, -6.5), 12, false);
                for (ServerPlayer p : ps) ScreenFx.shake(p, 8, 0.6f);
            }
            case 207 -> {
                WatcherNet.burst(ps, 4, uChest, new Vec3(-1, 0.3, 0), 1.8f, 26);
                sound(fb, ps, uChest, WatcherRegistry.SHATTER.get(), 1.2f, 1.2f);
                u.pose("stagger");
            }
            case 225 -> {
                u.pose("menace");
                u.face(wChest);
                w.pose(WatcherEntity.P_OBSERVE);
            }
            case 230, 238, 246 -> {
                // three shots at the Watcher
                u.fire(wChest);
                if (!u.drawsOwnFire()) WatcherNet.burst(ps, 9, uChest, wChest.subtract(uChest), 0.5f, 8);
                sound(fb, ps, up, WatcherRegistry.BLAST.get(), 1.0f, 1.5f);
                // The Watcher takes the sweep pose only on the first shot.
                if (t == 230) w.pose(WatcherEntity.P_SWEEP);
            }
            case 240, 248, 256 -> {
                // each shot is turned aside in front of the Watcher
                Vec3 f = wChest.add(uChest.subtract(wChest).normalize().scale(1.4));
                WatcherNet.burst(ps, 2, f, uChest.subtract(wChest), 0.9f, 10);
                if (t == 240) WatcherNet.burst(ps, 7, wChest, uChest.subtract(wChest), 2.4f, 14);
            }
            case 262 -> {
                // Ultron lunges at the Watcher
                line(r, ps, "ultron", "realm.4", 40);
                u.pose("fly");
                // The lunge ends 1.7 blocks in front of the Watcher's chest and 1.2 lower, easing
                // in over 14 ticks.
                u.move(wChest.add(uChest.subtract(wChest).normalize().scale(1.7)).add(0, -1.2, 0), 14, true);

                Vec3 fwd = uChest.subtract(wChest).normalize();
                Vec3 sd = new Vec3(-fwd.z, 0, fwd.x);
                shot(r, fb, List.of(
                        key(wp.add(fwd.scale(4.5)).add(sd.scale(2.5)).add(0, 0.4, 0), wChest.add(0, 0.6, 0), 0),
                        key(wp.add(fwd.scale(4.0)).add(sd.scale(2.0)).add(0, 0.3, 0), wChest.add(0, 0.9, 0), 83)));
            }
            case 276 -> {
                // the Watcher seizes him
                w.pose(WatcherEntity.P_GRAB);
                u.pose("seized");
                sound(fb, ps, uChest, WatcherRegistry.GRAB.get(), 2.0f, 1.1f);
                WatcherNet.burst(ps, 6, uChest, uChest.subtract(wChest), 1.6f, 14);
                for (ServerPlayer p : ps) ScreenFx.shake(p, 10, 0.8f);
            }
            case 290 -> {
                // Ultron struggles, held in the air in front of the Watcher
                w.pose(WatcherEntity.P_LIFT);
                u.pose("struggle");
                Vec3 fwd = uChest.subtract(wChest);
                // Only the horizontal part of the direction is used, so Ultron is held 1.7 blocks
                // out and 3 blocks above the Watcher's feet, whatever his height was.
                Vec3 hold = wp.add(new Vec3(fwd.x, 0, fwd.z).normalize().scale(1.7)).add(0, 3.0, 0);
                u.move(hold, 20, false);
                w.flare(100);
                WatcherNet.burst(ps, 8, wp.add(0, 2.9, 0), new Vec3(0, 0, 0), 1.0f, 60);
                line(r, ps, "watcher", "realm.5", 60);
            }
            case 345 -> {
                shot(r, fb, List.of(
                        key(wp.add(0.8, 3.4, 6.5), wallAt, 0),
                        key(wp.add(0.5, 3.0, 5.0), wallAt, 55)));
                w.pose(WatcherEntity.P_HURL);
                w.face(wallAt);
            }
            case 352 -> {
                // Ultron is hurled at the wall
                u.pose("hurl");
                // He is hurled to a point 1.5 below the wall's centre and a block toward −Z,
                // reached in 12 ticks, just before the wall shatters.
                u.move(wallAt.add(0, -1.5, -1.0), 12, true);
                WatcherNet.burst(ps, 9, uChest, wallAt.subtract(uChest), 0.7f, 14);
                sound(fb, ps, wp, WatcherRegistry.PULL.get(), 1.4f, 1.3f);
            }
            case 364 -> {
                // the wall shatters and Ultron is gone through it
                if (r.wall != null) r.wall.shatter();
                sound(fb, ps, wallAt, WatcherRegistry.SHATTER.get(), 3.0f, 0.8f);
                WatcherNet.burst(ps, 4, wallAt, new Vec3(0, 0, -1), 4.0f, 50);
                for (ServerPlayer p : ps) {
                    ScreenFx.shake(p, 18, 1.1f);
                    ScreenFx.flash(p, 0xE8F0FF, 5);
                }
                u.remove();
                // An empty puppet takes his place, so the puppet ticks and cleanup after this do
                // nothing.
                r.realmUltron = new Puppet(null, null);
                w.flare(0);
            }
            case 400 -> {
                // the Watcher turns to the players and comes closer if far away
                ServerPlayer lead = ps.isEmpty() ? null : ps.get(0);
                Vec3 me = lead != null ? lead.getEyePosition() : entry.add(0, 1.6, 0);
                w.pose(WatcherEntity.P_IDLE);
                w.face(me);
                Vec3 toMe = me.subtract(wp);
                Vec3 flat = new Vec3(toMe.x, 0, toMe.z);
                double len = flat.length();
                // Only a Watcher more than six blocks away comes closer: at 10 blocks it glides
                // 4.5 blocks and ends 5.5 from the player.
                if (len > 6.0) {
                    w.glide(wp.add(flat.normalize().scale(len - 5.5)), 0.12);
                }
                shot(r, fb, List.of(
                        key(me.add(1.2, 0.2, 0.5), wp.add(0, 2.6, 0), 0),
                        key(me.add(0.8, 0.1, 0.2), wp.add(0, 2.7, 0), 40)));
            }
            default -> { }
        }

        u.tick();
        // The talk begins on the same tick the skirmish ends, with the players released to move.
        if (t >= SKIRMISH_END) {
            for (ServerPlayer p : ps) {
                SceneCam.stop(p);
                Cutscenes.release(p);
                DepthsQuest.mark(p, "vd.skirmish");
                QuestProgress.dirty(p);
            }
            r.phase = PH_TALK;
            r.t = 0;
            startTalks(r, ps);
        }
    }

    // ---- phase 2: the talk ----

    private static void startTalks(Run r, List<ServerPlayer> ps) {
        WatcherEntity w = r.watcher;
        // Without a Watcher no talk starts; the talk branch in onServerTick then opens the passage
        // on its check, since nobody is talking.
        if (w == null || !w.isAlive()) return;
        r.talking.clear();
        // story off: everyone is blessed at once and the passage opens
        if (storyOff(r)) {
            for (ServerPlayer p : ps) {
                if (!r.blessed.contains(p.getUUID())) r.blessed.add(p.getUUID());
                WatcherNet.fx(p, 4, 60);
                sound(r.fb, ps, p.position(), WatcherRegistry.BLESS.get(), 1.6f, 1.0f);
            }
            w.pose(WatcherEntity.P_BLESS);
            w.flare(40);
            openPassage(r, ps);
            return;
        }
        for (ServerPlayer p : ps) {
            // Players already blessed, in this run or before, skip the talk and are only recorded
            // as blessed.
            if (r.blessed.contains(p.getUUID()) || DepthsQuest.has(p, "vd.blessed")) {
                if (!r.blessed.contains(p.getUUID())) r.blessed.add(p.getUUID());
                continue;
            }
            r.talking.add(p.getUUID());
            objective(p, "watcher");
            // The UUID is captured instead of the player, so each callback looks the player up
            // afresh and does nothing once they have left.
            UUID id = p.getUUID();
            List<WatcherTalk.Line> lines = WatcherTalk.lines(K + "talk", 4, 8, 8, 1, 8);
            WatcherTalk.ask(p, w, lines, Component.translatable(K + "talk.ask"),
                    List.of(Component.translatable(K + "talk.opt.1"),
                            Component.translatable(K + "talk.opt.2")),
                    24, opt -> answered(r, id, opt));
        }
        // If nobody needed to talk, the passage opens at once.
        if (r.talking.isEmpty() && !ps.isEmpty()) openPassage(r, ps);
    }

    private static void answered(Run r, UUID id, int opt) {
        ServerPlayer p = r.fb.getServer().getPlayerList().getPlayer(id);
        WatcherEntity w = r.watcher;
        // Ignored if the player has left, the Watcher is gone, or the run has ended or been
        // replaced in RUNS.
        if (p == null || w == null || RUNS.get(r.id) != r) return;
        // Option 1 plays the "why" lines and any other option the "yes" lines; both end in bless.
        List<WatcherTalk.Line> lines = opt == 1
                ? WatcherTalk.lines(K + "talk.why", 3, 8, 1, 9)
                : WatcherTalk.lines(K + "talk.yes", 2, 8, 9);
        WatcherTalk.play(p, w, lines, 24, () -> bless(r, id));
    }

    private static void bless(Run r, UUID id) {
        ServerPlayer p = r.fb.getServer().getPlayerList().getPlayer(id);
        WatcherEntity w = r.watcher;
        if (p == null || w == null || RUNS.get(r.id) != r) return;
        w.pose(WatcherEntity.P_BLESS);
        w.flare(70);
        List<ServerPlayer> ps = players(r);
        Vec3 hands = w.position().add(0, 2.0, 0);
        WatcherNet.burst(ps, 5, hands, p.position().add(0, 1.0, 0).subtract(hands), 1.0f, 50);
        WatcherNet.fx(p, 4, 60);
        sound(r.fb, ps, p.position(), WatcherRegistry.BLESS.get(), 1.6f, 1.0f);
        Blessing.grant(p);
        DepthsQuest.mark(p, "vd.blessed");
        QuestProgress.dirty(p);
        if (!r.blessed.contains(id)) r.blessed.add(id);
        // Removed from talking now, but the passage waits for the farewell lines' callback below,
        // or for the talk check in onServerTick.
        r.talking.remove(id);
        // after the blessing, the Watcher sends the player on
        later(r.fb.getServer(), 50, () -> {
            ServerPlayer q = r.fb.getServer().getPlayerList().getPlayer(id);
            WatcherEntity ww = r.watcher;
            if (q == null || ww == null || RUNS.get(r.id) != r) return;
            ww.flare(0);
            WatcherTalk.play(q, ww, WatcherTalk.lines(K + "talk.go", 2, 8, 10), 30, () -> {
                // the passage opens once the last player has finished talking
                if (RUNS.get(r.id) == r && r.talking.isEmpty() && r.phase == PH_TALK) openPassage(r, players(r));
            });
        });
    }

    private static void openPassage(Run r, List<ServerPlayer> ps) {
        // Reached from the talk, from story-off mode and from a resume; every player gets the
        // blessing and the mark here, whether or not they talked.
        r.phase = PH_PORTAL;
        r.t = 0;
        if (r.watcher != null) {
            r.watcher.pose(WatcherEntity.P_POINT);
            r.watcher.face(r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WALL));
        }
        if (r.wall != null) {
            // The wall switches to kind 2 and plays its opening over 40 ticks, ready to be walked
            // into.
            r.wall.kind(2);
            r.wall.open(1f, 40);
            sound(r.fb, ps, r.wall.position(), WatcherRegistry.RIPPLE.get(), 2.0f, 0.8f);
        }
        for (ServerPlayer p : ps) {
            objective(p, "passage");
            if (!Blessing.has(p)) Blessing.grant(p);
            DepthsQuest.mark(p, "vd.blessed");
            QuestProgress.dirty(p);
        }
    }

    // ---- phase 3: the passage ----

    private static void tickPortal(Run r) {
        List<ServerPlayer> ps = players(r);
        Vec3 wall = r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WALL);
        boolean any = false;
        for (ServerPlayer p : ps) {
            if (!Flashback.isLevel(p.level())) continue;
            // anywhere across the face of the wall counts
            if (Math.abs(p.getX() - wall.x) < 7.5 && p.getZ() < wall.z + 3.0 && p.getZ() > wall.z - 4.0) any = true;
        }
        // After 1200 ticks, one minute, with nobody at the wall, the crossing starts anyway.
        if (any || r.t > 1200) startTransit(r, ps);
    }

    private static void startTransit(Run r, List<ServerPlayer> ps) {
        r.phase = PH_TRANSIT;
        r.t = 0;
        for (ServerPlayer p : ps) {
            WatcherTalk.stop(p);
            // The 260-tick hold covers the 250 ticks of the crossing with a margin.
            Cutscenes.hold(p, 260);
            WatcherNet.fx(p, 5, 190);
            ear(p, WatcherRegistry.TRANSIT.get(), SoundSource.MASTER, 1.0f, 1.0f);
        }
    }

    private static WatcherHooks.Arena arenaOf(Run r) {
        // Built once per run and then reused. Its positions depend on slot, so it must not be
        // built before a slot is claimed.
        if (r.arena == null) {
            List<Vec3> spawns = new ArrayList<>();
            for (double[] s : DeadEarthPlan.SPAWNS) spawns.add(r.at(FlashbackLayout.Area.DEAD_EARTH, s));
            r.arena = new WatcherHooks.Arena(r.fb, r.slot,
                    r.at(FlashbackLayout.Area.DEAD_EARTH, 0.5, 64.0, 0.5),
                    44.0, 64,
                    r.at(FlashbackLayout.Area.DEAD_EARTH, DeadEarthPlan.ULTRON),
                    List.copyOf(spawns));
        }
        return r.arena;
    }

    // ---- phase 4: the crossing ----

    private static void tickTransit(Run r) {
        List<ServerPlayer> ps = players(r);
        ServerLevel fb = r.fb;
        WatcherHooks.Arena a = arenaOf(r);
        // At t = 12 the realm's actors are removed and the players moved onto the arena's spawns;
        // a fly-in shot plays at 170, and at 250 control returns and the fight starts after 60
        // ticks.
        if (r.t == 12) {
            if (r.watcher != null) {
                r.watcher.discard();
                r.watcher = null;
            }
            if (r.wall != null) {
                r.wall.discard();
                r.wall = null;
            }
            SetGuard.ensure(fb, a.center(), 4);
            int i = 0;
            for (ServerPlayer p : ps) {
                // The index wraps, so with four spawns a fifth player shares the first one.
                Vec3 s = a.playerSpawns().get(i++ % a.playerSpawns().size());
                move(p, s, 180f);
            }
        }
        if (r.t == 170) {
            // a fly-in over the dead Earth
            Vec3 c = a.center();
            shot(r, fb, List.of(
                    key(c.add(70, 90, 110), c, 0),
                    key(c.add(34, 44, 66), c.add(0, 4, 0), 40),
                    key(c.add(6, 9, 34), c.add(0, 4, -6), 40)));
        }
        if (r.t == 250) {
            for (ServerPlayer p : ps) {
                SceneCam.stop(p);
                Cutscenes.release(p);
                DepthsQuest.mark(p, "vd.dead_earth");
                QuestProgress.dirty(p);
                TitleCard.card(p, Component.translatable(K + "card.earth"),
                        Component.translatable(K + "card.earth.sub"), 100);
                ScreenFx.shake(p, 10, 0.6f);
                if (!Blessing.has(p)) Blessing.grant(p);
            }
            beginFight(r, ps, 60);
        }
    }

    // ---- phase 5: the fight ----

    /** Bring the players onto the dead Earth on resume: straight to the thanks if the fight was won,
     *  else into a new fight. */
    private static void enterEarth(Run r, List<ServerPlayer> ps, boolean won) {
        MinecraftServer server = r.fb.getServer();
        if (r.slot < 0) {
            r.slot = freeSlot();
            // With no free slot the run ends at once, without a message.
            if (r.slot < 0) { end(r); return; }
            try {
                Sessions.cleanSlotAreas(server, r.slot,
                        a -> a == FlashbackLayout.Area.WATCHER_REALM || a == FlashbackLayout.Area.DEAD_EARTH);
            } catch (RuntimeException e) {
                LOG.warn("Infinity Bound: couldn't freshen a Watcher slot", e);
            }
        }
        // Viewing.start takes area-local coordinates, so the world spawn is shifted back by the area origin
        WatcherHooks.Arena a = arenaOf(r);
        int i = 0;
        for (ServerPlayer p : ps) {
            Vec3 s = a.playerSpawns().get(i++ % a.playerSpawns().size());
            Vec3 local = new Vec3(s.x - FlashbackLayout.originX(FlashbackLayout.Area.DEAD_EARTH),
                    s.y, s.z - FlashbackLayout.originZ(r.slot));
            CARRYING.add(p.getUUID());
            try {
                if (Flashback.isLevel(p.level())) {
                    // Here s is in world coordinates; local is used only when a new viewing must
                    // start.
                    move(p, s, 180f); // already in the flashback level: move (see enterRealm)
                } else if (!Viewing.start(p, FlashbackLayout.Area.DEAD_EARTH, r.slot, local, 180f)) {
                    continue;
                }
            } finally {
                CARRYING.remove(p.getUUID());
            }
            WatcherNet.fx(p, 3, 40);
            // The blessing is restored only for players going into a fight.
            if (!won && !Blessing.has(p)) Blessing.grant(p);
        }
        if (won) {
            r.phase = PH_THANKS;
            r.t = 0;
        } else {
            beginFight(r, ps, 40);
        }
    }

    /** Whether a death of this player happens in the running fight on the dead Earth. */
    static boolean fightDeath(ServerPlayer p) {
        Run r = runOf(p);
        // True only in the fight phase, with a slot claimed and no wipe, for a player standing in
        // the dead-Earth area of the flashback level.
        return r != null && r.phase == PH_FIGHT && r.slot >= 0 && !r.wiped
                && Flashback.isLevel(p.level())
                && FlashbackLayout.areaAt(Mth.floor(p.getX()), Mth.floor(p.getZ())) == FlashbackLayout.Area.DEAD_EARTH;
    }

    private static void beginFight(Run r, List<ServerPlayer> ps, int delay) {
        r.phase = PH_FIGHT;
        // restartAt counts in t; tickFight starts the finale once t reaches it. The list of who
        // fell is cleared for the new attempt.
        r.t = 0;
        r.finaleOn = false;
        r.wiped = false;
        r.restartAt = delay;
        r.fellAt.clear();
        Vec3 entry = r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.ENTRY);
        for (ServerPlayer p : ps) {
            objective(p, "ultron");
            // players who fall in the fight respawn at the realm's entry
            FightRespawn.hold(p, Flashback.KEY, BlockPos.containing(entry), 180f, FIGHT);
        }
    }

    /** A fallen fighter has respawned: put them at the realm's entry. */
    static void respawned(ServerPlayer p) {
        Run r = runOf(p);
        if (r == null || r.slot < 0) return;
        Vec3 entry = r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.ENTRY);
        // Teleported only when outside the flashback level or more than 4 blocks (16 squared) from
        // the entry.
        if (!Flashback.isLevel(p.level()) || p.distanceToSqr(entry) > 16.0) {
            ServerLevel fb = r.fb;
            SetGuard.ensure(fb, entry, 2);
            CARRYING.add(p.getUUID());
            try {
                RealmGuard.authorized(() -> p.teleportTo(fb, entry.x, entry.y, entry.z, 180f, 0));
            } finally { CARRYING.remove(p.getUUID()); }
        }
        p.resetFallDistance();
        WatcherNet.fx(p, 3, 40);
        if (!Blessing.has(p)) Blessing.grant(p);
        // The Watcher and the wall are set back up in the realm before the player is told whether
        // to wait or to try again.
        realmFor(r);
        Dialogue.line(p, Component.translatable(K + "speaker.watcher"),
                Component.translatable(K + (r.wiped ? "fallen.again" : "fallen.wait")),
                Math.max(90, readTicks(Component.translatable(K + (r.wiped ? "fallen.again" : "fallen.wait")))));
    }

    /** Make sure the Watcher and the wall stand in the realm, set for waiting or for a restart. */
    private static void realmFor(Run r) {
        ServerLevel fb = r.fb;
        if (r.watcher == null || !r.watcher.isAlive()) {
            r.watcher = spawnWatcher(r, fb, r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WATCHER), 180f, WatcherEntity.FULL);
            if (r.watcher != null) r.watcher.pose(WatcherEntity.P_OBSERVE);
        }
        if (r.wall == null || !r.wall.isAlive()) {
            r.wall = spawnRift(r, fb, r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WALL), 0f, 1, 6.5f, 7);
            if (r.wall != null) r.wall.open(1f, 1);
        }
        if (r.wall != null) {
            // After a wipe the wall takes kind 2, as in openPassage; otherwise it takes kind 1, as
            // spawned. Its opening plays only when the kind actually changes.
            int want = r.wiped ? 2 : 1;
            if (r.wall.kind() != want) {
                r.wall.kind(want);
                r.wall.open(1f, 30);
            }
        }
        if (r.watcher != null) {
            r.watcher.pose(r.wiped ? 10 : 1);
            r.watcher.face(r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WALL));
        }
    }

    private static void tickFight(Run r) {
        List<ServerPlayer> ps = players(r);
        WatcherHooks.Arena a = arenaOf(r);
        WatcherHooks.Finale f = WatcherHooks.finale();

        // After a wipe the fight waits: the first living player inside the wall's zone, the same
        // zone as in tickPortal, restarts it.
        if (r.wiped) {
            // after a wipe, walking into the wall restarts the fight
            Vec3 wall = r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WALL);
            for (ServerPlayer p : ps) {
                if (p.isAlive() && Flashback.isLevel(p.level())
                        && Math.abs(p.getX() - wall.x) < 7.5
                        && p.getZ() < wall.z + 3.0 && p.getZ() > wall.z - 4.0) {
                    again(r, ps);
                    return;
                }
            }
            return;
        }
        // Starts the finale once per attempt: finaleOn stops it from starting again, and restartAt
        // is cleared.
        if (!r.finaleOn && r.restartAt >= 0 && r.t >= r.restartAt) {
            r.restartAt = -1;
            r.finaleOn = true;
            r.wonAt = -1;
            if (f != null) {
                try {
                    f.start(a, ps);
                } catch (RuntimeException | LinkageError e) {
                    LOG.error("Infinity Bound: the final boss failed to start; the dead Earth waits", e);
                    // A finale that throws, or one that is missing, counts as won 200 ticks later,
                    // so the story can't stall on the dead Earth.
                    r.wonAt = r.t + 200;
                }
            } else {
                LOG.warn("Infinity Bound: no final boss registered (UA); the dead Earth's fight is skipped");
                r.wonAt = r.t + 200;
            }
        }
        if (r.wonAt >= 0 && r.t >= r.wonAt) {
            r.wonAt = -1;
            won(r, ps);
            return;
        }
        // players who fell below the floor or strayed too far are put back on a spawn
        for (ServerPlayer p : ps) {
            if (!Flashback.isLevel(p.level())) continue;
            Vec3 c = a.center();
            // A player more than 20 blocks below the centre or more than 116 blocks out
            // horizontally is put back on the first spawn.
            if (p.getY() < c.y - 20.0 || Math.hypot(p.getX() - c.x, p.getZ() - c.z) > 116.0) {
                move(p, a.playerSpawns().get(0), 180f);
            }
        }
    }

    /** Called when the final boss of the arena is beaten. */
    static void finaleWon(WatcherHooks.Arena a, List<ServerPlayer> players) {
        // Arenas are matched by slot, not by object, and only a run in the fight phase is won.
        for (Run r : RUNS.values()) {
            if (r.arena != null && r.arena.slot() == a.slot() && r.phase == PH_FIGHT) {
                won(r, players(r));
                return;
            }
        }
    }

    private static void won(Run r, List<ServerPlayer> ps) {
        r.finaleOn = false;
        r.phase = PH_THANKS;
        r.t = 0;
        // The rip state is reset, so the thanks phase begins by laying the husk and waiting for a
        // touch.
        r.ripDone = false;
        r.ripT = -1;
        UltronChain.owe(r.fb.getServer(), ps);
        for (ServerPlayer p : ps) {
            DepthsQuest.mark(p, "vd.victory");
            QuestProgress.dirty(p);
            // The held respawn is released only if it belongs to this fight.
            if ("dead_earth".equals(FightRespawn.fight(p))) FightRespawn.release(p);
            // living players outside the dead Earth are brought back to it
            if (p.isAlive() && !(Flashback.isLevel(p.level())
                    && FlashbackLayout.areaAt(Mth.floor(p.getX()), Mth.floor(p.getZ()))
                            == FlashbackLayout.Area.DEAD_EARTH)) {
                move(p, arenaOf(r).playerSpawns().get(0), 180f);
            }
        }
    }

    /** Called when every player in the arena is down. */
    static void finaleWiped(WatcherHooks.Arena a) {
        // Matched like finaleWon; only a run still in the fight phase is wiped.
        for (Run r : RUNS.values()) {
            if (r.arena != null && r.arena.slot() == a.slot() && r.phase == PH_FIGHT) { wipe(r); return; }
        }
    }

    /** The whole group is down: take the boss down, reset it, and open the wall for a restart. */
    private static void wipe(Run r) {
        // A second wipe call does nothing. The boss is aborted only if the finale is running, but
        // its reset is tried every time.
        if (r.wiped) return;
        WatcherHooks.Finale f = WatcherHooks.finale();
        if (f != null && r.finaleOn) {
            try {
                f.abort(arenaOf(r));
            } catch (RuntimeException | LinkageError e) {
                LOG.error("Infinity Bound: the final boss couldn't be taken down for a restart", e);
            }
        }
        try {
            FinaleBoss.reset(r.fb, r.slot, false);
        } catch (RuntimeException | LinkageError e) {
            LOG.error("Infinity Bound: the final boss couldn't be reset for a restart", e);
        }
        r.finaleOn = false;
        r.restartAt = -1;
        r.wonAt = -1;
        r.wiped = true;
        r.fellAt.clear();
        realmFor(r);
        for (ServerPlayer p : players(r)) if (p.isAlive()) objective(p, "again");
    }

    /** Restart the fight: the living players are sent back to the arena, healed. */
    private static void again(Run r, List<ServerPlayer> ps) {
        r.wiped = false;
        if (r.wall != null) r.wall.kind(1);
        if (r.watcher != null) r.watcher.pose(WatcherEntity.P_OBSERVE);
        // Only living players go back and restart; beginFight holds respawns for these alone.
        List<ServerPlayer> alive = new ArrayList<>();
        for (ServerPlayer p : ps) if (p.isAlive()) alive.add(p);
        sound(r.fb, alive, r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.WALL), WatcherRegistry.PULL.get(), 1.6f, 1.0f);
        Fade.fade(alive, 10, 10, 25, 0xF4F0FF, null);
        int i = 0;
        for (ServerPlayer p : alive) {
            move(p, arenaOf(r).playerSpawns().get(i++ % arenaOf(r).playerSpawns().size()), 180f);
            p.setHealth(p.getMaxHealth());
            if (!Blessing.has(p)) Blessing.grant(p);
            WatcherNet.fx(p, 3, 30);
        }
        beginFight(r, alive, 60);
    }

    // ---- the husk and the Mind Stone ----

    /** Lay the beaten Ultron's husk where the boss's body fell, or at the arena centre. */
    private static void spawnHusk(Run r) {
        // Operator precedence reads this as (husk exists and is alive) or no flashback level.
        if (r.husk != null && r.husk.isAlive() || r.fb == null) return;
        WatcherHooks.Arena a = arenaOf(r);
        Vec3 at = FinaleBoss.bodyAt(r.fb, r.slot);
        float yaw = FinaleBoss.bodyYaw(r.fb, r.slot);
        if (at == null) at = a.center();
        // The body rests on the arena floor, never below 64, plus 0.05.
        at = new Vec3(at.x, Math.max(a.floorY(), 64) + 0.05, at.z);
        AscendedUltronEntity e = AscendedUltronEntity.husk(r.fb, at, yaw);
        if (e != null) {
            // Power is 0.35 before the rip and 0 after it, the same value tickRip sets at
            // RIP_DARK.
            e.power(r.ripDone ? 0f : 0.35f);
            tag(r, e);
            r.husk = e;
        }
    }

    private static Vec3 huskHead(Run r) {
        Entity h = r.husk;
        // With pitch 0, directionFromRotation gives a flat unit vector for the yaw; the head lies
        // 1.1 blocks behind it and 0.3 up.
        Vec3 f = Vec3.directionFromRotation(0f, h.getYRot());
        return h.position().subtract(f.scale(1.1)).add(0, 0.3, 0);
    }

    static boolean touchHusk(ServerPlayer by, Entity target) {
        Run r = runOf(by);
        // Only the first touch in the thanks phase, before the rip is done, starts it; a touch
        // during or after the rip falls through.
        if (r != null && r.phase == PH_THANKS && r.husk != null && r.husk == target && !r.ripDone && r.ripT < 0) {
            startRip(r);
            return true;
        }
        return false;
    }

    private static void startRip(Run r) {
        List<ServerPlayer> ps = players(r);
        // ripT 0 marks the rip as running; tickRip raises it to 1 on its first tick.
        r.ripT = 0;
        r.rippers.clear();
        Vec3 head = huskHead(r);
        Vec3 f = Vec3.directionFromRotation(0f, r.husk.getYRot());
        Vec3 side = new Vec3(-f.z, 0, f.x);
        // places around the head where the rippers kneel
        Vec3[] spots = {head.add(side.scale(1.0)), head.subtract(side.scale(1.0)), head.subtract(f.scale(1.0)),
                head.add(side.scale(0.8)).subtract(f.scale(0.7)), head.subtract(side.scale(0.8)).subtract(f.scale(0.7))};
        int i = 0;
        for (ServerPlayer p : ps) {
            // Only living players in the flashback level within 48 blocks of the husk (2304
            // squared) take part; the others get neither hold nor camera.
            if (!p.isAlive() || !Flashback.isLevel(p.level()) || p.distanceToSqr(r.husk) > 2304.0) continue;
            Cutscenes.hold(p, RIP_LEN + 10);
            // unless multiple stones are allowed, only one player rips
            boolean single = !StoneRules.multiple(p.server) && !r.rippers.isEmpty();
            if (UltronChain.owed(p) && !single) {
                // Rippers kneel at five spots around the head in turn; a sixth would share the
                // first.
                Vec3 spot = spots[i++ % spots.length];
                Vec3 to = head.subtract(spot);
                // The yaw turns the ripper to face the head, using the same conversion as yawOf.
                float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
                move(p, new Vec3(spot.x, head.y - 0.3, spot.z), yaw);
                r.rippers.add(p.getUUID());
                Vec3 me = new Vec3(spot.x, head.y, spot.z);
                Vec3 across = new Vec3(-to.z, 0, to.x).normalize();
                Vec3 camStart = me.add(across.scale(2.4)).add(to.normalize().scale(-0.6)).add(0, 1.0, 0);
                Vec3 camClose = me.add(across.scale(1.6)).add(to.normalize().scale(0.6)).add(0, 0.6, 0);
                Vec3 camPull = me.add(across.scale(2.8)).add(to.normalize().scale(-1.2)).add(0, 1.8, 0);
                Vec3 mid = me.lerp(head, 0.5).add(0, 0.4, 0);
                // The key durations add up to 70 + 30 + 50 = 150, exactly RIP_LEN.
                SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                        safe(r.fb, key(camStart, mid, 0)),
                        safe(r.fb, key(camClose, head, 70)),
                        safe(r.fb, key(camClose.add(0, 0.2, 0), head.add(0, 0.2, 0), 30)),
                        safe(r.fb, key(camPull, me.add(0, 1.2, 0), 50))), -1, true, false));
                continue;
            }
            // onlookers watch from the side
            Vec3 eye = head.add(side.scale(4.0)).add(f.scale(2.0)).add(0, 2.0, 0);
            SceneCam.play(List.of(p), new SceneCam.Path(List.of(
                    key(eye, head, 0),
                    key(eye.add(side.scale(-0.8)), head, RIP_LEN)), -1, true, false));
        }
        for (UUID u : r.rippers) {
            ServerPlayer p = r.fb.getServer().getPlayerList().getPlayer(u);
            // The effect is sent to every player in the flashback level with the ripper's entity
            // id and the rip's length; a length of 0 later clears it.
            if (p != null) WatcherNet.rip(r.fb.players(), p.getId(), RIP_LEN);
        }
        sound(r.fb, ps, head, SoundEvents.BEACON_AMBIENT, 1.4f, 0.6f);
    }

    private static void tickRip(Run r, List<ServerPlayer> ps) {
        // Pre-incremented, so the first tick of the rip is 1. Sparks fly every fourth tick from 72
        // to 96.
        int t = ++r.ripT;
        Vec3 head = huskHead(r);
        List<ServerPlayer> rippers = new ArrayList<>();
        for (ServerPlayer p : ps) if (r.rippers.contains(p.getUUID())) rippers.add(p);
        if (t > 70 && t < RIP_GIVE && t % 4 == 0) {
            r.fb.sendParticles(ParticleTypes.ELECTRIC_SPARK, head.x, head.y + 0.2, head.z, 6, 0.15, 0.1, 0.15, 0.08);
            r.fb.sendParticles(ParticleTypes.ENCHANT, head.x, head.y + 0.3, head.z, 8, 0.2, 0.2, 0.2, 0.4);
        }
        if (t == 75) sound(r.fb, ps, head, SoundEvents.IRON_GOLEM_DAMAGE, 1.2f, 0.6f);
        if (t == RIP_GIVE) {
            r.fb.sendParticles(ParticleTypes.END_ROD, head.x, head.y + 0.6, head.z, 40, 0.2, 0.5, 0.2, 0.15);
            r.fb.sendParticles(ParticleTypes.FLASH, head.x, head.y + 0.4, head.z, 1, 0, 0, 0, 0);
            sound(r.fb, ps, head, SoundEvents.AMETHYST_BLOCK_BREAK, 2.0f, 0.6f);
            sound(r.fb, ps, head, SoundEvents.BEACON_POWER_SELECT, 1.6f, 1.4f);
            for (ServerPlayer p : rippers) {
                // Only rippers still online get the stone.
                UltronChain.giveMindStone(p);
                ScreenFx.flash(p, 0xFFE9A0, 6);
            }
        }
        if (t == RIP_DARK && r.husk != null && r.husk.isAlive()) {
            if (r.husk instanceof AscendedUltronEntity u) u.power(0f);
            sound(r.fb, ps, head, SoundEvents.BEACON_DEACTIVATE, 2.0f, 0.5f);
            r.fb.sendParticles(ParticleTypes.SMOKE, head.x, head.y + 0.2, head.z, 20, 0.3, 0.1, 0.3, 0.02);
        }
        if (t >= RIP_LEN) {
            for (ServerPlayer p : ps) {
                SceneCam.stop(p);
                Cutscenes.release(p);
            }
            for (UUID u : r.rippers) {
                ServerPlayer p = r.fb.getServer().getPlayerList().getPlayer(u);
                if (p != null) WatcherNet.rip(r.fb.players(), p.getId(), 0);
            }
            r.rippers.clear();
            r.ripT = -1;
            r.ripDone = true;
            // Setting t to 40 lets the thanks scene's Watcher appear about 20 ticks later, at t =
            // 60.
            r.t = 40;
        }
    }

    // ---- phase 6: the thanks ----

    private static void tickThanks(Run r) {
        List<ServerPlayer> ps = players(r);
        ServerLevel fb = r.fb;
        // With nobody online the phase waits; onServerTick ends such a run anyway.
        if (ps.isEmpty()) return;
        ServerPlayer lead = ps.get(0);

        if (!r.ripDone) {
            spawnHusk(r);
            if (r.t == 1) UltronChain.owe(fb.getServer(), ps);

            // While a rip runs, tickRip drives everything and the rest of the phase waits.
            if (r.ripT >= 0) { tickRip(r, ps); return; }

            // the rip is skipped if nobody is owed the stone, if the wait runs out, or without a husk
            boolean anyOwed = false;
            for (ServerPlayer p : ps) anyOwed |= UltronChain.owed(p);
            // If r.husk is null, spawnHusk failed to make a body, so there is nothing to touch.
            if ((r.t >= 2 && !anyOwed) || r.t > RIP_WAIT || r.husk == null) {
                r.ripDone = true;
                r.t = 40;
                return;
            }
            // The stone objective goes to owed players at t = 20, and a reminder follows every 120
            // ticks after that.
            if (r.t == 20) for (ServerPlayer p : ps) if (UltronChain.owed(p))
                objective(p, "stone");
            // a reminder every 120 ticks for those still owed the stone
            if (r.t > 20 && r.t % 120 == 0) for (ServerPlayer p : ps) if (UltronChain.owed(p))
                p.displayClientMessage(Component.translatable(K + "rip_hint")
                        .withStyle(ChatFormatting.GOLD), true);
            return;
        }

        // story off: no thanks scene, straight home
        if (storyOff(r)) {
            // With the story off, the trip home starts once t passes 80.
            if (r.t > 80 && r.phase == PH_THANKS) homeward(r);
            return;
        }

        if (r.t == 60) {
            // the Watcher appears five blocks in front of the lead player, facing them
            Vec3 look = lead.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            // Looking straight up or down leaves no horizontal direction, so −Z is used.
            flat = flat.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, -1) : flat.normalize();
            Vec3 at = lead.position().add(flat.scale(5.0));
            // The Watcher stands no lower than y 64.
            at = new Vec3(at.x, Math.max(lead.getY(), 64.0), at.z);
            r.watcher = spawnWatcher(r, fb, at, yawOf(flat.scale(-1)), WatcherEntity.FULL);
            if (r.watcher != null) {
                r.watcher.presence(0);
                r.watcher.pose(WatcherEntity.P_OBSERVE);
                r.watcher.face(lead.getEyePosition());
            }
            WatcherNet.burst(ps, 3, at.add(0, 1.5, 0), new Vec3(0, 1, 0), 2.0f, 30);
            sound(fb, ps, at, WatcherRegistry.RIPPLE.get(), 1.4f, 1.3f);
        }
        // Presence ramps from 0 to 100 over 30 ticks; at t = 75 it is 50.
        if (r.t > 60 && r.t <= 90 && r.watcher != null) r.watcher.presence((r.t - 60) * 100 / 30);
        if (r.t == 95 && r.watcher != null) {
            for (ServerPlayer p : ps) {
                UUID id = p.getUUID();
                r.talking.add(id);
                WatcherTalk.play(p, r.watcher, WatcherTalk.lines(K + "thanks", 4, 8, 8, 1, 11), 30,
                        () -> {
                            r.talking.remove(id);
                            // The trip home starts when the last player's thanks lines end, and
                            // only if the run is still the current one in the thanks phase.
                            if (r.talking.isEmpty() && r.phase == PH_THANKS && RUNS.get(r.id) == r) homeward(r);
                        });
            }
        }
        // if the talk never finishes, go home anyway after a while
        if (r.t > 95 && r.t > RIP_WAIT && r.phase == PH_THANKS) homeward(r);
    }

    // ---- phase 7: home ----

    private static void homeward(Run r) {
        r.phase = PH_HOMEWARD;
        r.t = 0;
        List<ServerPlayer> ps = players(r);
        for (ServerPlayer p : ps) {
            WatcherTalk.stop(p);
            WatcherNet.fx(p, 6, 70);
            ear(p, WatcherRegistry.HOME.get(), SoundSource.MASTER, 1.0f, 1.0f);
            Cutscenes.hold(p, 90);
        }
        if (r.watcher != null) r.watcher.pose(WatcherEntity.P_FAREWELL);
        // Players are sent home, and the run ended, only in the fade's callback; the player list
        // is read again there.
        Fade.fade(ps, 40, 30, 50, 0xFFFFFF, () -> {
            for (ServerPlayer p : players(r)) sendHome(p);
            end(r);
        });
    }

    private static boolean storyOff(Run r) {
        // With no level to reach the server, the story counts as on.
        MinecraftServer server = r.fb != null ? r.fb.getServer() : r.depths != null ? r.depths.getServer() : null;
        return server != null && StoryMode.off(server);
    }

    /** Home with the story off: to the mines' surface if linked, and the story is marked finished. */
    private static void sendHomeOff(ServerPlayer p) {
        Blessing.remove(p);
        CARRYING.add(p.getUUID());
        try {
            if (Flashback.isLevel(p.level())) Viewing.end(p);
            // Teleports only if the mines link is ready and has a surface level; otherwise the
            // player stays where Viewing.end left them.
            ServerLevel surface = MinesLink.ready() ? MinesLink.surface(p.server) : null;
            if (surface != null) {
                Vec3 at = MinesLink.forecourt();
                RealmGuard.authorized(() -> p.teleportTo(surface, at.x, at.y, at.z, 180f, 0));
            }
        } finally { CARRYING.remove(p.getUUID()); }
        p.setHealth(p.getMaxHealth());
        p.resetFallDistance();
        UltronChain.settleMindStone(p);
        // Because credits are marked here, onServerTick's epilogue check never picks this player
        // up.
        DepthsQuest.mark(p, "vd.credits"); // nothing left to do with the story off
        UltronChain.release(p);
        WatcherNet.sync(p);
        QuestProgress.dirty(p);
        TitleCard.card(p, Component.translatable(K + "card.home_off"),
                Component.translatable(K + "card.home_off.sub"), 100);
    }

    /** Send a player back to the helicarrier and point them to the lab. */
    static void sendHome(ServerPlayer p) {
        // With the story off, the surface route replaces everything below.
        if (StoryMode.off(p.server)) { sendHomeOff(p); return; }
        UltronChain.settleMindStone(p);
        Blessing.remove(p);
        CARRYING.add(p.getUUID());
        try {
            // The flashback viewing ends before the teleport to the helicarrier.
            if (Flashback.isLevel(p.level())) Viewing.end(p);
            ServerLevel hub = p.server.getLevel(Helicarrier.KEY);
            if (hub != null) {
                Vec3 at = Helicarrier.ARRIVAL;
                RealmGuard.authorized(() -> p.teleportTo(hub, at.x, at.y, at.z, -90f, 0));
            }
        } finally { CARRYING.remove(p.getUUID()); }
        p.setHealth(p.getMaxHealth());
        p.resetFallDistance();
        // The home mark ends resume and login recovery for this player and makes them eligible for
        // the epilogue.
        DepthsQuest.mark(p, "vd.home");
        UltronChain.release(p);
        WatcherNet.sync(p);
        SiegeNet.sync(p);
        try {
            ServerLevel hubLevel = p.server.getLevel(Helicarrier.KEY);
            if (hubLevel != null) ScepterMount.retrackLab(hubLevel);
        } catch (RuntimeException | LinkageError e) {
            LOG.warn("Infinity Bound: couldn't re-track Dr. Banner's lab", e);
        }
        QuestProgress.dirty(p);
        TitleCard.card(p, Component.translatable(K + "card.home"),
                Component.translatable(K + "card.home.sub"), 100);
        UUID id = p.getUUID();
        MinecraftServer server = p.server;
        // the lab objective and waypoint follow a little after arrival
        later(server, 110, () -> {
            ServerPlayer q = server.getPlayerList().getPlayer(id);
            if (q != null) {
                objective(q, "lab");
                Waypoints.set(q, WP, Helicarrier.KEY, LAB_DOOR, K + "wp.lab");
            }
        });
    }

    // ---- the epilogue and credits ----

    private static final class Scene {
        /**
         * t counts ticks, and credits switches from the epilogue to the credits. at and len hold
         * the stretched line ticks and length that startEpilogue fills; a credits-only scene keeps
         * the defaults.
         */
        final UUID who;
        int t;
        boolean credits;
        int[] at = EPILOGUE_AT.clone();
        int len = EPILOGUE_LEN;
        Scene(UUID who, boolean credits) {
            this.who = who;
            this.credits = credits;
        }
    }

    /**
     * Per-player epilogue or credits state, ticked by onServerTick; a player with an entry counts
     * as busy.
     */
    private static final Map<UUID, Scene> SCENES = new ConcurrentHashMap<>();

    /** The scripted ticks of the epilogue's lines. */
    private static final int[] EPILOGUE_AT = {20, 110, 200, 290, 380, 470, 560};
    /**
     * The scripted epilogue length and the length of the credits proper.
     */
    private static final int EPILOGUE_LEN = 670, CREDITS_LEN = 560;

    /** Whether the player stands inside the lab on the helicarrier. */
    private static boolean inLab(ServerPlayer p) {
        // A box in the helicarrier level from x 11.5 to 22, z −13 to 13 and y 124 to below 132.
        return Helicarrier.KEY.equals(p.level().dimension())
                && p.getX() > 11.5 && p.getX() < 22 && p.getZ() > -13 && p.getZ() < 13
                && p.getY() >= 124 && p.getY() < 132;
    }

    // Map a tick of the scripted epilogue timeline onto the stretched one, piecewise linear
    // between the line ticks.
    private static int paced(int orig, int[] at, int len) {
        // Segments run between scripted line ticks. With a stretched second line at 130, scripted
        // tick 65 falls between 20 and 110 and maps to 20 + round(45 × 110 / 90) = 75.
        int a0 = 0, n0 = 0;
        for (int i = 0; i <= EPILOGUE_AT.length; i++) {
            int a1 = i < EPILOGUE_AT.length ? EPILOGUE_AT[i] : EPILOGUE_LEN;
            int n1 = i < EPILOGUE_AT.length ? at[i] : len;
            if (orig <= a1) {
                return a1 == a0 ? n1 : n0 + Math.round((orig - a0) * (float) (n1 - n0) / (a1 - a0));
            }
            a0 = a1; n0 = n1;
        }
        return len + (orig - EPILOGUE_LEN); // past the end: one to one
    }

    private static void startEpilogue(ServerPlayer p) {
        Scene sc = new Scene(p.getUUID(), false);
        // each line waits until the previous one has been read
        int[] at = new int[EPILOGUE_AT.length];
        // If the first line needs 100 ticks to read, at[0] is 20, next becomes 124, and the second
        // line moves from 110 to 124.
        int next = EPILOGUE_AT[0];
        for (int i = 0; i < at.length; i++) {
            at[i] = Math.max(next, EPILOGUE_AT[i]);
            next = at[i] + readTicks(Component.translatable(K + "epilogue." + (i + 1))) + 4;
        }
        sc.at = at;
        // Ends 20 ticks after the last line has been read, but never before the scripted 670.
        sc.len = Math.max(EPILOGUE_LEN, next + 20);
        SCENES.put(p.getUUID(), sc);
        Waypoints.clear(p, WP);
        Vec3 post = new Vec3(17.5, 126.6, 3.5);
        ServerLevel level = p.serverLevel();
        List<SceneCam.Key> keys = new ArrayList<>();
        keys.add(key(new Vec3(13.5, 127.2, 1.5), post, 0));
        keys.add(key(new Vec3(14.5, 127.0, 2.5), post, 120));
        keys.add(key(new Vec3(15.5, 127.4, 3.5), post, 60));
        keys.add(key(new Vec3(16.4, 127.0, 1.2), post, 120));
        keys.add(key(new Vec3(16, 127.3, -1.4), post.add(0, 0.2, 0), 110));
        keys.add(key(new Vec3(15.2, 127.5, -0.8), post.add(0, 0.1, 0), 150));
        keys.add(key(new Vec3(15, 127.6, -1), post, 60));
        keys.add(key(new Vec3(14.6, 127.6, -0.4), post, 60));
        // every key is moved out of blocks and retimed onto the stretched timeline
        List<SceneCam.Key> safe = new ArrayList<>();
        // Cumulative scripted ends are 0, 120, 180, 300, 410, 560, 620 and 680; the last lies past
        // EPILOGUE_LEN, so it maps one to one beyond len.
        int origEnd = 0, newEnd = 0;
        for (SceneCam.Key k : keys) {
            origEnd += k.ticks();
            int to = paced(origEnd, sc.at, sc.len);
            SceneCam.Key sk = safe(level, k);
            // Each key's duration is the difference between mapped ends, never negative.
            safe.add(new SceneCam.Key(sk.pos(), sk.yaw(), sk.pitch(), Math.max(0, to - newEnd)));
            newEnd = Math.max(newEnd, to);
        }
        SceneCam.play(List.of(p), new SceneCam.Path(safe, -1, true, true));
        TitleCard.card(p, Component.translatable(K + "card.epilogue"),
                Component.translatable(K + "card.epilogue.sub"), 80);
    }

    private static void tickScene(ServerPlayer p, Scene s) {
        // Post-incremented, so the first tick of a fresh scene is 0 and line ticks compare against
        // it directly.
        int t = s.t++;
        if (!s.credits) {
            int[] at = s.at;
            for (int i = 0; i < at.length; i++) {
                if (t == at[i]) {
                    Component line = Component.translatable(K + "epilogue." + (i + 1));
                    Dialogue.line(p, Component.translatable(K + "speaker.banner"),
                            line, readTicks(line));
                }
            }
            // Ends at len, or earlier once the camera path has stopped after tick 40, past the
            // last line tick and more than 20 ticks before the end.
            if (t >= s.len || (t > 40 && !SceneCam.playing(p) && t < s.len - 20 && t > at[at.length - 1])) {
                // epilogue over: on to the credits
                DepthsQuest.mark(p, "vd.epilogue");
                QuestProgress.dirty(p);
                WatcherNet.sync(p);
                s.credits = true;
                s.t = 0;
                SceneCam.stop(p);
                Fade.fade(List.of(p), 30, 20, 0, 0, null);
            }
            return;
        }
        // An epilogue passes into credits at t = 0, leaving 40 ticks for the fade; a credits-only
        // scene starts at 20.
        if (t == 40) {
            Cutscenes.hold(p, CREDITS_LEN + 20);
            WatcherNet.fx(p, 7, CREDITS_LEN);
            ear(p, WatcherRegistry.CREDITS_ROOM.get(), SoundSource.MASTER, 0.9f, 1.0f);
        }
        if (t == 90) ear(p, WatcherRegistry.CREDITS_VAULT.get(), SoundSource.MASTER, 1.0f, 1.0f);
        if (t == 460) ear(p, WatcherRegistry.CREDITS_STING.get(), SoundSource.MASTER, 1.0f, 1.0f);
        // Ends 600 ticks in, 560 of credits after the 40-tick lead.
        if (t >= CREDITS_LEN + 40) {
            SCENES.remove(p.getUUID());
            Cutscenes.release(p);
            DepthsQuest.mark(p, "vd.credits");
            QuestProgress.dirty(p);
            TitleCard.card(p, Component.translatable(K + "card.end"),
                    Component.translatable(K + "card.end.sub"), 140);
            p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.MASTER, 0.8f, 1.0f);
        }
    }

    // ---- the pod ----

    /** Removes any Vision pod entity near {@link #POD} while that spot is loaded. */
    private static void keepPod(MinecraftServer server) {
        ServerLevel hub = server.getLevel(Helicarrier.KEY);
        BlockPos at = BlockPos.containing(POD);
        if (hub == null || !hub.isLoaded(at)) return;
        // AABB(at) is the one-block box at the pod spot; inflating by 8 gives a box 17 blocks
        // across.
        for (var old : hub.getEntitiesOfClass(VisionPodEntity.class, new AABB(at).inflate(8))) old.discard();
        podId = null;
    }

    private static UUID podId;

    // ---- resume ----

    /** Put a player back into the story at the furthest point they reached. */
    public static void resume(ServerPlayer p) {
        // Only players who woke in the depths and are not yet home, with no run or scene already,
        // can resume.
        if (p == null || busy(p) || DepthsQuest.has(p, "vd.home")
                || !DepthsQuest.has(p, "vd.awakening")) return;
        // A failed claim shows UltronChain's busy notice and nothing else happens.
        if (!UltronChain.claim(p)) { UltronChain.busy(p); return; }
        ServerLevel fb = p.server.getLevel(Flashback.KEY);
        // No resume while the player is in a session or viewing; the flashback level must exist
        // too.
        if (fb == null || Sessions.of(p) != null || Viewing.visiting(p)) return;
        // A one-player run whose id is the player's own UUID.
        Run r = new Run(p.getUUID());
        r.fb = fb;
        r.depths = p.serverLevel();
        r.who.add(p.getUUID());
        RUNS.put(r.id, r);
        OF.put(p.getUUID(), r.id);
        List<ServerPlayer> ps = List.of(p);

        // the deepest milestone decides where the story picks up
        try {
            if (DepthsQuest.has(p, "vd.victory")) enterEarth(r, ps, true);
            else if (DepthsQuest.has(p, "vd.dead_earth")) enterEarth(r, ps, false);
            else if (DepthsQuest.has(p, "vd.blessed")) enterRealm(r, ps, PH_PORTAL);
            else if (DepthsQuest.has(p, "vd.skirmish")) enterRealm(r, ps, PH_TALK);
            else enterRealm(r, ps, PH_SKIRMISH);
        } catch (RuntimeException e) {
            LOG.error("Infinity Bound: the Watcher's story couldn't resume", e);
            end(r);
        }
    }

    private static void end(Run r) {
        // The run leaves the maps first, so every callback that checks RUNS.get(r.id) == r stops
        // acting on it. who is kept, so players(r) can still release the members afterwards.
        RUNS.remove(r.id);
        r.phase = PH_GONE;
        for (UUID u : r.who) OF.remove(u);
        // The finale is aborted only while it is running.
        if (r.finaleOn && r.arena != null && WatcherHooks.finale() != null) {
            try {
                WatcherHooks.finale().abort(r.arena);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("Infinity Bound: the final boss couldn't be taken down", e);
            }
        }
        r.finaleOn = false;
        cleanup(r);
        for (ServerPlayer p : players(r)) {
            SceneCam.stop(p);
            Cutscenes.release(p);
            WatcherTalk.stop(p);
        }
    }

    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer p && event.getTarget() instanceof AscendedUltronEntity
                && event.getHand() == InteractionHand.MAIN_HAND && touchHusk(p, event.getTarget())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    private static void cleanup(Run r) {
        // The boss body's position for the slot is forgotten.
        if (r.fb != null && r.slot >= 0) FinaleBoss.forgetBody(r.fb, r.slot);
        if (r.fb != null && !r.rippers.isEmpty()) {
            for (UUID u : r.rippers) {
                ServerPlayer p = r.fb.getServer().getPlayerList().getPlayer(u);
                if (p != null) WatcherNet.rip(r.fb.players(), p.getId(), 0);
            }
            r.rippers.clear();
        }
        for (Entity e : r.mine) {
            if (e != null && e.isAlive()) e.discard();
        }
        r.mine.clear();
        // The depths Ultron is left alone if the run ends during the intervention.
        if (r.ultron != null && r.ultron.entity != null && r.ultron.entity.isAlive() && r.phase != PH_INTERVENE) {
            r.ultron.remove();
        }
        if (r.realmUltron != null) r.realmUltron.remove();
    }

    /** Take a player out of the story's running state. */
    public static void adminReset(ServerPlayer p) {
        // The player leaves the run, which ends only when it has no members left; an epilogue or
        // credits scene is dropped too.
        Run r = runOf(p);
        if (r != null) {
            r.who.remove(p.getUUID());
            OF.remove(p.getUUID());
            if (r.who.isEmpty()) end(r);
        }
        if (SCENES.remove(p.getUUID()) != null) {
            SceneCam.stop(p);
            Cutscenes.release(p);
        }
        // The blessing stays only for players who earned it and are not yet home.
        if (!DepthsQuest.has(p, "vd.blessed") || DepthsQuest.has(p, "vd.home")) Blessing.remove(p);
        WatcherNet.sync(p);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Due beats are moved out under the lock and run outside it, so a beat can schedule
        // another one with later() while no iteration over LATER is in progress.
        if (!LATER.isEmpty()) {
            int now = server.getTickCount();
            List<Object[]> due = new ArrayList<>();
            synchronized (LATER) {
                // due.add always returns true, so each due entry is both collected and removed in
                // one pass.
                LATER.removeIf(entry -> (Integer) entry[0] <= now && due.add(entry));
            }
            for (Object[] beat : due) {
                try {
                    ((Runnable) beat[1]).run();
                } catch (RuntimeException e) {
                    LOG.error("Infinity Bound: a Watcher beat failed", e);
                }
            }
        }
        // Every 40 ticks, at offset 7.
        if (server.getTickCount() % 40 == 7) {
            try {
                keepPod(server);
            } catch (RuntimeException e) {
                LOG.warn("Infinity Bound: the Vision pod couldn't be kept", e);
            }
        }
        // Iterates over a copy, so runs ended during this pass don't disturb the loop.
        for (Run r : List.copyOf(RUNS.values())) {
            if (players(r).isEmpty()) {
                end(r);
                continue;
            }
            // A held line skips both the phase work and the t increment for this tick.
            if (waitForLine(r, server.getTickCount())) continue;
            // Called for every phase, but holdShot itself acts only in the intervention or the
            // skirmish.
            if (r.t > 0 && r.t < (r.phase == PH_INTERVENE ? INTERVENE_END : SKIRMISH_END)) {
                holdShot(r, players(r), server.getTickCount(), 10);
            }
            try {
                switch (r.phase) {
                    case PH_INTERVENE -> tickIntervene(r);
                    case PH_SKIRMISH -> tickSkirmish(r);
                    case PH_TALK -> {
                        // every 100 ticks: if nobody is talking any more, open the passage
                        if (r.t % 100 == 99) {
                            boolean any = false;
                            for (ServerPlayer p : players(r)) any |= WatcherTalk.talking(p);
                            if (!any) openPassage(r, players(r));
                        }
                    }
                    case PH_PORTAL -> tickPortal(r);
                    case PH_TRANSIT -> tickTransit(r);
                    case PH_FIGHT -> tickFight(r);
                    case PH_THANKS -> tickThanks(r);
                    default -> { }
                }
                // Runs after the phase work, so players moved during this tick are checked in
                // their new place.
                guardRealm(r);
            } catch (RuntimeException e) {
                // A phase that throws ends its run, so one broken run doesn't repeat its error
                // every tick.
                LOG.error("Infinity Bound: the Watcher's story failed at phase {} tick {}; ended", r.phase, r.t, e);
                end(r);
                continue;
            }
            // Reached only when the phase work did not throw.
            r.t++;
        }
        for (Scene s : List.copyOf(SCENES.values())) {
            ServerPlayer p = server.getPlayerList().getPlayer(s.who);
            if (p == null) {
                SCENES.remove(s.who);
                continue;
            }
            try {
                tickScene(p, s);
            } catch (RuntimeException e) {
                // A failed epilogue counts as seen to the end, so it is not started again.
                LOG.error("Infinity Bound: the epilogue failed; marked done", e);
                SCENES.remove(s.who);
                DepthsQuest.mark(p, "vd.credits");
            }
        }
        // Every 10 ticks, at offset 3, players who are home but haven't had the credits are
        // checked.
        if (server.getTickCount() % 10 == 3) {
            boolean off = StoryMode.off(server);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (!DepthsQuest.has(p, "vd.home") || DepthsQuest.has(p, "vd.credits") || busy(p) || !p.isAlive()
                        || Cutscenes.held(p)) continue;
                if (off) {
                    DepthsQuest.mark(p, "vd.credits");
                    QuestProgress.dirty(p);
                    Waypoints.clear(p, WP);
                    continue;
                }
                if (!DepthsQuest.has(p, "vd.epilogue") && inLab(p)) {
                    startEpilogue(p);
                    continue;
                }
                // epilogue seen but credits not: play the credits
                if (DepthsQuest.has(p, "vd.epilogue") && Helicarrier.KEY.equals(p.level().dimension())) {
                    Scene s = new Scene(p.getUUID(), true);
                    // Starting at 20 brings the credits' first beat at 40 twenty ticks later.
                    s.t = 20;
                    SCENES.put(p.getUUID(), s);
                }
            }
        }
    }

    /** Keep players inside their own realm slot while the realm phases run. */
    private static void guardRealm(Run r) {
        // Nothing is checked before a slot exists, or during the intervention, the crossing or the
        // trip home.
        if (r.slot < 0 || r.phase == PH_INTERVENE || r.phase == PH_TRANSIT || r.phase == PH_HOMEWARD) return;
        for (ServerPlayer p : players(r)) {
            if (!Flashback.isLevel(p.level())) continue;
            int z = Mth.floor(p.getZ());
            FlashbackLayout.Area here = FlashbackLayout.areaAt(Mth.floor(p.getX()), z);
            // The realm holds players during the skirmish, talk and passage; in the fight it holds
            // only those standing in the realm, such as the respawned, so fighters on the dead
            // Earth are not pulled back.
            boolean realm = r.phase == PH_SKIRMISH || r.phase == PH_TALK || r.phase == PH_PORTAL
                    || r.phase == PH_FIGHT && here == FlashbackLayout.Area.WATCHER_REALM;
            if (realm && (here != FlashbackLayout.Area.WATCHER_REALM || FlashbackLayout.slotAt(z) != r.slot
                    || p.getY() < 40.0)) {
                move(p, r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.ENTRY), 180f);
                p.displayClientMessage(Component.translatable(K + "caught")
                        .withStyle(ChatFormatting.GRAY), true);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFightDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Run r = runOf(p);
        if (r == null || r.slot < 0 || r.phase != PH_FIGHT || !Flashback.isLevel(p.level())) return;
        r.fellAt.put(p.getUUID(), r.t);
        // Counts the other members alive who have not fallen in this attempt. With three fighters,
        // one fallen earlier, the second to fall leaves 1 standing; the third leaves 0 and wipes.
        int standing = 0;
        for (ServerPlayer q : players(r)) {
            if (q.isAlive() && q != p && !r.fellAt.containsKey(q.getUUID())) standing++;
        }
        if (standing == 0) {
            wipe(r);
        } else {
            for (ServerPlayer q : players(r)) {
                if (q != p) {
                    q.displayClientMessage(Component.translatable(K + "ally_fell",
                                    p.getDisplayName(), standing)
                            .withStyle(ChatFormatting.GOLD), true);
                }
            }
        }
    }

    /** Outside the fight, no one dies in the story's areas: they are healed and sent to the entry. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Run r = runOf(p);
        // Acts only for run members with a slot, in the flashback level, outside the fight phase.
        if (r == null || r.slot < 0 || !Flashback.isLevel(p.level()) || r.phase == PH_FIGHT) return;
        event.setCanceled(true);
        p.setHealth(p.getMaxHealth());
        p.clearFire();
        p.resetFallDistance();
        // Sixty ticks of invulnerability after the save.
        p.invulnerableTime = 60;
        WatcherNet.fx(p, 8, 40);
        // Moved to the realm entry even from the dead Earth.
        move(p, r.at(FlashbackLayout.Area.WATCHER_REALM, RealmPlan.ENTRY), 180f);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The run ends once its last member logs out; the player also leaves the talk list, so a
        // waiting passage or trip home isn't held up.
        SCENES.remove(p.getUUID());
        Run r = runOf(p);
        if (r != null) {
            r.who.remove(p.getUUID());
            OF.remove(p.getUUID());
            r.talking.remove(p.getUUID());
            if (r.who.isEmpty()) end(r);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        WatcherNet.sync(p);
        // A dead-Earth respawn hold left over without a run is released.
        if (runOf(p) == null && "dead_earth".equals(FightRespawn.fight(p))) FightRespawn.release(p);
        if (DepthsQuest.has(p, "vd.awakening") && !DepthsQuest.has(p, "vd.home")) {
            UUID id = p.getUUID();
            MinecraftServer server = p.server;
            // resume the story shortly after login
            later(server, 80, () -> {
                ServerPlayer q = server.getPlayerList().getPlayer(id);
                // Resumes only if the player is still online, not busy and outside the flashback
                // level.
                if (q != null && !busy(q) && !Flashback.isLevel(q.level())) resume(q);
            });
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Creative players may break blocks; a missing player is treated as not creative, so the
        // break is cancelled.
        if (event.getLevel() instanceof ServerLevel level && guarded(level, event.getPos())
                && (event.getPlayer() == null || !event.getPlayer().isCreative())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Placement by any entity other than a creative player is cancelled.
        if (event.getLevel() instanceof ServerLevel level && guarded(level, event.getPos())
                && (!(event.getEntity() instanceof Player pl) || !pl.isCreative())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level && Flashback.isLevel(level)) {
            // Guarded blocks are taken out of the explosion's list; the explosion itself still
            // happens.
            event.getAffectedBlocks().removeIf(b -> guarded(level, b));
        }
    }

    /** The realm and the dead Earth areas of the flashback level are protected. */
    private static boolean guarded(ServerLevel level, BlockPos pos) {
        // Only the realm and dead-Earth areas of the flashback level are guarded, in every slot.
        if (!Flashback.isLevel(level)) return false;
        FlashbackLayout.Area a = FlashbackLayout.areaAt(pos.getX(), pos.getZ());
        return a == FlashbackLayout.Area.WATCHER_REALM || a == FlashbackLayout.Area.DEAD_EARTH;
    }

    /** Tagged entities loaded from disk whose run no longer exists are refused. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only entities loaded from disk are checked; freshly spawned story entities always join.
        if (event.getLevel().isClientSide() || !event.loadedFromDisk()) return;
        Entity e = event.getEntity();
        if (!e.getTags().contains(TAG)) return;
        for (Run r : RUNS.values()) {
            if (e.getTags().contains(TAG + "_" + r.id)) return;
        }
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Static state outlives a server stop within the same JVM, so everything is cleared before
        // the next server starts.
        RUNS.clear();
        OF.clear();
        CARRYING.clear();
        SCENES.clear();
        synchronized (LATER) {
            LATER.clear();
        }
        podId = null;
        warned = false;
    }
}
