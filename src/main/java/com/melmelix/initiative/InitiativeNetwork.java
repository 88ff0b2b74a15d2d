/*
 * Sends the chapter-milestone flags from server to client as one long value. It registers the
 * payload, and the client handler stores the received value in ChapterProgress.clientFlags on the
 * main thread. syncChapters pushes the flags to one player, and the nested Login listener calls
 * ChapterProgress.sync for each server player who joins.
 */
package com.melmelix.initiative;

import com.melmelix.MelmeLixMod;
import com.melmelix.story.ChapterProgress;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Bound to the mod bus because RegisterPayloadHandlersEvent fires there; the nested Login class
 * uses the default game bus for login events.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class InitiativeNetwork {

    private InitiativeNetwork() {}

    /** Server → client: the chapter-milestone flag bitset. */
    public record ChapterFlags(long flags) implements CustomPacketPayload {
        /**
         * Both sides must register the same payload id for the packet to be matched.
         */
        public static final Type<ChapterFlags> TYPE =
                new Type<>(MelmeLixMod.id("chapter_flags"));

        /**
         * Encodes the flags as a single 8-byte long, and the decoder reads back the same long.
         */
        public static final StreamCodec<FriendlyByteBuf, ChapterFlags> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeLong(p.flags),
                buf -> new ChapterFlags(buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both client and server must register this same version string for the payload to be
        // accepted.
        PayloadRegistrar r = event.registrar("initiative1");
        // enqueueWork moves the assignment off the network thread and onto the main thread.
        r.playToClient(ChapterFlags.TYPE, ChapterFlags.CODEC, (ChapterFlags msg, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> ChapterProgress.clientFlags = msg.flags()));
    }

    /** Pushes the chapter-milestone flags to a connected player. */
    public static void syncChapters(ServerPlayer p, long flags) {
        // Returns without sending when there is no player or no connection to send on.
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new ChapterFlags(flags));
    }

    /** Sends the chapter flags on every join. */
    @EventBusSubscriber(modid = "melmelix")
    public static final class Login {
        private Login() {}

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            // Acts only when the joining entity is a ServerPlayer and ignores every other entity.
            if (event.getEntity() instanceof ServerPlayer p) ChapterProgress.sync(p);
        }
    }
}
