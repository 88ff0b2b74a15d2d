package com.melmelix.watcher;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

/** The Watcher's client-bound packets.
 *
 * <ul>
 *   <li>{@link State} — persistent flags ({@code home}, {@code blessed}).</li>
 *   <li>{@link Fx} — a timed effect of some kind; {@link #FX_NONE} clears it.</li>
 *   <li>{@link Rip} — a timed effect on one entity: {@code ticks > 0} starts it,
 *       {@code ticks <= 0} clears it.</li>
 *   <li>{@link Burst} — a particle burst, queued on the client.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
public final class WatcherNet {
    private WatcherNet() {}

    // ---- fx kinds ----
    public static final int FX_NONE = 0, FX_RIPPLE = 1, FX_PULL = 2, FX_ARRIVE = 3,
        FX_BLESS = 4, FX_TRANSIT = 5, FX_HOME = 6, FX_CREDITS = 7, FX_FALLEN = 8;

    // ---- burst kinds ----
    public static final int B_SHIELD = 1, B_PALM = 2, B_NOVA = 3, B_SHARDS = 4,
        B_SPIRAL = 5, B_GRIP = 6, B_SWEEP = 7, B_EYES = 8, B_STREAM = 9;

    // ---- state flag bits ----
    public static final int F_HOME = 1, F_BLESSED = 2;

    /** Current persistent flags, as last synced. */
    public static volatile int flags;

    /** Current timed fx: {@code {kind, startMillis, windowMillis}} or null when idle. */
    public static volatile long[] fx;

    /** The client's mirror of ripped entities: {@code entityId → {startMillis, windowMillis}}. */
    public static final Map<Integer, long[]> RIPS = new ConcurrentHashMap<>();

    /** Bursts received on the client, capped at 256 pending entries. */
    public static final List<Burst> INBOX = new ArrayList<>();

    // ---- state queries (client mirror) ----

    public static boolean home() {
        return (flags & F_HOME) != 0;
    }

    // ---- payloads ----

    public record State(int flags) implements CustomPacketPayload {
        public static final Type<State> TYPE =
            new Type<>(MelmeLixMod.id("watcher_state"));
        public static final StreamCodec<FriendlyByteBuf, State> CODEC = StreamCodec.of(
            (b, m) -> b.writeVarInt(m.flags), b -> new State(b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Fx(int kind, int ticks) implements CustomPacketPayload {
        public static final Type<Fx> TYPE =
            new Type<>(MelmeLixMod.id("watcher_fx"));
        public static final StreamCodec<FriendlyByteBuf, Fx> CODEC = StreamCodec.of(
            (b, m) -> {
                b.writeVarInt(m.kind);
                b.writeVarInt(m.ticks);
            },
            b -> new Fx(b.readVarInt(), b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A particle burst of one kind at a position, with a direction, a size and a duration
     * in ticks. */
    public record Burst(int kind, double x, double y, double z,
                        float dx, float dy, float dz, float size, int ticks)
            implements CustomPacketPayload {
        public static final Type<Burst> TYPE =
            new Type<>(MelmeLixMod.id("watcher_burst"));
        public static final StreamCodec<FriendlyByteBuf, Burst> CODEC = StreamCodec.of(
            (b, m) -> {
                b.writeVarInt(m.kind);
                // Position is sent as doubles, but direction and size only as floats, so the
                // direction loses precision on the way.
                b.writeDouble(m.x);
                b.writeDouble(m.y);
                b.writeDouble(m.z);
                b.writeFloat(m.dx);
                b.writeFloat(m.dy);
                b.writeFloat(m.dz);
                b.writeFloat(m.size);
                b.writeVarInt(m.ticks);
            },
            b -> new Burst(b.readVarInt(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(),
                b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record Rip(int entity, int ticks) implements CustomPacketPayload {
        public static final Type<Rip> TYPE =
            new Type<>(MelmeLixMod.id("watcher_rip"));
        public static final StreamCodec<FriendlyByteBuf, Rip> CODEC = StreamCodec.of(
            (b, m) -> {
                b.writeVarInt(m.entity);
                b.writeVarInt(m.ticks);
            },
            b -> new Rip(b.readVarInt(), b.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // "1" is the payload protocol version, and both sides have to agree on it.
        final PayloadRegistrar r = event.registrar("1");
        r.playToClient(State.TYPE, State.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> flags = m.flags()));
        r.playToClient(Fx.TYPE, Fx.CODEC,
            (m, ctx) -> ctx.enqueueWork(() -> fx = m.kind() == FX_NONE ? null :
                new long[]{m.kind(), System.currentTimeMillis(), m.ticks() * 50L}));
        r.playToClient(Rip.TYPE, Rip.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // Zero or negative ticks remove the entry; a positive value replaces any earlier rip
            // on the same entity and restarts its timer.
            if (m.ticks() <= 0) {
                RIPS.remove(m.entity());
            } else {
                RIPS.put(m.entity(),
                    new long[]{System.currentTimeMillis(), m.ticks() * 50L});
            }
        }));
        r.playToClient(Burst.TYPE, Burst.CODEC, (m, ctx) -> ctx.enqueueWork(() -> {
            // INBOX is a plain ArrayList, so every reader must also synchronize on it.
            synchronized (INBOX) {
                // Bursts beyond 256 pending entries are dropped silently, which keeps the list
                // bounded if the client stops draining it.
                if (INBOX.size() < 256) INBOX.add(m);
            }
        }));
    }

    // ---- senders ----

    /** Push the full persistent state to one player. */
    public static void sync(ServerPlayer p) {
        // Players without a connection, such as fake players, are skipped.
        if (p == null || p.connection == null) return;
        // The flags are rebuilt from the current server state each time, so this message replaces
        // the client's flags rather than merging with them.
        final int f = (WatcherHooks.home(p) ? F_HOME : 0)
            | (Blessing.has(p) ? F_BLESSED : 0);
        PacketDistributor.sendToPlayer(p, new State(f));
    }

    /** Start (or clear, with {@link #FX_NONE}) one player's fx. */
    public static void fx(ServerPlayer p, int kind, int ticks) {
        if (p == null || p.connection == null) return;
        PacketDistributor.sendToPlayer(p, new Fx(kind, ticks));
    }

    /** Start (or clear, with {@code ticks <= 0}) a rip on an entity for every listed player. */
    public static void rip(Iterable<ServerPlayer> to, int entity, int ticks) {
        // One payload instance is built once and sent to every listed player.
        final Rip m = new Rip(entity, ticks);
        for (ServerPlayer p : to) {
            if (p != null && p.connection != null) {
                PacketDistributor.sendToPlayer(p, m);
            }
        }
    }

    /** Send one particle burst to every listed player. */
    public static void burst(Iterable<ServerPlayer> to, int kind, Vec3 at, Vec3 dir,
                             float size, int ticks) {
        final Burst b = new Burst(kind, at.x, at.y, at.z,
            (float) dir.x, (float) dir.y, (float) dir.z, size, ticks);
        for (ServerPlayer p : to) {
            if (p != null && p.connection != null) {
                PacketDistributor.sendToPlayer(p, b);
            }
        }
    }
}
