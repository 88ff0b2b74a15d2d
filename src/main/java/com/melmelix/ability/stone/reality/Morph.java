package com.melmelix.ability.stone.reality;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Transmute — a target is disguised as a random mob from the pool for a while. The state lives here on
 * the server and is mirrored to the target and every player tracking it; death, logout, respawn,
 * dimension change and start of tracking keep the clients in sync.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Morph {
    /**
     * Default disguise length: 20 ticks per second × 30 = 600 ticks.
     */
    public static final int TICKS = 20 * 30;

    /** The disguises a target can be given. */
    private static final List<EntityType<?>> POOL = List.of(
            EntityType.PIG, EntityType.COW, EntityType.SHEEP, EntityType.CHICKEN, EntityType.RABBIT,
            EntityType.FOX, EntityType.CAT, EntityType.GOAT, EntityType.FROG, EntityType.PANDA,
            EntityType.LLAMA, EntityType.MOOSHROOM, EntityType.TURTLE, EntityType.ARMADILLO,
            EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER, EntityType.SPIDER,
            EntityType.VILLAGER, EntityType.WITCH);

    private record Disguise(String type, long until) {}

    /**
     * Keyed by UUID rather than entity id, so an entry outlives respawn or dimension change, which
     * hand the player a new entity. Plain HashMap: only touched from server-thread events.
     */
    private static final Map<UUID, Disguise> MORPHED = new HashMap<>();

    private Morph() {}

    /** Morph {@code target} into a random mob from the pool (never the one they just were). Returns the
     *  chosen disguise; sends the swap to every viewer. */
    public static EntityType<?> start(ServerPlayer target, int ticks) {
        Disguise old = MORPHED.get(target.getUUID());
        EntityType<?> type;
        // Rerolls while the pick equals the previous disguise. The size > 1 guard keeps a
        // one-entry pool from looping forever.
        do {
            type = POOL.get(target.getRandom().nextInt(POOL.size()));
        } while (old != null && POOL.size() > 1
                && BuiltInRegistries.ENTITY_TYPE.getKey(type).toString().equals(old.type()));

        String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
        // The deadline is absolute game time of the target's current level. The tick check below
        // compares against whichever level the player is in later.
        MORPHED.put(target.getUUID(), new Disguise(id, target.serverLevel().getGameTime() + ticks));
        send(target, id);
        target.displayClientMessage(Component.translatable("message.melmelix.transmute.morphed",
                type.getDescription()), true);
        return type;
    }

    /** Lift the disguise now (expiry / death). */
    public static void end(ServerPlayer player) {
        // Only acts if a disguise was recorded, so repeated calls (death followed by expiry) send
        // no packet and play no effect twice.
        if (MORPHED.remove(player.getUUID()) == null) return;
        // An empty mob id is the "drop the disguise" signal the client reads from MorphPayload.
        send(player, "");
        ServerLevel level = player.serverLevel();
        RealityFx.puff(level, RealityFx.middle(player), 14, 0.5);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    private static void send(ServerPlayer player, String type) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new MorphPayload(player.getId(), type));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Checks every 10 ticks, so a disguise can outlast its deadline by up to 9 ticks.
        if (MORPHED.isEmpty() || event.getServer().getTickCount() % 10 != 0) return;
        // Iterates a copy because end() and the remove() below both modify MORPHED during the
        // loop.
        for (var e : List.copyOf(MORPHED.entrySet())) {
            ServerPlayer p = event.getServer().getPlayerList().getPlayer(e.getKey());
            if (p == null) { MORPHED.remove(e.getKey()); continue; }
            // expired, or the level's game time is far behind the recorded end
            if (p.serverLevel().getGameTime() >= e.getValue().until()
                    || p.serverLevel().getGameTime() < e.getValue().until() - 2400L) end(p);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) end(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears silently: no particles or sound for a player who is leaving.
        if (event.getEntity() instanceof ServerPlayer p && MORPHED.remove(p.getUUID()) != null) send(p, "");
    }

    /** A respawned player comes back undisguised. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && MORPHED.remove(p.getUUID()) != null) send(p, "");
    }

    /** A fresh client-side entity appears in the new dimension — re-push the disguise to it. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            Disguise d = MORPHED.get(p.getUUID());
            // Sent to the player and current trackers; viewers who begin tracking later are
            // covered by onStartTracking.
            if (d != null) send(p, d.type());
        }
    }

    /** Players joining view range get the disguise for already-morphed targets. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer viewer) {
            Disguise d = MORPHED.get(target.getUUID());
            // Only the new viewer needs the packet; everyone else already has the disguise.
            if (d != null) PacketDistributor.sendToPlayer(viewer, new MorphPayload(target.getId(), d.type()));
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Static state survives into the next integrated-server session otherwise.
        MORPHED.clear();
    }
}
