package com.melmelix.ability.stone.soul;

import com.melmelix.magic.MagicFreeze;
import com.melmelix.network.SnarePayload;
import com.melmelix.time.TimeSnare;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Holds a stunned entity for a number of ticks. A held mob has its own tick cancelled on the server and is
 * told to its trackers as snared; a held player is pinned to the spot where the stun began and slowed and
 * weakened. A new stun only ever EXTENDS the held window, never shortens it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SoulStun {
    private SoulStun() {}

    /**
     * anchor is where the stun began and is used only for pinning players; until is an absolute
     * game time in the stored level.
     */
    private record Held(ServerLevel level, Vec3 anchor, long until) {}
    private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();

    /** Holds a target for {@code ticks} (extends any active stun, never shortens it). */
    static void stun(LivingEntity target, int ticks) {
        // Calls from the client side, and stuns of zero or fewer ticks, do nothing.
        if (!(target.level() instanceof ServerLevel lvl) || ticks <= 0) return;
        long until = lvl.getGameTime() + ticks;
        Held h = HELD.get(target.getUUID());
        // An existing stun that ends at the same time or later is kept, so a shorter stun never
        // cuts it short.
        if (h != null && h.until() >= until) return;
        // A longer stun replaces the entry and also moves a player's anchor to where they stand
        // now.
        HELD.put(target.getUUID(), new Held(lvl, target.position(), until));
        // Non-players are also held client-side by their trackers; players are only pinned server-side.
        if (!(target instanceof ServerPlayer)) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(target,
                    new SnarePayload(target.getId(), true));
        }
    }

    /** Releases a held entity. A time snare or magic freeze on it keeps it snared for its trackers. */
    private static void free(Entity e) {
        // remove runs first so the entry always goes; players were never sent a snare, and another
        // snare or freeze still holds the mob on clients.
        if (HELD.remove(e.getUUID()) == null || e instanceof ServerPlayer
                || TimeSnare.isSnared(e) || MagicFreeze.isFrozen(e)) return;
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e,
                new SnarePayload(e.getId(), false));
    }

    /** Cancel a held mob's own tick so it neither moves nor acts. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        // Players are skipped because cancelling their tick would not hold them; they are pinned
        // in the server tick instead.
        if (HELD.isEmpty() || e.level().isClientSide || e instanceof ServerPlayer) return;
        if (HELD.containsKey(e.getUUID())) event.setCanceled(true);
    }

    /** Counts down held mobs' hurt cooldown, pins held players, and releases on expiry or death. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (HELD.isEmpty()) return;
        // This works on a copy because free and remove change the map while it is being walked.
        for (var en : new ArrayList<>(HELD.entrySet())) {
            Held h = en.getValue();
            Entity e = h.level().getEntity(en.getKey());
            // An entity that can no longer be found in its level is dropped without a packet,
            // since there is nothing to address it to.
            if (e == null || !e.isAlive() || h.level().getGameTime() >= h.until()) {
                if (e != null) free(e); else HELD.remove(en.getKey());
                continue;
            }
            if (!(e instanceof ServerPlayer) && e instanceof LivingEntity le && le.invulnerableTime > 0) {
                le.invulnerableTime--; // the cancelled tick no longer counts it down
            }
            if (e instanceof ServerPlayer p) {
                // Players are pinned to the anchor and slowed and weakened for the span.
                if (p.position().distanceToSqr(h.anchor()) > 1.0E-2) {
                    p.teleportTo(h.anchor().x, h.anchor().y, h.anchor().z);
                }
                p.setDeltaMovement(Vec3.ZERO);
                // Ten-tick effects are renewed every tick, so they fade within half a second of
                // release.
                p.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, true));
                p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 2, false, false, true));
            }
        }
    }

    /** Drop all stun state when the server stops; the map is static and outlives it. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Stored levels would otherwise outlive the server they belong to.
        HELD.clear();
    }

}
