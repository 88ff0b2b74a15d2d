package com.melmelix.mischief.chitauri;

import com.melmelix.kolkata.Kolkata;
import com.melmelix.mischief.MischiefHooks;
import com.melmelix.mischief.nyc.NycCity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs the Chitauri invasion, one state per dimension: soldier waves, Leviathans and what
 * they hunt. Everything scales with the number of players in the fight.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ChitauriInvasion {

    // ─── Leviathans ───────────────────────────────────────────────────────────────

    /** Leviathans that can be killed in one invasion. */
    public static final int BEASTS_TOTAL = 3;

    // ─── The street, per fighter ──────────────────────────────────────────────────

    /** Soldier cap: base plus so many per fighter, up to the maximum. */
    public static final int CAP_BASE = 16;
    public static final int CAP_PER = 12;
    public static final int CAP_MAX = 96;
    /** Share of the cap each killed Leviathan takes away. */
    public static final double THIN_PER_BEAST = 0.15;
    /** Ticks between waves, stretched by this share for each killed Leviathan. */
    public static final int WAVE_TICKS = 340;
    public static final double WAVE_STRETCH = 0.25;

    /** Cap and wave interval in the Loki phase. */
    public static final int TRICKLE_BASE = 6;
    public static final int TRICKLE_PER = 3;
    public static final int TRICKLE_TICKS = 600;

    /** Leviathan arrivals. */
    public static final int FIRST_BEAST = 80;
    public static final int NEXT_BEAST = 300;

    public static final int WAVE_BASE = 5;
    public static final int WAVE_PER = 3;
    public static final int SQUAD_MIN = 4;
    /** Most Leviathans alive at once when more than one player fights. */
    public static final int TWO_BEASTS = 2;

    // ─── State ────────────────────────────────────────────────────────────────────

    /** Invasion state for one dimension. */
    private static final class State {
        final ResourceKey<Level> level;
        @Nullable Vec3 portal;
        boolean running;
        boolean loki;
        /** Whether the story's invasion is on. */
        boolean story;
        int beastsKilled;
        int squads;
        int lostStory;
        long nextWave;
        long nextBeast;
        long nextObjective;
        final Set<UUID> soldiers = new HashSet<>();
        final Set<UUID> beasts = new HashSet<>();
        /** Players who asked for a drop near them, waiting to be answered. */
        final Set<UUID> engage = new HashSet<>();
        /** When each player was last answered. */
        final Map<UUID, Long> engaged = new HashMap<>();

        State(ResourceKey<Level> level) { this.level = level; }
    }

    /** Called when a Leviathan is killed. */
    public interface BeastKilled {
        void killed(ServerLevel level, Entity beast, @Nullable net.minecraft.server.level.ServerPlayer killer);
    }

    private static final Map<ResourceKey<Level>, State> STATES = new ConcurrentHashMap<>();
    private static final List<BeastKilled> LISTENERS = new CopyOnWriteArrayList<>();
    /** The landing ring around a player who called for a drop. */
    public static final double ENGAGE_MIN = 14, ENGAGE_MAX = 26;
    /** One answered call per player this often. */
    public static final int ENGAGE_EVERY = 300;
    /** Idle checks after which a soldier far from everyone counts as lost. */
    public static final int LOST_AFTER = 14;

    private ChitauriInvasion() { }

    // ─── Public ───────────────────────────────────────────────────────────────────

    /** Begin the invasion, with Leviathans coming from {@code portal} if given. */
    public static void start(ServerLevel level, @Nullable Vec3 portal) {
        State s = STATES.computeIfAbsent(level.dimension(), State::new);
        s.portal = portal;
        s.running = true;
        s.loki = false;
        s.story = MischiefHooks.invasion(level);
        s.lostStory = 0;
        // A story invasion resumes the kill count the story already holds, capped at BEASTS_TOTAL,
        // so beasts killed earlier are not brought back.
        s.beastsKilled = s.story ? Math.min(BEASTS_TOTAL, MischiefHooks.beastsDown(level)) : 0;
        long now = level.getGameTime();
        // The first wave comes 40 ticks after start, and the first Leviathan after FIRST_BEAST.
        s.nextWave = now + 40;
        s.nextBeast = now + FIRST_BEAST;
        // Setting this to now makes objectives get assigned on the first tick.
        s.nextObjective = now;
        s.engage.clear();
        s.engaged.clear();
    }

    public static boolean running(ServerLevel level) {
        State s = STATES.get(level.dimension());
        return s != null && s.running;
    }

    /** Queue {@code player} for a drop of soldiers near them on the next tick. */
    public static void engage(ServerLevel level, @Nullable net.minecraft.server.level.ServerPlayer player) {
        State s = STATES.get(level.dimension());
        if (s == null || !s.running || player == null) return;
        s.engage.add(player.getUUID());
    }

    /**
     * Centre of the powered group around the soldier nearest {@code from} within
     * {@code within}, or {@code null} if a soldier is already within {@code inFight}.
     */
    @Nullable
    public static Vec3 nearestGroup(ServerLevel level, Vec3 from, double inFight, double within) {
        State s = STATES.get(level.dimension());
        if (s == null) return null;
        ChitauriEntity best = null;
        double bd = within * within;
        for (UUID id : s.soldiers) {
            if (!(level.getEntity(id) instanceof ChitauriEntity c) || !c.isAlive() || !c.powered()) continue;
            double d = c.position().distanceToSqr(from);
            // Squared distances are compared against squared radii throughout. One soldier already
            // in the fight ends the search.
            if (d < inFight * inFight) return null; // already in the fight
            if (d < bd) { bd = d; best = c; }
        }
        if (best == null) return null;
        // Average position of the powered soldiers around the nearest one.
        double x = 0, y = 0, z = 0; int n = 0;
        for (ChitauriEntity c : level.getEntitiesOfClass(ChitauriEntity.class, best.getBoundingBox().inflate(12))) {
            if (!c.isAlive() || !c.powered()) continue;
            x += c.getX(); y += c.getY(); z += c.getZ(); n++;
        }
        // The average is rounded to whole blocks. The nearest soldier's own position is the
        // fallback if nothing powered is within 12 blocks of it.
        return n == 0 ? best.position()
                : new Vec3(Math.round(x / n), Math.round(y / n), Math.round(z / n));
    }

    /** Whether any powered soldier stands within {@code r} of {@code at}. */
    public static boolean soldiersNear(ServerLevel level, Vec3 at, double r) {
        State s = STATES.get(level.dimension());
        if (s == null) return false;
        for (UUID id : s.soldiers) {
            if (level.getEntity(id) instanceof ChitauriEntity c && c.isAlive() && c.powered()
                    && c.position().distanceToSqr(at) < r * r) return true;
        }
        return false;
    }

    /** Centre of the Leviathan hunting {@code ancient}, else of the nearest solid one. */
    @Nullable
    public static Vec3 beastFor(ServerLevel level, net.minecraft.server.level.ServerPlayer ancient) {
        State s = STATES.get(level.dimension());
        if (s == null) return null;
        LeviathanEntity best = null;
        double bd = Double.MAX_VALUE;
        for (UUID id : s.beasts) {
            if (!(level.getEntity(id) instanceof LeviathanEntity b) || !b.solid()) continue;
            // The beast hunting this player always wins.
            double d = ancient.getUUID().equals(b.prey()) ? -1 : b.centre().distanceToSqr(ancient.position());
            if (d < bd) { bd = d; best = b; }
        }
        return best == null ? null : best.centre();
    }

    /** Turn the Loki phase on or off: no new Leviathans and a smaller street. */
    public static void lokiPhase(ServerLevel level, boolean on) {
        State s = STATES.get(level.dimension());
        if (s != null) s.loki = on;
    }

    /** Cut the invasion off: soldiers power down and Leviathans are severed. */
    public static void linkSevered(ServerLevel level) {
        State s = STATES.get(level.dimension());
        if (s != null) s.running = false;
        // The state is marked stopped before entities are touched, so tick does not refill the
        // street during the sever.
        for (Entity e : level.getAllEntities()) {
            if (e instanceof ChitauriEntity c && c.isAlive()) c.powerDown();
            else if (e instanceof LeviathanEntity b && b.isAlive()) b.sever();
        }
        // Severed soldiers and beasts stay in the world but are no longer tracked, so counts read
        // 0 afterwards.
        if (s != null) { s.soldiers.clear(); s.beasts.clear(); }
    }

    /** End the invasion and remove every soldier, Leviathan and shot. */
    public static void stop(ServerLevel level) {
        State s = STATES.get(level.dimension());
        List<Entity> gone = new ArrayList<>();
        for (Entity e : level.getAllEntities()) {
            if (e instanceof ChitauriEntity || e instanceof LeviathanEntity
                    || e instanceof ChitauriShotEntity) gone.add(e);
        }
        // Entities are collected first and discarded after, so the world's entity list is not
        // changed while it is being walked.
        for (Entity e : gone) e.discard();
        if (s != null) {
            s.running = false;
            s.soldiers.clear();
            s.beasts.clear();
            // Keep following the story's own state.
            s.story = MischiefHooks.invasion(level);
        }
    }

    public static int beastsKilled(ServerLevel level) {
        State s = STATES.get(level.dimension());
        return s == null ? 0 : s.beastsKilled;
    }

    public static int beastsAlive(ServerLevel level) {
        State s = STATES.get(level.dimension());
        return s == null ? 0 : prune(level, s.beasts);
    }

    public static int soldiersAlive(ServerLevel level) {
        State s = STATES.get(level.dimension());
        return s == null ? 0 : prune(level, s.soldiers);
    }

    /** Spawn a Leviathan at {@code at}, heading for the first fighter, and track it. */
    @Nullable
    public static Entity spawnBeast(ServerLevel level, Vec3 at) {
        LeviathanEntity b = ChitauriRegistry.LEVIATHAN.get().create(level);
        if (b == null) return null;
        List<net.minecraft.server.level.ServerPlayer> f = fighters(level, at);
        // With no fighters the beast heads along +Z, dipping slightly. Otherwise it heads toward
        // the first fighter, with the vertical part damped to 30%.
        Vec3 toward = f.isEmpty() ? new Vec3(0, -0.3, 1)
                : f.get(0).position().subtract(at).multiply(1, 0.3, 1);
        b.moveTo(at.x, at.y - 2, at.z, 0, 0);
        // At least 1 is passed so a beast spawned with no fighters still gets scaled.
        b.setup(Math.max(1, f.size()), toward);
        level.addFreshEntity(b);
        State s = STATES.get(level.dimension());
        if (s != null) s.beasts.add(b.getUUID());
        return b;
    }

    /** Spawn {@code n} soldiers as a new squad scattered around {@code at}. */
    public static List<Entity> spawnSquad(ServerLevel level, Vec3 at, int n) {
        State s = STATES.computeIfAbsent(level.dimension(), State::new);
        int squad = ++s.squads;
        // Squad soldiers scale with at least one fighter, so an empty fighter list still yields
        // usable stats.
        int fighters = Math.max(1, fighters(level, at).size());
        List<Entity> out = new ArrayList<>();
        RandomSource r = level.getRandom();
        for (int i = 0; i < n; i++) {
            double a = r.nextDouble() * Math.PI * 2, d = 1 + r.nextDouble() * 2.5;
            Vec3 p = at.add(Math.cos(a) * d, 0, Math.sin(a) * d);
            ChitauriEntity c = soldier(level, p, at, kindFor(r, i), fighters);
            if (c != null) { c.squad = squad; s.soldiers.add(c.getUUID()); out.add(c); }
        }
        return out;
    }

    /** Run {@code fn} on every soldier and Leviathan in the level. */
    static void forEach(ServerLevel level, java.util.function.Consumer<Entity> fn) {
        for (Entity e : level.getAllEntities()) {
            if (e instanceof ChitauriEntity || e instanceof LeviathanEntity) fn.accept(e);
        }
    }

    // ─── Internal ─────────────────────────────────────────────────────────────────

    /** Whether {@code beast} may drop another soldier. */
    static boolean mayDrop(ServerLevel level, LeviathanEntity beast) {
        State s = STATES.get(level.dimension());
        if (s == null || !s.running) {
            // With no running invasion here, drops are limited by a local count instead: fewer
            // than 18 soldiers within 96 blocks of the beast.
            return level.getEntitiesOfClass(ChitauriEntity.class, beast.getBoundingBox().inflate(96)).size() < 18;
        }
        // A Leviathan drops only while the street has room for two more minimum squads under the
        // cap, so its drops never crowd out the next wave. In the Loki phase it never drops.
        return !s.loki && prune(level, s.soldiers) + SQUAD_MIN * 2 <= cap(level, s);
    }

    /** One soldier dropped by a Leviathan and flung by {@code fling}. */
    @Nullable
    static ChitauriEntity drop(ServerLevel level, Vec3 at, Vec3 fling) {
        State s = STATES.computeIfAbsent(level.dimension(), State::new);
        RandomSource r = level.getRandom();
        int fighters = Math.max(1, fighters(level, at).size());
        ChitauriEntity c = soldier(level, at, null, kindFor(r, r.nextInt(5)), fighters);
        if (c == null) return null;
        c.dropped();
        c.setDeltaMovement(fling);
        // Negative ids keep dropped soldiers apart from numbered squads; drops within the
        // same 200 ticks share one.
        c.squad = -1 - (int) ((level.getGameTime() / 200) % 1000);
        s.soldiers.add(c.getUUID());
        return c;
    }

    static void beastDown(ServerLevel level, LeviathanEntity beast,
                          @Nullable net.minecraft.server.level.ServerPlayer killer) {
        State s = STATES.get(level.dimension());
        if (s != null) {
            s.beasts.remove(beast.getUUID());
            // The kill count is capped so later waves and the cap never thin past BEASTS_TOTAL
            // kills.
            s.beastsKilled = Math.min(BEASTS_TOTAL, s.beastsKilled + 1);
            s.nextBeast = level.getGameTime() + NEXT_BEAST; // pause before the next one
        }
        MischiefHooks.beastKilled(level, beast, killer);
        for (BeastKilled l : LISTENERS) l.killed(level, beast, killer);
    }

    // ─── Tick ─────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Only the Kolkata level follows the story's invasion by itself.
            if (Kolkata.isLevel(level) && level.getGameTime() % 40 == 0) follow(level);
            State s = STATES.get(level.dimension());
            if (s != null && s.running) tick(level, s);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(net.neoforged.neoforge.event.server.ServerStoppedEvent event) {
        // Forget every level's state along with the server.
        STATES.clear();
    }

    /**
     * Start and end the invasion with the story's. The story losing it three checks in a
     * row severs the link.
     */
    private static void follow(ServerLevel level) {
        boolean on = MischiefHooks.invasion(level);
        State s = STATES.get(level.dimension());
        if (on) {
            // The invasion restarts from the story only if none ran, or the last one ended without
            // the story. An invasion stopped while the story still reports on is not restarted
            // until the story turns off once.
            if (s == null || (!s.running && !s.story)) {
                start(level, null);
                // Stage 2 or later: straight into the Loki phase.
                if (MischiefHooks.stage(level) >= 2) lokiPhase(level, true);
            } else if (s.running) {
                s.story = true;
                s.lostStory = 0;
            }
        } else if (s != null) {
            if (s.running && s.story) {
                // Wait for three checks in a row before ending the invasion.
                if (++s.lostStory >= 3) {
                    linkSevered(level);
                    s.story = false;
                }
            } else if (!s.running) {
                s.story = false;
            }
        }
    }

    private static void tick(ServerLevel level, State s) {
        long now = level.getGameTime();

        // ── Nobody in the fight: nothing happens. ──────────────────────────────────────
        List<net.minecraft.server.level.ServerPlayer> fighters = fighters(level, null);
        // With no fighters, timers do not advance either, so overdue waves and beasts fire as soon
        // as someone joins.
        if (fighters.isEmpty()) return;
        int n = fighters.size();
        // Stage 2 of the story is the Loki phase.
        if (s.story && MischiefHooks.stage(level) >= 2) s.loki = true;

        // ── The air ────────────────────────────────────────────────────────────────────
        // One Leviathan for a lone fighter, two for a group, never more than BEASTS_TOTAL in all.
        int alive = prune(level, s.beasts);
        int maxAlive = n >= 2 ? TWO_BEASTS : 1;
        // BEASTS_TOTAL counts killed plus alive, so no more than three Leviathans ever exist over
        // one invasion.
        if (!s.loki && alive < maxAlive && s.beastsKilled + alive < BEASTS_TOTAL
                && now >= s.nextBeast) {
            Vec3 at = beastEntry(level, s, fighters);
            if (at != null) {
                Entity b = spawnBeast(level, at);
                if (b != null) {
                    // spawnBeast already adds the UUID when a state exists. The set ignores the
                    // duplicate.
                    s.beasts.add(b.getUUID());
                    level.playSound(null, at.x, at.y, at.z,
                            net.minecraft.sounds.SoundEvents.ENDER_DRAGON_GROWL,
                            net.minecraft.sounds.SoundSource.HOSTILE, 16, 0.4f);
                }
                // Any found entry point delays the next try by 160 ticks, even if creating the
                // beast failed.
                s.nextBeast = now + 160;
            }
        }

        // ── The street ─────────────────────────────────────────────────────────────────
        int soldiers = prune(level, s.soldiers);
        int cap = cap(level, s);

        // ENGAGE: two squads land near each player who called, at most once per
        // ENGAGE_EVERY ticks and only when none of ours are already close.
        if (!s.engage.isEmpty()) {
            // The queue is iterated over a copy because entries are removed inside the loop. Every
            // call is used up here, whether or not it is answered.
            for (UUID id : List.copyOf(s.engage)) {
                s.engage.remove(id);
                net.minecraft.server.level.ServerPlayer who = level.getServer().getPlayerList().getPlayer(id);
                Long last = s.engaged.get(id);
                // A call is dropped if the player left, is not a fighter, was answered within
                // ENGAGE_EVERY ticks, or already has a powered soldier within 40 blocks.
                if (who == null || who.level() != level || !fighters.contains(who)
                        || (last != null && now - last < ENGAGE_EVERY)
                        || soldiersNear(level, who.position(), 40)) continue;
                int brought = 0;
                for (int k = 0; k < 2; k++) {
                    Vec3 at = closeSpot(level, who.position(), fighters, ENGAGE_MIN, ENGAGE_MAX);
                    // The fallback is a wider ring, 26 to 44 blocks out, when the 14 to 26 ring
                    // has no usable spot.
                    if (at == null) at = closeSpot(level, who.position(), fighters, ENGAGE_MAX, 44);
                    if (at == null) break;
                    landing(level, at);
                    for (Entity e : spawnSquad(level, at.add(0, 10, 0), s.loki ? 3 : SQUAD_MIN)) {
                        ((ChitauriEntity) e).dropped();
                        ((ChitauriEntity) e).objective = who.position();
                    }
                    brought++;
                }
                // Only a call that actually landed soldiers starts the player's wait.
                if (brought > 0) {
                    s.engaged.put(id, now);
                    // Hold the next wave back a little.
                    s.nextWave = Math.max(s.nextWave, now + 160);
                }
            }
            // Recounted so the wave below sees the soldiers the calls just added.
            soldiers = prune(level, s.soldiers);
        }

        // WAVE: squads land near random fighters until the street is full.
        if (now >= s.nextWave) {
            // Waves slow with each Leviathan killed, and more in the Loki phase.
            double stretch = s.loki ? TRICKLE_TICKS : WAVE_TICKS * (1 + WAVE_STRETCH * s.beastsKilled);
            // For example, WAVE_TICKS with 2 kills gives 340 * 1.5 = 510 ticks. The timer advances
            // even when the street is full and nothing lands.
            s.nextWave = now + (long) stretch;
            int room = cap - soldiers;
            // A negative room, when over the cap, makes size negative so no squad lands.
            int size = Math.min(room, s.loki ? 3 + n / 2 : WAVE_BASE + WAVE_PER * n);
            RandomSource r = level.getRandom();
            // A leftover single soldier is never sent alone. Squads are 4 to 7 but clipped to what
            // remains, for example size 9 may give 7 then 2.
            while (size >= 2) {
                int squad = Math.min(size, SQUAD_MIN + r.nextInt(4));
                net.minecraft.server.level.ServerPlayer near = fighters.get(r.nextInt(n));
                // A spot in sight of the fighter first, a street further off otherwise.
                Vec3 at = closeSpot(level, near.position(), fighters, 22, 46);
                if (at == null) at = streetSpot(level, near.position(), fighters);
                if (at == null) break;
                landing(level, at);
                for (Entity e : spawnSquad(level, at.add(0, 10, 0), squad)) ((ChitauriEntity) e).dropped();
                size -= squad;
            }
        }

        // ── Objectives ─────────────────────────────────────────────────────────────────
        if (now >= s.nextObjective) {
            // Objectives and hunts are refreshed every 60 ticks.
            s.nextObjective = now + 60;
            // Point every soldier at its nearest fighter, and pick the first one that has
            // idled long and far from everyone.
            ChitauriEntity lost = null; net.minecraft.server.level.ServerPlayer lostNear = null;
            for (UUID id : s.soldiers) {
                if (!(level.getEntity(id) instanceof ChitauriEntity c) || !c.powered()) continue;
                net.minecraft.server.level.ServerPlayer best = null;
                double bd = Double.MAX_VALUE;
                for (net.minecraft.server.level.ServerPlayer p : fighters) {
                    double d = p.distanceToSqr(c);
                    if (d < bd) { bd = d; best = p; }
                }
                c.objective = best == null ? null : best.position();
                // Only one lost soldier is handled per check, the first powered one idle for at
                // least LOST_AFTER checks and more than 44 blocks from its nearest fighter.
                if (best != null && lost == null && c.idle >= LOST_AFTER && bd > 44 * 44) { lost = c; lostNear = best; }
            }
            if (lost != null) {
                Vec3 at = closeSpot(level, lostNear.position(), fighters, 22, 46);
                if (at != null) {
                    landing(level, at);
                    int squad = lost.squad; RandomSource r = level.getRandom();
                    // The lost soldier and its idle squad mates nearby drop in again near the fighter.
                    for (UUID id : s.soldiers) {
                        // Squad mates come along only if idle at least 7, in the same non-zero
                        // squad and within 40 blocks of the lost soldier. The lost one itself
                        // always comes.
                        if (!(level.getEntity(id) instanceof ChitauriEntity c) || !c.powered()
                                || c.idle < 7
                                || (c != lost && !(squad != 0 && c.squad == squad
                                	&& c.position().distanceToSqr(lost.position()) < 40 * 40))) continue;
                        double a = r.nextDouble() * Math.PI * 2, d = 1 + r.nextDouble() * 2.5;
                        Vec3 q = new Vec3(at.x + Math.cos(a) * d, at.y + 10, at.z + Math.sin(a) * d);
                        c.getNavigation().stop();
                        // Velocity is zeroed so leftover motion does not carry the soldier off the
                        // landing spot.
                        c.moveTo(q.x, q.y, q.z, c.getYRot(), 0); c.setDeltaMovement(Vec3.ZERO);
                        // Blocked, or over different ground: fall back to the checked spot itself.
                        if (!level.noCollision(c) || !clearBelow(level, q, at.add(0, 10, 0)))
                            c.moveTo(at.x, at.y + 10, at.z, c.getYRot(), 0);
                        c.dropped(); c.idle = 0; c.objective = lostNear.position();
                    }
                } else lost.idle = 7; // no spot found: wait a while before trying again
            }
            // A solid Leviathan keeps its prey while that fighter is still in and nobody else
            // hunts them; the rest take the least hunted, nearest fighter.
            List<LeviathanEntity> flying = new ArrayList<>();
            for (UUID id : s.beasts) if (level.getEntity(id) instanceof LeviathanEntity b && b.solid()) flying.add(b);
            Map<UUID, Integer> hunted = new HashMap<>();
            for (LeviathanEntity b : flying) {
                net.minecraft.server.level.ServerPlayer keep = b.prey() == null ? null
                        : level.getServer().getPlayerList().getPlayer(b.prey());
                // A beast keeps its prey only if it is the first to claim that fighter in this
                // pass. A second beast on the same fighter is cleared and re-assigned below.
                if (keep != null && fighters.contains(keep) && keep.isAlive() && hunted.getOrDefault(keep.getUUID(), 0) == 0)
                    hunted.merge(keep.getUUID(), 1, Integer::sum);
                else b.hunt(null);
            }
            for (LeviathanEntity b : flying) {
                if (b.prey() == null) {
                    net.minecraft.server.level.ServerPlayer pick = null; double score = Double.MAX_VALUE;
                    for (net.minecraft.server.level.ServerPlayer f : fighters) {
                        // Each hunter already on a fighter adds a million to the score, which
                        // outweighs any distance here. The least hunted fighter therefore wins and
                        // distance only breaks ties.
                        double sc = hunted.getOrDefault(f.getUUID(), 0) * 1e6 + f.position().distanceTo(b.centre());
                        if (f.isAlive() && sc < score) { score = sc; pick = f; }
                    }
                    if (pick != null) { b.hunt(pick.getUUID()); hunted.merge(pick.getUUID(), 1, Integer::sum); }
                }
                net.minecraft.server.level.ServerPlayer on = b.prey() == null ? null
                        : level.getServer().getPlayerList().getPlayer(b.prey());
                // A beast with no prey still gets a focus, a random fighter. This relies on the
                // fighters list being non-empty, which tick checks first.
                b.focus = on != null ? on.position() : fighters.get(level.getRandom().nextInt(n)).position();
            }
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────────

    /** How many soldiers the street may hold, scaled to the fighters. */
    private static int cap(ServerLevel level, State s) {
        int n = Math.max(1, fighters(level, null).size());
        if (s.loki) return 6 + 3 * n; // smaller in the Loki phase, whatever the beasts
        double base = Math.min(CAP_MAX, CAP_BASE + CAP_PER * n);
        // Loki phase returns 6 + 3 per fighter at once, e.g. 2 fighters give 12. Otherwise base =
        // min(96, 16 + 12n), thinned by 15% per killed Leviathan but never below 30%: 3 fighters
        // and 2 kills give 52 * 0.7 = 36.4, rounded to 36.
        return (int) Math.round(base * Math.max(0.3, 1.0 - THIN_PER_BEAST * s.beastsKilled));
    }

    private static int prune(ServerLevel level, Set<UUID> ids) {
        ids.removeIf(id -> { Entity e = level.getEntity(id); return e == null || !e.isAlive(); });
        return ids.size();
    }

    /**
     * The players in this invasion: those the story names, else living survival players in
     * the city or within 200 blocks of {@code at}.
     */
    static List<net.minecraft.server.level.ServerPlayer> fighters(ServerLevel level, @Nullable Vec3 at) {
        List<net.minecraft.server.level.ServerPlayer> f = MischiefHooks.fighters(level);
        // Players the story names take precedence. The survival-player search applies only when
        // the story names none.
        if (!f.isEmpty()) return f;
        List<net.minecraft.server.level.ServerPlayer> out = new ArrayList<>();
        for (net.minecraft.server.level.ServerPlayer p : level.players()) {
            if (p.isSpectator() || p.isCreative() || !p.isAlive()) continue;
            if (com.melmelix.mischief.nyc.NycCity.inSet(p.getX(), p.getZ())
                    || (at != null && p.position().distanceToSqr(at) < 200 * 200)) out.add(p);
        }
        return out;
    }

    /** A wave is mostly troopers. */
    private static ChitauriEntity.Kind kindFor(RandomSource r, int i) {
        // Adding a random 0 to 4 to i makes the kind uniform over five slots: one in five brutes,
        // one in five grenadiers, three in five troopers.
        int k = (i + r.nextInt(5)) % 5;
        return k == 0 ? ChitauriEntity.Kind.BRUTE : k == 1 ? ChitauriEntity.Kind.GRENADIER : ChitauriEntity.Kind.TROOPER;
    }

    @Nullable
    private static ChitauriEntity soldier(ServerLevel level, Vec3 at, @Nullable Vec3 safe,
                                          ChitauriEntity.Kind kind, int fighters) {
        ChitauriEntity c = ChitauriRegistry.CHITAURI.get().create(level);
        if (c == null) return null;
        RandomSource r = level.getRandom();
        c.moveTo(at.x, at.y, at.z, r.nextFloat() * 360f, 0);
        // Blocked, or over different ground than the checked spot: use {@code safe} instead.
        if (safe != null && (!level.noCollision(c) || !clearBelow(level, at, safe)))
            c.moveTo(safe.x, safe.y, safe.z, c.getYRot(), 0);
        c.setup(kind, r.nextInt(2), fighters);
        level.addFreshEntity(c);
        return c;
    }

    /**
     * A dry, open landing spot {@code min} to {@code max} blocks from {@code near}, no
     * fighter closer than {@code min}, and no ground between them higher than either end.
     */
    @Nullable
    private static Vec3 closeSpot(ServerLevel level, Vec3 near, List<ServerPlayer> fighters, double min, double max) {
        RandomSource r = level.getRandom();
        boolean city = NycCity.here(level, near.x, near.z);
        for (int tries = 0; tries < 20; tries++) {
            // The first eight tries keep to the four axes, the rest go any way.
            double a = tries < 8 ? (tries % 4) * Math.PI / 2 + (r.nextDouble() - 0.5) * 0.12
                    : r.nextDouble() * Math.PI * 2;
            double d = min + r.nextDouble() * (max - min);
            double x = near.x + Math.cos(a) * d, z = near.z + Math.sin(a) * d;
            BlockPos col = BlockPos.containing(x, near.y, z);
            if (!level.isLoaded(col)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.getX(), col.getZ());
            // Spots in the city above y 70 are rooftops, and spots more than 5 blocks above or
            // below the target are skipped.
            if ((city && y > 70) || Math.abs(y - near.y) > 5) continue;
            Vec3 at = new Vec3(x, y, z);
            BlockPos feet = BlockPos.containing(x, y, z);
            if (!level.getFluidState(BlockPos.containing(x, y - 1, z)).isEmpty()
                    || !level.getBlockState(feet).getCollisionShape(level, feet).isEmpty()) continue;
            boolean clear = true;
            for (ServerPlayer p : fighters)
                if (p.position().distanceToSqr(at) < min * min) { clear = false; break; }
            // The path is sampled every 1.5 blocks. Any column above 1.6 plus the higher end,
            // about eye height, blocks the line of sight.
            int steps = (int) Math.ceil(d / 1.5);
            double top = Math.max(y, near.y) + 1.6;
            for (int k = 1; k < steps && clear; k++) {
                double t = (double) k / steps;
                int cx = Mth.floor(Mth.lerp(t, near.x, x)), cz = Mth.floor(Mth.lerp(t, near.z, z));
                if (level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz) > top) clear = false;
            }
            if (clear) return at;
        }
        return null;
    }

    /**
     * Whether the ground under {@code at} is within two blocks of the ground under
     * {@code safe} and not above {@code at}.
     */
    private static boolean clearBelow(ServerLevel level, Vec3 at, Vec3 safe) {
        int top = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(at.x), net.minecraft.util.Mth.floor(at.z));
        int ref = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                net.minecraft.util.Mth.floor(safe.x), net.minecraft.util.Mth.floor(safe.z));
        // The spot must stand on or above its own ground, and that ground must be within two
        // blocks of the checked spot's ground.
        return Math.abs(top - ref) <= 2 && top <= at.y;
    }

    /**
     * A landing spot further off: along a street toward {@code near} in the city, anywhere
     * 30 to 70 blocks away outside it. Never within 22 blocks of a fighter.
     */
    @Nullable
    private static Vec3 streetSpot(ServerLevel level, Vec3 near, List<net.minecraft.server.level.ServerPlayer> fighters) {
        RandomSource r = level.getRandom();
        List<Vec3> ways = com.melmelix.mischief.nyc.NycCity.here(level, near.x, near.z)
                ? com.melmelix.mischief.nyc.NycCity.streetWaypoints() : List.of();
        for (int tries = 0; tries < 16; tries++) {
            Vec3 c;
            if (!ways.isEmpty()) {
                // A waypoint 30 to 110 blocks off, moved part of the way toward the fighter.
                Vec3 w = ways.get(r.nextInt(ways.size()));
                double d = w.distanceTo(near);
                // Waypoints nearer than 30 or beyond 110 blocks are skipped. The chosen one moves
                // toward the fighter by 40% of the gap, at most 30, plus up to 3 blocks of jitter.
                if (d < 30 || d > 110) continue;
                Vec3 to = near.subtract(w);
                c = w.add(to.normalize().scale(Math.min(30, d * 0.4)))
                        .add((r.nextDouble() - 0.5) * 6, 0, (r.nextDouble() - 0.5) * 6);
            } else {
                double a = r.nextDouble() * Math.PI * 2, d = 30 + r.nextDouble() * 40;
                c = near.add(Math.cos(a) * d, 0, Math.sin(a) * d);
            }
            net.minecraft.core.BlockPos col = net.minecraft.core.BlockPos.containing(c);
            if (!level.isLoaded(col)) continue;
            int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.getX(), col.getZ());
            // Not on top of a tall building in the city.
            if (com.melmelix.mischief.nyc.NycCity.here(level, c.x, c.z) && y > 70) continue;
            Vec3 at = new Vec3(c.x, y, c.z);
            boolean clear = true;
            for (net.minecraft.server.level.ServerPlayer p : fighters)
                if (p.position().distanceToSqr(at) < 22 * 22) { clear = false; break; }
            if (clear) return at;
        }
        return null;
    }

    /** Particles and sound of soldiers coming down at {@code at}. */
    private static void landing(ServerLevel level, Vec3 at) {
        level.sendParticles(new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(0.6f, 0.45f, 1.0f), 2.0f), at.x, at.y + 6, at.z, 40, 1.5, 5, 1.5, 0);
        level.playSound(null, at.x, at.y + 8, at.z,
                net.minecraft.sounds.SoundEvents.ELYTRA_FLYING,
                net.minecraft.sounds.SoundSource.HOSTILE, 1.5f, 1.4f);
    }

    /**
     * Where a Leviathan appears: from a random fighter toward the portal (or above the tower
     * when there is none), at most 110 blocks out and no lower than y 184.
     */
    @Nullable
    private static Vec3 beastEntry(ServerLevel level, State s, List<net.minecraft.server.level.ServerPlayer> fighters) {
        Vec3 portal = s.portal != null ? s.portal : MischiefHooks.portal(level);
        net.minecraft.server.level.ServerPlayer f = fighters.get(level.getRandom().nextInt(fighters.size()));
        Vec3 fp = f.position();
        if (portal == null) {
            // No portal: 60 blocks above the tower roof.
            Vec3 tower = com.melmelix.mischief.nyc.NycCity.landmark("tower_roof_accelerator");
            if (tower == null) {
                // No landmark: the middle of the reserved tower site at y 264.
                net.minecraft.world.phys.AABB site = com.melmelix.mischief.nyc.NycCity.reservedTowerSite();
                tower = new Vec3((site.minX + site.maxX) / 2, 264, (site.minZ + site.maxZ) / 2);
            }
            portal = tower.add(0, 60, 0);
        }
        Vec3 flat = new Vec3(portal.x - fp.x, 0, portal.z - fp.z);
        // The height is clamped between 184 and 20 below the build limit, wherever the portal
        // sits.
        double y = net.minecraft.util.Mth.clamp(portal.y, 184, level.getMaxBuildHeight() - 20);
        Vec3 at;
        if (flat.length() < 110) {
            // The portal is close enough: come out of it.
            at = new Vec3(portal.x, y, portal.z);
        } else {
            Vec3 d = flat.normalize().scale(110);
            // A far portal is replaced by the point 110 blocks from the fighter in the portal's
            // direction, so beasts arrive in range.
            at = new Vec3(fp.x + d.x, y, fp.z + d.z);
        }
        // Only into loaded chunks; otherwise above the fighter.
        return level.isLoaded(net.minecraft.core.BlockPos.containing(at.x, 64, at.z))
                ? at : fp.add(0, 90, 0);
    }

}
