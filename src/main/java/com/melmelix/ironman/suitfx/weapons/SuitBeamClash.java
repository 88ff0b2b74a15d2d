package com.melmelix.ironman.suitfx.weapons;

import com.melmelix.gauntlet.GemAbility;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Suit directed energy (Unibeam or repulsor beam) as a party in a beam
 * clash: whether a player is firing, with what power and range, and the
 * winner's strike on the loser.
 */
public final class SuitBeamClash {
    private SuitBeamClash() {}

    /** True while the Unibeam or a repulsor beam is firing. */
    public static boolean firing(Player player) {
        return Unibeam.phase(player) == 2 || Repulsors.beaming(player);
    }

    /** This shooter's clash power: the Unibeam reads one higher than a
     *  repulsor beam of the same tier; 0 when not firing. */
    public static int power(Player player) {
        // Example at tier 2: Unibeam power is 5 and a repulsor beam's is 4. A tier of 0 still
        // counts as tier 1.
        if (Unibeam.phase(player) == 2) return 2 * Math.max(1, Unibeam.tier(player)) + 1;
        if (Repulsors.beaming(player)) return 2 * Math.max(1, Repulsors.tier(player));
        return 0;
    }

    public static double range(Player player) {
        // The Unibeam tables are indexed up to tier 2 and the repulsor tables up to tier 3.
        if (Unibeam.phase(player) == 2) return Unibeam.RANGE[clamp(Unibeam.tier(player), 2)];
        if (Repulsors.beaming(player)) return Repulsors.BEAM_RANGE[clamp(Repulsors.tier(player), 3)];
        return 0.0;
    }

    /** Which ability is beaming (null = none). */
    public static GemAbility ability(Player player) {
        if (Unibeam.phase(player) == 2) return GemAbility.SUIT_UNIBEAM;
        return Repulsors.beaming(player) ? GemAbility.SUIT_REPULSORS : null;
    }

    /** The clash winner's strike on the loser: double the damage of the
     *  winner's active beam; nothing when no suit beam is active. */
    public static void strike(ServerPlayer winner, ServerPlayer loser) {
        float dmg;
        net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> type;
        if (Unibeam.phase(winner) == 2) {
            dmg = Unibeam.DAMAGE[clamp(Unibeam.tier(winner), 2)];
            type = WeaponDamage.UNIBEAM;
        } else if (Repulsors.beaming(winner)) {
            dmg = Repulsors.BEAM_DAMAGE[clamp(Repulsors.tier(winner), 3)];
            type = WeaponDamage.ARC;
        } else {
            return; // no suit beam active
        }
        // Clearing the invulnerability window lets the strike land even when the loser was hit a
        // moment ago.
        loser.invulnerableTime = 0;
        // The Unibeam is checked first, so a winner firing both beams always strikes with Unibeam
        // damage.
        loser.hurt(WeaponDamage.source(winner.serverLevel(), type, winner), dmg * 2.0f);
        Vec3 at = loser.getBoundingBox().getCenter();
        winner.serverLevel().sendParticles(
                net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                at.x, at.y, at.z, 16, 0.3, 0.4, 0.3, 0.4);
    }

    private static int clamp(int tier, int max) {
        // Tier values below 1 are raised to 1 and values above max are lowered to max, keeping
        // every array index in range.
        return Math.max(1, Math.min(max, tier));
    }
}
