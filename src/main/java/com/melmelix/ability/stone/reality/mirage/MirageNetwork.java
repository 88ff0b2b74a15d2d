/*
 * Defines the server-to-client payloads for the mirage ability and registers a client handler for
 * each one. On the mod event bus, register binds each record's type id and codec, and every
 * handler defers to the matching MirageClient method through enqueueWork. Server code pushes a
 * record to one player with send; the client decodes it with that record's codec before the
 * handler runs. Each codec's reader must consume fields in exactly the order its writer emits
 * them, or every later field in the packet is misread.
 */
package com.melmelix.ability.stone.reality.mirage;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.stone.reality.mirage.client.MirageClient;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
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
 * Reality Mirage's server-to-client payloads. Each one is handed to {@link MirageClient} on the client's main thread.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class MirageNetwork {
    /** Thumbnail edge length in pixels. */
    public static final int THUMB = 16;

    private MirageNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // All six payloads share this registrar and its version string. Wrapping each handler in
        // enqueueWork means MirageClient runs on the client's main thread rather than the network
        // thread.
        PayloadRegistrar r = event.registrar("mirage3");
        r.playToClient(CaptureMsg.TYPE, CaptureMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MirageClient.capture(m)));
        r.playToClient(ScanMsg.TYPE, ScanMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MirageClient.scan(m)));
        r.playToClient(BeginMsg.TYPE, BeginMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MirageClient.begin(m)));
        r.playToClient(StateMsg.TYPE, StateMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MirageClient.state(m)));
        r.playToClient(EndMsg.TYPE, EndMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MirageClient.end(m)));
        r.playToClient(ThumbsMsg.TYPE, ThumbsMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MirageClient.thumbs(m)));
    }

    /**
     * Package-private helper that silently skips a player who is null, has no connection or has
     * already disconnected. It also swallows runtime exceptions from the send itself, so callers
     * never check player state, and a failed send just loses that one packet.
     */
    static void send(ServerPlayer p, CustomPacketPayload msg) {
        if (p == null || p.connection == null || p.hasDisconnected()) return;
        try {
            PacketDistributor.sendToPlayer(p, msg);
        } catch (RuntimeException ignored) {}
    }

    /** A capture between two packed corner positions. */
    public record CaptureMsg(int stage, int cell, long a, long b, int lift, boolean big)
            implements CustomPacketPayload {
        /**
         * Each payload needs its own id; two records sharing one would clash at registration.
         */
        public static final Type<CaptureMsg> TYPE = new Type<>(MelmeLixMod.id("mirage_capture"));
        /**
         * Stage and cell go as VarInts, which are short for small non-negative values. The packed
         * corners go as raw longs and lift as a fixed four-byte int, and the reader takes them
         * back in that same order.
         */
        public static final StreamCodec<FriendlyByteBuf, CaptureMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.stage);
                    buf.writeVarInt(m.cell);
                    buf.writeLong(m.a);
                    buf.writeLong(m.b);
                    buf.writeInt(m.lift);
                    buf.writeBoolean(m.big);
                },
                buf -> new CaptureMsg(buf.readVarInt(), buf.readVarInt(), buf.readLong(), buf.readLong(), buf.readInt(),
                        buf.readBoolean()));

        /**
         * Shorter form for the common case: big defaults to false.
         */
        public CaptureMsg(int stage, int cell, long a, long b, int lift) {
            this(stage, cell, a, b, lift, false);
        }

        /**
         * BlockPos.of unpacks a long made by BlockPos.asLong, so the sender must pack both corners
         * that way.
         */
        public BlockPos cornerA() {
            return BlockPos.of(a);
        }

        public BlockPos cornerB() {
            return BlockPos.of(b);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A scan between two packed positions lasting the given number of ticks. */
    public record ScanMsg(long min, long max, int ticks) implements CustomPacketPayload {
        public static final Type<ScanMsg> TYPE = new Type<>(MelmeLixMod.id("mirage_scan"));
        /**
         * Both bounds travel as packed block-position longs, and the duration as a VarInt.
         */
        public static final StreamCodec<FriendlyByteBuf, ScanMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeLong(m.min);
                    buf.writeLong(m.max);
                    buf.writeVarInt(m.ticks);
                },
                buf -> new ScanMsg(buf.readLong(), buf.readLong(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The start of a cast: the caster, the centre, the block bounds, the sweep and its timing. {@code left} is sent
     * offset by one so that -1 still fits a VarInt.
     */
    public record BeginMsg(
            int cast,
            int caster,
            double cx,
            double cy,
            double cz,
            int minX,
            int minY,
            int minZ,
            int maxX,
            int maxY,
            int maxZ,
            float sweepYaw,
            float reach,
            int left,
            int span)
            implements CustomPacketPayload {
        public static final Type<BeginMsg> TYPE = new Type<>(MelmeLixMod.id("mirage_begin"));
        public static final StreamCodec<FriendlyByteBuf, BeginMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.cast);
                    buf.writeVarInt(m.caster);
                    buf.writeDouble(m.cx);
                    buf.writeDouble(m.cy);
                    buf.writeDouble(m.cz);
                    buf.writeInt(m.minX);
                    buf.writeInt(m.minY);
                    buf.writeInt(m.minZ);
                    buf.writeInt(m.maxX);
                    buf.writeInt(m.maxY);
                    buf.writeInt(m.maxZ);
                    buf.writeFloat(m.sweepYaw);
                    buf.writeFloat(m.reach);
                    // For example, left = -1 is written as 0 (one byte) and left = 4 as 5. The
                    // decoder's readVarInt() - 1, in the same field position, undoes the shift.
                    buf.writeVarInt(m.left + 1);
                    buf.writeVarInt(m.span);
                },
                buf -> new BeginMsg(buf.readVarInt(), buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                        buf.readInt(), buf.readFloat(), buf.readFloat(), buf.readVarInt() - 1, buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The current state of a cast. */
    public record StateMsg(int cast, float front, float back, float radius, boolean dissolving)
            implements CustomPacketPayload {
        public static final Type<StateMsg> TYPE = new Type<>(MelmeLixMod.id("mirage_state"));
        /**
         * Only the cast id is a VarInt; front, back and radius go as full floats so fractional
         * progress survives the trip.
         */
        public static final StreamCodec<FriendlyByteBuf, StateMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.cast);
                    buf.writeFloat(m.front);
                    buf.writeFloat(m.back);
                    buf.writeFloat(m.radius);
                    buf.writeBoolean(m.dissolving);
                },
                buf -> new StateMsg(buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries nothing but the cast id, written as a single VarInt.
     */
    public record EndMsg(int cast) implements CustomPacketPayload {
        public static final Type<EndMsg> TYPE = new Type<>(MelmeLixMod.id("mirage_end"));
        public static final StreamCodec<FriendlyByteBuf, EndMsg> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.cast), buf -> new EndMsg(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One thumbnail: its key and a 16x16 grid of colours. */
    public record Thumb(String key, int[] rgb) {}

    /** A batch of thumbnails; at most 16 are read on the client. */
    public record ThumbsMsg(List<Thumb> thumbs) implements CustomPacketPayload {
        public static final Type<ThumbsMsg> TYPE = new Type<>(MelmeLixMod.id("mirage_thumbs"));
        public static final StreamCodec<FriendlyByteBuf, ThumbsMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // The entry count goes first so the reader knows how many key-plus-pixels
                    // blocks follow.
                    buf.writeVarInt(m.thumbs.size());
                    for (Thumb t : m.thumbs) {
                        buf.writeUtf(t.key());
                        // The reader always takes exactly 256 ints per thumbnail. An array of any
                        // other length is replaced by 256 zeros (for example, a 100-entry array
                        // becomes an all-zero thumbnail), which keeps the stream aligned for the
                        // entries after it.
                        int[] px = t.rgb().length == THUMB * THUMB ? t.rgb() : new int[THUMB * THUMB];
                        for (int c : px) buf.writeInt(c);
                    }
                },
                buf -> {
                    // Each entry is a UTF key followed by 256 four-byte colours, about 1 KiB of
                    // pixels per thumbnail.
                    int n = Math.min(buf.readVarInt(), 16);
                    List<Thumb> out = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        String key = buf.readUtf();
                        // A fresh 256-entry array per thumbnail, so no Thumb shares its pixels
                        // with another.
                        int[] px = new int[THUMB * THUMB];
                        for (int k = 0; k < px.length; k++) px[k] = buf.readInt();
                        out.add(new Thumb(key, px));
                    }
                    return new ThumbsMsg(out);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
