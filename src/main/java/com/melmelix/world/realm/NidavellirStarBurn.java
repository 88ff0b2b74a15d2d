package com.melmelix.world.realm;

import com.melmelix.MelmeLixMod;
import com.melmelix.power.HealthGuard;
import com.melmelix.power.ModDamage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Nidavellir's star burns anything inside {@link #BURN_R} of its centre: every {@link #PERIOD}
 * ticks, living entities are set on fire and lose {@link #FRACTION} of their maximum health
 * (at least 1), and items take {@link #ITEM_BLOW} damage. Creative and spectator players are exempt.
 *
 * <p>While a burn is applied, its exact amount is recorded in {@link #BURNING} so the damage
 * handlers below can restore it if other handlers cancel or reduce it.
 */
@EventBusSubscriber(modid = "melmelix")
public final class NidavellirStarBurn {

    public static final ResourceKey<DamageType> DAMAGE =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("star_burn"));

    /**
     * Not referenced in the code shown here.
     */
    public static final double MARGIN = 7.0;
    /** Radius of the burning zone around the star. */
    public static final double BURN_R = 157.0;
    /** How often (ticks) the zone is scanned. */
    public static final int PERIOD = 10;
    /** 20 percent of max health dealt to each caught entity per pass. */
    public static final float FRACTION = 0.20f;
    /** Flat damage for items caught in the zone, and the minimum burn for living entities. */
    private static final float ITEM_BLOW = 1.0f;

    private static final ResourceKey<Level> LEVEL = Realm.key("nidavellir");
    /**
     * The box around the star is only a coarse prefilter. Its corners reach past BURN_R, so inStar
     * trims hits to the sphere.
     */
    private static final AABB BOX = new AABB(NidavellirRealm.STAR, NidavellirRealm.STAR).inflate(BURN_R);
    /** Burn amount per entity while its burn is being applied; removed right after. */
    private static final Map<UUID, Float> BURNING = new HashMap<>();

    private NidavellirStarBurn() {}

    public static boolean inStar(Entity e) {
        AABB b = e.getBoundingBox();
        // Tests the centre of the bounding box, so a large entity can overlap the zone without
        // being hit.
        return b.getCenter().distanceToSqr(NidavellirRealm.STAR) <= BURN_R * BURN_R;
    }

    @SubscribeEvent
public static void onTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != LEVEL) return;
        // Skips the scan when the dimension has no players, and runs it once every PERIOD ticks.
        if (level.getGameTime() % PERIOD != 0 || level.players().isEmpty()) return;

        List<Entity> hits = level.getEntitiesOfClass(Entity.class, BOX, candidate -> candidate.isAlive() && (candidate instanceof LivingEntity || candidate instanceof ItemEntity) && inStar(candidate));
        for(Entity e : hits) {
            if (e instanceof Player p && (p.isCreative() || p.isSpectator())) continue;
            DamageSource source = ModDamage.source(level, DAMAGE);
            Vec3 c = e.getBoundingBox().getCenter();
            // Only ever extends the fire, never shortens a longer one; 40 ticks is more than the
            // 10-tick scan period.
            e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 40));
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXTINGUISH_FIRE, SoundSource.HOSTILE, 1.0f, 0.7f + level.random.nextFloat() * 0.5f);
            level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 12, e.getBbWidth() * 0.5, e.getBbHeight() * 0.4, e.getBbWidth() * 0.5, 0.04);
            level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 4, 0.3, 0.4, 0.3, 0.02);
            if (e instanceof LivingEntity living) {
                burn(living, source);
            } else {
                // items take a flat hit
                if(!e.isInvulnerableTo(source)) e.hurt(source, ITEM_BLOW);
            }
        }
    }

    private static void burn(LivingEntity e, DamageSource source) {
        // Players skip the invulnerability check, so a player is burned even when invulnerable to
        // this source.
        if(!(e instanceof Player) && e.isInvulnerableTo(source)) return;
        // a fixed share of max health, ignoring invulnerability frames and absorption
        float max = HealthGuard.sane(e.getMaxHealth());
        // Minimum 1 damage. For example, max 20 gives 4, and max 3 gives 1 rather than 0.6.
        float blow = Math.max(ITEM_BLOW, max * FRACTION);
        float before = e.getHealth();
        float left = before - blow;
        // Must be set before hurt() so the damage event handlers can see the amount. The finally
        // block always clears it, even if hurt throws.
        BURNING.put(e.getUUID(), blow);
        try{
            // Clears the damage cooldown so a recent hit does not absorb this one. Absorption is
            // zeroed so the blow lands on real health.
            e.invulnerableTime = 0;
            e.setAbsorptionAmount(0);
            e.hurt(source, blow);
            // make sure the health really drops to the expected value,
            // and kill outright when at most 1% of max health would remain
            if(e.isAlive() && !e.isRemoved()) {
                // At max 20, a remainder of 0.2 or less counts as fatal.
                if(left <= max * 0.01f) {
                    e.setHealth(0);
                    e.die(source);
                } else if(e.getHealth() > left) {
                    e.setHealth(left);
                }
            }
            // A second check catches entities that stopped counting as alive after hurt() but
            // still kept positive health.
            if(!e.isRemoved() && e.getHealth() > 0 && left <= max * 0.01f) {
                e.setHealth(0);
            }
        } finally{
            BURNING.remove(e.getUUID());
        }
    }

    /** Un-cancels an ongoing burn and restores its amount. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        Float blow = BURNING.get(event.getEntity().getUUID());
        if (blow != null && event.getSource().is(DAMAGE)) {
            // receiveCanceled together with LOW priority lets this run after most cancelling
            // handlers and undo them. A later LOWEST handler could still cancel again.
            event.setCanceled(false);
            event.setAmount(blow);
        }
    }

    /** Restores the burn amount after reductions such as armour or protection. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent.Pre event) {
        Float blow = BURNING.get(event.getEntity().getUUID());
        // Only DAMAGE sources are restored, so other damage the entity takes during the burn is
        // left as is.
        if (blow != null && event.getSource().is(DAMAGE)) {
            event.setNewDamage(blow);
        }
    }

    /** A death caused by an ongoing burn cannot be cancelled. */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onDeath(LivingDeathEvent event) {
        if (BURNING.containsKey(event.getEntity().getUUID()) && event.isCanceled()) {
            event.setCanceled(false);
            if (event.getEntity().getHealth() > 0) event.getEntity().setHealth(0);
        }
    }
}
