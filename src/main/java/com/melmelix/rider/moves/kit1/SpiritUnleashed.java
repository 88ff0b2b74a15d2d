package com.melmelix.rider.moves.kit1;

import com.melmelix.MelmeLixMod;
import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.chain.ChainManifest;
import com.melmelix.rider.chain.ChainRegistry;
import com.melmelix.rider.chain.ChainWhip;
import com.melmelix.rider.moves.RiderDamage;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMove;
import com.melmelix.rider.moves.RiderMovesConfig;
import com.melmelix.rider.moves.RiderStatus;
import com.melmelix.rider.moves.RiderUnlocks;
import com.melmelix.rider.moves.Soulfire;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Spirit Unleashed - a timed stance held in the {@link RiderStatus} registry.
 * While it is up (and the rider's flame is on) it boosts melee damage and
 * knockback resistance, reduces incoming damage, regenerates health, adds a
 * splash burst to charged melee hits and heavy chain-whip strikes (through
 * {@link ChainWhip#STRIKE_HOOKS}), and exposes multipliers for the guns, the
 * whip and the lasso.
 *
 * <p>The attribute modifiers are re-applied every few ticks and removed once
 * the stance drops. The move's cooldown starts when the stance ends or the
 * player logs out.
 */
@EventBusSubscriber(modid = "melmelix")
public final class SpiritUnleashed extends RiderMove {

    public static final int STANCE = 0;
    public static final int STANCE_TICKS = 26;
    /** Roar and screen shake land here. */
    public static final int ERUPT_AT = 12;
    /** The stance status is set here. */
    public static final int COLOUR_AT = 17;

    private static final ResourceLocation DAMAGE_ID = MelmeLixMod.id("rider_spirit_damage");
    private static final ResourceLocation STEADY_ID = MelmeLixMod.id("rider_spirit_steady");

    /** Players whose stance was armed; their cooldown starts once the stance
     * drops or they log out. */
    private static final Set<UUID> PENDING =
        ConcurrentHashMap.newKeySet();

    public SpiritUnleashed() {
        super(GemAbility.SPIRIT_UNLEASHED);
        // Every instance adds a hook to the shared list, so only one instance should ever be
        // built.
        ChainWhip.STRIKE_HOOKS.add(SpiritUnleashed::onChainStrike);
    }

    /** Whether the stance is up. */
    public static boolean active(Player p) {
        return RiderStatus.active(p, 1);
    }

    /** Gun fire-rate multiplier while the stance is up. */
    public static float gunRate(Player p) {
        return active(p) ? (float) RiderMovesConfig.get(RiderMovesConfig.SPIRIT_GUN_RATE) : 1f;
    }

    /** Gun reload multiplier while the stance is up. */
    public static float gunReload(Player p) {
        return active(p) ? (float) RiderMovesConfig.get(RiderMovesConfig.ZARATHOS_GUN_RELOAD) : 1f;
    }

    /** Gun regen multiplier while the stance is up. */
    public static float gunRegen(Player p) {
        return active(p) ? (float) RiderMovesConfig.get(RiderMovesConfig.ZARATHOS_GUN_REGEN) : 1f;
    }

    /** Whip speed multiplier while the stance is up. */
    public static float whipSpeed(Player p) {
        return active(p) ? (float) RiderMovesConfig.get(RiderMovesConfig.SPIRIT_WHIP_SPEED) : 1f;
    }

    /** Lasso spin multiplier while the stance is up. */
    public static float lassoSpin(Player p) {
        return active(p) ? (float) RiderMovesConfig.get(RiderMovesConfig.SPIRIT_LASSO_SPIN) : 1f;
    }

    @Override public int cooldown() { return RiderMovesConfig.cooldownScale(RiderMovesConfig.get(RiderMovesConfig.SPIRIT_COOLDOWN)); }

    /** Reports 1 while the stance is up. */
    @Override public int idleState(net.minecraft.server.level.ServerPlayer p) {
        // STANCE is 0, so this returns 0 when the stance is down.
        return active(p) ? 1 : STANCE;
    }

    /** Refuses a fresh cast while the stance is already up. */
    @Override
    public Run start(ServerPlayer p) {
        if (active(p)) {
            refuse(p, "spirit_active");
            // Returning null means no run starts for this cast.
            return null;
        }
        return new StanceRun(this, p);
    }

    private static final class StanceRun extends Run {
        StanceRun(RiderMove move, ServerPlayer p) {
            super(move, p);
            stage(STANCE);
        }

        @Override
        protected boolean tick() {
            // Rooted during the animation unless riding.
            if (!p.isPassenger()) root();

            ServerLevel level = level();
            Vec3 eye = p.getEyePosition();
            if (stageAge == 0) {
                RiderFx.sound(level, eye, SoundEvents.BLAZE_AMBIENT, 1.0F, 0.4F);
                RiderFx.sound(level, eye, SoundEvents.SOUL_ESCAPE.value(), 1.4F, 0.5F);
            }
            if (stageAge == ERUPT_AT) {
                RiderFx.sound(level, eye, ChainRegistry.ROAR.get(), 1.4F, 0.55F);
                RiderFx.shake(level, p.position(), 14.0, 10, 0.55F);
            }
            if (stageAge == COLOUR_AT) {
                arm();
            }
            // Returns false once STANCE_TICKS is reached, which ends the run.
            return stageAge < STANCE_TICKS;
        }

        private void arm() {
            int ticks = RiderMovesConfig.get(RiderMovesConfig.SPIRIT_TICKS);
            RiderStatus.set(p, 1, ticks, 1.0F);
            // No cooldown from the run itself; it starts when the stance drops.
            cooldown = 0;
            PENDING.add(p.getUUID());
        }

        @Override
        protected boolean recovering() { return stageAge > ERUPT_AT + 6; }
    }

    /**
     * Per-tick upkeep: drops the stance when the flame is off, starts the
     * reserved cooldown once the stance is gone, refreshes the modifiers,
     * heals and emits the aura while the stance is on.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        boolean on = active(p) && Rider.isFlameOn(p);
        // Putting the flame out ends the stance at once by setting the status to zero ticks.
        // active is then false on this same tick, so the cooldown below starts right away.
        if (!on && active(p)) {
            RiderStatus.set(p, 1, 0, 0f);
        }
        // Spend the cooldown the dropped stance reserved.
        if (!active(p) && PENDING.remove(p.getUUID())) {
            startCooldown(p);
        }
        // Re-apply the buffs on a short cadence so they follow the live
        // stance and clean up off it.
        if (p.tickCount % 5 == 0) modifiers(p, on);
        // Regen while up.
        if (on && p.tickCount % 10 == 0 && p.getHealth() < p.getMaxHealth()) {
            // Every 10 ticks this heals max health times SPIRIT_REGEN times 0.5 times strength;
            // for example 20 * 0.1 * 0.5 * 1 gives 1 health.
            p.heal(p.getMaxHealth() * (float) RiderMovesConfig.get(RiderMovesConfig.SPIRIT_REGEN) * 0.5F
                * RiderUnlocks.strength(p, GemAbility.SPIRIT_UNLEASHED));
        }
        // Aura flame while up.
        if (on && p.tickCount % 6 == 0) {
            RiderFx.send(p.serverLevel(), 4, p.getId(),
                p.position().add(0.0, 1.2, 0.0), new Vec3(0.0, 0.06, 0.0), 0.5F);
        }
    }

    /** Spend the action cooldown the dropped stance reserved. */
    private static void startCooldown(ServerPlayer p) {
        ServerAbilities.startCooldown(p, GemAbility.SPIRIT_UNLEASHED,
            RiderMovesConfig.cooldownScale(RiderMovesConfig.get(RiderMovesConfig.SPIRIT_COOLDOWN)));
    }

    /** Start a still-reserved cooldown when the player logs out. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && PENDING.remove(p.getUUID())) {
            startCooldown(p);
        }
    }

    /** Melee damage multiplier and knockback resistance while on; removed
     * when off. */
    private static void modifiers(ServerPlayer p, boolean on) {
        AttributeInstance dmg = p.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance kb = p.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (on) {
            double mult = RiderUnlocks.scaleMultiplier(p, GemAbility.SPIRIT_UNLEASHED,
                RiderMovesConfig.get(RiderMovesConfig.SPIRIT_MELEE_MULT)) - 1.0;
            if (dmg != null) dmg.addOrUpdateTransientModifier(new AttributeModifier(
                DAMAGE_ID, mult, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (kb != null) kb.addOrUpdateTransientModifier(new AttributeModifier(
                STEADY_ID, 1.0, AttributeModifier.Operation.ADD_VALUE));
        } else {
            if (dmg != null && dmg.getModifier(DAMAGE_ID) != null) dmg.removeModifier(DAMAGE_ID);
            if (kb != null && kb.getModifier(STEADY_ID) != null) kb.removeModifier(STEADY_ID);
        }
    }

    /** Reduces incoming damage by a fraction while the stance is up, except
     * for damage that bypasses invulnerability. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || !active(p)) return;
        if (event.isCanceled() || event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // If resist times strength goes above 1, the amount becomes negative.
        event.setAmount(event.getAmount() * (float) (1.0
            - RiderMovesConfig.get(RiderMovesConfig.SPIRIT_RESIST)
            * RiderUnlocks.strength(p, GemAbility.SPIRIT_UNLEASHED)));
    }

    /** A near-fully charged melee hit (not with the chain) triggers a burst
     * around the target while the stance is up. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        if (!active(p) || !(event.getTarget() instanceof LivingEntity victim)
            || !RiderDamage.valid(p, victim)) return;
        // Chain hits burst through the strike hook instead.
        if (ChainManifest.isChain(p.getMainHandItem())) return;
        // A hit only bursts when the swing is at least 90% charged.
        if (p.getAttackStrengthScale(0.5F) < 0.9F) return;
        burst(p, victim);
    }

    /** Blast centred on a struck target: splash damage onto nearby valid
     * targets + a Soul Fire stack + a flame VFX burst. */
    private static void burst(ServerPlayer p, LivingEntity victim) {
        var level = p.serverLevel();
        Vec3 mid = victim.position().add(0.0, victim.getBbHeight() * 0.5, 0.0);
        float dmg = (float) RiderMovesConfig.get(RiderMovesConfig.SPIRIT_BURST_DAMAGE);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                victim.getBoundingBox().inflate(2.5), e -> RiderDamage.valid(p, e))) {
            // Splash damage uses hurtRaw, so it goes through a different path than the torrent's
            // hurt call. The victim is inside its own inflated box, so it also takes the splash
            // and a stack.
            float d = RiderDamage.ability(null, e, dmg) * RiderUnlocks.strength(p, GemAbility.SPIRIT_UNLEASHED);
            RiderDamage.hurtRaw(p, e, d, true);
            Soulfire.add(e, p, 1, true);
        }
        Vec3 dir = mid.subtract(p.getEyePosition()).normalize();
        RiderFx.send(level, 6, p.getId(), mid, dir, 1.2F);
        RiderFx.sound(level, mid, SoundEvents.BLAZE_SHOOT, 0.9F, 0.6F);
        RiderFx.sound(level, mid, SoundEvents.GENERIC_EXPLODE.value(), 0.35F, 1.5F);
    }

    /** Chain-whip strike hook. While the stance is up, every whip impact
     * sends a flame effect from the rider's hand to the target and adds a
     * Soul Fire stack; a heavy hit also bursts at the target. */
    private static void onChainStrike(ServerPlayer owner, LivingEntity target, float damage, boolean tip,
                                      boolean heavy, int pattern) {
        if (!active(owner)) return;
        // A heavy strike gets both the burst stack and the stack below, so the target gains two
        // stacks.
        if (heavy) burst(owner, target);
        Vec3 hand = owner.getEyePosition().add(0.0, -0.45, 0.0).add(owner.getLookAngle().scale(0.4));
        Vec3 mid = target.position().add(0.0, target.getBbHeight() * 0.55, 0.0);
        RiderFx.send(owner.serverLevel(), 11, owner.getId(), hand, mid, heavy ? 0.7F : 0.45F);
        Soulfire.add(target, owner, 1, true);
    }

}
