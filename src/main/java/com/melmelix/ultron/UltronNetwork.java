/*
 * Defines the payload records for the Ultron fight, their binary codecs and the handlers that
 * receive them. Server code passes a client-bound record to send. On the client, each handler
 * moves onto the main thread with enqueueWork and then either hands the decoded record to
 * UltronState or writes its fields there directly. The one server-bound record, ClashInput, is
 * passed to UltronBoss.clashInput only when the sender is a ServerPlayer. The buffer carries no
 * field tags, so each codec's reader must consume fields in exactly the order its writer emits
 * them.
 */
package com.melmelix.ultron;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payload channels for the Ultron fight, registered under the protocol version
 * {@code ultron_r230}.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class UltronNetwork {
    /**
     * The private constructor blocks instantiation, since the class only holds static helpers,
     * records and the registration hook.
     */
    private UltronNetwork() {
    }

    // ---------------------------------------------------------------- wire helpers

    private static void vec(FriendlyByteBuf buf, Vec3 v) {
        // Writes three raw doubles (24 bytes) with no header, so the reader below must take x, y
        // and z in the same order.
        buf.writeDouble(v.x);
        buf.writeDouble(v.y);
        buf.writeDouble(v.z);
    }

    private static Vec3 vec(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the three reads fill x, y and z
        // in the order they were written.
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /** Vector list with a varint count header (capped at 64). */
    private static void vecs(FriendlyByteBuf buf, List<Vec3> v) {
        // Longer lists are cut down without notice: a 70-point list sends only its first 64
        // points, and the header says 64, so the reader stays in step. An empty list writes just a
        // count of 0.
        int n = Math.min(64, v.size());
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeDouble(v.get(i).x);
            buf.writeDouble(v.get(i).y);
            buf.writeDouble(v.get(i).z);
        }
    }

    private static List<Vec3> vecs(FriendlyByteBuf buf) {
        // The reader applies the same 64 cap, which also bounds the initial list capacity. For
        // counts written by vecs above, the cap is never reached.
        int n = Math.min(64, buf.readVarInt());
        List<Vec3> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        return out;
    }

    // ---------------------------------------------------------------- payloads

    /** Clash state update sent to the client. */
    public record Clash(int kind, int boss, int total, int open, int close,
                        float meter, int ticks) implements CustomPacketPayload {
        /**
         * The id behind TYPE is what both sides match on, so the same id must be used where the
         * payload is registered in register.
         */
        public static final Type<Clash> TYPE = new Type<>(MelmeLixMod.id("ultron_clash"));
        public static final StreamCodec<FriendlyByteBuf, Clash> CODEC =
                StreamCodec.of((buf, m) -> {
                            // Field order is kind, boss, total, open and close as varints, then
                            // meter as a 4-byte float, then ticks as a varint. The reader lambda
                            // below repeats that sequence exactly.
                            buf.writeVarInt(m.kind);
                            buf.writeVarInt(m.boss);
                            buf.writeVarInt(m.total);
                            buf.writeVarInt(m.open);
                            buf.writeVarInt(m.close);
                            buf.writeFloat(m.meter);
                            buf.writeVarInt(m.ticks);
                        },
                        buf -> new Clash(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                                buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: the clash key the local player pressed. */
    public record ClashInput(int key) implements CustomPacketPayload {
        /**
         * This is the only record registered in the server-bound direction, carrying a single
         * varint key.
         */
        public static final Type<ClashInput> TYPE = new Type<>(MelmeLixMod.id("ultron_clash_input"));
        public static final StreamCodec<FriendlyByteBuf, ClashInput> CODEC =
                StreamCodec.of((buf, m) -> buf.writeVarInt(m.key),
                        buf -> new ClashInput(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Boss health percent and whether the indicator is shown. */
    public record Indicator(int percent, boolean show) implements CustomPacketPayload {
        public static final Type<Indicator> TYPE = new Type<>(MelmeLixMod.id("ultron_indicator"));
        public static final StreamCodec<FriendlyByteBuf, Indicator> CODEC =
                StreamCodec.of((buf, m) -> {
                            // The percent varint precedes the one-byte flag, and the reader takes
                            // them in that order.
                            buf.writeVarInt(m.percent);
                            buf.writeBoolean(m.show);
                        },
                        buf -> new Indicator(buf.readVarInt(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One system/subtitle line: a translation key or plain text. */
    public record Sys(String key, int ticks, int color,
                      boolean subtitle) implements CustomPacketPayload {
        public static final Type<Sys> TYPE = new Type<>(MelmeLixMod.id("ultron_sys"));
        public static final StreamCodec<FriendlyByteBuf, Sys> CODEC =
                StreamCodec.of((buf, m) -> {
                            // Both sides apply the same 256-character limit to the key string.
                            buf.writeUtf(m.key, 256);
                            buf.writeVarInt(m.ticks);
                            // The colour goes as a fixed four-byte int rather than a varint, so
                            // its size does not depend on its value.
                            buf.writeInt(m.color);
                            buf.writeBoolean(m.subtitle);
                        },
                        buf -> new Sys(buf.readUtf(256), buf.readVarInt(), buf.readInt(), buf.readBoolean()));

        /** Builds a Sys payload from a component, using its translation key when it is translatable. */
        public Sys(Component c, int ticks, int color, boolean subtitle) {
            // A translatable component sends only its key, so any arguments are dropped, and the
            // client resolves the text. Any other component is flattened with getString. For
            // example, a literal "Hi" is sent as "Hi".
            this(c.getContents() instanceof TranslatableContents t ? t.getKey() : c.getString(),
                    ticks, color, subtitle);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Music cue change. */
    public record Music(int cue) implements CustomPacketPayload {
        public static final Type<Music> TYPE = new Type<>(MelmeLixMod.id("ultron_music"));
        public static final StreamCodec<FriendlyByteBuf, Music> CODEC =
                StreamCodec.of((buf, m) -> buf.writeVarInt(m.cue),
                        buf -> new Music(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Stream effect along a path of points. */
    public record Stream(List<Vec3> path, int ticks, int color) implements CustomPacketPayload {
        public static final Type<Stream> TYPE = new Type<>(MelmeLixMod.id("ultron_stream"));
        public static final StreamCodec<FriendlyByteBuf, Stream> CODEC =
                StreamCodec.of((buf, m) -> {
                            // The path goes through vecs, so at most 64 points reach the client.
                            vecs(buf, m.path);
                            buf.writeVarInt(m.ticks);
                            buf.writeInt(m.color);
                        },
                        buf -> new Stream(vecs(buf), buf.readVarInt(), buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Cage effect on an entity for a number of ticks. */
    public record Cage(int entity, int ticks) implements CustomPacketPayload {
        public static final Type<Cage> TYPE = new Type<>(MelmeLixMod.id("ultron_cage"));
        public static final StreamCodec<FriendlyByteBuf, Cage> CODEC =
                StreamCodec.of((buf, m) -> {
                            // The entity is sent as an int id for the client to look up, followed
                            // by the duration in ticks.
                            buf.writeVarInt(m.entity);
                            buf.writeVarInt(m.ticks);
                        },
                        buf -> new Cage(buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Marked attack points with a radius, lifetime and kind. */
    public record Marks(List<Vec3> at, float radius, int ticks,
                        int kind) implements CustomPacketPayload {
        public static final Type<Marks> TYPE = new Type<>(MelmeLixMod.id("ultron_marks"));
        public static final StreamCodec<FriendlyByteBuf, Marks> CODEC =
                StreamCodec.of((buf, m) -> {
                            // Points come first, capped at 64 by vecs, then the radius as a float
                            // and the ticks and kind as varints.
                            vecs(buf, m.at);
                            buf.writeFloat(m.radius);
                            buf.writeVarInt(m.ticks);
                            buf.writeVarInt(m.kind);
                        },
                        buf -> new Marks(vecs(buf), buf.readFloat(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** World effect with position, direction, size, lifetime and palette. */
    public record Fx(int kind, Vec3 at, Vec3 dir, float size, int ticks,
                     int palette) implements CustomPacketPayload {
        public static final Type<Fx> TYPE = new Type<>(MelmeLixMod.id("ultron_fx"));
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC =
                StreamCodec.of((buf, m) -> {
                            buf.writeVarInt(m.kind);
                            // The two vectors take 24 bytes each, position first and then
                            // direction, matching the two vec(buf) reads in the reader.
                            vec(buf, m.at);
                            vec(buf, m.dir);
                            buf.writeFloat(m.size);
                            buf.writeVarInt(m.ticks);
                            buf.writeVarInt(m.palette);
                        },
                        buf -> new Fx(buf.readVarInt(), vec(buf), vec(buf),
                                buf.readFloat(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The MOD-bus subscription on the class makes this run while payload handlers are being
     * registered.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Client and server register these payloads under this same registrar string.
        PayloadRegistrar r = event.registrar("ultron_r230");

        // Handlers are not run on the main thread, so each one goes through enqueueWork and
        // touches UltronState only from the game thread.
        r.playToClient(Clash.TYPE, Clash.CODEC, (m, ctx) -> ctx.enqueueWork(() -> UltronState.clash(m)));
        r.playToClient(Indicator.TYPE, Indicator.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> {
                    // The two indicator fields are set inside one queued task, so the main thread
                    // sees them updated together.
                    UltronState.percent = m.percent;
                    UltronState.showIndicator = m.show;
                }));
        r.playToClient(Sys.TYPE, Sys.CODEC, (m, ctx) -> ctx.enqueueWork(() -> UltronState.sys(m)));
        r.playToClient(Music.TYPE, Music.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // The serial goes up on every packet, even when the cue repeats the previous one, so a
            // resend of the same cue is still seen as a new event.
            UltronState.musicCue = m.cue;
            UltronState.musicSerial++;
        }));
        r.playToClient(Stream.TYPE, Stream.CODEC, (m, ctx) -> ctx.enqueueWork(() -> UltronState.stream(m)));
        r.playToClient(Cage.TYPE, Cage.CODEC, (m, ctx) -> ctx.enqueueWork(() -> UltronState.cage(m)));
        r.playToClient(Marks.TYPE, Marks.CODEC, (m, ctx) -> ctx.enqueueWork(() -> UltronState.marks(m)));
        r.playToClient(Fx.TYPE, Fx.CODEC, (m, ctx) -> ctx.enqueueWork(() -> UltronState.fx(m)));
        // ClashBeat is declared further down the class, and registering it here works because
        // nested records resolve regardless of order.
        r.playToClient(ClashBeat.TYPE, ClashBeat.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> UltronState.clashBeat(m)));

        r.playToServer(ClashInput.TYPE, ClashInput.CODEC,
                (m, ctx) -> ctx.enqueueWork(() -> {
                    // On a server-bound payload, ctx.player() is the sender. The pattern test also
                    // fails on null, so clashInput only ever gets a ServerPlayer.
                    Player player = ctx.player();
                    if (player instanceof ServerPlayer p) UltronBoss.clashInput(p, m.key);
                }));
    }

    /** Safe send that skips missing or disconnected players and swallows send failures. */
    static void send(ServerPlayer p, CustomPacketPayload m) {
        // Returns early for a null player, a missing connection (for example before login
        // completes) or a player who has already disconnected.
        if (p == null || p.connection == null || p.hasDisconnected()) return;
        try {
            // Any RuntimeException from the send is caught below, so a failure here never reaches
            // the caller's game logic.
            PacketDistributor.sendToPlayer(p, m);
        } catch (RuntimeException ignored) {
            // Sending to a player mid-disconnect may fail; drop the packet.
        }
    }

    /**
     * One beat of a clash. {@code player} is written offset by one so that -1 encodes
     * as a valid varint.
     */
    public record ClashBeat(int boss, int player, int kind, int beat,
                            float meter) implements CustomPacketPayload {
        public static final Type<ClashBeat> TYPE = new Type<>(MelmeLixMod.id("ultron_clash_beat"));
        public static final StreamCodec<FriendlyByteBuf, ClashBeat> CODEC =
                StreamCodec.of((buf, m) -> {
                    buf.writeVarInt(m.boss);
                    // Writes player plus one and reads back minus one. For example, -1 goes out as
                    // 0 and returns as -1, and player 5 goes out as 6 and returns as 5.
                    buf.writeVarInt(m.player + 1);
                    buf.writeVarInt(m.kind);
                    buf.writeVarInt(m.beat);
                    buf.writeFloat(m.meter);
                }, buf -> new ClashBeat(buf.readVarInt(), buf.readVarInt() - 1,
                        buf.readVarInt(), buf.readVarInt(), buf.readFloat()));

        /**
         * NeoForge uses the returned TYPE to pick the codec that was registered for this record.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
