package com.melmelix.serum.mastery;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Server → client: the live mastery level — {@code unlock} >= 0 is a fresh
 * unlock to toast (a {@link SerumUnlock} ordinal), {@code milestone} >= 0 a
 * newly reached 10% band, in percent; {@code -1} in either slot means "no toast".
 */
public record SerumMasteryPayload(float xp, int unlock, int milestone) implements CustomPacketPayload {
    public static final Type<SerumMasteryPayload> TYPE =
            new Type<>(MelmeLixMod.id("serum_mastery"));

    /**
     * Field order on the wire is xp, unlock, milestone; both sides must use this same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SerumMasteryPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.FLOAT, SerumMasteryPayload::xp,
            ByteBufCodecs.VAR_INT, SerumMasteryPayload::unlock,
            ByteBufCodecs.VAR_INT, SerumMasteryPayload::milestone,
            SerumMasteryPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Client-side handler; does nothing until replaced. */
    public static java.util.function.Consumer<SerumMasteryPayload> client = p -> {};

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The registrar version string must match on both sides for the payload to be
            // accepted.
            event.registrar("serummastery1").playToClient(TYPE, CODEC,
                    (payload, context) -> context.enqueueWork(() -> client.accept(payload)));
        }
    }
}
