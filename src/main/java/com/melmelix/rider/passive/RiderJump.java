/*
 * Implements a one-per-airtime air jump for a Rider who is Flame On. The client sends an empty
 * `JumpPayload`, and the server handler moves the work onto the main thread and calls `handle`.
 * `handle` rechecks eligibility and refuses if the player is on the ground or has already spent
 * the jump. Otherwise it marks the jump spent, resets fall distance and plays the ring effect and
 * two sounds. `handle` itself changes no velocity. A server tick handler clears the spent mark on
 * ground, water, climbable blocks or mounting, and logout clears it too.
 */
package com.melmelix.rider.passive;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.Rider;
import com.melmelix.rider.chain.ChainRegistry;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.serum.moves.SoldierMoves;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Flame On's double jump: one extra air jump per airtime, resetting the fall,
 * with a flame ring, a fire-charge sound and a whoosh.
 */
@EventBusSubscriber(modid = "melmelix")
public final class RiderJump {

    /** RiderFx effect id for the leap's ring. */
    public static final int FX_RING = 160;
    public static final double HEIGHT = 1.0;
    public static final double NUDGE = 0.12;
    public static final double NUDGE_MAX = 0.55;

    /** Players who have spent their air jump. Cleared on landing, water, climbing, mounting, or logout. */
    private static final Map<UUID, Boolean> SPENT = new ConcurrentHashMap<>();

    private RiderJump() {
    }

    /** Whether the player may take the air jump. */
    public static boolean able(Player p) {
        // Every condition must hold. A null player returns false before any other call is made.
        return p != null && p.isAlive() && !p.isSpectator()
                && Rider.isFlameOn(p)
                && !SoldierMoves.mover(p)
                && !p.isPassenger()
                && !p.getAbilities().flying
                && !p.isFallFlying() && !p.isSleeping() && !p.isInWater() && !p.onClimbable()
                && !SoldierMoves.locked(p);
    }

    /**
     * Runs on the server thread. Effects happen only after both checks pass.
     */
    static void handle(ServerPlayer p) {
        if (!able(p)) {
            return;
        }
        // The air jump counts only off the ground. `getOrDefault` treats a player with no entry as
        // not yet spent, which allows their first air jump.
        if (p.onGround() || SPENT.getOrDefault(p.getUUID(), false)) {
            return;
        }
        // Marked spent before any effects. A second packet in the same airtime then returns at the
        // check above until the tick handler clears it.
        SPENT.put(p.getUUID(), true);
        // Clears the fall built up so far, so fall damage counts only from the height of this
        // jump.
        p.resetFallDistance();
        ServerLevel level = p.serverLevel();
        Vec3 feet = p.position();
        RiderFx.send(level, FX_RING, p.getId(), feet, Vec3.ZERO, 1.0f);
        // Passing null as the player makes the sound reach everyone nearby, the jumping player
        // included.
        level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.FIRECHARGE_USE, SoundSource.PLAYERS, 0.35f, 1.70f);
        level.playSound(null, feet.x, feet.y, feet.z,
                ChainRegistry.WHOOSH.get(),
                SoundSource.PLAYERS, 0.5f, 1.4f);
    }

    /**
     * Registered on the mod bus, which is where `RegisterPayloadHandlersEvent` is posted.
     */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {

        private Net() {
        }

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // `playToServer` registers the payload for the client-to-server direction only.
            event.registrar("rider_jump1").playToServer(
                    JumpPayload.TYPE, JumpPayload.CODEC,
                    (JumpPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                        Player player = context.player();
                        if (player instanceof ServerPlayer sp) {
                            RiderJump.handle(sp);
                        }
                    }));
        }
    }

    /** The spend is decided server-side; the client only asks. */
    public record JumpPayload() implements CustomPacketPayload {

        /**
         * This id must match on client and server for the payload to be recognized.
         */
        public static final CustomPacketPayload.Type<JumpPayload> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("rider_double_jump"));

        /**
         * The payload carries no bytes. `unit` writes nothing and decodes to that same single
         * instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JumpPayload> CODEC =
                StreamCodec.unit(new JumpPayload());

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Runs every server player tick. It is the only place the spent mark is cleared while the
     * player stays online.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // These are the same states that reset airtime. A player stays spent while airborne even
        // after `able` turns false, for example after switching Flame On off mid-air, until one of
        // these states is reached.
        if ((p.onGround() || p.isInWater() || p.onClimbable() || p.isPassenger())
                && SPENT.containsKey(p.getUUID())) {
            SPENT.remove(p.getUUID());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops the entry so the map does not keep players who have left.
        SPENT.remove(event.getEntity().getUUID());
    }
}
