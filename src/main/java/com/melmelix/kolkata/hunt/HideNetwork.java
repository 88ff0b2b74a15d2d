/*
 * Defines two custom network messages for hide spots and registers them on the mod event bus.
 * Hidden goes from the server to one player and tells them a spot kind and facing. Peek goes from
 * the client to the server and carries the lean on or off. The server sends Hidden through
 * hidden(...), and the client hands it to HideClient. The client sends Peek through sendPeek, and
 * the server passes it to HideSpots.peek for the player who sent it.
 */
package com.melmelix.kolkata.hunt;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.hunt.client.HideClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The payloads for the hide spots. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class HideNetwork {
    private HideNetwork() {}

    /** Spot states → their hider's client (kind -1 = vacated). Targeted:
     *  only the one who moved needs to know. */
    public record Hidden(int kind, int facing) implements CustomPacketPayload {
        public static final Type<Hidden> TYPE = new Type<>(MelmeLixMod.id("kolkata_hunt_hidden"));
        /**
         * Kind is written plus one and read minus one, so the vacated value -1 goes over the wire
         * as 0. For example, -1 is written as 0 and read back as -1.
         */
        public static final StreamCodec<FriendlyByteBuf, Hidden> CODEC = StreamCodec.of(
                (buf, m) -> { buf.writeVarInt(m.kind + 1); buf.writeVarInt(m.facing); },
                buf -> new Hidden(buf.readVarInt() - 1, buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The lean input — one boolean. */
    public record Peek(boolean on) implements CustomPacketPayload {
        public static final Type<Peek> TYPE = new Type<>(MelmeLixMod.id("kolkata_hunt_peek"));
        public static final StreamCodec<FriendlyByteBuf, Peek> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeBoolean(m.on), buf -> new Peek(buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("kolkata_hunt_spots");
        // enqueueWork defers the handler to the game's main thread rather than running it in the
        // network context.
        r.playToClient(Hidden.TYPE, Hidden.CODEC, (m, ctx)
                -> ctx.enqueueWork(() -> HideClient.hidden(m.kind, m.facing)));
        r.playToServer(Peek.TYPE, Peek.CODEC, (m, ctx)
                -> ctx.enqueueWork(() -> {
            // Only a server player sender is passed on to HideSpots.peek. Any other sender is
            // ignored.
            if (ctx.player() instanceof ServerPlayer p) HideSpots.peek(p, m.on);
        }));
    }

    /**
     * Client-side call that sends the current lean state to the server.
     */
    public static void sendPeek(boolean on) {
        PacketDistributor.sendToServer(new Peek(on));
    }

    static void hidden(ServerPlayer p, int kind, int facing) {
        // Returns quietly for a null player or one with no connection, so callers need not check
        // before sending.
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new Hidden(kind, facing));
    }
}
