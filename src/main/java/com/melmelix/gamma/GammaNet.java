/*
 * Declares the gamma network payloads and registers their handlers. Four server-to-client records
 * carry action broadcasts, apex-build state, HUD status and mastery progress, and one
 * client-to-server record carries a leap request. Each record pairs a Type id with a StreamCodec,
 * and the nested Net subscriber registers every pair with a handler when the mod bus collects
 * payload handlers. Every handler defers its work through enqueueWork, so game state is touched on
 * the main thread rather than the network thread. Status and mastery updates go to two replaceable
 * static consumers, while action, apex and leap payloads go to GammaActions, GammaForm and
 * GammaMove.
 */
package com.melmelix.gamma;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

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

public final class GammaNet {

    private GammaNet() {}

    /** Client status pushed from the server for the HUD. */
    public record StatusPayload(int left, int total, int cooldown, int cooldownTotal,
            int pace, boolean paused) implements CustomPacketPayload {
        public static final Type<StatusPayload> TYPE = new Type<>(MelmeLixMod.id("gamma_status"));
        /**
         * composite writes and reads the fields in the order listed, so both ends depend on this
         * order. VAR_INT keeps small counts short on the wire, and the final constructor reference
         * rebuilds the record from the decoded values.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatusPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StatusPayload::left,
                ByteBufCodecs.VAR_INT, StatusPayload::total,
                ByteBufCodecs.VAR_INT, StatusPayload::cooldown,
                ByteBufCodecs.VAR_INT, StatusPayload::cooldownTotal,
                ByteBufCodecs.VAR_INT, StatusPayload::pace,
                ByteBufCodecs.BOOL, StatusPayload::paused,
                StatusPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Action-mastery state for the client. */
    public record MasteryPayload(float xp, int unlock, int milestone)
            implements CustomPacketPayload {
        public static final Type<MasteryPayload> TYPE = new Type<>(MelmeLixMod.id("gamma_mastery"));
        /**
         * xp is sent as a full float, while unlock and milestone are var-ints. Changing any
         * field's codec changes the wire format on both sides.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MasteryPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.FLOAT, MasteryPayload::xp,
                ByteBufCodecs.VAR_INT, MasteryPayload::unlock,
                ByteBufCodecs.VAR_INT, MasteryPayload::milestone,
                MasteryPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client→server leap request. */
    public record LeapPayload(int state, float charge) implements CustomPacketPayload {
        public static final Type<LeapPayload> TYPE = new Type<>(MelmeLixMod.id("gamma_leap"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LeapPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LeapPayload::state,
                ByteBufCodecs.FLOAT, LeapPayload::charge,
                LeapPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * These are public mutable hooks for the HUD. The handlers read whichever consumer is stored
     * when a payload arrives, so a consumer assigned later still takes effect. Until one is
     * assigned, the no-op default drops status and mastery updates.
     */
    public static Consumer<StatusPayload> status = p -> {};
    public static Consumer<MasteryPayload> mastery = p -> {};

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {

        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // All five payloads share the registrar created with the version string gamma2, so
            // they are versioned together.
            PayloadRegistrar r = event.registrar("gamma2");

            // On the client, context.player() is the local player, so GammaActions.receive gets
            // the client world along with the payload's entity id, action, ticks and intensity.
            r.playToClient(GammaNet.ActionPayload.TYPE, GammaNet.ActionPayload.CODEC, (payload, context) ->
                    context.enqueueWork(() -> GammaActions.receive(
                            context.player().level(), payload.entityId(), payload.action(),
                            payload.ticks(), payload.intensity())));

            r.playToClient(GammaNet.ApexPayload.TYPE, GammaNet.ApexPayload.CODEC, (payload, context) ->
                    context.enqueueWork(() -> GammaForm.receiveApex(context.player().level(),
                            payload.entityId(), payload.apex(), payload.ticks())));

            r.playToClient(StatusPayload.TYPE, StatusPayload.CODEC, (payload, context) ->
                    context.enqueueWork(() -> status.accept(payload)));

            r.playToClient(MasteryPayload.TYPE, MasteryPayload.CODEC, (payload, context) ->
                    context.enqueueWork(() -> mastery.accept(payload)));

            // Leap requests come from clients. The instanceof check calls GammaMove.leap only when
            // the sender is a ServerPlayer, and state and charge are forwarded as received.
            r.playToServer(LeapPayload.TYPE, LeapPayload.CODEC, (payload, context) ->
                    context.enqueueWork(() -> {
                        Player player = context.player();
                        if (player instanceof ServerPlayer p) {
                            GammaMove.leap(p, payload.state(),
                                    payload.charge());
                        }
                    }));
        }
    }

    /** Server→client action broadcast. */
    public record ActionPayload(int entityId, int action, int ticks, float intensity)
            implements CustomPacketPayload {

        public static final Type<ActionPayload> TYPE = new Type<>(MelmeLixMod.id("gamma_action"));

        /**
         * The wire order is entity id, action, ticks, then intensity; intensity is the only float.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ActionPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ActionPayload::entityId,
                ByteBufCodecs.VAR_INT, ActionPayload::action,
                ByteBufCodecs.VAR_INT, ActionPayload::ticks,
                ByteBufCodecs.FLOAT, ActionPayload::intensity,
                ActionPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server→client apex-build state for one player. */
    public record ApexPayload(int entityId, int apex, int ticks) implements CustomPacketPayload {

        public static final Type<ApexPayload> TYPE = new Type<>(MelmeLixMod.id("gamma_apex"));

        /**
         * These three var-ints in this order form the apex message, and ticks is passed to
         * GammaForm.receiveApex together with the apex state.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ApexPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ApexPayload::entityId,
                ByteBufCodecs.VAR_INT, ApexPayload::apex,
                ByteBufCodecs.VAR_INT, ApexPayload::ticks,
                ApexPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
