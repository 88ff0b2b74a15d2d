package com.melmelix.kolkata.maze;

import com.melmelix.gamma.beast.GammaBeastEntity;
import com.melmelix.gamma.client.BruteAction;
import com.melmelix.kolkata.Flashlight;
import com.melmelix.kolkata.HuntGoggles;
import com.melmelix.kolkata.KolkataRegistry;
import com.melmelix.kolkata.hunt.GasChambers;
import com.melmelix.kolkata.hunt.HideSpots;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The brute: intro → patrol → look → investigate → check hides → stalk → chase → lunge, plus the
 * menace level that drives retreat, the ceiling climb, the drop, and the bait hunt in the hub.
 *
 * <p>Floor movement follows a fixed graph of maze cells and hub nodes built once from
 * {@link MazePlan}; climbing, hanging and dropping are scripted.</p>
 */
final class MazeAI {

    enum State { INTRO, PATROL, LOOK, INVESTIGATE, CHECK_SPOT, STALK, CHASE, LUNGE, KILL,
                 STUNNED, ENRAGED, RETREAT, CLIMB, AWAY, DROP, SWEEP,
                 BAIT_ENTER, BAIT_HUNT, CHARGE_WIND, CHARGE, CHARGE_RECOVER, BLAST }

    // ---- pacing ----
    static final double PATROL_SPEED  = 0.14; // wander, check a hide
    static final double TRANSIT_SPEED = 0.20; // far from the focus — cover ground
    static final double SEARCH_SPEED  = 0.18;
    static final double SEARCH_MAX    = 0.24;
    static final double CHASE_SPEED   = 0.245;
    static final double LUNGE_SPEED   = 0.50;
    static final double DASH_SPEED    = 0.56;   // sprinting lunge from farther out
    static final double RETREAT_SPEED = 0.20;
    static final double CHARGE_SPEED  = 0.66;   // top speed of the bait charge

    // ---- senses ----
    static final double SIGHT_LIT  = 26.0;  // sight range on a lit player
    static final double SIGHT_DARK = 15.0;  // ...and on one in the dark
    static final double GLINT      = 5.0;   // extra range on a player wearing goggles
    static final double CROUCH     = 0.6;   // range multiplier on a crouching player
    static final double CHARGE_MIN  = 5.5;  // charges only from at least this far
    static final double CHARGE_REACH = 30.0;
    static final double BAIT_VIEW   = 34.0;
    static final double FEEL       = 2.6;   // this close it notices you whichever way it faces
    static final double HEAR_PATH  = 30.0;  // hearing range along the maze graph
    static final double HEAR_WALL  = 8.0;   // hearing range in a straight line
    static final double CONE_COS   = Math.cos(Math.toRadians(65.0)); // ±65°
    static final double LUNGE_FROM = 4.5;
    /** Where the arms actually reach during a lunge. */
    static final double GRAB_REACH = 1.75;
    static final int    LUNGE_WIND = 7, LUNGE_MAX = 12;
    static final double DASH_FROM  = 6.0;
    static final int    DASH_WIND  = 10, DASH_MAX = 14;

    // ---- timers (ticks) ----
    static final int LOSE   = 110; // ~5.5 s without sight before giving up
    static final int STUN_SHOCK = 70;
    static final int STUN_STEAM = 80;
    static final int ENRAGE = 26;
    static final int AWAY_MIN = 240, AWAY_MAX = 600;
    static final float MENACE_BACK = 0.45f; // menace must fall to this before it drops back in
    static final int     SWEEP_AFTER = 1000, SWEEP_COOL = 500;
    static final int     RELEASH = 3;   // patrol re-leashes when the focus is this far from the leash point
    static final int     FAR = 6;       // ...walks fast when the focus is this far away
    static final int     PEEK_EACH = 7; // ticks of head-turn per branch at a junction peek
    static final int     CHARGE_WIND_T = 28, CHARGE_LOCK = 18, CHARGE_TICKS = 60, CHARGE_COOL = 50;
    static final int TANK_STUN = 80, WALL_STUN = 40, MISS_RECOVER = 22;

    final ServerLevel level;
    final GammaBeastEntity beast;
    final RandomSource rnd;

    State state = State.INTRO;
    int stateTicks;

    float menace = 0.35f;
    UUID focus;                         // who the brain is currently about
    int focusT;                         // ticks spent on the current focus
    UUID target;                        // who's being hunted right now
    Vec3 lastSeen;
    int lostT;

    final Map<UUID, Float> sight = new HashMap<>();
    UUID staring;
    // hides it has reason to believe are occupied, with the game time it learned of them
    final Map<BlockPos, Long> seenSpots = new HashMap<>();
    BlockPos checking;
    boolean gasped;

    Vec3 noiseAt;                       // where it thinks the noise came from
    float noiseLoud;                    // investigation is scaled by how loud
    int searchLeft;                     // hides left to check before it gives up the area

    int[] path;
    int pathIndex;
    Vec3 finalGoal;
    double speed;

    int repathAt;
    int breach = -1;                    // index into MazePlan.BREACHES
    double climbY;
    Vec3 lungeDir;
    ServerPlayer victim;
    boolean bait;
    int stunFor = STUN_SHOCK;
    long lastHeardCue;
    int stuckT;
    Vec3 stuckFrom;
    int contactT;
    int sweepCool, sweepGoal = -1;
    int leashFrom = -1;
    int peekT, lastPeek = -1;           // corner-peek: ticks left and the junction it was last done at
    int[] peekDirs;
    boolean predicted;                  // lost mid-chase: one cut to where the prey was going
    Vec3 lastVel = Vec3.ZERO, prevTarget;

    // lunge tells: ticks telegraphed before the run, how long it runs, and how fast.
    int lungeWind = LUNGE_WIND, lungeMax = LUNGE_MAX;
    double lungeSpeed = LUNGE_SPEED;

    int lair;
    Vec3 focusAt;
    boolean entered;
    int chargeCool;
    int recoverFor;
    double chargeRun;

    MazeAI(ServerLevel level, GammaBeastEntity beast) {
        this.level = level;
        this.beast = beast;
        this.rnd = level.getRandom();
    }

    // the hub nodes (maze-local x, z)
    static final double[][] HUB = {
        {190.5, 29.5},
        {200.5, 29.5},{201.5, 21.0},{208.5, 21.0},
        {201.5, 39.0},{208.5, 39.0},
        {208.5, 29.5},
        {215.0, 21.0},{215.0, 39.0},              // these two link to the maze's west column
    };
    /**
     * Maze cells take ids 0..675 (26 × 26, from node(i, j) = i * 26 + j), so hub node k gets id
     * 676 + k. With the nine HUB entries, NODES is 685.
     */
    static final int H0 = 676;                     // hub node base (global id = H0 + hubIndex)
    static final int H_DOOR = H0, H_LANE = H0 + 1, H_GALLERY = H0 + 6;
    static final int L_N = H0 + 7, L_S = H0 + 8;
    static final int NODES = H0 + HUB.length;

    /** The pathing graph: maze cells (676), then the hub nodes. */
    private static final int[][] ADJ = new int[NODES][];

    static {
        List<List<Integer>> a = new ArrayList<>();
        for (int n = 0; n < NODES; n++) a.add(new ArrayList<>());
        int[] dI = {0, 1, 0, -1};
        int[] dJ = {-1, 0, 1, 0};
        // Fills edges for the 26×26 maze grid: direction d moves i by dI[d] and j by dJ[d], and
        // MazePlan.open decides whether that wall is open. The code does no bounds check of its
        // own, so open must never report an opening off the grid edge.
        for (int i = 0; i < 26; i++)
            for (int j = 0; j < 26; j++)
                for (int d = 0; d < 4; d++)
                    if (MazePlan.open(i, j, d)) a.get(node(i, j)).add(node(i + dI[d], j + dJ[d]));
        // The hub edges use hub indices and are added in both directions below. Hub nodes 7 and 8
        // are then linked to the west-column cells at LINK_J, which is the only join between the
        // hub and the maze.
        int[][] hubEdges = {{0, 1}, {1, 2}, {1, 4}, {2, 3}, {4, 5}, {3, 6}, {5, 6}, {3, 7}, {5, 8}};
        for (int[] e : hubEdges) {
            a.get(H0 + e[0]).add(H0 + e[1]);
            a.get(H0 + e[1]).add(H0 + e[0]);
        }
        int cn = node(0, MazePlan.LINK_J[0]), cs = node(0, MazePlan.LINK_J[1]);
        a.get(L_N).add(cn); a.get(cn).add(L_N);
        a.get(L_S).add(cs); a.get(cs).add(L_S);
        // ADJ is frozen into plain arrays once. Every path query reads it and nothing writes to it
        // afterwards.
        for (int n = 0; n < NODES; n++) ADJ[n] = a.get(n).stream().mapToInt(Integer::intValue).toArray();
    }

    static int node(int i, int j) { return i * 26 + j; }
    static double[] pt(int n) {
        if (n >= H0) return HUB[n - H0];
        // maze nodes sit at their cell centres
        return new double[]{MazePlan.cx(n / 26), MazePlan.cz(n % 26)};
    }
    /**
     * World x is maze-local x plus 6144, and floor nodes sit at y 9. For example, hub door (190.5,
     * 29.5) maps to (6334.5, 9, 29.5).
     */
    static Vec3 world(int n) { double[] p = pt(n); return new Vec3(6144 + p[0], 9, p[1]); }
    /** Which graph node holds this point — maze cell, nearest hub node inside the hub rect, or -1. */
    static int nodeAt(Vec3 w) {
        // The maze begins at local x 216. West of it, only the hub rectangle (x 176–216, z 14–44)
        // resolves, to its nearest hub node. Anything else is off the graph and returns -1.
        double px = w.x - 6144, pz = w.z;
        if (px >= 216.0) {
            int i = MazePlan.ci(px), j = MazePlan.cj(pz);
            return i >= 0 && j >= 0 ? node(i, j) : -1;
        }
        if (px >= 176.0 && px < 216.0 && pz >= 14.0 && pz <= 44.0) {
            int best = -1; double bd = 1e9;
            for (int k = 0; k < HUB.length; k++) {
                double d = Mth.square(HUB[k][0] - px) + Mth.square(HUB[k][1] - pz);
                if (d < bd) { bd = d; best = H0 + k; }
            }
            return best;
        }
        return -1;
    }

    /** Hop-count field from a node over the whole graph (-1 = unreachable). */
    static int[] field(int from) {
        // Breadth-first over ADJ. Every edge costs one hop, so the first time a node is reached is
        // its shortest hop count.
        int[] d = new int[NODES];
        Arrays.fill(d, -1);
        if (from < 0) return d;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        d[from] = 0; q.add(from);
        while (!q.isEmpty()) {
            int n = q.poll();
            for (int m : ADJ[n]) if (d[m] < 0) { d[m] = d[n] + 1; q.add(m); }
        }
        return d;
    }

    /**
     * Converts to cell units so that the A* estimate and the hop cost share one scale: one cell is
     * 6 blocks, the same as one hop.
     */
    private static double cellX(int n) { return (pt(n)[0] - 216.0) / 6.0; }
    private static double cellZ(int n) { return (pt(n)[1] + 79.0) / 6.0; }
    // A* on hops with a straight-line estimate in cell units
    static int[] route(int a, int b) {
        if (a < 0 || b < 0) return null;
        // An empty route means it is already there. null means no route, and callers tell the two
        // apart.
        if (a == b) return new int[0];
        int[] prev = new int[NODES]; double[] g = new double[NODES];
        // In prev, -2 marks a node never reached and -1 marks the start, which is what ends the
        // walk-back in the loop below.
        Arrays.fill(prev, -2); Arrays.fill(g, Double.MAX_VALUE);
        double bx = cellX(b), bz = cellZ(b);
        var open = new PriorityQueue<double[]>((u, v) -> Double.compare(u[0], v[0]));
        prev[a] = -1; g[a] = 0;
        open.add(new double[] { Math.hypot(cellX(a) - bx, cellZ(a) - bz), a });
        boolean[] done = new boolean[NODES];
        while (!open.isEmpty()) {
            int n = (int) open.poll()[1];
            // A node can be queued more than once with falling cost. Only its first, cheapest pop
            // is expanded, and later stale entries are skipped.
            if (done[n]) continue; done[n] = true;
            if (n == b) break;
            for (int m : ADJ[n]) {
                double ng = g[n] + 1;
                if (ng < g[m]) {
                    g[m] = ng; prev[m] = n;
                    open.add(new double[] { ng + Math.hypot(cellX(m) - bx, cellZ(m) - bz), m });
                }
            }
        }
        // b was never reached. The start a is not included in the returned path, only the steps
        // after it.
        if (prev[b] == -2) return null;
        var out = new ArrayList<Integer>();
        for (int n = b; n != a; n = prev[n]) out.add(n);
        int[] r = new int[out.size()];
        for (int k = 0; k < r.length; k++) r[k] = out.get(r.length - 1 - k);
        return r;
    }

    Vec3 pos() { return beast.position(); }

    int here() { return nodeAt(pos()); }

    // ===== infra =====

    void act(BruteAction a) { if (beast.action() != a) beast.playAction(a, 1f); }

    void sound(Vec3 at, SoundEvent e, float vol, float pitch) {
        level.playSound(null, at.x, at.y, at.z, e, SoundSource.HOSTILE, vol, pitch);
    }

    /**
     * Every state change resets stateTicks and the arrival mark. The states count their timers
     * from 1 onward after this.
     */
    void go(State s) { state = s; stateTicks = 0; arrived = -1; }
    int arrived = -1;

    /** Plans a path to a graph node; false if it can't be reached. */
    boolean walkTo(int targetNode, Vec3 then, double spd) {
        int[] r = route(here(), targetNode);
        // A failed plan clears the path, so the caller's state sees path == null and falls back.
        if (r == null) { path = null; return false; }  // unreachable — refuse, never teleport
        path = r; pathIndex = 0; finalGoal = then; speed = spd;
        // The plan is held for 40 ticks. Chase shortens this itself after calling.
        repathAt = stateTicks + 40;
        return true;
    }

    /** Follow the current path. Returns true once the goal is reached. */
    boolean step() {
        Vec3 p = pos();
        // a corner-peek holds the body: stand still and turn the head toward each branch
        if (peekT > 0) {
            peekT--;
            // A deliberate stop resets the stuck timer, so a peek never triggers the nudge.
            stuckT = 0; stuckFrom = p;     // standing still on purpose is not being stuck
            beast.cineMove(null, 0);
            if (peekDirs != null && peekDirs.length > 0)
                beast.face(world(peekDirs[(peekT / PEEK_EACH) % peekDirs.length]).add(0, 2, 0));
            if (peekT == 0) act(BruteAction.NONE);
            return false;
        }
        // stuck: no real displacement for 3 s → nudge one step toward the next waypoint
        if (stuckFrom == null || p.distanceToSqr(stuckFrom) > 1) { stuckFrom = p; stuckT = 0; }
        else if (++stuckT > 60 && path != null) {
            stuckT = 0;
            Vec3 w = pathIndex < path.length ? world(path[pathIndex]) : finalGoal;
            if (w != null) { Vec3 d = new Vec3(w.x - p.x, 0, w.z - p.z);
                if (d.lengthSqr() > 1e-4) { d = d.normalize().scale(0.8);
                    beast.place(p.x + d.x, p.y, p.z + d.z, beast.getYRot()); } }
        }
        if (path == null) {
            beast.cineMove(null, 0);
            return true;
        }
        while (pathIndex < path.length) {
            Vec3 w = world(path[pathIndex]);
            double dx = w.x - p.x, dz = w.z - p.z;
            // A waypoint counts as reached within 0.8 blocks horizontally. Height is ignored.
            if (dx * dx + dz * dz >= 0.8 * 0.8) { beast.cineMove(new Vec3(w.x, p.y, w.z), speed); return false; }
            int at = path[pathIndex]; pathIndex++;
            // A peek can start at each waypoint it passes. It pauses the walk without consuming
            // the rest of the path.
            if (startPeek(at, pathIndex < path.length ? path[pathIndex] : -1)) return false;
        }
        if (finalGoal != null) {
            double dx = finalGoal.x - p.x, dz = finalGoal.z - p.z;
            // only CHASE keeps its full speed on the last stretch to the goal
            if (dx * dx + dz * dz > 0.35 * 0.35)
                { beast.cineMove(new Vec3(finalGoal.x, p.y, finalGoal.z), state == State.CHASE ? speed : Math.min(speed, PATROL_SPEED)); return false; }
        }
        // stop explicitly on arrival
        beast.cineMove(null, 0);
        return true;
    }
    /** Release the path and the body. */
    void stop() { path = null; peekT = 0; beast.cineMove(null, 0); }

    /** At a junction of a maze cell, half the time, stop and look down the branches it isn't taking.
     *  Only while patrolling, investigating or sweeping. */
    private boolean startPeek(int at, int next) {
        // Only maze cells with three or more exits qualify. The same junction is never peeked
        // twice in a row.
        if (at < 0 || at >= H0 || at == lastPeek || ADJ[at].length < 3) return false;
        if (state != State.PATROL && state != State.INVESTIGATE && state != State.SWEEP) return false;
        if (rnd.nextFloat() >= 0.5f) return false;
        // The node it came from is two back, because pathIndex was already advanced past the
        // current node.
        int came = pathIndex >= 2 ? path[pathIndex - 2] : -1;
        var dirs = new ArrayList<Integer>();
        for (int m : ADJ[at]) if (m != next && m != came) dirs.add(m);
        if (dirs.isEmpty()) return false;
        lastPeek = at; peekDirs = dirs.stream().mapToInt(Integer::intValue).toArray();
        peekT = PEEK_EACH * peekDirs.length;
        beast.cineMove(null, 0);
        act(BruteAction.LOOK_AROUND);
        return true;
    }

    // ===== eyes =====

    /** A flashlight lit in either hand, or block light of 8+ at the eyes. */
    static boolean lit(ServerPlayer p) {
        if (Flashlight.lit(p.getMainHandItem()) || Flashlight.lit(p.getOffhandItem())) return true;
        // Block light only, not sky light, is sampled at the eye block.
        return p.level().getBrightness(LightLayer.BLOCK, BlockPos.containing(p.getEyePosition())) >= 8;
    }

    /** Can the brute see this player right now? */
    boolean sees(ServerPlayer p, List<ServerPlayer> eligible) {
        if (!eligible.contains(p)) return false;
        // A hidden player can be seen only while peeking, and then only by the hide's own test.
        // Range and cone are ignored in that case.
        if (HideSpots.isHidden(p)) return HideSpots.isPeeking(p) && HideSpots.peekSeenBy(p, beast);
        Vec3 eye = beast.getEyePosition();
        Vec3 pe = p.getEyePosition();
        double d = eye.distanceTo(pe);
        double range = lit(p) ? SIGHT_LIT : SIGHT_DARK;
        if (HuntGoggles.on(p)) range += GLINT;
        if (p.isCrouching()) range *= CROUCH;
        // Inside FEEL the player is noticed even beyond the sight range, and the view cone is
        // skipped.
        if (d > range && d > FEEL) return false;
        if (d > FEEL) {
            Vec3 look = Vec3.directionFromRotation(0, beast.getYHeadRot());
            Vec3 to = new Vec3(pe.x - eye.x, 0, pe.z - eye.z);
            // The cone is tested in the horizontal plane only, against the head yaw, so pitch has
            // no effect. Directly overhead (to ≈ 0) passes.
            if (to.lengthSqr() > 1e-4 && look.dot(to.normalize()) < CONE_COS) return false;
        }
        // One clear ray to either the eyes or the chest is enough.
        return clear(eye, pe) || clear(eye, p.position().add(0, 0.9, 0));
    }

    boolean clear(Vec3 a, Vec3 b) {
        return level.clip(new ClipContext(a, b,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, beast)).getType() == HitResult.Type.MISS;
    }

    ServerPlayer find(List<ServerPlayer> list, UUID id) {
        if (id == null) return null;
        for (ServerPlayer p : list) if (p.getUUID().equals(id)) return p;
        return null;
    }

    // ===== the brain =====

    /** One tick of the brain. */
    void tick(List<ServerPlayer> here, List<ServerPlayer> eligible) {
        // stateTicks advances before the removed check, so timers keep running even after the
        // entity is gone.
        stateTicks++;
        if (beast.isRemoved()) return;
        // dirT is a separate counter, so the director's 20-tick cadence keeps going across state
        // changes.
        if (++dirT % 20 == 0) director(here, eligible);
        boolean senses = switch (state) {
            case INTRO, LUNGE, KILL, STUNNED, RETREAT, CLIMB, AWAY, DROP,
                 BAIT_ENTER, BAIT_HUNT, CHARGE_WIND, CHARGE, CHARGE_RECOVER, BLAST -> false;
            default -> true;
        };
        // The senses run on even ticks only, which halves the cost. Sight gain per sample is
        // scaled to match.
        if (senses && (stateTicks & 1) == 0) look(here, eligible);
        // contactT counts ticks with no stalk, chase or lunge, and drives the sweep trigger.
        if (state != State.STALK && state != State.CHASE && state != State.LUNGE) contactT++;
        else contactT = 0;
        // once baited, the ordinary hunting states hand over to the hub hunt
        if (bait && (state == State.PATROL || state == State.LOOK || state == State.INVESTIGATE
                || state == State.CHECK_SPOT || state == State.SWEEP || state == State.STALK
                || state == State.CHASE || state == State.ENRAGED)) {
            act(BruteAction.NONE);
            go(State.BAIT_HUNT);
            // The path is dropped so that bait hunting plans afresh instead of finishing the old
            // route.
            path = null;
        }
        switch (state) {
            case PATROL -> patrol(here);
            case LOOK -> {
                stop();
                if (stateTicks == 1) act(rnd.nextBoolean() ? BruteAction.LOOK_AROUND : BruteAction.SNIFF);
                // The random threshold is redrawn every tick, so the look usually ends a little
                // past tick 40, well before tick 80.
                if (stateTicks > 40 + rnd.nextInt(40)) { act(BruteAction.NONE); go(State.PATROL); }
            }
            case INVESTIGATE -> investigate(here);
            case CHECK_SPOT -> checkSpot(here);
            case STALK -> stalk(here, eligible);
            case CHASE -> chase(here, eligible);
            case LUNGE -> lunge(here, eligible);
            case STUNNED -> {
                stop();
                if (stateTicks >= stunFor) {
                    act(BruteAction.ENRAGED_ROAR);
                    sound(pos(), SoundEvents.RAVAGER_ROAR, 2.6f, 0.6f);
                    go(State.ENRAGED);
                }
            }
            case ENRAGED -> {
                if (stateTicks >= ENRAGE) {
                    act(BruteAction.NONE);
                    if (noiseAt != null) investigateAt(noiseAt, 1.2f);
                    else go(State.PATROL);
                }
            }
            case RETREAT -> retreat(here);
            case CLIMB -> climb();
            case AWAY -> away(here);
            case DROP -> drop(here);
            case SWEEP -> sweep(here);
            case BAIT_ENTER, BAIT_HUNT, CHARGE_WIND, CHARGE, CHARGE_RECOVER, BLAST -> bait(here, eligible);
            default -> {}
        }
    }

    /** Every 20 ticks: pick the focus, move the menace dial, and re-aim the patrol or sweep. */
    int dirT;
    private void director(List<ServerPlayer> here, List<ServerPlayer> eligible) {
        // Nothing is done with no players present, so focusT and menace freeze.
        if (here.isEmpty()) return;
        focusT += 20;
        ServerPlayer f = find(here, focus);
        // a player carrying the prize is always the focus; otherwise re-pick at random after a
        // minute, or when the focus is gone or no longer eligible
        ServerPlayer carrier = null;
        for (ServerPlayer p : here) if (MazeGame.carrying(p) && eligible.contains(p)) { carrier = p; break; }
        if (carrier != null) f = carrier;
        else if (f == null || focusT > 60 * 20 || !eligible.contains(f)) {
            List<ServerPlayer> pool = eligible.isEmpty() ? here : eligible;
            f = pool.get(rnd.nextInt(pool.size())); focusT = 0;
        }
        focus = f.getUUID();
        focusAt = f.position();

        if (bait) return;
        // up in the ceiling the menace only bleeds off
        if (state == State.AWAY || state == State.CLIMB) { menace = Math.max(0, menace - 0.05f); return; }

        int[] fd = field(here());
        int near = 99;
        // menace climbs while eligible players are close in hops, and falls when they're far
        for (ServerPlayer p : eligible) {
            int n = nodeAt(p.position());
            if (n >= 0 && fd[n] >= 0) near = Math.min(near, fd[n]);
        }
        // Menace rises by +0.03 per second while chasing or lunging, +0.02 within 2 hops, +0.006
        // within 5 hops, and falls by 0.03 otherwise. No players reachable keeps near at 99, so it
        // falls. For example, from 0.35 at 2 hops, it reaches 1 after about 33 seconds.
        float dm = (state == State.CHASE || state == State.LUNGE) ? 0.03f
                : near <= 2 ? 0.02f : near <= 5 ? 0.006f : -0.03f;
        menace = Mth.clamp(menace + dm, 0f, 1f);

        // full menace: withdraw to a breach, but only from the calm states
        if (menace >= 1f && !bait
            && (state == State.PATROL || state == State.LOOK || state == State.SWEEP
                || (state == State.INVESTIGATE && searchLeft <= 0))) { startRetreat(here, false); return; }

        if (sweepCool > 0) sweepCool -= 20;
        int fn = nodeAt(f.position());
        if (fn < 0) return;

        // Re-leashing only happens mid-walk on an existing patrol path, and only once the focus is
        // 3 or more hops from the old leash point.
        if (state == State.PATROL && leashFrom >= 0 && path != null && dist(leashFrom, fn) >= RELEASH) {
            // the focus has moved away from the leash point: pick a new patrol goal around it
            walkTo(leashGoal(here), null, patrolPace(fn));
        } else if (state == State.SWEEP && sweepGoal >= 0 && dist(sweepGoal, fn) > 1) {
            sweepGoal = nearFocus(fn); walkTo(sweepGoal, null, patrolPace(fn) + 0.04);
        } else if (contactT >= SWEEP_AFTER && sweepCool <= 0
                && (state == State.PATROL || state == State.LOOK)) {
            startSweep(fn); // too long without contact: go straight for the focus
        }
    }
    /**
     * Unreachable counts as 999 hops, so comparisons stay numeric.
     */
    static int dist(int a, int b) { int d = field(a)[b]; return d < 0 ? 999 : d; }

    double patrolPace(int fn) {
        // The pace is 0.20 over 6 hops. Otherwise it is 0.14, plus 0.02 at low menace (below 0.3).
        return dist(here(), fn) > FAR ? TRANSIT_SPEED : PATROL_SPEED + (menace < 0.3f ? 0.02 : 0);
    }

    /**
     * Covers the prey's own cell and its direct neighbours, maze cells only. It falls back to fn,
     * which can be a hub node.
     */
    int nearFocus(int fn) { // a random maze cell at most one step from the prey
        int[] d = field(fn); List<Integer> p = new ArrayList<>();
        for (int n = 0; n < H0; n++)
            if (d[n] >= 0 && d[n] <= 1) p.add(n);
        return p.isEmpty() ? fn : p.get(rnd.nextInt(p.size()));
    }

    void startSweep(int fn) {
        // Setting contactT to 500 puts the next sweep at least 500 ticks away, on top of the
        // cooldown.
        sweepGoal = nearFocus(fn); sweepCool = SWEEP_COOL; contactT = 500;
        go(State.SWEEP); act(BruteAction.NONE);
        if (!walkTo(sweepGoal, null, patrolPace(fn) + 0.04)) { go(State.PATROL); return; }
        sound(pos(), SoundEvents.WARDEN_AGITATED, 2.2f, 0.55f);
    }

    private void sweep(List<ServerPlayer> here) {
        if (path == null) { go(State.PATROL); return; }
        if (step()) {
            sweepGoal = -1; noiseAt = pos(); noiseLoud = 0.8f; searchLeft = 2;
            // On arrival it searches in place: an empty path counts as already arrived, with 2
            // hides to check.
            go(State.INVESTIGATE); path = new int[0]; pathIndex = 0; finalGoal = null;
        }
    }

    private int leashGoal(List<ServerPlayer> here) {
        ServerPlayer f = find(here, focus);
        int fn = f == null ? -1 : nodeAt(f.position());
        // If the focus is off the maze it leashes around a random cell in columns 1–3, rows 14–21.
        if (fn < 0 || fn >= H0) fn = node(1 + rnd.nextInt(3), 14 + rnd.nextInt(8));
        int[] d = field(fn);
        leashFrom = fn;
        // The patrol ring widens with menace. Below 0.4 it is 1–3 hops, below 0.75 it is 2–4,
        // otherwise 3–6 hops from the focus.
        int lo = menace < 0.4f ? 1 : menace < 0.75f ? 2 : 3;
        int hi = menace < 0.75f ? lo + 2 : lo + 3;
        List<Integer> pool = new ArrayList<>();
        for (int n = 0; n < H0; n++)
            if (d[n] >= lo && d[n] <= hi) pool.add(n);
        return pool.isEmpty() ? fn : pool.get(rnd.nextInt(pool.size()));
    }

    private void look(List<ServerPlayer> here, List<ServerPlayer> eligible) {
        ServerPlayer best = null; double bd = 1e9;
        for (ServerPlayer p : eligible) {
            double d = p.distanceTo(beast);
            // Players beyond 30 blocks lose their sight meter entirely instead of fading out.
            if (d > 30.0) { sight.remove(p.getUUID()); continue; }
            // sight builds while seen (faster while searching) and fades while not
            if (sees(p, eligible)) {
                float need = GammaBeastEntity.spotNeed(d)
                    * (state == State.INVESTIGATE || state == State.CHECK_SPOT || state == State.SWEEP ? 0.7f : 1f);
                // Each sample adds 2/need, with need at least 1. Searching states cut need by 30%,
                // so sight builds faster there. Unseen players fade by 0.04 per sample, which is
                // 0.02 per tick.
                float v = sight.getOrDefault(p.getUUID(), 0f) + 2f / Math.max(1f, need);
                sight.put(p.getUUID(), v);
                if (d < bd) { bd = d; best = p; }
            } else {
                Float v = sight.get(p.getUUID());
                if (v != null) { v -= 0.04f; if (v <= 0) sight.remove(p.getUUID()); else sight.put(p.getUUID(), v); }
            }
        }
        if (state == State.CHASE) return;
        if (best == null) return;
        float v = sight.getOrDefault(best.getUUID(), 0f);
        // Point-blank always lunges. Within DASH_FROM it needs some sight (0.35) and a body-wide
        // clear lane.
        if (bd <= LUNGE_FROM || (bd <= DASH_FROM && v >= 0.35f && straightShot(best))) { startLunge(best); return; }
        // Full sight (1) starts a chase. Between 0.2 and 1 it stalks instead.
        if (v >= 1f) startChase(best, true);
        else if (v > 0.20f && state != State.STALK && !bait) {
            staring = best.getUUID(); go(State.STALK);
        }
    }

    private void stalk(List<ServerPlayer> here, List<ServerPlayer> eligible) {
        ServerPlayer p = find(here, staring);
        stop();
        if (stateTicks == 1) { act(BruteAction.LISTEN); sound(pos(), KolkataRegistry.GROWL.get(), 1.4f, 0.7f); }
        if (p == null) { go(State.PATROL); return; }
        beast.face(p.position());
        float v = sight.getOrDefault(p.getUUID(), 0f);
        // A stalk ends after 6 seconds or when sight runs out. Either way it investigates the
        // player's spot rather than charging.
        if (v <= 0 || stateTicks > 20 * 6) { act(BruteAction.NONE); investigateAt(p.position(), 0.8f); }
    }

    // ===== ears =====

    /** A loud thing happened somewhere. The brain decides whether to care. */
    void hear(Vec3 at, float loud) {
        if (loud <= 0) return;
        // in the bait hunt a heard sound only moves the last known spot
        if (state == State.BAIT_HUNT) { if (heardAt(at, loud)) lastSeen = at; return; }
        // a chase that has lost sight takes a heard sound as a fresh lead
        if (state == State.CHASE && lostT > 20) {
            if (heardAt(at, loud)) {
                lastSeen = at; path = null; predicted = false;
                // Lost time is rolled back 40 ticks, so the chase lasts longer on each heard lead.
                lostT = Math.max(0, lostT - 40);
            }
            return;
        }
        // busy states ignore new cues
        boolean busy = switch (state) {
            case INTRO, STALK, CHASE, LUNGE, KILL, STUNNED, RETREAT, CLIMB, AWAY, DROP,
                 BAIT_ENTER, CHARGE_WIND, CHARGE, CHARGE_RECOVER, BLAST -> true;
            default -> false;
        };
        if (!busy && heardAt(at, loud)) {
            // early in an investigation, a much quieter sound doesn't pull it away
            if (state == State.INVESTIGATE && noiseAt != null && loud < noiseLoud * 0.6f && stateTicks < 100) return;
            // a sound at the node it is already walking to only refreshes the spot
            if (state == State.INVESTIGATE && path != null && arrived < 0
                    && path.length > 0 && nodeAt(at) == path[path.length - 1]) {
                noiseAt = at; noiseLoud = Math.max(noiseLoud, loud); return;
            }
            long now = level.getGameTime();
            if (now - lastHeardCue > 40) { lastHeardCue = now; // the listen cue at most every 2 s
                act(BruteAction.LISTEN);
                sound(pos(), SoundEvents.RAVAGER_STUNNED, 1.2f, 0.6f); }
            investigateAt(at, loud);
        }
    }

    /** Within earshot: close in a straight line, or near enough along the maze graph (~6 blocks a hop). */
    boolean heardAt(Vec3 at, float loud) {
        // Both ranges scale with loudness. For example, loud 1.0 reaches 8 blocks straight or 5
        // hops (30 / 6) along the graph.
        if (at.distanceTo(beast.position()) <= HEAR_WALL * loud) return true;
        int n = nodeAt(at), me = here();
        if (n < 0 || me < 0) return false;
        int[] d = field(me);
        return d[n] >= 0 && d[n] * 6 <= HEAR_PATH * loud;
    }

    /** Walk to where the sound was, faster for louder sounds, then search the hides nearby. */
    void investigateAt(Vec3 at, float loud) {
        noiseAt = at; noiseLoud = loud;
        // Checks 3 hides for cues louder than 0.9, else 2.
        searchLeft = 1 + (loud > 0.9f ? 2 : 1);
        go(State.INVESTIGATE);
        int n = nodeAt(at);
        // Speed is 0.18 + 0.06 × loud, clamped to 0.18–0.24. For example, loud 0.5 gives 0.21.
        if (n < 0 || !walkTo(n, null, Mth.clamp(SEARCH_SPEED + 0.06 * loud, SEARCH_SPEED, SEARCH_MAX)))
            go(State.PATROL);
    }

    private void investigate(List<ServerPlayer> here) {
        if (path == null) { go(State.PATROL); return; }
        if (!step()) { if (stateTicks == 30) act(BruteAction.NONE); return; }
        if (arrived < 0) { arrived = stateTicks; act(BruteAction.SNIFF); }
        // It sniffs for 45 ticks after arriving before it searches.
        if (stateTicks - arrived < 45) return;
        if (searchLeft > 0) {
            searchLeft--;
            BlockPos sp = nearSpot(noiseAt, 9, 0.9f);
            if (sp != null) { startCheck(sp); return; }
        }
        act(BruteAction.NONE);
        go(State.LOOK);
    }

    private void patrol(List<ServerPlayer> here) {
        if (path == null || stateTicks == 1) {
            int g = leashGoal(here);
            ServerPlayer f = find(here, focus);
            int fn = f == null ? -1 : nodeAt(f.position());
            if (!walkTo(g, null, fn < 0 ? PATROL_SPEED : patrolPace(fn))) return;
            act(BruteAction.NONE);
        }

        if (step()) {
            path = null;
            BlockPos sp = nearSpot(pos(), 7, 0.35f);
            if (sp != null) startCheck(sp);
            else if (rnd.nextFloat() < 0.6f) go(State.LOOK);
            else stateTicks = 0;
        } else if (stateTicks % 60 == 0) {
            // on the way, only detour to hides it already suspects
            BlockPos sp = nearSpot(pos(), 5, 0);
            if (sp != null && seenSpots.containsKey(sp)) startCheck(sp);
        }
    }

    /** A suspected hide within reach if there is one; otherwise the nearest intact hide, with the given chance. */
    BlockPos nearSpot(Vec3 at, double within, float chance) {
        if (at == null) return null;
        BlockPos best = null; double bd = within * within;
        for (BlockPos sp : MazeGame.spots()) {
            double d = Vec3.atCenterOf(sp).distanceToSqr(at);
            if (d > within * within || HideSpots.isBroken(level, sp)) continue;
            // A remembered hide in range is returned at once, skipping both the distance
            // preference and the chance roll.
            if (seenSpots.containsKey(sp)) return sp; // memory beats randomness
            if (d < bd) { bd = d; best = sp; }
        }
        return best != null && rnd.nextFloat() < chance ? best : null;
    }

    void startCheck(BlockPos sp) {
        checking = sp; gasped = false;
        Vec3 front = HideSpots.front(sp);
        int n = nodeAt(front);
        go(State.CHECK_SPOT);
        // Checks plan to the node in front of the hide, then finish on the exact front point.
        if (n < 0 || !walkTo(n, front, SEARCH_SPEED)) go(State.PATROL);
    }

    private void checkSpot(List<ServerPlayer> here) {
        if (checking == null) { go(State.PATROL); return; }
        if (arrived < 0) {
            // The approach gives up after 20 seconds and inspects from wherever it stands.
            if (!step() && stateTicks < 20 * 20) return;
            arrived = stateTicks; stop();
            beast.face(Vec3.atCenterOf(checking));
            act(BruteAction.SNIFF);
            sound(pos(), SoundEvents.SNIFFER_SNIFFING, 1.4f, 0.5f);
        }
        int t = stateTicks - arrived;
        beast.face(Vec3.atCenterOf(checking));

        ServerPlayer in = HideSpots.occupant(level, checking);
        // it knows when the spot was remembered, a gasp was heard, or the occupant breathes
        boolean remembered = seenSpots.containsKey(checking);
        boolean detected = gasped || (in != null && !MazeGame.holdingBreath(in) && t > 18);
        boolean knows = remembered || detected;
        // Before 40 ticks, only a spot it knows about cuts the wait short, at tick 11.
        if (t < 40 && !(knows && t > 10)) return;

        // a known spot is smashed; otherwise an empty spot is smashed 45% of the time and an
        // occupied one only looked at
        if (!knows && (in != null || !(rnd.nextFloat() < 0.45f))) {
            act(BruteAction.CHECK_EMPTY);
        } else {
            act(BruteAction.SMASH_SPOT);
            ServerPlayer out = HideSpots.breakOpen(level, checking);
            seenSpots.remove(checking);
            // A catch clears checking and returns without the LOOK transition. The kill flow takes
            // over from there.
            if (out != null) { MazeGame.caught(out); checking = null; return; }
        }
        if (in != null) MazeGame.passedBy(in);
        seenSpots.remove(checking);
        checking = null;
        go(State.LOOK);
    }

    /** A hider gasped for breath: mark the hide, or give it away if it's the one being checked. */
    void gasp(ServerPlayer p, BlockPos spot) {
        if (state == State.CHECK_SPOT && spot != null && spot.equals(checking)) { gasped = true; return; }
        // a gasp never interrupts a chase, a kill or a scripted move (stun, climb, drop, lunge, charge)
        boolean scripted = switch (state) {
            case INTRO, LUNGE, STUNNED, RETREAT, CLIMB, AWAY, DROP,
                 BAIT_ENTER, CHARGE_WIND, CHARGE, CHARGE_RECOVER, BLAST -> true;
            default -> false;
        };
        if (spot != null && p.distanceTo(beast) < 12 && state != State.CHASE && state != State.KILL && !scripted) {
            seenSpots.put(spot, level.getGameTime());
            startCheck(spot);
        }
    }

    /** A player slipped into a hide. If it was seen doing so, the hide is remembered, and a
     *  chase or stalk goes straight to checking it. */
    void hid(ServerPlayer p, BlockPos spot, List<ServerPlayer> eligible) {
        Float v = sight.get(p.getUUID());
        // Also counts as seen if the hide happened within 12 ticks of losing sight mid-chase.
        boolean seen = (v != null && v > 0.15f)
            || (state == State.CHASE && p.getUUID().equals(target) && lostT < 12);
        if (!seen) return;
        seenSpots.put(spot, level.getGameTime());
        if (state == State.CHASE || state == State.STALK) { act(BruteAction.NONE); startCheck(spot); }
    }

    // ===== the hunt =====

    void startChase(ServerPlayer p, boolean roar) {
        target = p.getUUID(); lastSeen = p.position(); prevTarget = p.position();
        lastVel = Vec3.ZERO; predicted = false; lostT = 0; contactT = 0;
        go(State.CHASE);
        if (roar) { act(BruteAction.ROAR); sound(pos(), SoundEvents.WARDEN_ROAR, 2.4f, 0.7f);
            MazeGame.seenBy(p); }
    }

    /** Body-wide clear line to the prey: the centre ray plus one at each shoulder. */
    boolean straightShot(ServerPlayer p) {
        Vec3 a = pos().add(0, 1.6, 0);
        Vec3 c = p.position().add(0, 0.9, 0);
        Vec3 d = new Vec3(c.x - a.x, 0, c.z - a.z);
        if (d.lengthSqr() < 1e-4) return true; // on top of him
        Vec3 side = new Vec3(-d.z, 0, d.x).normalize().scale(0.6);
        return clear(a, c) && clear(a.add(side), c.add(side)) && clear(a.subtract(side), c.subtract(side));
    }

    private void chase(List<ServerPlayer> here, List<ServerPlayer> eligible) {
        ServerPlayer p = find(eligible, target);
        // a short standstill facing the prey before the run starts
        if (stateTicks < 12) { stop(); if (p != null) beast.face(p.position()); return; }
        if (stateTicks == 12) act(BruteAction.NONE);
        boolean see = p != null && sees(p, eligible);
        if (see) {
            if (prevTarget != null) { // track which way the prey is heading
                Vec3 v = p.position().subtract(prevTarget);
                // Only the horizontal heading is kept, normalized, and it is not overwritten while
                // the prey stands still.
                if (v.horizontalDistanceSqr() > 1e-4) lastVel = new Vec3(v.x, 0, v.z).normalize();
            }
            prevTarget = p.position();
            lastSeen = p.position(); lostT = 0; predicted = false;
            double d = p.distanceTo(beast);
            if (d <= LUNGE_FROM || (d <= DASH_FROM && straightShot(p))) { startLunge(p); return; }
        } else lostT++;

        if (p == null || lostT > LOSE) {
            Vec3 at = lastSeen; target = null;
            // A lost chase searches the last seen spot hard: loud 1.4 and 3 hides.
            if (at != null) { investigateAt(at, 1.4f); searchLeft = 3; }
            else go(State.PATROL);
            return;
        }

        // seen, close and with a clean line: run straight at him instead of along the graph
        if (see && p.distanceTo(beast) < 9 && straightShot(p)) {
            path = null;
            beast.cineMove(new Vec3(p.getX(), beast.getY(), p.getZ()),
                    CHASE_SPEED + (menace > 0.7f ? 0.015 : 0));
            return;
        }
        if (path == null || stateTicks >= repathAt || (see && stateTicks % 6 == 0)) {
            Vec3 goal = see ? p.position() : lastSeen;
            int n = nodeAt(goal);
            // unreachable → treat as lost instead of beelining through walls
            if (n < 0 || !walkTo(n, goal, CHASE_SPEED + (menace > 0.7f ? 0.015 : 0))) { lostT = LOSE + 1; return; }
            repathAt = stateTicks + 10;
        }
        if (step() && !see) { // reached the last known spot with nothing in sight
            if (!predicted) {
                // one guess: the neighbouring node that lies most along the prey's last heading
                predicted = true;
                int ln = nodeAt(lastSeen); int best = -1; double bv = -2;
                if (ln >= 0) {
                    Vec3 lw = world(ln);
                    for (int m : ADJ[ln]) {
                        Vec3 mw = world(m);
                        Vec3 dir = new Vec3(mw.x - lw.x, 0, mw.z - lw.z);
                        if (dir.lengthSqr() < 1e-4) continue;
                        double v = dir.normalize().dot(lastVel);
                        if (v > bv) { bv = v; best = m; }
                    }
                }
                // The guess is used only if the best neighbour lies within about 78 degrees of the
                // heading (dot product > 0.2).
                if (best >= 0 && bv > 0.2) {
                    lastSeen = world(best);
                    walkTo(best, null, CHASE_SPEED); repathAt = stateTicks + 60; return;
                }
            }
            // Standing at an empty spot burns lost time 5 times faster (4 extra ticks).
            lostT += 4;
        }
    }

    void startLunge(ServerPlayer p) {
        target = p.getUUID(); contactT = 0;
        // beyond lunge range it dashes: longer wind-up, longer and faster run
        double d = p.distanceTo(beast);
        // A dash triggers when the prey is beyond LUNGE_FROM (4.5). Callers only send it here from
        // within DASH_FROM (6).
        boolean dash = d > LUNGE_FROM;
        lungeWind = dash ? DASH_WIND : LUNGE_WIND;
        lungeMax  = dash ? DASH_MAX : LUNGE_MAX;
        lungeSpeed = dash ? DASH_SPEED : LUNGE_SPEED;
        go(State.LUNGE);
        stop();
        beast.face(p.position());
        act(BruteAction.ROAR);
        sound(pos(), SoundEvents.RAVAGER_ROAR, 2.2f, dash ? 0.7f : 0.9f);
        if (dash) { // the dash signs itself: a heavy stomp and a dust cloud
            sound(pos(), SoundEvents.RAVAGER_STEP, 2.0f, 0.5f);
            level.sendParticles(ParticleTypes.POOF, beast.getX(), beast.getY() + 0.1, beast.getZ(), 14, 0.8, 0.05, 0.8, 0.02);
        }
        Vec3 dd = new Vec3(p.getX() - beast.getX(), 0, p.getZ() - beast.getZ());
        lungeDir = dd.lengthSqr() < 1e-4
                ? Vec3.directionFromRotation(0, beast.getYRot()) : dd.normalize();
        MazeGame.seenBy(p);
    }

    private void lunge(List<ServerPlayer> here, List<ServerPlayer> eligible) {
        ServerPlayer p = find(eligible, target);
        if (stateTicks < lungeWind) {
            if (p != null) { beast.face(p.position());
                Vec3 d = new Vec3(p.getX() - beast.getX(), 0, p.getZ() - beast.getZ());
                if (d.lengthSqr() > 1e-4) lungeDir = d.normalize(); } // aims through the wind-up
            return;
        }
        if (stateTicks == lungeWind) act(BruteAction.CHARGE);

        // It steers toward a point 3 blocks ahead along the committed direction.
        Vec3 at = pos().add(lungeDir.scale(3.0));
        if (p != null && !HideSpots.isHidden(p)) {
            // committed but not blind: bend a little toward a prey still ahead
            Vec3 d = new Vec3(p.getX() - beast.getX(), 0, p.getZ() - beast.getZ());
            // It only bends if the prey is within about 72 degrees of the heading (dot > 0.3).
            // Each tick it mixes 30% of the prey direction into the heading.
            if (d.lengthSqr() > 1e-4 && d.normalize().dot(lungeDir) > 0.3)
                lungeDir = lungeDir.scale(0.7).add(d.normalize().scale(0.3)).normalize();
            double hd = Math.hypot(p.getX() - beast.getX(), p.getZ() - beast.getZ());
            // A grab needs horizontal reach under 1.75, a vertical gap under 2.5 and an unblocked
            // eye line.
            if (hd < GRAB_REACH && Math.abs(p.getY() - beast.getY()) < 2.5
                    && clear(beast.getEyePosition(), p.getEyePosition())) {
                stop(); MazeGame.caught(p); return;
            }
        }
        beast.cineMove(at, lungeSpeed);

        // The run lasts lungeMax ticks after the wind-up. For example, a plain lunge ends after
        // tick 19.
        if (stateTicks > lungeWind + lungeMax) {
            act(BruteAction.NONE);
            if (bait) { stop(); chargeCool = Math.max(chargeCool, 20); go(State.BAIT_HUNT); }
            else if (p != null && sees(p, eligible)) {
                startChase(p, false);
                stateTicks = 12; // a miss goes straight back into the run, without the standstill
            }
            else investigateAt(p != null ? p.position() : pos(), 1f);
        }
    }

    // ===== after a kill, stuns, retreat =====

    void killing(ServerPlayer p) { victim = p; stop(); go(State.KILL); }

    void killed(List<ServerPlayer> here) {
        // A kill maxes menace, so the brute always withdraws afterwards.
        victim = null; target = null; sight.clear(); menace = 1f;
        // when baited, a kill sends it straight back to the lair
        if (bait) { vanish(); return; }
        startRetreat(here, false);
    }

    void stunned(boolean shock, Vec3 from) {
        stop();
        stunFor = shock ? STUN_SHOCK : STUN_STEAM;
        act(shock ? BruteAction.STUN_SHOCK : BruteAction.STUN_BLAST);
        noiseAt = from; noiseLoud = 1.4f; // after the stun it goes looking where it came from
        target = null;
        go(State.STUNNED);
    }

    /** Whether a stun can land in the current state. */
    boolean stunnable() {
        return switch (state) {
            case PATROL, LOOK, INVESTIGATE, CHECK_SPOT, STALK, CHASE, LUNGE, SWEEP -> true;
            default -> false;
        };
    }

    void startRetreat(List<ServerPlayer> here, boolean hurry) {
        int me = here();
        int[] d = field(me);
        int best = -1, bd = 1 << 20;
        for (int k = 0; k < MazePlan.BREACHES.size(); k++) {
            int[] c = MazePlan.BREACHES.get(k);
            int n = node(c[0], c[1]);
            if (d[n] < 0) continue;
            boolean watched = false;
            for (ServerPlayer p : here) {
                int pn = nodeAt(p.position());
                if (pn == n || p.position().distanceTo(world(n)) < 14) { watched = true; break; }
            }
            // A watched breach costs 40 extra hops. It stays usable only if nothing unwatched is
            // reachable.
            int score = d[n] + (watched ? 40 : 0); // a watched breach is the last one you'd choose
            if (score < bd) { bd = score; best = k; }
        }
        breach = best;
        // With no reachable breach, or when off the graph, it ghosts straight to a lair.
        if (best < 0 || me < 0) { vanish(); return; } // no reachable breach
        int[] c = MazePlan.BREACHES.get(best);
        go(State.RETREAT); act(BruteAction.NONE);
        if (!walkTo(node(c[0], c[1]), null, hurry ? 0.30 : RETREAT_SPEED)) vanish();
    }

    private void retreat(List<ServerPlayer> here) {
        // If it never reaches the breach, it climbs anyway after 45 seconds.
        if (!step() && stateTicks <= 20 * 45) return;
        stop(); act(BruteAction.CLIMB_CEILING);
        beast.ghost(true);
        climbY = beast.getY();
        sound(pos(), SoundEvents.IRON_GOLEM_STEP, 2.0f, 0.4f);
        go(State.CLIMB);
    }

    private void climb() {
        // It rises 0.22 per tick and vanishes above y 15.5. From floor y 9 that takes about 30
        // ticks.
        climbY += 0.22;
        beast.place(beast.getX(), climbY, beast.getZ(), beast.getYRot());
        if (stateTicks % 5 == 0) { sound(pos(), SoundEvents.CHAIN_HIT, 1.2f, 0.5f);
            level.sendParticles(ParticleTypes.ASH, beast.getX(), 14.2, beast.getZ(), 10, 0.6, 0.1, 0.6, 0); }
        if (climbY > 15.5) vanish();
    }

    /** Ghost up to the lair nearest the focus and wait there. */
    void vanish() {
        stop();
        beast.ghost(true);
        Vec3 near = focusAt != null ? focusAt : pos();
        double bd = 1e18;
        for (int k = 0; k < MazePlan.LAIRS.length; k++) {
            // Picks the lair nearest the focus's last position on the horizontal plane. Lair
            // coordinates are maze-local.
            double d = Mth.square(MazePlan.LAIRS[k][0] + 6144 - near.x) + Mth.square(MazePlan.LAIRS[k][1] - near.z);
            if (d < bd) { bd = d; lair = k; }
        }
        placeLair();
        act(BruteAction.NONE);
        target = null; sight.clear();
        go(State.AWAY);
    }

    private void placeLair() {
        int[] l = MazePlan.LAIRS[lair];
        beast.place(6144 + l[0] + 0.5, 26, l[1] + 0.5, 0);
    }

    boolean away() { return state == State.AWAY; }

    private void away(List<ServerPlayer> here) {
        menace = Math.max(0, menace - 0.0025f);
        // It is re-placed every 10 ticks so that physics can't drift it out of the lair.
        if (stateTicks % 10 == 0) placeLair(); // hold it in place
        if (bait) {
            // A baited brute waits at least 8 seconds in the lair before entering the hub, and
            // only once entered is set.
            if (entered && stateTicks > 160) enterHub();
            return;
        }

        // heavy sounds up in the dark near a random player, so a quiet maze still tells you it's up there
        if (stateTicks % 90 == 45 && !here.isEmpty()) {
            ServerPlayer p = here.get(rnd.nextInt(here.size()));
            double a = rnd.nextDouble() * Math.PI * 2, r = 8 + rnd.nextDouble() * 10;
            Vec3 at = new Vec3(p.getX() + Math.cos(a) * r, 15, p.getZ() + Math.sin(a) * r);
            SoundEvent e = switch (rnd.nextInt(4)) {
                case 0 -> SoundEvents.IRON_TRAPDOOR_CLOSE;
                case 1 -> SoundEvents.CHAIN_HIT;
                case 2 -> SoundEvents.ANVIL_STEP;
                default -> SoundEvents.WARDEN_AGITATED;
            };
            level.playSound(null, at.x, at.y, at.z, e, SoundSource.HOSTILE, 1.4f, 0.5f + rnd.nextFloat() * 0.2f);
        }

        // It stays away at least 240 ticks. It drops early only once menace falls to 0.45, and
        // never waits longer than 600 ticks.
        if (stateTicks >= AWAY_MIN && (menace <= MENACE_BACK || stateTicks >= AWAY_MAX))
            startDrop(here);
    }

    // ===== the drop =====

    void startDrop(List<ServerPlayer> here) {
        // hang over an unwatched breach, preferably 4–8 hops from the focus
        ServerPlayer f = find(here, focus);
        if (f == null && !here.isEmpty()) f = here.get(0);
        int fn = f == null ? -1 : nodeAt(f.position());
        // With no focus node, hops are measured from cell (4, 17).
        int[] d = field(fn >= 0 ? fn : node(4, 17));
        List<Integer> good = new ArrayList<>(), ok = new ArrayList<>();
        for (int k = 0; k < MazePlan.BREACHES.size(); k++) {
            int[] c = MazePlan.BREACHES.get(k);
            int n = node(c[0], c[1]);
            boolean watched = false;
            for (ServerPlayer p : here) if (p.position().distanceTo(world(n)) < 12) watched = true;
            if (watched || d[n] < 0) continue;
            (d[n] >= 4 && d[n] <= 8 ? good : ok).add(k);
        }
        List<Integer> pool = good.isEmpty() ? ok : good;
        // If every breach is watched or unreachable, the drop is retried 100 ticks later: AWAY
        // checks again at tick 240.
        if (pool.isEmpty()) { stateTicks = 140; return; } // try again later
        breach = pool.get(rnd.nextInt(pool.size()));
        int[] c = MazePlan.BREACHES.get(breach);
        Vec3 w = world(node(c[0], c[1]));
        climbY = 15.5;
        beast.ghost(true);
        beast.place(w.x, climbY, w.z, rnd.nextFloat() * 360f);
        act(BruteAction.HANG_CEILING);
        go(State.DROP);
        // Menace is at least 0.3 on landing.
        menace = Math.max(menace, 0.3f);
    }

    private void drop(List<ServerPlayer> here) {
        if (stateTicks < 30) { // hang there first — that's the telegraph
            if (stateTicks % 6 == 0) { sound(pos(), SoundEvents.CHAIN_HIT, 1.0f, 0.45f);
                level.sendParticles(ParticleTypes.ASH, beast.getX(), 13.9, beast.getZ(), 8, 0.6, 0.1, 0.6, 0); }
            return;
        }
        // It falls 0.45 per tick from 15.5 down to the floor at y 9, which is about 15 ticks after
        // the 30-tick hang.
        climbY = Math.max(9.0, climbY - 0.45);
        beast.place(beast.getX(), climbY, beast.getZ(), beast.getYRot());
        if (climbY <= 9.0) {
            beast.ghost(false);
            act(BruteAction.LEAP_LAND);
            sound(pos(), SoundEvents.ANVIL_LAND, 2.5f, 0.35f);
            sound(pos(), SoundEvents.WARDEN_ROAR, 2.6f, 0.6f);
            level.sendParticles(ParticleTypes.CLOUD, beast.getX(), beast.getY() + 0.2, beast.getZ(), 30, 1.4, 0.2, 1.4, 0.05);
            MazeGame.shakeNear(pos(), 18, 14, 0.9f);
            go(State.LOOK); // lands and looks around
        }
    }

    // ===== the bait: into the hub, hunt, charge, recover =====

    void startBait(List<ServerPlayer> here, boolean seenNow) {
        bait = true; target = null;
        // Mid-kill it only sets the flag. killed() then sees bait and vanishes.
        if (state == State.KILL) return;
        if (seenNow) startRetreat(here, true);
        else vanish();
    }

    /** Come down west of the hub and walk in to its door node. */
    void enterHub() {
        entered = true;
        beast.ghost(false);
        Vec3 from = new Vec3(6319.5, 9, 29.5);
        beast.place(from.x, from.y, from.z, -90f);
        act(BruteAction.NONE);
        path = new int[] { H_DOOR }; pathIndex = 0; finalGoal = null;
        speed = 0.22;
        go(State.BAIT_ENTER);
        sound(from, SoundEvents.WARDEN_ROAR, 3.0f, 0.55f);
    }

    static boolean inLab(Vec3 at) { return GasChambers.lab().inflate(0, 1, 0).contains(at); }

    boolean seesBait(ServerPlayer p) {
        if (HideSpots.isHidden(p) || p.distanceTo(beast) > BAIT_VIEW) return false;
        Vec3 eye = beast.getEyePosition();
        for (Vec3 to : new Vec3[] { p.getEyePosition(), p.position().add(0, 0.9, 0) }) {
            // a gas chamber in the way doesn't block the view
            BlockHitResult hit = level.clip(new ClipContext(eye, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, beast));
            // A hit on a gas chamber block still counts as a clear view.
            if (hit.getType() == HitResult.Type.MISS || GasChambers.chamberAt(hit.getBlockPos()) >= 0) return true;
        }
        return false;
    }

    private void bait(List<ServerPlayer> here, List<ServerPlayer> eligible) {
        switch (state) {
            case BAIT_ENTER -> {
                // If the walk in stalls, it starts hunting after 15 seconds wherever it stands.
                if (!step() && stateTicks <= 20 * 15) break; // walk there (gives up after 15 s)
                stop(); act(BruteAction.ENRAGED_ROAR);
                sound(pos(), SoundEvents.RAVAGER_ROAR, 3.0f, 0.6f);
                chargeCool = 30;
                go(State.BAIT_HUNT);
            }
            case BAIT_HUNT -> baitHunt(here, eligible);
            case CHARGE_WIND -> chargeWind(eligible);
            case CHARGE -> charge(eligible);
            case CHARGE_RECOVER -> { stop(); if (stateTicks >= recoverFor) {
                    act(BruteAction.ENRAGED_ROAR);
                    sound(pos(), SoundEvents.RAVAGER_ROAR, 2.6f, 0.6f);
                    chargeCool = CHARGE_COOL; go(State.BAIT_HUNT); } }
            case BLAST -> {} // inert
            default -> {}
        }
    }

    private void baitHunt(List<ServerPlayer> here, List<ServerPlayer> eligible) {
        if (chargeCool > 0) chargeCool--;
        if (stateTicks == 1) act(BruteAction.NONE);
        // look every tick while it has a target, otherwise every other tick
        ServerPlayer best = null; double bd = 1e9;
        if ((stateTicks & 1) == 0 || target != null) {
            for (ServerPlayer p : eligible) {
                double d = p.distanceTo(beast);
                if (d < bd && seesBait(p)) { bd = d; best = p; }
            }
        }
        if (best != null) {
            target = best.getUUID(); lastSeen = best.position();
            if (bd <= LUNGE_FROM) { startLunge(best); return; }
            // The order matters. Point-blank prey is lunged. A charge needs at least 5.5 blocks, a
            // spent cooldown and the brute inside the lab. A dash also needs the cooldown.
            // Otherwise it walks straight at the prey.
            if (bd >= CHARGE_MIN && chargeCool <= 0 && inLab(pos())) { startChargeWind(best); return; }
            if (bd <= DASH_FROM && chargeCool <= 0 && straightShot(best)) { startLunge(best); return; }
            path = null; // direct pursuit
            beast.cineMove(new Vec3(best.getX(), beast.getY(), best.getZ()), 0.20);
            beast.face(best.position());
            return;
        }
        // nothing in sight: head for the last known spot, else the nearest player by hops,
        // else the hub lane; re-plan every 20 ticks
        target = null;
        if (path == null || stateTicks >= repathAt) {
            Vec3 goal = lastSeen;
            if (goal == null || pos().distanceTo(goal) < 2.5) {
                // Within 2.5 blocks of the last sighting, that lead is dropped and it targets the
                // player nearest by hops instead.
                lastSeen = null; goal = null; int me = here(); int bestD = 1 << 20;
                int[] d = field(me);
                for (ServerPlayer p : eligible) { int n = nodeAt(p.position()); if (n >= 0 && d[n] >= 0 && d[n] < bestD) { bestD = d[n]; goal = p.position(); } }
            }
            int n = goal == null ? H_LANE : nodeAt(goal);
            if (n < 0 || !walkTo(n, goal, 0.20)) path = null;
            repathAt = stateTicks + 20;
        }
        if (path != null && step()) { path = null; lastSeen = null; act(stateTicks % 2 == 0 ? BruteAction.SNIFF : BruteAction.LOOK_AROUND); }
    }

    /** The wind-up for a charge: lock the target, face him and roar. */
    void startChargeWind(ServerPlayer p) {
        target = p.getUUID(); stop();
        beast.face(p.position());
        Vec3 d = new Vec3(p.getX() - beast.getX(), 0, p.getZ() - beast.getZ());
        lungeDir = d.lengthSqr() < 1e-4 ? Vec3.directionFromRotation(0, beast.getYRot())
                : d.normalize();
        act(BruteAction.ENRAGED_ROAR);
        sound(pos(), SoundEvents.WARDEN_ROAR, 3.0f, 0.75f);
        MazeGame.seenBy(p);
        MazeGame.chargeTell(p);
        go(State.CHARGE_WIND);
    }

    private void chargeWind(List<ServerPlayer> eligible) {
        stop();
        // keeps aiming at the target until the lock
        ServerPlayer p = find(eligible, target);
        // Aim follows the target for the first 18 ticks, then freezes for the rest of the 28-tick
        // wind-up.
        if (stateTicks < CHARGE_LOCK && p != null && !HideSpots.isHidden(p)) {
            Vec3 d = new Vec3(p.getX() - beast.getX(), 0, p.getZ() - beast.getZ());
            if (d.lengthSqr() > 1e-4) lungeDir = d.normalize();
        }
        beast.face(pos().add(lungeDir.scale(4.0)));
        if (stateTicks == 10) act(BruteAction.LEAP_CHARGE);
        if (stateTicks % 4 == 0) {
            sound(pos(), SoundEvents.RAVAGER_STEP, 1.8f, 0.5f);
            level.sendParticles(ParticleTypes.POOF, beast.getX(), beast.getY() + 0.1, beast.getZ(), 6, 0.6, 0.05, 0.6, 0.02);
        }
        // the targeting line: red dust along the heading up to the first wall, brighter once locked
        if (stateTicks % 3 == 0 && stateTicks >= 4) {
            boolean locked = stateTicks >= CHARGE_LOCK;
            DustParticleOptions dust = new DustParticleOptions(
                    locked ? new Vector3f(1.0f, 0.1f, 0.05f) : new Vector3f(0.7f, 0.15f, 0.1f),
                    locked ? 1.6f : 1.1f);
            Vec3 from = pos().add(0, 0.15, 0);
            // The dotted line stops at the first block hit 1.2 blocks up, or at 30 blocks.
            double reach = Math.min(CHARGE_REACH, lineReach(from));
            for (double t = 1.5; t < reach; t += 1.0) {
                Vec3 q = from.add(lungeDir.scale(t));
                level.sendParticles(dust, q.x, q.y, q.z, 1, 0.15, 0, 0.15, 0);
            }
        }
        // the lock: a charge sound and a shake
        if (stateTicks == CHARGE_LOCK) {
            sound(pos(), SoundEvents.WARDEN_SONIC_CHARGE, 2.4f, 0.7f);
            MazeGame.shakeNear(pos(), 22, 10, 0.7f);
        }
        if (stateTicks >= CHARGE_WIND_T) {
            act(BruteAction.CHARGE);
            sound(pos(), SoundEvents.RAVAGER_ROAR, 3.0f, 0.5f);
            beast.ghost(true);
            chargeRun = 0; go(State.CHARGE);
        }
    }

    /** How far along lungeDir, 1.2 blocks up, before the first block; capped at CHARGE_REACH. */
    private double lineReach(Vec3 from) {
        Vec3 to = from.add(lungeDir.scale(CHARGE_REACH)).add(0, 1.2, 0);
        BlockHitResult hit = level.clip(new ClipContext(from.add(0, 1.2, 0), to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, beast));
        return hit.getType() == HitResult.Type.MISS ? CHARGE_REACH : hit.getLocation().distanceTo(from.add(0, 1.2, 0));
    }

    private void charge(List<ServerPlayer> eligible) {
        // Speed starts at 0.30 and adds 0.05 per tick, reaching the 0.66 cap at tick 8.
        double v = Math.min(CHARGE_SPEED, 0.30 + stateTicks * 0.05); // accelerates into the run
        Vec3 p = pos();
        Vec3 step = lungeDir.scale(v);
        Vec3 next = p.add(step);

        // tank contact: any intact chamber the next step's box touches is hit
        AABB box = beast.getBoundingBox().move(step).inflate(0.2, 0, 0.2);
        boolean tank = false;
        for (int i = 0; i < GasChambers.count(); i++) {
            // Every intact chamber the box touches is broken in the same tick, not just the first
            // one.
            if (GasChambers.isBroken(i) || !box.intersects(GasChambers.box(i))) continue;
            MazeGame.tankHit(i); tank = true;
        }
        if (tank)
            { beast.ghost(false); stop();
              // Breaking the last chamber ends in BLAST, where bait() does nothing more.
              if (state == State.BLAST || GasChambers.brokenCount() >= GasChambers.count()) { go(State.BLAST); return; }
              act(BruteAction.STUN_BLAST); sound(pos(), SoundEvents.RAVAGER_STUNNED, 2.6f, 0.5f);
              recoverFor = TANK_STUN; go(State.CHARGE_RECOVER); return; }

        // anyone not hidden close to the next position is caught
        for (ServerPlayer q : eligible) {
            if (HideSpots.isHidden(q)) continue;
            // Catch reach is measured from the next position and is wider (1.95) than the lunge's
            // 1.75.
            double hd = Math.hypot(q.getX() - next.x, q.getZ() - next.z);
            if (hd < 1.95 && Math.abs(q.getY() - beast.getY()) < 2.5) {
                beast.ghost(false);
                stop(); MazeGame.caught(q); return;
            }
        }
        // a wall is leaving the lab, or a full block (not a chamber) just ahead at body height
        boolean inLab = inLab(next.add(lungeDir.scale(0.9)));
        // Leaving the lab counts as hitting a wall, so a charge never leaves it.
        boolean wall = !inLab;
        for (double y = 1.0; !wall && y <= 2.0; y++) {
            BlockPos at = BlockPos.containing(next.add(lungeDir.scale(0.9)).add(0, y, 0));
            // Full blocks at 1 and 2 blocks up, 0.9 ahead, stop the run. Chamber blocks are
            // excluded because the tank check above handles them.
            if (GasChambers.chamberAt(at) < 0 && level.getBlockState(at).isCollisionShapeFullBlock(level, at)) wall = true;
        }

        if (wall) {
            beast.ghost(false); stop();
            act(BruteAction.STUN_SHOCK);
            sound(pos(), SoundEvents.ANVIL_LAND, 2.6f, 0.4f);
            sound(pos(), SoundEvents.RAVAGER_STUNNED, 2.2f, 0.6f);
            level.sendParticles(ParticleTypes.CLOUD, beast.getX() + lungeDir.x, beast.getY() + 2.0, beast.getZ() + lungeDir.z,
                    20, 0.6, 0.6, 0.6, 0.05);
            MazeGame.shakeNear(pos(), 20, 14, 1.1f);
            recoverFor = WALL_STUN; go(State.CHARGE_RECOVER); return;
        }

        // It aims 2 blocks past the next step so the move never stalls at its target. Height is
        // pinned to the floor (y 9).
        beast.cineMove(new Vec3(next.x + lungeDir.x * 2.0, 9, next.z + lungeDir.z * 2.0), v);
        chargeRun += v;
        if (stateTicks % 4 == 0) { MazeGame.shakeNear(pos(), 20, 8, 0.8f);
            sound(pos(), SoundEvents.IRON_GOLEM_STEP, 3.0f, 0.35f); }
        if (stateTicks % 3 == 0) level.sendParticles(ParticleTypes.POOF, beast.getX(), beast.getY() + 0.2, beast.getZ(),
                4, 0.6, 0.1, 0.6, 0.02);

        // the run ends on its own after CHARGE_TICKS or CHARGE_REACH blocks
        if (stateTicks > CHARGE_TICKS || chargeRun > CHARGE_REACH) { beast.ghost(false); stop(); act(BruteAction.NONE);
            recoverFor = MISS_RECOVER; go(State.CHARGE_RECOVER); }
    }
}
