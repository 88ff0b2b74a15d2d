/*
 * Defines the three custom payloads of the M1 chain and registers their handlers on the mod event
 * bus. A client sends Press, which the server handler hands to M1Chain.press on the main game
 * thread. The server broadcasts Hit and Fx to nearby players through hit() and fx(), and the
 * client handlers forward them to the replaceable clientHit and clientFx sinks. Each payload's
 * codec writes and reads its fields in one fixed order, so both sides must share it.
 */
package com.melmelix.combat.m1;

import com.melmelix.MelmeLixMod;

import java.util.function.Consumer;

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
 * Networking: C2S {@code Press} starts or continues the server-run chain; S2C {@code Hit} carries a landed
 * strike; S2C {@code Fx} carries the visual-effect triggers (each style decides the meaning of its FX kinds).
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class M1Net {

    // Radius around the source within which hit/fx packets are sent (see hit()/fx()).
    public static final double RANGE = 64.0;

    private M1Net() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this one version string.
        PayloadRegistrar r = event.registrar("m1chain1");
        // enqueueWork runs the chain update on the main game thread rather than wherever the
        // handler is called; the instanceof check drops any press whose context player is not a
        // server player.
        r.playToServer(Press.TYPE, Press.CODEC, (press, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                M1Chain.press(sp, press.style(), press.step());
            }
        }));
        // The lambda reads clientHit each time a packet is handled, not at registration, so a sink
        // assigned later still receives every packet from then on.
        r.playToClient(Hit.TYPE, Hit.CODEC, (msg, ctx) -> ctx.enqueueWork(() -> clientHit.accept(msg)));
        r.playToClient(Fx.TYPE, Fx.CODEC, (msg, ctx) -> ctx.enqueueWork(() -> clientFx.accept(msg)));
    }

    // Client-side sinks; no-ops until client code replaces them.
    public static Consumer<Hit> clientHit = h -> {};
    public static Consumer<Fx> clientFx = f -> {};

    /** Sent when a step's strike lands. */
    public record Hit(int attacker, int target, int stop, int fx, float x, float y, float z,
                      float shake, float yaw, int step) implements CustomPacketPayload {
        public static final Type<Hit> TYPE = new Type<>(MelmeLixMod.id("m1_hit"));
        /**
         * Wire order is attacker, target, stop and fx as VarInts, then x, y, z, shake and yaw as
         * floats, then step as a VarInt; the reader must consume them in exactly this order.
         */
        public static final StreamCodec<FriendlyByteBuf, Hit> CODEC = StreamCodec.of(
                (b, v) -> {
                    b.writeVarInt(v.attacker);
                    b.writeVarInt(v.target);
                    b.writeVarInt(v.stop);
                    b.writeVarInt(v.fx);
                    b.writeFloat(v.x);
                    b.writeFloat(v.y);
                    b.writeFloat(v.z);
                    b.writeFloat(v.shake);
                    b.writeFloat(v.yaw);
                    b.writeVarInt(v.step);
                },
                b -> new Hit(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(),
                        b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Style-authored visual FX trigger; {@code kind} is the style's own vocabulary. Clamped on decode. */
    public record Fx(int kind, int attacker, float[] v) implements CustomPacketPayload {
        public static final Type<Fx> TYPE = new Type<>(MelmeLixMod.id("m1_fx"));
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC = StreamCodec.of(
                (b, f) -> {
                    b.writeVarInt(f.kind);
                    b.writeVarInt(f.attacker);
                    // The float count is written first so the reader knows how many floats follow.
                    b.writeVarInt(f.v.length);
                    for (float x : f.v) {
                        b.writeFloat(x);
                    }
                },
                b -> {
                    int kind = b.readVarInt();
                    int attacker = b.readVarInt();
                    // The declared count is clamped to 0..24 before allocating: a count of 100
                    // yields a 24-element array, and a negative count yields an empty one.
                    int n = Math.min(24, Math.max(0, b.readVarInt()));
                    float[] v = new float[n];
                    for (int i = 0; i < n; i++) {
                        v[i] = b.readFloat();
                    }
                    return new Fx(kind, attacker, v);
                });
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Press(String style, int step) implements CustomPacketPayload {
        public static final Type<Press> TYPE = new Type<>(MelmeLixMod.id("m1_press"));
        public static final StreamCodec<FriendlyByteBuf, Press> CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Style strings longer than 32 characters fail to encode here, and readUtf(32)
                    // rejects them on decode, so style ids must stay within that length.
                    buf.writeUtf(p.style, 32);
                    buf.writeVarInt(p.step);
                },
                buf -> new Press(buf.readUtf(32), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---- Hit FX kinds -------------------------------------------------------
    public static final int HIT_FIST = 0;
    public static final int HIT_CLAW = 1;
    public static final int HIT_SHIELD = 2;
    public static final int HIT_METAL = 3;
    public static final int HIT_KICK = 4;
    public static final int HIT_SLAM = 5;
    public static final int HIT_ARC = 6;
    public static final int HIT_FIRE = 7;

    /**
     * The null excluded player means no one is skipped, so the attacker receives its own hit too;
     * every player within RANGE blocks of the given point gets the packet.
     */
    public static void hit(ServerLevel level, Vec3 at, Hit msg) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, RANGE, msg);
    }

    // ---- FX kind vocabulary -------------------------------------------------
    public static final int FX_SHIELD_TOSS = 0;
    public static final int FX_BEAM = 1;
    public static final int FX_SLAM = 2;
    public static final int FX_FLAME = 3;
    public static final int FX_WHIFF = 4;
    public static final int FX_DISC = 5;

    /**
     * Broadcasts from the player's position with the player's entity id as the attacker; the
     * varargs become the packet's float array, of which receivers keep at most 24 values.
     */
    public static void fx(ServerPlayer p, int kind, float... v) {
        PacketDistributor.sendToPlayersNear(p.serverLevel(), null, p.getX(), p.getY(), p.getZ(), RANGE,
                new Fx(kind, p.getId(), v));
    }
}
