package com.melmelix.bossfight;

import com.melmelix.flight.Flight;
import com.melmelix.power.Cognition;
import com.melmelix.storm.LightningMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Suspends flight and lightning mode when a cutscene hold starts and resumes them
 * once the player has been free for a few ticks.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ModeResume {

    private ModeResume() {}

    /** Ticks without a hold before the modes are resumed. */
    private static final int FREE_FOR = 3;

    /** How recent a flight stop must be to be taken over. */
    private static final int STOPPED_WITHIN = 3;

    /** UUID -> modes suspended for that player. */
    private static final Map<UUID, Saved> SAVED = new ConcurrentHashMap<>();

    private static final class Saved {
        final ResourceKey<Level> dimension;
        Flight.Source flight;
        int lightningLeft;
        int lightningHealth;
        int free;

        Saved(ResourceKey<Level> dimension) {
            this.dimension = dimension;
        }

        boolean empty() {
            return this.flight == null && this.lightningLeft <= 0;
        }
    }

    /**
     * Records the modes the player loses to a hold. An entry from another dimension is
     * dropped first; lightning values keep the larger of old and new.
     */
    static void capture(ServerPlayer player) {
        Saved s = SAVED.get(player.getUUID());
        // Saved modes belong to one dimension; an entry from another is forfeited before new ones
        // are saved.
        if (s != null && !s.dimension.equals(player.level().dimension())) {
            drop(player, s, true);
            s = null;
        }
        // Only a flight stopped within the last three ticks is taken over, meaning one the hold
        // itself has just ended.
        Flight.Source stopped = Flight.takeRecentStop(player, STOPPED_WITHIN);
        int[] lightning = LightningMode.suspend(player);
        if (s == null) {
            // Nothing was suspended and nothing is saved, so no entry is made and resume has no
            // work.
            if (stopped == null && lightning == null) return;
            s = new Saved(player.level().dimension());
            SAVED.put(player.getUUID(), s);
        }
        s.free = 0;
        // The first flight source saved is kept; later holds do not replace it.
        if (stopped != null && s.flight == null) s.flight = stopped;
        if (lightning != null) {
            // The larger values are kept, so repeated suspends within one hold never shrink what
            // is resumed.
            s.lightningLeft = Math.max(s.lightningLeft, lightning[0]);
            s.lightningHealth = Math.max(s.lightningHealth, lightning[1]);
        }
    }

    /** Whether modes are waiting to be resumed for the player. */
    public static boolean pending(ServerPlayer player) {
        return SAVED.containsKey(player.getUUID());
    }

    /**
     * Discards the saved modes; suspended lightning is forfeited.
     * {@code online} tells whether the player is still on the server.
     */
    private static void drop(ServerPlayer player, Saved s, boolean online) {
        SAVED.remove(player.getUUID());
        // Only suspended lightning needs forfeiting; saved flight is just discarded.
        if (s != null && s.lightningLeft > 0) LightningMode.forfeit(player, online);
    }

    private static void restore(ServerPlayer player, Saved s) {
        // Removed before any resume step, so a failing resume cannot restore the same entry again.
        SAVED.remove(player.getUUID());
        // dead, spectating or in another dimension: nothing to resume
        if (!player.isAlive() || player.isSpectator()
                || !s.dimension.equals(player.level().dimension())) {
            if (s.lightningLeft > 0) LightningMode.forfeit(player, true);
            return;
        }
        if (s.flight != null) {
            // Flight from the MIND source goes back through Cognition and every other source
            // through Flight.
            if (s.flight == Flight.Source.MIND) Cognition.resumeFlight(player);
            else Flight.resume(player, s.flight);
        }
        // A lightning resume that fails forfeits the suspended values so they are not lost
        // quietly.
        if (s.lightningLeft > 0 && !LightningMode.resume(player, s.lightningLeft, s.lightningHealth))
            LightningMode.forfeit(player, true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SAVED.isEmpty()) return;
        MinecraftServer server = event.getServer();
        List<UUID> gone = new ArrayList<>();
        for (Map.Entry<UUID, Saved> e : SAVED.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null) {
                gone.add(e.getKey());
            } else {
                Saved s = e.getValue();
                // Any hold sets the counter back, so the modes come back only after three ticks in
                // a row without a hold.
                if (Cutscenes.held(p) || Cutscenes.isHeld(p)) {
                    s.free = 0;
                } else if (++s.free >= FREE_FOR) {
                    restore(p, s);
                }
            }
        }
        // Entries of offline players are removed after the loop, without forfeiting lightning.
        for (UUID id : gone) SAVED.remove(id);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) drop(player, SAVED.get(player.getUUID()), true);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) drop(player, SAVED.get(player.getUUID()), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            drop(player, SAVED.get(player.getUUID()), false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SAVED.clear();
    }
}
