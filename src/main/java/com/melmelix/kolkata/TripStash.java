package com.melmelix.kolkata;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.flashback.Stash;
import com.melmelix.flight.Flight;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps a player's own inventory while they are in Kolkata, using Flashback's {@link Stash} with Kolkata's
 * level as the place, and gives it back when they leave.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TripStash {

    private TripStash() {
    }

    public static final Stash.Pocket POCKET = new Stash.Pocket("melmelix_kolkata_stash", Kolkata::isLevel);

    /**
     * Entering: switches off flight and every ability, then stashes the inventory together with where the
     * player came from.
     */
    static void take(ServerPlayer p) {
        // A disconnected player is skipped so nothing is stashed for someone who has already gone.
        if (p == null || p.hasDisconnected()) {
            return;
        }
        // Failures switching powers off are logged and ignored so the inventory is still stashed.
        try {
            Flight.stop(p);
            // The predicate accepts every name, so all abilities are silenced.
            ServerAbilities.silence(p, name -> true);
        } catch (RuntimeException e) {
            KolkataTrip.LOG.warn("Infinity Bound: couldn't switch a player's powers off before Kolkata", e);
        }
        // Already inside Kolkata, there is no outside place to remember.
        Stash.Return back = Kolkata.isLevel(p.level()) ? null : new Stash.Return(p.level().dimension(), p.position(), p.getYRot());
        POCKET.save(p, back);
        p.displayClientMessage(Component.translatable("message.melmelix.kolkata.stashed").withStyle(ChatFormatting.GRAY), false);
    }

    /** Whether this player has a stash waiting. */
    public static boolean holds(ServerPlayer p) {
        return p != null && POCKET.has(p.server, p.getUUID());
    }

    /** Players who logged in inside Kolkata with an unconfirmed pocket; their next return restores it again. */
    private static final Set<UUID> REDO = ConcurrentHashMap.newKeySet();

    /**
     * Restores the stash. Returns whether there was anything to restore; the "restored" message is only shown
     * when a pocket was actually held.
     */
    static boolean giveBack(ServerPlayer p) {
        if (p == null) {
            return false;
        }
        MinecraftServer server = p.server;
        // REDO is drained whether or not it applies; a player logged in inside Kolkata with an
        // unconfirmed pocket gets a restore even when has reports no stash.
        boolean redo = REDO.remove(p.getUUID()) && POCKET.unconfirmed(server, p.getUUID());
        if (!POCKET.has(server, p.getUUID()) && !redo) {
            return false;
        }
        // Read before restore, since restoring clears the pocket and has would then be false.
        boolean held = POCKET.has(server, p.getUUID());
        // The restore runs on the redo path too, but the message is shown only when a pocket was
        // actually held.
        POCKET.restore(p, false);
        if (held) {
            p.displayClientMessage(Component.translatable("message.melmelix.kolkata.restored").withStyle(ChatFormatting.GRAY), false);
        }
        return true;
    }

    /** Leaving Kolkata for another dimension gives the stash back. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (Kolkata.isLevel(event.getFrom()) && !Kolkata.isLevel(event.getTo())) {
            giveBack(p);
        }
    }

    /** Respawning outside Kolkata while holding a stash gives it back. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && !Kolkata.isLevel(p.level()) && holds(p)) {
            giveBack(p);
        }
    }

    /** Players who logged in outside Kolkata still holding a stash, with the server tick at which to restore it. */
    private static final Map<UUID, Integer> PENDING = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        if (!Kolkata.isLevel(p.level()) && holds(p)) {
            // The restore is delayed by 10 server ticks after login, for example login at tick 500
            // restores at tick 510 or later.
            PENDING.put(p.getUUID(), p.server.getTickCount() + 10);
        } else if (Kolkata.isLevel(p.level()) && POCKET.unconfirmed(p.server, p.getUUID())) {
            REDO.add(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both queues are per session; logging in again rebuilds them from the pocket state.
        PENDING.remove(event.getEntity().getUUID());
        REDO.remove(event.getEntity().getUUID());
    }

    /** Restores the stashes of logged-in players once their short delay after login has passed. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        // Iterates a copy so entries can be removed from PENDING during the loop.
        for (Map.Entry<UUID, Integer> e : Map.copyOf(PENDING).entrySet()) {
            if (now < e.getValue()) {
                continue;
            }
            PENDING.remove(e.getKey());
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // A player who went into Kolkata before the delay ended is skipped and the entry is
            // still dropped; leaving later triggers giveBack through the dimension event.
            if (p != null && !Kolkata.isLevel(p.level())) {
                giveBack(p);
            }
        }
    }

    /**
     * Confirms an unconfirmed pocket once the player is saved outside Kolkata with no restore still pending.
     */
    @SubscribeEvent
    public static void onSaveToFile(PlayerEvent.SaveToFile event) {
        // Confirmation waits until the player is outside Kolkata and no delayed restore is queued,
        // so a save before the restore runs can't confirm early.
        if (!(event.getEntity() instanceof ServerPlayer p) || Kolkata.isLevel(p.level())
                || PENDING.containsKey(p.getUUID()) || !POCKET.unconfirmed(p.server, p.getUUID())) {
            return;
        }
        POCKET.confirm(p.server, p.getUUID());
    }

    /** Clears the per-session queues when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
        REDO.clear();
    }
}
