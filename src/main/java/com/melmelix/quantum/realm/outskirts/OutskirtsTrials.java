/*
 * Runs wave-combat trials at Outskirts sites in the Quantum Realm level, driven by the server
 * tick. Each tick, watchEntries records whether players stepped into a trial zone through its
 * door, and barrier keeps party members of sealed runs in and outsiders out. Every tenth tick each
 * live Run is advanced, and each eligible player is checked against DEFS to start one. A Run moves
 * through its waves by stage: a wave spawns after a countdown, the run waits until all tracked
 * mobs are gone, then it opens the next gauntlet segment or counts down to the next wave, and ends
 * in win or fail. RUNS, ARMED and TRACK are static maps shared by all these paths and cleared when
 * the server stops.
 */
package com.melmelix.quantum.realm.outskirts;

import com.melmelix.quantum.realm.QuantumOutskirts;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumRealmBlocks;
import com.melmelix.quest.StoryMode;
import com.melmelix.rider.quest.RiderQuest;
import com.melmelix.rider.quest.RiderTalk;
import com.melmelix.world.wakanda.SafeSpawn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class OutskirtsTrials {

    private OutskirtsTrials() {}

    /**
     * Mob kind keys used in the DEFS waves; make maps each one to an entity type, with CHAMPION
     * sharing the marauder type and spawnWave upgrading it after creation.
     */
    private static final String MARAUDER = "marauder", CHAMPION = "champion", IMP = "imp",
            HOUND = "hound", HARPY = "harpy", BRIMHORN = "brimhorn";

    /**
     * Translation key prefix; message names such as "failed" or "won" are appended to it.
     */
    private static final String L = "message.melmelix.rq.trial.";

    /**
     * ARENA and GAUNTLET are sealed with gates and a barrier; AMBUSH fires on approach and spawns
     * around the player; FINAL starts when a player stands in the arena, with no door or gates.
     */
    enum Kind { ARENA, AMBUSH, GAUNTLET, FINAL }

    /**
     * gates is one gate name for arenas and a name prefix for gauntlets. spawns is a spawn-point
     * key prefix; a gauntlet adds its stage and a dot, so "spawn.run" at stage 1 gives
     * "spawn.run1.0", "spawn.run1.1" and on. step is the quest step the player must be on.
     */
    record Def(String id, String site, Kind kind,
               String gates, String spawns, String step, String[][] waves) {}

    /**
     * Order matters: onServerTick tries these in order and busy() blocks a second run at the same
     * site, so at redgulch the ambush is tried before the gauntlet and only one of them can be
     * live at a time.
     */
    static final Def[] DEFS = {
        new Def("brokenspur", "brokenspur", Kind.ARENA, "pit", "spawn.pit.", "rq.s1",
            new String[][]{
                {MARAUDER, MARAUDER, MARAUDER},
                {MARAUDER, MARAUDER, MARAUDER, HOUND},
                {CHAMPION, MARAUDER, MARAUDER}}),
        new Def("redgulch_ambush", "redgulch", Kind.AMBUSH, null, null, "rq.s2",
            new String[][]{{MARAUDER, MARAUDER, MARAUDER, HOUND, HOUND}}),
        new Def("redgulch", "redgulch", Kind.GAUNTLET, "run.", "spawn.run", "rq.s2",
            new String[][]{
                {MARAUDER, MARAUDER, HOUND, HOUND},
                {HOUND, HOUND, HOUND, IMP, IMP},
                {MARAUDER, MARAUDER, CHAMPION, IMP, IMP, HARPY}}),
        new Def("pyres_rest", "pyres_rest", Kind.ARENA, "ring", "spawn.ring.", "rq.s3",
            new String[][]{
                {IMP, IMP, IMP, HOUND},
                {HOUND, HOUND, HOUND, IMP, IMP},
                {HARPY, HARPY, IMP, IMP, HOUND},
                {BRIMHORN, IMP, IMP}}),
        new Def("hellmaw", "hellmaw", Kind.GAUNTLET, "street.", "spawn.street", "rq.s4",
            new String[][]{
                {IMP, IMP, IMP, HOUND, HOUND},
                {HARPY, HARPY, HOUND, HOUND, MARAUDER, MARAUDER},
                {BRIMHORN, IMP, IMP, IMP, HARPY}}),
        new Def("caldera", "caldera", Kind.FINAL, null, "spawn.caldera.", "rq.lucifer",
            new String[][]{{BRIMHORN, HARPY, HARPY, IMP, IMP},
                           {BRIMHORN, BRIMHORN, HOUND, HOUND, IMP, IMP}}),
    };

    /**
     * Linear lookup by trial id; returns null for an unknown id.
     */
    static Def def(String id) {
        for (Def d : DEFS) if (d.id.equals(id)) return d;
        return null;
    }

    /**
     * Live state of one trial. It is stored in RUNS under the trial id, so each trial has at most
     * one run at a time.
     */
    static final class Run {
        final Def def;
        final UUID owner;
        /**
         * Index into def.waves of the wave being fought; reaching waves.length means the trial is
         * won.
         */
        int stage;
        /**
         * Gauntlet only: the next segment's gate is open, and the run waits for the owner to step
         * deep into that segment before spawning.
         */
        boolean waiting;
        int gap = -1;           // ticks until the next wave spawns
        /**
         * Ticks the owner has spent beyond the site's distance limit, counted in steps of 10;
         * going over 200 fails the run.
         */
        int away;
        /**
         * UUIDs of this run's spawned mobs; alive() prunes the ones that are dead or no longer
         * found.
         */
        final Set<UUID> mobs = new HashSet<>();
        final Set<UUID> party = new HashSet<>();   // players inside when the run started
        /**
         * Spawn counter that runs across all waves, so each wave starts at the spawn point after
         * the last one used.
         */
        int spawnIdx;
        Run(Def def, UUID owner) { this.def = def; this.owner = owner; }
    }

    /**
     * Live runs by trial id; busy() and active() read this map.
     */
    private static final Map<String, Run> RUNS = new HashMap<>();
    /**
     * Per-player set of arena trial ids the player may start; start consumes the entry and an
     * arena failure restores it.
     */
    private static final Map<UUID, Set<String>> ARMED = new HashMap<>();

    public static boolean active(String id) { return RUNS.containsKey(id); }

    /**
     * True when any live run uses this site, including a different trial that shares it, as
     * redgulch's ambush and gauntlet do.
     */
    static boolean busy(String site) {
        for (Run r : RUNS.values()) if (r.def.site.equals(site)) return true;
        return false;
    }

    public static boolean armed(ServerPlayer p, String id) {
        Set<String> s = ARMED.get(p.getUUID());
        return s != null && s.contains(id);
    }
    public static void arm(ServerPlayer p, String id) {
        ARMED.computeIfAbsent(p.getUUID(), k -> new HashSet<>()).add(id);
    }

    /**
     * Horizontal distance from the player to the centre of block pt (x, y, z), ignoring height.
     */
    private static double flat(ServerPlayer p, int[] pt) {
        return Math.hypot(p.getX() - (pt[0] + 0.5), p.getZ() - (pt[2] + 0.5));
    }

    /**
     * Sealed trials close gates and are guarded by barrier; AMBUSH and FINAL are open fights.
     */
    static boolean sealed(Def d) {
        return d.kind == Kind.ARENA || d.kind == Kind.GAUNTLET;
    }

    /**
     * Zone a player must enter to start or join the trial; null for kinds without one, which
     * watchEntries skips.
     */
    static String entry(Def d) {
        return d.kind == Kind.ARENA ? "arena" : d.kind == Kind.GAUNTLET ? "seg.0" : null;
    }

    /**
     * Gate used by atDoor: the arena's single gate, or a gauntlet's first gate, so "run." becomes
     * "run.0".
     */
    static String door(Def d) {
        return d.kind == Kind.GAUNTLET ? d.gates + "0" : d.gates;
    }

    /**
     * The whole trial ground, used for sealed kinds: the arena, or any of a gauntlet's segments
     * from seg.0 to seg.(waves - 1).
     */
    static boolean inAny(OutskirtsPlan plan, Def d, Vec3 v) {
        if (d.kind == Kind.ARENA) return plan.in("arena", v.x, v.y, v.z);
        for (int i = 0; i < d.waves.length; i++)
            if (plan.in("seg." + i, v.x, v.y, v.z)) return true;
        return false;
    }

    /**
     * Where party members and mobs may be right now. A gauntlet allows only the current segment,
     * plus the previous one while waiting, so the party can walk through the opened gate; at stage
     * 2 while waiting, both seg.1 and seg.2 pass. Other kinds have no limit.
     */
    static boolean allowed(Run run, OutskirtsPlan plan, Vec3 v) {
        if (run.def.kind == Kind.ARENA) return plan.in("arena", v.x, v.y, v.z);
        if (run.def.kind == Kind.GAUNTLET)
            return plan.in("seg." + run.stage, v.x, v.y, v.z)
                || (run.waiting && run.stage > 0
                    && plan.in("seg." + (run.stage - 1), v.x, v.y, v.z));
        return true;
    }

    /**
     * Checks the player against the named zone with Zone.deep and a margin argument of 1.5; a zone
     * missing from the plan counts as false.
     */
    private static boolean deep(OutskirtsPlan plan, String zone, ServerPlayer p) {
        OutskirtsPlan.Zone z = plan.zone(zone);
        return z != null && z.deep(p.getX(), p.getY(), p.getZ(), 1.5);
    }

    /**
     * Tests a position against the gate blocks' bounding box, grown by one block below low x and
     * low y, two past high x, one above high y, and 1.5 before and 2.5 past z. For example, gate
     * blocks at x 10 to 12 accept x from 9 to 14. A null position is never at the door.
     */
    static boolean atDoor(OutskirtsPlan plan, String gate, Vec3 v) {
        List<int[]> blocks = plan.gates.get(gate);
        if (blocks == null || v == null) return false;
        int x0 = Integer.MAX_VALUE, y0 = x0, z0 = x0;
        int x1 = Integer.MIN_VALUE, y1 = x1, z1 = x1;
        for (int[] b : blocks) {
            x0 = Math.min(x0, b[0]); y0 = Math.min(y0, b[1]); z0 = Math.min(z0, b[2]);
            x1 = Math.max(x1, b[0]); y1 = Math.max(y1, b[1]); z1 = Math.max(z1, b[2]);
        }
        return v.x >= x0 - 1 && v.x <= x1 + 2
            && v.y >= y0 - 1 && v.y <= y1 + 1
            && v.z >= z0 - 1.5 && v.z <= z1 + 2.5;
    }

    /**
     * Per-player movement memory shared by watchEntries and barrier.
     */
    static final class Track {
        /**
         * prev is last tick's position; ok is the last position where a party member was allowed;
         * out is the last position outside a sealed trial's ground.
         */
        Vec3 prev, ok, out;
        /**
         * Last inside or outside result per trial id; a missing entry means there is no earlier
         * sample.
         */
        final Map<String, Boolean> in = new HashMap<>();
        final Set<String> via = new HashSet<>();   // trial ids entered through the door
        /**
         * Cooldown in ticks for action-bar warnings, shared by the gate_only and barrier messages;
         * watchEntries counts it down once per tick while the player is near the Outskirts.
         */
        int told;
    }

    /**
     * Per-player Track, created on demand and dropped on logout.
     */
    private static final Map<UUID, Track> TRACK = new HashMap<>();

    static Track track(ServerPlayer p) {
        return TRACK.computeIfAbsent(p.getUUID(), k -> new Track());
    }

    static boolean cameThroughGate(ServerPlayer p, String id) {
        Track t = TRACK.get(p.getUUID());
        return t != null && t.via.contains(id);
    }

    /**
     * Runs every tick. Only a move from outside to inside an entry zone is judged: via is set when
     * this or the previous tick's position is at the door, and cleared on any other entry or
     * whenever the player is outside. A first sample changes nothing, and staying inside keeps the
     * current mark.
     */
    private static void watchEntries(ServerLevel sl) {
        for (ServerPlayer p : sl.players()) {
            if (!QuantumOutskirts.near(p.getX(), p.getZ())) continue;
            Track t = track(p);
            Vec3 now = p.position();
            QuantumOutskirts.Site s = QuantumOutskirts.siteAt(p.getX(), p.getZ(), 24);
            // Away from every site only prev and the cooldown advance; t.in keeps its old values.
            if (s == null) { t.prev = now; if (t.told > 0) t.told--; continue; }
            for (Def d : DEFS) {
                String e = entry(d);
                if (e == null || !d.site.equals(s.id())) continue;
                OutskirtsPlan plan = OutskirtsPlans.of(d.site);
                if (plan == null) continue;
                boolean in = plan.in(e, now.x, now.y, now.z);
                // put returns the previous sample, or null on the first one.
                Boolean was = t.in.put(d.id, in);
                if (!in) { t.via.remove(d.id); continue; }
                if (was != null && !was) {
                    // Newly inside: it only counts when this or the last position was at the door.
                    if (atDoor(plan, door(d), now) || atDoor(plan, door(d), t.prev)) t.via.add(d.id);
                    else {
                        t.via.remove(d.id);
                        // Warns only players on this trial's quest step, only while no run is
                        // live, and at most once per 100-tick cooldown.
                        if (!active(d.id) && RiderQuest.current(p, d.step) && t.told <= 0) {
                            p.displayClientMessage(Component.translatable(L + "gate_only")
                                .withStyle(ChatFormatting.GOLD), true);
                            t.told = 100;
                        }
                    }
                }
            }
            // Saved after the loop so the next tick's door check can use it as the previous
            // position.
            t.prev = now;
            if (t.told > 0) t.told--;
        }
    }

    /**
     * Runs every tick while a run is live, for sealed runs only, over players within the site
     * radius plus 48 blocks; spectators, creative and dead players are left alone.
     */
    private static void barrier(MinecraftServer server, ServerLevel sl) {
        for (Run run : RUNS.values()) {
            if (!sealed(run.def)) continue;
            OutskirtsPlan plan = OutskirtsPlans.of(run.def.site);
            QuantumOutskirts.Site s = QuantumOutskirts.site(run.def.site);
            if (plan == null || s == null) continue;
            ServerPlayer owner = server.getPlayerList().getPlayer(run.owner);
            for (ServerPlayer p : sl.players()) {
                if (p.isSpectator() || p.isCreative() || !p.isAlive()) continue;
                if (Math.hypot(p.getX() - s.x(), p.getZ() - s.z()) > s.r() + 48) continue;
                Track t = track(p);
                Vec3 now = p.position();
                // Party members are held to allowed(), while everyone else is kept out of the
                // whole trial ground.
                if (run.party.contains(p.getUUID())) {
                    if (allowed(run, plan, now)) { t.ok = now; continue; }
                    // left the allowed area: put the party member back inside
                    Vec3 back = t.ok != null && allowed(run, plan, t.ok) ? t.ok : home(run, plan, owner);
                    repel(sl, p, t, back, "barrier");
                    // The return point becomes the new last allowed position.
                    t.ok = back;
                } else if (inAny(plan, run.def, now)) {
                    // an outsider got in: push back to the last position outside
                    Vec3 back = t.out != null && !inAny(plan, run.def, t.out)
                        ? t.out : outside(plan);
                    repel(sl, p, t, back, "barrier_out");
                } else {
                    // The latest outside position becomes the return point in case this player
                    // gets in later.
                    t.out = now;
                }
            }
        }
    }

    /**
     * Return point for a party member: the owner's spot if the owner is alive and allowed; else
     * the arena point or the current segment's ".a" point; else the owner's position; else the
     * world origin.
     */
    private static Vec3 home(Run run, OutskirtsPlan plan, ServerPlayer owner) {
        if (owner != null && owner.isAlive() && allowed(run, plan, owner.position())) return owner.position();
        int[] a = run.def.kind == Kind.ARENA ? plan.point("arena") : plan.point("seg." + run.stage + ".a");
        return a == null ? (owner == null ? Vec3.ZERO : owner.position())
            : new Vec3(a[0] + 0.5, a[1], a[2] + 0.5);
    }

    /**
     * Returns the first of these points the plan defines, checked in order, or the world origin if
     * it defines none.
     */
    private static Vec3 outside(OutskirtsPlan plan) {
        for (String n : new String[]{"arena.out", "trigger.run", "trigger.street", "trigger.enter"}) {
            int[] a = plan.point(n);
            if (a != null) return new Vec3(a[0] + 0.5, a[1], a[2] + 0.5);
        }
        return Vec3.ZERO;
    }

    /**
     * Dismounts the player, stops elytra flight and zeroes velocity around the teleport so the
     * player lands still at the target; resetting fall distance keeps the move from causing fall
     * damage.
     */
    private static void repel(ServerLevel sl, ServerPlayer p, Track t, Vec3 to, String msg) {
        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, p.getX(), p.getY() + 1, p.getZ(), 36, 0.4, 0.9, 0.4, 0.04);
        sl.sendParticles(ParticleTypes.FLAME, p.getX(), p.getY() + 1, p.getZ(), 20, 0.4, 0.9, 0.4, 0.03);
        sl.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.HOSTILE, 1.0f, 0.5f);
        if (p.isPassenger()) p.stopRiding();
        p.stopFallFlying();
        p.teleportTo(to.x, to.y, to.z);
        p.setDeltaMovement(Vec3.ZERO);
        // Flags the player so the zeroed velocity is sent to the client.
        p.hurtMarked = true;
        p.resetFallDistance();
        sl.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, to.x, to.y + 1, to.z, 16, 0.3, 0.6, 0.3, 0.02);
        // The warning shares the told cooldown and is shown at most once per 40 ticks here.
        if (t.told <= 0) {
            p.displayClientMessage(Component.translatable(L + msg)
                .withStyle(ChatFormatting.RED), true);
            t.told = 40;
        }
    }

    // Particle curtain along the sealed boundary; purely visual.
    private static void curtain(ServerLevel sl, Run run, OutskirtsPlan plan) {
        // Called from tick every 10 ticks; nothing is drawn without a seal.top point, whose y sets
        // the curtain height.
        int[] top = plan.point("seal.top");
        if (top == null) return;
        double y = top[1] + 0.1;
        // Arena: 18 particles at random angles on a circle just outside the arena radius, with
        // every third one a plain flame.
        if (run.def.kind == Kind.ARENA) {
            OutskirtsPlan.Zone z = plan.zone("arena");
            for (int i = 0; i < 18; i++) {
                double a = sl.random.nextDouble() * Math.PI * 2;
                double r = z.r() + 0.2;
                sl.sendParticles(i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                    z.cx() + Math.cos(a) * r, y, z.cz() + Math.sin(a) * r, 1, 0.05, 0.4, 0.05, 0.01);
            }
        } else {
            // Gauntlet: 16 particles alternating between two lines at the segment's centre x minus
            // and plus half[0], each at a random z along the segment.
            OutskirtsPlan.Zone z = plan.zone("seg." + run.stage);
            int[] half = plan.point("seal.half");
            if (z == null || half == null) return;
            double mx = (z.x0() + z.x1()) / 2.0;
            for (int i = 0; i < 16; i++) {
                double x = mx + ((i & 1) == 0 ? -half[0] : half[0]);
                double zz = z.z0() + sl.random.nextDouble() * (z.z1() - z.z0());
                sl.sendParticles(i % 3 == 0 ? ParticleTypes.FLAME : ParticleTypes.SOUL_FIRE_FLAME,
                    x, y, zz, 1, 0.1, 0.4, 0.05, 0.01);
            }
        }
    }

    // A mob that has left the allowed area (with one block of slack) is moved back to a spawn point.
    private static void keepIn(ServerLevel sl, Run run, OutskirtsPlan plan, Mob m) {
        // The four 1-block offsets give the slack, so a mob standing on the edge is not moved.
        Vec3 v = m.position();
        if (allowed(run, plan, v)
            || allowed(run, plan, v.add(1, 0, 0)) || allowed(run, plan, v.add(-1, 0, 0))
            || allowed(run, plan, v.add(0, 0, 1)) || allowed(run, plan, v.add(0, 0, -1))) return;
        // Uses the same spawn keys as spawnWave, picking a random index from 0 to 3 and falling
        // back to index 0 when that point is missing.
        String prefix = run.def.kind == Kind.GAUNTLET ? run.def.spawns + run.stage + "." : run.def.spawns;
        int[] pt = plan.point(prefix + sl.random.nextInt(4));
        if (pt == null) pt = plan.point(prefix + "0");
        if (pt == null) return;
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, m.getX(), m.getY() + 0.8, m.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
        // Imps and harpies are placed 1.5 blocks above the found spot.
        boolean flies = m instanceof OutskirtsDemons.Imp || m instanceof OutskirtsDemons.Harpy;
        Vec3 safe = SafeSpawn.find(sl, new Vec3(pt[0] + 0.5, pt[1], pt[2] + 0.5), 1.0, sl.random.nextInt(8), flies);
        m.teleportTo(safe.x, safe.y + (flies ? 1.5 : 0), safe.z);
        m.setDeltaMovement(Vec3.ZERO);
        OutskirtsDemons.emerge(sl, m);
    }

    /**
     * Start condition for each kind, checked every 10 ticks for each player near the Outskirts;
     * the player must be on the trial's quest step and the site must be built.
     */
    private static boolean wants(ServerPlayer p, Def d, OutskirtsPlan plan) {
        if (!RiderQuest.current(p, d.step) || !OutskirtsBuild.ready(p.server, d.site)) return false;
        switch (d.kind) {
            case ARENA:
                return armed(p, d.id) && deep(plan, "arena", p) && cameThroughGate(p, d.id);
            case AMBUSH: {
                // fires on the approach ring around the site
                QuantumOutskirts.Site s = QuantumOutskirts.site(d.site);
                double dist = Math.hypot(p.getX() - s.x(), p.getZ() - s.z());
                // For example, with a site radius of 30 the ambush fires between 24 and 70 blocks
                // from the centre; winning marks rq.ambush, so it fires only until then.
                return !RiderQuest.has(p, "rq.ambush") && dist < s.r() + 40 && dist > s.r() - 6;
            }
            case GAUNTLET:
                // RedGulch's run waits for the ambush unless story mode is off.
                if (d.id.equals("redgulch") && !RiderQuest.has(p, "rq.ambush")
                        && !StoryMode.off(p.server)) return false;
                return deep(plan, "seg.0", p) && cameThroughGate(p, d.id);
            case FINAL:
                if (StoryMode.off(p.server)) return false;
                {
                    int[] c = plan.point("arena");
                    int[] r = plan.point("arena.r");
                    // The player must be inside the arena.r radius horizontally and within 4
                    // blocks of the arena point's height.
                    return c != null && flat(p, c) < r[0] && Math.abs(p.getY() - c[1]) < 4;
                }
        }
        return false;
    }

    /**
     * The run is registered before anything else, so busy() blocks the site for the rest of this
     * tick's start checks.
     */
    private static void start(ServerLevel sl, ServerPlayer p, Def d, OutskirtsPlan plan) {
        Run run = new Run(d, p.getUUID());
        RUNS.put(d.id, run);
        // The party is the starter plus every living non-spectator inside the entry zone; their ok
        // position is seeded so barrier has a valid return point.
        run.party.add(p.getUUID());
        String e = entry(d);
        if (e != null)
            for (ServerPlayer q : sl.players())
                if (!q.isSpectator() && q.isAlive() && plan.in(e, q.getX(), q.getY(), q.getZ())) {
                    run.party.add(q.getUUID());
                    track(q).ok = q.position();
                }
        Set<String> a = ARMED.get(p.getUUID());
        if (a != null) a.remove(d.id);           // consumed

        switch (d.kind) {
            case ARENA:
                // An arena's gates value is one gate name; the gauntlet loop below closes every
                // gate with its prefix, so all segments are barred from the start.
                gate(sl, plan, d.gates, true);
                announce(p, "arena");
                break;
            case AMBUSH:
                RiderTalk.ambush(p);
                announce(p, "ambush");
                break;
            case GAUNTLET:
                for (String g : plan.gates.keySet())
                    if (g.startsWith(d.gates)) gate(sl, plan, g, true);
                if (d.id.equals("redgulch")) RiderTalk.runStart(p);
                announce(p, "gauntlet");
                break;
            case FINAL:
                announce(p, "final");
                break;
        }
        // tick() lowers this by 10 per call: an ambush spawns on the first call, other kinds after
        // four calls, about 40 ticks.
        run.gap = d.kind == Kind.AMBUSH ? 10 : 40;
    }

    private static void announce(ServerPlayer p, String kind) {
        // shown on the action bar
        p.displayClientMessage(Component.translatable(L + kind)
            .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
        p.playNotifySound(net.minecraft.sounds.SoundEvents.RAID_HORN.value(),
            net.minecraft.sounds.SoundSource.HOSTILE, 0.8f, 0.7f);
    }

    /**
     * Spawns the current stage's wave, with the index clamped to the last wave.
     */
    private static void spawnWave(ServerLevel sl, ServerPlayer owner, Run run, OutskirtsPlan plan) {
        String[] wave = run.def.waves[Math.min(run.stage, run.def.waves.length - 1)];
        List<Vec3> spots = new ArrayList<>();
        if (run.def.kind == Kind.AMBUSH) {
            // ring of 9-13 blocks around the owner, on the surface
            for (int i = 0; i < wave.length; i++) {
                // Example: 5 mobs get base angles of 0, 72, 144, 216 and 288 degrees, each nudged
                // by up to 0.5 radians, at 9 to 13 blocks out.
                double a = Math.PI * 2 * i / wave.length + sl.random.nextDouble() * 0.5;
                double r = 9 + sl.random.nextDouble() * 4;
                double x = owner.getX() + Math.cos(a) * r;
                double z = owner.getZ() + Math.sin(a) * r;
                // Y is the top motion-blocking, non-leaf surface at that column.
                int y = sl.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    (int) Math.floor(x), (int) Math.floor(z));
                spots.add(new Vec3(x, y, z));
            }
        } else {
            String prefix = run.def.kind == Kind.GAUNTLET ? run.def.spawns + run.stage + "." : run.def.spawns;
            // Collects numbered spawn points from index 0 up to the first missing one.
            for (int i = 0; ; i++) {
                int[] pt = plan.point(prefix + i);
                if (pt == null) break;
                spots.add(new Vec3(pt[0] + 0.5, pt[1], pt[2] + 0.5));
            }
        }
        // With no spawn points at all, the wave spawns at the owner's position.
        if (spots.isEmpty()) spots.add(owner.position());

        for (String kind : wave) {
            // spawnIdx keeps counting across waves: with 3 spots, a 4-mob wave uses spots 0, 1, 2,
            // 0 and the next wave starts at spot 1.
            Vec3 at = spots.get(run.spawnIdx++ % spots.size());
            Mob m = make(sl, kind);
            // Unknown kind names are skipped.
            if (m == null) continue;
            boolean flies = m instanceof OutskirtsDemons.Imp || m instanceof OutskirtsDemons.Harpy;
            // The already incremented spawnIdx is passed as SafeSpawn's index argument, so it
            // differs per mob.
            Vec3 safe = SafeSpawn.find(sl, at, 1.2, run.spawnIdx, flies);
            m.moveTo(safe.x, safe.y + (flies ? 1.5 : 0), safe.z, sl.random.nextFloat() * 360f, 0);
            m.finalizeSpawn(sl, sl.getCurrentDifficultyAt(BlockPos.containing(at)), MobSpawnType.EVENT, null);
            if (kind.equals(CHAMPION) && m instanceof OutskirtsDemons.Marauder mar) {
                mar.makeChampion();
                mar.setCustomName(Component.translatable("entity.melmelix.ash_marauder.champion"));
            }
            // The tag lets onJoin recognise trial mobs loaded from disk.
            m.addTag("melmelix_outskirts_trial");
            m.setPersistenceRequired();         // no despawn — the trial owns these
            m.setTarget(owner);

            sl.addFreshEntity(m);

            OutskirtsDemons.emerge(sl, m);
            // Recorded after addFreshEntity, so onJoin sees the mob before it is in mobs; it
            // passes there only because it was not loaded from disk.
            run.mobs.add(m.getUUID());
        }
        sl.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.WITHER_SKELETON_AMBIENT,
            SoundSource.HOSTILE, 1.0f, 0.5f);
    }

    /**
     * CHAMPION creates an ordinary marauder that spawnWave then upgrades; unknown kinds give null.
     */
    private static Mob make(ServerLevel sl, String kind) {
        net.minecraft.world.entity.EntityType<? extends Mob> type = switch (kind) {
            case MARAUDER, CHAMPION -> OutskirtsRegistry.MARAUDER.get();
            case IMP -> OutskirtsRegistry.IMP.get();
            case HOUND -> OutskirtsRegistry.HOUND.get();
            case HARPY -> OutskirtsRegistry.HARPY.get();
            case BRIMHORN -> OutskirtsRegistry.BRIMHORN.get();
            default -> null;
        };
        return type == null ? null : type.create(sl);
    }

    /**
     * Closes (shut) or opens a named gate. Each entry is x, y, z plus a fourth value that
     * QuantumRealmBlocks.state turns into the closed block state, with air used when it returns
     * null. Unknown gate names do nothing.
     */
    static void gate(ServerLevel sl, OutskirtsPlan plan, String name, boolean shut) {
        List<int[]> blocks = plan.gates.get(name);
        if (blocks == null) return;
        // The middle block of the list is where the sounds and smoke play.
        int[] mid = blocks.get(blocks.size() / 2);
        // Place the whole span before resolving shapes, so the bars connect.
        for (int[] b : blocks) {
            BlockPos pos = new BlockPos(b[0], b[1], b[2]);
            net.minecraft.world.level.block.state.BlockState want =
                shut ? QuantumRealmBlocks.state(b[3]) : Blocks.AIR.defaultBlockState();
            if (want == null) want = Blocks.AIR.defaultBlockState();
            // Only blocks that differ are set, with flag 3 for neighbour updates and client sync.
            if (!sl.getBlockState(pos).equals(want)) sl.setBlock(pos, want, 3);
        }
        // The second pass recomputes each block's shape against its neighbours, which are now
        // placed; flag 18 sends the result to clients without another round of neighbour shape
        // updates.
        for (int[] b : blocks) {
            BlockPos pos = new BlockPos(b[0], b[1], b[2]);
            net.minecraft.world.level.block.state.BlockState st = sl.getBlockState(pos);
            net.minecraft.world.level.block.state.BlockState joined =
                Block.updateFromNeighbourShapes(st, sl, pos);
            if (joined != st) sl.setBlock(pos, joined, 18);
        }
        sl.playSound(null, mid[0] + 0.5, mid[1], mid[2] + 0.5,
            shut ? SoundEvents.IRON_DOOR_CLOSE : SoundEvents.IRON_DOOR_OPEN,
            SoundSource.BLOCKS, 1.4f, 0.5f);
        sl.playSound(null, mid[0] + 0.5, mid[1], mid[2] + 0.5,
            SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.2f, 0.6f);
        sl.sendParticles(ParticleTypes.LARGE_SMOKE, mid[0] + 0.5, mid[1] + 1, mid[2] + 0.5,
            8, 1.2, 0.8, 0.2, 0.01);
    }

    // Removes any iron bars standing in the plan's gates.
    static void openAll(ServerLevel sl, OutskirtsPlan plan) {
        // Unlike gate(false), this removes only iron bars; gate blocks of any other state are left
        // standing.
        for (String g : plan.gates.keySet())
            for (int[] b : plan.gates.get(g)) {
                BlockPos pos = new BlockPos(b[0], b[1], b[2]);
                if (!sl.getBlockState(pos).isAir() && sl.getBlockState(pos).is(Blocks.IRON_BARS))
                    sl.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
    }

    /**
     * Prunes mobs that are dead or not found in the level, such as unloaded or discarded ones, and
     * returns how many remain.
     */
    private static int alive(ServerLevel sl, Run run) {
        run.mobs.removeIf(id -> {
            Entity e = sl.getEntity(id);
            return e == null || !e.isAlive();
        });
        return run.mobs.size();
    }

    /**
     * Advances one run. It is called every 10 ticks, so the 10s subtracted from gap and added to
     * away are ticks.
     */
    private static void tick(MinecraftServer server, ServerLevel sl, Run run) {
        OutskirtsPlan plan = OutskirtsPlans.of(run.def.site);
        ServerPlayer owner = server.getPlayerList().getPlayer(run.owner);
        // An owner who is offline, dead or in another level fails the run at once.
        if (owner == null || !owner.isAlive() || owner.level() != sl) { fail(sl, run, owner); return; }

        // Staying too far from the site for too long fails the run.
        int[] c; double limit;
        if (run.def.kind == Kind.ARENA || run.def.kind == Kind.FINAL) {
            // Limit example: an arena.r of 20 allows 30 blocks from the arena point.
            c = plan.point("arena"); limit = plan.point("arena.r")[0] + 10;
        } else {
            QuantumOutskirts.Site s = QuantumOutskirts.site(run.def.site);
            c = new int[]{s.x(), s.deck(), s.z()};
            limit = run.def.kind == Kind.AMBUSH ? s.r() + 90 : s.r() + 70;
        }
        if (flat(owner, c) > limit) {
            // Away grows by 10 per call while the owner is out of range: the 21st call in a row
            // reaches 210 and fails the run, after about 210 ticks. The warning shows at 10, 50,
            // 90, 130 and 170.
            if ((run.away += 10) > 200) { fail(sl, run, owner); return; }
            if (run.away % 40 == 10)
                owner.displayClientMessage(Component.translatable(L + "leaving")
                    .withStyle(ChatFormatting.YELLOW), true);
        } else run.away = 0;

        if (sealed(run.def)) curtain(sl, run, plan);
        for (UUID id : run.mobs) {
            Entity e = sl.getEntity(id);
            if (!(e instanceof Mob m) || !m.isAlive()) continue;
            // Mobs without a live target are pointed back at the owner.
            if (m.getTarget() == null || !m.getTarget().isAlive()) m.setTarget(owner);
            // Sealed runs pull mobs back into the allowed area. In other runs, and while a
            // gauntlet waits, only mobs more than 60 blocks away (3600 squared) are fetched to
            // within 4 blocks of the owner on each axis.
            if (sealed(run.def) && !run.waiting) keepIn(sl, run, plan, m);
            else if (m.distanceToSqr(owner) > 3600) {
                // strayed more than 60 blocks: bring it back near the owner
                m.teleportTo(owner.getX() + (sl.random.nextDouble() - 0.5) * 8, owner.getY() + 1,
                    owner.getZ() + (sl.random.nextDouble() - 0.5) * 8);
            }
        }

        // A pending spawn blocks everything below until it fires; the spawning call also returns,
        // so the new wave is first counted on the next call.
        if (run.gap > 0) {
            run.gap -= 10;
            if (run.gap <= 0) spawnWave(sl, owner, run, plan);
            return;
        }
        if (run.waiting) {
            // Once the owner is deep in the new segment, the gate opened for this stage is shut
            // behind the party, and the wave follows two calls later.
            if (deep(plan, "seg." + run.stage, owner)) {
                run.waiting = false;
                gate(sl, plan, run.def.gates + run.stage, true);
                run.gap = 20;
            }
            return;
        }
        // The stage advances only once every tracked mob is gone.
        if (alive(sl, run) > 0) return;

        run.stage++;
        if (run.stage < run.def.waves.length) {
            if (run.def.kind == Kind.GAUNTLET) {
                // A gauntlet opens the gate numbered by the new stage and waits; other kinds queue
                // the next wave after six calls and show, for example, wave 2 of 3.
                gate(sl, plan, run.def.gates + run.stage, false);
                run.waiting = true;
                owner.displayClientMessage(Component.translatable(L + "onward")
                    .withStyle(ChatFormatting.GOLD), true);
            } else {
                run.gap = 60;
                owner.displayClientMessage(Component.translatable(L + "wave",
                    run.stage + 1, run.def.waves.length).withStyle(ChatFormatting.GOLD), true);
            }
            return;
        }
        win(sl, run, owner, plan);
    }

    /**
     * The run is removed first so it no longer blocks the site; then every gate with the trial's
     * prefix is opened.
     */
    private static void win(ServerLevel sl, Run run, ServerPlayer owner, OutskirtsPlan plan) {
        RUNS.remove(run.def.id);
        if (run.def.gates != null)
            for (String g : plan.gates.keySet())
                if (g.startsWith(run.def.gates)) gate(sl, plan, g, false);
        sl.playSound(null, owner.getX(), owner.getY(), owner.getZ(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
            SoundSource.PLAYERS, 0.8f, 1.0f);
        owner.displayClientMessage(Component.translatable(L + "won")
            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
        List<ServerPlayer> in = new ArrayList<>();
        // Rewards go to the owner, plus party members still inside the trial ground for sealed
        // trials, or otherwise any player within 48 blocks (2304 squared) of the owner.
        for (ServerPlayer q : sl.players()) {
            boolean members = sealed(run.def)
                ? (run.party.contains(q.getUUID()) && inAny(plan, run.def, q.position()))
                : q.distanceToSqr(owner) < 2304;
            if (q == owner || members) in.add(q);
        }
        for (ServerPlayer q : in) {
            // The ambush grants rq.ambush, which unlocks the redgulch gauntlet in wants; other
            // trials mark their step only for players currently on it.
            if (run.def.kind == Kind.AMBUSH) RiderQuest.mark(q, "rq.ambush");
            else if (RiderQuest.current(q, run.def.step)) {
                RiderQuest.mark(q, run.def.step);
                if (run.def.kind == Kind.FINAL)
                    OutskirtsBuild.erupt(sl, q, plan);
                else RiderTalk.trialWon(q, run.def.site);
            }
        }
    }

    /**
     * Ends a run, discarding its mobs that are still found in the level and reopening its gates; a
     * null or disconnected owner skips the message and the re-arm.
     */
    private static void fail(ServerLevel sl, Run run, ServerPlayer owner) {
        RUNS.remove(run.def.id);
        for (UUID id : run.mobs) {
            Entity e = sl.getEntity(id);
            if (e != null) {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, e.getX(), e.getY() + 0.8, e.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
                e.discard();
            }
        }
        // reopen the trial's gates
        OutskirtsPlan plan = OutskirtsPlans.of(run.def.site);
        if (plan != null && run.def.gates != null)
            for (String g : plan.gates.keySet())
                if (g.startsWith(run.def.gates)) gate(sl, plan, g, false);
        if (owner == null || owner.hasDisconnected()) return;
        owner.displayClientMessage(Component.translatable(L + "failed")
            .withStyle(ChatFormatting.DARK_RED), false);
        // An arena failure re-arms the owner, since start consumed the armed entry; other kinds
        // need no arming.
        if (run.def.kind == Kind.ARENA) arm(owner, run.def.id);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Entry tracking and the barrier run every tick; run updates and start checks run only
        // every 10th tick.
        MinecraftServer server = event.getServer();
        ServerLevel sl = QuantumRealm.level(server);
        if (sl == null) return;

        if (!sl.players().isEmpty()) {
            watchEntries(sl);
            // the barrier only matters while a run is live
            if (!RUNS.isEmpty()) barrier(server, sl);
        }
        if (server.getTickCount() % 10 != 0) return;
        // Iterates a copy because tick may remove the run through win or fail.
        for (Run run : new ArrayList<>(RUNS.values())) tick(server, sl, run);

        for (ServerPlayer p : sl.players()) {
            if (p.isSpectator() || !p.isAlive() || !QuantumOutskirts.near(p.getX(), p.getZ())) continue;
            for (Def d : DEFS) {
                // busy is re-read for each def, so a run started earlier in this loop blocks the
                // rest at its site.
                if (busy(d.site)) continue;
                OutskirtsPlan plan = OutskirtsPlans.of(d.site);
                if (plan != null && wants(p, d, plan)) start(sl, p, d, plan);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // A dying player fails every run they own; the copy lets fail remove runs during the loop.
        if (!(event.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel sl)) return;
        for (Run run : new ArrayList<>(RUNS.values()))
            if (run.owner.equals(p.getUUID())) fail(sl, run, p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TRACK.remove(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer p && p.server != null) {
            ServerLevel sl = QuantumRealm.level(p.server);
            // Passing a null owner to fail skips the message and the arena re-arm for the player
            // who is leaving.
            for (Run run : new ArrayList<>(RUNS.values()))
                if (run.owner.equals(p.getUUID()) && sl != null) fail(sl, run, null);
        }
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        if (event.getLevel().isClientSide() || !e.getTags().contains("melmelix_outskirts_trial")) return;
        // Mobs that belong to a live run always pass.
        for (Run run : RUNS.values()) if (run.mobs.contains(e.getUUID())) return;
        // Other tagged mobs loaded from disk are dropped, since persistence keeps them saved after
        // their run has ended; fresh spawns pass even before spawnWave records them.
        if (event.loadedFromDisk()) event.setCanceled(true);    // no ghosts across a restart
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // per-server state does not outlive the server
        RUNS.clear();
        ARMED.clear();
        TRACK.clear();
    }
}
