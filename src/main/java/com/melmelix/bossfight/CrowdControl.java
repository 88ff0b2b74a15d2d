package com.melmelix.bossfight;

import com.melmelix.ability.stone.StoneLimits;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * How bosses stand up to the stones' holds. A boss has a resistance: the
 * ticks it can be held (frozen, looped, caged, grabbed) before it strains
 * free. Plain mobs have none and stay held. The strongest bosses cannot be
 * grabbed by telekinesis at all, and bosses break a forcefield in a few
 * blows.
 */
@EventBusSubscriber(modid = "melmelix")
public final class CrowdControl {

    private CrowdControl() {}

    /** Strain built up per entity and hold: "uuid/key" -> ticks strained. */
    private static final Map<String, Integer> STRAIN = new ConcurrentHashMap<>();

    /** The entity a part belongs to; anything else is its own root. */
    public static Entity root(Entity e) {
        return e == null ? null : StoneLimits.root(e);
    }

    /**
     * Ticks a hold lasts on this entity before it strains free; 0 for anything
     * that is no boss, which never strains free. Stronger bosses break out
     * sooner.
     */
    public static int resist(Entity e) {
        Entity r = root(e);
        if (r == null || !(StoneLimits.modBoss(r) || StoneLimits.vanillaBoss(r))) return 0;
        BossDefense.Tier tier = BossDefense.tier(r);
        if (tier == BossDefense.Tier.COSMIC) return 60;
        if (tier == BossDefense.Tier.HIGH) return 100;
        return 160;
    }

    /**
     * One tick of {@code e} straining against the hold {@code key}. True on the
     * tick it has strained {@code ticks} ticks and breaks free; a hold of 0 or
     * less is never broken.
     */
    public static boolean strain(Entity e, String key, int ticks) {
        if (e == null || ticks <= 0) return false;
        int now = STRAIN.merge(e.getUUID() + "/" + key, 1, Integer::sum);
        if (now < ticks) return false;
        breakFree(e, key);
        return true;
    }

    /** Forget the strain of {@code e} against the hold {@code key}. */
    public static void reset(Entity e, String key) {
        if (e != null) STRAIN.remove(e.getUUID() + "/" + key);
    }

    /** Cosmic bosses are beyond telekinesis. */
    public static boolean nullifiesTelekinesis(Entity e) {
        Entity r = root(e);
        return r != null && resist(r) > 0 && BossDefense.tier(r) == BossDefense.Tier.COSMIC;
    }

    /** A grab that did not take: the target shakes it off. */
    public static void shrugOff(Entity e) {
        if (e == null || !(e.level() instanceof ServerLevel level)) return;
        Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
        level.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 12,
                e.getBbWidth() * 0.5, e.getBbHeight() * 0.3, e.getBbWidth() * 0.5, 0.05);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ARMOR_EQUIP_NETHERITE.value(),
                SoundSource.HOSTILE, 1.0f, 0.6f);
    }

    /** Blows a boss needs to shatter a forcefield; 0 when it never can. */
    public static int forcefieldHits(Entity attacker) {
        Entity r = root(attacker);
        if (resist(r) <= 0) return 0;
        BossDefense.Tier tier = BossDefense.tier(r);
        if (tier == BossDefense.Tier.COSMIC) return 1;
        if (tier == BossDefense.Tier.HIGH) return 2;
        return 3;
    }

    /** The boss tears out of the hold {@code key}: its strain is cleared, and it shows. */
    public static void breakFree(Entity boss, String key) {
        if (boss == null) return;
        reset(boss, key);
        if (!(boss.level() instanceof ServerLevel level)) return;
        Vec3 at = boss.position().add(0, boss.getBbHeight() * 0.5, 0);
        level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.3, 0.3, 0.3, 0.0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 0.8f, 1.3f);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        STRAIN.clear();
    }
}
