// Stand-in for the host's PacketDistributor: only the members this mod calls.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends nothing over a wire: each payload is handed to the handler registered for its type, in
 * this process. As on a dedicated server, a server run has no client: a payload for a player's
 * client runs no handler. On a client run, one for the local client's player runs the client-side
 * handler with the client's own player, once it has joined; one for the server runs the server-side
 * handler with the server's player of this client on the server's next tick, as it arrives over the
 * connection there (on a server run it runs at once).
 */
public final class PacketDistributor {
    /** The client's own player, when the launcher runs a client. */
    public static Supplier<Player> clientPlayer = () -> FMLEnvironment.dist.isClient() ? Minecraft.getInstance().player : null;
    /** The server-side player of the local client, set by the launcher; defaults to the first player. */
    public static Supplier<ServerPlayer> serverPlayer = PacketDistributor::firstPlayer;

    private static final Set<Object> WARNED = ConcurrentHashMap.newKeySet();

    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerPlayer sender = serverPlayer.get();
        forEach(payload, payloads, p -> toServer(sender, p));
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        forEach(payload, payloads, p -> toClient(player, p));
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        for (ServerPlayer player : new ArrayList<>(level.players())) sendToPlayer(player, payload, payloads);
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
            double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            if (player == excluded) continue;
            double dx = player.getX() - x, dy = player.getY() - y, dz = player.getZ() - z;
            if (dx * dx + dy * dy + dz * dz < radius * radius) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
            sendToPlayer(player, payload, payloads);
        }
    }

    /** Every player in the entity's level tracks it (no view distance in the stand-in). */
    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        for (ServerPlayer player : new ArrayList<>(level.players())) {
            if (player != entity) sendToPlayer(player, payload, payloads);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        if (entity instanceof ServerPlayer self) sendToPlayer(self, payload, payloads);
        sendToPlayersTrackingEntity(entity, payload, payloads);
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
            CustomPacketPayload... payloads) {
        sendToPlayersInDimension(level, payload, payloads);
    }

    private interface Send {
        void send(CustomPacketPayload payload);
    }

    private static void forEach(CustomPacketPayload first, CustomPacketPayload[] more, Send send) {
        send.send(first);
        for (CustomPacketPayload p : more) send.send(p);
    }

    private static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        PayloadRegistrar.Entry e = entry(payload);
        if (e == null) return;
        if (e.toClient() == null) throw new UnsupportedOperationException(
                "Payload " + payload.type().id() + " cannot be sent to a client");
        // Only the local client is in the process: another player's payload, or any on a server run,
        // reaches no one.
        Player receiver = clientPlayer.get();
        if (receiver != null && target == serverPlayer.get()) handle(e.toClient(), payload, receiver);
    }

    private static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        PayloadRegistrar.Entry e = entry(payload);
        if (e == null) return;
        if (e.toServer() == null) throw new UnsupportedOperationException(
                "Payload " + payload.type().id() + " cannot be sent to the server");
        if (sender == null) return;
        if (FMLEnvironment.dist.isClient()) sender.server.execute(() -> handle(e.toServer(), payload, sender));
        else handle(e.toServer(), payload, sender);
    }

    private static PayloadRegistrar.Entry entry(CustomPacketPayload payload) {
        PayloadRegistrar.Entry e = PayloadRegistrar.entry(payload.type().id());
        if (e == null && WARNED.add(payload.type().id())) {
            System.err.println("[PacketDistributor] no handler registered for " + payload.type().id() + ", dropped");
        }
        return e;
    }

    @SuppressWarnings("unchecked")
    private static void handle(IPayloadHandler<?> handler, CustomPacketPayload payload, Player player) {
        IPayloadContext context = () -> player;
        ((IPayloadHandler<CustomPacketPayload>) handler).handle(payload, context);
    }

    private static ServerPlayer firstPlayer() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        List<ServerPlayer> players = server.getPlayerList().getPlayers();
        return players.isEmpty() ? null : players.get(0);
    }
}
