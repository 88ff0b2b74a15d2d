package com.melmelix.ironman.hulkbuster.moves;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.HulkbusterAction;
import com.melmelix.ironman.hulkbuster.HulkbusterMoves;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.melmelix.ironman.hulkbuster.HulkbusterPilot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The Hulkbuster combat layer: the move table, one active run per
 * pilot, a one-entry input buffer, and the gem-slot bridge.
 *
 * <p>A move is data; {@link HulkbusterMove.Run} is one execution of it. Runs
 * are created on a press and stepped every server tick by {@link #tick}.
 */
public final class HulkbusterCombat {

    /**
     * One bufferable request: the move to play and the tick count the press
     * landed at. The buffer holds one entry per pilot (the latest press wins).
     */
    private record Queued(HulkbusterMove move, int at) { }

    /**
     * An EnumMap keeps moves in GemAbility declaration order, which is the order moves() returns.
     * Registering a second move for the same ability replaces the first.
     */
    private static final Map<GemAbility, HulkbusterMove> MOVES = new EnumMap<>(GemAbility.class);
    /**
     * Holds at most one active run per pilot. A pilot is "busy" exactly while an entry exists
     * here.
     */
    private static final Map<UUID, HulkbusterMove.Run> RUNS = new HashMap<>();
    private static final Map<UUID, Queued> QUEUE = new HashMap<>();
    private static boolean booted;
    private static TitansWrath titan;

    private HulkbusterCombat() {
    }

    /**
     * Safe to call more than once; only the first call registers moves. Titan's Wrath is also kept
     * in its own field because the attack button and the hold timeout in tick() treat it
     * specially.
     */
    public static void bootstrap() {
        if (booted) {
            return;
        }
        booted = true;
        titan = new TitansWrath();
        register(titan);
        register(new ContainmentClamp());
        register(new Pulverizer());
        HbMoveSet.register();
        register(new VeronicaContainment());
    }

    /**
     * The fist button: a press starts (or presses) Titan's Wrath and marks it
     * held, a release lets go of a running Titan's Wrath.
     */
    public static void attack(ServerPlayer player, boolean down) {
        // A release, or any event before bootstrap, lands here. A release only lets go of a run
        // that is Titan's Wrath; any other run ignores the fist button.
        if (titan == null || !down) {
            if (titan == null) {
                return;
            }
            HulkbusterMove.Run run = RUNS.get(player.getUUID());
            if (run != null && run.move == titan) {
                run.held = false;
                run.release();
            }
            return;
        }
        press(player, titan);
        // The press may have started a run, been forwarded to a running one, or been ignored or
        // buffered. The held flag is set only if Titan's Wrath is the run now active.
        HulkbusterMove.Run run = RUNS.get(player.getUUID());
        if (run != null && run.move == titan) {
            run.held = true;
        }
    }

    /** Register a move and surface it on its gem slot. */
    public static void register(HulkbusterMove move) {
        MOVES.put(move.ability, move);
        ServerAbilities.register(move.ability, new com.melmelix.ability.AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                HulkbusterCombat.press(player, move);
                // Returning false, with the run's sync/cooldown handled here, keeps the generic
                // ability layer from acting on the press itself.
                return false;
            }

            @Override
            public void hold(ServerPlayer player, boolean started) {
                HulkbusterMove.Run run = HulkbusterCombat.RUNS.get(player.getUUID());
                if (started) {
                    HulkbusterCombat.press(player, move);
                    // Looks the run up again, because the press may have just created it.
                    run = HulkbusterCombat.RUNS.get(player.getUUID());
                }
                if (run == null || run.move != move) {
                    return;
                }
                run.held = true;
                // Records when the last hold signal arrived. tick() releases the hold if this goes
                // stale for more than 5 ticks.
                run.heldAt = run.age;
            }

            @Override
            public void release(ServerPlayer player) {
                HulkbusterMove.Run run = HulkbusterCombat.RUNS.get(player.getUUID());
                // A release with no matching held run is ignored, so stray releases cannot end a
                // different move.
                if (run != null && run.move == move && run.held) {
                    run.held = false;
                    run.release();
                }
            }

            @Override
            public int state(ServerPlayer player) {
                HulkbusterMove.Run run = HulkbusterCombat.RUNS.get(player.getUUID());
                // A running move reports its live bar state. Otherwise the slot shows the move's
                // idle state for this player.
                return run != null && run.move == move ? move.barState(run) : move.idleState(player);
            }
        });
    }

    public static HulkbusterMove move(GemAbility ability) {
        return MOVES.get(ability);
    }

    /** All registered moves, in ability order. */
    public static List<HulkbusterMove> moves() {
        // Returns a fresh copy, so callers cannot alter the table.
        return new ArrayList<>(MOVES.values());
    }

    public static HulkbusterMove.Run current(ServerPlayer player) {
        return RUNS.get(player.getUUID());
    }

    public static boolean busy(ServerPlayer player) {
        return RUNS.containsKey(player.getUUID());
    }

    public static boolean running(ServerPlayer player, GemAbility ability) {
        HulkbusterMove.Run run = RUNS.get(player.getUUID());
        return run != null && run.move.ability == ability;
    }

    /**
     * The slot press, shared by the gem bridge and the attack-key bridge.
     * Ignored unless the player is piloting, alive and the suit is not broken.
     */
    static void press(ServerPlayer player, HulkbusterMove move) {
        if (!HulkbusterPilot.piloting(player) || !player.isAlive() || HulkbusterPilot.broken(player)) {
            return;
        }
        HulkbusterMove.Run run = RUNS.get(player.getUUID());
        if (run != null) {
            if (run.move == move) {
                // Same move pressed again: forwarded to the running move.
                run.press();
            } else if (run.recovering() || run.age > 0) {
                // Any other move's input is buffered and started once the
                // channel frees.
                QUEUE.put(player.getUUID(), new Queued(move, player.tickCount));
            }
            return;
        }
        begin(player, move);
    }

    private static void begin(ServerPlayer player, HulkbusterMove move) {
        if (!ServerAbilities.isReady(player, move.ability)) {
            return;
        }
        HulkbusterMoves.dropOldHolds(player);
        // Old holds are dropped before the clash/guard check, so a rejected move still clears
        // them.
        if (HbGrapple.clashing(player) || HbGuard.blocksMoves(player, move)) {
            // The clash/guard owns the channel; the move is simply dropped -
            // never buffered, so a mashed slot cannot fire late on release.
            return;
        }
        // start may return null to refuse; then nothing is stored and no sync is sent.
        HulkbusterMove.Run run = move.start(player);
        if (run == null) {
            return;
        }
        RUNS.put(player.getUUID(), run);
        // Sync value 0 marks the slot as active/no cooldown for the client.
        ServerAbilities.sync(player, move.ability, 0);
    }

    /**
     * Starts an already built run on the spot, if the channel is free and
     * the pilot can act.
     */
    static boolean start(ServerPlayer player, HulkbusterMove.Run run) {
        if (run == null || RUNS.containsKey(player.getUUID())
                || !HulkbusterPilot.piloting(player) || !player.isAlive()
                || HulkbusterPilot.broken(player)) {
            return false;
        }
        RUNS.put(player.getUUID(), run);
        ServerAbilities.sync(player, run.move.ability, 0);
        return true;
    }

    /** Per-server-tick driver. */
    public static void tick(ServerPlayer player) {
        HulkbusterMove.Run run = RUNS.get(player.getUUID());
        if (run != null) {
            // Age counters advance before the move's tick, so the first tick() sees age 1.
            run.age++;
            run.stageAge++;
            boolean more;
            try {
                more = run.tick();
            } catch (RuntimeException ex) {
                // One move's bug must never wedge the pilot's channel: the
                // run is torn down and the error is rethrown.
                RUNS.remove(player.getUUID());
                // finish runs after removal, so end() cannot see itself as still current.
                finish(player, run, true);
                throw ex;
            }
            // The run may already have been removed during its own tick -
            // never finish twice.
            if (!more && RUNS.get(player.getUUID()) == run) {
                RUNS.remove(player.getUUID());
                finish(player, run, false);
            }
        }
        // A held hold-style move (other than Titan's Wrath) is released once
        // no hold signal has arrived for more than 5 ticks.
        run = RUNS.get(player.getUUID());
        if (run != null && run.held && run.move != titan && run.move.ability.isHold()
                && run.age - run.heldAt > 5) {
            run.held = false;
            run.release();
        }
        Queued queued = QUEUE.get(player.getUUID());
        // While busy, the entry waits, but it is discarded after 60 ticks (3 seconds at 20 TPS).
        if (queued == null || RUNS.containsKey(player.getUUID())) {
            // A queued entry must not outlive its usefulness while the
            // channel stays busy.
            if (queued != null && player.tickCount - queued.at() > 60) {
                QUEUE.remove(player.getUUID());
            }
            return;
        }
        QUEUE.remove(player.getUUID());
        // Once the channel frees, a buffered press still fires if it is no older than BUFFER_TICKS
        // + 6, with a minimum of 2. For example, BUFFER_TICKS 4 allows 10 ticks. An older entry is
        // dropped without starting.
        if (player.tickCount - queued.at() <= Math.max(2, HulkbusterMovesConfig.get(HulkbusterMovesConfig.BUFFER_TICKS) + 6)) {
            begin(player, queued.move());
        }
    }

    /** Interrupts the current run and clears the buffer. */
    public static void cancel(ServerPlayer player) {
        QUEUE.remove(player.getUUID());
        HulkbusterMove.Run run = RUNS.remove(player.getUUID());
        if (run == null) {
            return;
        }
        finish(player, run, true);
        if (HulkbusterPilot.piloting(player)) {
            // Tell the client the action has ended.
            HulkbusterNet.sendAction(player, HulkbusterAction.NONE, 0f);
        }
    }

    /**
     * The cooldown/sync in finally runs even if end() throws, so the slot is never left stuck
     * active.
     */
    private static void finish(ServerPlayer player, HulkbusterMove.Run run, boolean interrupted) {
        try {
            run.end(interrupted);
        } finally {
            if (run.cooldown > 0) {
                ServerAbilities.startCooldown(player, run.move.ability, run.cooldown);
            } else {
                ServerAbilities.sync(player, run.move.ability, 0);
            }
            // Only a completed run is passed on to the grapple logic.
            if (!interrupted) {
                HbGrapple.afterRun(player);
            }
        }
    }

    /**
     * Clears state by UUID without needing a live player. No end() or cooldown runs here.
     */
    public static void forget(UUID id) {
        RUNS.remove(id);
        QUEUE.remove(id);
    }
}
