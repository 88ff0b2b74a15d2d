package com.melmelix.flashback.hellfire.ch6;

import com.melmelix.MelmeLixMod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Chapter 6 payloads sent to clients: camera roll, per-player acts, looks and burns.
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class Ch6Net {

    /** Chapter 6 only: uuid -> look id; a look of 0 or less removes the entry. */
    public static final Map<UUID, Integer> LOOKS = new ConcurrentHashMap<>();

    /**
     * Chapter 6 only: who is burning right now — uuid -> {startMs, durMs, kind}.
     */
    public static final Map<UUID, long[]> BURNS = new ConcurrentHashMap<>();
    public static final int BURN_FIRST = 0;
    public static final int BURN_ERUPT = 1;
    public static final int BURN_SUIT = 2;

    /** Chapter 6 only: the scene's live camera roll {from, to, startMs, easeMs, holdEndMs} — ease into the angle,
     * hold it until holdEndMs, then ease back to level. The newest roll wins. */
    private static volatile double[] roll;
    /** Chapter 6 only: the current act per player {act, previousAct, startMs, blendMs, yaw, previousYaw}. */
    public static final Map<UUID, double[]> ACTS = new ConcurrentHashMap<>();

    private Ch6Net() {}

    // server-side senders

    public static void roll(ServerPlayer p, float degrees, int easeTicks, int holdTicks) {
        if (p == null || p.connection == null) return;
        // Ease and hold are floored at 1 tick so the client never divides by a zero-length ease or
        // gets a hold that ends before it starts.
        PacketDistributor.sendToPlayer(p, new Roll(degrees, Math.max(1, easeTicks), Math.max(1, holdTicks)));
    }

    /** An act of 0 blends back out of the current act */
    public static void act(ServerPlayer p, int act, float yaw, int blend) {
        if (p == null || p.connection == null) return;
        // Sent to the player and to everyone tracking them, because other clients draw this
        // player's act too.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
            new Act(p.getUUID(), act, yaw, Math.max(1, blend)));
    }

    /** The camera roll right now: ease in, hold, then ease back to level. 0 once it settles. */
    public static float camRoll() {
        double[] r = roll;
        if (r == null) return 0;
        long now = System.currentTimeMillis();
        // Past holdEndMs plus one easeMs the roll has fully settled, so the state is dropped and
        // later calls return 0 without any arithmetic.
        if (now >= r[4] + r[3]) { roll = null; return 0; }
        if (now >= r[4]) { // hold is over: easing back to level
            // k runs 0 to 1 across the ease-out; with easeMs 500, 250 ms past the hold gives k
            // 0.5, smoothstep 0.5, so half the target angle remains.
            double k = (now - r[4]) / Math.max(1.0, r[3]);
            return (float) (r[1] * (1 - k * k * (3 - 2 * k)));
        }
        // Clamped because the ease-in can finish before the hold ends; from that point until
        // holdEndMs k stays at 1 and the target angle holds.
        double k = Math.max(0, Math.min(1, (now - r[2]) / Math.max(1.0, r[3])));
        k = k * k * (3 - 2 * k); // smoothstep — the ease
        return (float) (r[0] + (r[1] - r[0]) * k);
    }

    /**
     * Clears only client-side scene state; BURNS is not touched here either.
     */
    public static void resetScene() {
        roll = null;
        ACTS.clear();
        // LOOKS is not cleared here.
    }

    public static void look(ServerPlayer p, int look) {
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new Look(p.getUUID(), look));
    }

    public static void burn(ServerPlayer p, int durTicks, int kind) {
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p, new Burn(p.getUUID(), durTicks, kind));
    }

    /** 0 = fresh, rising toward 1; -1 = not burning. */
    public static float burnProgress(UUID who) {
        long[] b = BURNS.get(who);
        if (b == null) return -1;
        // Progress is elapsed wall-clock time over the duration; the floor of 1 ms avoids dividing
        // by zero.
        float k = (float) (System.currentTimeMillis() - b[0]) / Math.max(1L, b[1]);
        // An expired burn is removed lazily here, so BURNS only shrinks when it is polled.
        if (k >= 1) { BURNS.remove(who); return -1; }
        return Math.max(0, k);
    }

    public static int burnKind(UUID who) {
        long[] b = BURNS.get(who);
        return b == null ? -1 : (int) b[2];
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // The registrar version string is shared by all four payloads below; client and server
        // must agree on it.
        PayloadRegistrar r = event.registrar("hf_ch6_1");

        // Handlers only queue their work, so the maps and the roll field are written on the
        // client's main thread.
        r.playToClient(Look.TYPE, Look.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Matches the LOOKS contract: a look of 0 or less clears the entry.
            if (m.look() <= 0) LOOKS.remove(m.who()); else LOOKS.put(m.who(), m.look());
        }));
        r.playToClient(Roll.TYPE, Roll.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // the newest roll wins, starting from wherever the camera is right now
            long now = System.currentTimeMillis();
            // Sampling the current roll before the replace lets a new roll start from a mid-ease
            // angle instead of snapping back to the earlier start.
            float from = camRoll();
            // Ticks become milliseconds at 50 ms each; ease 10 and hold 20 give easeMs 500 and
            // holdEndMs now plus 1500.
            roll = new double[] { from, m.degrees(), now, m.ease() * 50.0, now + (m.ease() + m.hold()) * 50.0 };
        }));
        r.playToClient(Act.TYPE, Act.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            double[] was = ACTS.get(m.who());
            int before = was == null ? 0 : (int) was[0];
            // a replaced act keeps the previous act and its yaw so the client can blend from them
            if (m.act() <= 0 && before <= 0) { ACTS.remove(m.who()); return; }
            // With no earlier entry the previous yaw equals the new one, so the first act does not
            // swing in from 0.
            double yawWas = was == null ? m.yaw() : was[4];
            ACTS.put(m.who(), new double[] { m.act(), before, System.currentTimeMillis(), m.blend() * 50.0, m.yaw(), yawWas });
        }));
        r.playToClient(Burn.TYPE, Burn.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Zero or negative ticks clear an active burn instead of starting one.
            if (m.ticks() <= 0) BURNS.remove(m.who());
            else BURNS.put(m.who(), new long[] { System.currentTimeMillis(), m.ticks() * 50L, m.kind() });
        }));
    }

    public record Look(UUID who, int look) implements CustomPacketPayload {
        public static final Type<Look> TYPE = new Type<>(MelmeLixMod.id("hf_ch6_look"));
        public static final StreamCodec<FriendlyByteBuf, Look> CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeUUID(m.who); buf.writeVarInt(m.look); },
            buf -> new Look(buf.readUUID(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Burn(UUID who, int ticks, int kind) implements CustomPacketPayload {
        public static final Type<Burn> TYPE = new Type<>(MelmeLixMod.id("hf_ch6_burn"));
        public static final StreamCodec<FriendlyByteBuf, Burn> CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeUUID(m.who); buf.writeVarInt(m.ticks); buf.writeVarInt(m.kind); },
            buf -> new Burn(buf.readUUID(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Roll(float degrees, int ease, int hold) implements CustomPacketPayload {
        public static final Type<Roll> TYPE = new Type<>(MelmeLixMod.id("hf_ch6_roll"));
        public static final StreamCodec<FriendlyByteBuf, Roll> CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeFloat(m.degrees); buf.writeVarInt(m.ease); buf.writeVarInt(m.hold); },
            buf -> new Roll(buf.readFloat(), buf.readVarInt(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record Act(UUID who, int act, float yaw, int blend) implements CustomPacketPayload {
        public static final Type<Act> TYPE = new Type<>(MelmeLixMod.id("hf_ch6_act"));
        public static final StreamCodec<FriendlyByteBuf, Act> CODEC = StreamCodec.of(
            (buf, m) -> { buf.writeUUID(m.who); buf.writeVarInt(m.act); buf.writeFloat(m.yaw); buf.writeVarInt(m.blend); },
            buf -> new Act(buf.readUUID(), buf.readVarInt(), buf.readFloat(), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
