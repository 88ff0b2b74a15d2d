package com.melmelix.serum.anim;

import com.melmelix.serum.SuperSoldier;
import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Server→client sync of super-soldier moves.
 *
 * <p>The server side is fire-and-forget: {@link #play(ServerPlayer, SoldierMove, int)}
 * tells everyone tracking the player (and the player themself) to start a move, and
 * {@link #stop(ServerPlayer, SoldierMove)} cuts it.
 *
 * <p>The client side only sets {@link #client} and {@link #local}, so nothing client-side
 * is referenced from this class.
 */
public final class SoldierAnims {

    /** Client handler for received payloads; set by client code. */
    public static Consumer<SoldierAnimPayload> client = p -> { };

    /**
     * Plays a move on the local player's own animator without any networking.
     * Set by client code.
     */
    public static LocalPlay local = (p, move, ticks) -> { };

    @FunctionalInterface
    public interface LocalPlay {
        void play(Player player, SoldierMove move, int ticks);
    }

    /** Server-side listener told about every move started from the server. */
    public static BiConsumer<ServerPlayer, SoldierMove> listener = (p, m) -> { };

    private static void heard(ServerPlayer player, SoldierMove move) {
        // A failing listener is logged and swallowed, so the packet already sent still stands and
        // the caller carries on.
        try {
            listener.accept(player, move);
        } catch (RuntimeException e) {
            LogUtils.getLogger().warn("Infinity Bound: a move listener failed", e);
        }
    }

    /** Players whose clients were last sent combat = true; {@link #onTick} diffs against it. */
    private static final Set<UUID> SENT_COMBAT = new HashSet<>();

    /** Ticks value marking an impact on an already-playing move. */
    public static final int IMPACT = -2;

    /** Ticks value that stops the move. */
    public static final int STOP = -1;

    /** Ticks value for the landing roll, sent with ROLL_FORWARD. */
    public static final int LAND_ROLL = -3;

    private SoldierAnims() {
    }

    /** Start a move on the player and everyone tracking them; negative ticks count as 0. */
    public static void play(ServerPlayer player, SoldierMove move, int holdTicks) {
        if (player == null || move == null) {
            return;
        }
        // Clamping holdTicks to 0 means play can never send STOP, IMPACT or LAND_ROLL. Those go
        // only through their own methods.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new SoldierAnimPayload(player.getId(), move.ordinal(), Math.max(0, holdTicks),
                        SuperSoldier.combat(player)));
        // The listener runs after the send and only hears starts. stop and impact never call it.
        heard(player, move);
    }

    /** Stop {@code anchor} on the player and everyone tracking them. */
    public static void stop(ServerPlayer player, SoldierMove anchor) {
        if (player == null || anchor == null) {
            return;
        }
        // Stops are not reported to the listener.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new SoldierAnimPayload(player.getId(), anchor.ordinal(), STOP,
                        SuperSoldier.combat(player)));
    }

    /** Start a move on OTHER trackers only — for a client that plays it locally itself. */
    public static void playOthers(ServerPlayer player, SoldierMove move, int holdTicks) {
        if (player == null || move == null) {
            return;
        }
        // Unlike play, holdTicks goes out unclamped, so special values reach trackers. The
        // player's own client is skipped because it has already played the move itself.
        PacketDistributor.sendToPlayersTrackingEntity(
                player, new SoldierAnimPayload(player.getId(), move.ordinal(), holdTicks,
                        SuperSoldier.combat(player)));
        if (holdTicks >= 0) {
            heard(player, move);   // a start, not a stop or special value
        }
    }

    /**
     * Client-only: play a move on the local animator immediately.
     */
    public static void playLocal(Player player, SoldierMove move, int holdTicks) {
        // On the server this returns early, so server code never reaches the client-set local
        // hook.
        if (player == null || move == null || !player.level().isClientSide) {
            return;
        }
        local.play(player, move, holdTicks);
    }

    /** Client-only: stop a move on the local animator. */
    public static void stopLocal(Player player, SoldierMove move) {
        if (player == null || move == null || !player.level().isClientSide) {
            return;
        }
        // A stop goes through the same hook as a play. Only the STOP ticks value tells the
        // animator to end the move.
        local.play(player, move, STOP);
    }

    /** Send an impact on an already-playing {@code slam} to the player and their trackers. */
    public static void impact(ServerPlayer player, SoldierMove slam) {
        if (player == null || slam == null) {
            return;
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player, new SoldierAnimPayload(player.getId(), slam.ordinal(), IMPACT,
                        SuperSoldier.combat(player)));
    }

    /**
     * Send the landing roll to trackers, and to the player too when {@code self} is set;
     * listeners hear it as SUPERHERO_LAND.
     */
    public static void playLandRoll(ServerPlayer player, boolean self) {
        if (player == null) {
            return;
        }
        SoldierAnimPayload payload = new SoldierAnimPayload(player.getId(), SoldierMove.ROLL_FORWARD.ordinal(),
                LAND_ROLL, SuperSoldier.combat(player));
        if (self) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player, payload);
        } else {
            PacketDistributor.sendToPlayersTrackingEntity(player, payload);
        }
        // The listener hears this whether or not the player's own client got the payload.
        heard(player, SoldierMove.SUPERHERO_LAND);
    }

    /**
     * A player who starts tracking a player in combat gets a no-move payload (move −1)
     * carrying the combat flag.
     */
    static void onStartTracking(PlayerEvent.StartTracking event) {
        // Nothing is sent when the target is out of combat. A combat change after tracking starts
        // is covered by onTick.
        if (event.getTarget() instanceof ServerPlayer target
                && event.getEntity() instanceof ServerPlayer viewer
                && SuperSoldier.combat(target)) {
            // Move -1 with 0 ticks carries only the combat flag, and only to the new viewer.
            PacketDistributor.sendToPlayer(viewer,
                    new SoldierAnimPayload(target.getId(), -1, 0, true));
        }
    }

    static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry means that if the player rejoins in combat, the first tick sees a
        // change and resends the flag.
        SENT_COMBAT.remove(event.getEntity().getUUID());
    }

    static void onTick(PlayerTickEvent.Post event) {
        // Only server players are diffed. Client-side ticks are ignored.
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        boolean combat = SuperSoldier.combat(p);
        // A payload is sent only when the flag differs from the last one sent, so a steady flag
        // costs no traffic. The set is updated before sending.
        if (combat != SENT_COMBAT.contains(p.getUUID())) {
            if (combat) SENT_COMBAT.add(p.getUUID()); else SENT_COMBAT.remove(p.getUUID());
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                    p, new SoldierAnimPayload(p.getId(), -1, 0, combat));
        }
    }

    /** Registers the payload; received payloads are handed to {@link #client} on the main thread. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // This is the version string for the channel. Changes to the wire layout or the
            // SoldierMove order go with a change here.
            PayloadRegistrar reg = event.registrar("soldieranim1");
            reg.playToClient(SoldierAnimPayload.TYPE, SoldierAnimPayload.CODEC,
                    (msg, ctx) -> ctx.enqueueWork(() -> client.accept(msg)));
        }
    }

    /** Game event subscriptions. */
    @EventBusSubscriber(modid = "melmelix")
    public static final class Events {
        private Events() {
        }

        @SubscribeEvent
        public static void onTick(PlayerTickEvent.Post event) {
            SoldierAnims.onTick(event);
        }

        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            SoldierAnims.onStartTracking(event);
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            SoldierAnims.onLogout(event);
        }
    }
}
