/*
 * Registers the "space_galaxy" payloads: four server-to-client updates that feed GalaxyClientState
 * and one client-to-server Course request. Every handler defers through enqueueWork, so state
 * changes and navigation run on the game thread and not the network thread. The send helpers are
 * called from server code, and course(Galaxy) is the client's way to ask for a route.
 */
package com.melmelix.space.galaxy;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Listens on the MOD bus so register runs during payload registration at startup.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class GalaxyNetwork {
    private GalaxyNetwork() {}

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("space_galaxy");
        r.playToClient(Known.TYPE, Known.CODEC, (m, ctx) ->
                ctx.enqueueWork(() -> GalaxyClientState.known(m)));
        r.playToClient(Jump.TYPE, Jump.CODEC, (m, ctx) ->
                ctx.enqueueWork(() -> GalaxyClientState.jump(m)));
        r.playToClient(Rift.TYPE, Rift.CODEC, (m, ctx) ->
                ctx.enqueueWork(() -> GalaxyClientState.rift(m)));
        r.playToClient(Charted.TYPE, Charted.CODEC, (m, ctx) ->
                ctx.enqueueWork(() -> GalaxyClientState.toast(m)));
        // The handler only checks the sender type. GalaxyNav.course rejects out-of-range indices
        // and players who are not piloting.
        r.playToServer(Course.TYPE, Course.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p)
                GalaxyNav.course(p, m.galaxy());
        }));
    }

    /**
     * Both values are bitmasks, body ordinals in a long and galaxies in an int. The client ORs its
     * home bits into them on receipt.
     */
    static void sendKnown(ServerPlayer p, long bodies, int galaxies) {
        PacketDistributor.sendToPlayer(p, new Known(bodies, galaxies));
    }

    static void sendCharted(ServerPlayer p, Galaxy g) {
        PacketDistributor.sendToPlayer(p, new Charted(g.ordinal()));
    }

    /**
     * The phase number is passed through unchanged and read by client rendering. The receive time
     * is taken on the client.
     */
    static void sendJump(ServerPlayer p, int phase, Galaxy from, Galaxy to) {
        PacketDistributor.sendToPlayer(p,
                new Jump(phase, from.ordinal(), to.ordinal()));
    }

    public record Charted(int galaxy) implements CustomPacketPayload {
        public static final Type<Charted> TYPE = new Type<>(
                MelmeLixMod.id("galaxy_charted"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Charted> CODEC =
                StreamCodec.of((b, m) -> b.writeVarInt(m.galaxy),
                        b -> new Charted(b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * bodies is sent as a fixed 8-byte long because the high bits of a bitmask would make a
     * var-int larger, not smaller.
     */
    public record Known(long bodies, int galaxies) implements CustomPacketPayload {
        public static final Type<Known> TYPE = new Type<>(
                MelmeLixMod.id("galaxy_known"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Known> CODEC =
                StreamCodec.of((b, m) -> {
                            b.writeLong(m.bodies);
                            b.writeVarInt(m.galaxies);
                        },
                        b -> new Known(b.readLong(), b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Course(int galaxy) implements CustomPacketPayload {
        public static final Type<Course> TYPE = new Type<>(
                MelmeLixMod.id("galaxy_course"));
        // Shifted by one so that -1 is sent as a non-negative var-int.
        public static final StreamCodec<RegistryFriendlyByteBuf, Course> CODEC =
                StreamCodec.of((b, m) -> b.writeVarInt(m.galaxy + 1),
                        b -> new Course(b.readVarInt() - 1));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Fields are read back in the order they are written, phase, from, to, so any new field must
     * go into both lambdas at the same position.
     */
    public record Jump(int phase, int from, int to) implements CustomPacketPayload {
        public static final Type<Jump> TYPE = new Type<>(
                MelmeLixMod.id("galaxy_jump"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Jump> CODEC =
                StreamCodec.of((b, m) -> {
                            b.writeVarInt(m.phase);
                            b.writeVarInt(m.from);
                            b.writeVarInt(m.to);
                        },
                        b -> new Jump(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Uses sendToServer, so it is meant to be called from client code. The ordinal is never
     * negative, and the Course codec shifts it to ordinal + 1 on the wire.
     */
    public static void course(Galaxy g) {
        PacketDistributor.sendToServer(new Course(g.ordinal()));
    }

    /**
     * Position goes as doubles to keep exact world coordinates. Facing goes as floats because the
     * client normalizes it anyway. Decode order must mirror encode order: id, phase, pos xyz,
     * facing xyz, tint.
     */
    public record Rift(int id, int phase, Vec3 pos, Vec3 facing, int tint)
            implements CustomPacketPayload {
        public static final Type<Rift> TYPE = new Type<>(
                MelmeLixMod.id("galaxy_rift"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Rift> CODEC =
                StreamCodec.of((b, m) -> {
                            b.writeVarInt(m.id);
                            b.writeVarInt(m.phase);
                            b.writeDouble(m.pos.x);
                            b.writeDouble(m.pos.y);
                            b.writeDouble(m.pos.z);
                            b.writeFloat((float) m.facing.x);
                            b.writeFloat((float) m.facing.y);
                            b.writeFloat((float) m.facing.z);
                            b.writeVarInt(m.tint);
                        },
                        b -> new Rift(b.readVarInt(), b.readVarInt(),
                                new Vec3(b.readDouble(), b.readDouble(), b.readDouble()),
                                new Vec3(b.readFloat(), b.readFloat(), b.readFloat()),
                                b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
