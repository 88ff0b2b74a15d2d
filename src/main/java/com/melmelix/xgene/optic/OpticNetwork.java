/*
 * Registers the optic packets with NeoForge on the mod event bus, all under one registrar named
 * "opticblast2". Server-to-client payloads are decoded and then passed, on the main thread through
 * enqueueWork, to static consumers that do nothing until client code assigns them.
 * Client-to-server handlers drop any sender that is not a ServerPlayer. They send level requests
 * to OpticOutput.requested and send releases to OpticBlast or OpticBeam by ability ordinal. Each
 * record pairs its fields with a codec whose write order must match its read order.
 */
package com.melmelix.xgene.optic;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payload registration for Optic Blast and Beam: client-bound effect, bolt, boom and
 * output-sync packets, and server-bound output-level and release requests.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class OpticNetwork {

    /** Client-side listeners; no-ops until the client replaces them. */
    public static Consumer<OpticFx> clientFx = p -> {};
    /**
     * These fields are public and mutable so client code can swap in real handlers. Each handler
     * runs on the main thread because registration wraps the call in enqueueWork.
     */
    public static Consumer<OpticBolt> clientBolt = p -> {};
    public static Consumer<OpticBoom> clientBoom = p -> {};

    private OpticNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below shares this registrar and its version string.
        PayloadRegistrar r = event.registrar("opticblast2");
        // The lambda reads the static field when a packet arrives, not at registration, so a
        // consumer assigned later still receives every packet.
        r.playToClient(OpticFx.TYPE, OpticFx.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> clientFx.accept(payload)));
        r.playToClient(OpticBolt.TYPE, OpticBolt.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> clientBolt.accept(payload)));
        r.playToClient(OpticBoom.TYPE, OpticBoom.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> clientBoom.accept(payload)));
        r.playToClient(OpticOutput.Sync.TYPE, OpticOutput.Sync.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> OpticOutput.client.accept(payload)));
        r.playToServer(OpticOutput.SetLevel.TYPE, OpticOutput.SetLevel.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            // Any requested value is accepted here, because OpticOutput.requested limits the
            // change to one step from the current level.
            if (ctx.player() instanceof ServerPlayer player) OpticOutput.requested(player, payload.level());
        }));
        r.playToServer(Release.TYPE, Release.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The ability arrives as a GemAbility ordinal, so client and server must share the
            // enum's order. Any ordinal other than the two optic ones is silently ignored.
            int ability = payload.ability();
            if (ability == GemAbility.OPTIC_BLAST.ordinal()) OpticBlast.released(player);
            else if (ability == GemAbility.OPTIC_BEAM.ordinal()) OpticBeam.released(player);
        }));
    }

    /**
     * Phase and flags travel as single bytes, so only their low eight bits survive. readByte also
     * sign-extends them, so a flags value of 200 arrives as -56.
     */
    public record OpticFx(int entity, int phase, int aux, int flags) implements CustomPacketPayload {
        public static final Type<OpticFx> TYPE = new Type<>(MelmeLixMod.id("optic_blast_fx"));
        /**
         * The order is var-int entity, byte phase, var-int aux, byte flags. If one side's order
         * changes, every field after that point is read wrongly.
         */
        public static final StreamCodec<FriendlyByteBuf, OpticFx> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entity);
                    buf.writeByte(p.phase);
                    buf.writeVarInt(p.aux);
                    buf.writeByte(p.flags);
                },
                buf -> new OpticFx(buf.readVarInt(), buf.readByte(), buf.readVarInt(), buf.readByte()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * The position uses full doubles, while the direction and the tuning values use floats. The
     * codec writes and reads all thirteen fields in declaration order.
     */
    public record OpticBolt(int id, int shooter, double x, double y, double z,
                            float dx, float dy, float dz, float speed, float range,
                            float power, float kick, float length) implements CustomPacketPayload {
        public static final Type<OpticBolt> TYPE = new Type<>(MelmeLixMod.id("optic_bolt"));
        public static final StreamCodec<FriendlyByteBuf, OpticBolt> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.id);
                    buf.writeVarInt(p.shooter);
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.dx);
                    buf.writeFloat(p.dy);
                    buf.writeFloat(p.dz);
                    buf.writeFloat(p.speed);
                    buf.writeFloat(p.range);
                    buf.writeFloat(p.power);
                    buf.writeFloat(p.kick);
                    buf.writeFloat(p.length);
                },
                buf -> new OpticBolt(buf.readVarInt(), buf.readVarInt(), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readFloat()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Like OpticBolt but without shooter, speed, range, kick or length: a var-int id, then a
     * double position, then a float direction and power.
     */
    public record OpticBoom(int id, double x, double y, double z,
                            float dx, float dy, float dz, float power)
            implements CustomPacketPayload {
        public static final Type<OpticBoom> TYPE = new Type<>(MelmeLixMod.id("optic_boom"));
        public static final StreamCodec<FriendlyByteBuf, OpticBoom> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.id);
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.dx);
                    buf.writeFloat(p.dy);
                    buf.writeFloat(p.dz);
                    buf.writeFloat(p.power);
                },
                buf -> new OpticBoom(buf.readVarInt(), buf.readDouble(), buf.readDouble(),
                        buf.readDouble(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Carries only the ability ordinal. The handler in register resolves which optic ability to
     * release.
     */
    public record Release(int ability) implements CustomPacketPayload {
        public static final Type<Release> TYPE = new Type<>(MelmeLixMod.id("optic_blast_release"));
        public static final StreamCodec<FriendlyByteBuf, Release> CODEC = StreamCodec.of(
                (buf, p) -> buf.writeVarInt(p.ability),
                buf -> new Release(buf.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
