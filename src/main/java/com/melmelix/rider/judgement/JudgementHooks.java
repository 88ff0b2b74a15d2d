package com.melmelix.rider.judgement;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.power.ModDamage;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderEffects;
import com.melmelix.rider.moves.Soulfire;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The seam: how the Judgement Stare reads a victim and delivers its damage.
 */
public final class JudgementHooks {

    private JudgementHooks() {}

    /** The Judgement Stare's damage type. */
    public static final ResourceKey<DamageType> JUDGEMENT =
        ResourceKey.create(Registries.DAMAGE_TYPE,
            MelmeLixMod.id("judgement"));

    /** A Judgement damage source with the caster as both direct and causing entity. */
    public static DamageSource source(
            ServerPlayer caster) {
        // The caster is both the direct and the causing entity, so kill credit and the death
        // message go to the caster.
        return ModDamage.source(caster.level(), JUDGEMENT, caster, caster);
    }

    // ---- victim reads ----

    public static int soulfireStacks(LivingEntity e) {
        return Soulfire.stacks(e);
    }

    public static boolean condemned(LivingEntity e) {
        return Soulfire.condemned(e);
    }

    // ---- the shared ability scaling ----

    /** Run base damage through the Rider's shared ability scaling. */
    public static float scale(ServerPlayer caster, LivingEntity victim, float base) {
        // The stare's damage goes through the same shared Rider scaling as other abilities, tagged
        // as this ability.
        return RiderDamage.ability(caster, victim, base, GemAbility.JUDGEMENT_STARE);
    }

    // ---- consumption of the cast's marks ----

    /** Remove Soulfire and Condemned from a living victim. */
    public static void consume(LivingEntity e) {
        // Effects are only removed from the living, so a victim killed by the blow keeps them
        // until it is gone.
        if (e.isAlive()) {
            e.removeEffect(RiderEffects.SOULFIRE);
            e.removeEffect(RiderEffects.CONDEMNED);
        }
    }

}
