/*
 * Defines the three custom packets the shield uses, and registers their codecs and handlers with
 * NeoForge when the mod bus fires RegisterPayloadHandlersEvent. Holster is registered server to
 * client and Throw client to server, while Charge is registered for both directions. Packets that
 * reach the server go to VibraniumShieldItem.requestThrow or ShieldCharge. Packets that reach a
 * client go through the static hooks clientHolster and clientCharge, which client code must
 * replace for those packets to have any effect.
 */
package com.melmelix.vibranium;

import com.melmelix.MelmeLixMod;

import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Shield packets: holster state to clients, throw requests to the server, and the charge in both directions. */
public final class ShieldNetwork {

    private ShieldNetwork() {}

    /** Client -> server: throw the shield you're holding. {@link ServerPlayer} only. */
    public record Throw() implements CustomPacketPayload {
        /**
         * Throw has no fields, so the unit codec decodes every packet to this one shared instance.
         * It must be declared before CODEC, which reads it during static initialisation.
         */
        public static final Throw INSTANCE = new Throw();

        public static final CustomPacketPayload.Type<Throw> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("shield_throw"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Throw> CODEC = StreamCodec.unit(INSTANCE);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: an entity id and its holster look, handed to {@link #clientHolster}. */
    public record Holster(int entityId, int look) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Holster> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("shield_holster"));
        /**
         * Writes the entity id and then the look, both as variable-length ints, and reads them
         * back in that order into the canonical constructor.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Holster> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Holster::entityId,
                ByteBufCodecs.VAR_INT, Holster::look,
                Holster::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Charge on/off with its speed. Client -> server starts or stops the charge; server -> client goes to {@link #clientCharge}. */
    public record Charge(boolean on, float speed) implements CustomPacketPayload {
        /**
         * Lets a sender toggle the charge without a speed. The speed defaults to 0, and the codec
         * still writes it.
         */
        public Charge(boolean on) { this(on, 0.0f); }

        public static final CustomPacketPayload.Type<Charge> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("shield_charge"));
        /**
         * On the wire the boolean flag comes first and the float speed second.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Charge> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Charge::on,
                ByteBufCodecs.FLOAT, Charge::speed,
                Charge::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client-side hooks; no-ops until the client replaces them. */
    public static BiConsumer<Integer, Integer> clientHolster = (id, look) -> {};
    /**
     * The Holster and Charge handlers read these fields only when their queued work runs. A hook
     * installed at any point before a packet arrives is therefore the one used.
     */
    public static BiConsumer<Boolean, Float> clientCharge = (on, speed) -> {};

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            PayloadRegistrar registrar = event.registrar("vibshield1");
            // Each handler passes its work to enqueueWork, so hooks and game state are touched on
            // the main thread and not on the network thread.
            registrar.playToClient(Holster.TYPE, Holster.CODEC, (payload, context) ->
                    context.enqueueWork(() -> clientHolster.accept(payload.entityId(), payload.look())));
            registrar.playToServer(Throw.TYPE, Throw.CODEC, (payload, context) ->
                    context.enqueueWork(() -> {
                        Player player = context.player();
                        // Does nothing unless the sending player is a ServerPlayer.
                        if (player instanceof ServerPlayer sp) VibraniumShieldItem.requestThrow(sp);
                    }));
            registrar.playBidirectional(Charge.TYPE, Charge.CODEC, (payload, context) ->
                    context.enqueueWork(() -> {
                        Player player = context.player();
                        // Charge travels both ways, so the player type decides which side is
                        // handling it. A ServerPlayer means a client sent the packet, and that
                        // player's charge starts or stops with the speed ignored. Otherwise the
                        // packet reached a client.
                        if (player instanceof ServerPlayer sp) {
                            if (payload.on()) ShieldCharge.start(sp);
                            else ShieldCharge.stop(sp, false);
                        } else {
                            // Client side: pass the charge state on to the client hook.
                            clientCharge.accept(payload.on(), payload.speed());
                        }
                    }));
        }
    }
}
