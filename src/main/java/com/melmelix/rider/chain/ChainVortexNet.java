/*
 * Defines the chain vortex's two network payloads and registers their handlers. VortexPayload
 * carries a caster's vortex state from server to client, and LaunchPayload is an empty
 * client-to-server signal. Client-side receipt is handed to the replaceable onVortex consumer,
 * while server-side receipt calls ChainVortex.onM1 for the sending player.
 */
package com.melmelix.rider.chain;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Network payloads for the chain vortex. */
public final class ChainVortexNet {
    private ChainVortexNet() {
    }

    /**
     * Phase values travel as a single byte, so any new phase must stay within 0 to 127 to decode
     * unchanged.
     */
    public static final int END = 0;
    public static final int CHARGE = 1;
    public static final int READY = 2;
    public static final int MOVE = 3;
    public static final int CANCEL = 4;

    /** Server → client: position and phase of a caster's chain vortex. */
    public record VortexPayload(int owner, int phase, double x, double y, double z, float vx, float vz,
                                int a, int b, float scale, boolean angelic,
                                int trail) implements CustomPacketPayload {
        public static final Type<VortexPayload> TYPE = new Type<>(MelmeLixMod.id("rider_chain_vortex"));
        /**
         * Writer and reader must list fields in the same order. Phase is written with writeByte
         * and read back sign-extended, so a phase of 200 would arrive as -56.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, VortexPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.owner);
                    buf.writeByte(p.phase);
                    buf.writeDouble(p.x);
                    buf.writeDouble(p.y);
                    buf.writeDouble(p.z);
                    buf.writeFloat(p.vx);
                    buf.writeFloat(p.vz);
                    buf.writeVarInt(p.a);
                    buf.writeVarInt(p.b);
                    buf.writeFloat(p.scale);
                    buf.writeBoolean(p.angelic);
                    buf.writeVarInt(p.trail);
                },
                buf -> new VortexPayload(buf.readVarInt(), buf.readByte(), buf.readDouble(),
                        buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readFloat(),
                        buf.readVarInt(), buf.readVarInt(), buf.readFloat(), buf.readBoolean(),
                        buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: M1 input for the chain vortex. */
    public record LaunchPayload() implements CustomPacketPayload {
        public static final Type<LaunchPayload> TYPE = new Type<>(MelmeLixMod.id("rider_chain_vortex_launch"));
        /**
         * The record has no fields, so the unit codec writes no bytes and decodes every packet to
         * the same instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, LaunchPayload> CODEC =
                StreamCodec.unit(new LaunchPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Must run during RegisterPayloadHandlersEvent, and each payload type is registered once, with
     * its direction fixed here.
     */
    public static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("rider_chain_vortex");
        r.playToClient(VortexPayload.TYPE, VortexPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> onVortex.accept(payload)));
        r.playToServer(LaunchPayload.TYPE, LaunchPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player player = context.player();
                    // Only ServerPlayer senders trigger the launch; any other player type is
                    // ignored.
                    if (player instanceof ServerPlayer p) {
                        ChainVortex.onM1(p);
                    }
                }));
    }

    /** Handler for incoming vortex payloads on the client; does nothing by default. */
    public static Consumer<VortexPayload> onVortex = p -> {
    };
}
