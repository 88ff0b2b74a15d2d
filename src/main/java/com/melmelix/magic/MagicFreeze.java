/*
 * Freezes entities in place for a number of game ticks, using one shared map from entity UUID to
 * the level, the position at freeze time and the game time when the freeze ends. freeze and
 * freezeProjectile add entries. Living targets also send a snare packet to the clients tracking
 * them and to themselves. onEntityTick cancels the whole server tick of every frozen non-player.
 * onServerTick does the per-tick work: it expires entries, lets crowd-control strain break
 * non-projectiles free, pins frozen players to their anchor and emits green dust. Removing a
 * non-projectile sends a snare-off packet, and an expiring projectile gets gravity back.
 */
package com.melmelix.magic;

import com.melmelix.bossfight.CrowdControl;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.network.SnarePayload;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

@EventBusSubscriber(modid = "melmelix")
public final class MagicFreeze {

    /**
     * The level is kept so onServerTick can look the entity up by UUID and read the clock. The
     * anchor is only used to pin players, and until is an absolute game time.
     */
    private record Frozen(ServerLevel level, Vec3 anchor, long until) {}

    /**
     * One entry per UUID, so a second freeze replaces the first rather than extending it. Frozen
     * at 1000 for 60 gives until 1060; freezing again at 1030 for 20 gives 1050.
     */
    private static final Map<UUID, Frozen> FROZEN = new ConcurrentHashMap<>();
    private static final Vector3f GREEN = new Vector3f(0.2f, 0.95f, 0.4f);

    private MagicFreeze() {
    }

    /** Freezes a living entity in place for `ticks` and tells tracking clients it is snared. */
    public static void freeze(LivingEntity target, int ticks) {
        if (!(target.level() instanceof ServerLevel level)) return;
        // When DoomEntity.keepsTime returns true, the entity is neither recorded nor snared.
        if (DoomEntity.keepsTime(target, true)) return;
        FROZEN.put(target.getUUID(), new Frozen(level, target.position(), level.getGameTime() + ticks));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new SnarePayload(target.getId(), true),
                new CustomPacketPayload[0]);
    }

    /** Freezes a projectile in place for `ticks` (Halt). */
    public static void freezeProjectile(Entity projectile, int ticks) {
        if (!(projectile.level() instanceof ServerLevel level)) return;
        if (DoomEntity.keepsTime(projectile, true)) return;
        FROZEN.put(projectile.getUUID(), new Frozen(level, projectile.position(), level.getGameTime() + ticks));
    }

    /** Thaws an entity early. */
    public static void unfreeze(Entity entity) {
        // The snare-off packet goes out only when an entry was actually removed. Projectiles never
        // received snare-on, so they get no off packet.
        Frozen removed = FROZEN.remove(entity.getUUID());
        if (removed != null && !(entity instanceof Projectile)) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity, new SnarePayload(entity.getId(), false),
                    new CustomPacketPayload[0]);
        }
    }

    public static boolean isFrozen(Entity entity) {
        // The isEmpty check skips the hash lookup on every entity tick while nothing is frozen.
        return !FROZEN.isEmpty() && FROZEN.containsKey(entity.getUUID());
    }

    /** Transfix: cancel the whole tick of frozen non-player entities (incl. AI / projectile physics). */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        if (entity.level().isClientSide) return;
        if (entity instanceof ServerPlayer) return; // players are pinned in onServerTick instead
        // Cancelling the Pre event skips AI, movement and projectile physics, so the entity stays
        // where it is.
        if (isFrozen(entity)) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (FROZEN.isEmpty()) return;
        // The loop walks a copy of the entries, so removing from FROZEN here or inside unfreeze
        // cannot disturb the iteration.
        for (var it = new ArrayList<>(FROZEN.entrySet()).iterator(); it.hasNext();) {
            Map.Entry<UUID, Frozen> en = it.next();
            Frozen f = en.getValue();
            // The lookup uses the level stored at freeze time, so an entity that has left that
            // level comes back null and its entry is dropped.
            Entity e = f.level().getEntity(en.getKey());
            // For a freeze at 1000 lasting 60, the entity stays frozen through 1059 and is removed
            // on the first tick at or after 1060.
            if (e == null || !e.isAlive() || f.level().getGameTime() >= f.until()) {
                FROZEN.remove(en.getKey());
                if (e instanceof Projectile proj) {
                    proj.setNoGravity(false);
                } else if (e != null) {
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new SnarePayload(e.getId(), false),
                            new CustomPacketPayload[0]);
                }
                continue;
            }
            // Strained: the binding tears up, the time flows again.
            if (!(e instanceof Projectile)
                    && CrowdControl.strain(e, "magic_freeze", CrowdControl.resist(e) / 2)) {
                unfreeze(e);
                continue;
            }
            if (e instanceof ServerPlayer p) {
                // Players: pin them to the anchor and stop their movement.
                if (p.position().distanceToSqr(f.anchor()) > 0.01) {
                    // Squared distance 0.01 means more than 0.1 blocks of drift triggers a
                    // teleport back.
                    p.teleportTo(f.anchor().x, f.anchor().y, f.anchor().z);
                }
                p.setDeltaMovement(Vec3.ZERO);
                // Slowness amplifier 6 for 10 ticks is reapplied every tick, so it never lapses
                // while the player is frozen. It shows no particles but does show its icon.
                p.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, true));
            }
            // Every fifth game tick, 4 dust particles spread over the bounding box plus a 0.25
            // margin.
            if (f.level().getGameTime() % 5L == 0) {
                f.level().sendParticles(new DustParticleOptions(GREEN, 0.9f),
                        e.getX(), e.getY() + e.getBbHeight() / 2, e.getZ(), 4,
                        e.getBbWidth() / 2 + 0.25, e.getBbHeight() / 2 + 0.25, e.getBbWidth() / 2 + 0.25, 0);
            }
        }
    }
}
