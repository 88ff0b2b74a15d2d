/*
 * Keeps stun timers in HELD, keyed by entity UUID and holding the level and the game time the stun
 * ends. stun adds or lengthens an entry and sends the effect payload to the entity and those
 * tracking it. onEntityTick cancels the whole tick of held non-boss mobs on the ground or in
 * water. onServerTick drops expired or missing entries, slows and weakens held players and bosses,
 * and stops players' horizontal motion. An entry can outlive its end time until the next server
 * tick removes it.
 */
package com.melmelix.storm.godmode;

import com.melmelix.storm.StormArts;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Thunder stuns.
 *
 * A stunned mob is frozen in place while on the ground or in water; players and bosses are slowed and weakened instead.
 */
@EventBusSubscriber(modid = "melmelix")
public final class ThunderStun {
    private ThunderStun() {}

    /**
     * One stun: the level to look the entity up in and the game time at which the stun ends.
     */
    private record Held(ServerLevel level, long until) {}

    private static final Map<UUID, Held> HELD = new ConcurrentHashMap<>();

    /** Stun an entity. Keeps the longer of the two if re-stunned. Bosses get half the time. */
    public static void stun(LivingEntity e, int ticks) {
        // Client-side entities, non-positive durations and dead entities are ignored.
        if (!(e.level() instanceof ServerLevel level) || ticks <= 0 || !e.isAlive()) return;
        // Bosses get half the time, never below 1: 20 becomes 10, and 1 stays 1.
        if (StormArts.boss(e)) ticks = Math.max(1, ticks / 2);
        long until = level.getGameTime() + ticks;
        Held before = HELD.get(e.getUUID());
        // A new stun that does not end later leaves the old one in place and sends nothing.
        if (before != null && before.until() >= until) return;
        HELD.put(e.getUUID(), new Held(level, until));
        // Navigation is stopped here, since a frozen mob's own tick is cancelled afterwards.
        if (e instanceof Mob mob) mob.getNavigation().stop();
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(e,
            new GodFxPayload(10, e.getId(), 0, 0, 0, 0, 0, ticks));
    }

    /**
     * Stays true from stun until onServerTick removes the entry, which can be a tick after the end
     * time.
     */
    public static boolean stunned(Entity e) { return !HELD.isEmpty() && HELD.containsKey(e.getUUID()); }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre tick) {
        Entity e = tick.getEntity();
        if (HELD.isEmpty() || e.level().isClientSide) return;
        if (e instanceof ServerPlayer) return;   // players are held in onServerTick instead
        if (!HELD.containsKey(e.getUUID())) return;
        if (StormArts.boss(e)) return;           // bosses are only slowed, never frozen
        if (e.onGround() || e.isInWater()) tick.setCanceled(true);   // skip the tick to hold it in place
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (HELD.isEmpty()) return;
        // Iterates a snapshot so entries can be removed during the loop.
        for (Map.Entry<UUID, Held> en : new ArrayList<>(HELD.entrySet())) {
            Held h = en.getValue();
            Entity e = h.level().getEntity(en.getKey());
            // An entry is dropped when the entity is missing from its level, not living, dead or
            // past its end time.
            if (!(e instanceof LivingEntity l) || !e.isAlive() || h.level().getGameTime() >= h.until()) {
                HELD.remove(en.getKey());
                continue;
            }
            // frozen mobs skip their own tick, so count down their hurt cooldown here
            if (!(e instanceof ServerPlayer) && !StormArts.boss(e) && (e.onGround() || e.isInWater()) && l.invulnerableTime > 0) l.invulnerableTime -= 1;
            if (e instanceof ServerPlayer || StormArts.boss(e)) {
                // Re-applied every tick for 10 ticks, so slowness (amplifier 6) and weakness
                // (amplifier 2) run on for about 10 ticks after the stun ends.
                l.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, true));
                l.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 2, false, false, true));
            }
            if (e instanceof ServerPlayer p) {
                Vec3 v = p.getDeltaMovement();
                // Players keep falling but lose horizontal and upward motion; hurtMarked makes the
                // server send the new velocity to the client.
                p.setDeltaMovement(0, Math.min(0, v.y), 0);
                p.hurtMarked = true;
            }
            // Sparks every 6 ticks, staggered by entity id so held entities do not all spark on
            // the same tick.
            if ((h.level().getGameTime() + e.getId()) % 6 == 0) {
                Vec3 c = StormArts.centre(e);
                h.level().sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 3,
                    e.getBbWidth() * 0.4, e.getBbHeight() * 0.35, e.getBbWidth() * 0.4, 0.05);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { HELD.clear(); }
}
