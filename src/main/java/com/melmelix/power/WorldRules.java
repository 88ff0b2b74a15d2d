package com.melmelix.power;

import com.melmelix.network.WorldRulesPayload;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pushes the mod's boolean game rules to each client in one bitmask payload,
 * on login and whenever the state changes (checked once a second). The payload
 * also carries two flags the settings screen needs: <em>privileged</em> (an
 * operator or the single-player owner) and <em>editable</em> (privileged and
 * not on a dedicated server).
 *
 * <p>Client edits travel the reverse way: {@link #handleSet} re-checks the
 * player's right to edit, writes only the rules that actually changed, tells
 * the player like a gamerule command would, and pushes the authoritative state
 * back out (covers the denial case too).
 */
@EventBusSubscriber(modid = "melmelix")
public final class WorldRules {

    private WorldRules() {
    }

    /** The rules shipped to the client, in bit order. */
    public static final List<GameRules.Key<GameRules.BooleanValue>> KEYS = List.of(
            ModRules.POWERSTONE_DESTRUCTIVE, ModRules.DESTRUCTIVE_FLIGHT);

    /**
     * Ticks between sweeps for changed rules or flags; 20 ticks is one second.
     */
    private static final int CHECK_EVERY = 20;
    /**
     * Last packed state sent per player, by UUID; cleared on logout and server stop.
     */
    private static final Map<UUID, Integer> SENT = new HashMap<>();

    /** May this player edit the rules here? OPs everywhere; a solo host on
     *  their integrated-server client. */
    public static boolean privileged(ServerPlayer player) {
        // Permission level 2 is the usual operator level for gamerule edits.
        return player.hasPermissions(2) || player.server.isSingleplayerOwner(player.getGameProfile());
    }

    /** Should the rules screen's edit button be live at all? Only for a
     *  privileged player on a server that is not dedicated. */
    public static boolean editable(ServerPlayer player) {
        // A dedicated server never allows editing from the screen, even for operators.
        return !player.server.isDedicatedServer() && privileged(player);
    }

    /** The shipped rules' current values, packed one bit per {@link #KEYS} entry. */
    public static int values(MinecraftServer server) {
        // Bit i is KEYS index i; the order must match the client's reading of the mask.
        GameRules rules = server.getGameRules();
        int bits = 0;
        for (int i = 0; i < KEYS.size(); i++) {
            if (rules.getBoolean(KEYS.get(i))) {
                bits |= (1 << i);
            }
        }
        return bits;
    }

    private static void send(ServerPlayer player, boolean force) {
        int values = values(player.server);
        boolean privileged = privileged(player);
        boolean editable = editable(player);
        // Only send when the rule values or either flag differ from what the
        // client was last sent. The stored bits are remembered so each
        // once-a-second sweep below costs one compare.
        int state = values | (privileged ? 1 << 16 : 0) | (editable ? 1 << 17 : 0);
        // The state is always stored, even when forced, so the sweep sees no change afterwards.
        Integer last = SENT.put(player.getUUID(), state);
        // last is boxed; comparing with the int state unboxes, so equal values compare equal.
        if (force || last == null || last != state) {
            PacketDistributor.sendToPlayer(player, new WorldRulesPayload(values, privileged, editable),
                    new CustomPacketPayload[0]);
        }
    }

    /**
     * A client-submitted set of rule values, from the rules screen's edit
     * button. Only an editable player's request lands; otherwise the fresh
     * state goes back out so a stale screen snaps back to the truth.
     */
    public static void handleSet(ServerPlayer player, int values) {
        MinecraftServer server = player.server;
        // Denied requests still get a forced send, so the client's screen reverts to the server's
        // values.
        if (!editable(player)) {
            send(player, true);
            return;
        }
        GameRules rules = server.getGameRules();
        for (int i = 0; i < KEYS.size(); i++) {
            GameRules.Key<GameRules.BooleanValue> key = KEYS.get(i);
            // Bits beyond KEYS.size() in the request are ignored.
            boolean want = (values & (1 << i)) != 0;
            GameRules.BooleanValue rule = rules.getRule(key);
            if (rule.get() != want) {
                // Same setter and message the gamerule command uses.
                rule.set(want, server);
                player.sendSystemMessage(Component.translatable("commands.gamerule.set", key.getId(), String.valueOf(want)));
            }
        }
        // Echo authoritative state to everyone so every open screen (including
        // the requester's) matches what the server accepted.
        send(player, true);
        // Others get an unforced send: only those whose stored state differs receive a packet.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p != player) {
                send(p, false);
            }
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player, true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the entry means the next login's forced send stores a fresh state.
        SENT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // The remainder 7 offsets the sweep inside each second; any fixed remainder under
        // CHECK_EVERY works.
        if (server.getTickCount() % CHECK_EVERY != 7) {
            return;
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            send(p, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Forget what was sent so a later session in the same process starts
        // fresh.
        SENT.clear();
    }
}
