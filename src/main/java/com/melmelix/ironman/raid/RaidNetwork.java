package com.melmelix.ironman.raid;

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
 * The side channel that sends the raid waypoint to the client.
 *
 * <p>Every packet carries the complete waypoint state, which replaces the
 * client's current one.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class RaidNetwork {

    private RaidNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("raidquest1");
        // The whole waypoint replaces the client copy on the main thread; no merging with the old
        // state.
        r.playToClient(Waypoint.TYPE, Waypoint.CODEC, (Waypoint payload, IPayloadContext ctx) ->
            ctx.enqueueWork(() -> ClientWaypoint.current = payload));
    }

    static void send(ServerPlayer p, Waypoint w) {
        // Players without a connection get nothing, so calls during login or from fake players are
        // harmless.
        if (p != null && p.connection != null) PacketDistributor.sendToPlayer(p, w);
    }

    /** The waypoint position, whether it is shown, and whether it marks a camp. */
    public record Waypoint(boolean on, int x, int z, boolean camp) implements CustomPacketPayload {
        public static final Type<Waypoint> TYPE = new Type<>(MelmeLixMod.id("raid_waypoint"));
        /**
         * Fields are written and read in the same order: on, x, z, camp.
         */
        public static final StreamCodec<FriendlyByteBuf, Waypoint> CODEC = StreamCodec.of(
            (buf, p) -> { buf.writeBoolean(p.on); buf.writeInt(p.x); buf.writeInt(p.z); buf.writeBoolean(p.camp); },
            buf -> new Waypoint(buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readBoolean()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The last waypoint received on the client. */
    public static final class ClientWaypoint {
        /**
         * Volatile because the network thread and render thread may both read it; it starts hidden
         * at 0, 0.
         */
        public static volatile Waypoint current = new Waypoint(false, 0, 0, false);
        private ClientWaypoint() {}
    }
}
