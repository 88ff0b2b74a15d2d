package com.melmelix.ultron.ascended;

import com.melmelix.MelmeLixMod;

import java.util.Collection;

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

/**
 * Server → client packets for the Ascended fight.
 *
 * <p>Centralising them here gives the client side a single contract to consume.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class AscNet {

    /* -------- telegraph & effect kinds ---------------------------------------------------- */

    public static final int K_RING_WARN = 1;   // expanding warning ring   start=origin
    public static final int K_LINE_WARN = 2;   // warning cylinder A→B
    public static final int K_SHOCK = 3;   // expanding shockwave ring   start=origin   ticks=life
    public static final int K_NOVA = 4;   // omni shockwave sphere     start=centre
    public static final int K_STREAM = 5;   // mind-blast stream         start=mouth end=impact
    public static final int K_FLOOD = 6;   // mind-flood sphere         start=eye         end=impact
    public static final int K_BURST = 7;   // mind burst at impact      start=impact
    public static final int K_ARC_WARN = 8;   // big arc AoE telegraph      start=origin      size=radius
    public static final int K_WELL = 9;   // gravity well              start=centre      size=radius
    public static final int K_PULSE_RING = 10;   // thin ground pulse ring    start=origin      size=radius
    public static final int K_RINGS = 11;   // rings of light             start=origin      size=radius
    public static final int K_PILLAR = 12;   // pillar
    public static final int K_HAZARD = 13;   // hazard puddle              start=origin      size=radius
    public static final int K_TRENCH = 14;   // trench warning A→B
    public static final int K_SUN = 15;   // arena sun
    public static final int K_TETHER = 16;   // clash tether

    private AscNet() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Payloads are registered under this version string, so client and server must agree on it
        // or the channel is refused.
        PayloadRegistrar r = event.registrar("ultron_r231_ua");
        // Handlers run on the network thread; enqueueWork moves the state change onto the main
        // client thread, where the renderers read AscState.
        r.playToClient(Fx.TYPE, Fx.CODEC, (m, ctx) -> ctx.enqueueWork(() -> AscState.fx(m)));
        r.playToClient(Music.TYPE, Music.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            AscState.musicCue = m.cue();
            // The serial is bumped even when the same cue arrives again, so a repeated cue still
            // restarts the track.
            AscState.musicSerial++;
        }));
        r.playToClient(Vision.TYPE, Vision.CODEC, (m, ctx) -> ctx.enqueueWork(() -> AscState.vision(m)));
        r.playToClient(Sys.TYPE, Sys.CODEC, (m, ctx) -> ctx.enqueueWork(() -> AscState.sys(m)));
    }

    /* -------- server-side senders --------------------------------------------------------- */

    /** Sends a payload to one player, tolerating a client that never joined. */
    public static void send(ServerPlayer p, CustomPacketPayload m) {
        // A null player, a missing connection or a disconnected player is skipped quietly rather
        // than treated as an error.
        if (p == null || p.connection == null || p.hasDisconnected()) {
            return;
        }
        // Any runtime failure while sending is swallowed, so one broken connection never
        // interrupts the fight for the others.
        try {
            PacketDistributor.sendToPlayer(p, m);
        } catch (RuntimeException ignored) {
            // The connection vanished between the check and the wire; that is not worth crashing a fight.
        }
    }

    /** Sends a payload to several players. */
    public static void send(Collection<ServerPlayer> ps, CustomPacketPayload m) {
        // Each player goes through the single-player send, so the same null and disconnect checks
        // apply to all of them.
        for (ServerPlayer p : ps) {
            send(p, m);
        }
    }

    /** Sends a spatial effect to everyone within 96 blocks of its origin. */
    public static void fx(ServerLevel level, int kind, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                          float size, int ticks, int extra) {
        Fx m = new Fx(kind, a, b, size, ticks, extra);
        // Only players in the same level are considered; the range test uses point a, so for A→B
        // kinds a far end b does not widen the audience.
        for (ServerPlayer p : level.players()) {
            // Squared distance avoids a square root; the bound is 96 * 96 = 9216, and the test is
            // strict, so a player exactly 96 blocks away is left out.
            if (p.distanceToSqr(a) < 96.0 * 96.0) {
                send(p, m);
            }
        }
    }

    /* -------- payloads -------------------------------------------------------------------- */

    /** A spatial effect: a telegraph, a shockwave, a beam, a pillar. */
    public record Fx(int kind, double ax, double ay, double az, double bx, double by, double bz,
                     float size, int ticks, int extra) implements CustomPacketPayload {
        public static final Type<Fx> TYPE = new Type<>(MelmeLixMod.id("ultron_ua_fx"));
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Write order must match the read order below field for field; reordering
                    // either side corrupts every later value.
                    buf.writeVarInt(m.kind);
                    buf.writeDouble(m.ax);
                    buf.writeDouble(m.ay);
                    buf.writeDouble(m.az);
                    buf.writeDouble(m.bx);
                    buf.writeDouble(m.by);
                    buf.writeDouble(m.bz);
                    buf.writeFloat(m.size);
                    // VarInt suits small non-negative counts; a negative ticks or extra still
                    // round-trips but takes five bytes.
                    buf.writeVarInt(m.ticks);
                    buf.writeVarInt(m.extra);
                },
                buf -> new Fx(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(),
                        buf.readVarInt(), buf.readVarInt()));

        /**
         * Convenience constructor that flattens two vectors into the six coordinate components the
         * codec sends.
         */
        public Fx(int kind, net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b,
                  float size, int ticks, int extra) {
            this(kind, a.x, a.y, a.z, b.x, b.y, b.z, size, ticks, extra);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Selects the boss track. */
    public record Music(int cue) implements CustomPacketPayload {
        public static final Type<Music> TYPE = new Type<>(MelmeLixMod.id("ultron_ua_music"));
        public static final StreamCodec<FriendlyByteBuf, Music> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.cue),
                buf -> new Music(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The screen-tint strength. {@code ticks} is how long it holds, {@code 0} to clear. */
    public record Vision(int ticks, float strength) implements CustomPacketPayload {
        public static final Type<Vision> TYPE = new Type<>(MelmeLixMod.id("ultron_ua_vision"));
        public static final StreamCodec<FriendlyByteBuf, Vision> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.ticks);
                    buf.writeFloat(m.strength);
                },
                buf -> new Vision(buf.readVarInt(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A system line, carried by its message key. */
    public record Sys(String key, int ticks, int color) implements CustomPacketPayload {
        public static final Type<Sys> TYPE = new Type<>(MelmeLixMod.id("ultron_ua_sys"));
        public static final StreamCodec<FriendlyByteBuf, Sys> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // The key is limited to 256 characters on both write and read, so a longer key
                    // fails to encode.
                    buf.writeUtf(m.key, 256);
                    buf.writeVarInt(m.ticks);
                    // Colour goes as a fixed four-byte int, since packed RGB values are usually
                    // large and gain nothing from VarInt.
                    buf.writeInt(m.color);
                },
                buf -> new Sys(buf.readUtf(256), buf.readVarInt(), buf.readInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
