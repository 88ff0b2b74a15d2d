package com.melmelix.mystic.cloak;

import com.melmelix.flight.Flight;
import com.melmelix.mystic.Mystic;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-authoritative state for the cloak's flight features: hover, flight, glide and the
 * emergency catch.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CloakFlight {
    // Modes. Decided here from what the server knows, rather than trusting whatever the
    // client claims it wants.
    public static final int OFF = 0;
    public static final int HOVER = 1;
    public static final int FLIGHT = 2;
    public static final int GLIDE = 3;

    /** Kinds of burst sent with {@link #react}: events to show rather than states. */
    public static final int REACT_FLARE = 1;
    public static final int REACT_WRAP = 2;   // a big hit on a worn cloak
    public static final int REACT_CATCH = 4;  // emergency catch

    /** Transition is an event to SHOW, rather than a state to settle into. */
    public static final int F_TAKEOFF = 1; // launch: show the takeoff flare
    public static final int F_CATCH = 2;   // emergency catch
    public static final int F_LAND = 4;    // ground contact: clear the flight pose fast

    /** Client-display hooks for CloakFlight, with no-op defaults. */
    public interface Listener {
        Listener NONE = new Listener() {};

        /** A player's flight mode changed (took off, settled to glide, landed). */
        default void state(int entity, int mode, boolean fast, int flags, boolean force) {}

        /** A burst happened. */
        default void react(int entity, int kind, long seed) {}

        /**
         * Locally predicted mode of the local player; -1 means "not predicted, use the synced
         * CLIENT state".
         */
        default int localMode(net.minecraft.world.entity.player.Player p) { return -1; }
    }

    public static volatile Listener client = Listener.NONE;

    /** Server state: mode, fast, and the tick the mode began. */
    private record FlightState(int mode, boolean fast, long since) {}

    /** The server's own record of who's flying and how. */
    private static final Map<UUID, FlightState> STATE = new ConcurrentHashMap<>();

    /** Server tick until which fall damage is cancelled, per player. */
    private static final Map<UUID, Long> PROTECT = new ConcurrentHashMap<>();

    /** Who we gave mayfly to, so we only ever take back what we granted. */
    private static final Set<UUID> GAVE_MAYFLY = ConcurrentHashMap.newKeySet();

    /** Last emergency catch time per player, server ticks. Damps repeat catches. */
    private static final Map<UUID, Long> LAST_CATCH = new ConcurrentHashMap<>();

    /** Server only. Last seen Y, turned into a per-tick velocity for the catch to read. */
    private static final Map<UUID, Double> LAST_Y = new ConcurrentHashMap<>();

    /** Client-side mirror (mode, fast) for rendering, keyed by entity id. Maintained from the state packets. */
    private static final Map<Integer, int[]> CLIENT = new ConcurrentHashMap<>();

    private CloakFlight() {}

    // QUERIES

    /** Whether the cloak is worn. */
    public static boolean wearing(Player p) {
        return Mystic.cloak(p);
    }

    /**
     * Permitted: Mystic's flight gate, not grounded (checked on the server only), and no
     * detached sentry.
     */
    public static boolean allowed(Player p) {
        return Mystic.flightAllowed(p)
                && (p.level().isClientSide || !Flight.grounded(p))
                && !CloakSentry.detached(p); // a detached sentry blocks flight
    }

    /**
     * Current mode: the server's record on the server; on the client the local prediction or
     * the synced state.
     */
    public static int mode(Player p) {
        // A null player reads as OFF, so callers can pass whatever they hold without a check.
        if (p == null) return OFF;
        if (p.level().isClientSide) {
            // The local player's prediction wins; otherwise the synced state.
            int local = client.localMode(p);
            // Any negative value from the hook means no prediction; 0 is a real OFF prediction and
            // wins over the synced state.
            if (local >= 0) return local;
            int[] s = CLIENT.get(p.getId());
            return s == null ? OFF : s[0];
        }
        FlightState s = STATE.get(p.getUUID());
        return s == null ? OFF : s.mode;
    }

    /** True if any mode other than OFF is active. */
    public static boolean active(Player p) { return mode(p) != OFF; }

    /** True if in fast flight. */
    public static boolean fast(Player p) {
        if (p == null) return false;
        if (p.level().isClientSide) {
            int[] s = CLIENT.get(p.getId());
            return s != null && s[1] != 0;
        }
        FlightState s = STATE.get(p.getUUID());
        return s != null && s.fast;
    }

    /** Client mirror for renderers, or null if off. */
    public static int[] clientState(int entityId) { return CLIENT.get(entityId); }

    // SERVER: APPLY

    /** Server: end flight, settling into a glide if asked and still airborne with the cloak. */
    public static void stop(ServerPlayer p, boolean settle) {
        if (mode(p) == OFF) return;
        if (settle && !p.onGround() && wearing(p)) {
            set(p, GLIDE, false, 0, true);
        } else {
            set(p, OFF, false, F_LAND, true);
        }
    }

    /**
     * Server: broadcast a burst to the player and everyone tracking them. The seed lets every
     * client animate it the same way.
     */
    public static void react(net.minecraft.server.level.ServerPlayer p, int kind) {
        if (p.connection == null) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new CloakNet.React(p.getId(), kind, p.level().getGameTime() * 31L + p.getId()));
    }

    /**
     * The emergency catch: settle into a glide, or only cushion the landing if the cloak can't
     * catch.
     */
    static void caught(net.minecraft.server.level.ServerPlayer p) {
        // Only a worn cloak, outside vehicles and water, catches.
        if (!wearing(p) || p.isPassenger() || p.isInWater()) {
            protect(p, 40); // Cushion the landing instead.
            return;
        }
        LAST_CATCH.put(p.getUUID(), (long) p.server.getTickCount());
        set(p, GLIDE, false, F_CATCH, true);
        react(p, REACT_CATCH);
    }

    /** Ends flight at once if the player is flying. */
    static void forceOff(net.minecraft.server.level.ServerPlayer p) {
        // Only players with a record are touched, so this never sends a landing or takes mayfly
        // from someone not cloak-flying.
        if (STATE.containsKey(p.getUUID())) set(p, OFF, false, 0, true);
    }

    /** Cushion a fall: drop fall damage for {@code ticks}. */
    static void protect(net.minecraft.server.level.ServerPlayer p, int ticks) {
        long until = p.server.getTickCount() + ticks;
        // Merge keeps the later deadline, so a short cushion never cuts off a longer one already
        // running.
        PROTECT.merge(p.getUUID(), until, Math::max);
        p.resetFallDistance();
    }

    /** Grants mayfly, or takes it back unless cloak flight is active. */
    static void air(net.minecraft.server.level.ServerPlayer p, boolean on) {
        if (on) giveMayfly(p);
        else if (!STATE.containsKey(p.getUUID())) takeMayfly(p);
    }

    /**
     * Server: validate a client REQUEST. A request that can't be granted is answered so the
     * client's optimistic guess gets corrected.
     */
    static void request(net.minecraft.server.level.ServerPlayer p, int mode, boolean fast, int flags) {
        // Bytes outside 0..3 are dropped without a reply; the client's guess is not corrected for
        // them.
        if (mode < OFF || mode > GLIDE) return;
        int now = mode(p);

        // OFF needs no permission.
        if (mode == OFF) {
            // Of the client's flags only F_LAND survives here, so a request cannot trigger a
            // takeoff or catch display.
            if (now != OFF) set(p, OFF, false, flags & F_LAND, false);
            return;
        }
        if (mode == GLIDE) {
            // Needs the cloak, and permission unless already flying.
            if (wearing(p) && (now != OFF || allowed(p))) set(p, GLIDE, false, 0, false);
            else deny(p);
            return;
        }

        if (allowed(p)
                // And not mid-something that flight would corrupt: a vehicle, a bed.
                && !p.isPassenger() && !p.isSleeping()
                // Not while elytra or other flight is in use.
                && !p.isFallFlying() && !Flight.isFlying(p)) {
            set(p, mode, fast && mode == FLIGHT, flags & F_TAKEOFF, false);
        } else {
            deny(p);
        }
    }

    /**
     * Rejects a request: a flying player who isn't gliding is settled into a glide; otherwise
     * the current mode is resent with force so the client corrects its prediction.
     */
    private static void deny(net.minecraft.server.level.ServerPlayer p) {
        FlightState s = STATE.get(p.getUUID());
        // Any active mode maps to GLIDE and no record maps to OFF, so a denied flyer is never
        // dropped straight to the ground.
        int m = s == null ? OFF : s.mode == OFF ? OFF : GLIDE;
        // An active non-glide record is settled into a glide; a glide or no record falls through
        // to the resend.
        if (m == GLIDE && (s == null || s.mode != GLIDE)) {
            set(p, GLIDE, false, 0, true);
            return;
        }
        // Resend the current mode with force.
        if (p.connection != null) {
            // The correction goes only to the requester, since trackers never saw the rejected
            // guess.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                    new CloakNet.State(p.getId(), m, false, 0, true));
        }
    }

    /** Applies a mode: state, mayfly, fall protection, and the broadcast. */
    private static void set(net.minecraft.server.level.ServerPlayer p, int mode, boolean fast,
                            int flags, boolean force) {
        FlightState was = STATE.get(p.getUUID());
        int old = was == null ? OFF : was.mode;
        long now = p.server.getTickCount();

        if (mode == OFF) {
            STATE.remove(p.getUUID());
            // Landing: cancel fall damage for a short while.
            PROTECT.put(p.getUUID(), now + CloakConfig.landProtectTicks());
            takeMayfly(p);
        } else {
            // SINCE: the same mode keeps its start tick.
            STATE.put(p.getUUID(), new FlightState(mode, fast,
                    was != null && was.mode == mode ? was.since : now));
            giveMayfly(p);
        }
        p.resetFallDistance();

        // Broadcast on a change, or when forced.
        if (old != mode || was == null || was.fast != fast || force) {
            if (p.connection != null) {
                net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                        new CloakNet.State(p.getId(), mode, fast, flags, force));
            }
            sounds(p, old, mode, flags);
        }
    }

    /** Plays the transition sounds at the player. */
    private static void sounds(net.minecraft.server.level.ServerPlayer p, int old, int mode, int flags) {
        net.minecraft.server.level.ServerLevel level = p.serverLevel();
        double x = p.getX(), y = p.getY() + 1, z = p.getZ();
        // Only OFF to active layers two sounds; active to active plays a flap only when the new
        // mode is GLIDE.
        if (old == OFF && mode != OFF) {
            // The TAKEOFF: the only layered moment.
            level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.PHANTOM_FLAP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.55f);
            level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.4f);
        } else if (mode == OFF && old != OFF) {
            level.playSound(null, x, y, z,
                    net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.8f);
        } else if (mode == GLIDE) {
            level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.PHANTOM_FLAP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 0.7f);
        }
        if ((flags & F_CATCH) != 0) {
            level.playSound(null, x, y, z, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_RESONATE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.2f);
        }
    }

    /** Grants mayfly for the duration of a flight session and remembers that it was ours. */
    private static void giveMayfly(net.minecraft.server.level.ServerPlayer p) {
        if (p.isCreative() || p.isSpectator()) return;
        // Mayfly already held came from elsewhere, so it is not recorded and takeMayfly will leave
        // it alone.
        if (p.getAbilities().mayfly) return; // somebody else's, then
        p.getAbilities().mayfly = true;
        p.onUpdateAbilities();
        GAVE_MAYFLY.add(p.getUUID());
    }

    /** Takes mayfly back, but only if we granted it and other flight isn't still active. */
    private static void takeMayfly(net.minecraft.server.level.ServerPlayer p) {
        // Removing first means the record is cleared even when the creative, spectator or
        // other-flight checks below keep mayfly on.
        if (!GAVE_MAYFLY.remove(p.getUUID())) return;
        if (p.isCreative() || p.isSpectator() || Flight.isFlying(p)) return;
        p.getAbilities().mayfly = false;
        p.getAbilities().flying = false;
        p.onUpdateAbilities();
    }

    // SERVER: TICK + DAMAGE

    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        UUID id = p.getUUID();
        long now = p.server.getTickCount();

        FlightState s = STATE.get(id);
        if (s != null) {
            // These end flight outright.
            if (!wearing(p) || p.isSpectator() || p.isPassenger() || p.isSleeping()
                    || p.isDeadOrDying() || p.isInWater() || p.isInLava()) {
                set(p, OFF, false, 0, true);
                return;
            }
            // Lost permission: settle into a glide.
            if (s.mode != GLIDE && !allowed(p)) {
                set(p, GLIDE, false, 0, true);
                // Re-read so the ground check below sees the GLIDE record just written.
                s = STATE.get(id);
            }

            // A glide that has touched the ground lands.
            if (s.mode == GLIDE && p.onGround() && now - s.since > 4) {
                set(p, OFF, false, F_LAND, true);
                return;
            }

            // Keep fall distance cleared and mayfly granted while flying.
            p.resetFallDistance();
            // Restores mayfly if something else cleared it mid-flight.
            if (!p.isCreative() && !p.getAbilities().mayfly) giveMayfly(p);
            return;
        }

        // Not flying: only the cushion can be left to run down.
        Long until = PROTECT.get(id);
        if (until != null) {
            // The deadline is inclusive: protection until tick 200 still clears fall distance on
            // tick 200 and is removed on tick 201.
            if (now <= until) p.resetFallDistance();
            else PROTECT.remove(id);
        }

        // Emergency catch: detect a hard fall.
        Double ly = LAST_Y.put(id, p.getY());
        // vy is blocks per tick, negative when falling; on the first tick it is 0 so only the
        // distance test can fire.
        double vy = ly == null ? 0 : p.getY() - ly;
        boolean falling = !p.onGround() && (p.fallDistance >= CloakConfig.catchFall()
                            // Or falling fast after at least 3 blocks.
                            || (p.fallDistance >= 3 && vy < -CloakConfig.catchSpeed()));
        if (falling && CloakConfig.emergencyCatch()
                && Mystic.flightAllowed(p)
                && !Flight.grounded(p)
                && !p.isFallFlying() && !p.getAbilities().flying
                && !p.isInWater() && !p.isPassenger()
                && !Flight.isFlying(p)
                // An escape already owns the landing.
                && !CloakEscape.escaping(p)) {
            Long last = LAST_CATCH.get(id);
            // Catches are at least 41 ticks apart; the time is stored even when the sentry fails
            // to catch.
            if (last == null || now - last > 40) {
                LAST_CATCH.put(id, now);
                // With a detached sentry, the sentry catches its owner instead.
                if (CloakSentry.detached(p)) {
                    // The cushion is given only when the sentry reports it caught the owner.
                    if (CloakSentry.catchOwner(p)) protect(p, 60);
                } else {
                    set(p, GLIDE, false, F_CATCH, true);
                    react(p, REACT_CATCH);
                }
            }
        }
    }

    /** Cancels fall damage while flying or protected. */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        if (STATE.containsKey(p.getUUID())
                || PROTECT.getOrDefault(p.getUUID(), -1L) >= p.server.getTickCount()) {
            event.setDamageMultiplier(0);
            event.setDistance(0);
        }
    }

    /**
     * Shows a burst when a worn cloak takes damage: a wrap for big hits, a flare for smaller
     * ones while flying.
     */
    @SubscribeEvent
    public static void onDamaged(net.neoforged.neoforge.event.entity.living.LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)
                || !wearing(p) || event.getNewDamage() <= 0) return;
        // The wrap wins over the flare, and a big hit shows a wrap even when not flying.
        if (event.getNewDamage() >= CloakConfig.wrapDamage()) {
            react(p, REACT_WRAP);
        } else if (STATE.containsKey(p.getUUID())) {
            react(p, REACT_FLARE);
        }
    }

    /** While flying, knockback is scaled by the config. */
    @SubscribeEvent
    public static void onKnockback(net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        if (STATE.containsKey(p.getUUID())) {
            event.setStrength((float) (event.getStrength() * CloakConfig.knockbackKeep()));
        }
    }

    // SERVER: SYNC + CLEANUP

    /**
     * A client that starts tracking a player needs their state right now instead of
     * waiting them to do something.
     */
    @SubscribeEvent
    public static void onTrack(PlayerEvent.StartTracking event) {
        net.minecraft.world.entity.Entity t = event.getTarget();
        if (!(t instanceof net.minecraft.server.level.ServerPlayer target)
                || !(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer viewer)
                || viewer.connection == null) return;
        FlightState s = STATE.get(target.getUUID());
        // A viewer always gets an explicit state, OFF included, so a stale mirror from earlier
        // tracking is overwritten.
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(viewer, s != null
                ? new CloakNet.State(target.getId(), s.mode, s.fast, 0, false)
                : new CloakNet.State(target.getId(), OFF, false, 0, false));
    }

    /** Clears all per-player state on logout, taking back any mayfly we granted. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        // Mayfly is taken back only when flight was active; GAVE_MAYFLY is still cleared either
        // way below.
        if (STATE.remove(id) != null
                && event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) {
            takeMayfly(p);
        }
        PROTECT.remove(id);
        LAST_CATCH.remove(id);
        LAST_Y.remove(id);
        GAVE_MAYFLY.remove(id);
    }

    /** A dimension change ends flight. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p
                && STATE.containsKey(p.getUUID())) {
            set(p, OFF, false, 0, true);
        }
    }

    /** A respawned player starts without flight state, and everyone is told so. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        // The record is dropped without set(), so no landing cushion, sounds or mayfly handling
        // happen here.
        STATE.remove(p.getUUID());
        GAVE_MAYFLY.remove(p.getUUID());
        if (p.connection != null) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                    new CloakNet.State(p.getId(), OFF, false, 0, true));
        }
    }

    /** Death ends flight. */
    @SubscribeEvent
    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer p)) return;
        if (STATE.containsKey(p.getUUID())) set(p, OFF, false, 0, true);
    }

    // CLIENT MIRROR

    static void clientState(int entity, int mode, boolean fast, int flags, boolean force) {
        // OFF removes the entry, which is why clientState returns null for players not flying.
        if (mode == OFF) CLIENT.remove(entity);
        else CLIENT.put(entity, new int[]{mode, fast ? 1 : 0});
        client.state(entity, mode, fast, flags, force);
    }

    /** Clears the client mirror. */
    public static void clientClear() {
        CLIENT.clear();
    }
}
