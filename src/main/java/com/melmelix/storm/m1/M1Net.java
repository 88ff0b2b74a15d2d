package com.melmelix.storm.m1;

import com.melmelix.MelmeLixMod;
import com.melmelix.storm.m1.client.WeaponM1Poses;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * M1 networking. Two directions:
 * <ul>
 *   <li>{@link PressMsg}: client -&gt; server for each M1 step press.</li>
 *   <li>{@link FxMsg}: server -&gt; clients, a replicated animation packet.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class M1Net {
    private M1Net() {}

    // Animation kinds carried in FxMsg.kind.
    public static final int START = 0, LAND = 1, STOP = 2, CANCEL = 3, TOSS = 4;

    private static final double RANGE = 96.0;

    /** Client -&gt; server: one M1 press step. */
    public record PressMsg(int step) implements CustomPacketPayload {
        public static final Type<PressMsg> TYPE =
            new Type<>(MelmeLixMod.id("storm_m1_press"));
        public static final StreamCodec<FriendlyByteBuf, PressMsg> CODEC =
            StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.step),
                buf -> new PressMsg(buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -&gt; clients: replicate one animation phase for {@code entity}. */
    public record FxMsg(int kind, int entity, float[] v) implements CustomPacketPayload {
        public static final Type<FxMsg> TYPE =
            new Type<>(MelmeLixMod.id("storm_m1_fx"));
        public static final StreamCodec<FriendlyByteBuf, FxMsg> CODEC =
            StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.kind);
                    buf.writeVarInt(m.entity);
                    // The length is written as sent, while the reader keeps at most 16 values, so
                    // a longer array does not arrive whole.
                    buf.writeVarInt(m.v.length);
                    for (float f : m.v) buf.writeFloat(f);
                },
                buf -> {
                    int kind = buf.readVarInt();
                    int id = buf.readVarInt();
                    // At most 16 values are accepted from the wire.
                    final int n = Math.min(16, Math.max(0, buf.readVarInt()));
                    final float[] a = new float[n];
                    for (int i = 0; i < n; i++) a[i] = buf.readFloat();
                    return new FxMsg(kind, id, a);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar r = event.registrar("stormm1");
        // Work is queued onto the main thread because the handler itself may run on the network
        // thread, away from game state.
        r.playToServer(PressMsg.TYPE, PressMsg.CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            final Player player = ctx.player();
            // A non-server player is ignored, since WeaponM1.press needs a ServerPlayer.
            if (player instanceof ServerPlayer sp) {
                WeaponM1.press(sp, payload.step);
            }
        }));
        // Decoded packets are passed on the client's main thread, in the order they arrive.
        r.playToClient(FxMsg.TYPE, FxMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() ->
            WeaponM1Poses.receive(m)));
    }

    /** Send an animation phase to everyone tracking {@code p}, plus {@code p} themselves. */
    static void around(ServerPlayer p, int kind, float... v) {
        // Without a connection, sending to this player would fail, so nothing goes out at all, not
        // even to trackers.
        if (p.connection == null) return; // no connection attached yet
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new FxMsg(kind, p.getId(), v));
    }

    /** Broadcast an animation phase to players within {@link #RANGE} of {@code at}. */
    static void near(ServerLevel level, Vec3 at, int kind, int entityId, float... v) {
        // The null excluded player means the sender is not skipped; every player within 96 blocks
        // of the point gets the packet.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE,
            new FxMsg(kind, entityId, v));
    }
}
