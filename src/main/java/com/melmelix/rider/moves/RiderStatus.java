package com.melmelix.rider.moves;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Generic client-mirrored entity status conditions for the Rider combat kit. Each status is
 * {id, remainingTicks, strength}: the SERVER is authoritative and broadcasts to trackers via
 * {@link RiderMoveNet.StatusPayload}; the client keeps a map keyed by entity id. Read the same way
 * client-side as server-side.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderStatus {

    /**
     * Status ids are the keys in both maps and in StatusPayload, so each status needs an id no
     * other status uses.
     */
    public static final int SPIRIT = 1; // Spirit Unleashed

    /**
     * Stores the absolute game-time at which the status ends, not the ticks left, so nothing has
     * to be counted down each tick.
     */
    private record StatusEntry(long end, float strength) {
    }

    /** Server-side truth, by entity then status id: end game-time + strength. */
    private static final Map<Integer, Map<Integer, StatusEntry>> SERVER = new HashMap<>();

    /** Client mirror, by entity then status id: {end, strength}. */
    public static final Map<Integer, Map<Integer, float[]>> CLIENT = new ConcurrentHashMap<>();

    private RiderStatus() {
    }

    /** SERVER: give {@code e} the status for {@code ticks} at {@code strength} (ticks<=0 clears it)
     *  and broadcast the change to its trackers. No-op on the client. */
    public static void set(Entity e, int status, int ticks, float strength) {
        if (!(e.level() instanceof ServerLevel level)) {
            return;
        }
        // The per-entity map is created even when clearing; an empty map left behind is removed by
        // the next sweep.
        Map<Integer, StatusEntry> m = SERVER.computeIfAbsent(e.getId(), k -> new HashMap<>());
        if (ticks <= 0) {
            // Clearing a status that is absent sends no packet, so no redundant clears are
            // broadcast.
            if (m.remove(status) == null) {
                return; // nothing to clear
            }
        } else {
            m.put(status, new StatusEntry(level.getGameTime() + ticks, strength));
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e,
                new RiderMoveNet.StatusPayload(e.getId(), status, Math.max(0, ticks), strength));
    }

    /** Remaining ticks of {@code status} on {@code e} (0 = absent). Side-aware read. */
    public static int ticks(Entity e, int status) {
        if (e == null) {
            return 0;
        }
        if (e.level().isClientSide) {
            Map<Integer, float[]> m = CLIENT.get(e.getId());
            float[] s = m == null ? null : m.get(status);
            // The stored end is a float, so large game times lose precision and the remaining
            // ticks here are only approximate.
            return s == null ? 0 : Math.max(0, (int) (s[0] - e.level().getGameTime()));
        }
        Map<Integer, StatusEntry> m = SERVER.get(e.getId());
        StatusEntry s = m == null ? null : m.get(status);
        return s == null ? 0 : (int) Math.max(0, s.end - e.level().getGameTime());
    }

    public static boolean active(Entity e, int status) {
        return ticks(e, status) > 0;
    }

    /** Remaining strength (0 if absent). Side-aware. */
    public static float strength(Entity e, int status) {
        // Checked first so the chained lookups below can't hit a missing map entry: if the status
        // has ticks left, both lookups exist.
        if (ticks(e, status) <= 0) {
            return 0f;
        }
        if (e.level().isClientSide) {
            return CLIENT.get(e.getId()).get(status)[1];
        }
        return SERVER.get(e.getId()).get(status).strength;
    }

    /** Expire the server map (~1 Hz). */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Sweeps only once every 20 server ticks, and skips entirely when nothing is stored.
        if (SERVER.isEmpty() || event.getServer().getTickCount() % 20 != 0) {
            return;
        }
        // The overworld's clock is used for every entity, so this relies on the game time being
        // shared across dimensions.
        long now = event.getServer().overworld().getGameTime();
        Iterator<Map.Entry<Integer, Map<Integer, StatusEntry>>> it = SERVER.entrySet().iterator();
        while (it.hasNext()) {
            Map<Integer, StatusEntry> m = it.next().getValue();
            // The 40-tick grace keeps entries briefly after they end; reads already report 0 ticks
            // once the end has passed.
            m.values().removeIf(s -> s.end < now - 40); // grace past end before evicting
            if (m.isEmpty()) {
                // Emptied entity maps are dropped so that entity ids which are gone don't pile up.
                it.remove();
            }
        }
    }

    /** Catch a fresh tracker up on entities that already hold statuses. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        Entity t = event.getTarget();
        Map<Integer, StatusEntry> m = SERVER.get(t.getId());
        if (m == null) {
            return;
        }
        long now = t.level().getGameTime();
        m.forEach((id, s) -> {
            // Only live statuses are sent, with the ticks still left, so a new viewer's end time
            // matches the server's.
            if (s.end > now) {
                PacketDistributor.sendToPlayer(viewer,
                        new RiderMoveNet.StatusPayload(t.getId(), id, (int) (s.end - now), s.strength));
            }
        });
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Clears the static map so statuses can't carry over into the next server started in the
        // same JVM, where entity ids are reused.
        SERVER.clear();
    }
}
