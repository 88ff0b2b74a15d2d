/*
 * Declares the play-to-client payloads of the Destroyer encounter and how each one is received, so
 * the server can drive client music, trail, Thor and pillar effects. The registration handler
 * binds each payload type to its codec and to a DestroyerFxClient method. The send helpers hand a
 * payload to one player or to each player of a collection. Each record pairs a Type id with a
 * StreamCodec whose read order must match its write order field for field.
 */
package com.melmelix.pointbreak.destroyer;

import com.melmelix.MelmeLixMod;
import com.melmelix.pointbreak.destroyer.client.DestroyerFxClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The encounter's server-to-client payloads:
 *  - Music: which music cue to play.
 *  - Trail: a list of block cells for the client trail effect.
 *  - Thor: an entity id and tick count for the client Thor effect.
 *  - Pillar: a warning pillar at a position, with duration, width and style.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class DestroyerNetwork {

    private DestroyerNetwork() {
    }

    /**
     * Cue numbers travel as a varint in Music and reach DestroyerFxClient.music unchanged, so
     * client and server must agree on these values.
     */
    public static final int CUE_OFF = 0;
    public static final int CUE_ONE = 1;
    public static final int CUE_TWO = 2;
    public static final int CUE_THREE = 3;
    public static final int CUE_ARRIVE = 10;
    public static final int CUE_WRATH = 11;
    public static final int CUE_WORTHY = 12;
    public static final int CUE_VICTORY = 13;
    public static final int CUE_HUSH = 14;
    public static final int TRAIL_TICKS = 160;
    /** Warning-pillar styles. */
    public static final int PILLAR_LIGHTNING = 0;
    public static final int PILLAR_BIFROST = 1;

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered on this one registrar, so all four share its version
        // string.
        PayloadRegistrar r = event.registrar("pointbreak_destroyer");
        // Handlers are not run on the client main thread, so each one defers its effect call
        // through enqueueWork before touching client state.
        r.playToClient(Music.TYPE, Music.CODEC, (m, ctx) -> ctx.enqueueWork(() ->
                DestroyerFxClient.music(m.cue)));
        r.playToClient(Trail.TYPE, Trail.CODEC, (m, ctx) -> ctx.enqueueWork(() ->
                DestroyerFxClient.trail(m.cells)));
        r.playToClient(Thor.TYPE, Thor.CODEC, (m, ctx) -> ctx.enqueueWork(() ->
                DestroyerFxClient.thor(m.entityId, m.ticks)));
        r.playToClient(Pillar.TYPE, Pillar.CODEC, (m, ctx) -> ctx.enqueueWork(() ->
                DestroyerFxClient.pillar(
                        m.at, m.ticks, m.width, m.style)));
    }

    /**
     * A player with no connection is skipped rather than sent to.
     */
    static void send(ServerPlayer p, CustomPacketPayload m) {
        if (p != null && p.connection != null) {
            PacketDistributor.sendToPlayer(p, m);
        }
    }

    /**
     * Sends the same payload instance to each player in turn; an empty collection sends nothing.
     */
    static void send(Collection<ServerPlayer> ps, CustomPacketPayload m) {
        for (ServerPlayer p : ps) {
            send(p, m);
        }
    }

    public record Music(int cue) implements CustomPacketPayload {
        public static final Type<Music> TYPE = new Type<>(
                MelmeLixMod.id("destroyer_music"));
        /**
         * The cue is written and read as a single varint, so small values such as 0 to 14 take one
         * byte.
         */
        public static final StreamCodec<FriendlyByteBuf, Music> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.cue),
                buf -> new Music(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Trail(List<BlockPos> cells) implements CustomPacketPayload {
        public static final Type<Trail> TYPE = new Type<>(
                MelmeLixMod.id("destroyer_trail"));
        public static final StreamCodec<FriendlyByteBuf, Trail> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // The size goes first so the decoder knows how many block positions follow.
                    buf.writeVarInt(m.cells.size());
                    for (var p : m.cells) buf.writeBlockPos(p);
                },
                buf -> {
                    // The count read back is capped at 512, so the list allocated here never holds
                    // more than 512 cells.
                    int n = Math.min(buf.readVarInt(), 512);
                    var l = new ArrayList<BlockPos>(n);
                    for (int i = 0; i < n; i++) l.add(buf.readBlockPos());
                    return new Trail(l);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Thor(int entityId, int ticks) implements CustomPacketPayload {
        public static final Type<Thor> TYPE = new Type<>(
                MelmeLixMod.id("destroyer_thor"));
        public static final StreamCodec<FriendlyByteBuf, Thor> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Entity id first, then tick count; the decoder reads them in the same order.
                    buf.writeVarInt(m.entityId);
                    buf.writeVarInt(m.ticks);
                },
                buf -> new Thor(buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Pillar(Vec3 at, int ticks, float width, int style) implements CustomPacketPayload {
        public static final Type<Pillar> TYPE = new Type<>(
                MelmeLixMod.id("destroyer_pillar"));
        public static final StreamCodec<FriendlyByteBuf, Pillar> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Layout is x, y, z as doubles, then ticks as a varint, width as a float and
                    // style as a varint.
                    buf.writeDouble(m.at.x);
                    buf.writeDouble(m.at.y);
                    buf.writeDouble(m.at.z);
                    buf.writeVarInt(m.ticks);
                    buf.writeFloat(m.width);
                    buf.writeVarInt(m.style);
                },
                buf -> new Pillar(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                        buf.readVarInt(), buf.readFloat(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
