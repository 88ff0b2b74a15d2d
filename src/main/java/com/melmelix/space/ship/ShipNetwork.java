/*
 * Carries the pilot's flight input, landing actions and fire requests from client to server as
 * three payloads, which register binds to server handlers. Each handler moves its work onto the
 * server thread with enqueueWork, then requires the sender to be riding a SpaceshipEntity. Input
 * and Land also require the sender to be the controlling passenger. Fire checks control only for
 * real shots, while target -2 routes to the cargo hold. The codecs pack keys and throttle into
 * single bytes and shift the target into a non-negative varint.
 */
package com.melmelix.space.ship;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The flight-input, landing and fire packets sent from the pilot to the server. */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class ShipNetwork {
    private ShipNetwork() {
    }

    /** Send the pilot's input. */
    public static void send(int keys, Vec3 v) {
        // Callers without a throttle send 0.
        send(keys, v, 0);
    }

    public static void send(int keys, Vec3 v, float throttle) {
        // The velocity is narrowed from double to float for the wire.
        PacketDistributor.sendToServer(
                new Input(keys, (float) v.x, (float) v.y, (float) v.z, throttle));
    }

    /** A landing action; action 3 drops a flare. */
    public static void sendLand(int action) {
        PacketDistributor.sendToServer(new Land(action));
    }

    /** Fire at a target; target -2 opens the hold instead. */
    public static void sendFire(boolean missile, int target) {
        PacketDistributor.sendToServer(new Fire(missile, target));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("space_ship");
        // The work is queued because payload handlers may run off the server thread, and entities
        // must only be touched on it.
        r.playToServer(Input.TYPE, Input.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer p
                    && p.getVehicle() instanceof SpaceshipEntity ship
                    && ship.getControllingPassenger() == p) {
                ship.setInput(m.keys(), new Vec3(m.vx(), m.vy(), m.vz()), m.throttle());
            }
        }));
        r.playToServer(Land.TYPE, Land.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer p
                    && p.getVehicle() instanceof SpaceshipEntity ship
                    && ship.getControllingPassenger() == p) {
                // Action 3 is the flare; every other action code goes to ShipLanding.action.
                if (m.action() == 3) ship.flare(p);
                else ShipLanding.action(ship, p, m.action());
            }
        }));
        r.playToServer(Fire.TYPE, Fire.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer p
                    && p.getVehicle() instanceof SpaceshipEntity ship) {
                if (m.target() == -2) {
                    // Any rider may ask for the hold; the ship checks who may open it.
                    if (ship.fit().cargoSlots() > 0
                            && ship.ownerOnly(p, "message.melmelix.ship.hold_locked")) {
                        ship.openHold(p);
                    }
                } else if (ship.getControllingPassenger() == p) {
                    ship.fire(p, m.missile(), m.target());
                }
            }
        }));
    }

    public record Input(int keys, float vx, float vy, float vz, float throttle)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Input> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("space_ship_input"));
        public static final StreamCodec<FriendlyByteBuf, Input> CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Only the low 8 bits are written and the decoder masks with 0xFF, so key
                    // masks 0 to 255 round-trip unchanged.
                    buf.writeByte(m.keys);
                    buf.writeFloat(m.vx);
                    buf.writeFloat(m.vy);
                    buf.writeFloat(m.vz);
                    // Throttle 0..1 as a percent in one byte.
                    buf.writeByte(Math.round(Math.max(0, Math.min(1, m.throttle)) * 100));
                },
                buf -> new Input(buf.readByte() & 0xFF,
                        buf.readFloat(), buf.readFloat(), buf.readFloat(),
                        (buf.readByte() & 0xFF) / 100f));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Land(int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Land> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("space_ship_land"));
        public static final StreamCodec<FriendlyByteBuf, Land> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeByte(m.action),
                buf -> new Land(buf.readByte()));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Fire(boolean missile, int target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Fire> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("space_ship_fire"));
        public static final StreamCodec<FriendlyByteBuf, Fire> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeBoolean(m.missile);
                    // Shifted so the negative codes -2 and -1 go out as non-negative varints.
                    buf.writeVarInt(m.target + 2);
                },
                buf -> new Fire(buf.readBoolean(), buf.readVarInt() - 2));

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
