/*
 * Carries the foundry's three custom payloads: Atmos and Open go from server to client, and Done
 * goes from client to server. register installs one handler per payload on a single registrar.
 * Each handler passes its body to enqueueWork, so the state change runs on the game's main thread
 * rather than the network thread. Atmos overwrites the phase, power and alarm fields of
 * FoundryState, Open forwards its kind and arg to FoundryState.open, and Done reaches
 * Foundry.terminalDone; send is the outbound path for any of them.
 */
package com.melmelix.quantum.realm.construct.foundry;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Network protocol toward the Foundry client.
 */
public final class FoundryNet {

    private FoundryNet() {}

    /**
     * Hooked to the mod bus by FoundryRegistry.register; every payload registered here shares the
     * registrar version string "foundry1".
     */
    static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("foundry1");

        // server -> client: atmosphere push
        r.playToClient(Atmos.TYPE, Atmos.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // All three fields are written in one queued task, so main-thread readers never see a
            // phase from one push paired with the power or alarm of an earlier one.
            FoundryState.phase = m.phase();
            FoundryState.power = m.power();
            FoundryState.alarm = m.alarm();
        }));

        // server -> client: open a console panel
        r.playToClient(Open.TYPE, Open.CODEC, (m, ctx) -> ctx.enqueueWork(() ->
                FoundryState.open.accept(m.kind(), m.arg())));

        // client -> server: a panel task finished
        r.playToServer(Done.TYPE, Done.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // The kind and arg arrive from the client unchecked here; a message whose context
            // player is not a ServerPlayer is dropped with no effect.
            if (ctx.player() instanceof ServerPlayer sp) Foundry.terminalDone(sp, m.kind(), m.arg());
        }));
    }

    /** Send a payload to one player, if they are still connected. */
    static void send(ServerPlayer p, CustomPacketPayload m) {
        if (p != null && p.connection != null) PacketDistributor.sendToPlayer(p, m);
    }

    /** Atmosphere push: current phase, power level and the alarm state. */
    public record Atmos(int phase, int power, boolean alarm) implements CustomPacketPayload {
        public static final Type<Atmos> TYPE = new Type<>(MelmeLixMod.id("foundry_atmos"));
        /**
         * Fields are written as phase, power, alarm and read back in that same order, so adding or
         * reordering a field means changing both lambdas together; VarInt keeps small non-negative
         * values to one or two bytes.
         */
        public static final StreamCodec<FriendlyByteBuf, Atmos> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.phase); buf.writeVarInt(m.power); buf.writeBoolean(m.alarm); },
                buf -> new Atmos(buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Open a local console panel. */
    public record Open(int kind, int arg) implements CustomPacketPayload {
        public static final Type<Open> TYPE = new Type<>(MelmeLixMod.id("foundry_open"));
        public static final StreamCodec<FriendlyByteBuf, Open> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.kind); buf.writeVarInt(m.arg); },
                buf -> new Open(buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A local panel task finished. */
    public record Done(int kind, int arg) implements CustomPacketPayload {
        public static final Type<Done> TYPE = new Type<>(MelmeLixMod.id("foundry_done"));
        /**
         * Done has the same wire layout as Open; only their distinct TYPE ids keep the two apart.
         */
        public static final StreamCodec<FriendlyByteBuf, Done> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.kind); buf.writeVarInt(m.arg); },
                buf -> new Done(buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
