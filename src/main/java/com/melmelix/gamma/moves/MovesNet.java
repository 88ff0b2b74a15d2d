/*
 * Defines the network payloads for the gamma moves and the server-side helpers that send them.
 * Effect packets (FxMsg) and rage updates (RageMsg) go from server to client. Toss, M1 and
 * clap-aim messages go from client to server. FxMsg is one generic carrier: an int kind selects
 * the effect, an entity id (-1 when none) names its subject, and a float array holds the effect's
 * arguments in an order fixed by each sender below. Area effects reach every player within RANGE
 * blocks of their origin, while impact and rage go only to the one player concerned.
 */
package com.melmelix.gamma.moves;

import com.melmelix.MelmeLixMod;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class MovesNet {
    /**
     * Values for FxMsg.kind. Each sender below puts its own kind in the packet, and the client
     * receiver must read the float array in the layout that sender uses.
     */
    public static final int IMPACT = 0;
    public static final int RING = 1;
    public static final int BURST = 2;
    public static final int CLAP = 3;
    public static final int TOSS = 4;
    public static final int FISSURE = 5;
    public static final int FACE = 6;
    /**
     * Radius in blocks around an effect's origin within which players receive area effects through
     * near.
     */
    private static final double RANGE = 96.0;

    private MovesNet() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every handler hands its work to enqueueWork so it runs on the game thread and not on the
        // network thread. The server-bound handlers act only when the context player is a
        // ServerPlayer, and they pass that player along with the decoded field.
        PayloadRegistrar r = event.registrar("gammamoves1");
        r.playToClient(FxMsg.TYPE, FxMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MovesFx.receive(m)));
        r.playToClient(RageMsg.TYPE, RageMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> MovesFx.rage(m)));
        r.playToServer(TossMsg.TYPE, TossMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) {
                Crush.toss(p, m.state());
            }
        }));
        r.playToServer(M1Msg.TYPE, M1Msg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) {
                GammaM1.press(p, m.step());
            }
        }));
        r.playToServer(ClapAimMsg.TYPE, ClapAimMsg.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer p) {
                GammaThunderclap.aimRelease(p, m.yaw());
            }
        }));
    }

    /**
     * Sent to this one player only. Skipped when the player has no connection, so calling it for
     * an unconnected player does nothing.
     */
    static void impact(ServerPlayer p, float strength) {
        if (p != null && p.connection != null) {
            PacketDistributor.sendToPlayer(p, new FxMsg(IMPACT, -1, new float[] { strength }));
        }
    }

    /**
     * Packs nine floats: centre xyz, radius, speed, direction x and z, cos, and the colour. The
     * rgb int is stored with Float.intBitsToFloat so its exact bits survive in the float array. A
     * null dir sends direction 0,0 and a cos slot of -2, a value no real cosine can take, which
     * marks the ring as having no direction.
     */
    static void ring(ServerLevel level, Vec3 c, double radius, double speed, Vec3 dir, double cos, int rgb) {
        float dx = dir == null ? 0f : (float) dir.x;
        float dz = dir == null ? 0f : (float) dir.z;
        near(level, c, new FxMsg(RING, -1, new float[] { (float) c.x, (float) c.y, (float) c.z, (float) radius,
                (float) speed, dx, dz, dir == null ? -2f : (float) cos, Float.intBitsToFloat(rgb) }));
    }

    static void burst(ServerPlayer p, float size) {
        near(p.serverLevel(), p.position(), new FxMsg(BURST, p.getId(), new float[] { size }));
    }

    static void clap(ServerLevel level, Vec3 at, Vec3 dir, float strength, float size) {
        near(level, at, new FxMsg(CLAP, -1, new float[] { (float) at.x, (float) at.y, (float) at.z, (float) dir.x,
                (float) dir.z, strength, size }));
    }

    /**
     * The tick count is sent as a float in the same array as charge.
     */
    static void toss(ServerLevel level, LivingEntity body, float charge, int ticks) {
        near(level, body.position(), new FxMsg(TOSS, body.getId(), new float[] { charge, ticks }));
    }

    /**
     * A null dir falls back to the direction (0, 1), that is +z. furrow is sent as 1 or 0, and
     * seed is widened to float.
     */
    static void fissure(ServerLevel level, Vec3 at, Vec3 dir, float size, boolean furrow, int seed) {
        float dx = dir == null ? 0f : (float) dir.x;
        float dz = dir == null ? 1f : (float) dir.z;
        near(level, at, new FxMsg(FISSURE, -1, new float[] { (float) at.x, (float) at.y, (float) at.z, dx, dz, size,
                furrow ? 1f : 0f, seed }));
    }

    static void face(ServerPlayer p, float yaw, int ticks) {
        near(p.serverLevel(), p.position(), new FxMsg(FACE, p.getId(), new float[] { yaw, ticks }));
    }

    static void rage(ServerPlayer p, float rage, int apexLeft, int apexTotal) {
        if (p.connection != null) {
            PacketDistributor.sendToPlayer(p, new RageMsg(rage, apexLeft, apexTotal));
        }
    }

    /**
     * Passing null as the excluded player means players near the point get the packet, the sender
     * included.
     */
    private static void near(ServerLevel level, Vec3 at, CustomPacketPayload msg) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, msg);
    }

    /**
     * The entity field is -1 for position-only effects. The decoder clamps the announced length
     * into 0..32 before it allocates, so a negative or huge count cannot create a large array.
     * Every sender in this class uses at most nine values.
     */
    public record FxMsg(int kind, int entity, float[] v) implements CustomPacketPayload {
        public static final Type<FxMsg> TYPE = new Type<>(MelmeLixMod.id("gamma_moves_fx"));
        public static final StreamCodec<FriendlyByteBuf, FxMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeVarInt(m.kind);
                    buf.writeVarInt(m.entity);
                    buf.writeVarInt(m.v.length);
                    for (float f : m.v) {
                        buf.writeFloat(f);
                    }
                },
                buf -> {
                    int kind = buf.readVarInt();
                    int entity = buf.readVarInt();
                    int n = Math.min(32, Math.max(0, buf.readVarInt()));
                    float[] values = new float[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = buf.readFloat();
                    }
                    return new FxMsg(kind, entity, values);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record RageMsg(float rage, int apexLeft, int apexTotal) implements CustomPacketPayload {
        public static final Type<RageMsg> TYPE = new Type<>(MelmeLixMod.id("gamma_rage"));
        public static final StreamCodec<FriendlyByteBuf, RageMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeFloat(m.rage);
                    buf.writeVarInt(m.apexLeft);
                    buf.writeVarInt(m.apexTotal);
                },
                buf -> new RageMsg(buf.readFloat(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record TossMsg(int state) implements CustomPacketPayload {
        public static final Type<TossMsg> TYPE = new Type<>(MelmeLixMod.id("gamma_crush_toss"));
        public static final StreamCodec<FriendlyByteBuf, TossMsg> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.state), buf -> new TossMsg(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record M1Msg(int step) implements CustomPacketPayload {
        public static final Type<M1Msg> TYPE = new Type<>(MelmeLixMod.id("gamma_m1"));
        public static final StreamCodec<FriendlyByteBuf, M1Msg> CODEC = StreamCodec.of(
                (buf, m) -> buf.writeVarInt(m.step), buf -> new M1Msg(buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Both yaw and pitch go over the wire. The registered server handler passes only the yaw to
     * aimRelease.
     */
    public record ClapAimMsg(float yaw, float pitch) implements CustomPacketPayload {
        public static final Type<ClapAimMsg> TYPE = new Type<>(MelmeLixMod.id("gamma_clap_aim"));
        public static final StreamCodec<FriendlyByteBuf, ClapAimMsg> CODEC = StreamCodec.of(
                (buf, m) -> {
                    buf.writeFloat(m.yaw);
                    buf.writeFloat(m.pitch);
                },
                buf -> new ClapAimMsg(buf.readFloat(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
