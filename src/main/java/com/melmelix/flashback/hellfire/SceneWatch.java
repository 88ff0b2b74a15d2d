package com.melmelix.flashback.hellfire;

import com.melmelix.cinema.SceneCam;
import com.melmelix.flashback.hellfire.ch6.Ch6FxEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;

/**
 * Watches for loose ends a scene leaves on a player: a scene camera held well past its moves,
 * and deadlines on a part that must be forced on if it runs too long. When one trips, the
 * player's view and ride are given back.
 */
final class SceneWatch {

    /** Ticks past its moves a camera may stay on after its scene moved to another part. */
    static final int ORPHAN_GRACE = 40;  // 2 s

    /** Ticks past its moves a camera may stay on at all while the show is not asking. */
    static final int HOLD_GRACE = 2400;  // 2 min

    /** Ticks past its moves a camera may stay on during danger while the show is not asking. */
    static final int FIGHT_GRACE = 200;  // 10 s

    /** A last key at least this long is a hold, not a move, and is not counted. */
    private static final int HOLD = 1000;

    /** Everything this watch knows about one player's scene. */
    private static final class Watch {
        // the scene camera: when it started, how long its moves run, the part it belongs to
        long camStart; int camMoves; int camPart = Integer.MIN_VALUE; boolean cam;

        // a deadline: the part it belongs to, its length, the ticks counted so far, and what it is
        int dlPart = Integer.MIN_VALUE; int dlTicks; int dlT; String dlWhat;
        // what to run when the deadline passes
        BiConsumer<Hellfire.Show, ServerPlayer> dlForce;
    }

    private static final Map<UUID, Watch> BY = new ConcurrentHashMap<>();

    private SceneWatch() {}

    private static Watch of(ServerPlayer p) {
        return BY.computeIfAbsent(p.getUUID(), k -> new Watch());
    }

    /** A scene camera started: note when, and how long its moves run. */
    static void camStarted(ServerPlayer p, List<SceneCam.Key> keys) {
        if (p == null || p.server == null) return;
        int moves = 0;
        // Sums key lengths as the time the camera is moving; only a final key of HOLD ticks or
        // more is left out, as an open-ended hold.
        for (int i = 0; i < keys.size(); i++) {
            int t = keys.get(i).ticks();
            if (i == keys.size() - 1 && t >= HOLD) break;
            moves += t;
        }
        Watch w = of(p);
        w.cam = true;
        w.camStart = p.server.getTickCount();
        w.camMoves = moves;
        // The part is filled in on the first tick after start, since camStarted is not told which
        // part is running.
        w.camPart = Integer.MIN_VALUE;
    }

    /** The scene handed the camera back itself: nothing left to watch on it. */
    static void camEnded(ServerPlayer p) {
        Watch w = p == null ? null : BY.get(p.getUUID());
        if (w != null) w.cam = false;
    }

    /** Sets a deadline of {@code ticks} on {@code part}; if the part is still running when it
     * passes, {@code force} is run to push the scene on. */
    static void deadline(ServerPlayer p, int part, int ticks, String what,
                         BiConsumer<Hellfire.Show, ServerPlayer> force) {
        if (p == null) return;
        Watch w = of(p);
        w.dlPart = part; w.dlTicks = ticks; w.dlT = 0; w.dlWhat = what;
        w.dlForce = force;
    }

    /** Forgets everything watched for this player. */
    static void clear(ServerPlayer p) {
        if (p != null) BY.remove(p.getUUID());
    }

    /** Gives the player back their camera and ride. */
    static void restore(Hellfire.Show s, ServerPlayer p) {
        Ch6.endCam(p);
        HfRider.chainRest(p);
        if (p.getVehicle() instanceof Ch6FxEntity) p.stopRiding();
    }

    /**
     * One tick of the watch for the part the show is on: runs an expired deadline, then checks
     * whether the scene camera has been held too long.
     */
    static void tick(Hellfire.Show s, ServerPlayer p, int part) {
        Watch w = BY.get(p.getUUID());
        if (w == null) return;
        if (w.dlForce != null) {
            // A deadline only counts on its own part; once the show leaves that part it is dropped
            // without running.
            if (w.dlPart != part) w.dlForce = null;          // the scene moved on by itself
            else if (s.asking) ;              // no counting while the show is asking
            else if (++w.dlT > w.dlTicks) {
                BiConsumer<Hellfire.Show, ServerPlayer> force = w.dlForce;
                // Cleared before running so a force that sets a new deadline keeps it.
                w.dlForce = null;
                Hellfire.LOG.warn("Infinity Bound: Hellfire: {} ran past its {} ticks for {}; forcing it on",
                    w.dlWhat, w.dlTicks, p.getGameProfile().getName());
                // The view and ride are given back and danger is cleared before the force runs, so
                // the forced scene starts from a plain state.
                restore(s, p);
                s.danger = false;
                force.accept(s, p);
                // Returns so the camera checks do not run against the view just restored.
                return;
            }
        }
        if (!w.cam) return;
        if (!SceneCam.playing(p)) { w.cam = false; return; }  // finished itself
        // Records the part on the first watched tick; later ticks compare against it to see if the
        // scene moved on.
        if (w.camPart == Integer.MIN_VALUE) w.camPart = part;
        // Ticks past the end of the moves; negative while the camera is still moving, so no check
        // trips.
        long over = p.server.getTickCount() - w.camStart - w.camMoves;
        boolean orphan = w.camPart != part && over > ORPHAN_GRACE;
        boolean stale = over > HOLD_GRACE && !s.asking;
        boolean fight = s.danger && !s.asking && over > FIGHT_GRACE;
        if (orphan || stale || fight) {
            Hellfire.LOG.warn("Infinity Bound: Hellfire: a scene camera was left on {} ({} ticks past its moves, {}); giving the view back",
                p.getGameProfile().getName(), over,
                orphan ? "its scene moved on" : fight ? "held over a fight" : "held too long");
            w.cam = false;
            restore(s, p);
        }
    }

}
