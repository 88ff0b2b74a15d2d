/*
 * Defines one server-to-client payload that carries the caster's and victim's entity ids, a start
 * value, a length, a flags bit set and an event code. The codec writes and reads these fields in
 * the same order. Registration queues each received payload onto the main thread and passes it to
 * onStare, which does nothing until the client replaces it.
 */
package com.melmelix.rider.judgement;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The stare's network payload: the server tells clients when a stare starts, is
 * released or is cancelled.
 */
public final class JudgementNet {

    private JudgementNet() {}

    /**
     * Event codes carried in the payload's event byte.
     */
    public static final int START = 0;
    public static final int RELEASE = 1;
    /** The stare ended before its judgement. */
    public static final int CANCEL = 2;

    /**
     * Flags bit 1 marks the long form and bit 2 marks an anchored stare. Event holds START,
     * RELEASE or CANCEL.
     */
    public record StarePayload(int caster, int victim, long start, int length, int flags,
                               int event) implements CustomPacketPayload {

        public static final Type<StarePayload> TYPE =
            new Type<>(MelmeLixMod.id("rider_judgement"));

        /**
         * The reader must take fields in exactly the write order. Flags and event travel as one
         * signed byte each, so only 0 to 127 comes back unchanged: 255 would read back as -1.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StarePayload> CODEC =
            StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.caster);
                    buf.writeVarInt(p.victim);
                    buf.writeVarLong(p.start);
                    buf.writeVarInt(p.length);
                    buf.writeByte(p.flags);
                    buf.writeByte(p.event);
                },
                buf -> new StarePayload(buf.readVarInt(), buf.readVarInt(), buf.readVarLong(),
                    buf.readVarInt(), buf.readByte(), buf.readByte()));

        /**
         * Tests bit 1 only. The other bits are ignored.
         */
        public boolean longForm() {
            return (flags & 1) != 0;
        }

        public boolean anchored() {
            return (flags & 2) != 0;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client-side handler; a no-op until the client sets it. */
    public static Consumer<StarePayload> onStare = p -> {};

    /**
     * Package-private, hooked onto the mod bus by JudgementRegistry.
     */
    static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("rider_judgement");
        // onStare is read when the queued work runs, so a handler set later still receives
        // packets.
        r.playToClient(StarePayload.TYPE, StarePayload.CODEC, (StarePayload payload, IPayloadContext context) ->
            context.enqueueWork(() -> onStare.accept(payload)));
    }
}
