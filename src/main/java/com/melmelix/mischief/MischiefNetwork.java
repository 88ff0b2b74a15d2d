/*
 * Defines the four payload records the server pushes to a client: the sky, the progress HUD, the
 * feed and the comms line. Each record carries its own type id and a stream codec whose reader
 * takes the fields in the order the writer puts them. The mod-bus register handler pairs each type
 * with a client handler that passes the record to MischiefClientState. Server code calls send to
 * push any of them to one player.
 */
package com.melmelix.mischief;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The Mischief server->client state: the sky, the progress HUD, the feed and the comms line.
 * Each is a tiny record handed to the client state on arrival.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class MischiefNetwork {

    private MischiefNetwork() {}

    // Feed modes.
    public static final int FEED_OFF = 0, FEED_VAULT = 1, FEED_DRONE = 2, FEED_LOST = 3, FEED_COSMIC = 4;

    /** A comms line: who is speaking, what they say, and for how many ticks. */
    public record Comms(String who, String line, int ticks) implements CustomPacketPayload {
        public static final Type<Comms> TYPE = new Type<>(MelmeLixMod.id("mischief_comms"));
        /**
         * who is capped at 96 characters and line at 128, the same caps the reader uses; writeUtf
         * throws rather than cut a longer string.
         */
        public static final StreamCodec<FriendlyByteBuf, Comms> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // A null field goes out as an empty string, so the client never sees null and
                    // cannot tell null from empty.
                    buf.writeUtf(m.who == null ? "" : m.who, 96);
                    buf.writeUtf(m.line == null ? "" : m.line, 128);
                    // ticks is a VarInt, one byte for values up to 127; a negative count still
                    // encodes, as five bytes.
                    buf.writeVarInt(m.ticks);
                },
                buf -> new Comms(buf.readUtf(96), buf.readUtf(128), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * mode is written as given, so the client receives whatever int the sender chose, FEED_
     * constant or not.
     */
    public record Feed(int mode, String caption, boolean vaultEmpty) implements CustomPacketPayload {
        public static final Type<Feed> TYPE = new Type<>(MelmeLixMod.id("mischief_feed"));
        public static final StreamCodec<FriendlyByteBuf, Feed> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.mode); buf.writeUtf(m.caption == null ? "" : m.caption, 128);
                    buf.writeBoolean(m.vaultEmpty); },
                buf -> new Feed(buf.readVarInt(), buf.readUtf(128), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Quietly drops the payload for a null player, one with no connection or one already gone, so
     * callers need not check first.
     */
    static void send(ServerPlayer p, CustomPacketPayload m) {
        if (p != null && p.connection != null && !p.hasDisconnected())
            PacketDistributor.sendToPlayer(p, m);
    }

    /** Progress HUD: which step, and how many of how many are done. */
    public record Hud(String step, int count, int of) implements CustomPacketPayload {
        public static final Type<Hud> TYPE = new Type<>(MelmeLixMod.id("mischief_hud"));
        public static final StreamCodec<FriendlyByteBuf, Hud> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeUtf(m.step == null ? "" : m.step, 96); buf.writeVarInt(m.count); buf.writeVarInt(m.of); },
                buf -> new Hud(buf.readUtf(96), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Sky state: portal strength, stage, and a world position. */
    public record Sky(float portal, int stage, double x, double y, double z) implements CustomPacketPayload {
        public static final Type<Sky> TYPE = new Type<>(MelmeLixMod.id("mischief_sky"));
        /**
         * Wire layout is a float, a VarInt stage and three doubles, 29 to 33 bytes in all.
         */
        public static final StreamCodec<FriendlyByteBuf, Sky> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeFloat(m.portal); buf.writeVarInt(m.stage);
                    buf.writeDouble(m.x); buf.writeDouble(m.y); buf.writeDouble(m.z); },
                buf -> new Sky(buf.readFloat(), buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All four payloads register under the version string "mischief1".
        PayloadRegistrar r = event.registrar("mischief1");
        // enqueueWork hands the update to the main thread's work queue rather than running it
        // inside the network handler.
        r.playToClient(Sky.TYPE, Sky.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MischiefClientState.sky(m)));
        r.playToClient(Hud.TYPE, Hud.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MischiefClientState.hud(m)));
        r.playToClient(Feed.TYPE, Feed.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MischiefClientState.feed(m)));
        r.playToClient(Comms.TYPE, Comms.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MischiefClientState.comms(m)));
    }
}
