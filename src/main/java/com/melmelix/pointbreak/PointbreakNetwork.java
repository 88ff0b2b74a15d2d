/*
 * Registers eight payload types and supplies their wire codecs and server-side send helpers. Each
 * record pairs a Type id with a StreamCodec that writes and reads its fields in the same order.
 * Handlers defer their work with enqueueWork, so static client state and server game logic are
 * touched on the main thread rather than the network thread. Client-bound payloads write into
 * static fields on ChapterProgress, PointbreakPower and PointbreakClientState, or call
 * PointbreakClient. Server-bound ones resolve the sender as a ServerPlayer and hand off to
 * HammerVision or HammerStruggle.
 */
package com.melmelix.pointbreak;

import com.melmelix.MelmeLixMod;
import com.melmelix.pointbreak.client.PointbreakClient;
import com.melmelix.story.ChapterProgress;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payloads of the Pointbreak episode. Server→client carries flags, visions, ambience, struggle, fall and
 * avatar-hide state; client→server carries pull presses and vision skips.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class PointbreakNetwork {

    private PointbreakNetwork() {}

    /**
     * Runs on the mod event bus, as set by the class annotation, when payload handlers are
     * registered. Each registration binds one direction, one type and one codec, so a payload is
     * handled only in the direction it was registered for.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar argument is the network version string, and client and server must agree
        // on it for these payloads to be accepted.
        PayloadRegistrar r = event.registrar("pointbreak_j1");
        r.playToClient(Flags.TYPE, Flags.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Both fields are updated inside the same queued task, so a sync never leaves one
            // updated and the other stale once the task has run.
            ChapterProgress.clientFlags2 = m.flags2();
            PointbreakPower.clientFull = m.fullPower();
        }));
        r.playToClient(VisionShow.TYPE, VisionShow.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> PointbreakClient.vision(m.ticks())));
        r.playToServer(VisionSkip.TYPE, VisionSkip.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // The instanceof check drops the payload when the context player is not a server
            // player, so HammerVision.skip only ever receives a ServerPlayer.
            if (ctx.player() instanceof ServerPlayer p) HammerVision.skip(p);
        }));
        r.playToClient(Ambience.TYPE, Ambience.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> PointbreakClientState.ambience(m)));
        r.playToClient(Struggle.TYPE, Struggle.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            PointbreakClientState.struggleTicks = m.ticks();
            PointbreakClientState.strain = m.strain();
            // The serial increments on every struggle packet, even one repeating the same ticks
            // and strain. This lets a reader that compares serials notice a repeated update.
            PointbreakClientState.struggleSerial++;
        }));
        r.playToServer(Pull.TYPE, Pull.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // presses arrives already capped at 20 by Pull's codec, so HammerStruggle.pull sees at
            // most 20 per packet; Math.min bounds only the upper end.
            if (ctx.player() instanceof ServerPlayer p) HammerStruggle.pull(p, m.presses(), m.holding());
        }));
        r.playToClient(FallShow.TYPE, FallShow.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> PointbreakClient.fall(m.ticks())));
        r.playToClient(SceneHide.TYPE, SceneHide.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> PointbreakClientState.hideSelf = m.on()));
    }

    // ---- server -> client senders ----

    /** Send a payload if the player still has a connection. */
    static void send(ServerPlayer p, net.minecraft.network.protocol.common.custom.CustomPacketPayload m) {
        // Skips a null player or one with no connection, such as a player who has already left, so
        // PacketDistributor.sendToPlayer is not reached in that case.
        if (p != null && p.connection != null) PacketDistributor.sendToPlayer(p, m);
    }

    /** A press run, client→server. */
    public static void sendPull(int presses, boolean holding) {
        // Called on the client side; the server handler registered above routes it to
        // HammerStruggle.pull with the sender as player.
        PacketDistributor.sendToServer(new Pull(presses, holding));
    }

    /** flags2 + the derived full-power state. */
    static void sendFlags(ServerPlayer p, long flags2, boolean full) {
        // Uses the same connection guard as send, inlined. flags2 travels as a full 64-bit long
        // and full as a single boolean.
        if (p != null && p.connection != null) PacketDistributor.sendToPlayer(p, new Flags(flags2, full));
    }

    /** Hide or show this player's own avatar on their client. */
    static void sendHide(ServerPlayer p, boolean on) {
        if (p != null && p.connection != null) PacketDistributor.sendToPlayer(p, new SceneHide(on));
    }

    /**
     * Server→client: opens a vision on the client through PointbreakClient.vision for the given
     * ticks, guarded like send.
     */
    static void sendVision(ServerPlayer p, int ticks) {
        if (p != null && p.connection != null) PacketDistributor.sendToPlayer(p, new VisionShow(ticks));
    }

    /** Client→server: asks the server to skip the current vision. */
    public static void sendSkip() { PacketDistributor.sendToServer(new VisionSkip(0)); }

    /**
     * Writes flags2 as a fixed 8-byte long, then fullPower as a boolean; the reader must consume
     * them in exactly that order.
     */
    public record Flags(long flags2, boolean fullPower) implements CustomPacketPayload {
        public static final Type<Flags> TYPE = new Type<>(MelmeLixMod.id("pointbreak_flags"));
        public static final StreamCodec<FriendlyByteBuf, Flags> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeLong(m.flags2); buf.writeBoolean(m.fullPower); },
                buf -> new Flags(buf.readLong(), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Open a vision on the client for this many ticks. */
    public record VisionShow(int ticks) implements CustomPacketPayload {
        public static final Type<VisionShow> TYPE = new Type<>(MelmeLixMod.id("pointbreak_vision"));
        /**
         * VarInt keeps small tick counts short: 100 ticks takes one byte and 200 takes two.
         */
        public static final StreamCodec<FriendlyByteBuf, VisionShow> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.ticks), buf -> new VisionShow(buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries one placeholder int that the registered handler ignores. sendSkip always passes 0,
     * which encodes as a single VarInt byte.
     */
    public record VisionSkip(int unused) implements CustomPacketPayload {
        public static final Type<VisionSkip> TYPE = new Type<>(MelmeLixMod.id("pointbreak_vision_skip"));
        public static final StreamCodec<FriendlyByteBuf, VisionSkip> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.unused), buf -> new VisionSkip(buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Per-player ambience: a mode, a centre position, suspicion and whether the alarm is raised. */
    public record Ambience(int mode, int cx, int cy, int cz, float suspicion, boolean alarmed) implements CustomPacketPayload {
        public static final Type<Ambience> TYPE = new Type<>(MelmeLixMod.id("pointbreak_ambience"));
        /**
         * mode uses a VarInt, while the centre coordinates use fixed 4-byte ints, so a negative
         * coordinate such as -300 takes 4 bytes instead of the 5 a negative VarInt needs. Fields
         * are read back in write order.
         */
        public static final StreamCodec<FriendlyByteBuf, Ambience> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.mode); buf.writeInt(m.cx); buf.writeInt(m.cy); buf.writeInt(m.cz); buf.writeFloat(m.suspicion); buf.writeBoolean(m.alarmed); },
                buf -> new Ambience(buf.readVarInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readFloat(), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Struggle state: remaining ticks and strain. */
    public record Struggle(int ticks, float strain) implements CustomPacketPayload {
        public static final Type<Struggle> TYPE = new Type<>(MelmeLixMod.id("pointbreak_struggle"));
        /**
         * Encodes ticks as a VarInt, then strain as a 4-byte float.
         */
        public static final StreamCodec<FriendlyByteBuf, Struggle> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.ticks); buf.writeFloat(m.strain); },
                buf -> new Struggle(buf.readVarInt(), buf.readFloat()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** A run of pull presses. holding = the key is being held. Presses are capped at 20 on read. */
    public record Pull(int presses, boolean holding) implements CustomPacketPayload {
        public static final Type<Pull> TYPE = new Type<>(MelmeLixMod.id("pointbreak_pull"));
        public static final StreamCodec<FriendlyByteBuf, Pull> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.presses); buf.writeBoolean(m.holding); },
                buf -> new Pull(Math.min(20, buf.readVarInt()), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Open the fall view on the client for this many ticks. */
    public record FallShow(int ticks) implements CustomPacketPayload {
        public static final Type<FallShow> TYPE = new Type<>(MelmeLixMod.id("pointbreak_fall"));
        /**
         * Uses the same single-VarInt layout as VisionShow but a distinct type id, so the two
         * route to different client handlers.
         */
        public static final StreamCodec<FriendlyByteBuf, FallShow> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.ticks),
                buf -> new FallShow(buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Turn hiding of the player's own avatar on or off. */
    public record SceneHide(boolean on) implements CustomPacketPayload {
        public static final Type<SceneHide> TYPE = new Type<>(MelmeLixMod.id("pointbreak_scene_hide"));
        /**
         * Sends a single boolean, which the client handler copies straight into
         * PointbreakClientState.hideSelf.
         */
        public static final StreamCodec<FriendlyByteBuf, SceneHide> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeBoolean(m.on),
                buf -> new SceneHide(buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
