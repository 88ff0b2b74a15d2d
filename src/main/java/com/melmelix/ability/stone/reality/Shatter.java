/*
 * Casting picks the aimed living target plus the nearest enemies around the aim point and records
 * each in the static FROZEN map. The server tick then advances every hold. Each tick it pins or
 * slows the target, drains it every second and ends the hold when the target dies, times out,
 * gains a shield, strains free or drops low enough to shatter. An entity-tick hook cancels the
 * ticks of held ordinary mobs, which is why hold counts their hurt timers down itself. Logout and
 * server shutdown clear entries so no hold outlives its target or the server.
 */
package com.melmelix.ability.stone.reality;

import com.melmelix.ability.AbilityHandler;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.bossfight.CrowdControl;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.Aim;
import com.melmelix.power.Stones;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Reality stone ability: freezes the aimed target and nearby enemies in
 * place, drains them while held, and shatters them once their health falls
 * below a threshold. Bosses are only slowed and can strain out of the hold;
 * players take flat damage on shatter; other mobs are killed outright.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Shatter {
    public static final double RANGE = 24.0;
    public static final double RADIUS = 3.5;
    public static final double RADIUS_MASTERED = 4.5;
    public static final int FREEZE_TICKS = 200;
    public static final int MAX_TARGETS = 5;
    public static final int MAX_TARGETS_SIX = 8;

    /** Health drained from a held target every second. */
    public static final float DRAIN = 1.5f;
    public static final float DRAIN_MASTERED = 2.25f;
    /** Fraction of HP below which a held target shatters. */
    public static final float LOW = 0.25f;
    public static final float LOW_MASTERED = 0.4f;
    /** Damage a shattered player takes, scaled by the caster's offense. */
    public static final float PLAYER_SHATTER = 10.0f;
    /** A boss takes this fraction of its max health. */
    public static final float BOSS_SHATTER = 0.05f;
    /** ...but never more than this. */
    public static final float BOSS_SHATTER_CAP = 30.0f;
    /** Lifesteal share passed along with each drain. */
    public static final float LIFESTEAL = 0.3f;

    /** One frozen target. */
    private static final class Frozen {
        /**
         * The held entity itself, kept so the tick loop never has to look it up by UUID.
         */
        final LivingEntity entity;
        final ServerPlayer caster;
        /**
         * Position captured at construction; held players are teleported back here whenever they
         * drift.
         */
        final Vec3 anchor;
        /**
         * Bosses are only slowed, are never tick-cancelled and take a capped share of health when
         * shattered.
         */
        final boolean boss;
        /**
         * Drain and threshold are fixed when cast, so later changes to the caster's mastery or
         * offense do not alter a running hold.
         */
        final float drain;
        final float low;
        final AetherFxEntity fx;
        /**
         * Ticks since the hold began, incremented once per server tick before any check.
         */
        int age;

        Frozen(LivingEntity entity, ServerPlayer caster, boolean boss,
               float drain, float low, AetherFxEntity fx) {
            this.entity = entity;
            this.caster = caster;
            this.anchor = entity.position();
            this.boss = boss;
            this.drain = drain;
            this.low = low;
            this.fx = fx;
        }
    }

    /**
     * Keyed by entity UUID; shared by cast, the server tick, the entity-tick hook and logout, so
     * every removal goes through thaw.
     */
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();

    private Shatter() {
    }

    public static void register() {
        ServerAbilities.register(GemAbility.SHATTER, new AbilityHandler() {
            @Override
            public boolean press(ServerPlayer player) {
                return cast(player);
            }
        });
    }

    /** Whether this entity is currently held. */
    public static boolean frozen(Entity e) {
        return !FROZEN.isEmpty() && FROZEN.containsKey(e.getUUID());
    }

    private static boolean cast(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The aimed entity only has to be living, so it may be a non-enemy, but it still has to
        // pass touchable below.
        EntityHitResult aimed = Aim.entity(player, RANGE,
                t -> t instanceof LivingEntity, 0.3);
        Vec3 at = aimed != null
                ? aimed.getEntity().position()
                : Aim.point(player, RANGE);

        float m = RealityFx.mastery(player);
        // The mastery value weights a linear blend: 0 gives 3.5 blocks, 1 gives 4.5, and 0.5 gives
        // 4.0.
        double radius = RADIUS + (RADIUS_MASTERED - RADIUS) * m;
        List<LivingEntity> picks = new ArrayList<>();
        if (aimed != null && RealityFx.touchable(aimed.getEntity(), player)) {
            picks.add((LivingEntity) aimed.getEntity());
        }
        // The box only pre-filters; the predicate keeps a sphere of the radius and drops anything
        // already picked.
        List<LivingEntity> near = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(radius),
                t -> t.position().distanceTo(at) <= radius
                        && !picks.contains(t)
                        && RealityFx.touchable(t, player)
                        && enemy(t, player));
        // Sorting nearest first makes the cap keep the closest enemies.
        near.sort(Comparator.comparingDouble(t -> t.distanceToSqr(at)));
        // The aimed target counts toward this cap, so with five allowed an aimed hit leaves room
        // for four nearby enemies.
        int max = Stones.allSix(player) ? MAX_TARGETS_SIX : MAX_TARGETS;
        for (LivingEntity e : near) {
            if (picks.size() >= max) {
                break;
            }
            picks.add(e);
        }

        int frozen = 0;
        // With mastery 0.5 this is 1.875 per second before the offense multiplier, and the
        // threshold below is 0.325 of max health.
        float drain = (DRAIN + (DRAIN_MASTERED - DRAIN) * m) * RealityFx.offense(player);
        float low = LOW + (LOW_MASTERED - LOW) * m;
        for (LivingEntity e : picks) {
            // Already-held targets are skipped, so recasting never resets their age, anchor or
            // stored drain.
            if (frozen(e)) {
                continue;
            }
            // Shielded targets count neither as frozen nor toward the success result.
            if (RealityFx.shielded(e)) {
                RealityFx.deflected(player, e);
                continue;
            }
            boolean boss = StoneLimits.limited(e);
            AetherFxEntity fx = AetherFxEntity.spawn(1, player, e, FREEZE_TICKS);
            FROZEN.put(e.getUUID(), new Frozen(e, player, boss, drain, low, fx));
            // Non-boss mobs also lose their path and target; a boss keeps both because it
            // continues to act while slowed.
            if (e instanceof Mob mob && !boss) {
                mob.getNavigation().stop();
                mob.setTarget(null);
            }
            e.setDeltaMovement(Vec3.ZERO);
            // Flags the zeroed velocity for sending to clients, so the stop shows at once.
            e.hurtMarked = true;
            Vec3 c = RealityFx.middle(e);
            RealityFx.puff(level, c, 12, e.getBbWidth() / 2.0 + 0.2);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_PLACE,
                    SoundSource.PLAYERS, 1.2f, 0.6f);
            frozen++;
        }
        // When every pick was skipped as held or shielded, the cast still fails, but the none
        // message is shown only when no candidate was found at all.
        if (frozen == 0) {
            if (picks.isEmpty()) {
                player.displayClientMessage(Component.translatable("message.melmelix.shatter.none"),
                        true);
            }
            return false;
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_PLACE,
                SoundSource.PLAYERS, 1.5f, 0.5f);
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 0.8f, 0.5f);
        return true;
    }

    private static boolean enemy(LivingEntity e, ServerPlayer caster) {
        return e instanceof Enemy
                || e instanceof Player
                || (e instanceof Mob mob && mob.getTarget() == caster);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (FROZEN.isEmpty()) {
            return;
        }

        event.getServer();
        // Iterates over a copy because thaw and shatter remove entries from FROZEN inside the
        // loop.
        for (Map.Entry<UUID, Frozen> en : new ArrayList<>(FROZEN.entrySet())) {
            Frozen f = en.getValue();
            LivingEntity e = f.entity;
            // Age goes up before the timeout test, so a hold lasts 200 ticks and ends on tick 201.
            f.age++;

            if (!e.isAlive() || e.isRemoved() || f.age > FREEZE_TICKS
                    || RealityFx.shielded(e) || f.caster.isRemoved()) {
                thaw(en.getKey(), f, false);
                continue;
            }
            // A boss can strain its way out of the hold.
            if (f.boss && CrowdControl.strain(e, "shatter", CrowdControl.resist(e))) {
                thaw(en.getKey(), f, false);
                continue;
            }
            // The hold is applied before drain and freeze damage, so the target is pinned when
            // hurt.
            hold(f);

            ServerLevel level = (ServerLevel) e.level();
            // Every 20 ticks, once a second, the stored drain is applied with its lifesteal share.
            if (f.age % 20 == 0) {
                RealityFx.drain(e, f.caster, f.drain, LIFESTEAL);
                RealityFx.puff(level, RealityFx.middle(e), 3, e.getBbWidth() / 2.0);
            }
            // Held non-players that can freeze take freeze damage every two seconds.
            if (!(e instanceof Player) && f.age % 40 == 0 && e.canFreeze()) {
                e.hurt(e.damageSources().freeze(),
                        e.getType().is(EntityTypeTags.FREEZE_HURTS_EXTRA_TYPES) ? 5.0f : 1.0f);
            }
            // Re-checks isAlive because the drain or freeze damage this tick may already have
            // killed the target. With 20 max health and a 0.25 threshold it shatters at 5 or less.
            if (e.isAlive() && e.getHealth() <= e.getMaxHealth() * f.low) {
                shatter(en.getKey(), f);
            }
        }
    }

    /** Keeps a held target in place for one tick. */
    private static void hold(Frozen f) {
        LivingEntity e = f.entity;
        if (e.canFreeze()) {
            // Keep the target fully frozen while held.
            e.setTicksFrozen(Math.max(e.getTicksFrozen(), e.getTicksRequiredToFreeze() + 10));
        }
        if (f.boss) {
            // Bosses keep ticking and are only slowed.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 20, 3, false, false, true),
                    f.caster);
            return;
        }
        if (e instanceof ServerPlayer p) {
            // Players keep ticking: pin them to the anchor and debuff them.
            if (p.position().distanceToSqr(f.anchor) > 0.01) {
                p.teleportTo(p.serverLevel(), f.anchor.x, f.anchor.y, f.anchor.z,
                        Set.of(), p.getYRot(), p.getXRot());
            }
            // The 10-tick debuffs are renewed each tick, so they fade within half a second of
            // thawing.
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 10, 6, false, false, false),
                    f.caster);
            p.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 10, 4, false, false, false),
                    f.caster);
            p.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 10, 4, false, false, false),
                    f.caster);
            return;
        }
        // Other held mobs have their ticks cancelled, so count their hurt
        // timers down here.
        if (e.invulnerableTime > 0) {
            e.invulnerableTime--;
        }
        if (e.hurtTime > 0) {
            e.hurtTime--;
        }
        // Zeroing motion again each tick stops knockback from the drain moving a held mob.
        e.setDeltaMovement(Vec3.ZERO);
    }

    /** Ends the hold with a burst: capped share for bosses, flat damage for players, a kill otherwise. */
    private static void shatter(UUID id, Frozen f) {
        LivingEntity e = f.entity;
        ServerLevel level = (ServerLevel) e.level();
        // The centre is read before thaw so the burst is placed where the target was held.
        Vec3 c = RealityFx.middle(e);
        // Thawing first removes the entry, so the entity-tick hook no longer cancels ticks and the
        // final damage resolves normally.
        thaw(id, f, true);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.RED_STAINED_GLASS.defaultBlockState()),
                c.x, c.y, c.z, 40, e.getBbWidth() / 2.0 + 0.3, e.getBbHeight() / 2.0,
                e.getBbWidth() / 2.0 + 0.3, 0.2);
        RealityFx.puff(level, c, 20, e.getBbWidth() / 2.0 + 0.4);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.6f, 0.6f);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.AMETHYST_CLUSTER_BREAK,
                SoundSource.PLAYERS, 1.4f, 0.5f);
        // Clearing the hurt cooldown stops the last drain hit from absorbing the shatter damage.
        e.invulnerableTime = 0;
        if (f.boss) {
            // The share is 5 percent of max health capped at 30: 300 max health takes 15, 1000
            // takes 30.
            e.hurt(RealityFx.source(f.caster),
                    Math.min(BOSS_SHATTER_CAP, e.getMaxHealth() * BOSS_SHATTER));
        } else if (e instanceof Player) {
            e.hurt(RealityFx.source(f.caster), PLAYER_SHATTER * RealityFx.offense(f.caster));
        } else {
            StoneLimits.killOutright(e, RealityFx.source(f.caster), f.caster);
        }
    }

    private static void thaw(UUID id, Frozen f, boolean burst) {
        FROZEN.remove(id);
        // Clears the strain tracking under the same key used in the tick loop, so a later hold
        // starts fresh.
        CrowdControl.reset(f.entity, "shatter");
        // A burst plays the effect's shatter, and every other end just removes it.
        if (f.fx != null && !f.fx.isRemoved()) {
            if (burst) {
                f.fx.shatter();
            } else {
                f.fx.discard();
            }
        }
        if (f.entity.isAlive() && f.entity.canFreeze()) {
            // Drops frozen ticks back to the freeze threshold, so the extra 10 added by hold is
            // removed and the freeze wears off normally.
            f.entity.setTicksFrozen(Math.min(f.entity.getTicksFrozen(), f.entity.getTicksRequiredToFreeze()));
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Pre event) {
        // Players and client-side entities keep ticking; players are pinned by teleport instead.
        if (FROZEN.isEmpty() || event.getEntity().level().isClientSide
                || event.getEntity() instanceof Player) {
            return;
        }
        Frozen f = FROZEN.get(event.getEntity().getUUID());
        // Cancelling the tick is what freezes ordinary mobs, and bosses are left to tick so they
        // can act while slowed.
        if (f != null && !f.boss && f.entity.isAlive()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only a held player logging out is handled here; a caster who logs out is caught next
        // tick by the isRemoved check.
        Frozen f = FROZEN.get(event.getEntity().getUUID());
        if (f != null) {
            thaw(event.getEntity().getUUID(), f, false);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The map is static, so without this, holds would survive into the next server started in
        // the same process.
        FROZEN.clear();
    }
}
