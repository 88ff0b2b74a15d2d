/*
 * Defines one client-bound payload that carries a player's whole flashback state: session flag,
 * area, power stage, greyscale and cloud scroll. The server pushes it through send. The client
 * handler copies each field into FlashbackState's static fields on the main thread. On the way in,
 * it clamps the stage to a valid Stage ordinal and replaces a non-finite cloud scroll with 0.
 */
package com.melmelix.flashback;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * One client-bound payload carrying the full flashback state.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class FlashbackNetwork {

    private FlashbackNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The string given to the registrar is this payload set's version, which client and server
        // must match.
        PayloadRegistrar r = event.registrar("flashback1");
        // enqueueWork defers the writes to the client main thread rather than the network thread
        // that receives the packet.
        r.playToClient(StateMsg.TYPE, StateMsg.CODEC, (StateMsg m, IPayloadContext ctx) -> ctx.enqueueWork(() -> {
            FlashbackState.inSession = m.inSession();
            FlashbackState.area = m.area();
            // A negative stage becomes 0; a value past the last Stage ordinal becomes that last
            // ordinal.
            FlashbackState.stage = Math.max(0, Math.min(FlashbackPowers.Stage.values().length - 1, m.stage()));
            FlashbackState.greyscale = m.greyscale();
            FlashbackState.cloudScroll = Float.isFinite(m.cloudScroll()) ? m.cloudScroll() : 0f;
        }));
    }

    /** Push a player's full flashback state; does nothing for null or disconnected players. */
    static void send(ServerPlayer p, StateMsg m) {
        // Players that are null, have no connection, or have disconnected are dropped before any
        // send.
        if (p == null || p.connection == null || p.hasDisconnected()) return;
        try {
            // Any runtime exception from the send is swallowed, so callers never see a failed
            // push.
            PacketDistributor.sendToPlayer(p, m);
        } catch (RuntimeException ignored) {
            // best effort: a failed send is dropped
        }
    }

    /**
     * @param area   area index, or -1 for none
     * @param stage  power stage ordinal
     */
    public record StateMsg(boolean inSession, int area, int stage, boolean greyscale, float cloudScroll)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StateMsg> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("flashback_state"));
        public static final StreamCodec<FriendlyByteBuf, StateMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // The writer order must match the decoder's reads field for field.
                    buf.writeBoolean(m.inSession);
                    // Area is shifted by one so that -1 (none) goes on the wire as 0 rather than a
                    // negative varint; the decoder subtracts one. For example, BASE (index 1) is
                    // sent as 2.
                    buf.writeVarInt(m.area + 1);
                    buf.writeVarInt(m.stage);
                    buf.writeBoolean(m.greyscale);
                    buf.writeFloat(m.cloudScroll);
                },
                buf -> new StateMsg(buf.readBoolean(), buf.readVarInt() - 1, buf.readVarInt(),
                        buf.readBoolean(), buf.readFloat()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
