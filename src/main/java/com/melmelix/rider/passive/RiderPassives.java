package com.melmelix.rider.passive;

import com.melmelix.rider.Rider;
import com.melmelix.rider.moves.RiderMastery;
import com.melmelix.rider.tools.HellTools;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Passives granted by wearing the contract. "Has it" = contract worn, flame out where required,
 *  and mastery at/above the passive's configured threshold (creative always has it). */
@EventBusSubscriber(modid = "melmelix")
public final class RiderPassives {

    private RiderPassives() {}

    /** A book entry: passive id + the mastery it needs (0 = no mastery gate). */
    public record Entry(String id, float mastery) {}

    /** Fixed display order. Thresholds for the generic passives read live from config. */
    public static List<Entry> book() {
        return List.of(
                new Entry("flame_steps",      0f),
                new Entry("hellfire_leap",    0f),
                new Entry("hellfire_feed",    (float) PassiveConfig.get(PassiveConfig.IMMUNE_MASTERY)),
                new Entry("burning_punches",  (float) PassiveConfig.get(PassiveConfig.PUNCH_MASTERY)),
                new Entry("fire_immunity",    (float) PassiveConfig.get(PassiveConfig.IMMUNE_MASTERY)),
                new Entry("projectile_ward",  (float) PassiveConfig.get(PassiveConfig.WARD_MASTERY)),
                new Entry("hellfire_sword",   (float) HellTools.gate(2)),
                new Entry("hellfire_hamaxe",  (float) HellTools.gate(1)));
    }

    /** p has the passive: wearing the contract, flame out when required, mastery at/above `minMastery`. */
    public static boolean has(Player p, double minMastery, boolean needFlame) {
        if (p == null || !Rider.contractWorn(p)) return false;
        if (needFlame && !Rider.isFlameOn(p)) return false;
        // Creative skips only the mastery gate; the contract and, where required, the flame still
        // apply.
        if (p.isCreative()) return true;
        // The 1e-4 slack keeps a float mastery that should equal the threshold, but lands a hair
        // under it, from failing the gate.
        return RiderMastery.mastery(p) + 1e-4f >= minMastery;
    }

    /** Melee hits ignite the target. */
    public static boolean burningPunches(Player p) {
        return has(p, PassiveConfig.get(PassiveConfig.PUNCH_MASTERY), PassiveConfig.get(PassiveConfig.PUNCH_NEEDS_FLAME));
    }

    /** Fire immunity; needs the flame out. Fire that bypasses invulnerability still gets through. */
    public static boolean fireImmune(Player p) {
        return has(p, PassiveConfig.get(PassiveConfig.IMMUNE_MASTERY), true);
    }

    /** Footprints while the flame is out (cosmetic). */
    public static boolean flameSteps(Player p) {
        return PassiveConfig.get(PassiveConfig.FLAME_STEPS) && p != null && Rider.isFlameOn(p);
    }

    /** projectile_ward magnitude 0..1, mastery-scaled between the configured minimum and full. Returns 0
     *  when the passive isn't held. */
    public static float ward(Player p) {
        double min  = PassiveConfig.get(PassiveConfig.WARD_MASTERY);
        double full = PassiveConfig.get(PassiveConfig.WARD_FULL_MASTERY);
        if (!has(p, min, PassiveConfig.get(PassiveConfig.WARD_NEEDS_FLAME))) return 0f;
        // Keeps the span at least 0.001 so a full threshold at or below min cannot divide by zero
        // or flip the ramp.
        double hi = Math.max(min + 1e-3, full);
        float mastery = p.isCreative() ? 1f : RiderMastery.mastery(p);
        // Worked example: min 0.2, full 0.6, mastery 0.4 gives t = 0.5, so the ward sits halfway
        // between WARD_MIN and 1.
        float t = (float) Mth.clamp((mastery - min) / (hi - min), 0, 1);
        return Mth.lerp(t, (float) PassiveConfig.get(PassiveConfig.WARD_MIN), 1f);
    }

    // ---- owner link (companions are fireproof under the owner's fire_immunity) ------------------

    /** Whether fire damage to v is negated: a player's own immunity, or, with companions enabled,
     *  the immunity of its owner or of a player riding it. */
    private static boolean fireCovered(LivingEntity v) {
        // A player is judged only by its own immunity; the companion rules below never apply to
        // players.
        if (v instanceof ServerPlayer sp) return fireImmune(sp);
        if (!PassiveConfig.get(PassiveConfig.IMMUNE_COMPANIONS)) return false;
        if (v instanceof OwnableEntity oe && oe.getOwner() instanceof ServerPlayer op
                && fireImmune(op)) return true;
        // Any one immune player riding the entity covers it, even with no immune owner.
        for (Entity pass : v.getPassengers())
            if (pass instanceof ServerPlayer rider && fireImmune(rider)) return true;
        return false;
    }

    // ---- deflect --------------------------------------------------------------------------------

    /** Incoming-damage hooks, server-side: fire immunity, projectile ward, burning punches. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource src = event.getSource();
        // Skips work when another handler has already cancelled the damage, so no effects are
        // spawned for a hit that will not land.
        if (victim.level().isClientSide || event.isCanceled()) return;

        // Fire (that doesn't bypass invulnerability) never lands on covered players or companions.
        if (src.is(DamageTypeTags.IS_FIRE) && !src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && fireCovered(victim)) {
            event.setCanceled(true);
            // Clearing fire as well as cancelling stops the burn from re-firing the same damage
            // every tick.
            victim.clearFire();
            return;
        }

        // projectile ward — reduces projectile damage; heavy shots are cut by a configured share.
        if (victim instanceof ServerPlayer sp
                && (src.is(DamageTypeTags.IS_PROJECTILE) || src.getDirectEntity() instanceof Projectile)
                && !src.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            float ward = ward(sp);
            if (ward > 0f) {
                boolean heavy = heavy(src, event.getAmount());
                float sloughed = heavy
                        ? ward * (float) PassiveConfig.get(PassiveConfig.WARD_HEAVY_SHARE) : ward;
                // At or above 0.999 the hit counts as fully blocked: it is cancelled instead of
                // being scaled to a near-zero amount, and the projectile is consumed.
                boolean full = sloughed >= 0.999f;
                burnOff(sp, src.getDirectEntity(), full);
                if (!full) {
                    event.setAmount(event.getAmount() * (1f - sloughed));
                } else {
                    event.setCanceled(true);
                    // Returning here skips burning_punches; a fully blocked projectile hit cannot
                    // also be a melee hit.
                    return;
                }
            }
        }

        // burning_punches — melee ignites.
        if (src.getEntity() instanceof ServerPlayer attacker
                && src.getDirectEntity() == attacker                 // melee, not a projectile it fired
                && attacker != victim && !victim.fireImmune()
                && (burningPunches(attacker)
                        || HellTools.swordBurns(attacker))) { // the hellfire sword burns on every hit
            double secMin = PassiveConfig.get(PassiveConfig.PUNCH_SECONDS_MIN);
            double secMax = PassiveConfig.get(PassiveConfig.PUNCH_SECONDS_MAX);
            double mMin   = PassiveConfig.get(PassiveConfig.PUNCH_MASTERY);
            float mastery = attacker.isCreative() ? 1f : RiderMastery.mastery(attacker);
            // The ramp runs from the punch threshold up to mastery 1; the 1e-3 floor avoids
            // dividing by zero when the threshold is 1. Example: threshold 0.5, mastery 0.75 gives
            // t = 0.5, halfway from the minimum to the maximum seconds.
            double t = Mth.clamp((mastery - mMin) / Math.max(1e-3, 1.0 - mMin), 0, 1);
            float seconds = (float) Mth.lerp(t, secMin, secMax);
            // A zero or negative configured duration ignites nothing.
            if (seconds > 0f) victim.igniteForSeconds(seconds);
        }
    }

    /** Explosions, hits at/above the configured damage, or configured projectile entity types
     *  count as heavy. */
    static boolean heavy(DamageSource src, float amount) {
        if (src.is(DamageTypeTags.IS_EXPLOSION)) return true;
        // Compared against the amount as passed in, before the ward has reduced it.
        if (amount >= PassiveConfig.get(PassiveConfig.WARD_HEAVY_DAMAGE)) return true;
        Entity direct = src.getDirectEntity();
        if (direct != null) {
            // Heavy types are matched by the registry id string of the direct entity, the
            // projectile itself rather than its shooter.
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType()).toString();
            if (PassiveConfig.heavyTypes().contains(id)) return true;
        }
        return false;
    }

    /** The cosmetic "it burnt off": flame + smoke + extinguish hiss. `consumed` (the fully
     *  blocked case) additionally removes the projectile, except tridents. */
    private static void burnOff(ServerPlayer sp, Entity projectile, boolean consumed) {
        ServerLevel sl = sp.serverLevel();
        // With no direct entity the effect appears at about chest height, 60% of the player's
        // bounding-box height.
        Vec3 at = projectile != null ? projectile.position()
                : sp.position().add(0, sp.getBbHeight() * 0.6, 0);
        sl.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, consumed ? 8 : 4, 0.12, 0.12, 0.12, 0.02);
        sl.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, consumed ? 6 : 3, 0.10, 0.10, 0.10, 0.02);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS,
                consumed ? 0.6f : 0.35f, 1.5f + sp.getRandom().nextFloat() * 0.3f);
        // Tridents are left in place, and already-removed entities are not discarded a second
        // time.
        if (consumed && projectile instanceof Projectile
                && !(projectile instanceof ThrownTrident)
                && !projectile.isRemoved()) {
            sl.sendParticles(ParticleTypes.ASH, at.x, at.y, at.z, 6, 0.1, 0.1, 0.1, 0.0);
            projectile.discard();
        }
    }

}
