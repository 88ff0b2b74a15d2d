/*
 * Defines one server-to-client payload that carries a list of distress calls, each made of an id
 * and a position. sendDistress wraps a snapshot of the caller's list in a Distress packet for a
 * single player. On the client, the registered handler queues AdDistress.sync with the decoded
 * calls. The codec caps a packet at 64 calls on both the write side and the read side.
 */
package com.melmelix.space.adventure;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Distress calls, sent from the server to the client. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class AdNetwork {

    private AdNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("space_adventure");
        // enqueueWork defers AdDistress.sync to the client's main thread instead of running it on
        // the network thread where the payload arrives.
        r.playToClient(Distress.TYPE, Distress.CODEC, (Distress m, IPayloadContext ctx) ->
                ctx.enqueueWork(() -> AdDistress.sync(m.calls())));
    }

    static void sendDistress(ServerPlayer p, List<Call> calls) {
        // List.copyOf snapshots the calls, so later edits to the caller's list cannot change a
        // packet that is already built.
        PacketDistributor.sendToPlayer(p, new Distress(List.copyOf(calls)));
    }

    public record Call(long id, double x, double y, double z) {}

    public record Distress(List<Call> calls) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Distress> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("adventure_distress"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Distress> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // The writer sends at most the first 64 calls. For example, with 70 calls it
                    // writes a count of 64, then 64 entries of one long and three doubles, or 32
                    // bytes each, and the last 6 are dropped.
                    int n = Math.min(m.calls.size(), 64);
                    buf.writeVarInt(n);
                    for (Call c : m.calls.subList(0, n)) { buf.writeLong(c.id); buf.writeDouble(c.x);
                        buf.writeDouble(c.y); buf.writeDouble(c.z); } },
                buf -> {
                    // At most 64 calls are read per packet.
                    int n = Math.min(buf.readVarInt(), 64);
                    // Because n is already capped, the list's initial capacity stays at 64 or less
                    // whatever count arrives.
                    List<Call> l = new ArrayList<>(n);
                    for (int i = 0; i < n; i++)
                        l.add(new Call(buf.readLong(), buf.readDouble(), buf.readDouble(), buf.readDouble()));
                    return new Distress(l); });
        /**
         * Returns the same TYPE the handler was registered under, which ties this payload to the
         * handler and codec above.
         */
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
