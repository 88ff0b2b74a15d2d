package com.melmelix.westview;

import com.melmelix.bossfight.BossFights;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * A blow that sets a player's health directly instead of dealing damage:
 * above the line they drop to it, at or below it they lose half of what is
 * left, never going under one point.
 */
public final class UltimateBlow {
	/** Default health left after the blow. */
	public static final float LEAVE_AT = 20.0F;

	private UltimateBlow() {
	}

	/** Health left after the blow lands on a target of the given health. */
	public static float after(float health) {
		return after(health, LEAVE_AT);
	}

	/** As {@link #after(float)}, leaving a caller-specified remainder. */
	public static float after(float health, float leaveAt) {
		// Health 30 with the default 20 gives 20; health 10 gives 5; health 1.5 gives 1, never
		// lower.
		return health > leaveAt ? leaveAt : Math.max(1.0F, health * 0.5F);
	}

	/**
	 * Apply the blow to a player in the name of {@code by}. Dead players and
	 * players exempt from boss fights are left alone.
	 */
	public static void strike(ServerPlayer p, LivingEntity by) {
		strike(p, by, LEAVE_AT);
	}

	/**
	 * As {@link #strike(ServerPlayer, LivingEntity)} but leaving the target at a
	 * specific health instead of {@link #LEAVE_AT}.
	 */
	public static void strike(ServerPlayer p, LivingEntity by, float leaveAt) {
		if (!p.isAlive() || BossFights.exempt(p)) return;
		float to = after(p.getHealth(), leaveAt);
		DamageSource source = p.damageSources().indirectMagic(by, by);
		// Absorption is cleared so the set health is all that remains.
		p.setAbsorptionAmount(0.0F);
		// bypasses potions, resistance, totems and the invulnerability window:
		// the health is set directly
		p.setHealth(to);
		// Only plays the hurt effect; no damage is applied through this source.
		p.serverLevel().broadcastDamageEvent(p, source);
		// Grants a 20-tick invulnerability window after the blow.
		p.invulnerableTime = 20;
		p.hurtMarked = true;
	}
}
