/*
 * Defines five server-to-client payload records for the Loki fight, and the music cue numbers that
 * one of them carries. Each record has a type id and a stream codec that writes and reads its
 * fields in the same order. On mod-bus payload registration, each type is bound to a handler that
 * passes the decoded values to the client classes through the payload context's work queue. Server
 * code sends through send, which does nothing when the player or its connection is null. hex is a
 * shortcut that wraps a tick count in a Hex payload.
 */
package com.melmelix.mischief.loki;

import com.melmelix.MelmeLixMod;
import com.melmelix.mischief.loki.client.LokiClient;
import com.melmelix.mischief.loki.client.LokiFxClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The five server-to-client payloads of the Loki fight and their handlers.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class LokiNetwork {

    // ---------- music cues --------------------------------------------

    public static final int CUE_OFF = 0;
    /**
     * Cues 1 to 3 form one group and 10 to 13 another, with 0 as off. The gap keeps the two ranges
     * apart. Each value travels as a var-int inside a Music payload and reaches the client music
     * handler unchanged.
     */
    public static final int CUE_ONE = 1;
    public static final int CUE_TWO = 2;
    public static final int CUE_FRENZY = 3;

    public static final int CUE_INTRO = 10;
    public static final int CUE_RISE = 11;
    public static final int CUE_DEFEAT = 12;
    public static final int CUE_FRENZY_STING = 13;


    /**
     * Holds only static members and nested records, so it is never instantiated.
     */
    private LokiNetwork() {
    }

    // ---- codec helpers ----

    private static void vec(FriendlyByteBuf b, Vec3 v) {
        // Writes a vector as three raw doubles, x then y then z, 24 bytes in all. The reading
        // overload below must take them in the same order.
        b.writeDouble(v.x);
        b.writeDouble(v.y);
        b.writeDouble(v.z);
    }

    private static Vec3 vec(FriendlyByteBuf b) {
        // Java evaluates constructor arguments left to right, so the three reads land in x, y and
        // z, matching the writer.
        return new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
    }

    // ---- the five payloads -------------------------------------------

    public record Hex(int ticks) implements CustomPacketPayload {
        public static final Type<Hex> TYPE = new Type<>(MelmeLixMod.id("loki_hex"));
        /**
         * The tick count is a var-int, so counts from 0 to 127 take one byte; a negative count
         * would take five.
         */
        public static final StreamCodec<FriendlyByteBuf, Hex> CODEC =
                StreamCodec.of((b, m) -> b.writeVarInt(m.ticks), b -> new Hex(b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Music(int cue) implements CustomPacketPayload {
        public static final Type<Music> TYPE = new Type<>(MelmeLixMod.id("loki_music"));
        public static final StreamCodec<FriendlyByteBuf, Music> CODEC =
                StreamCodec.of((b, m) -> b.writeVarInt(m.cue), b -> new Music(b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Wire order is the centre as three doubles, the pattern as a var-int, the seed as a fixed
     * four-byte int, which costs the same for large or negative values, and the reach as a float.
     * The decoder lambda reads them back in that order through its constructor arguments.
     */
    public record Storm(Vec3 centre, int pattern, int seed, float reach) implements CustomPacketPayload {
        public static final Type<Storm> TYPE = new Type<>(MelmeLixMod.id("loki_storm"));
        public static final StreamCodec<FriendlyByteBuf, Storm> CODEC = StreamCodec.of(
                (b, m) -> {
                    vec(b, m.centre);
                    b.writeVarInt(m.pattern);
                    b.writeInt(m.seed);
                    b.writeFloat(m.reach);
                },
                b -> new Storm(vec(b), b.readVarInt(), b.readInt(), b.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries the three control points of a curve and a duration. The decoder reads a, b and c in
     * written order, so swapping one write swaps points without any error.
     */
    public record Flyby(Vec3 a, Vec3 b, Vec3 c, int ticks) implements CustomPacketPayload {
        public static final Type<Flyby> TYPE = new Type<>(MelmeLixMod.id("loki_flyby"));
        public static final StreamCodec<FriendlyByteBuf, Flyby> CODEC = StreamCodec.of(
                (buf, m) -> {
                    vec(buf, m.a);
                    vec(buf, m.b);
                    vec(buf, m.c);
                    buf.writeVarInt(m.ticks);
                },
                buf -> new Flyby(vec(buf), vec(buf), vec(buf), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }

        /** Quadratic Bezier — client and anything else that wants the path. */
        public static Vec3 at(Vec3 a, Vec3 b, Vec3 c, double t) {
            // With u = 1 - t the point is u²a + 2utb + t²c: t = 0 gives a, t = 1 gives c, and b
            // only bends the path. For a = (0,0,0), b = (10,0,0), c = (10,0,10) and t = 0.5, the
            // weights 0.25, 0.5 and 0.25 give (7.5, 0, 2.5). A t outside 0 to 1 extrapolates past
            // the ends.
            double u = 1 - t;
            return a.scale(u * u).add(b.scale(2 * u * t)).add(c.scale(t * t));
        }
    }

    public record Tilt(int ticks, float degrees) implements CustomPacketPayload {
        public static final Type<Tilt> TYPE = new Type<>(MelmeLixMod.id("loki_tilt"));
        /**
         * The duration is a var-int and the angle a float. The client tilt call receives them as
         * two separate values, not as the record.
         */
        public static final StreamCodec<FriendlyByteBuf, Tilt> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeVarInt(m.ticks);
                    b.writeFloat(m.degrees);
                },
                b -> new Tilt(b.readVarInt(), b.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- handlers ------------------------------------------------------

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar argument is the network version string. All five are playToClient, so they
        // are only registered for the server-to-client direction. Hex, Music and Tilt pass
        // unpacked fields to the client, while Storm and Flyby hand over the whole record.
        PayloadRegistrar r = event.registrar("mischief_loki");
        r.playToClient(Hex.TYPE, Hex.CODEC,
                (Hex m, IPayloadContext ctx) -> ctx.enqueueWork(() -> LokiClient.hex(m.ticks())));
        r.playToClient(Music.TYPE, Music.CODEC,
                (Music m, IPayloadContext ctx) -> ctx.enqueueWork(() -> LokiFxClient.music(m.cue())));
        r.playToClient(Storm.TYPE, Storm.CODEC,
                (Storm m, IPayloadContext ctx) -> ctx.enqueueWork(() -> LokiFxClient.storm(m)));
        r.playToClient(Flyby.TYPE, Flyby.CODEC,
                (Flyby m, IPayloadContext ctx) -> ctx.enqueueWork(() -> LokiFxClient.flyby(m)));
        r.playToClient(Tilt.TYPE, Tilt.CODEC,
                (Tilt m, IPayloadContext ctx) -> ctx.enqueueWork(() -> LokiFxClient.tilt(m.ticks(), m.degrees())));
    }

    // ---- server->client conveniences ------------------------------------

    static void hex(ServerPlayer p, int ticks) {
        // Goes through send, so a null player or a player without a connection is skipped.
        send(p, new Hex(ticks));
    }

    static void send(ServerPlayer p, CustomPacketPayload msg) {
        // Sends nothing, and raises no error, when either the player or its connection is null.
        if (p != null && p.connection != null) {
            PacketDistributor.sendToPlayer(p, msg);
        }
    }

}
