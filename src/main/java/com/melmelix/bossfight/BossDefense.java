package com.melmelix.bossfight;

import com.melmelix.MelmeLixMod;
import com.melmelix.ServerConfig;
import com.melmelix.worthy.PowerProfile;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * How much damage a boss takes per second, by tier:
 *
 * <ul>
 *   <li><b>Cosmic</b> — a configurable share of max health per second (5% by default).</li>
 *   <li><b>High</b> — likewise (7% by default).</li>
 *   <li><b>Low</b> — no per-second cap.</li>
 * </ul>
 *
 * <p>The budget is shared by every source of damage, measured over the last
 * 20 ticks, and enforced on <em>incoming</em> damage at priority HIGHEST.
 * Gun shots are further reduced by a per-tier resistance.
 */
@EventBusSubscriber(modid = "melmelix")
public final class BossDefense {

    /** Entity types that filter their own damage through {@link #filter};
     *  the incoming hook leaves their hits alone. */
    private static final Set<EntityType<?>> GUARDED = ConcurrentHashMap.newKeySet();

    public enum Tier { COSMIC, HIGH, LOW }

    public static final TagKey<EntityType<?>> COSMIC =
            TagKey.create(Registries.ENTITY_TYPE, MelmeLixMod.id("boss_tier/cosmic"));
    public static final TagKey<EntityType<?>> HIGH =
            TagKey.create(Registries.ENTITY_TYPE, MelmeLixMod.id("boss_tier/high"));
    public static final TagKey<EntityType<?>> LOW =
            TagKey.create(Registries.ENTITY_TYPE, MelmeLixMod.id("boss_tier/low"));

    @Deprecated
    public static final float APEX_SHARE = 0.6F;

    /** The per-second budget is measured over the last 20 ticks. */
    private static final int WINDOW = 20;
    /**
     * Weak keys let bosses that are removed and no longer referenced drop out of the map.
     */
    private static final Map<LivingEntity, Window> TAKEN =
            new WeakHashMap<>();

    /** Damage taken per tick, in a ring of {@link #WINDOW} slots. */
    private static final class Window {
        /**
         * Slot = game time mod 20, e.g. tick 1043 uses slot 3. The tick field records which tick
         * the slot's amount belongs to.
         */
        final long[] tick = new long[WINDOW];
        final float[] amount = new float[WINDOW];
    }

    private BossDefense() { }

    public static Tier tier(Entity e) {
        if (e == null) return null;
        var t = e.getType();
        return t.is(COSMIC) ? Tier.COSMIC : t.is(HIGH) ? Tier.HIGH : t.is(LOW) ? Tier.LOW : null;
    }

    /** Cosmic and high tier bosses. */
    public static boolean titan(Entity e) {
        Tier t = tier(e);
        return t == Tier.COSMIC || t == Tier.HIGH;
    }

    /**
     * Applies the attacker's power profile and the per-second cap to a hit on
     * {@code boss}, and marks the boss's type as guarded so the incoming hook
     * does not filter its hits a second time.
     */
    public static float filter(LivingEntity boss, DamageSource source, float amount) {
        GUARDED.add(boss.getType());
        float mine = PowerProfile.outgoing(source, boss, amount);
        return core(boss, source, mine);
    }

    private static float core(LivingEntity boss, DamageSource source, float amount) {
        if (boss.level().isClientSide || amount <= 0) return amount;
        // Damage that bypasses invulnerability, such as the void or /kill, is never capped.
        if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return amount;
        Tier t = tier(boss);
        if (t == null) return amount;
        if (com.melmelix.compat.GunCompat.gunShot(source))
            amount *= 1F - com.melmelix.compat.GunCompat.bossResistance(t);
        double sphere = t == Tier.COSMIC
                ? ServerConfig.get(ServerConfig.BOSS_COSMIC_PER_SECOND, 0.05)
                : t == Tier.HIGH ? ServerConfig.get(ServerConfig.BOSS_HIGH_PER_SECOND, 0.07) : 0;
        // Cap the hit at what is left of the per-second budget.
        if (sphere > 0) {
            long now = boss.level().getGameTime();
            // E.g. 1000 max health at cosmic 0.05 gives 50 per second; with 30 taken in the last
            // 20 ticks, this hit is capped at 20. Math.max stops an overspent budget from going
            // negative.
            float left = (float) (boss.getMaxHealth() * sphere) - taken(boss, now);
            amount = Math.min(amount, Math.max(0, left));
        }
        return amount;
    }

    /** Recorded damage inside the trailing window. */
    private static float taken(LivingEntity boss, long now) {
        Window w = TAKEN.get(boss);
        if (w == null) return 0;
        float sum = 0;
        for (int i = 0; i < WINDOW; i++)
            if (now - w.tick[i] < WINDOW && now >= w.tick[i]) sum += w.amount[i];
        return sum;
    }

    private static void record(LivingEntity boss, float amount) {
        long now = boss.level().getGameTime();
        Window w = TAKEN.computeIfAbsent(boss, k -> new Window());
        int slot = Math.floorMod(now, WINDOW);
        // A slot is reused 20 ticks later, so a stale amount is cleared before adding.
        if (w.tick[slot] != now) { w.tick[slot] = now; w.amount[slot] = 0; }
        w.amount[slot] += amount;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide || event.getAmount() <= 0) return;
        DamageSource src = event.getSource();
        // Guarded types already had the profile applied in filter; applying it again would count
        // it twice.
        boolean guarded = GUARDED.contains(target.getType());
        float amount = event.getAmount();
        if (!guarded) amount = PowerProfile.outgoing(src, target, amount);

        if (target instanceof ServerPlayer player) {
            if (amount != event.getAmount()) event.setAmount(amount);
            // Players get the power profile and BossHarm but no per-second cap.
            com.melmelix.worthy.BossHarm.apply(event, player);
            return;
        }
        // Guarded bosses and untiered entities get no per-second cap here.
        if (guarded || tier(target) == null) {
            if (amount != event.getAmount()) event.setAmount(amount);
            return;
        }
        float a = core(target, src, amount);
        // A hit capped to zero is cancelled outright rather than applied as 0 damage.
        if (a <= 0) event.setCanceled(true);
        else if (a != event.getAmount()) event.setAmount(a);
    }

    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity e = event.getEntity();
        // Only cosmic and high tier bosses are recorded; low tier has no budget to track.
        if (e.level().isClientSide || !titan(e)) return;
        // Record the damage before armour, enchantment, effect and absorption
        // reductions.
        float raw = event.getNewDamage()
                + event.getReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ARMOR)
                + event.getReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ENCHANTMENTS)
                + event.getReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.MOB_EFFECTS)
                + event.getReduction(net.neoforged.neoforge.common.damagesource.DamageContainer.Reduction.ABSORPTION);
        // Only hits that actually landed count toward the budget. Cancelled ones never reach this
        // event.
        if (raw > 0) record(e, raw);
    }
}
