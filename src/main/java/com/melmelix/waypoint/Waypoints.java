package com.melmelix.waypoint;

import com.melmelix.MelmeLixMod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Per-player navigation markers, keyed by string, kept on the server and synced to the owning client, which
 * draws them with {@link com.melmelix.waypoint.client.WaypointHud}. Several can show at once, each told
 * apart by its own marker, tag, and (when aimed at) name.
 *
 * <p>The player's dimension is part of every position, so a client only ever draws the marks for the world
 * it's standing in.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Waypoints {
    private Waypoints() {}

    /**
     * One marker: a stable {@code key}, the {@code dimension} it's in — a pin only draws while the player is in
     * that world — its {@code x/y/z}, and an optional {@code label} (a translation key, or plain text run through
     * {@code Component.translatable}; shown above the pin when it is aimed at).
     */
    public record Mark(String key, String dimension, double x, double y, double z, String label) {
        static Mark read(FriendlyByteBuf b) {
            // Field order and the 64/128 length limits must match write exactly, or every later
            // mark in the packet misaligns.
            return new Mark(b.readUtf(64), b.readUtf(128), b.readDouble(), b.readDouble(), b.readDouble(),
                    b.readUtf(128));
        }

        void write(FriendlyByteBuf b) {
            b.writeUtf(key, 64);
            b.writeUtf(dimension, 128);
            b.writeDouble(x);
            b.writeDouble(y);
            b.writeDouble(z);
            // A null label is sent as an empty string, so a decoded mark never carries a null
            // label; the HUD treats empty as "no name".
            b.writeUtf(label == null ? "" : label, 128);
        }
    }

    /** The server's full set of markers, replacing whatever was there. */
    public record Sync(java.util.List<Mark> marks) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Sync> TYPE =
                new CustomPacketPayload.Type<>(MelmeLixMod.id("quest_waypoints"));

        /**
         * The encoder writes a VarInt count then each mark in list order; the decoder must read
         * the same fields in the same order and with the same length limits.
         */
        public static final StreamCodec<FriendlyByteBuf, Sync> CODEC = StreamCodec.of((b, m) -> {
            b.writeVarInt(m.marks.size());
            m.marks.forEach(k -> k.write(b));
        }, b -> {
            // Caps only the initial capacity at 32 and reads every sent mark, so a larger sent count
            // is consumed whole rather than allocating a huge list up front.
            int n = b.readVarInt();
            java.util.List<Mark> out = new ArrayList<>(Math.min(32, n));
            for (int i = 0; i < n; i++)
                out.add(Mark.read(b));
            return new Sync(out);
        });

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * What each player currently has pinned, by key. Insertion-ordered so the markers draw in a stable order
     * rather than dancing around as entries are touched. Cleared on logout and on login.
     */
    private static final Map<UUID, LinkedHashMap<String, Mark>> MARKS = new ConcurrentHashMap<>();

    /** Client: the current markers as sent by the server. Empty ⇒ nothing drawn. */
    public static volatile java.util.List<Mark> client = java.util.List.of();

    // ---- server API ----

    /** Pin {@code key} at {@code at} in the level the player is standing in; resend to them. No-op if unchanged. */
    public static void set(ServerPlayer p, String key, Vec3 at, String label) {
        set(p, key, p.level().dimension(), at, label);
    }

    /** Pin {@code key} at {@code at} in {@code dimension}; resend to {@code p}. No-op if unchanged. */
    public static void set(ServerPlayer p, String key, ResourceKey<Level> dimension, Vec3 at, String label) {
        if (p == null || at == null)
            return;
        Mark m = new Mark(key, dimension.location().toString(), at.x, at.y, at.z, label == null ? "" : label);
        // Each player's map is created once and then used as its own lock; the outer
        // ConcurrentHashMap only guards the per-player lookup.
        LinkedHashMap<String, Mark> mine = MARKS.computeIfAbsent(p.getUUID(), u -> new LinkedHashMap<String, Mark>());
        synchronized (mine) {
            // Records compare by value, so an identical re-pin returns early and sends no packet;
            // only a real change triggers a resend.
            if (Objects.equals(mine.get(key), m))
                return;
            mine.put(key, m);
        }
        // Sent outside the lock; send takes the lock again only to copy a snapshot.
        send(p);
    }

    /** Unpin {@code key}; resend to {@code p}. No-op if it wasn't pinned. */
    public static void clear(ServerPlayer p, String key) {
        LinkedHashMap<String, Mark> mine = p == null ? null : MARKS.get(p.getUUID());
        if (mine == null)
            return;
        synchronized (mine) {
            // A missing key returns early, so clearing an unknown key never sends a packet.
            if (mine.remove(key) == null)
                return;
        }
        send(p);
    }

    /** Is anything pinned under {@code key}? */
    public static boolean has(ServerPlayer p, String key) {
        LinkedHashMap<String, Mark> mine = p == null ? null : MARKS.get(p.getUUID());
        if (mine == null)
            return false;
        synchronized (mine) {
            return mine.containsKey(key);
        }
    }

    private static void send(ServerPlayer p) {
        // Skips players with no live connection; their entries still stay in MARKS until logout or
        // the next login clears them.
        if (p.connection == null || p.hasDisconnected())
            return;
        LinkedHashMap<String, Mark> mine = MARKS.get(p.getUUID());
        java.util.List<Mark> list;
        if (mine == null)
            list = java.util.List.of();
        else synchronized (mine) {
            // An immutable snapshot, so serializing it on the packet thread can't race a later edit.
            list = java.util.List.copyOf(mine.values());
        }
        PacketDistributor.sendToPlayer(p, new Sync(list));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the server copy is removed; nothing is sent since the client is gone.
        MARKS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A fresh login starts with a clean slate; send the empty set so the client matches.
        if (event.getEntity() instanceof ServerPlayer p) {
            // Dropped before sending, so the client receives an empty list and any marks left from
            // an earlier session disappear.
            MARKS.remove(p.getUUID());
            send(p);
        }
    }

    /** Client receiver: replaces {@link Waypoints#client} with the received set on the main thread. */
    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD)
    public static final class Net {
        private Net() {}

        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            // The version string must match on both sides for the payload channel to register.
            PayloadRegistrar r = event.registrar("waypoints1");
            r.playToClient(Sync.TYPE, Sync.CODEC,
                    (m, ctx) -> ctx.enqueueWork(() -> client = java.util.List.copyOf(m.marks())));
        }
    }
}
