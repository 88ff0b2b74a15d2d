/*
 * Marks summoned entities with string tags and answers whether an entity carries them, so other
 * code can tell summoned, story and free-boss entities apart. Helper methods pick the players a
 * boss may fight, knock up and damage everything around a point, and send chat lines. The event
 * handlers use the tags and a lazily built set of guarded entity types. They cancel guarded types
 * that spawn from spawners, eggs, dispensers, buckets or commands without the summoned tag, and
 * keep untagged guarded riders out of the level. They also scale damage dealt by free bosses
 * outside a boss fight and cancel all drops from summoned entities.
 */
package com.melmelix.npc;

import com.melmelix.ability.stone.soul.BoundEchoes;
import com.melmelix.bossfight.BossFights;
import com.melmelix.power.HealthGuard;
import com.melmelix.registry.ModEntities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.joml.Vector3f;

/**
 * Shared conventions for summoned entities: their tags, the players they fight, the heave attack, their chat line,
 * and the guards against spawning them outside a summon.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Summoned {

    private Summoned() {}

    /** Carried by every summoned entity. */
    public static final String TAG = "melmelix.summoned";
    /** Carried by summoned entities that belong to the story. */
    public static final String STORY_TAG = "melmelix.summoned_story";
    /** Carried by summoned bosses fought outside a boss fight. */
    public static final String FREE_TAG = "melmelix.free_boss";

    // -------------------------------------------------------- the tags

    public static boolean is(Entity entity) {
        // A null entity counts as not summoned instead of throwing, as in the two checks below.
        return entity != null && entity.getTags().contains(TAG);
    }

    public static boolean story(Entity entity) {
        return entity != null && entity.getTags().contains(STORY_TAG);
    }

    public static boolean free(Entity entity) {
        return entity != null && entity.getTags().contains(FREE_TAG);
    }

    public static void mark(Entity entity, boolean story) {
        entity.addTag(TAG);
        if (story) {
            entity.addTag(STORY_TAG);
        }
    }

    /** Marks the entity as summoned and as a free boss. */
    public static void markFree(Entity entity) {
        // Unlike mark, this never adds STORY_TAG, so a free boss answers false to story unless it
        // is also marked.
        entity.addTag(TAG);
        entity.addTag(FREE_TAG);
    }

    // -------------------------------------------------------- fights & patience

    /**
     * Living, non-spectator, non-creative players within range of the boss that it does not spare.
     */
    public static List<ServerPlayer> fighters(Entity boss, double range) {
        List<ServerPlayer> out = new ArrayList<>();
        // On a client-side level the list stays empty, so callers such as nearest get no players
        // and null.
        if (!(boss.level() instanceof ServerLevel level)) {
            return out;
        }
        // Squared distances avoid a square root, and the strict comparison leaves out a player
        // exactly at the edge: with range 16, r2 is 256, so a player at squared distance 256 is
        // not counted.
        double r2 = range * range;
        for (ServerPlayer p : level.players()) {
            if (p.isAlive() && !p.isSpectator() && !p.isCreative()
                    && p.distanceToSqr(boss) < r2
                    && !BoundEchoes.spares(boss, p)) {
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Returns null when no player qualifies, and because the comparison is strict, the first of
     * two equally distant players wins.
     */
    public static ServerPlayer nearest(Entity boss, double range) {
        ServerPlayer best = null;
        double bd = Double.MAX_VALUE;
        for (ServerPlayer p : fighters(boss, range)) {
            double d = p.distanceToSqr(boss);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Launches and damages every living entity near the point except the attacker, with dust, dirt and sound.
     */
    public static void heave(ServerLevel level, Vec3 at, LivingEntity by, float damage) {
        // inflate grows the zero-size box on each side, so it covers a 6.4 by 6.0 by 6.4 block
        // cuboid centered on the point, not a sphere.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(3.2, 3.0, 3.2),
                target -> target != by && target.isAlive())) {
            // Only the vertical speed is replaced, so sideways momentum is kept, and hurtMarked
            // makes the server send the new motion to clients.
            e.setDeltaMovement(e.getDeltaMovement().x, 1.6, e.getDeltaMovement().z);
            e.hurtMarked = true;
            // Clearing the invulnerability timer before hurt lets the hit land even on a target
            // that was damaged a moment ago.
            e.invulnerableTime = 0;
            e.hurt(level.damageSources().mobAttack(by), damage);
        }
        level.sendParticles(new DustParticleOptions(new Vector3f(0.7f, 0.2f, 1.0f), 2.0f),
                at.x, at.y + 1.0, at.z, 50, 1.5, 1.0, 1.5, 0.0);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.COARSE_DIRT.defaultBlockState()),
                at.x, at.y + 1.0, at.z, 60, 1.5, 0.8, 1.5, 0.2);
        // With a null player the sounds play for every nearby client, including the attacker.
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.0f, 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 3.0f, 0.5f);
    }

    /** Sends a chat-style line under the speaker's display name. */
    public static void chat(Entity speaker, Component line, ServerPlayer to) {
        // The result reads like a player chat line, "<Name> text", but is sent as a system message
        // to the one player.
        to.sendSystemMessage(Component.literal("<").append(speaker.getDisplayName()).append("> ").append(line));
    }

    // -------------------------------------------------------- no two-for-one

    private static Set<EntityType<?>> guarded;

    public static boolean guarded(EntityType<?> type) {
        // The set is built on first use, because DeferredHolder.get only works once the entity
        // types are registered, and then reused for every later call.
        if (guarded == null) {
            Set<EntityType<?>> s = new HashSet<>();
            for (DeferredHolder<EntityType<?>, ? extends EntityType<? extends PathfinderMob>> h : List.of(
                    ModEntities.RONAN, ModEntities.CELESTIAL, ModEntities.MALEKITH, ModEntities.VISION,
                    ModEntities.WANDA, ModEntities.SORCERER_SUPREME, ModEntities.SOUL_STONE_WORM,
                    ModEntities.ZOMBIE_THANOS, ModEntities.UNDEAD_VISION, ModEntities.UNDEAD_MALEKITH,
                    ModEntities.UNDEAD_SORCERER, ModEntities.ULTRON_SENTRY, ModEntities.ULTRON_ORB,
                    ModEntities.EITRI, ModEntities.HEIMDALL, ModEntities.RED_SKULL, ModEntities.COLLECTOR,
                    ModEntities.ORC_SMITH, ModEntities.ASGARDIAN, ModEntities.VALKYRIE, ModEntities.PEGASUS)) {
                s.add(h.get());
            }
            guarded = s;
        }
        return guarded.contains(type);
    }

    /**
     * Guarded types coming from spawners, eggs, dispensers, buckets or commands are cancelled unless already
     * tagged as summoned.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        MobSpawnType type = event.getSpawnType();
        // Other spawn reasons, such as natural or structure spawns, return early and are never
        // checked here.
        if (type != MobSpawnType.SPAWNER && type != MobSpawnType.TRIAL_SPAWNER
                && type != MobSpawnType.SPAWN_EGG && type != MobSpawnType.DISPENSER
                && type != MobSpawnType.BUCKET && type != MobSpawnType.COMMAND) {
            return;
        }
        // Code that summons a guarded type through one of these reasons must add TAG before the
        // spawn is finalized, or the spawn is cancelled.
        if (guarded(event.getEntity().getType()) && !is(event.getEntity())) {
            event.setSpawnCancelled(true);
        }
    }

    /**
     * A freshly joining, untagged guarded entity riding a non-guarded vehicle is dismounted and kept out.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity e = event.getEntity();
        // Entities reloaded from disk, client-side joins and entities that ride nothing are left
        // alone.
        if (event.loadedFromDisk() || event.getLevel().isClientSide() || !e.isPassenger()) {
            return;
        }
        if (!guarded(e.getType()) || is(e)) {
            return;
        }
        Entity vehicle = e.getVehicle();
        // A guarded rider on a guarded vehicle is allowed, and so is one whose vehicle is null.
        // Otherwise the join is cancelled and the rider is dismounted.
        if (vehicle != null && !guarded(vehicle.getType())) {
            event.setCanceled(true);
            e.stopRiding();
        }
    }

    // -------------------------------------------------------- the tithe on the free

    /**
     * Damage dealt by a free boss outside a boss fight is scaled by the target's offense factor.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity by = event.getSource().getEntity();
        // Damage with no attacking entity, client-side damage, attackers without FREE_TAG and
        // attackers that BossFights.of places in a fight all pass unchanged.
        if (by == null || event.getEntity().level().isClientSide() || !free(by)
                || BossFights.of(by) != null) {
            return;
        }
        // For example, 10 incoming damage against a target whose offense factor is 0.5 becomes 5,
        // and that value then goes through HealthGuard.sane.
        float amount = event.getAmount() * BossFights.offense(event.getEntity());
        event.setAmount(HealthGuard.sane(amount));
    }

    /**
     * Summoned entities drop nothing.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity e = event.getEntity();
        // Cancelling the event removes every drop the summoned entity would leave, on the server
        // only.
        if (!e.level().isClientSide() && is(e)) {
            event.setCanceled(true);
        }
    }
}
