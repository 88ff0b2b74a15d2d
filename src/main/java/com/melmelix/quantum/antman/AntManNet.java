/*
 * Carries four custom payloads on one channel: effect bursts and grab poses go to clients, while
 * ride inputs and leap state go to the server. Each handler hands its work to enqueueWork, so it
 * runs on the main game thread rather than the network thread. Effects on the client go through
 * the replaceable fx consumer, which does nothing until client code installs one. The register
 * method must be called on the mod bus before that bus fires its payload registration event, or
 * none of these payloads are known.
 */
package com.melmelix.quantum.antman;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Ant-Man's own channel: effects and grab poses sent to the clients, the ride's inputs and the
 * shrunk leap sent to the server.
 */
public final class AntManNet {

    private AntManNet() {}

    /** The kinds of fx. */
    public static final int FX_BOLT = 0, FX_SHOCKWAVE = 1, FX_STOMP = 2;

    /**
     * Builds one FxPayload from both endpoints and sends it to every player within 64 blocks of
     * start. The end point plays no part in choosing recipients, and the null excluded player
     * means no nearby player is skipped.
     */
    public static void send(ServerLevel level, int kind, Vec3 start, Vec3 end, float size) {
        FxPayload p = new FxPayload(kind, start.x, start.y, start.z, end.x, end.y, end.z, size);
        PacketDistributor.sendToPlayersNear(level, null, start.x, start.y, start.z, 64, p);
    }

    public record FxPayload(int kind, double ax, double ay, double az, double bx, double by, double bz,
                            float size) implements CustomPacketPayload {

        public static final Type<FxPayload> TYPE = new Type<>(MelmeLixMod.id("antman_fx"));

        /**
         * A hand-written codec, so the reader must consume fields in exactly the order the writer
         * emits them: the varint kind, the six doubles, then the float size. Changing one lambda
         * without the other corrupts decoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.kind);
                    buf.writeDouble(p.ax); buf.writeDouble(p.ay); buf.writeDouble(p.az);
                    buf.writeDouble(p.bx); buf.writeDouble(p.by); buf.writeDouble(p.bz);
                    buf.writeFloat(p.size);
                },
                buf -> new FxPayload(buf.readVarInt(),
                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readFloat()));

        /**
         * Each call rebuilds a new vector from the stored coordinates.
         */
        public Vec3 a() { return new Vec3(ax, ay, az); }
        public Vec3 b() { return new Vec3(bx, by, bz); }

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The rider's controls, client→server, as bit flags: climb and boost.
     */
    public static final int RIDE_CLIMB = 1, RIDE_BOOST = 2;

    public record RideInputPayload(int mask) implements CustomPacketPayload {

        public static final Type<RideInputPayload> TYPE = new Type<>(MelmeLixMod.id("antman_ride"));

        /**
         * The mask travels as a varint, so small flag values such as 3 take a single byte.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RideInputPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, RideInputPayload::mask,
                RideInputPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The grab's pose, server→client: the grabbing entity, the pose kind, the grabbed target and
     * the start time.
     */
    public record PosePayload(int entity, int kind, int target, long start)
            implements CustomPacketPayload {

        public static final Type<PosePayload> TYPE =
                new Type<>(MelmeLixMod.id("antman_grab"));

        /**
         * The order of pairs in composite is the wire order: entity, kind, target, then start are
         * written and read in that sequence.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PosePayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, PosePayload::entity,
                        ByteBufCodecs.VAR_INT, PosePayload::kind,
                        ByteBufCodecs.VAR_INT, PosePayload::target,
                        ByteBufCodecs.VAR_LONG, PosePayload::start,
                        PosePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Shrunk Ant-Man's leap, client→server: the leap state and its charge, handed to ShrunkLeap.
     */
    public record LeapPayload(int state, float charge) implements CustomPacketPayload {

        public static final Type<LeapPayload> TYPE =
                new Type<>(MelmeLixMod.id("antman_leap"));

        public static final StreamCodec<RegistryFriendlyByteBuf, LeapPayload> CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.VAR_INT, LeapPayload::state,
                        ByteBufCodecs.FLOAT, LeapPayload::charge,
                        LeapPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client fx handler — set by client code so this class keeps no client references. */
    public static Consumer<FxPayload> fx = p -> {};

    /**
     * Only adds the listener; the payloads themselves are registered later, when the bus fires
     * RegisterPayloadHandlersEvent.
     */
    static void register(IEventBus modBus) {
        modBus.addListener(AntManNet::payloads);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // The argument is the network version string shared by every payload registered through
        // this registrar.
        PayloadRegistrar r = event.registrar("antman");

        // The fx field is read when the queued work runs, so a consumer installed after
        // registration still receives later payloads.
        r.playToClient(FxPayload.TYPE, FxPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> fx.accept(payload)));

        // the rider's inputs go onto the flying ant he is riding
        r.playToServer(RideInputPayload.TYPE, RideInputPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    // Inputs apply only while the sender is riding a FlyingAntEntity; in any other
                    // case the payload is dropped without effect.
                    Entity vehicle = ctx.player().getVehicle();
                    if (vehicle instanceof FlyingAntEntity ant) {
                        // Each bit sets its own flag independently; for example, mask 3 turns on
                        // both climb and boost, and mask 0 clears both.
                        ant.setClimb((payload.mask & RIDE_CLIMB) != 0);
                        ant.setBoost((payload.mask & RIDE_BOOST) != 0);
                    }
                }));

        r.playToClient(PosePayload.TYPE, PosePayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> GiantGrab.receive(payload)));

        r.playToServer(LeapPayload.TYPE, LeapPayload.CODEC, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    // The pattern check skips the leap when the context player is not a
                    // ServerPlayer.
                    if (ctx.player() instanceof ServerPlayer sp)
                        ShrunkLeap.receive(sp, payload.state, payload.charge);
                }));
    }
}
