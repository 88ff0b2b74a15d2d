/*
 * Registers the microscope's two payloads and routes them between the two sides. A ScopeOpen
 * reaching the client goes to clientScope, which the client replaces with its own handler. A
 * ScopeDone reaching the server goes to MicroscopeBlockEntity.examined, which does its own checks.
 * Both handlers defer their work with enqueueWork. sendScopeDone is how the client sends its
 * reply.
 */
package com.melmelix.nanotech;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payloads and the registrar.
 *
 * <p>Two messages, both naming the microscope by position:
 *
 * <ul>
 *   <li>{@link ScopeOpen} goes to the client: open the eyepiece.
 *   <li>{@link ScopeDone} is the client's reply; the server checks it in
 *       {@link MicroscopeBlockEntity#examined} before granting anything.
 * </ul>
 */
public final class NanoNetwork {

    /** The client's handler for {@link ScopeOpen}; a no-op until set. */
    public static Consumer<ScopeOpen> clientScope = p -> {};

    private NanoNetwork() {
    }

    /**
     * Must be called with the mod event bus before payload registration fires; otherwise neither
     * payload is registered.
     */
    static void register(IEventBus modBus) {
        modBus.addListener(NanoNetwork::payloads);
    }

    private static void payloads(RegisterPayloadHandlersEvent event) {
        // "nanotech1" is the protocol version given to the registrar; the client and server must
        // use the same string.
        PayloadRegistrar r = event.registrar("nanotech1");
        r.playToClient(
                ScopeOpen.TYPE, ScopeOpen.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> clientScope.accept(p)));
        r.playToServer(
                ScopeDone.TYPE, ScopeDone.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    // A sender that is not a ServerPlayer is dropped without any reply.
                    if (ctx.player() instanceof ServerPlayer sp) {
                        MicroscopeBlockEntity.examined(sp, p.pos());
                    }
                }));
    }

    public record ScopeOpen(BlockPos pos, boolean known) implements CustomPacketPayload {

        public static final Type<ScopeOpen> TYPE =
                new Type<>(MelmeLixMod.id("nano_scope_open"));

        /**
         * Writes the position first and then the flag, and the constructor arguments follow the
         * same order.
         */
        public static final StreamCodec<FriendlyByteBuf, ScopeOpen> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ScopeOpen::pos,
                ByteBufCodecs.BOOL, ScopeOpen::known,
                ScopeOpen::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record ScopeDone(BlockPos pos) implements CustomPacketPayload {

        public static final Type<ScopeDone> TYPE =
                new Type<>(MelmeLixMod.id("nano_scope_done"));

        public static final StreamCodec<FriendlyByteBuf, ScopeDone> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, ScopeDone::pos, ScopeDone::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void sendScopeDone(BlockPos pos) {
        // Sends the reply for pos; the server grants anything only through the checks in examined.
        PacketDistributor.sendToServer(new ScopeDone(pos));
    }
}
