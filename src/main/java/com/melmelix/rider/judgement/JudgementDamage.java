package com.melmelix.rider.judgement;

import com.melmelix.ability.stone.StoneLimits;
import com.melmelix.power.BeamDuelist;
import com.melmelix.worthy.Gate;
import com.melmelix.worthy.Worthiness;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.Tags;

/**
 * The Judgement Stare's damage rule: a fraction of the victim's own max health,
 * scaled by their worthiness, Soulfire stacks and condemnation.
 */
public final class JudgementDamage {

    private JudgementDamage() {}

    /** The outcome handed back to the seizure. */
    public record Result(float amount, boolean oneShot, int worthiness, boolean boss, boolean foreignBoss) {}

    /** Worthiness of a victim, never below 0 (0 for anything that carries none). */
    public static int worthiness(LivingEntity e) {
        // Clamping at 0 means negative worthiness never reaches the rule from here, so the
        // negative branch of multiplier and the one-shot test only matter for callers of rule
        // directly.
        if (e instanceof Player p) return Math.max(0, Worthiness.get(p));
        if (e instanceof BeamDuelist bd) return Math.max(0, bd.duelWorthiness());
        return 0;
    }

    /** This mod's own boss. */
    public static boolean modBoss(LivingEntity e) {
        return StoneLimits.modBoss(e);
    }

    /** A boss that is not this mod's own: another mod's or vanilla's. */
    public static boolean foreignBoss(LivingEntity e) {
        // The mod's own bosses are checked first, so they never take the foreign boss factor or
        // cap even if they carry the boss tag.
        if (modBoss(e)) return false;
        // Compared through the root, so a part of a multi-part boss, such as a dragon part, counts
        // as its boss.
        Object root = StoneLimits.root(e);
        return root instanceof EnderDragon || root instanceof WitherBoss
            || root instanceof Warden || root instanceof ElderGuardian
            || e.getType().is(Tags.EntityTypes.BOSSES);
    }

    /** Long-form classification: any boss, or health at/above the powerful threshold. */
    public static boolean longForm(LivingEntity e) {
        return modBoss(e) || foreignBoss(e)
            || e.getMaxHealth() >= JudgementConfig.get(JudgementConfig.POWERFUL_HEALTH, 100.0);
    }

    /**
     * The multiplier alone. Negative worthiness climbs from 1.0 towards
     * {@code 1 + negScale} as it nears the one-shot line; positive worthiness sinks
     * from 1.0 to the high-side floor at {@code maxWorthiness}, by square root.
     */
    public static double multiplier(int worthiness, int maxWorthiness, int oneShotAt, double negScale,
                                    double highFloor) {
        if (worthiness < 0) {
            // Both values are negative, so the ratio is positive: with oneShotAt -1000, worthiness
            // -500 gives k 0.5 and multiplier 1 + 0.5 * negScale. A line of 0 or more gives the
            // full 1 + negScale.
            double k = oneShotAt < 0 ? Math.min(1.0, (double) worthiness / oneShotAt) : 1.0;
            return 1.0 + negScale * k;
        }
        // Example: max 10000, worthiness 2500, floor 0.5: sqrt(0.25) is 0.5, so multiplier 1 - 0.5
        // * 0.5 = 0.75. Worthiness above max stays at the floor.
        double k = maxWorthiness > 0 ? Math.min(1.0, (double) worthiness / maxWorthiness) : 0.0;
        return 1.0 - (1.0 - highFloor) * Math.sqrt(k);
    }

    /**
     * The full rule. At or under the one-shot line a non-boss is killed outright;
     * otherwise the damage is a share of max health, and bosses that are not this
     * mod's own are scaled down and capped.
     */
    public static Result rule(float maxHealth, int worthiness, int maxWorthiness, int stacks,
                              boolean condemned, boolean modBoss, boolean foreignBoss,
                              double basePercent, double negScale, int oneShotAt, double highFloor,
                              double stackBonus, double condemnedBonus,
                              double bossFactor, double bossCap) {
        boolean boss = modBoss || foreignBoss;
        // The Judgement Stare never one-shots a boss.
        if (!boss && worthiness <= oneShotAt) {
            // Float.MAX_VALUE here only marks the one-shot; apply computes its own amount for it.
            return new Result(Float.MAX_VALUE, true, worthiness, false, false);
        }
        // Bonuses add, then multiply: 3 stacks at 0.1 plus Condemned 0.25 gives 1.55 times the
        // base.
        double pct = basePercent * multiplier(worthiness, maxWorthiness, oneShotAt, negScale, highFloor)
            * (1.0 + Math.max(0, stacks) * stackBonus + (condemned ? condemnedBonus : 0.0));
        double amount = maxHealth * pct;
        if (foreignBoss) amount = Math.min(amount * bossFactor, bossCap);
        // The zero floor keeps a negative setting from turning into healing or a negative hurt.
        return new Result((float) Math.max(0.0, amount), false, worthiness, boss, foreignBoss);
    }

    /** The one-shot line: {@link Integer#MIN_VALUE}, so no worthiness reaches it. */
    public static int oneShotAt(Player caster) {
        // Since worthiness is an int, nothing can be below MIN_VALUE, and rule's check uses <=, so
        // only exactly MIN_VALUE would count.
        return Integer.MIN_VALUE;
    }

    /** The rule bound to a real victim. */
    public static Result of(ServerPlayer caster, LivingEntity victim) {
        int w = worthiness(victim);
        // The configured default Max is used, not a live per-world value.
        int max = Gate.MAX.def;
        return rule(victim.getMaxHealth(), w, max, JudgementHooks.soulfireStacks(victim),
            JudgementHooks.condemned(victim), modBoss(victim), foreignBoss(victim),
            JudgementConfig.get(JudgementConfig.BASE_PERCENT, 0.6),
            JudgementConfig.get(JudgementConfig.NEGATIVE_SCALE, 1.0),
            oneShotAt(caster),
            JudgementConfig.get(JudgementConfig.HIGH_FLOOR, 0.5),
            JudgementConfig.get(JudgementConfig.CONDEMNED_STACK_BONUS, 0.1),
            JudgementConfig.get(JudgementConfig.CONDEMNED_BONUS, 0.25),
            JudgementConfig.get(JudgementConfig.BOSS_FACTOR, 0.35),
            JudgementConfig.get(JudgementConfig.BOSS_CAP, 90.0));
    }

    /**
     * Deliver the computed judgement, with the hurt-immunity window cleared before
     * and after the blow. Returns whether it landed.
     */
    public static boolean apply(ServerPlayer caster, LivingEntity victim, Result r) {
        DamageSource src = JudgementHooks.source(caster);
        float amount;
        if (r.oneShot()) {
            // Far more than the victim's health and absorption together.
            amount = Math.max(1000.0F,
                victim.getMaxHealth() * 50.0F
                    + victim.getAbsorptionAmount() * 4.0F);
        } else {
            amount = JudgementHooks.scale(caster, victim, r.amount());
        }
        // Cleared before so a recent hit's immunity window does not swallow the blow.
        victim.invulnerableTime = 0;
        // The clamp bounds the scaled amount to 0 through 10,000,000.
        boolean hit = victim.hurt(src, Mth.clamp(amount, 0.0F, 10_000_000.0F));
        // Cleared again so the next hit is not blocked by the window this blow just opened.
        victim.invulnerableTime = 0;
        return hit;
    }
}
