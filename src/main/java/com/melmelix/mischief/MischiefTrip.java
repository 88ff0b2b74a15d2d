package com.melmelix.mischief;

import com.melmelix.cinema.Fade;
import com.melmelix.cinema.TitleCard;
import com.melmelix.helicarrier.Helicarrier;
import com.melmelix.helicarrier.HubArrival;
import com.melmelix.kolkata.Kolkata;
import com.melmelix.mischief.nyc.NycCity;
import com.melmelix.world.RealmGuard;
import com.melmelix.world.TeleportLock;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The trip to New York - a visit, not a home.
 *
 * <p>Entering, visiting and leaving the city, the cordon around its set,
 * and respawning inside it. Ops in creative and spectators may stay; anyone
 * else stays while the story allows it or while visiting. Walking past the
 * cordon sends a player back to the last spot they stood on inside it.
 * Leaving returns a visitor to where they came from, otherwise to the
 * helicarrier or their home spot. A death inside the city is cancelled and
 * the player respawns at the city's spawn point.
 */
@EventBusSubscriber(modid = "melmelix")
public final class MischiefTrip {

    /** Prefix of this package's message keys. */
    static final String M = "message.melmelix.mischief.";

    private MischiefTrip() {}

    /**
     * NBT container ServerPlayer persists to disk across logins. We save the
     * visitor's return point here so an interrupted trip - a disconnect, a
     * crash, anything - still comes home where the player left from.
     */
    private static final String PERSISTED = "PlayerPersisted";

    /** Return point for a player who came to visit the city ({@link #visit}). */
    private static final String RETURN = "melmelix_nyc_return";

    /** Players being moved by us right now; the teleport lock and the cordon leave them alone. */
    private static final Set<UUID> MOVING = ConcurrentHashMap.newKeySet();

    /** Last spot inside the set for each player, to send them back to. */
    private static final Map<UUID, Vec3> INSIDE = new ConcurrentHashMap<>();

    /** Anti-spam: server tick at which each player was last shown the cordon notice. */
    private static final Map<UUID, Integer> TOLD = new ConcurrentHashMap<>();

    /** Are we inside the city region? */
    public static boolean here(Entity e) {
        return NycCity.here(e);
    }

    /** Is the entity inside the city's set? */
    public static boolean inSet(Entity e) {
        return here(e) && NycCity.inSet(e.getX(), e.getZ());
    }

    /** Mid teleport? Portals and the boundary both leave these players alone. */
    public static boolean moving(Entity e) {
        // Null-tolerant so callers such as the teleport lock can ask about any entity without
        // checking first.
        return e != null && MOVING.contains(e.getUUID());
    }

    /**
     * May this player stay in the city: an op in creative, a spectator, a
     * player whose story has the city open, or a visitor with a return point.
     */
    public static boolean allowed(ServerPlayer p) {
        // Permission level 2 is the usual op command level; an op in survival is not let through
        // by the first clause.
        return (p.isCreative() && p.hasPermissions(2))
                || p.isSpectator()
                || MischiefStory.open(p)
                || visiting(p);
    }

    /**
     * Send {@code p} to the city behind a fade. With {@code story} the arrival
     * is greeted with the city's title card.
     *
     * @return false if the city's level isn't on this server; nothing happens then.
     */
    public static boolean enter(ServerPlayer p, boolean story) {
        ServerLevel level = p.server.getLevel(Kolkata.KEY);
        if (level == null) return false;
        Vec3 at = NycCity.spawnPoint();
        Fade.black(List.of(p), () -> {
            // The fade runs later, so the player may have left the server by then.
            if (p.hasDisconnected()) return;
            // Chunks are loaded to FULL before the teleport so the player does not land in
            // ungenerated terrain; radius 2 loads a 5x5 block of chunks.
            ensure(level, at, 2);
            put(p, level, at, NycCity.spawnYaw());
            // Seeds the cordon's return spot so an immediate step past the cordon has somewhere
            // inside to go back to.
            INSIDE.put(p.getUUID(), at);
            level.playSound(null, at.x, at.y, at.z,
                    SoundEvents.PHANTOM_FLAP, SoundSource.NEUTRAL, 1.0F, 0.6F);
            if (story) {
                TitleCard.show(p,
                        Component.translatable("title.melmelix.mischief.city"),
                        Component.translatable("title.melmelix.mischief.city.sub"),
                        140);
            }
        });
        return true;
    }

    /**
     * Visit the city, remembering where the player stood so that leaving
     * brings them back there.
     */
    public static boolean visit(ServerPlayer p) {
        // A player already in the city keeps their earlier return point; otherwise a visit from
        // inside would make leaving return them into the city.
        if (!here(p)) {
            CompoundTag back = new CompoundTag();
            back.putString("dim", p.level().dimension().location().toString());
            back.putDouble("x", p.getX());
            back.putDouble("y", p.getY());
            back.putDouble("z", p.getZ());
            back.putFloat("yaw", p.getYRot());
            // getCompound gives an empty tag when the key is absent, so the result is put back to
            // make sure the container is stored.
            CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
            persisted.put(RETURN, back);
            p.getPersistentData().put(PERSISTED, persisted);
        }
        return enter(p, false);
    }

    /** Is this player merely visiting (so that leaving should send them back)? */
    public static boolean visiting(ServerPlayer p) {
        return p.getPersistentData().getCompound(PERSISTED).contains(RETURN);
    }

    /** Leave the city behind a fade. */
    public static void leave(ServerPlayer p) {
        Fade.black(List.of(p), () -> {
            if (p.hasDisconnected()) return;
            if (!here(p)) return; // already out on their own
            leaveNow(p);
        });
    }

    /** The return itself, instantaneous, without a fade. */
    static void leaveNow(ServerPlayer p) {
        INSIDE.remove(p.getUUID());

        // A visit brings you back to exactly where you were
        CompoundTag persisted = p.getPersistentData().getCompound(PERSISTED);
        // The return point is removed before it is used, so a failed or refused return never
        // leaves the player still marked as visiting.
        CompoundTag back = persisted.getCompound(RETURN);
        persisted.remove(RETURN);
        p.getPersistentData().put(PERSISTED, persisted);
        if (!back.isEmpty()) {
            ResourceLocation id = ResourceLocation.tryParse(back.getString("dim"));
            ServerLevel to = id == null ? null
                    : p.server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
            // A saved spot inside the city region is refused, which would only put the player
            // straight back in; it falls through to the deck or home instead.
            if (to != null && !(Kolkata.isLevel(to)
                    && NycCity.region(back.getDouble("x"), back.getDouble("z")))) {
                put(p, to, new Vec3(back.getDouble("x"), back.getDouble("y"),
                        back.getDouble("z")), back.getFloat("yaw"));
                return;
            }
        }

        // Players known to the hub go back to the helicarrier deck
        if (HubArrival.known(p) && p.server.getLevel(Helicarrier.KEY) != null) {
            // Marked as moving so the teleport lock and cordon let the deck placement through.
            MOVING.add(p.getUUID());
            try {
                HubArrival.placeOnDeck(p, 0);
            } finally {
                MOVING.remove(p.getUUID());
            }
            // Placement may fail to move them; then they fall through to the overworld home spot.
            if (!Kolkata.isLevel(p.level())) return; // the deck took them
        }

        ServerLevel home = p.server.overworld();
        put(p, home, HubArrival.homeSpot(p), p.getYRot());
    }

    /** Ride home: notify, chime, and leave the city. */
    public static boolean remote(ServerPlayer p) {
        if (!here(p)) return false;
        p.displayClientMessage(
                Component.translatable("message.melmelix.mischief.ride_home")
                        .withStyle(ChatFormatting.AQUA), true);
        p.serverLevel().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 0.7F, 1.8F);
        leave(p);
        return true;
    }

    /** Move a player under {@link RealmGuard} cover, to a given spot. */
    static void put(ServerPlayer p, ServerLevel level, Vec3 at, float yaw) {
        // MOVING is always cleared in finally, so an exception in the teleport cannot leave a
        // player permanently exempt from the cordon.
        MOVING.add(p.getUUID());
        try {
            RealmGuard.authorized(() -> p.teleportTo(
                    level, at.x, at.y, at.z, yaw, 0.0F));
        } finally {
            MOVING.remove(p.getUUID());
        }
        // Velocity and fall distance are cleared so the player neither takes fall damage nor keeps
        // drifting after arrival; hurtMarked pushes the new motion to the client.
        p.resetFallDistance();
        p.setDeltaMovement(Vec3.ZERO);
        p.hurtMarked = true;
    }

    /** Load the chunks within {@code radius} of the landing spot up to FULL. */
    static void ensure(ServerLevel level, Vec3 at, int radius) {
        // Block coordinate to chunk coordinate: floor first so negatives round down, e.g. x = -0.5
        // gives -1 >> 4 = chunk -1.
        int cx = (int) Math.floor(at.x) >> 4;
        int cz = (int) Math.floor(at.z) >> 4;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                level.getChunk(cx + dx, cz + dz, ChunkStatus.FULL, true);
            }
        }
    }

    // events

    @SubscribeEvent
    public static void onAboutToStart(ServerAboutToStartEvent event) {
        // Teleport control over the realm, except our own doings.
        TeleportLock.add(p -> here(p) && !moving(p));
        // the blocks around the city come from the ring
        NycCity.setSurroundings(Surroundings.INSTANCE);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // These maps are static and outlive a single server; clearing them keeps state from one
        // world out of the next in the same process.
        MOVING.clear();
        INSIDE.clear();
        TOLD.clear();
    }

    /**
     * A death inside the city is cancelled: heal, and respawn at the city's spawn point.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!here(p)) return;
        // HIGHEST priority so the cancellation happens before other handlers react to the death.
        event.setCanceled(true);
        p.setHealth(p.getMaxHealth());
        p.removeAllEffects();
        p.clearFire();
        p.setAirSupply(p.getMaxAirSupply());
        p.getFoodData().setFoodLevel(20);
        Fade.fade(List.of(p), 0, 10, 20, 0, null);
        put(p, p.serverLevel(), NycCity.spawnPoint(), NycCity.spawnYaw());
        INSIDE.put(p.getUUID(), NycCity.spawnPoint());
    }

    /** The boundary: inside is free, crossing the cordon sends you back. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!here(p) || moving(p)) return;

        // Every two seconds, send home anyone no longer allowed here
        if (p.tickCount % 40 == 0 && !allowed(p)) {
            leaveNow(p);
            return;
        }

        // Creative and spectators walk freely.
        if (p.isCreative() || p.isSpectator()) return;
        AABB b = NycCity.bounds();
        // A half-block margin inside the bounds counts as out, so players are caught just before
        // the true edge.
        double m = 0.5;
        boolean in = p.getX() >= b.minX + m && p.getX() <= b.maxX - m
                && p.getZ() >= b.minZ + m && p.getZ() <= b.maxZ - m;
        if (in) {
            // Ground positions are preferred; while airborne the spot is still refreshed every 10
            // ticks so a long jump does not leave it stale.
            if (p.onGround() || p.tickCount % 10 == 0) {
                INSIDE.put(p.getUUID(), p.position());
            }
            return;
        }

        // The cordon has been crossed: back to the last spot inside, else clamp
        // to the edge when close to it, else the spawn point.
        Vec3 back = INSIDE.get(p.getUUID());
        // A stored spot outside the set is discarded: the clamp is 1.5 blocks in from each edge
        // and is used only when it moves the player under 6 blocks (Manhattan distance); farther
        // off they go to spawn.
        if (back == null || !NycCity.inSet(back.x, back.z)) {
            double x = Math.max(b.minX + 1.5, Math.min(b.maxX - 1.5, p.getX()));
            double z = Math.max(b.minZ + 1.5, Math.min(b.maxZ - 1.5, p.getZ()));
            back = Math.abs(x - p.getX()) + Math.abs(z - p.getZ()) < 6.0
                    ? new Vec3(x, p.getY(), z) : NycCity.spawnPoint();
        }
        put(p, p.serverLevel(), back, p.getYRot());

        int now = p.server.getTickCount();
        Integer last = TOLD.get(p.getUUID());
        // The cordon notice is shown at most once per 60 server ticks, though the push back
        // happens every tick.
        if (last == null || now - last > 60) {
            TOLD.put(p.getUUID(), now);
            p.displayClientMessage(
                    Component.translatable("message.melmelix.mischief.cordon")
                            .withStyle(ChatFormatting.YELLOW), true);
        }
    }
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Catches players who logged out inside and lost their permission in the meantime.
        if (!here(p) || allowed(p)) return;
        leaveNow(p);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the in-memory maps are cleared; the persisted return point outlives the logout on
        // purpose.
        INSIDE.remove(event.getEntity().getUUID());
        TOLD.remove(event.getEntity().getUUID());
    }

    /** Convenience for tools: is this level the city? */
    static boolean cityLevel(Level level) {
        return Kolkata.isLevel(level);
    }
}
