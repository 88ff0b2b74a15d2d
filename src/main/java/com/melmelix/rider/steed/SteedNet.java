/*
 * Registers two client-to-server packets and the server handlers that act on them. Each handler
 * queues its work through enqueueWork, then checks that the sender is a server player riding a
 * suitable vehicle before touching it. A stomp goes only to a HellfireSteedEntity that the sender
 * owns, while a speed level goes to any vehicle that implements MountSpeed.Levelled. A packet sent
 * while not riding, or while riding something else, has no effect.
 */
package com.melmelix.rider.steed;

import com.melmelix.MelmeLixMod;
import com.melmelix.rider.cycle.MountSpeed;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Steed packets, client to server: the stomp/bite attack of the ridden steed
 * and the speed level of the ridden mount.
 */
public final class SteedNet {
    private SteedNet() {}

    /**
     * SteedRegistry adds this as a listener on the mod bus, so it runs during payload
     * registration; both packets are registered under the same registrar version, rider_steed.
     */
    static void payloads(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("rider_steed");

        // Only the owner riding the steed can stomp.
        r.playToServer(StompPayload.TYPE, StompPayload.CODEC, (StompPayload payload, IPayloadContext context) ->
                context.enqueueWork(() -> {
                    // The body runs in the queued task, so the vehicle lookup and the stomp happen
                    // on the server's own state, not on the network thread.
                    Player player = context.player();
                    if (player instanceof ServerPlayer p) {
                        Entity vehicle = p.getVehicle();
                        // Both the vehicle and the ownership are checked on the server, so the
                        // packet alone cannot trigger a stomp; the target id is passed on as sent.
                        if (vehicle instanceof HellfireSteedEntity steed && steed.isOwner(p)) {
                            steed.stomp(p, payload.target());
                        }
                    }
                })
        );

        // Sets the speed level of whatever levelled mount the player rides.
        r.playToServer(MountLevelPayload.TYPE, MountLevelPayload.CODEC, (MountLevelPayload payload, IPayloadContext context) ->
                context.enqueueWork(() -> {
                    Player player = context.player();
                    if (player instanceof ServerPlayer p) {
                        Entity vehicle = p.getVehicle();
                        if (vehicle instanceof MountSpeed.Levelled mount) {
                            // The raw level from the packet is passed on together with the sender;
                            // any range handling happens in the mount's requestSpeedLevel.
                            mount.requestSpeedLevel(p, payload.level());
                        }
                    }
                })
        );
    }

    /** The speed level requested for the ridden mount. */
    public record MountLevelPayload(int level) implements CustomPacketPayload {
        public static final Type<MountLevelPayload> TYPE =
                new Type<>(MelmeLixMod.id("rider_mount_level"));
        /**
         * VAR_INT writes small non-negative levels in a single byte; a negative value would take
         * the full five bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MountLevelPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT, MountLevelPayload::level,
                        MountLevelPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The target entity id; sent as id + 1 so that -1 (no target) encodes as 0. */
    public record StompPayload(int target) implements CustomPacketPayload {
        public static final Type<StompPayload> TYPE =
                new Type<>(MelmeLixMod.id("rider_steed_stomp"));
        /**
         * Worked case: "no target" (-1) is written as 0 in one byte, and entity 41 goes out as 42
         * and decodes back to 41; without the shift, -1 would cost five bytes as a VarInt.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StompPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.VAR_INT,
                        (StompPayload p) -> p.target + 1,
                        t -> new StompPayload(t - 1));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
