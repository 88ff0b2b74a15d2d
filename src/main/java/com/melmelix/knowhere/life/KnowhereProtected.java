package com.melmelix.knowhere.life;

import com.melmelix.cast.CastEntity;
import com.melmelix.knowhere.SpacerEntity;
import com.melmelix.knowhere.casino.band.BandMusicianEntity;
import com.melmelix.knowhere.casino.bar.BartenderEntity;
import com.melmelix.knowhere.casino.poker.PokerTableEntity;
import com.melmelix.knowhere.casino.table.TableBotEntity;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The invulnerability truth, in one predicate. Tagged entities, casino and stall staff, spacers
 * with a job, and cast members inside Knowhere are protected: they take no damage and do not die,
 * unless the damage bypasses invulnerability.
 */
@EventBusSubscriber(modid = "melmelix")
public final class KnowhereProtected {

    /**
     * Entity tag name; scoreboard tags are saved with the entity.
     */
    public static final String TAG = "melmelix_kw_protected";

    private KnowhereProtected() {}

    /** Tags the entity as protected. */
    public static <T extends Entity> T protect(T entity) {
        // Returns the same entity so the call can wrap a creation expression; null passes through.
        if (entity != null) entity.addTag(TAG);
        return entity;
    }

    /** Whether the entity is protected: tagged, staff, a spacer with a job, or a cast member in Knowhere. */
    public static boolean isProtected(Entity e) {
        if (e == null) return false;
        if (e.getTags().contains(TAG)) return true;
        if (e instanceof BartenderEntity
                || e instanceof BandMusicianEntity
                || e instanceof TableBotEntity
                || e instanceof PokerTableEntity
                || e instanceof StallKeeperEntity) return true; // staff
        // Spacers with a job above 0 are protected. KnowhereFolk.onDeath queues only job 0, so the
        // two rules never overlap.
        if (e instanceof SpacerEntity s && s.job() > 0) return true;
        // Cast members are protected only while in the Knowhere dimension.
        return e instanceof CastEntity && KnowhereLife.inKnowhere(e.level());
    }

    /** True if the entity is protected and the damage doesn't bypass invulnerability. */
    public static boolean blocks(Entity e, DamageSource source) {
        return isProtected(e)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /** Cancels incoming damage to protected entities. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // HIGHEST priority cancels the damage before other handlers react to it.
        if (blocks(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    /** If a protected entity still dies, the death is cancelled on the server. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity e = event.getEntity();
        // Client-side deaths are left alone; only the server decides.
        if (e.level().isClientSide || !blocks(e, event.getSource())) return;
        event.setCanceled(true);
        // Without the heal, the entity would stay at zero health after the cancelled death.
        e.setHealth(e.getMaxHealth()); // back to full health
    }
}
