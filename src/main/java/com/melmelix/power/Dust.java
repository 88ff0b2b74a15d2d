package com.melmelix.power;

import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.earth10005.DoomEntity;
import com.melmelix.network.DecayDustPayload;
import com.melmelix.network.DustPayload;
import com.melmelix.quantum.conqueror.ConquerorEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/// DUSTING: reduces an entity to dust. Non-player entities stop ticking and
/// players are held at their spot while the body visibly crumbles from the top
/// down as ash particles. Once done, players are banished to the Soul Realm, a
/// vanilla Ender Dragon dies outright, creatures the Soul Realm keeps are
/// banished there, and anything else is discarded.
///
/// Entities absorbed by a DoomEntity or warded by a ConquerorEntity are never dusted.
@EventBusSubscriber(modid = "melmelix")
public final class Dust {

    /// 2.5s of crumbling.
    public static final int TICKS = 50;

    // Ash palette for a burial, soot and char for a decay.
    private static final Vector3f
            ASH = new Vector3f(0.36f, 0.31f, 0.27f),
            ASH_DARK = new Vector3f(0.20f, 0.17f, 0.15f),
            SOOT = new Vector3f(0.07f, 0.06f, 0.06f),
            CHAR = new Vector3f(0.20f, 0.19f, 0.18f);

    /**
     * The entity reference is kept beside its UUID so a new entity reusing that UUID is not taken
     * for the victim; anchor is the position at start, used only to pin players.
     */
    private record Victim(LivingEntity entity, int start, Vec3 anchor, boolean decay) {}
    /**
     * Keyed by UUID so an entity can be dusted at most once at a time; holds live entity
     * references until the entry is removed or the server stops.
     */
    private static final Map<UUID, Victim> DUSTING = new HashMap<>();

    private Dust() {}

    /// Begin irreversible annihilation of the entity.
    public static void start(LivingEntity entity, int tick) {
        // A second call for an entity already dusting is ignored, so neither the start tick nor
        // the burial/decay kind can be overwritten.
        if (DUSTING.containsKey(entity.getUUID()) || DoomEntity.absorbs(entity)
                || ConquerorEntity.wards(entity)) return;
        DUSTING.put(entity.getUUID(), new Victim(entity, tick, entity.position(), false));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new DustPayload(entity.getId()));
    }

    /// Begin a decay: the entity blackens into soot and smoke and, once done, a
    /// non-player entity is simply removed instead of meeting a fate by kind.
    public static void startDecay(LivingEntity entity, int tick) {
        // Same guards as start: an entity already crumbling keeps its first kind and start tick.
        if (DUSTING.containsKey(entity.getUUID()) || DoomEntity.absorbs(entity)
                || ConquerorEntity.wards(entity)) return;
        DUSTING.put(entity.getUUID(), new Victim(entity, tick, entity.position(), true));
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                new DecayDustPayload(entity.getId()));
    }

    public static boolean isDusting(Entity entity) {
        // Fast path, since this runs for every entity tick and every incoming damage event.
        if (DUSTING.isEmpty()) return false;
        var v = DUSTING.get(entity.getUUID());
        // Identity check: only the exact instance registered counts.
        return v != null && v.entity() == entity;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (DUSTING.isEmpty()) return;
        int now = event.getServer().getTickCount();
        // Iterates a copy because entries are removed inside the loop.
        for (var ent : new ArrayList<>(DUSTING.entrySet())) {
            Victim v = ent.getValue();
            LivingEntity e = v.entity();
            if (v.decay()) {
                int age = now - v.start();
                // Ends one tick after TICKS (age 51 with TICKS 50), so a decay emits crumble
                // frames for ages up to 50 inclusive.
                if (e.isRemoved() || age > TICKS) {
                    // Decay finished: a dark puff of smoke and soot, then the body is gone.
                    DUSTING.remove(ent.getKey());
                    // A decaying player is only released here, never removed; it keeps no fate.
                    if (!e.isRemoved() && !(e instanceof ServerPlayer)) {
                        var level = (ServerLevel) e.level();
                        level.sendParticles(ParticleTypes.LARGE_SMOKE,
                                e.getX(), e.getY() + 0.3, e.getZ(), 12,
                                e.getBbWidth() / 2, 0.2, e.getBbWidth() / 2, 0.02);
                        level.sendParticles(new DustParticleOptions(SOOT, 1.4f),
                                e.getX(), e.getY() + 0.2, e.getZ(), 20,
                                e.getBbWidth() / 2, 0.1, e.getBbWidth() / 2, 0);
                        e.remove(Entity.RemovalReason.KILLED);
                    }
                    continue;
                }
                crumble((ServerLevel) e.level(), e, age, true);
                continue;
            }
            // A player's entry survives removal, so a player who leaves mid-burial is still
            // finished and banished when the tick count runs out.
            if (e.isRemoved() && !(e instanceof ServerPlayer)) {
                DUSTING.remove(ent.getKey());
                continue;
            }
            var level = (ServerLevel) e.level();
            int age = now - v.start();
            if (e instanceof ServerPlayer p) {
                // 0.01 is a squared distance, so drift over 0.1 blocks snaps the player back to
                // the anchor.
                if (p.position().distanceToSqr(v.anchor()) > 0.01)
                    p.teleportTo(level, v.anchor().x, v.anchor().y, v.anchor().z,
                            Set.of(), p.getYRot(), p.getXRot());
                // Re-applied every tick at 10 ticks' length with amplifier 6, so it never lapses
                // while held and expires shortly after release; particles and icon are hidden.
                p.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, false));
            }
            crumble(level, e, age, false);
            // The crumble frame is still drawn on the finishing tick before the entity is handed
            // to its fate.
            if (age >= TICKS) {
                DUSTING.remove(ent.getKey());
                finish(level, e);
            }
        }
    }

    /// One tick of visible dissolution: a growing share of the body breaks up
    /// from the top down. A decay uses soot colours and adds smoke.
    private static void crumble(ServerLevel level, LivingEntity e, int age, boolean decay) {
        RandomSource r = level.random;
        // Clamped so late ticks draw the fully dissolved frame; at age 25 with TICKS 50, t is 0.5
        // and the cut sits at mid-height.
        float t = Math.min(1f, age / (float) TICKS);
        double h = e.getBbHeight();
        double w = e.getBbWidth() / 2.0 + 0.1;
        // The cut plane sinks from the head to the feet as t grows.
        double cut = e.getY() + h * (1.0 - t);
        // Tall bodies get more particles: for h 2.0 at t 1.0, 4 + 28 = 32 per tick; bodies under
        // one block count as one.
        int count = 4 + (int) (t * 14 * Math.max(1.0, h));
        for (int i = 0; i < count; i++) {
            // Particles spawn between the cut and the head; the 0.15 floor keeps a band at the
            // very top when t is 0 and the span would be zero.
            double y = cut + r.nextDouble() * Math.max(0.15, e.getY() + h - cut);
            double x = e.getX() + (r.nextDouble() - 0.5) * 2 * w;
            double z = e.getZ() + (r.nextDouble() - 0.5) * 2 * w;
            DustParticleOptions dust = decay
                    ? new DustParticleOptions(r.nextFloat() < 0.6f ? SOOT : CHAR,
                            0.9f + r.nextFloat() * 0.8f)
                    : new DustParticleOptions(r.nextFloat() < 0.6f ? ASH : ASH_DARK,
                            0.8f + r.nextFloat() * 0.7f);
            // A count of 0 makes the three offsets a velocity scaled by the last argument, so each
            // speck drifts outward and upward.
            level.sendParticles(dust, x, y, z, 0,
                    0.04 + r.nextDouble() * 0.05, 0.03 + r.nextDouble() * 0.04,
                    (r.nextDouble() - 0.5) * 0.06, 1);
            if (r.nextInt(3) == 0)
                level.sendParticles(ParticleTypes.ASH, x, y, z, 1, 0.05, 0.05, 0.05, 0);
            if (decay && r.nextInt(3) == 0) {
                level.sendParticles(r.nextInt(3) == 0 ? ParticleTypes.LARGE_SMOKE : ParticleTypes.SMOKE,
                        x, y, z, 0,
                        (r.nextDouble() - 0.5) * 0.04, 0.05 + r.nextDouble() * 0.04,
                        (r.nextDouble() - 0.5) * 0.04, 1);
            }
        }
        // A sound every 10 ticks, rising in pitch from 0.6 to 0.9 as the body empties.
        if (age % 10 == 0)
            level.playSound(null, e.getX(), e.getY(), e.getZ(),
                SoundEvents.SAND_BREAK, SoundSource.NEUTRAL, 0.5f, 0.6f + t * 0.3f);
    }

    /// The last of the matter goes: final dust puff, then the true fate by kind.
    private static void finish(ServerLevel level, LivingEntity e) {
        level.sendParticles(new DustParticleOptions(ASH, 1.4f),
                e.getX(), e.getY() + 0.2, e.getZ(), 20,
                e.getBbWidth() / 2, 0.1, e.getBbWidth() / 2, 0);
        // Order matters: players go to the Soul Realm before the vanilla dragon check, and only
        // creatures the realm keeps are banished; everything else is discarded without death.
        if (e instanceof ServerPlayer p) {
            p.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            SoulRealm.banish(p);
            p.displayClientMessage(Component.translatable("message.melmelix.snap.dusted"), true);
        } else if (StoneLimits.vanillaDragon(e)) {
            e.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            StoneLimits.killOutright(e, level.damageSources().genericKill(), null);
        } else if (SoulRealm.keeps(e)) {
            e.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            SoulRealm.banishCreature(e);
        } else {
            e.discard();
        }
    }

    /// Non-player entities being dusted stop ticking on the server; players keep
    /// ticking and are held in place by onServerTick instead.
    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // Only server-side ticks are cancelled; the client keeps ticking the entity.
        if (event.getEntity().level().isClientSide) return;
        if (event.getEntity() instanceof ServerPlayer) return;
        if (isDusting(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        if (!isDusting(event.getEntity())) return;
        // Damage tagged to bypass invulnerability still lands; everything else is cancelled while
        // dusting.
        if (event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drops live entity references so none outlive the server.
        DUSTING.clear();
    }
}
