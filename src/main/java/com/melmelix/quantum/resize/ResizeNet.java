/*
 * Registers the resize network payloads on the mod event bus and runs each handler through
 * enqueueWork on the game thread. Client scroll input reaches Resize.scroll on the server as its
 * sign only. State payloads overwrite the client-side Red, Blue and mastery XP fields. Crossing
 * payloads go to the replaceable crossing consumer.
 */
package com.melmelix.quantum.resize;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Payloads of the {@code quantum_resize} registrar: client→server scroll, server→client state and crossing. */
public final class ResizeNet {

    /** Handler for crossing payloads on the client; a no-op until replaced. Runs inside {@code enqueueWork}. */
    public static Consumer<CrossingPayload> crossing = p -> {};

    private ResizeNet() {}

    static void register(IEventBus modBus) {
        // The listener is chosen by the RegisterPayloadHandlersEvent parameter of payloads, so
        // register must be given the mod bus for any payload here to be registered.
        modBus.addListener(ResizeNet::payloads);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("quantum_resize");

        // Only a ServerPlayer sender is acted on, and dir is reduced with signum before use, so a
        // scroll of 3 becomes 1, -120 becomes -1 and 0 stays 0.
        r.playToServer(ScrollPayload.TYPE, ScrollPayload.CODEC, (ScrollPayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer p) Resize.scroll(p, Integer.signum(payload.dir()));
        }));

        // All three client fields are replaced together from one packet, with no range check on
        // the floats.
        r.playToClient(StatePayload.TYPE, StatePayload.CODEC, (StatePayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
            Resize.clientRed = payload.red();
            Resize.clientBlue = payload.blue();
            QuantumMastery.clientXp = payload.xp();
        }));

        // The crossing field is read when the queued work runs, not at registration, so a consumer
        // assigned later handles every packet after that.
        r.playToClient(CrossingPayload.TYPE, CrossingPayload.CODEC,
                (CrossingPayload payload, IPayloadContext context) -> context.enqueueWork(() -> crossing.accept(payload)));
    }

    /** Client scroll input; the server uses only its sign. */
    public record ScrollPayload(int dir) implements CustomPacketPayload {
        public static final Type<ScrollPayload> TYPE =
                new Type<>(MelmeLixMod.id("quantum_resize_scroll"));
        /**
         * VAR_INT writes small non-negative values in fewer bytes, while a negative dir such as -1
         * takes five bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ScrollPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ScrollPayload::dir, ScrollPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: Red charge, Blue charge and mastery XP. */
    public record StatePayload(float red, float blue, float xp) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE =
                new Type<>(MelmeLixMod.id("quantum_resize_state"));
        /**
         * The codec writes and reads red, blue, then xp, and passes them to the constructor in
         * that same order, so the entries must stay aligned with the record components.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, StatePayload::red,
                ByteBufCodecs.FLOAT, StatePayload::blue,
                ByteBufCodecs.FLOAT, StatePayload::xp,
                StatePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client crossing notice, handed to {@link #crossing}. */
    public record CrossingPayload(int kind, int ticks) implements CustomPacketPayload {
        public static final Type<CrossingPayload> TYPE =
                new Type<>(MelmeLixMod.id("quantum_crossing"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CrossingPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, CrossingPayload::kind,
                ByteBufCodecs.VAR_INT, CrossingPayload::ticks,
                CrossingPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
