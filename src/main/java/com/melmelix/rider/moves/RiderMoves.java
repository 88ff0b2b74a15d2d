package com.melmelix.rider.moves;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.chain.ChainLasso;
import com.melmelix.rider.chain.ChainWhip;
import com.melmelix.rider.moves.kit1.Kit1;
import com.melmelix.rider.moves.kit2.Kit2;
import com.melmelix.rider.moves.kit3.Kit3;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side registry and drive loop for Rider moves. Each player has at most
 * one run; while an exclusive run is outside its recovery it blocks M1 and
 * other moves. Turning the Flame off, death, logout and dimension change end
 * the run. Pressing the same ability again is passed to the running move.
 *
 * <p>Hold moves refresh {@link RiderMove.Run#lastHeld} on every hold packet;
 * if no packet arrives for more than 8 ticks the move is released, as if the
 * release packet had arrived.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderMoves {

    /**
     * Keyed by ability, so registering a second move for the same ability replaces the first.
     */
    private static final Map<GemAbility, RiderMove> MOVES = new EnumMap<>(GemAbility.class);
    /**
     * Keyed by player UUID, one run per player; only touched from the server thread through events
     * and enqueued packet work.
     */
    private static final Map<UUID, RiderMove.Run> RUNS = new HashMap<>();

    /** Client-side check for whether the player's run blocks M1. */
    public static Predicate<Player> clientBusy = p -> false;

    private RiderMoves() {}

    public static void bootstrap() {
        // Each kit registers its moves.
        Kit1.moves();
        Kit2.moves();
        Kit3.moves();

        // Turning the Flame off cancels the run.
        Rider.addFlameListener((player, on) -> {
            // The Flame turning on does nothing here; only turning it off clears the run.
            if (!on) cancel(player);
        });
    }

    /** Install a move and register it as a server-side ability handler. */
    public static void register(RiderMove move) {
        MOVES.put(move.ability, move);
        ServerAbilities.register(move.ability,
                new AbilityHandler() {
                    @Override public boolean press(ServerPlayer player) {
                        return RiderMoves.press(player, move);
                    }
                    @Override public void hold(ServerPlayer player, boolean started) {
                        RiderMoves.hold(player, move, started);
                    }
                    @Override public void release(ServerPlayer player) {
                        RiderMoves.release(player, move.ability);
                    }
                    @Override public int state(ServerPlayer player) {
                        RiderMove.Run r = RUNS.get(player.getUUID());
                        // The bar shows run state only when this move is the one running; another
                        // move's run leaves this bar idle.
                        return r != null && r.move == move ? move.barState(r) : move.idleState(player);
                    }
                });
    }

    public static RiderMove get(GemAbility ability) {
        return MOVES.get(ability);
    }

    /** Every installed move. */
    public static Collection<RiderMove> all() {
        return MOVES.values();
    }

    /** The run a player is performing, or null. */
    public static RiderMove.Run running(Player player) {
        return player == null ? null : RUNS.get(player.getUUID());
    }

    public static boolean running(Player player, GemAbility ability) {
        RiderMove.Run r = running(player);
        return r != null && r.move.ability == ability;
    }

    /** Whether M1 is blocked by an exclusive run outside its recovery.
     *  Client-side this reads {@link #clientBusy}. */
    public static boolean blocksM1(Player player) {
        if (player == null) return false;
        // The client has no RUNS entries, so it defers to the predicate the client installs.
        if (player.level().isClientSide) return clientBusy.test(player);
        RiderMove.Run r = RUNS.get(player.getUUID());
        return r != null && r.exclusive() && !r.recovering();
    }

    // ---- server side -------------------------------------------------------

    /**
     * Start the move, or pass the press to it if it is already running.
     * @return true if a new run started
     */
    static boolean press(ServerPlayer p, RiderMove move) {
        if (!Rider.isFlameOn(p) || !p.isAlive() || p.isSpectator()) return false;

        RiderMove.Run cur = RUNS.get(p.getUUID());
        if (cur != null) {
            if (cur.move == move) {            // pressed again while running
                // A repeat press goes to the run itself and reports no new start, so the caller
                // does not treat it as a fresh use.
                cur.press();
                return false;
            }
            // An exclusive run cannot be replaced before its recovery.
            if (cur.exclusive() && !cur.recovering()) {
                RiderMove.refuse(p, "busy");
                return false;
            }
        }
        // Some moves can't be used while riding.
        if (p.isPassenger() && !move.usableMounted()) {
            RiderMove.refuse(p, "mounted");
            return false;
        }
        // A lasso in use blocks every move; a whip swing only yields to
        // moves that cancel M1.
        if (ChainLasso.busy(p)) {
            RiderMove.refuse(p, "busy");
            return false;
        }
        boolean swinging = ChainWhip.busy(p);
        if (swinging && !move.cancelsM1()) {
            RiderMove.refuse(p, "busy");
            return false;
        }

        // start runs before the old run is finished, so a move that declines to start leaves the
        // current run and any whip swing untouched.
        RiderMove.Run run = move.start(p);
        if (run == null) return false;           // the move declined to start
        if (swinging) ChainWhip.cancel(p);
        // The old run ends as not interrupted and may still apply its cooldown before the new run
        // takes the slot.
        if (cur != null) finish(cur, false);     // the newest press wins the slot
        RUNS.put(p.getUUID(), run);
        send(run, false);
        RiderStoryMastery.moveUsed(p);
        return true;
    }

    static void hold(ServerPlayer p, RiderMove move, boolean started) {
        RiderMove.Run cur = RUNS.get(p.getUUID());
        if (started) {
            // Repeated started-hold packets must not restart a running move.
            if (cur != null && cur.move == move) return; // already running
            // Start the move from the hold if the ability is ready.
            if (ServerAbilities.isReady(p, move.ability)
                    && press(p, move)) {
                RiderMove.Run r = RUNS.get(p.getUUID());
                // Seeding lastHeld from the new run's age keeps the 8-tick release watchdog from
                // firing on the first tick; age is clamped because it may start negative.
                if (r != null) r.lastHeld = Math.max(0, r.age);
            }
        } else {
            // Holds after release are ignored so a late packet cannot re-arm a released move.
            if (cur != null && cur.move == move && !cur.released) {
                cur.lastHeld = Math.max(0, cur.age);
                cur.holding();
            }
        }
    }

    public static void release(ServerPlayer p, GemAbility ability) {
        RiderMove.Run cur = RUNS.get(p.getUUID());
        // Only hold moves respond, and only once; later releases, or releases for another ability,
        // do nothing.
        if (cur != null && cur.move.ability == ability && cur.move.hold() && !cur.released) {
            cur.released = true;
            cur.held = false;
            cur.released();
        }
    }

    /**
     * Put an existing run into the player's slot without restarting it.
     * Fails if the player already has a run or the Flame is off.
     */
    public static boolean resume(ServerPlayer p, RiderMove.Run run) {
        // Never displaces a run already in the slot.
        if (RUNS.containsKey(p.getUUID()) || !Rider.isFlameOn(p)) return false;
        RUNS.put(p.getUUID(), run);
        send(run, false);
        return true;
    }

    /** Cancel any run (death, logout, dimension change, flame off). */
    public static void cancel(ServerPlayer p) {
        RiderMove.Run r = RUNS.get(p.getUUID());
        if (r != null) finish(r, true);
    }

    private static void finish(RiderMove.Run r, boolean interrupted) {
        // Two-argument remove clears the slot only if it still holds this run, so finishing a
        // replaced run cannot evict its successor.
        RUNS.remove(r.p.getUUID(), r);
        try {
            // A failing end is logged and swallowed so the ended state and cooldown still go out
            // and the player is not left stuck.
            r.end(interrupted);
        } catch (RuntimeException ex) {
            LogUtils.getLogger().warn("Rider move {} failed to end", r.move.ability, ex);
        }
        send(r, true);
        // A zero or negative cooldown still syncs the ability so the client clears its bar.
        if (r.cooldown > 0) {
            ServerAbilities.startCooldown(r.p, r.move.ability, r.cooldown);
        } else {
            ServerAbilities.sync(r.p, r.move.ability, 0);
        }
    }

    private static void send(RiderMove.Run r, boolean ended) {
        // Every send clears dirty, so the tick loop resends only after the run changes again.
        r.dirty = false;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(r.p, payload(r, ended));
    }

    private static RiderMoveNet.StatePayload payload(RiderMove.Run r, boolean ended) {
        Vec3 pt = r.point;
        return new RiderMoveNet.StatePayload(r.p.getId(), r.move.ability.ordinal(),
                ended ? -1 : r.stage, r.data,
                r.target == null ? -1 : r.target.getId(),
                pt != null, pt == null ? 0 : (float) pt.x,
                pt == null ? 0 : (float) pt.y, pt == null ? 0 : (float) pt.z,
                Math.max(0, r.age));
    }

    // ---- drive loop ----------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (RUNS.isEmpty()) return;
        // Iterates a copy because finish, press and resume can change RUNS during the loop.
        List<RiderMove.Run> runs = new ArrayList<>(RUNS.values());
        for (RiderMove.Run r : runs) {
            ServerPlayer p = r.p;
            // The last check catches a stale player object left over after a relog or respawn,
            // which would otherwise keep driving an old run.
            if (p.isRemoved() || !p.isAlive() || !Rider.isFlameOn(p) || !Rider.contractWorn(p)
                    || p.server.getPlayerList().getPlayer(p.getUUID()) != p) {
                finish(r, true);
                continue;
            }
            r.age++;
            r.stageAge++;
            // A hold move with no hold packet for more than 8 ticks is
            // released, in case the release packet was lost.
            if (r.move.hold() && !r.released && r.age - r.lastHeld > 8) {
                release(p, r.move.ability);
            }
            boolean go;
            try {
                // A tick that throws is treated as a normal finish, so cooldown still applies.
                go = r.tick();
            } catch (RuntimeException ex) {
                LogUtils.getLogger().warn("Rider move {} failed", r.move.ability, ex);
                go = false;
            }
            if (!go) {
                // Only finish the run if it still holds the player's slot.
                if (RUNS.get(p.getUUID()) == r) finish(r, false);
            } else if (r.dirty) {
                send(r, false);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) cancel(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) cancel(p);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) cancel(p);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer viewer) {
            RiderMove.Run r = RUNS.get(target.getUUID());
            // A new viewer would otherwise see nothing until the next dirty send; only the viewer
            // gets this copy.
            if (r != null) PacketDistributor.sendToPlayer(viewer, payload(r, false));
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears without finishing runs, so no end, packets or cooldowns go out during shutdown.
        RUNS.clear();
    }
}
