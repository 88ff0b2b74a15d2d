/*
 * Registers, on the mod event bus, the client-bound training HUD payload under registrar version
 * "lostintime_training1" and the training target's attribute set. Servers build a Hud record and
 * pass it to send, which hands it to NeoForge for one player. On the client the codec decodes it
 * and the handler passes it to TrainingHud.receive.
 */
package com.melmelix.lostintime;

import com.melmelix.MelmeLixMod;
import com.melmelix.lostintime.client.TrainingHud;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers the training HUD payload and the training target's attributes.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class TrainingNetwork {
    private TrainingNetwork() {}

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar r = event.registrar("lostintime_training1");
        // enqueueWork defers TrainingHud.receive to the client's main thread instead of running it
        // on the network thread that decoded the packet.
        r.playToClient(Hud.TYPE, Hud.CODEC, (p, ctx) -> ctx.enqueueWork(() -> TrainingHud.receive(p)));
    }

    @SubscribeEvent
    public static void attributes(final EntityAttributeCreationEvent event) {
        // The target type gets its attribute supplier here, keyed by the entity type, so
        // living-entity construction can find its health, knockback resistance and speed.
        event.put(LostInTimeRegistry.TRAINING_TARGET.get(), TrainingTargetEntity.attributes().build());
    }

    /** Sends only to a player that still has a connection. */
    static void send(final ServerPlayer p, final Hud hud) {
        // Players that are null or have no connection get nothing and raise no error.
        if (p != null && p.connection != null) PacketDistributor.sendToPlayer(p, hud);
    }

    /**
     * The HUD state for a course. The station is written offset by one so that -1 encodes as zero.
     */
    public record Hud(int course, int station, int have, int mask, int originX, int originZ)
            implements CustomPacketPayload {
        public static final Type<Hud> TYPE = new Type<>(MelmeLixMod.id("lostintime_training_hud"));
        /**
         * The reader must consume fields in exactly the writer's order and widths: four varints,
         * then two fixed four-byte ints. Changing one lambda without the other corrupts every
         * later field. Example: station -1 is written as 0 and read back as 0 - 1 = -1.
         */
        public static final StreamCodec<FriendlyByteBuf, Hud> CODEC = StreamCodec.of(
                (b, p) -> { b.writeVarInt(p.course); b.writeVarInt(p.station + 1); b.writeVarInt(p.have);
                            b.writeVarInt(p.mask); b.writeInt(p.originX); b.writeInt(p.originZ); },
                b -> new Hud(b.readVarInt(), b.readVarInt() - 1, b.readVarInt(), b.readVarInt(),
                        b.readInt(), b.readInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
