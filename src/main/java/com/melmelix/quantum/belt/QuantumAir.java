package com.melmelix.quantum.belt;

import com.melmelix.ironman.suitfx.hud.SpaceOxygen;
import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.air.RealmAir;
import com.melmelix.quantum.realm.chronopolis.RuinedHelmet;

import net.minecraft.world.entity.player.Player;

/**
 * Breathing in the realm: a player there without the suit on, a ruined helmet, or
 * safe air around them has nothing to breathe.
 */
public final class QuantumAir {

	private QuantumAir() {
	}

	static void register() {
		// Hook into the shared airless checks.
		SpaceOxygen.AIRLESS.add(QuantumAir::airless);
	}

	/** True when the player is in the realm with no breathable air. */
	public static boolean airless(Player player) {
		// Every condition must hold for the player to count as airless; the creative and spectator
		// checks keep those modes breathing anywhere.
		return QuantumRealm.inRealm(player) && !QuantumBelt.suitOn(player)
				&& !player.isCreative() && !player.isSpectator()
				&& !RuinedHelmet.worn(player) && !RealmAir.inSafeAir(player);
	}
}
