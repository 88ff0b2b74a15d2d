package com.melmelix.pointbreak.jotun;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.flashback.Stash;
import com.melmelix.flight.Flight;
import com.melmelix.kolkata.Kolkata;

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
 * Jotunheim loadout isolation: a player's loadout is kept in a {@link Stash.Pocket} while inside Jotunheim and given back
 * when they leave, whether through {@link JotunheimTrip}, by dying, or by a raw dimension change. Powers and flight are
 * switched off when the loadout is taken. Delayed and retried restores cover respawns and logins.
 */
@EventBusSubscriber(modid = "melmelix")
public final class JotunStash {

    private JotunStash() {
    }

    /** The persistent pocket holding stashed loadouts; {@link Kolkata#isLevel} is its level test. */
    public static final Stash.Pocket POCKET =
            new Stash.Pocket("melmelix_jotunheim_stash", Kolkata::isLevel);

    /** Players awaiting a delayed (post-respawn / post-login) restore, keyed to a server-tick deadline. */
    private static final Map<UUID, Integer> PENDING = new ConcurrentHashMap<>();

    /** Players whose unconfirmed pocket should be restored again once they are out of Jotunheim. */
    private static final Set<UUID> REDO = ConcurrentHashMap.newKeySet();

    // -- the stash / return core ------------------------------------------------------------------------------------------

    /**
     * Enter: power everything off, then shelve the loadout. A player already inside Jotunheim gets no return point.
     */
    static void take(ServerPlayer player) {
        // A disconnected player is skipped so no loadout is saved for someone who cannot be
        // restored in this session.
        if (player == null || player.hasDisconnected()) { return; }
        // Stop flight and silence every ability before the loadout is stashed.
        try {
            Flight.stop(player);
            // The predicate matches every ability, so all of them are silenced.
            ServerAbilities.silence(player, ability -> true);
        } catch (RuntimeException e) {
            // The loadout swap below must still happen.
            JotunheimTrip.LOG.warn("Infinity Bound: couldn't switch a player's powers off before Jotunheim", e);
        }
        // Leaving the return point null keeps a re-entry inside Jotunheim from overwriting the
        // home point with a Jotunheim one.
        final Stash.Return back = Jotunheim.here(player) ? null
                : new Stash.Return(player.level().dimension(), player.position(), player.getYRot());
        POCKET.save(player, back);
        player.displayClientMessage(Component.translatable("message.melmelix.jotunheim.stashed").withStyle(ChatFormatting.GRAY), false);
    }

    /** Whether {@code player}'s loadout is held in the pocket. */
    public static boolean holds(ServerPlayer player) {
        return player != null && POCKET.has(player.server, player.getUUID());
    }

    /** Where {@code player}'s loadout was taken from, or {@code null} when there is nothing to return home to. */
    static Stash.Return returnOf(ServerPlayer player) {
        return player == null ? null : POCKET.returnOf(player.server, player.getUUID());
    }

    /**
     * Return the loadout if one is held, or if a retry is pending for an unconfirmed pocket.
     */
    static boolean giveBack(ServerPlayer player) {
        if (player == null) { return false; }
        final MinecraftServer server = player.server;
        // REDO is always consumed here, even when the pocket turns out to be already confirmed, so
        // a retry runs at most once per entry.
        final boolean redo = REDO.remove(player.getUUID()) && POCKET.unconfirmed(server, player.getUUID());
        if (!POCKET.has(server, player.getUUID()) && !redo) { return false; }
        // Only announce the restore when a loadout was actually held.
        final boolean held = POCKET.has(server, player.getUUID());
        POCKET.restore(player, false);
        if (held) {
            player.displayClientMessage(Component.translatable("message.melmelix.jotunheim.restored").withStyle(ChatFormatting.GRAY), false);
        }
        return true;
    }

    /** Give back <i>and</i> bring home, if the player is still in Jotunheim, in the Asgard scene or stranded. */
    static void giveBackHome(ServerPlayer player) {
        // The return point is read before giveBack, since restoring the pocket clears it.
        final Stash.Return to = returnOf(player);
        giveBack(player);
        if (Jotunheim.here(player) || JotunheimTrip.inAsgardScene(player) || JotunheimTrip.stranded(player)) {
            JotunheimTrip.sendTo(player, to);
        }
    }

    // -- the watchdog: dimension changes made outside the trip code -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
        // Acts only on a move out of the Kolkata level; moves within it, or into it, are ignored.
        if (!Kolkata.isLevel(event.getFrom()) || Kolkata.isLevel(event.getTo())) { return; }
        // Trip members are restored by the trip itself.
        if (JotunheimTrip.member(player)) { return; }
        if (holds(player) || REDO.contains(player.getUUID())) { giveBack(player); }
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
        if (!holds(player) || JotunheimTrip.member(player)) { return; }
        // Restore a few ticks after the respawn has settled.
        PENDING.put(player.getUUID(), player.server.getTickCount() + 5);
    }

    // -- recovery paths for a player who logs in while their loadout is held ----------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
        if (holds(player)) {
            // Login waits 10 ticks, twice the respawn delay.
            PENDING.put(player.getUUID(), player.server.getTickCount() + 10);
        } else if (Jotunheim.here(player) && POCKET.unconfirmed(player.server, player.getUUID())) {
            // A player who logs in already inside Jotunheim with an unconfirmed, empty pocket is
            // queued for the once-a-second retry.
            REDO.add(player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
        REDO.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        final MinecraftServer server = event.getServer();
        if (!PENDING.isEmpty()) {
            final int now = server.getTickCount();
            // Iterates over a snapshot because giveBackHome can cause events that modify PENDING
            // while the loop runs.
            for (var e : java.util.Map.copyOf(PENDING).entrySet()) {
                if (now < e.getValue()) { continue; }
                PENDING.remove(e.getKey());
                final ServerPlayer player = server.getPlayerList().getPlayer(e.getKey());
                if (player != null && !JotunheimTrip.member(player)) { giveBackHome(player); }
            }
        }
        // Retries run only on ticks divisible by 20, about once a second at the normal tick rate.
        if (!REDO.isEmpty() && server.getTickCount() % 20 == 0) {
            for (var id : Set.copyOf(REDO)) {
                final ServerPlayer player = server.getPlayerList().getPlayer(id);
                if (player == null || Jotunheim.here(player)) {
                    // An offline id stays queued until logout or server stop; a player still
                    // inside Jotunheim is sent home along with the restore.
                    if (player != null && !JotunheimTrip.member(player)) { giveBackHome(player); }
                    continue;
                }
                // The player is online outside Jotunheim: just restore the loadout.
                if (!JotunheimTrip.member(player)) { giveBack(player); }
            }
        }
    }

    // -- confirm the pocket once the player is saved outside Jotunheim ----------------------------------------------------

    @SubscribeEvent
    public static void onSaveToFile(PlayerEvent.SaveToFile event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) { return; }
        // Confirmation waits until the player is saved outside Jotunheim with no restore pending,
        // so a crash mid-trip leaves the pocket unconfirmed for recovery.
        if (Jotunheim.here(player) || JotunheimTrip.member(player) || PENDING.containsKey(player.getUUID())) { return; }
        if (POCKET.unconfirmed(player.server, player.getUUID())) { POCKET.confirm(player.server, player.getUUID()); }
    }

    // -- drop pending restores and retries when the server stops ----------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
        REDO.clear();
    }
}
