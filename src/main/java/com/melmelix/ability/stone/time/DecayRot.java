package com.melmelix.ability.stone.time;

import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.power.Dust;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The mark Decay's wither touch leaves on a living thing. While it lasts,
 * wither damage is scaled by the stored multiplier and non-player victims
 * credit the caster; a death from that wither (or the caster's indirect magic)
 * starts the dust decay effect.
 */
@EventBusSubscriber(modid = "melmelix")
public final class DecayRot {

    private DecayRot() {}

    /** Game time until which the mark is live. */
    private static final String UNTIL = "melmelix_decay_until";
    private static final String BY    = "melmelix_decay_by";
    /** Multiplier applied to wither damage while the mark is live. */
    private static final String MULT  = "melmelix_decay_mult";

    // ----- marking -------------------------------------------------------------

    /**
     * Records that this entity was hit by {@code by}'s Decay for {@code untilTicks}
     * ticks with the given wither damage multiplier. Each new hit overwrites the
     * previous mark. Bosses are never marked.
     */
    public static void mark(LivingEntity live, ServerPlayer by, int untilTicks, float multiplier) {
        // Bosses are skipped here as well, so no caller can mark one.
        if (TimeFx.boss(live)) { return; }
        CompoundTag persistent = live.getPersistentData();
        // A one-second grace period past the wither's own duration
        persistent.putLong(UNTIL, live.level().getGameTime() + untilTicks + 20L);
        persistent.putUUID(BY, by.getUUID());
        // Each new hit replaces the caster and multiplier, even with a weaker value.
        persistent.putFloat(MULT, multiplier);
    }

    /** Whether this entity carries a mark that has not yet expired. */
    private static boolean marked(LivingEntity live) {
        CompoundTag persistent = live.getPersistentData();
        return persistent.contains(UNTIL)
                && live.level().getGameTime() <= persistent.getLong(UNTIL);
    }

    /** Removes the mark. */
    private static void clear(LivingEntity live) {
        CompoundTag persistent = live.getPersistentData();
        persistent.remove(UNTIL);
        persistent.remove(BY);
        persistent.remove(MULT);
    }

    // ----- damage ---------------------------------------------------------------

    /**
     * Scales wither damage on a marked entity that still has the wither effect,
     * and credits non-player victims to the caster if they are online.
     */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity live = event.getEntity();
        if (live.level().isClientSide) { return; }
        // Requires wither damage, a live mark and an active wither effect; milk or a timeout ends
        // the scaling.
        if (!event.getSource().is(DamageTypes.WITHER) || !marked(live)
                || !live.hasEffect(MobEffects.WITHER)) {
            return;
        }
        CompoundTag persistent = live.getPersistentData();
        float multiplier = persistent.getFloat(MULT);
        // Values of 1 or below leave damage unchanged, so the player mark of 1.0 never scales.
        if (multiplier > 1f) { event.setAmount(event.getAmount() * multiplier); }
        if (!(live instanceof Player)
                && persistent.hasUUID(BY)
                && live.level() instanceof ServerLevel level
                && level.getPlayerByUUID(persistent.getUUID(BY)) instanceof ServerPlayer by) {
            live.setLastHurtByPlayer(by);
        }
    }

    // ----- death ----------------------------------------------------------------

    /**
     * On the death of a marked entity, clears the mark and, if the killing blow
     * was wither damage or the marking caster's indirect magic, starts the dust
     * decay (not for bosses, the vanilla dragon, or something already dusting).
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity live = event.getEntity();
        if (!(live.level() instanceof ServerLevel level)) { return; }
        if (!marked(live)) { return; }
        // Read the caster before the mark is cleared
        CompoundTag persistent = live.getPersistentData();
        UUID by = persistent.hasUUID(BY) ? persistent.getUUID(BY) : null;
        // Cleared on every marked death so a respawned or revived entity carries no old mark.
        clear(live);
        DamageSource source = event.getSource();
        Entity killer = source.getEntity();
        boolean decay = source.is(DamageTypes.WITHER)
                || (killer != null && by != null && by.equals(killer.getUUID())
                        && source.is(DamageTypes.INDIRECT_MAGIC));
        if (decay && !TimeFx.boss(live) && !StoneLimits.vanillaDragon(live) && !Dust.isDusting(live)) {
            Dust.startDecay(live, level.getServer().getTickCount());
        }
    }

}
