/*
 * Carries a parry-or-block signal from the server to one player's client. show wraps the kind in a
 * Payload and sends it, and the codec writes that kind as a single varint. The handler registered
 * under network version "parrymarker1" passes each received payload to the static client consumer.
 * That consumer does nothing until client code replaces it, so payloads that arrive before then
 * are dropped.
 */
package com.melmelix.npc.beam;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ParryMarker {

    /**
     * These are the two kind codes, but show does not check kind, so any int is sent and decoded
     * unchanged.
     */
    public static final int PARRY = 0, BLOCK = 1;
    /**
     * This is the client-side sink for received payloads. The default no-op swallows them until
     * ParryMarkerLayer's setup assigns a real one.
     */
    public static Consumer<Payload> client = p -> {};

    private ParryMarker() {}

    public static void show(ServerPlayer player, int kind) {
        PacketDistributor.sendToPlayer(player, new Payload(kind));
    }

    public record Payload(int kind) implements CustomPacketPayload {
        public static final Type<Payload> TYPE = new Type<>(MelmeLixMod.id("parry_marker"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Payload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Payload::kind, Payload::new);
        @Override public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}
        @SubscribeEvent
        public static void register(final RegisterPayloadHandlersEvent event) {
            final PayloadRegistrar registrar = event.registrar("parrymarker1");
            registrar.playToClient(Payload.TYPE, Payload.CODEC, (payload, context) -> {
                // enqueueWork defers the call so the consumer runs on the client's main thread
                // rather than on the network thread.
                context.enqueueWork(() -> client.accept(payload));
            });
        }
    }
}
