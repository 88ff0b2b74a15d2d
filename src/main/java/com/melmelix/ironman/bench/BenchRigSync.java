package com.melmelix.ironman.bench;

import com.melmelix.MelmeLixMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Relays a bench operator's rig pose to the players tracking that operator.
 *  Poses received from the operator are queued and sent once per server tick. */
@EventBusSubscriber(modid = "melmelix")
public final class BenchRigSync {

    private BenchRigSync() {}

    /** Client-side handler for incoming poses; replaced by client code. */
    public static Consumer<Down> clientRig = r -> {};

    /**
     * Unused here; the reach check below uses the squared value 64.0 directly.
     */
    private static final double NEAR = 8.0;

    /** player uuid → its latest pose, so a player that just started tracking them
     *  gets it immediately instead of waiting for the next change. */
    private static final Map<UUID, Down> LATEST = new HashMap<>();
    /** players whose pose changed since last tick — drained, then sent to trackers. */
    private static final Map<UUID, Down> PENDING = new HashMap<>();

    static void register(PayloadRegistrar r) {
        r.playToServer(Up.TYPE, Up.CODEC, (p, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) received(sp, p);
        }));
        r.playToClient(Down.TYPE, Down.CODEC, (p, ctx) -> ctx.enqueueWork(() -> clientRig.accept(p)));
    }

    private static void received(ServerPlayer sp, Up p) {
        // A gone rig withdraws the player's pose.
        if (p.rig().gone) { gone(sp); return; }

        // The bench must be loaded in the player's own level.
        if (!(sp.level() instanceof ServerLevel server)
                || !server.isLoaded(p.pos())) return;
        // No bench host at this position means the pose is dropped.
        BenchHost host = BenchHost.at(server, p.pos());
        if (host == null) return;

        // Only the bench's operator, alive and within 8 blocks of it, may relay a pose.
        if (!sp.getUUID().equals(host.craft().operator())) return;
        // The distance is measured to the block centre, and compared squared: 64 is 8 blocks.
        if (!sp.isAlive()
                || sp.distanceToSqr(
                p.pos().getX() + 0.5, p.pos().getY() + 0.5, p.pos().getZ() + 0.5) > 64.0) return;

        // The pose is copied to an immutable position because incoming positions may be mutable.
        Down d = new Down(sp.getId(), p.pos().immutable(), p.rig());
        // LATEST keeps the pose for players who start tracking later; PENDING marks it for sending
        // on the next tick.
        LATEST.put(sp.getUUID(), d);
        PENDING.put(sp.getUUID(), d);
    }

    /** Forgets the player's pose and tells their trackers it is gone. Idempotent —
     *  with no pose left to remove, nothing is sent. */
    private static void gone(ServerPlayer sp) {
        Down last = LATEST.remove(sp.getUUID());
        PENDING.remove(sp.getUUID());
        // Nothing is sent when no pose was stored, so repeat calls on logout and dimension change
        // stay quiet.
        if (last == null) return;
        BenchRig g = new BenchRig();
        g.gone = true;
        // The withdrawal reuses the last bench position so clients know which bench to clear.
        PacketDistributor.sendToPlayersTrackingEntity(sp, new Down(sp.getId(), last.pos(), g));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips building an iterator on the usual idle tick.
        if (PENDING.isEmpty()) return;
        var it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Each entry is removed before sending, so a failed send is not retried next tick.
            it.remove();
            // A player who left between queueing and the tick is skipped; their entry is already
            // gone.
            ServerPlayer puppet = event.getServer().getPlayerList().getPlayer(e.getKey());
            if (puppet != null) PacketDistributor.sendToPlayersTrackingEntity(puppet, e.getValue());
        }
    }

    // Hands a player that starts tracking an operator the operator's current pose.
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof Player target)) return;
        if (!(event.getEntity() instanceof ServerPlayer watcher)) return;
        Down d = LATEST.get(target.getUUID());
        // A stale entity id from before a respawn is not sent to the watcher.
        if (d != null && d.entity() == target.getId()) {
            PacketDistributor.sendToPlayer(watcher, d);
        }
    }

    /** A logout withdraws the player's pose. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) gone(sp);
    }

    /** Clears all poses when the server stops. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Clears static state so a later server in the same process starts with nothing stored.
        LATEST.clear();
        PENDING.clear();
    }

    /** A dimension change withdraws the player's pose. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer sp) gone(sp);
    }

    /** The operator's pose at a bench, client to server. */
    public record Up(BlockPos pos, BenchRig rig) implements CustomPacketPayload {
        public static final Type<Up> TYPE = new Type<>(MelmeLixMod.id("bench_rig_up"));
        public static final StreamCodec<FriendlyByteBuf, Up> CODEC = StreamCodec.of(
                (b, p) -> { b.writeBlockPos(p.pos); p.rig.write(b); },
                b -> new Up(b.readBlockPos(), BenchRig.read(b)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** An operator's pose, server to the clients tracking that operator;
     *  {@code entity} is the operator's entity id. */
    public record Down(int entity, BlockPos pos, BenchRig rig) implements CustomPacketPayload {
        public static final Type<Down> TYPE =
                new Type<>(MelmeLixMod.id("bench_rig_down"));
        public static final StreamCodec<FriendlyByteBuf, Down> CODEC = StreamCodec.of(
                (b, p) -> { b.writeVarInt(p.entity); b.writeBlockPos(p.pos); p.rig.write(b); },
                b -> new Down(b.readVarInt(), b.readBlockPos(), BenchRig.read(b)));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
