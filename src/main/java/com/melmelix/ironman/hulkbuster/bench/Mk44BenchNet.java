/*
 * Defines two server-to-client payloads for the Mk44 bench, each with a wire codec, and registers
 * both under one registrar during mod setup. Each received payload is queued for the client's main
 * thread and passed to a replaceable static consumer. Until client code assigns those consumers,
 * decoded packets are dropped.
 */
package com.melmelix.ironman.hulkbuster.bench;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * Server-to-client payloads for the Mk44 bench; each is handed to a client-side consumer on the
 * main thread.
 */
@EventBusSubscriber(modid = "melmelix",
        bus = EventBusSubscriber.Bus.MOD)
public final class Mk44BenchNet {
    private Mk44BenchNet() {}

    // A piece leaving the bench at pos; arm is a second position sent with the arms flag.
    public record Depart(BlockPos pos, int piece, boolean arms, BlockPos arm) implements CustomPacketPayload {
        public static final Type<Depart> TYPE =
                new Type<>(MelmeLixMod.id("mk44_bench_depart"));
        /**
         * The writer and reader must keep the same field order: pos, piece, arms flag, arm. The
         * arm position is written even when the arms flag is false.
         */
        public static final StreamCodec<FriendlyByteBuf, Depart> CODEC = StreamCodec.of(
                (buf, p) -> { buf.writeBlockPos(p.pos); buf.writeVarInt(p.piece); buf.writeBoolean(p.arms); buf.writeBlockPos(p.arm); },
                buf -> new Depart(buf.readBlockPos(), buf.readVarInt(), buf.readBoolean(), buf.readBlockPos()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // Gantry launch of a piece; elapsed is written as at least 0 and len as at least 1.
    public record GantryLaunch(BlockPos pos, int piece, int elapsed, int len)
            implements CustomPacketPayload {
        public static final Type<GantryLaunch> TYPE =
                new Type<>(MelmeLixMod.id("mk44_gantry_launch"));
        public static final StreamCodec<FriendlyByteBuf, GantryLaunch> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.piece);
                    // The clamps apply only on the wire, so the sender's record keeps its raw
                    // values. For example, elapsed -5 arrives as 0, and len 0 arrives as 1.
                    buf.writeVarInt(Math.max(0, p.elapsed));
                    buf.writeVarInt(Math.max(1, p.len));
                },
                buf -> new GantryLaunch(
                        buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Handlers only enqueue work, so the consumers run on the client main thread rather than
        // the network thread that decoded the packet.
        event.registrar("mk44bench1")
                .playToClient(Depart.TYPE, Depart.CODEC,
                        (p, ctx) -> ctx.enqueueWork(() -> clientDepart.accept(p)))
                .playToClient(GantryLaunch.TYPE, GantryLaunch.CODEC,
                        (p, ctx) -> ctx.enqueueWork(() -> clientLaunch.accept(p)));
    }

    /**
     * The no-op defaults let a payload arrive before any client handler is installed without
     * failing. Reassigning one replaces the previous handler.
     */
    public static Consumer<Depart> clientDepart = p -> {};
    public static Consumer<GantryLaunch> clientLaunch = p -> {};
}
