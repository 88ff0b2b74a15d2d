package com.melmelix.ironman.hulkbuster;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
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

/** Hulkbuster networking: the pilot's target lock and boost key (client → server) and the
 *  hand effect visuals (server → nearby clients).
 *  <ul>
 *    <li>C→S {@link AimPayload}: the entity the pilot is locking, -1 when none.</li>
 *    <li>C→S {@link BoostPayload}: the boost key state.</li>
 *    <li>S→C {@link HandFxPayload}: one hand effect with its start and end points.</li>
 *  </ul> */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class HbAimNet {
    private HbAimNet() {}

    // --- hand indices ---------------------------------------------------------------------

    public static final int R_FIST = 0;
    public static final int L_FIST = 1;
    public static final int R_PALM = 2;
    public static final int L_PALM = 3;
    public static final int GRIP = 4;
    public static final int CORE = 5;
    /** Direction-mode flag bit. */
    public static final int PALM_DIR = 16;
    /** Direction-mode flag bit. */
    public static final int LOCAL_DIR = 32;

    /** Client VFX hook; receives every hand effect payload. */
    public static Consumer<HandFxPayload> handFx = h -> {};

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar name is the version string for this channel; both sides must register the
        // same payload set under it.
        PayloadRegistrar r = event.registrar("hulkbuster5");
        // enqueueWork runs the handler on the main thread, so HbAim's state is only touched from
        // there.
        r.playToServer(AimPayload.TYPE, AimPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) HbAim.handle(sp, p.entityId(), p.hard());
        }));
        r.playToServer(BoostPayload.TYPE, BoostPayload.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) HulkbusterFlight.boost(sp, p.on());
        }));
        r.playToClient(HandFxPayload.TYPE, HandFxPayload.CODEC, (p, ctx) ->
                ctx.enqueueWork(() -> handFx.accept(p)));
    }

    /** Hand effect broadcast to players within 80 blocks of the effect's start point. */
    public static void handFx(ServerPlayer pilot, int kind, int anchor, Vec3 a, Vec3 b, float size) {
        // A null excluded player means the pilot is included when within 80 blocks of the start
        // point.
        PacketDistributor.sendToPlayersNear(
                pilot.serverLevel(), null, a.x, a.y, a.z, 80.0,
                new HandFxPayload(pilot.getId(), kind, anchor, a.x, a.y, a.z, b.x, b.y, b.z, size),
                new CustomPacketPayload[0]);
    }

    // --- payloads --------------------------------------------------------------------------

    /** C→S: the locked entity id (-1 = nothing) and whether the lock is hard. */
    public record AimPayload(int entityId, boolean hard) implements CustomPacketPayload {
        public static final Type<AimPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_aim"));
        public static final StreamCodec<FriendlyByteBuf, AimPayload> CODEC =
                StreamCodec.of((buf, p) -> { buf.writeVarInt(p.entityId + 1); buf.writeBoolean(p.hard); },
                        buf -> new AimPayload(buf.readVarInt() - 1, buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: the boost key state. */
    public record BoostPayload(boolean on) implements CustomPacketPayload {
        public static final Type<BoostPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_boost"));
        public static final StreamCodec<FriendlyByteBuf, BoostPayload> CODEC =
                StreamCodec.of((buf, p) -> buf.writeBoolean(p.on),
                        buf -> new BoostPayload(buf.readBoolean()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** S→C: one hand effect. The start point is sent at full precision, the end point as floats. */
    public record HandFxPayload(int pilotId, int kind, int anchor, double ax, double ay, double az,
                                double bx, double by, double bz, float size) implements CustomPacketPayload {
        public static final Type<HandFxPayload> TYPE = new Type<>(MelmeLixMod.id("hulkbuster_hand_fx"));
        public static final StreamCodec<FriendlyByteBuf, HandFxPayload> CODEC =
                StreamCodec.of((buf, p) -> {
                            buf.writeVarInt(p.pilotId); buf.writeVarInt(p.kind); buf.writeVarInt(p.anchor);
                            buf.writeDouble(p.ax); buf.writeDouble(p.ay); buf.writeDouble(p.az);
                            // The end point is narrowed to float, so only the start point keeps
                            // full double precision; the decoder widens it back.
                            buf.writeFloat((float) p.bx); buf.writeFloat((float) p.by); buf.writeFloat((float) p.bz);
                            buf.writeFloat(p.size);
                        },
                        buf -> new HandFxPayload(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat()));
        public Vec3 a() { return new Vec3(ax, ay, az); }
        public Vec3 b() { return new Vec3(bx, by, bz); }
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
