/*
 * Carries the finale's network traffic in three custom payloads, all registered under one version
 * string. The server pushes effects and button-mash prompt states to a single player. The client
 * sends back the number of presses it counted. Each received payload is handed, on the main
 * thread, to a static handler slot that starts as a no-op, so nothing visible happens until client
 * or server code installs its own handler.
 */
package com.melmelix.flashback.hellfire.finale;

import com.melmelix.MelmeLixMod;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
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
 * Packets for the finale: effects and button-mash prompts sent to one player, and the
 * player's mash presses sent back.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class FinaleNet {

    // ─── Effect kinds ───────────────────────────────────────────────────────────

    public static final int LINE = 1;
    /**
     * These numbers are written as a varint in Fx.kind; 14 and 17 are not assigned in this list.
     */
    public static final int CIRCLE = 2;
    public static final int BURST = 3;
    public static final int PILLAR = 4;
    public static final int ORB = 5;
    public static final int ORB_END = 6;
    public static final int BEAM = 7;
    public static final int WAVE = 8;
    public static final int SOULS = 9;
    public static final int TETHER = 10;
    public static final int TETHER_END = 11;
    public static final int RELEASE = 12;
    public static final int DARK = 13;
    public static final int ABSORB = 15;
    public static final int SHATTER = 16;
    public static final int STARE_SOULS = 18;
    public static final int CLEAR = 19;
    public static final int IGNITE = 20;
    public static final int MIST = 21;
    public static final int KNOT = 22;
    public static final int KNOT_END = 23;
    public static final int HALO = 24;
    public static final int CONE = 25;
    public static final int RAIN = 26;
    public static final int SPIRIT_OUT = 27;
    public static final int MUSIC = 28;

    // ─── Colours ────────────────────────────────────────────────────────────────

    public static final int VOID = 0;
    /**
     * These values travel in Fx.colour, a separate field from the kind, so they may reuse the same
     * small numbers.
     */
    public static final int SOUL = 1;
    public static final int BLOOD = 2;
    public static final int FIRE = 3;

    /**
     * Holds only constants, payload types and static routing, so it is never instantiated.
     */
    private FinaleNet() {}

    /**
     * One effect: a kind, an id, two points, a size, a duration in ticks and a colour.
     */
    public record Fx(int kind, int id, double ax, double ay, double az,
                     double bx, double by, double bz,
                     float size, int ticks, int colour) implements CustomPacketPayload {

        public static final Type<Fx> TYPE =
            new Type<>(MelmeLixMod.id("hf_finale_fx"));

        /**
         * The writer and reader must list the eleven fields in the same order: varints for the
         * ints, full doubles for both points, and a float for size. Reordering either side alone
         * would misread every field after the change.
         */
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC = StreamCodec.of(
            (buf, m) -> {
                buf.writeVarInt(m.kind); buf.writeVarInt(m.id);
                buf.writeDouble(m.ax); buf.writeDouble(m.ay); buf.writeDouble(m.az);
                buf.writeDouble(m.bx); buf.writeDouble(m.by); buf.writeDouble(m.bz);
                buf.writeFloat(m.size); buf.writeVarInt(m.ticks); buf.writeVarInt(m.colour);
            },
            buf -> new Fx(buf.readVarInt(), buf.readVarInt(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readVarInt(), buf.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

        /**
         * Builds a fresh Vec3 on each call from the flat coordinates the codec carries.
         */
        public Vec3 a() { return new Vec3(ax, ay, az); }
        public Vec3 b() { return new Vec3(bx, by, bz); }
    }

    /** S→C: the state of the button-mash prompt. */
    public record Qte(int mode, float meter, float air) implements CustomPacketPayload {

        /**
         * Each payload needs its own id; all three are registered once in register.
         */
        public static final Type<Qte> TYPE = new Type<>(MelmeLixMod.id("hf_finale_qte"));

        /**
         * The layout is mode as a varint, then meter and air as floats.
         */
        public static final StreamCodec<FriendlyByteBuf, Qte> CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeVarInt(m.mode); buf.writeFloat(m.meter); buf.writeFloat(m.air); },
            buf -> new Qte(buf.readVarInt(), buf.readFloat(), buf.readFloat()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C→S: the number of presses the client counted. */
    public record Mash(int presses) implements CustomPacketPayload {

        public static final Type<Mash> TYPE = new Type<>(MelmeLixMod.id("hf_finale_mash"));

        /**
         * The count is read back exactly as written, including zero or negative values; the server
         * handler in register filters them out.
         */
        public static final StreamCodec<FriendlyByteBuf, Mash> CODEC = StreamCodec.of(
            (buf, m) -> buf.writeVarInt(m.presses),
            buf -> new Mash(buf.readVarInt()));

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ─── Routing ────────────────────────────────────────────────────────────────

    /** Client entry points — installed by the client, routed to here. */
    public static Consumer<Fx> onFx = f -> {};
    /**
     * Both client slots are called from enqueueWork, so a handler runs on the client main thread.
     */
    public static Consumer<Qte> onQte = q -> {};
    /** Fired when the player reports presses; the count is capped at 8. */
    public static BiConsumer<ServerPlayer, Integer>
        onMash = (p, n) -> {};

    /** Send an effect from A to B; a null B is sent as the origin. */
    public static void fx(ServerPlayer p, int kind, int id, Vec3 a, Vec3 b,
                          float size, int ticks, int colour) {
        // Returns quietly when the player has no connection, so callers need no check of their
        // own.
        if (p == null || p.connection == null) return;
        // Only b may be null; a is read directly, so it must be non-null.
        Vec3 bb = b != null ? b : Vec3.ZERO;
        PacketDistributor.sendToPlayer(p, new Fx(kind, id,
            a.x, a.y, a.z, bb.x, bb.y, bb.z, size, ticks, colour));
    }

    /**
     * Shorthand for an effect with id 0.
     */
    public static void fx(ServerPlayer p, int kind, Vec3 a, Vec3 b,
                          float size, int ticks, int colour) {
        fx(p, kind, 0, a, b, size, ticks, colour);
    }

    /** Sends the mash prompt state to the player. */
    public static void qte(ServerPlayer p, int mode, float meter, float air) {
        // Uses the same guard as fx: a null player or one with no connection sends nothing.
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new Qte(mode, meter, air));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both client and server register these payloads under this version string.
        PayloadRegistrar r = event.registrar("hf_finale_1");
        r.playToClient(Fx.TYPE, Fx.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> onFx.accept(m)));
        r.playToClient(Qte.TYPE, Qte.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> onQte.accept(m)));
        // A Mash from a client becomes a call to onMash on the server main thread.
        r.playToServer(Mash.TYPE, Mash.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> {
                Player pl = ctx.player();
                // Only positive counts from a ServerPlayer reach onMash, and they are capped. For
                // example, 0 or -2 is dropped, 3 passes as 3, and 20 arrives as 8.
                if (pl instanceof ServerPlayer sp && m.presses > 0)
                    onMash.accept(sp, Math.min(8, m.presses));
            }));
    }
}
