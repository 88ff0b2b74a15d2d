/*
 * Registers the Hulkbuster control channel and its three payloads. Client key edges are decoded
 * and passed to HbControls.input on the main server thread, while hitstop and pressure payloads go
 * out to clients and are handed to the replaceable consumer hooks below. sendStop reaches players
 * within 64 blocks of the contact point, and sendPressure reaches the pilot plus everyone tracking
 * them. Each codec writes and reads its fields in the same order, so any field change must update
 * both lambdas together.
 */
package com.melmelix.ironman.hulkbuster;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Hulkbuster control netcode: control-key edges up the wire (the server runs every game rule),
 *  and hitstop and pressure cues back to the clients. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class HbControlNet {
    private HbControlNet() {}

    // client→server control kinds
    public static final int ATTACK = 0;
    /**
     * These values must match the cases in HbControls.input, where any other kind falls into the
     * empty default branch and does nothing.
     */
    public static final int GUARD = 1;
    public static final int LEAP = 2;

    // server→client pressure flags
    public static final int F_ACTIVE = 1;
    /**
     * Each flag is its own bit, so several combine into one flags value by OR; active plus guard,
     * for example, is 1 | 4 = 5.
     */
    public static final int F_FINISHER = 2;
    public static final int F_GUARD = 4;
    public static final int F_CLASH = 8;
    public static final int F_HOLDING = 16;
    public static final int F_PARRY = 32;

    /**
     * Both hooks default to doing nothing, so a payload that arrives before a handler is assigned
     * is dropped quietly.
     */
    public static Consumer<StopPayload> stop = s -> {};
    public static Consumer<PressurePayload> pressure = p -> {};

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar string acts as the version for these payloads, and both sides must
        // register the same value.
        PayloadRegistrar r = event.registrar("hulkbuster7");
        // enqueueWork runs the handler on the main thread, where HbControls keeps its per-player
        // state in a plain HashMap.
        r.playToServer(InputPayload.TYPE, InputPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) HbControls.input(sp, p.kind, p.down);
        }));
        r.playToClient(StopPayload.TYPE, StopPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> stop.accept(p)));
        r.playToClient(PressurePayload.TYPE, PressurePayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> pressure.accept(p)));
    }

    /** Server → all-near: a hitstop at the contact point, sent to players within 64 blocks. */
    public static void sendStop(ServerPlayer pilot, Vec3 at, int ticks, float strength) {
        // The excluded player is null, so the pilot also receives the hitstop if within range.
        PacketDistributor.sendToPlayersNear((ServerLevel) pilot.level(),
                null, at.x, at.y, at.z, 64, new StopPayload(pilot.getId(), ticks, strength, at.x, at.y, at.z));
    }

    /** Server → pilot and watchers: the pilot's pressure state. */
    public static void sendPressure(ServerPlayer pilot, float pressure, int flags, int ticksLeft, float clash) {
        // Unlike hitstop, this ignores distance and reaches only the pilot and clients already
        // tracking the pilot entity.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(pilot,
                new PressurePayload(pilot.getId(), pressure, flags, ticksLeft, clash));
    }

    public record InputPayload(int kind, boolean down) implements CustomPacketPayload {
        public static final Type<InputPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_input"));
        /**
         * The kind is written as a VarInt, so the small control kinds take one byte each.
         */
        public static final StreamCodec<FriendlyByteBuf, InputPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeVarInt(p.kind); buf.writeBoolean(p.down);
        }, buf -> new InputPayload(buf.readVarInt(), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record StopPayload(int pilotId, int ticks, float strength, double x, double y, double z)
            implements CustomPacketPayload {
        public static final Type<StopPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_hitstop"));
        public static final StreamCodec<FriendlyByteBuf, StopPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeVarInt(p.pilotId); buf.writeVarInt(p.ticks); buf.writeFloat(p.strength);
            // The contact point is written at full double precision to match how sendStop builds
            // it.
            buf.writeDouble(p.x); buf.writeDouble(p.y); buf.writeDouble(p.z);
        }, buf -> new StopPayload(buf.readVarInt(), buf.readVarInt(), buf.readFloat(),
                buf.readDouble(), buf.readDouble(), buf.readDouble()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record PressurePayload(int entityId, float pressure, int flags, int ticksLeft, float clash)
            implements CustomPacketPayload {
        public static final Type<PressurePayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_pressure"));
        public static final StreamCodec<FriendlyByteBuf, PressurePayload> CODEC = StreamCodec.of((buf, p) -> {
            // Flags travel as a VarInt, so any combination up to 63 still fits in one byte.
            buf.writeVarInt(p.entityId); buf.writeFloat(p.pressure); buf.writeVarInt(p.flags);
            buf.writeVarInt(p.ticksLeft); buf.writeFloat(p.clash);
        }, buf -> new PressurePayload(buf.readVarInt(), buf.readFloat(), buf.readVarInt(), buf.readVarInt(), buf.readFloat()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
