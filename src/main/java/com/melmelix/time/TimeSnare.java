package com.melmelix.time;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.network.SnarePayload;
import com.melmelix.power.Aim;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Time Snare: the Time gem catches the aimed creature in a pocket of stopped
 * time. A snared mob's own tick is cancelled and its trackers are told it is
 * snared; a snared player is pinned where they were caught and their powers
 * stop ({@link TimeScale}). Bosses strain free. The ability's state is how
 * many creatures the player holds snared.
 */
@EventBusSubscriber(modid = "melmelix")
public final class TimeSnare {

    private TimeSnare() {}

    /** Reach of the snare. */
    private static final double RANGE = 32.0;
    /** Ticks a snare holds. */
    private static final int TICKS = 160;
    private static final Vector3f GOLD = new Vector3f(0.95f, 0.85f, 0.3f);

    /** Who snared it, where, and the game time it lets go. */
    private record Snared(UUID by, ServerLevel level, Vec3 anchor, long until) {}

    private static final Map<UUID, Snared> SNARED = new ConcurrentHashMap<>();

    public static void register() {
        ServerAbilities.register(GemAbility.TIME_SNARE, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return snare(player);
            }

            @Override
            public int state(ServerPlayer player) {
                int n = 0;
                for (Snared s : SNARED.values()) if (s.by().equals(player.getUUID())) n++;
                return n;
            }
        });
    }

    /** Whether the entity is held in a time snare. */
    public static boolean isSnared(Entity e) {
        return !SNARED.isEmpty() && SNARED.containsKey(e.getUUID());
    }

    private static boolean snare(ServerPlayer player) {
        EntityHitResult hit = Aim.entity(player, RANGE,
                e -> e instanceof LivingEntity && e.isAlive() && !isSnared(CrowdControl.root(e)), 0.3);
        if (hit == null) return false;
        Entity target = CrowdControl.root(hit.getEntity());
        // Entities that keep their own time cannot be snared.
        if (!(target instanceof LivingEntity) || DoomEntity.keepsTime(target, true)) return false;
        ServerLevel level = player.serverLevel();
        SNARED.put(target.getUUID(), new Snared(player.getUUID(), level, target.position(),
                level.getGameTime() + TICKS));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(target, new SnarePayload(target.getId(), true));
        level.playSound(null, target.getX(), target.getY(), target.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1f, 0.7f);
        return true;
    }

    private static void release(Entity e) {
        CrowdControl.reset(e, "time_snare");
        if (SNARED.remove(e.getUUID()) != null) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(e, new SnarePayload(e.getId(), false));
        }
    }

    /** A snared mob does not tick at all; players are pinned in the server tick instead. */
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        Entity e = event.getEntity();
        if (SNARED.isEmpty() || e.level().isClientSide || e instanceof ServerPlayer) return;
        if (SNARED.containsKey(e.getUUID())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (SNARED.isEmpty()) return;
        for (var en : new ArrayList<>(SNARED.entrySet())) {
            Snared s = en.getValue();
            Entity e = s.level().getEntity(en.getKey());
            if (e == null) {
                SNARED.remove(en.getKey());
                continue;
            }
            if (!e.isAlive() || s.level().getGameTime() >= s.until()
                    || CrowdControl.strain(e, "time_snare", CrowdControl.resist(e))) {
                release(e);
                continue;
            }
            if (e instanceof ServerPlayer p) {
                if (p.position().distanceToSqr(s.anchor()) > 0.01) {
                    p.teleportTo(s.anchor().x, s.anchor().y, s.anchor().z);
                }
                p.setDeltaMovement(Vec3.ZERO);
                p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, true));
            }
            if (s.level().getGameTime() % 5L == 0) {
                s.level().sendParticles(new DustParticleOptions(GOLD, 0.9f), e.getX(),
                        e.getY() + e.getBbHeight() * 0.5, e.getZ(), 4,
                        e.getBbWidth() * 0.5, e.getBbHeight() * 0.4, e.getBbWidth() * 0.5, 0.0);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        SNARED.clear();
    }
}
