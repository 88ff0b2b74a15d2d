package com.melmelix.panther;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The panther's hunting lock — server side.
 *
 * <p>Remembers which entity each player has locked onto. A lock is honoured
 * only while the suit is worn and the senses are on.
 */
@EventBusSubscriber(modid = "melmelix")
public final class PantherLock {

    /** Lock range. */
    public static final double RANGE = 48.0;

    private static final Map<UUID, Integer> LOCK = new ConcurrentHashMap<>();

    private PantherLock() {}

    /** The client's request — lock to this entity, or a negative id to let go. */
    static void set(ServerPlayer p, int id) {
        // Any negative id clears the lock, so the client can release without naming an entity.
        if (id < 0) { LOCK.remove(p.getUUID()); return; }
        Entity e = p.serverLevel().getEntity(id);
        // A request that fails the checks also drops any older lock instead of keeping it.
        if (e instanceof LivingEntity le && good(p, le)) LOCK.put(p.getUUID(), id);
        else LOCK.remove(p.getUUID());
    }

    /** A lock is honourable while the target is real, near, and the suit and senses are on. */
    private static boolean good(ServerPlayer p, LivingEntity e) {
        // Worn and senses are rechecked each time, so taking the suit off or turning the senses
        // off voids the lock on the next read.
        return e != p && e.isAlive() && !e.isRemoved() && e.level() == p.level()
                && e.distanceToSqr(p) <= RANGE * RANGE
                && Panther.worn(p) && PantherSenses.on(p) && !e.isSpectator();
    }

    /** The locked target within {@link #RANGE}, or {@code null}. Cleans the lock on fail. */
    public static LivingEntity target(ServerPlayer p) {
        if (p == null) return null;
        Integer id = LOCK.get(p.getUUID());
        if (id == null) return null;
        Entity e = p.serverLevel().getEntity(id);
        if (e instanceof LivingEntity le && good(p, le)) return le;
        // A lock that fails a read is removed, so later reads end at the map lookup.
        LOCK.remove(p.getUUID());
        return null;
    }

    /** Like {@link #target(ServerPlayer)} but within {@code within} blocks and line of sight. */
    public static LivingEntity target(ServerPlayer p, double within) {
        LivingEntity t = target(p);
        // The range is compared squared, so within 3.3 means a squared distance of 10.89 or less.
        return t != null && t.distanceToSqr(p) <= within * within && p.hasLineOfSight(t) ? t : null;
    }

    /** Unit vector from the player's eye toward the target's centre. */
    public static Vec3 aim(ServerPlayer p, LivingEntity t) {
        Vec3 d = t.getBoundingBox().getCenter().subtract(p.getEyePosition());
        // When the eye sits at the target's centre the vector cannot be normalized, so the look
        // angle is used.
        return d.lengthSqr() < 1.0e-6 ? p.getLookAngle() : d.normalize();
    }

    /** Horizontal direction to face for a lunge: the lock if in reach, else the look-vector flattened. */
    public static Vec3 facing(ServerPlayer p, double within) {
        LivingEntity t = target(p, within);
        Vec3 d = t != null ? t.position().subtract(p.position()) : p.getLookAngle();
        // Dropping y keeps the lunge horizontal; when looking straight up or down the flattened
        // look vector is near zero, so the yaw direction is used.
        d = d.multiply(1.0, 0.0, 1.0);
        return d.lengthSqr() < 1.0e-6 ? Vec3.directionFromRotation(0, p.getYRot()) : d.normalize();
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only a dying player loses its own lock; a dying target is let go on the next read by
        // good().
        if (event.getEntity() instanceof ServerPlayer p) LOCK.remove(p.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LOCK.remove(event.getEntity().getUUID());
    }
}
