/*
 * Registers one server-to-client packet that carries an integer music cue, and sends it to single
 * players. The mod-bus handler registers the payload with the "pointbreak_jotun" registrar. When
 * the packet arrives, the client queues JotunMusic.cue through enqueueWork, so the cue runs on the
 * client's main thread and not on the network thread. The record writes the cue as a
 * variable-length int, so cues 0 to 127, which covers every constant here, each take one byte.
 */
package com.melmelix.pointbreak.jotun;

import com.melmelix.MelmeLixMod;
import com.melmelix.pointbreak.jotun.client.JotunMusic;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Server-to-client packets for the jotun story. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class JotunNetwork {

    private JotunNetwork() {}

    /** Cue 0 stills the music; any other value names the cue to play. */
    public static final int CUE_OFF = 0;
    /**
     * These numbers go unchanged into the Music packet, so sender and receiver must agree on each
     * value.
     */
    public static final int CUE_RAID = 1;
    public static final int CUE_BEAST = 2;
    public static final int CUE_KING = 3;

    // Sting cues.
    public static final int CUE_ARRIVE = 10;
    public static final int CUE_BEAST_STING = 11;
    public static final int CUE_KING_STING = 12;
    public static final int CUE_ODIN = 13;
    public static final int CUE_WIN = 14;

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("pointbreak_jotun");
        // The lambda gets the decoded Music record and hands its cue on; enqueueWork defers the
        // call until the main thread picks it up.
        r.playToClient(Music.TYPE, Music.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> JotunMusic.cue(m.cue())));
    }

    /** Sends a music cue to the player, if he is connected. */
    public static void music(ServerPlayer player, int cue) {
        if (player != null && player.connection != null) {
            // Sends to this one player only; other clients get no cue.
            PacketDistributor.sendToPlayer(player, new Music(cue));
        }
    }

    public record Music(int cue) implements CustomPacketPayload {
        public static final Type<Music> TYPE =
            new Type<>(MelmeLixMod.id("jotun_music"));
        /**
         * Writes and reads just the one int, in the same order, so any field added to Music must
         * be added to both lambdas.
         */
        public static final StreamCodec<FriendlyByteBuf, Music> CODEC =
            StreamCodec.of((buf, m) -> buf.writeVarInt(m.cue),
                buf -> new Music(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
