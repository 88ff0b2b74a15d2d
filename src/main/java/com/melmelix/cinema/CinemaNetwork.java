/*
 * Defines six clientbound cutscene payloads, each a record with a registry TYPE and a StreamCodec,
 * and registers a handler per payload that forwards the decoded record into CinemaState on the
 * client's main thread. Server code builds a record and hands it to send, which filters out
 * players without a live connection before dispatch. Each codec's writer and reader must handle
 * fields in the same order and with the same widths, since the buffer carries no field tags.
 */
package com.melmelix.cinema;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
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
 * Cinema network layer. Six server -> one-client cues for cutscenes.
 * All registration lives here; the payload records below only carry data,
 * and received cues are applied to {@link CinemaState}.
 *
 * <p>{@link #send} drops packets to offline players and swallows encode
 * races, so callers never need a connection check of their own.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class CinemaNetwork {

    private CinemaNetwork() {}

    /** Registers every cinema clientbound payload handler on the mod bus. */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string is the network version given to this registrar; client and server must agree
        // on it, so change it whenever a payload layout below changes.
        PayloadRegistrar r = event.registrar("cinema1");
        // Handlers are called off the main thread; enqueueWork moves each write onto the client
        // thread, which CinemaState relies on.
        r.playToClient(FadeMsg.TYPE, FadeMsg.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> CinemaState.fade(m)));
        r.playToClient(TitleMsg.TYPE, TitleMsg.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> CinemaState.title(m)));
        r.playToClient(ShakeMsg.TYPE, ShakeMsg.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> CinemaState.shake(m)));
        // Grey carries plain on/off state, so it assigns the field directly with no serial bump or
        // receiver method.
        r.playToClient(GreyMsg.TYPE, GreyMsg.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> CinemaState.grey = m.on()));
        r.playToClient(CamMsg.TYPE, CamMsg.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> CinemaState.cam(m)));
        r.playToClient(CamSeekMsg.TYPE, CamSeekMsg.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> CinemaState.seek(m)));
    }

    /** Sends to a player; offline/closing connections are skipped (and a
     *  mid-encode disconnect is swallowed), never thrown to callers. */
    static void send(ServerPlayer p, CustomPacketPayload msg) {
        // Checking for null first keeps the connection and disconnect checks from touching a
        // missing player.
        if (p == null || p.connection == null || p.hasDisconnected()) return;
        try { PacketDistributor.sendToPlayer(p, msg); }
        catch (RuntimeException ignored) {}
    }

    // ---------------------------------------------------------------------
    // Payloads (server -> one client)
    // ---------------------------------------------------------------------

    /** Color fade on the receiving player's screen. All durations in ticks. */
    public record FadeMsg(int out, int hold, int in, int rgb)
            implements CustomPacketPayload {
        /**
         * The id must be unique among all payloads, because the receiving side picks the codec by
         * this type.
         */
        public static final Type<FadeMsg> TYPE =
                new Type<>(MelmeLixMod.id("cinema_fade"));
        public static final StreamCodec<FriendlyByteBuf, FadeMsg> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            // The durations use varints, so small non-negative tick counts take
                            // one or two bytes. The colour uses a fixed four-byte int.
                            buf.writeVarInt(m.out);
                            buf.writeVarInt(m.hold);
                            buf.writeVarInt(m.in);
                            buf.writeInt(m.rgb);
                        },
                        buf -> new FadeMsg(buf.readVarInt(), buf.readVarInt(),
                                buf.readVarInt(), buf.readInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Title beat; negative ticks mark it as a title card. */
    public record TitleMsg(Component title, Component subtitle, int ticks)
            implements CustomPacketPayload {
        public static final Type<TitleMsg> TYPE =
                new Type<>(MelmeLixMod.id("cinema_title"));
        /**
         * This codec needs the registry-aware buffer because component serialization can depend on
         * registry data.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TitleMsg> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            // Title is written before subtitle, and the reader's two decode calls
                            // rely on that order.
                            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.title);
                            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, m.subtitle);
                            // Ticks may be negative to mark a title card. A negative varint always
                            // takes five bytes, and the client stores its absolute value.
                            buf.writeVarInt(m.ticks);
                        },
                        buf -> new TitleMsg(
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                                buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Screen shake for a number of ticks. */
    public record ShakeMsg(int ticks, float strength)
            implements CustomPacketPayload {
        public static final Type<ShakeMsg> TYPE =
                new Type<>(MelmeLixMod.id("cinema_shake"));
        public static final StreamCodec<FriendlyByteBuf, ShakeMsg> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            // Strength is sent unclamped; CinemaState clamps it to [0, 4] on
                            // arrival.
                            buf.writeVarInt(m.ticks);
                            buf.writeFloat(m.strength);
                        },
                        buf -> new ShakeMsg(buf.readVarInt(), buf.readFloat()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Desaturation toggle: true starts it, false restores color. */
    public record GreyMsg(boolean on) implements CustomPacketPayload {
        public static final Type<GreyMsg> TYPE =
                new Type<>(MelmeLixMod.id("cinema_grey"));
        public static final StreamCodec<FriendlyByteBuf, GreyMsg> CODEC =
                StreamCodec.of(
                        (buf, m) -> buf.writeBoolean(m.on),
                        buf -> new GreyMsg(buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Seek a camera track: client jumps the playhead to {@code ticks}. */
    public record CamSeekMsg(int id, int ticks) implements CustomPacketPayload {
        public static final Type<CamSeekMsg> TYPE =
                new Type<>(MelmeLixMod.id("cinema_cam_seek"));
        public static final StreamCodec<FriendlyByteBuf, CamSeekMsg> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeVarInt(m.id);
                            // The track id is a varint, but the seek position is a fixed four-byte
                            // int.
                            buf.writeInt(m.ticks);
                        },
                        buf -> new CamSeekMsg(buf.readVarInt(), buf.readInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Camera takeover track with an optional follow entity; letterbox
     *  toggles the bars. At most 256 keys are read. */
    public record CamMsg(int id, List<SceneCam.Key> keys, int followId, boolean letterbox)
            implements CustomPacketPayload {
        public static final Type<CamMsg> TYPE =
                new Type<>(MelmeLixMod.id("cinema_cam"));
        public static final StreamCodec<FriendlyByteBuf, CamMsg> CODEC =
                StreamCodec.of(
                        (buf, m) -> {
                            buf.writeVarInt(m.id);
                            // The key count prefixes the list so the reader knows how many
                            // fixed-layout entries follow.
                            buf.writeVarInt(m.keys.size());
                            for (SceneCam.Key k : m.keys) {
                                // Each key takes 32 bytes of doubles and floats plus a
                                // one-to-five-byte varint, so a 10-key track costs roughly 330 to
                                // 370 bytes before the trailing fields.
                                buf.writeDouble(k.pos().x);
                                buf.writeDouble(k.pos().y);
                                buf.writeDouble(k.pos().z);
                                buf.writeFloat(k.yaw());
                                buf.writeFloat(k.pitch());
                                buf.writeVarInt(k.ticks());
                            }
                            buf.writeInt(m.followId);
                            buf.writeBoolean(m.letterbox);
                        },
                        buf -> {
                            int id = buf.readVarInt();
                            // The count is capped at 256 before it sizes the list, so a huge count
                            // cannot request a huge initial capacity.
                            int n = Math.min(buf.readVarInt(), 256);
                            List<SceneCam.Key> keys = new ArrayList<>(n);
                            for (int i = 0; i < n; i++) {
                                Vec3 pos = new Vec3(buf.readDouble(),
                                        buf.readDouble(), buf.readDouble());
                                // Java evaluates arguments left to right, so yaw, pitch and ticks
                                // are read in the order the writer wrote them.
                                keys.add(new SceneCam.Key(pos, buf.readFloat(),
                                        buf.readFloat(), buf.readVarInt()));
                            }
                            // The follow id and letterbox flag come after the last key, matching
                            // the writer's order.
                            return new CamMsg(id, keys, buf.readInt(),
                                    buf.readBoolean());
                        });
        /**
         * Returning the shared constant lets the registrar match an outgoing record to the codec
         * registered for it.
         */
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
