/*
 * Registers four server-to-client payloads and keeps what each one last carried in volatile static
 * fields that client code reads. The server-side helpers skip a null player or one with no
 * connection, then send exactly one payload. On the client, each handler queues its work onto the
 * main thread. It then replaces the field with a new value or array rather than editing it in
 * place, so a reader never sees a half-written record.
 */
package com.melmelix.siege;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/// The Wakanda Siege packets: the lab state, one-shot effect cues, the HUD
/// and the music, each sent from the server and kept here on the client.
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class SiegeNet {

    private SiegeNet() {}

    /// State flags.
    public static final int FLAG_LAB_DARK = 1;

    /// Effect codes; FX_NONE clears the current effect.
    public static final int FX_NONE = 0;
    public static final int FX_HERB = 1;
    public static final int FX_MEMORY = 2;
    public static final int FX_WAKE = 3;
    public static final int FX_FALL = 4;
    public static final int FX_VEIL = 5;
    public static final int FX_FALLEN = 6;

    /// Music codes.
    public static final int MUSIC_NONE = 0;
    public static final int MUSIC_ARRIVAL = 1;

    /// {kind, start millis, duration millis} of the current effect, or null.
    public static volatile long[] fx;

    /// {beat, done, of}: the HUD state.
    public static volatile int[] hud = {0, 0, 0};

    /// The live Siege state flags, zero until the first packet arrives.
    public static volatile int flags;

    /// {track, serial}: bumped on every play so a replay is a new value.
    public static volatile int[] music;
    /**
     * Only changed inside the queued music handler, on the client main thread, so it needs no
     * locking.
     */
    private static int musicSerial;

    /**
     * False until the first State packet arrives, because flags starts at zero.
     */
    public static boolean labDark() {
        return (flags & FLAG_LAB_DARK) != 0;
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload registered here carries version "1"; the server and the client must
        // register the same set.
        PayloadRegistrar r = event.registrar("1");
        r.playToClient(State.TYPE, State.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> flags = payload.flags));
        // FX_NONE clears the effect to null. Any other kind stores the client's arrival time and a
        // duration of ticks times 50 ms, so 40 ticks becomes 2000 ms, and readers can compare it
        // with now minus the start.
        r.playToClient(Fx.TYPE, Fx.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> fx = payload.kind == FX_NONE
                        ? null : new long[] {
                                payload.kind, System.currentTimeMillis(), payload.ticks * 50L}));
        r.playToClient(Hud.TYPE, Hud.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> hud = new int[] {
                        payload.beat, payload.done, payload.of}));
        // The serial goes up on every packet, so playing track 1 twice gives {1, 1} and then {1,
        // 2}, and a watcher comparing values sees a new cue.
        r.playToClient(Music.TYPE, Music.CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> music = new int[] {
                        payload.track, ++musicSerial}));
    }

    // -- Server sends --------------------------------------------------------

    public static void sync(ServerPlayer p) {
        if (p == null || p.connection == null) return;
        // The only flag sent is lab-dark, and it is set exactly when SiegeQuest reports the banner
        // gone.
        boolean dark = SiegeQuest.bannerGone(p);
        PacketDistributor.sendToPlayer(p, new State(dark ? FLAG_LAB_DARK : 0));
    }

    public static void fx(ServerPlayer p, int kind, int ticks) {
        // Ticks are sent raw and only turned into milliseconds when the packet is handled on the
        // client.
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new Fx(kind, ticks));
    }

    public static void music(ServerPlayer p, int track) {
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new Music(track));
    }

    public static void hud(ServerPlayer p, int beat, int done, int of) {
        // All three HUD numbers are sent together and replace the client's whole array.
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new Hud(beat, done, of));
    }

    // -- Payloads ------------------------------------------------------------

    /// {flags}: the state flags.
    public record State(int flags) implements CustomPacketPayload {
        public static final Type<State> TYPE =
                new Type<>(MelmeLixMod.id("siege_state"));
        /**
         * Each codec writes its fields as varints, and the reader must read them in the same order
         * they were written.
         */
        public static final StreamCodec<FriendlyByteBuf, State> CODEC =
                StreamCodec.of((buf, value) -> buf.writeVarInt(value.flags),
                        buf -> new State(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /// {kind, ticks}: a one-shot effect cue from the codes above.
    public record Fx(int kind, int ticks) implements CustomPacketPayload {
        public static final Type<Fx> TYPE =
                new Type<>(MelmeLixMod.id("siege_fx"));
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC =
                StreamCodec.of((buf, value) -> {
                    buf.writeVarInt(value.kind);
                    buf.writeVarInt(value.ticks);
                }, buf -> new Fx(buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /// {beat, done, of}: the HUD state.
    public record Hud(int beat, int done, int of) implements CustomPacketPayload {
        public static final Type<Hud> TYPE =
                new Type<>(MelmeLixMod.id("siege_hud"));
        public static final StreamCodec<FriendlyByteBuf, Hud> CODEC =
                StreamCodec.of((buf, value) -> {
                    buf.writeVarInt(value.beat);
                    buf.writeVarInt(value.done);
                    buf.writeVarInt(value.of);
                }, buf -> new Hud(buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /// {track}: the music code to play.
    public record Music(int track) implements CustomPacketPayload {
        public static final Type<Music> TYPE =
                new Type<>(MelmeLixMod.id("siege_music"));
        public static final StreamCodec<FriendlyByteBuf, Music> CODEC =
                StreamCodec.of((buf, value) -> buf.writeVarInt(value.track),
                        buf -> new Music(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
