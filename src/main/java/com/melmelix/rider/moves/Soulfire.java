package com.melmelix.rider.moves;

import com.melmelix.power.ModDamage;
import com.melmelix.rider.zarathos.ZarathosPalette;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Soulfire: a stacking burn that condemns its target once enough stacks build up.
 */
@EventBusSubscriber(modid = "melmelix")
public final class Soulfire {
    private Soulfire() {}

    /** Current soulfire stacks on the entity, 0 if none. */
    public static int stacks(LivingEntity entity) {
        MobEffectInstance e = entity == null ? null : entity.getEffect(RiderEffects.SOULFIRE);
        // The amplifier is zero-based, so amplifier 0 means one stack.
        return e == null ? 0 : e.getAmplifier() + 1;
    }

    public static boolean condemned(LivingEntity entity) {
        return entity != null && entity.hasEffect(RiderEffects.CONDEMNED);
    }

    /** How long the verdict has left. 0 means they are not condemned at all. */
    public static int condemnedTicks(LivingEntity entity) {
        MobEffectInstance e = entity == null ? null : entity.getEffect(RiderEffects.CONDEMNED);
        return e == null ? 0 : e.getDuration();
    }

    /**
     * Adds soulfire stacks to a target. Reaching the configured stack count condemns it
     * and resets the burn to one stack.
     *
     * {@code guard} rate-limits per source and target pair.
     *
     * @return whether the stacks were applied
     */
    public static boolean add(LivingEntity target, ServerPlayer source, int stacks, boolean guard) {
        if (target == null || !target.isAlive() || stacks <= 0 || !(target.level() instanceof ServerLevel server)) return false;

        long now = server.getGameTime();
        if (guard && source != null) {
            // The source id fills the high 32 bits and the target id the low 32 bits, so each pair
            // gets its own key.
            long key = (long) source.getId() << 32 ^ (target.getId() & 0xffffffffL);
            Long last = GUARD.get(key);
            int guardTicks = RiderMovesConfig.get(RiderMovesConfig.SOUL_STACK_GUARD);
            // If the clock has gone backwards, now is less than last, the guard is skipped and the
            // stacks apply.
            if (last != null && now - last < guardTicks && now >= last) return false;
            GUARD.put(key, now);
            // Clearing the whole map also drops every live rate limit at once.
            if (GUARD.size() > 4096) GUARD.clear(); // keeps the map bounded
        }

        // This is recorded even when the target ends up condemned, so later burn ticks are still
        // credited to this player.
        if (source != null) SOURCE.put(target.getUUID(), source.getUUID());

        int next = stacks(target) + stacks;
        // For example, 2 stacks plus 1 with a condemn count of 3 gives 3, which condemns the
        // target.
        boolean condemned = next >= RiderMovesConfig.get(RiderMovesConfig.SOUL_TO_CONDEMN);
        int dur = ZarathosPalette.duration(source, RiderMovesConfig.get(RiderMovesConfig.SOUL_TICKS));
        Vec3 hit = target.position().add(0, target.getBbHeight() * 0.55, 0);

        if (condemned) {
            // The old burn is removed first so the new one restarts at amplifier 0 instead of
            // merging with the higher stack.
            target.removeEffect(RiderEffects.SOULFIRE);
            int condemnedDur = ZarathosPalette.duration(source, RiderMovesConfig.get(RiderMovesConfig.CONDEMNED_TICKS));
            target.addEffect(new MobEffectInstance(RiderEffects.CONDEMNED, condemnedDur, 0, false, false, true));
            target.addEffect(new MobEffectInstance(RiderEffects.SOULFIRE, dur, 0, false, false, true));
            // dims.x carries the condemned duration.
            RiderFx.send(server, 9, target.getId(), hit,
                    new Vec3(condemnedDur, target.getBbWidth(), target.getBbHeight()), ZarathosPalette.on(source) ? 2f : 1f);
            RiderFx.sound(server, hit, SoundEvents.BLAZE_SHOOT, 0.8f, 0.5f);
            RiderFx.sound(server, hit, SoundEvents.SOUL_ESCAPE.value(), 1.2f, 0.6f);
        } else {
            // The amplifier is next - 1, so stacks() reads back as next.
            target.addEffect(new MobEffectInstance(RiderEffects.SOULFIRE, dur, next - 1, false, false, true));
            // A negative height marks the palette variant.
            RiderFx.send(server, 8, target.getId(), hit,
                    new Vec3(next, dur, ZarathosPalette.on(source) ? -target.getBbHeight() : target.getBbHeight()), next);
            RiderFx.sound(server, hit, SoundEvents.FIRECHARGE_USE, 0.35f, 1.4f + 0.15f * next);
        }
        return true;
    }

    /** Who last lit each target, by UUID. */
    private static final Map<UUID, UUID> SOURCE = new HashMap<>();
    private static final Map<Long, Long> GUARD = new HashMap<>();

    static ServerPlayer source(LivingEntity entity) {
        UUID id = SOURCE.get(entity.getUUID());
        // A lighter who is offline, or a target with no server, gives null, and the burn is then
        // unattributed.
        return id == null || entity.getServer() == null ? null : entity.getServer().getPlayerList().getPlayer(id);
    }

    static void burn(LivingEntity entity, int amplifier) {
        if (!(entity.level() instanceof ServerLevel server)) return;
        ServerPlayer source = source(entity);
        // Damage scales with stacks. For example, 1.0 per stack at amplifier 2 deals 3.0 before
        // RiderDamage adjusts it.
        float damage = (float) RiderMovesConfig.get(RiderMovesConfig.SOUL_DAMAGE) * (amplifier + 1);
        damage = RiderDamage.ability(source, entity, damage);

        // Attributed to the player who lit it, when they are still online.
        DamageSource cause = source != null
                ? ModDamage.source(server, RiderDamage.SOULFIRE, source, source)
                : ModDamage.source(server, RiderDamage.SOULFIRE);

        // A damage-over-time tick ignores invulnerability frames.
        entity.invulnerableTime = 0;
        entity.hurt(cause, damage);
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        // Only targets that are gone for good (killed or discarded) drop their lighter.
        if (event.getEntity().getRemovalReason() != null && event.getEntity().getRemovalReason().shouldDestroy()) {
            SOURCE.remove(event.getEntity().getUUID());
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Both maps are static, so they are cleared here to keep state from carrying into the next
        // server session.
        SOURCE.clear();
        GUARD.clear();
    }

    /** The burn itself, ticking every SOUL_INTERVAL ticks. */
    public static final class SoulfireEffect extends MobEffect {
        public SoulfireEffect() {
            super(MobEffectCategory.HARMFUL, 0xFFB12E);
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = RiderMovesConfig.get(RiderMovesConfig.SOUL_INTERVAL);
            // Using at least 1 avoids a modulo by zero. The burn fires when the remaining duration
            // is a multiple of the interval.
            return duration % Math.max(1, interval) == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity entity, int amplifier) {
            burn(entity, amplifier);
            // Returning true keeps the effect active after each burn.
            return true;
        }
    }

    /** The verdict: a marker effect with no tick of its own. */
    public static final class CondemnedEffect extends MobEffect {
        public CondemnedEffect() {
            super(MobEffectCategory.HARMFUL, 0xFFFBE8);
        }
    }

    public static Holder<MobEffect> effect() {
        return RiderEffects.SOULFIRE;
    }
}
