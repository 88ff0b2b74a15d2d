package com.melmelix.rider.moves;

import com.melmelix.MelmeLixMod;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.ironman.hulkbuster.moves.HulkbusterHits;
import com.melmelix.power.ModDamage;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Rider damage rules, shared by the server-side moves.
 *
 * <p>Multipliers are applied here, not at the call sites.
 *
 * <p>The damage source uses the mod's own {@link DamageType}s.
 */
public final class RiderDamage {
    public static final ResourceKey<DamageType> HELLFIRE =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("rider_hellfire"));
    public static final ResourceKey<DamageType> SOULFIRE =
            ResourceKey.create(Registries.DAMAGE_TYPE, MelmeLixMod.id("rider_soulfire"));

    private RiderDamage() {}

    /**
     * Final damage for Rider abilities: flat config multiplier, the Condemned
     * multiplier on the target, and the Spirit Unleashed multiplier on the
     * wielder.
     */
    public static float ability(LivingEntity source, LivingEntity target, float base) {
        // The config multiplier applies first; all factors multiply, so order does not change the
        // result.
        float d = base * RiderMovesConfig.damage();
        // Null target or source skips that factor rather than failing.
        if (target != null && Soulfire.condemned(target)) {
            d *= (float) RiderMovesConfig.get(RiderMovesConfig.CONDEMNED_MULT);
        }
        if (source != null && RiderStatus.active(source, 1)) {
            double m = RiderMovesConfig.get(RiderMovesConfig.SPIRIT_ABILITY_MULT);
            // Players get the multiplier scaled by their Spirit Unleashed
            // unlock progress; other entities get it as configured.
            d *= source instanceof Player p
                    ? RiderUnlocks.scaleMultiplier(p, com.melmelix.gauntlet.GemAbility.SPIRIT_UNLEASHED, m)
                    : (float) m;
        }
        return d;
    }

    /**
     * Same chain plus the player's unlock strength for this ability.
     */
    public static float ability(LivingEntity source, LivingEntity target, float base,
            com.melmelix.gauntlet.GemAbility which) {
        float d = ability(source, target, base);
        // The unlock strength is applied on top of the full chain, for players only and only when
        // an ability is named.
        return source instanceof Player p && which != null ? d * RiderUnlocks.strength(p, which) : d;
    }

    /** The HELLFIRE source used for ability hits. */
    public static DamageSource source(ServerPlayer src) {
        return ModDamage.source(src.level(), HELLFIRE, src, src);
    }

    /**
     * Deals ability damage. {@code pierce} clears invulnerability frames
     * first, so rapidly ticking damage is not swallowed by i-frames.
     *
     * @return whether the hit landed.
     */
    public static boolean hurt(ServerPlayer src, LivingEntity target, float base, boolean pierce,
            com.melmelix.gauntlet.GemAbility which) {
        return hurtRaw(src, target, ability(src, target, base, which), pierce);
    }

    /** Deals ability damage without a per-ability unlock strength. */
    public static boolean hurt(ServerPlayer src, LivingEntity target, float base, boolean pierce) {
        return hurtRaw(src, target, ability(src, target, base), pierce);
    }

    /**
     * Whether the owner may hurt {@code target}: allies, own pets, mounts and
     * passengers, creative players and players PvP forbids are excluded.
     */
    public static boolean valid(ServerPlayer src, LivingEntity target) {
        // Dead, spectating or self targets are rejected before any relation checks.
        if (target == null || target == src || !target.isAlive() || target.isSpectator()) {
            return false;
        }
        if (target instanceof net.minecraft.world.entity.decoration.ArmorStand) return false;
        // Allies are never hurt.
        if (target.isAlliedTo(src)) return false;
        // The player's own tamed entities are shielded.
        if (target instanceof OwnableEntity owned
                && src.getUUID().equals(owned.getOwnerUUID())) return false;
        // Vehicles and passengers are untouchable.
        if (target == src.getVehicle() || target.getVehicle() == src || src.hasPassenger(target)) {
            return false;
        }
        // Non-players are always fair; players only when not in creative and
        // when PvP allows it.
        return !(target instanceof ServerPlayer other)
                || (!other.isCreative() && src.canHarmPlayer(other));
    }

    /** Whether the entity counts as a boss (shared with the Hulkbuster rules). */
    public static boolean boss(Entity e) {
        return HulkbusterHits.boss(e);
    }

    /**
     * The per-target knockback multiplier: bosses use a flat configured
     * factor, everything else the vanilla knockback resistance.
     */
    public static float knockScale(LivingEntity e) {
        // Bosses ignore their own knockback resistance and take the configured factor instead.
        if (boss(e)) return (float) RiderMovesConfig.get(RiderMovesConfig.BOSS_KNOCKBACK);
        double res = e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        // Resistance of 1 or more clamps to 0, so no push; 0.4 resistance gives 0.6.
        return (float) Math.max(0.0, 1.0 - res);
    }

    /** Knockback scaled through {@link #knockScale}. */
    public static void push(LivingEntity e, Vec3 v) {
        float k = knockScale(e);
        // Zero scale skips the push without flagging movement, leaving the target's velocity
        // untouched.
        if (k <= 0.0F) return;
        e.setDeltaMovement(e.getDeltaMovement().add(v.scale(k)));
        // Both flags make the server send the new velocity to the client this tick.
        e.hurtMarked = true;
        e.hasImpulse = true;
    }

    /** Same as {@link #hurt} but takes the final amount, with no multipliers
     *  applied. */
    public static boolean hurtRaw(ServerPlayer src, LivingEntity target, float amount, boolean pierce) {
        // Zero or negative amounts never reach hurt(), so they report a miss.
        if (amount <= 0.0F || target == null || !target.isAlive()) return false;
        // Clearing i-frames lets every call land even inside the usual invulnerability window.
        if (pierce) target.invulnerableTime = 0;
        return target.hurt(source(src), amount);
    }
}
