/*
 * Registers the sky fight's three packet payloads when the mod bus fires the handler-registration
 * event: one steering input from client to server, and two effect cues from server to client. Each
 * payload record pairs a Type id with a StreamCodec, and the codec's write order must match its
 * read order field for field. Every handler defers its work to the main thread through
 * enqueueWork. The client handlers pass the decoded payload to CrashFx or BomberFx, and the server
 * sends a Bank through bank().
 */
package com.melmelix.lostintime.sky;

import com.melmelix.MelmeLixMod;
import com.melmelix.lostintime.sky.client.BomberFx;
import com.melmelix.lostintime.sky.client.CrashFx;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The sky fight's packets: jet input from the pilot to the server, and crash and bank
 * effects from the server to clients.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class SkyNetwork {

    /**
     * No instances; every member is static.
     */
    private SkyNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string passed here is the payload version, and both sides must register the same one
        // for these payloads to be accepted.
        PayloadRegistrar reg = event.registrar("sky1");
        // Input is applied only when the sender rides a ChaseJetEntity whose pilot UUID equals the
        // sender's own. Any other sender's packet is dropped without a reply.
        reg.playToServer(JetInput.TYPE, JetInput.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            // Only the jet's own pilot may steer it.
            if (ctx.player() instanceof ServerPlayer player
                    && player.getVehicle() instanceof ChaseJetEntity jet
                    && player.getUUID().equals(jet.pilot())) {
                // Only the low eight bits of the received value are kept, so 0x1FF arrives at the
                // jet as 0xFF.
                jet.input(p.bits() & 0xff, new Vec3(p.x(), p.y(), p.z()));
            }
        }));
        reg.playToClient(CrashImpact.TYPE, CrashImpact.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> CrashFx.impact(p)));
        reg.playToClient(Bank.TYPE, Bank.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> BomberFx.bank(p)));
    }

    /** The pilot's input bits plus a vector, sent from the client to the server. */
    public record JetInput(int bits, double x, double y, double z) implements CustomPacketPayload {
        public static final Type<JetInput> TYPE =
                new Type<>(MelmeLixMod.id("sky_jet_input"));
        /**
         * Wire layout: a VarInt for the bits, then x, y and z as doubles, read back in that same
         * order.
         */
        public static final StreamCodec<FriendlyByteBuf, JetInput> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.bits);
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                },
                buf -> new JetInput(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble()));

        /**
         * Returns the shared TYPE so the registrar matches this payload to the codec registered
         * with it.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A crash position and direction; the client plays the impact effects. */
    public record CrashImpact(double x, double y, double z, float dirX, float dirZ)
            implements CustomPacketPayload {
        public static final Type<CrashImpact> TYPE =
                new Type<>(MelmeLixMod.id("sky_crash_impact"));
        /**
         * Wire layout: three doubles for position, then two floats for direction; reordering
         * either side desynchronises the fields.
         */
        public static final StreamCodec<FriendlyByteBuf, CrashImpact> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.dirX);
                    buf.writeFloat(p.dirZ);
                },
                buf -> new CrashImpact(buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readFloat(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A camera bank: roll and pitch, with in, hold and out durations. */
    public record Bank(float roll, float pitch, int in, int hold, int out)
            implements CustomPacketPayload {
        public static final Type<Bank> TYPE =
                new Type<>(MelmeLixMod.id("sky_bank"));
        /**
         * Wire layout: roll and pitch as floats, then the in, hold and out durations as VarInts.
         */
        public static final StreamCodec<FriendlyByteBuf, Bank> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeFloat(p.roll);
                    buf.writeFloat(p.pitch);
                    buf.writeVarInt(p.in);
                    buf.writeVarInt(p.hold);
                    buf.writeVarInt(p.out);
                },
                buf -> new Bank(buf.readFloat(), buf.readFloat(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Sends a bank to one connected player. */
    static void bank(ServerPlayer p, float roll, float pitch, int in, int hold, int out) {
        // A null player or one without a connection is skipped, so callers need not check before
        // sending.
        if (p != null && p.connection != null) {
            PacketDistributor.sendToPlayer(p, new Bank(roll, pitch, in, hold, out));
        }
    }
}
