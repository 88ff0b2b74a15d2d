package com.melmelix.kolkata;

import com.melmelix.MelmeLixMod;
import com.melmelix.kolkata.client.WallArmClient;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Payloads for the facility's perils: the wall arm's state goes to the client
 * ({@link WallArmClient}), the flashlight's locked attack click comes back to the server
 * ({@link Flashlight}).
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class PerilNetwork {
    private PerilNetwork() {}

    /**
     * Server to client: one wall arm. The hole and the face it comes out of, its aim, the game
     * tick it started, the caught victim's entity id (-1 for none) and the tick it caught him
     * (-1 for not yet); a gone arm is dropped by the client.
     */
    public record Arm(int id, double x, double y, double z, int face, float ax, float ay, float az,
                      long start, int victim, int caughtT, boolean gone) implements CustomPacketPayload {
        public static final Type<Arm> TYPE = new Type<>(MelmeLixMod.id("kolkata_wall_arm"));
        public static final StreamCodec<FriendlyByteBuf, Arm> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.id); buf.writeDouble(m.x); buf.writeDouble(m.y); buf.writeDouble(m.z);
                    buf.writeVarInt(m.face); buf.writeFloat(m.ax); buf.writeFloat(m.ay); buf.writeFloat(m.az);
                    buf.writeLong(m.start); buf.writeVarInt(m.victim); buf.writeVarInt(m.caughtT);
                    buf.writeBoolean(m.gone);
                },
                buf -> new Arm(buf.readVarInt(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                        buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        buf.readLong(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client to server: the attack key was pressed while the flashlight locks it. */
    public record FlashClick() implements CustomPacketPayload {
        public static final FlashClick INSTANCE = new FlashClick();
        public static final Type<FlashClick> TYPE = new Type<>(MelmeLixMod.id("kolkata_flash_click"));
        public static final StreamCodec<FriendlyByteBuf, FlashClick> CODEC = StreamCodec.unit(INSTANCE);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("kolkata_peril1");
        r.playToClient(Arm.TYPE, Arm.CODEC, (m, ctx) -> ctx.enqueueWork(() -> WallArmClient.set(m)));
        r.playToServer(FlashClick.TYPE, FlashClick.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Only a server player can toggle; any other sender is ignored.
            if (ctx.player() instanceof ServerPlayer p) Flashlight.attackToggle(p);
        }));
    }

    /** Sends one arm's state to {@code p}; nothing for a player with no connection. */
    static void arm(ServerPlayer p, Arm m) {
        if (p != null && p.connection != null) PacketDistributor.sendToPlayer(p, m);
    }
}
